/*
 * Writes a fixed block of hidden HTML templates into the page that uses this tag, with a few
 * localized labels. setJspContext wraps the caller's context, and doTag later reads the request,
 * output writer and servlet config from that wrapper. Each doTag call creates a MessageTag handler
 * pool first, and each label helper borrows a handler from it, sets a message key, runs it so the
 * translated text lands in the same output stream, and returns it. The finally block syncs the
 * wrapper back to the caller and releases the pool, so the pool lives only for one doTag run.
 */
package org.project.web.view.jsp.tags;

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
 * Tag file that contains the dynamic templates.
 */
@SuppressWarnings("unchecked")
public final class TemplateTag extends SimpleTagSupport
    implements JspSourceDependent {

    private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

    private static Vector _jspxDependants;

    /**
     * Wrapper around the caller's context; it is set only by setJspContext and is the context
     * doTag and every label helper work with.
     */
    private JspContext jspContext;
    private Writer _jspx_sout;
    /**
     * Pool of MessageTag handlers. It is created at the start of each doTag and released in its
     * finally block, so it is null before the first doTag call.
     */
    private TagHandlerPool _jspx_th_x_message_key_nobody;

    private ResourceInjector _jspx_resourceInjector;

    /** 
     * Wraps the given context for this tag file.
     */
    @Override
    public void setJspContext(final JspContext superOC) {
        // Keeps the superclass's view of the original context, while this class's own code works
        // through the wrapper built below.
        super.setJspContext(superOC);
        // The null arguments declare no tag-file variables or aliases, so syncEndTagFile at the
        // end of doTag has no scripting variables to copy back to the caller.
        jspContext = new JspContextWrapper(superOC,
            null,
            null,
            null,
            null);
    }

    /**
     * Returns the wrapper rather than the raw context, so code calling getJspContext writes
     * through the same context as doTag.
     */
    public JspContext getJspContext() {
        return jspContext;
    }

    /** 
     * Return <code>_jspxDependants</code>.
     */
    public Object getDependants() {
        return _jspxDependants;
    }

    /**
     * Called once per doTag, before any label helper needs a handler; the helpers would fail on a
     * null pool without it.
     */
    private void _jspx_initTagHandlerPool(final ServletConfig config) {
        _jspx_th_x_message_key_nobody =
            TagHandlerPool.getTagHandlerPool(config);
    }

    /**
     * Requires the pool to exist, so calling it before doTag has run throws a
     * NullPointerException; doTag calls it last in its finally block.
     */
    public void releaseTagHandlerPool() {
        _jspx_th_x_message_key_nobody.release();
    }

    /**
     * Writes the whole template block in one pass and calls a label helper wherever translated
     * text is needed. Any failure is rethrown as IOException, JspException or an unchecked
     * exception, and cleanup always runs.
     */
    public void doTag() throws JspException, IOException {
        // The cast works because the wrapper built in setJspContext is a PageContext;
        // setJspContext must therefore run before doTag, or jspContext is null and the next line
        // fails.
        final PageContext pageContext = (PageContext) jspContext;
        final HttpServletRequest request =
            (HttpServletRequest) pageContext.getRequest();
        final HttpServletResponse response =
            (HttpServletResponse) pageContext.getResponse();
        pageContext.getSession();
        pageContext.getServletContext();
        // The servlet config is needed only to create the tag handler pool below.
        final ServletConfig config = pageContext.getServletConfig();
        // Every literal write and every MessageTag goes to this same writer, so the labels appear
        // in place between the surrounding markup.
        final JspWriter out = jspContext.getOut();

        // Done before the try block so the pool already exists when the finally block releases it.
        _jspx_initTagHandlerPool(config);
        try {
            // Root container for every template element, hidden by its inline style; it stays open
            // until the final closing div of the try block.
            out.write("<div style=\"display: none;\" id=\"template\">");
            out.write("<ul>");
            out.write("<li id=\"template-simple-list-view-item\">");
            // Character 160 is the Unicode non-breaking space, which gives each empty element some
            // content so it is not output with no text at all.
            out.write((char) 160);
            out.write("</li>");
            out.write("<li id=\"template-menu-list-view-item\">");
            out.write("<a href=\"#\">");
            out.write((char) 160);
            out.write("</a>");
            out.write("</li>");
            out.write("<li id=\"template-input-view-item\">");
            out.write("<label class=\"item-float-left\">");
            out.write((char) 160);
            out.write("</label>");
            out.write("<input type=\"text\" />");
            out.write("</li>");
            out.write("<li id=\"template-check-box-list-view-item\">");
            out.write("<div>");
            out.write("<input type=\"checkbox\" class=\"checkbox\" />");
            out.write("</div>");
            out.write("</li>");
            // Row template with two cells, each holding only a non-breaking space.
            out.write("<li class=\"column-width-100p clearfix\" id=\"template-report-view-item\">");
            out.write("<div class=\"column-cell-0\">");
            out.write((char) 160);
            out.write("</div>");
            out.write("<div class=\"column-cell-1\">");
            out.write((char) 160);
            out.write("</div>");
            out.write("</li>");
            out.write("<li class=\"clearfix\" id=\"template-linked-action-value-view\">");
            out.write("<div class=\"overdue-list-content item-float-right\">");
            out.write((char) 160);
            out.write("</div>");
            out.write("<div class=\"overdue-list-content column-width-70p\">");
            out.write("<a title=\"\" href=\"#\">");
            out.write((char) 160);
            out.write("</a>");
            out.write("</div>");
            out.write("</li>");
            out.write("</ul>");
            out.write("<div id=\"template-phase-number\">");
            out.write((char) 160);
            out.write("</div>");
            out.write("<div class=\"multimedia-panel-template\" id=\"template-multimedia-player\">");
            out.write((char) 160);
            out.write("</div>");
            out.write("<div class=\"multimedia-icon-panel\" id=\"template-multimedia-icon-set\">");
            out.write((char) 160);
            out.write("</div>");
            out.write("<div class=\"multimedia-icon\" id=\"template-multimedia-icon\">");
            out.write((char) 160);
            out.write("</div>");
            out.write("<div class=\"multimedia-icon multimedia-icon-delete\" id=\"template-multimedia-icon-delete\">");
            out.write((char) 160);
            out.write("</div>");
            // Table templates: a select whose option texts are localized, a row with one cell per
            // column class, a table wrapper and paging controls.
            out.write("<div id=\"template-table\">");
            out.write("<select id=\"template-table-footer\">");
            // The option's text comes from the next helper, which writes the translated label
            // straight into the same writer before the closing tag.
            out.write("<option value=\"0\">");
            // A true result would stop writing here, leaving the markup unclosed; each helper
            // shown returns false, and a page skip arrives as a thrown SkipPageException instead.
            if (writeDontImportLabel(pageContext)) {
                return;
            }
            out.write("</option>");
            out.write("<option value=\"-1\">");
            if (writeSubjectLabel(pageContext)) {
                return;
            }
            out.write("</option>");
            out.write("<option value=\"-2\">");
            if (writeQuestionLabel(pageContext)) {
                return;
            }
            out.write("</option>");
            out.write("<option value=\"-3\">");
            if (writeAnswerLabel(pageContext)) {
                return;
            }
            out.write("</option>");
            out.write("<option value=\"-4\">");
            if (writeTagsLabel(pageContext)) {
                return;
            }
            out.write("</option>");
            out.write("<option value=\"-5\">");
            if (writePhaseLabel(pageContext)) {
                return;
            }
            out.write("</option>");
            out.write("</select>");
            // Row template with a checkbox cell, then one cell per column, each holding a
            // non-breaking space.
            out.write("<div class=\"tr\" id=\"template-table-row\">");
            out.write("<div class=\"td selector\">");
            out.write("<input class=\"checkbox\" type=\"checkbox\" />");
            out.write("</div>");
            out.write("<div class=\"td subject\">");
            out.write((char) 160);
            out.write("</div>");
            out.write("<div class=\"td question\">");
            out.write((char) 160);
            out.write("</div>");
            out.write("<div class=\"td answer\">");
            out.write((char) 160);
            out.write("</div>");
            out.write("<div class=\"td swapped\">");
            out.write((char) 160);
            out.write("</div>");
            out.write("<div class=\"td tag\">");
            out.write((char) 160);
            out.write("</div>");
            out.write("<div class=\"td creation-date\">");
            out.write((char) 160);
            out.write("</div>");
            out.write("<div class=\"td next-date\">");
            out.write((char) 160);
            out.write("</div>");
            out.write("<div class=\"td phase\">");
            out.write((char) 160);
            out.write("</div>");
            out.write("</div>");
            out.write("<div id=\"template-table-component\">");
            out.write("<div class=\"table\">");
            out.write((char) 160);
            out.write("</div>");
            out.write("</div>");
            // Paging bar: two back buttons, a page counter and two forward buttons. The button
            // values are written as literal text, e.g. "<<" and ">" inside the value attribute.
            out.write("<div class=\"bottom-default bottom-multiple library-paging\" id=\"template-library-paging\">");
            out.write("<div class=\"library-paging-back\">");
            out.write("<input value=\"<<\" type=\"button\" />");
            out.write("<input value=\"<\" type=\"button\" />");
            out.write("</div>");
            out.write("<div class=\"library-paging-number\">");
            out.write("<span>");
            out.write((char) 160);
            out.write("</span>");
            out.write("<span>");
            // Character 47 is '/', so the counter writes three spans: a non-breaking space, a
            // slash, and another non-breaking space, i.e. a page-of-pages layout.
            out.write((char) 47);
            out.write("</span>");
            out.write("<span>");
            out.write((char) 160);
            out.write("</span>");
            out.write("</div>");
            out.write("<div class=\"library-paging-next\">");
            out.write("<input value=\">\" type=\"button\" />");
            out.write("<input value=\">>\" type=\"button\" />");
            out.write("</div>");
            out.write("</div>");
            out.write("</div>");
            // Dialog template, hidden by its inline style and written after the table container
            // closes, so it sits directly inside the root container.
            out.write("<div style=\"display: none;\" class=\"overlay-panel\" id=\"template-dialog\">");
            out.write("<div class=\"overlay-panel-header\">");
            out.write("<div class=\"overlay-panel-right\">");
            out.write("<div id=\"template-close\" class=\"close-button pngtrans\">");
            out.write((char) 160);
            out.write("</div>");
            out.write("<h3 class=\"drag-panel\">");
            out.write((char) 160);
            out.write("</h3>");
            out.write("</div>");
            out.write("</div>");
            out.write("<div class=\"overlay-panel-body\">");
            out.write("<div class=\"overlay-panel-right\">");
            out.write("<div class=\"overlay-content\">");
            out.write((char) 160);
            out.write("</div>");
            out.write("<div class=\"overlay-bottom-navigation\">");
            // The OK and Cancel buttons are the only labels outside the table footer select that
            // need translation.
            out.write("<button class=\"default\" id=\"template-ok\">");
            if (writeOkLabel(pageContext)) {
                return;
            }
            out.write("</button>");
            out.write("<button class=\"default\" id=\"template-cancel\">");
            if (writeCancelLabel(pageContext)) {
                return;
            }
            out.write("</button>");
            out.write("</div>");
            out.write("</div>");
            out.write("</div>");
            out.write("<div class=\"overlay-panel-footer\">");
            out.write("<div class=\"overlay-panel-right\">");
            out.write("<div class=\"overlay-scale-button\">");
            out.write((char) 160);
            out.write("</div>");
            out.write("</div>");
            out.write("</div>");
            out.write("</div>");
            // The video template nests the element types as a chain: video contains an object,
            // which contains a second object, which contains an embed. In HTML a browser that
            // can't show the outer element shows its inner content instead.
            out.write("<div id=\"template-video\">");
            out.write("<video autoplay=\"true\" controls=\"true\" src=\"mediaSource\" height=\"100%\" width=\"100%\" id=\"mediaId\">");
            out.write("<object data=\"mediaSource\" type=\"video/quicktime\" height=\"100%\" width=\"100%\" id=\"mediaId\">");
            out.write("<param value=\"mediaSource\" name=\"src\" />");
            out.write("<param value=\"false\" name=\"showlogo\" />");
            out.write("<param value=\"true\" name=\"autoplay\" />");
            out.write("<object type=\"application/x-oleobject\" standby=\"\" classid=\"CLSID:6BF52A52-394A-11D3-B153-00C04F79FAA6\" id=\"mediaId\">");
            out.write("<param value=\"mediaSource\" name=\"URL\" />");
            out.write("<param value=\"100\" name=\"Volume\" />");
            out.write("<param value=\"false\" name=\"Mute\" />");
            out.write("<param value=\"0\" name=\"Balance\" />");
            out.write("<param value=\"false\" name=\"enableContextMenu\" />");
            out.write("<param value=\"true\" name=\"windowlessVideo\" />");
            out.write("<param value=\"full\" name=\"uiMode\" />");
            out.write("<param value=\"false\" name=\"stretchToFit\" />");
            out.write("<param value=\"true\" name=\"autostart\" />");
            out.write("<param value=\"1\" name=\"PlayCount\" />");
            // Only this embed carries AutoSize and DisplaySize; the audio version below omits them
            // and uses a different name attribute.
            out.write("<embed autostart=\"true\" src=\"mediaSource\" EnableContextMenu=\"false\" showstatusbar=\"false\" showdisplay=\"false\" height=\"100%\" width=\"100%\" showtracker=\"true\" showcontrols=\"true\" Volume=\"0\" Mute=\"false\" Balance=\"0\" AutoSize=\"false\" DisplaySize=\"0\" name=\"mediaPlayer\" id=\"mediaId\" pluginspage=\"http://microsoft.com/windows/mediaplayer/en/download/\" type=\"application/x-mplayer2\">");
            out.write("</embed>");
            out.write("</object>");
            out.write("</object>");
            out.write("</video>");
            out.write("</div>");
            // Built the same way as the video template, but with audio and an audio MIME type on
            // the first object.
            out.write("<div id=\"template-audio\">");
            out.write("<audio autoplay=\"true\" controls=\"true\" src=\"mediaSource\" height=\"100%\" width=\"100%\" id=\"mediaId\">");
            out.write("<object data=\"mediaSource\" type=\"audio/quicktime\" height=\"100%\" width=\"100%\" id=\"mediaId\">");
            out.write("<param value=\"mediaSource\" name=\"src\" />");
            out.write("<param value=\"false\" name=\"showlogo\" />");
            out.write("<param value=\"true\" name=\"autoplay\" />");
            out.write("<object type=\"application/x-oleobject\" standby=\"\" classid=\"CLSID:6BF52A52-394A-11D3-B153-00C04F79FAA6\" id=\"mediaId\">");
            out.write("<param value=\"mediaSource\" name=\"URL\" />");
            out.write("<param value=\"100\" name=\"Volume\" />");
            out.write("<param value=\"false\" name=\"Mute\" />");
            out.write("<param value=\"0\" name=\"Balance\" />");
            out.write("<param value=\"false\" name=\"enableContextMenu\" />");
            out.write("<param value=\"true\" name=\"windowlessVideo\" />");
            out.write("<param value=\"full\" name=\"uiMode\" />");
            out.write("<param value=\"false\" name=\"stretchToFit\" />");
            out.write("<param value=\"true\" name=\"autostart\" />");
            out.write("<param value=\"1\" name=\"PlayCount\" />");
            // Named soundPlayer, while the video embed is named mediaPlayer; the video and audio
            // templates otherwise share the same id values.
            out.write("<embed autostart=\"true\" src=\"mediaSource\" EnableContextMenu=\"false\" showstatusbar=\"false\" showdisplay=\"false\" height=\"100%\" width=\"100%\" showtracker=\"true\" showcontrols=\"true\" Volume=\"0\" Mute=\"false\" Balance=\"0\" name=\"soundPlayer\" id=\"mediaId\" pluginspage=\"http://microsoft.com/windows/mediaplayer/en/download/\" type=\"application/x-mplayer2\">");
            out.write("</embed>");
            out.write("</object>");
            out.write("</object>");
            out.write("</audio>");
            out.write("</div>");
            // Closes the hidden root container opened at the start of the try block.
            out.write("</div>");

        } catch (final Throwable e) {
            // The helpers declare Throwable, so everything is caught here. Exceptions that doTag
            // may already throw pass through unchanged, so a SkipPageException from a helper still
            // reaches the container as a page skip.
            if (e instanceof SkipPageException) {
                throw (SkipPageException) e;
            }
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            if (e instanceof IllegalStateException) {
                throw (IllegalStateException) e;
            }
            if (e instanceof JspException) {
                throw (JspException) e;
            }
            // Anything else, including an Error, is wrapped so that doTag throws only the
            // exception types it declares.
            throw new JspException(e);
        } finally {
            ((JspContextWrapper) jspContext)
                .syncEndTagFile();
            // Runs after syncEndTagFile on every exit path, including a thrown exception, so the
            // pool made for this call is always released.
            releaseTagHandlerPool();
        }
    }

    /**
     * Writes the translated text for one message key at the writer's current position. It borrows
     * a handler from the pool, sets its context, parent and key, runs the start and end steps, and
     * returns the handler. It returns false when the message is written and throws
     * SkipPageException when the handler asks to skip the rest of the page.
     */
    private boolean writeDontImportLabel(final PageContext pageContext)
        throws Throwable {
        pageContext.getOut();

        // message
        final MessageTag messageTag =
            (MessageTag) _jspx_th_x_message_key_nobody.get(MessageTag.class);
        // The handler must get the page context before it runs, because it writes its message to
        // that context's output.
        messageTag.setPageContext(pageContext);
        // A null parent means the message stands at the top level, not nested inside another tag.
        messageTag.setParent(null);
        // JSTL looks this key up in the current localization context; if the key is missing, JSTL
        // writes it wrapped in question marks, e.g. ???library.label.dontImport???.
        messageTag.setKey("library.label.dontImport");
        messageTag.doStartTag();
        // doEndTag writes the message. SKIP_PAGE is the only result that stops the page, and every
        // other result lets the output go on.
        if (messageTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            // The handler goes back to the pool before the throw, so the skip path doesn't keep a
            // borrowed handler out of the pool.
            _jspx_th_x_message_key_nobody.reuse(messageTag);
            throw new SkipPageException();
        }
        _jspx_th_x_message_key_nobody.reuse(messageTag);
        // False tells doTag to keep writing.
        return false;
    }

    /**
     * Same steps as writeDontImportLabel, for the subject option of the table footer select.
     */
    private boolean writeSubjectLabel(final PageContext pageContext)
        throws Throwable {
        pageContext.getOut();

        // message
        final MessageTag messageTag =
            (MessageTag) _jspx_th_x_message_key_nobody.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(null);
        // Written inside the option with value -1.
        messageTag.setKey("library.label.subject");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            _jspx_th_x_message_key_nobody.reuse(messageTag);
            throw new SkipPageException();
        }
        _jspx_th_x_message_key_nobody.reuse(messageTag);
        return false;
    }

    /**
     * Same steps as writeDontImportLabel, for the question option.
     */
    private boolean writeQuestionLabel(final PageContext pageContext)
        throws Throwable {
        pageContext.getOut();

        // message
        final MessageTag messageTag =
            (MessageTag) _jspx_th_x_message_key_nobody.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(null);
        // Written inside the option with value -2.
        messageTag.setKey("library.label.question");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            _jspx_th_x_message_key_nobody.reuse(messageTag);
            throw new SkipPageException();
        }
        _jspx_th_x_message_key_nobody.reuse(messageTag);
        return false;
    }

    /**
     * Same steps as writeDontImportLabel, for the answer option.
     */
    private boolean writeAnswerLabel(final PageContext pageContext)
        throws Throwable {
        pageContext.getOut();

        // message
        final MessageTag messageTag =
            (MessageTag) _jspx_th_x_message_key_nobody.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(null);
        // Written inside the option with value -3.
        messageTag.setKey("library.label.answer");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            _jspx_th_x_message_key_nobody.reuse(messageTag);
            throw new SkipPageException();
        }
        _jspx_th_x_message_key_nobody.reuse(messageTag);

        return false;
    }

    /**
     * Same steps as writeDontImportLabel, for the tags option.
     */
    private boolean writeTagsLabel(final PageContext pageContext)
        throws Throwable {
        pageContext.getOut();

        // message
        final MessageTag messageTag =
            (MessageTag) _jspx_th_x_message_key_nobody.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(null);
        // Written inside the option with value -4.
        messageTag.setKey("library.label.tags");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            _jspx_th_x_message_key_nobody.reuse(messageTag);
            throw new SkipPageException();
        }
        _jspx_th_x_message_key_nobody.reuse(messageTag);
        return false;
    }

    /**
     * Same steps as writeDontImportLabel, for the phase option, the last entry of the select.
     */
    private boolean writePhaseLabel(final PageContext pageContext)
        throws Throwable {
        pageContext.getOut();

        // message
        final MessageTag messageTag =
            (MessageTag) _jspx_th_x_message_key_nobody.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(null);
        // Written inside the option with value -5.
        messageTag.setKey("library.label.phase");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            _jspx_th_x_message_key_nobody.reuse(messageTag);
            throw new SkipPageException();
        }
        _jspx_th_x_message_key_nobody.reuse(messageTag);
        return false;
    }

    /**
     * Same steps as writeDontImportLabel, but with a key shared outside the library labels; its
     * text becomes the OK button's caption in the dialog.
     */
    private boolean writeOkLabel(final PageContext pageContext)
        throws Throwable {
        pageContext.getOut();

        // message
        final MessageTag messageTag =
            (MessageTag) _jspx_th_x_message_key_nobody.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(null);
        // The text lands between the template-ok button's opening and closing tags.
        messageTag.setKey("common.command.ok");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            _jspx_th_x_message_key_nobody.reuse(messageTag);
            throw new SkipPageException();
        }
        _jspx_th_x_message_key_nobody.reuse(messageTag);
        return false;
    }

    /**
     * Same steps as writeDontImportLabel, for the dialog's Cancel button; it is the last helper
     * doTag calls.
     */
    private boolean writeCancelLabel(final PageContext pageContext)
        throws Throwable {
        pageContext.getOut();

        // message
        final MessageTag messageTag =
            (MessageTag) _jspx_th_x_message_key_nobody.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(null);
        // The text lands between the template-cancel button's opening and closing tags.
        messageTag.setKey("common.command.cancel");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            _jspx_th_x_message_key_nobody.reuse(messageTag);
            throw new SkipPageException();
        }
        // Returning the handler here lets a later doTag call reuse it, until the pool itself is
        // released.
        _jspx_th_x_message_key_nobody.reuse(messageTag);
        return false;
    }
}
