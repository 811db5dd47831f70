/*
 * Renders a hidden overlay panel for a sync-initialization dialog as HTML. The panel has merge,
 * download and upload radio choices, "more" and "less" option links, and OK and Cancel buttons.
 * doTag writes the fixed markup to the context's writer. Wherever localized text is needed, it
 * calls one of the private write methods, which borrows a MessageTag from the shared pool, sets a
 * message key, runs the tag and hands it back. The pool is obtained by initTagPool at the start of
 * doTag and released in its finally block, so setJspContext must run before doTag.
 */
package app.jsp.overlay;

import java.io.IOException;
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
import javax.servlet.jsp.tagext.Tag;

import org.apache.jasper.runtime.JspContextWrapper;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.rt.fmt.MessageTag;
import org.glassfish.jsp.api.ResourceInjector;

public final class SyncInitPanel
    extends SimpleTagSupport
    implements JspSourceDependent {

    private static final JspFactory jspFactory = JspFactory.getDefaultFactory();

    /**
     * Static list returned by getDependants, shared by every instance of the class.
     */
    private static Vector includes;

    /**
     * Set in setJspContext; doTag casts it to both PageContext and JspContextWrapper, so doTag
     * fails if this was never set.
     */
    private JspContext jspContext;
    private Writer sout;
    /**
     * Obtained anew by initTagPool on each doTag call and released in doTag's finally block;
     * release reads it, so it depends on initTagPool having run first.
     */
    private TagHandlerPool messageTagPool;
    private ResourceInjector resourceInjector;

    @Override
    public void setJspContext(JspContext ctx) {
        super.setJspContext(ctx);
        java.util.ArrayList nestedVars = null;
        java.util.ArrayList atBeginVars = null;
        java.util.ArrayList atEndVars = null;
        // Passes null for the nested, at-begin and at-end variable lists and the alias map, so the
        // wrapper is given no variables to copy between this tag's context and the caller's.
        this.jspContext = new JspContextWrapper(ctx, nestedVars, atBeginVars, atEndVars, null);
    }

    /**
     * Returns the wrapper built in setJspContext, not the context passed in.
     */
    public JspContext getJspContext() {
        return this.jspContext;
    }

    public Object getDependants() {
        return includes;
    }

    private void initTagPool(ServletConfig config) {
        messageTagPool = TagHandlerPool.getTagHandlerPool(config);
    }

    /**
     * Called from the finally block in doTag, so each render hands back the pool that render
     * obtained.
     */
    public void release() {
        messageTagPool.release();
    }

    public void doTag() throws JspException, IOException {
        // The cast holds because JspContextWrapper is a PageContext; the request, session and
        // config are read from it.
        PageContext pageContext = (PageContext) jspContext;
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
        HttpSession session = pageContext.getSession();
        ServletContext application = pageContext.getServletContext();
        ServletConfig config = pageContext.getServletConfig();
        final JspWriter out = jspContext.getOut();
        // Must run before the first write method, since every one of them takes its handler from
        // messageTagPool.
        initTagPool(config);
        try {
            out.write("<div style=\"display: none;\" class=\"overlay-panel\" id=\"sync-init-panel\">");
            out.write("<div class=\"overlay-panel-header\">");
            out.write("<div class=\"overlay-panel-right\">");
            out.write("<div id=\"sync-init-close\" class=\"close-button pngtrans\">");
            // Writes character 160, a non-breaking space, so the close-button div is not empty.
            out.write((char) 160);
            out.write("</div>");
            out.write("<h3 class=\"drag-panel\">");
            // writeTitle returns false after writing the text, so rendering continues. A SKIP_PAGE
            // result reaches here as a SkipPageException instead and passes through the catch
            // below unchanged.
            if (writeTitle(pageContext)) {
                return;
            }
            out.write("</h3>");
            out.write("</div>");
            out.write("</div>");
            out.write("<div class=\"overlay-panel-body\">");
            out.write("<div class=\"overlay-panel-right\">");
            out.write("<div class=\"overlay-content\">");
            out.write("<fieldset>");
            out.write("<h3>");
            if (writeMessage(pageContext)) {
                return;
            }
            out.write("</h3>");
            out.write("<br />");
            out.write("<ul>");
            out.write("<li class=\"column-width-100p\">");
            out.write("<label>");
            // All three radio inputs share name "init", so only one of merge, download or upload
            // can be selected, and its value is what the form carries.
            out.write("<input value=\"merge\" type=\"radio\" class=\"radiobox\" name=\"init\" id=\"sync-init-merge\" />");
            if (writeMergeLabel(pageContext)) {
                return;
            }
            out.write("</label>");
            out.write("</li>");
            out.write("<li class=\"column-width-100p\">");
            out.write((char) 160);
            out.write("</li>");
            out.write("<li class=\"column-width-100p\" id=\"sync-init-more\">");
            // Returning false from onclick keeps the browser from following the "#" href after
            // SyncInitHandler.moreOptions runs.
            out.write("<a onclick=\"SyncInitHandler.moreOptions(); return false;\" href=\"#\">");
            if (writeMoreLabel(pageContext)) {
                return;
            }
            out.write("</a>");
            out.write("</li>");
            out.write("<li class=\"column-width-100p\" id=\"sync-init-less\">");
            // Same pattern as the "more" link, calling SyncInitHandler.lessOptions instead.
            out.write("<a onclick=\"SyncInitHandler.lessOptions(); return false;\" href=\"#\">");
            if (writeLessLabel(pageContext)) {
                return;
            }
            out.write("</a>");
            out.write("</li>");
            // Download and upload sit inside this container with id sync-init-more-options, apart
            // from the merge choice above.
            out.write("<div id=\"sync-init-more-options\">");
            out.write("<li class=\"column-width-100p\">");
            out.write((char) 160);
            out.write("</li>");
            out.write("<li class=\"column-width-100p\">");
            out.write("<label>");
            out.write("<input value=\"download\" type=\"radio\" class=\"radiobox\" name=\"init\" id=\"sync-init-download\" />");
            if (writeDownloadLabel(pageContext)) {
                return;
            }
            out.write("</label>");
            out.write("</li>");
            out.write("<li class=\"column-width-100p\">");
            out.write((char) 160);
            out.write("</li>");
            out.write("<li class=\"column-width-100p\">");
            out.write("<label>");
            out.write("<input value=\"upload\" type=\"radio\" class=\"radiobox\" name=\"init\" id=\"sync-init-upload\" />");
            if (writeUploadLabel(pageContext)) {
                return;
            }
            out.write("</label>");
            out.write("</li>");
            out.write("</div>");
            out.write("</ul>");
            out.write("</fieldset>");
            out.write("</div>");
            out.write("<div class=\"overlay-bottom-navigation\">");
            out.write("<button class=\"default\" id=\"sync-init-ok\">");
            // The button labels use "common" keys rather than the "syncInit" keys used for the
            // rest of the panel.
            if (writeOkLabel(pageContext)) {
                return;
            }
            out.write("</button>");
            out.write("<button class=\"default\" id=\"sync-init-cancel\">");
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
        } catch (Throwable ex_) {
            if (ex_ instanceof SkipPageException) {
                throw (SkipPageException) ex_;
            }
            if (ex_ instanceof IOException) {
                throw (IOException) ex_;
            }
            if (ex_ instanceof IllegalStateException) {
                throw (IllegalStateException) ex_;
            }
            if (ex_ instanceof JspException) {
                throw (JspException) ex_;
            }
            throw new JspException(ex_);
        } finally {
            ((JspContextWrapper) this.jspContext).syncEndTagFile();
            // Runs on every exit, including the early returns and SkipPageException, after
            // syncEndTagFile has closed the wrapper's tag-file scope.
            release();
        }
    }

    /**
     * Writes the localized title. The tag writes the text for its key to the page's current
     * writer, since no result variable is set. It returns false on success; a SKIP_PAGE end result
     * becomes a SkipPageException.
     */
    private boolean writeTitle(PageContext pageContext) throws JspException {

        final JspWriter out = pageContext.getOut();
        int result;
        // Each call borrows a handler, so the handler must go back through reuse on both the
        // normal and the skip path.
        final MessageTag messageTag = (MessageTag) messageTagPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        // With no parent tag, the message is resolved without an enclosing bundle tag.
        messageTag.setParent(null);
        messageTag.setKey("syncInit.title.title");
        // The start tag's return value is not checked and no body is supplied, so the text depends
        // only on the key.
        messageTag.doStartTag();
        result = messageTag.doEndTag();
        if (result == Tag.SKIP_PAGE) {
            // The handler goes back to the pool before the throw; otherwise the skip path would
            // never return it.
            messageTagPool.reuse(messageTag);
            throw new SkipPageException();
        }
        messageTagPool.reuse(messageTag);
        return false;
    }

    /**
     * Same borrow, run and reuse sequence as writeTitle, for key syncInit.message.init, written
     * inside the fieldset heading.
     */
    private boolean writeMessage(PageContext pageContext) throws JspException {

        final JspWriter out = pageContext.getOut();
        int result;
        final MessageTag messageTag = (MessageTag) messageTagPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(null);
        messageTag.setKey("syncInit.message.init");
        messageTag.doStartTag();
        result = messageTag.doEndTag();
        if (result == Tag.SKIP_PAGE) {
            messageTagPool.reuse(messageTag);
            throw new SkipPageException();
        }
        messageTagPool.reuse(messageTag);
        return false;
    }

    /**
     * Writes the label text after the merge radio input, using key syncInit.label.merge.
     */
    private boolean writeMergeLabel(PageContext pageContext) throws JspException {

        final JspWriter out = pageContext.getOut();
        int result;
        final MessageTag messageTag = (MessageTag) messageTagPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(null);
        messageTag.setKey("syncInit.label.merge");
        messageTag.doStartTag();
        result = messageTag.doEndTag();
        if (result == Tag.SKIP_PAGE) {
            messageTagPool.reuse(messageTag);
            throw new SkipPageException();
        }
        messageTagPool.reuse(messageTag);
        return false;
    }

    /**
     * Writes the text of the link that calls moreOptions, using key syncInit.label.more.
     */
    private boolean writeMoreLabel(PageContext pageContext) throws JspException {

        final JspWriter out = pageContext.getOut();
        int result;
        final MessageTag messageTag = (MessageTag) messageTagPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(null);
        messageTag.setKey("syncInit.label.more");
        messageTag.doStartTag();
        result = messageTag.doEndTag();
        if (result == Tag.SKIP_PAGE) {
            messageTagPool.reuse(messageTag);
            throw new SkipPageException();
        }
        messageTagPool.reuse(messageTag);
        return false;
    }

    /**
     * Writes the text of the link that calls lessOptions, using key syncInit.label.less.
     */
    private boolean writeLessLabel(PageContext pageContext) throws JspException {

        final JspWriter out = pageContext.getOut();
        int result;
        final MessageTag messageTag = (MessageTag) messageTagPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(null);
        messageTag.setKey("syncInit.label.less");
        messageTag.doStartTag();
        result = messageTag.doEndTag();
        if (result == Tag.SKIP_PAGE) {
            messageTagPool.reuse(messageTag);
            throw new SkipPageException();
        }
        messageTagPool.reuse(messageTag);
        return false;
    }

    /**
     * Writes the label for the download radio input inside the more-options container.
     */
    private boolean writeDownloadLabel(PageContext pageContext) throws JspException {

        final JspWriter out = pageContext.getOut();
        int result;
        final MessageTag messageTag = (MessageTag) messageTagPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(null);
        messageTag.setKey("syncInit.label.download");
        messageTag.doStartTag();
        result = messageTag.doEndTag();
        if (result == Tag.SKIP_PAGE) {
            messageTagPool.reuse(messageTag);
            throw new SkipPageException();
        }
        messageTagPool.reuse(messageTag);
        return false;
    }

    /**
     * Writes the label for the upload radio input inside the more-options container.
     */
    private boolean writeUploadLabel(PageContext pageContext) throws JspException {

        final JspWriter out = pageContext.getOut();
        int result;
        final MessageTag messageTag = (MessageTag) messageTagPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(null);
        messageTag.setKey("syncInit.label.upload");
        messageTag.doStartTag();
        result = messageTag.doEndTag();
        if (result == Tag.SKIP_PAGE) {
            messageTagPool.reuse(messageTag);
            throw new SkipPageException();
        }
        messageTagPool.reuse(messageTag);
        return false;
    }

    /**
     * Writes the OK button caption from key common.command.ok; skip handling matches writeTitle.
     */
    private boolean writeOkLabel(PageContext pageContext) throws JspException {

        final JspWriter out = pageContext.getOut();
        int result;
        final MessageTag messageTag = (MessageTag) messageTagPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(null);
        messageTag.setKey("common.command.ok");
        messageTag.doStartTag();
        result = messageTag.doEndTag();
        if (result == Tag.SKIP_PAGE) {
            messageTagPool.reuse(messageTag);
            throw new SkipPageException();
        }
        messageTagPool.reuse(messageTag);
        return false;
    }

    /**
     * Writes the Cancel button caption from key common.command.cancel. It is the last localized
     * text before the closing markup and the footer.
     */
    private boolean writeCancelLabel(PageContext pageContext) throws JspException {

        final JspWriter out = pageContext.getOut();
        int result;
        final MessageTag messageTag = (MessageTag) messageTagPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(null);
        messageTag.setKey("common.command.cancel");
        messageTag.doStartTag();
        result = messageTag.doEndTag();
        if (result == Tag.SKIP_PAGE) {
            messageTagPool.reuse(messageTag);
            // Throwing here ends doTag early, so the closing button, navigation and footer markup
            // is not written.
            throw new SkipPageException();
        }
        messageTagPool.reuse(messageTag);
        return false;
    }
}
