/*
 * Renders a yes/no radio group as an unordered list. The first item holds whatever body the tag
 * was given. The second holds two radio buttons that share the name taken from the id attribute,
 * with yes checked by default. doTag copies the id and label attributes into the wrapper's page
 * scope so the EL expressions it evaluates can read them. It fetches a message-tag pool for the
 * localised captions, and in finally it syncs the wrapper and releases the pool.
 */
package app.ui.tags.register;

import java.io.Writer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.apache.jasper.runtime.JspContextWrapper;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.rt.fmt.MessageTag;
import org.glassfish.jsp.api.ResourceInjector;

public final class RadioYesNoTag
    extends SimpleTagSupport
    implements JspSourceDependent {

    private static final javax.servlet.jsp.JspFactory factory = JspFactory.getDefaultFactory();
    private static Vector dependants;

    private JspContext jspContext = null;
    private Writer bodyWriter = null;
    private TagHandlerPool messageTagPool = null;
    private ResourceInjector injector = null;

    private String id;

    private String label;

    public RadioYesNoTag() {
    }

    @Override
    public void setJspContext(JspContext pc) {
        super.setJspContext(pc);
        // Wrapping gives the tag its own page scope. The id and label stored in doTag live there,
        // and every ${id} below is evaluated against it through getJspContext.
        jspContext = new JspContextWrapper(pc, null, null, null, null);
    }

    public JspContext getJspContext() {
        return jspContext;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Object getDependants() {
        return dependants;
    }

    /**
     * Fetches a fresh pool on each doTag call. releasePools in doTag's finally block depends on
     * this having run first.
     */
    private void initPools(ServletConfig config) {
        messageTagPool =
            TagHandlerPool.getTagHandlerPool(config);

    }

    public void releasePools() {
        messageTagPool.release();

    }

    @Override
    public void doTag()
        throws JspException, java.io.IOException {
        PageContext pageContext = (PageContext)jspContext;
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
        HttpSession session = pageContext.getSession();
        ServletContext application = pageContext.getServletContext();
        ServletConfig config = pageContext.getServletConfig();

        JspWriter out = jspContext.getOut();

        // This call sits before the try, so the release in finally never meets an unset pool.
        initPools(config);

        // Only non-null attributes are stored. With no id, EL turns the missing value into an
        // empty String, which gives the radios the ids -yes and -no.
        if (this.getId() != null) {
            pageContext.setAttribute("id", this.getId());
        }
        if (this.getLabel() != null) {
            pageContext.setAttribute("label", this.getLabel());
        }

        try {

            // Example: with id newsletter, the list gets id newsletter, and both radios get name
            // newsletter with ids newsletter-yes and newsletter-no. The shared name makes the two
            // radios one exclusive group.
            out.write("<ul id=\"");
            out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${id}", java.lang.String.class, (PageContext)getJspContext(), null));
            out.write("\">");
            out.write("<li>");
            ((org.apache.jasper.runtime.JspContextWrapper) this.jspContext).syncBeforeInvoke();
            this.bodyWriter = null;
            if (this.getJspBody() != null)
                this.getJspBody().invoke(this.bodyWriter);
            out.write("</li>");

            out.write("<li>");
            out.write("<label class=\"item-float-left\">");
            // The yes radio is checked by default. Each input sits inside its label, so clicking
            // the caption selects the radio.
            out.write("<input checked=\"checked\" name=\"");
            out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${id}", java.lang.String.class, (PageContext)getJspContext(), null));
            out.write("\" class=\"radiobox\" type=\"radio\" id=\"");
            out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${id}-yes", java.lang.String.class, (PageContext)getJspContext(), null));
            out.write("\" />");
            // Writes the localised yes caption after the input and before the closing label tag.
            if (renderYesOption(pageContext)) return;
            out.write("</label>");
            out.write("<label>");
            out.write("<input name=\"");
            out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${id}", java.lang.String.class, (PageContext)getJspContext(), null));
            out.write("\" class=\"radiobox\" type=\"radio\" id=\"");
            out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${id}-no", java.lang.String.class, (PageContext)getJspContext(), null));
            out.write("\" />");
            if (renderNoOption(pageContext)) return;
            out.write("</label>");
            out.write("</li>");

            out.write("</ul>");
        } catch( Throwable t ) {
            // Known exception types are rethrown as they are, and anything else is wrapped in a
            // JspException.
            if( t instanceof SkipPageException)
                throw (SkipPageException) t;
            if( t instanceof java.io.IOException )
                throw (java.io.IOException) t;
            if( t instanceof IllegalStateException )
                throw (IllegalStateException) t;
            if( t instanceof JspException )
                throw (JspException) t;
            throw new JspException(t);
        } finally {
            ((org.apache.jasper.runtime.JspContextWrapper) this.jspContext).syncEndTagFile();
            releasePools();
        }
    }

    /**
     * Writes the localised text for key common.command.yes via fmt:message. A SKIP_PAGE end result
     * becomes a SkipPageException once the handler is back in the pool.
     */
    private boolean renderYesOption(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        // fmt:message
        MessageTag messageTag = (MessageTag) messageTagPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(null);
        messageTag.setKey("common.command.yes");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            messageTagPool.reuse(messageTag);
            throw new SkipPageException();
        }
        messageTagPool.reuse(messageTag);
        return false;
    }

    /**
     * Same steps as renderYesOption, using key common.command.no.
     */
    private boolean renderNoOption(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        // fmt:message
        MessageTag messageTag = (MessageTag) messageTagPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(null);
        messageTag.setKey("common.command.no");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            messageTagPool.reuse(messageTag);
            throw new SkipPageException();
        }
        messageTagPool.reuse(messageTag);
        return false;
    }
}
