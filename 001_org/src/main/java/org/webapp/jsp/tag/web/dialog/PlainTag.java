package org.webapp.jsp.tag.web.dialog;

import java.io.IOException;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.jstl.fmt.LocaleSupport;
import javax.servlet.jsp.tagext.JspFragment;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.apache.jasper.runtime.PageContextImpl;

/**
 * Base of the hand-written tags. Markup is written from a template: ${...} is EL over the page's
 * attributes, as in the tag files, and {key} is the message of that key, as fmt:message gives it
 * (the page's localization context and locale).
 */
public abstract class PlainTag extends SimpleTagSupport {

    private static final Pattern MESSAGE = Pattern.compile("(?<!\\$)\\{([\\w.]+)\\}");

    protected String text(String template) throws JspException {
        PageContext pageContext = (PageContext) getJspContext();
        String evaluated = (String) PageContextImpl.evaluateExpression(template, String.class, pageContext, null);
        Matcher m = MESSAGE.matcher(evaluated);
        StringBuffer sb = new StringBuffer();
        while (m.find())
            m.appendReplacement(sb, Matcher.quoteReplacement(LocaleSupport.getLocalizedMessage(pageContext, m.group(1))));
        return m.appendTail(sb).toString();
    }

    protected void write(String template) throws JspException, IOException {
        getJspContext().getOut().write(text(template));
    }

    /** An EL test such as "passwordEnabled" or "!isCompendio"; unset is false. */
    protected boolean flag(String test) throws JspException {
        return (Boolean) PageContextImpl.evaluateExpression("${" + test + "}", Boolean.class, (PageContext) getJspContext(), null);
    }

    /** Renders another tag inside this one, with the given template (or none) as its body. */
    protected void tag(SimpleTagSupport tag, final String body) throws JspException, IOException {
        tag.setJspContext(getJspContext());
        tag.setParent(this);
        if (body != null)
            tag.setJspBody(new JspFragment() {
                public JspContext getJspContext() {
                    return PlainTag.this.getJspContext();
                }

                public void invoke(Writer out) throws JspException, IOException {
                    (out != null ? out : getJspContext().getOut()).write(text(body));
                }
            });
        tag.doTag();
    }

    /** Opens a hidden overlay dialog as ExportDialog writes it: #id-panel, #id-close, the title. */
    protected void panelStart(String id, String titleKey) throws JspException, IOException {
        write("<div style=\"display: none;\" class=\"overlay-panel\" id=\"" + id + "-panel\"><div class=\"overlay-panel-header\">"
                + "<div class=\"overlay-panel-right\"><div id=\"" + id + "-close\" class=\"close-button pngtrans\">&#160;</div>"
                + "<h3 class=\"drag-panel\">{" + titleKey + "}</h3></div></div>"
                + "<div class=\"overlay-panel-body\"><div class=\"overlay-panel-right\"><div class=\"overlay-content overlay-formular\">");
    }

    /** Closes the dialog with one button #id-name per name, labelled common.command.name. */
    protected void panelEnd(String id, String... buttons) throws JspException, IOException {
        StringBuilder b = new StringBuilder("</div><div class=\"overlay-bottom-navigation\">");
        for (String name : buttons)
            b.append("<button class=\"default\" id=\"").append(id).append('-').append(name).append("\">{common.command.").append(name).append("}</button>");
        write(b + "</div></div></div><div class=\"overlay-panel-footer\"><div class=\"overlay-panel-right\">"
                + "<div class=\"overlay-scale-button\">&#160;</div></div></div></div>");
    }

    protected void panel(String id, String titleKey, String content, String... buttons) throws JspException, IOException {
        panelStart(id, titleKey);
        write(content);
        panelEnd(id, buttons);
    }
}
