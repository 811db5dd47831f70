/*
 * Renders a hidden overlay panel, id pdf-export-panel, offering three PDF export modes as radio
 * options keyed all, question and answer, with OK and Cancel buttons. doTag emits fixed HTML
 * through the writer of the wrapped context and fills each text slot by calling a render method.
 * That method borrows a MessageTag from the tag handler pool, prints the localized text for its
 * key and returns the handler. The wrapper comes from setJspContext, which must therefore run
 * first. doTag looks up the pool before writing and releases it in a finally block once the markup
 * is done or has failed.
 */
package org.peldetra.settings;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.apache.jasper.runtime.JspContextWrapper;
import org.apache.jasper.runtime.JspSourceDependent;
import org.glassfish.jsp.api.ResourceInjector;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.rt.fmt.MessageTag;

/**
 * Tag file rendering the PDF export dialog.
 */
public final class PdfExportDialog extends SimpleTagSupport implements JspSourceDependent {
    private static final JspFactory jspFactory = JspFactory.getDefaultFactory();

    private static Vector dependants;

    /**
     * Wrapper stored by setJspContext. doTag casts it to PageContext to reach the request and
     * config, and to JspContextWrapper in its finally block, so a tag whose context was never set
     * fails in doTag.
     */
    private javax.servlet.jsp.JspContext jspContext;

    private java.io.Writer writer;

    /**
     * Assigned at the start of each doTag, read by every render method and released by
     * releasePool. It stays null until the first doTag.
     */
    private TagHandlerPool tagHandlerPool;

    private ResourceInjector resourceInjector;

    /**
     * Passes the caller's context up to the superclass and keeps, for this tag's own use, a
     * JspContextWrapper around it built with null for the four further arguments.
     */
    public void setJspContext(javax.servlet.jsp.JspContext pc) {
        super.setJspContext(pc);
        jspContext = new JspContextWrapper(pc, null, null, null, null);
    }

    public javax.servlet.jsp.JspContext getJspContext() {
        return jspContext;
    }

    public Object getDependants() {
        return dependants;
    }

    /**
     * Looks up the pool for this servlet config. The render methods read the stored pool, so this
     * must happen before the first of them.
     */
    private void initTagHandlerPool(ServletConfig config) {
        tagHandlerPool = TagHandlerPool.getTagHandlerPool(config);
    }

    /**
     * Relies on initTagHandlerPool having run; doTag calls it last in its finally block.
     */
    public void releasePool() {
        tagHandlerPool.release();
    }

    /**
     * Writes the header, body and footer of the panel in order. Every localized string is written
     * by a render method called between the tags that surround it, so moving a call moves its text
     * in the HTML.
     */
    public void doTag() {
        try {
            // If setJspContext was never called, this is null and getRequest throws
            // NullPointerException, which ends in the outer catch and leaves through sneakyThrow.
            PageContext pageContext = (PageContext) jspContext;
            HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
            HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
            pageContext.getSession();
            pageContext.getServletContext();
            ServletConfig config = pageContext.getServletConfig();
            JspWriter out = jspContext.getOut();
            // Placed before the inner try so that its finally, which releases the pool, only runs
            // once a pool is held. A failure here skips that finally.
            initTagHandlerPool(config);
            try {
                // Hidden at first by its inline style. Ids beginning with pdf- name the panel, its
                // close button, info button, radios and OK and Cancel buttons.
                out.write("<div style=\"display: none;\" class=\"overlay-panel\" id=\"pdf-export-panel\">");
                out.write("<div class=\"overlay-panel-header\">");
                out.write("<div class=\"overlay-panel-right\">");
                out.write("<div id=\"pdf-export-close\" class=\"close-button pngtrans\">");
                // Character 160, the no-break space, is the close button's only content.
                out.write(160);
                out.write("</div>");
                out.write("<h3 class=\"drag-panel\">");
                // A render method returns false to let output continue or throws
                // SkipPageException. The catch below rethrows that exception as is, so the rest of
                // the panel is not written.
                if (renderTitle(pageContext))
                    return;
                out.write("</h3>");
                out.write("</div>");
                out.write("</div>");
                out.write("<div class=\"overlay-panel-body\">");
                out.write("<div class=\"overlay-panel-right\">");
                out.write("<div class=\"overlay-content overlay-formular\">");
                // This container id, and the radio name export-type below, are the same as in the
                // CSV and P6X export dialog.
                out.write("<div id=\"export-container-choose\">");
                out.write("<fieldset>");
                out.write("<h3>");
                if (renderMessage(pageContext))
                    return;
                out.write("</h3>");
                out.write("<button class=\"information-button pngtrans\" type=\"button\" id=\"extras-pdfexport-info\">");
                out.write("<span>");
                if (renderInfoLabel(pageContext))
                    return;
                out.write("</span>");
                out.write("</button>");
                out.write("<ul>");
                out.write("<li class=\"column-width-100p\">");
                out.write("<label>");
                // All three radios share the name export-type, so one choice replaces another. The
                // all option is checked by default; the other two start unchecked.
                out.write("<input checked=\"checked\" type=\"radio\" class=\"radiobox\" name=\"export-type\" id=\"pdf-export-mode-all\" />");
                if (renderPdfAllLabel(pageContext))
                    return;
                out.write("</label>");
                out.write("</li>");
                out.write("<li class=\"column-width-100p\">");
                out.write("<label>");
                out.write("<input type=\"radio\" class=\"radiobox\" name=\"export-type\" id=\"pdf-export-mode-question\" />");
                if (renderPdfQuestionLabel(pageContext))
                    return;
                out.write("</label>");
                out.write("</li>");
                out.write("<li class=\"column-width-100p\">");
                out.write("<label>");
                out.write("<input type=\"radio\" class=\"radiobox\" name=\"export-type\" id=\"pdf-export-mode-answer\" />");
                if (renderPdfAnswerLabel(pageContext))
                    return;
                out.write("</label>");
                out.write("</li>");
                out.write("</ul>");
                out.write("</fieldset>");
                out.write("</div>");
                out.write("</div>");
                out.write("<div class=\"overlay-bottom-navigation\">");
                out.write("<button class=\"default\" id=\"pdf-export-ok\">");
                if (renderOkButton(pageContext))
                    return;
                out.write("</button>");
                out.write("<button class=\"default\" id=\"pdf-export-cancel\">");
                if (renderCancelButton(pageContext))
                    return;
                out.write("</button>");
                out.write("</div>");
                out.write("</div>");
                out.write("</div>");
                out.write("<div class=\"overlay-panel-footer\">");
                out.write("<div class=\"overlay-panel-right\">");
                out.write("<div class=\"overlay-scale-button\">");
                // A second no-break space, the only content of the footer's scale button.
                out.write(160);
                out.write("</div>");
                out.write("</div>");
                out.write("</div>");
                out.write("</div>");
            } catch (Throwable ex) {
                if (ex instanceof SkipPageException)
                    throw (SkipPageException) ex;
                if (ex instanceof IOException)
                    throw (IOException) ex;
                if (ex instanceof IllegalStateException)
                    throw (IllegalStateException) ex;
                if (ex instanceof JspException)
                    throw (JspException) ex;
                throw new JspException(ex);
            } finally {
                ((JspContextWrapper) jspContext).syncEndTagFile();
                // Runs on normal completion and on every exception from the inner block, right
                // after syncEndTagFile, so each doTag releases the pool it obtained.
                releasePool();
            }
        } catch (Throwable undeclared) {
            // checked exceptions are passed on although doTag declares none
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Takes a MessageTag from the pool and sets this page as its context, no parent and the title
     * key. It then calls doStartTag and doEndTag, the latter writing the looked-up text to the
     * page's writer. The handler goes back to the pool whether or not doEndTag returns SKIP_PAGE.
     * SKIP_PAGE then turns into a SkipPageException; any other result gives false.
     */
    private boolean renderTitle(PageContext context) throws Throwable {
        JspWriter out = context.getOut();
        MessageTag messageTag = (MessageTag) tagHandlerPool.get(MessageTag.class);
        messageTag.setPageContext(context);
        messageTag.setParent(null);
        messageTag.setKey("export.title.export");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            tagHandlerPool.reuse(messageTag);
            throw new SkipPageException();
        }
        tagHandlerPool.reuse(messageTag);
        return false;
    }

    /**
     * Same steps as renderTitle with a PDF-specific message key; the text forms the heading inside
     * the fieldset.
     */
    private boolean renderMessage(PageContext context) throws Throwable {
        JspWriter out = context.getOut();
        MessageTag messageTag = (MessageTag) tagHandlerPool.get(MessageTag.class);
        messageTag.setPageContext(context);
        messageTag.setParent(null);
        messageTag.setKey("export.message.exportPdf");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            tagHandlerPool.reuse(messageTag);
            throw new SkipPageException();
        }
        tagHandlerPool.reuse(messageTag);
        return false;
    }

    /**
     * Same steps for the caption of the information button.
     */
    private boolean renderInfoLabel(PageContext context) throws Throwable {
        JspWriter out = context.getOut();
        MessageTag messageTag = (MessageTag) tagHandlerPool.get(MessageTag.class);
        messageTag.setPageContext(context);
        messageTag.setParent(null);
        messageTag.setKey("common.label.info");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            tagHandlerPool.reuse(messageTag);
            throw new SkipPageException();
        }
        tagHandlerPool.reuse(messageTag);
        return false;
    }

    /**
     * Same steps for the label text of the all option; clicking that text also selects the option.
     */
    private boolean renderPdfAllLabel(PageContext context) throws Throwable {
        JspWriter out = context.getOut();
        MessageTag messageTag = (MessageTag) tagHandlerPool.get(MessageTag.class);
        messageTag.setPageContext(context);
        messageTag.setParent(null);
        messageTag.setKey("export.label.format.pdf.all");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            tagHandlerPool.reuse(messageTag);
            throw new SkipPageException();
        }
        tagHandlerPool.reuse(messageTag);
        return false;
    }

    /**
     * Same steps for the question option's label text.
     */
    private boolean renderPdfQuestionLabel(PageContext context) throws Throwable {
        JspWriter out = context.getOut();
        MessageTag messageTag = (MessageTag) tagHandlerPool.get(MessageTag.class);
        messageTag.setPageContext(context);
        messageTag.setParent(null);
        messageTag.setKey("export.label.format.pdf.question");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            tagHandlerPool.reuse(messageTag);
            throw new SkipPageException();
        }
        tagHandlerPool.reuse(messageTag);
        return false;
    }

    /**
     * Same steps for the answer option, the last radio in the list.
     */
    private boolean renderPdfAnswerLabel(PageContext context) throws Throwable {
        JspWriter out = context.getOut();
        MessageTag messageTag = (MessageTag) tagHandlerPool.get(MessageTag.class);
        messageTag.setPageContext(context);
        messageTag.setParent(null);
        messageTag.setKey("export.label.format.pdf.answer");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            tagHandlerPool.reuse(messageTag);
            throw new SkipPageException();
        }
        tagHandlerPool.reuse(messageTag);
        return false;
    }

    /**
     * Same steps for the caption of the pdf-export-ok button.
     */
    private boolean renderOkButton(PageContext context) throws Throwable {
        JspWriter out = context.getOut();
        MessageTag messageTag = (MessageTag) tagHandlerPool.get(MessageTag.class);
        messageTag.setPageContext(context);
        messageTag.setParent(null);
        messageTag.setKey("common.command.ok");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            tagHandlerPool.reuse(messageTag);
            throw new SkipPageException();
        }
        tagHandlerPool.reuse(messageTag);
        return false;
    }

    /**
     * Same steps for the caption of the pdf-export-cancel button, the last localized text in the
     * panel.
     */
    private boolean renderCancelButton(PageContext context) throws Throwable {
        JspWriter out = context.getOut();
        MessageTag messageTag = (MessageTag) tagHandlerPool.get(MessageTag.class);
        messageTag.setPageContext(context);
        messageTag.setParent(null);
        messageTag.setKey("common.command.cancel");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            tagHandlerPool.reuse(messageTag);
            throw new SkipPageException();
        }
        tagHandlerPool.reuse(messageTag);
        return false;
    }

    /**
     * T is inferred as RuntimeException where doTag calls this, so any throwable, checked or not,
     * can leave doTag without a throws clause. The generic cast does nothing at run time, so the
     * caught object itself is rethrown. The declared return value is never produced and serves
     * only so the caller can write throw before the call.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
