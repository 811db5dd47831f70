/*
 * Renders a hidden practice-settings panel as HTML. doTag writes fixed markup for a fieldset with
 * a title, an info button, three checkboxes and a two-option radio group. Each caption comes from
 * running a pooled JSTL fmt:message tag for a resource-bundle key. setJspContext must run first,
 * because doTag casts the wrapped context stored there to a PageContext. doTag builds a
 * TagHandlerPool from the servlet config, the render helpers borrow and return MessageTag handlers
 * from it, and the finally block ends the wrapper's tag-file scope and releases the pool on every
 * exit.
 */
package org.lorraria.settings.tags;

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
import javax.servlet.jsp.tagext.Tag;

import org.apache.jasper.runtime.JspContextWrapper;
import org.apache.jasper.runtime.JspSourceDependent;
import org.glassfish.jsp.api.ResourceInjector;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.rt.fmt.MessageTag;

/**
 * Practice settings tag which constructs/renders the practice settings box.
 */
public final class PracticeSettingsTag extends SimpleTagSupport implements JspSourceDependent {
    private static final JspFactory defaultFactory;
    private static Vector dependants;
    /**
     * Wrapper around the container-supplied context; doTag reads the page, config and writer
     * through it rather than through the raw context kept by the superclass.
     */
    private JspContext jspContext;
    private Writer writer; // Unused
    /**
     * Pool of reusable MessageTag handlers; null until doTag calls initTagHandlerPool, and
     * released at the end of each doTag.
     */
    private TagHandlerPool tagHandlerPool;
    private ResourceInjector resourceInjector; // Unused

    static {
        defaultFactory = JspFactory.getDefaultFactory();
    }

    /**
     * Keeps the raw context in the superclass but wraps it with no nested, at-begin or at-end
     * variable lists and no alias map, so this tag declares no scripting variables for the calling
     * page.
     */
    @Override
    public void setJspContext(final JspContext context) {
        super.setJspContext(context);
        jspContext = (new JspContextWrapper(context, null, null, null, null));
    }

    /**
     * @return the wrapped JspContext set in {@link #setJspContext(JspContext)}.
     */
    public JspContext getJspContext() {
        return jspContext;
    }

    public Object getDependants() {
        return dependants;
    }

    /**
     * Fetches the pool tied to this servlet config; it must run before any render helper, since
     * those dereference tagHandlerPool.
     */
    private void initTagHandlerPool(final ServletConfig config) {
        tagHandlerPool = TagHandlerPool.getTagHandlerPool(config);
    }

    /**
     * Frees the pooled handlers; it relies on doTag having set tagHandlerPool, which is null
     * before the first call.
     */
    public void release() {
        tagHandlerPool.release();
    }

    public void doTag() throws JspException, IOException {
        // The cast holds because setJspContext stored a JspContextWrapper, which extends
        // PageContext.
        final PageContext pageContext = (PageContext)jspContext;
        final HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
        final HttpServletResponse response = (HttpServletResponse)pageContext.getResponse();
        pageContext.getSession();
        pageContext.getServletContext();
        final ServletConfig config = pageContext.getServletConfig();
        // The message handlers write to the same wrapper's current writer, so literal markup and
        // localized text come out interleaved in call order.
        final JspWriter out = jspContext.getOut();

        // A pool is obtained on each invocation and released in the finally block, so its handlers
        // are used only within one rendering.
        initTagHandlerPool(config);

        try {
            // The container is written with inline display:none, so nothing in this tag makes the
            // panel visible.
            out.write("<div style=\"display: none;\" id=\"setting-container-practice\">");        
            out.write("<fieldset>");
            out.write("<h3>");
            // Each caption is written between its literal open and close tags by a helper; a
            // SKIP_PAGE from the message tag arrives here as a SkipPageException and leaves
            // through the catch below.
            if (renderSettingsTitle(pageContext)) return;
            out.write("</h3>");         
            out.write("<button class=\"information-button pngtrans\" id=\"settings-practice-info\">");
            out.write("<span>");
            if (renderInfoLabel(pageContext)) return;
            out.write("</span>");           
            out.write("</button>");             
            out.write("<ul>");          
            out.write("<li class=\"column-width-90p\">");
            out.write("<label>");
            // The message follows the input inside the same label, so the localized text is the
            // clickable caption for that checkbox.
            out.write("<input type=\"checkbox\" class=\"checkbox\" id=\"settings-accelerated-practice\" />");
            if (renderAccelerateLabel(pageContext)) return;
            out.write("</label>");          
            out.write("<label>"); 
            out.write("<input type=\"checkbox\" class=\"checkbox\" id=\"settings-repeat-reply-if-correct\" />");
            if (renderRepeatIdenticalLabel(pageContext)) return;
            out.write("</label>");
            out.write("<label>");
            out.write("<input type=\"checkbox\" class=\"checkbox\" id=\"settings-repeat-reply-yes\" />");
            if (renderRepeatYesLabel(pageContext)) return;
            out.write("</label>");              
            out.write("</li>");             
            out.write("<li class=\"column-width-90p\">");
            out.write("<h5>");
            if (renderWhatHappensLabel(pageContext)) return;
            out.write("</h5>");
            out.write("<label>");
            // Both radios share the name settings-incorrect-back, so the browser lets only one of
            // back-one and back-all be checked at a time.
            out.write("<input class=\"radiobox\" type=\"radio\" name=\"settings-incorrect-back\" id=\"settings-incorrect-back-one\" />");
            if (renderBackOnePhaseLabel(pageContext)) return;
            out.write("</label>");
            out.write("<label>");
            out.write("<input class=\"radiobox\" type=\"radio\" name=\"settings-incorrect-back\" id=\"settings-incorrect-back-all\" />");
            if (renderBackInitialPhaseLabel(pageContext)) return;
            out.write("</label>");
            out.write("</li>");
            out.write("</ul>");
            out.write("</fieldset>");
            out.write("</div>");
        } catch (Throwable throwable) {
            Throwable throwable1 = throwable;

            // Skip-page, I/O, illegal-state and JSP exceptions are rethrown unchanged; any other
            // throwable, such as a runtime error from a message handler, is wrapped in a new
            // JspException.
            if (throwable1 instanceof SkipPageException) {
                throw (SkipPageException)throwable1;
            }
            if (throwable1 instanceof IOException) {
                throw (IOException)throwable1;
            }
            if (throwable1 instanceof IllegalStateException) {
                throw (IllegalStateException)throwable1;
            }
            if (throwable1 instanceof JspException) {
                throw (JspException)throwable1;
            } else {
                throw new JspException(throwable1);
            }
        } finally {
            ((JspContextWrapper)jspContext).syncEndTagFile();
            // Runs after the wrapper's syncEndTagFile on every exit, success or exception, freeing
            // the pool obtained at the start of this doTag.
            release();
        }
    }

    /**
     * Borrows a MessageTag, points it at this page with no enclosing tag, sets the title key and
     * lets the handler look it up and write the localized text during doEndTag. On SKIP_PAGE the
     * handler goes back to the pool before SkipPageException is thrown, so the pool gets it back
     * in both paths. The helpers below repeat these steps with their own key.
     */
    private boolean renderSettingsTitle(final PageContext pageContext) throws JspException {
        final JspWriter out = pageContext.getOut();
        final MessageTag messageTag = (MessageTag) tagHandlerPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(null);
        messageTag.setKey("practiceSettings.title.practiceSettings");
        // No body is evaluated here; fmt:message produces its text in doEndTag.
        int startResult = messageTag.doStartTag();
        if (messageTag.doEndTag() == Tag.SKIP_PAGE) {
            tagHandlerPool.reuse(messageTag);
            throw new SkipPageException();
        }
        tagHandlerPool.reuse(messageTag);
        return false;
    }

    /**
     * Supplies the text inside the span of the settings-practice-info button.
     */
    private boolean renderInfoLabel(final PageContext pageContext) throws JspException {
        final JspWriter out = pageContext.getOut();
        final MessageTag messageTag = (MessageTag) tagHandlerPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(null);
        messageTag.setKey("common.label.info");
        int startResult = messageTag.doStartTag();
        if (messageTag.doEndTag() == Tag.SKIP_PAGE) {
            tagHandlerPool.reuse(messageTag);
            throw new SkipPageException();
        }
        tagHandlerPool.reuse(messageTag);
        return false;
    }

    /**
     * Caption for the settings-accelerated-practice checkbox, written just after its input.
     */
    private boolean renderAccelerateLabel(final PageContext pageContext) throws JspException {
        final JspWriter out = pageContext.getOut();
        final MessageTag messageTag = (MessageTag) tagHandlerPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(null);
        messageTag.setKey("practiceSettings.label.acceleratePractice");
        int startResult = messageTag.doStartTag();
        if (messageTag.doEndTag() == Tag.SKIP_PAGE) {
            tagHandlerPool.reuse(messageTag);
            throw new SkipPageException();
        }
        tagHandlerPool.reuse(messageTag);
        return false;
    }

    /**
     * Caption for the settings-repeat-reply-if-correct checkbox.
     */
    private boolean renderRepeatIdenticalLabel(final PageContext pageContext) throws JspException {
        final JspWriter out = pageContext.getOut();
        final MessageTag messageTag = (MessageTag) tagHandlerPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(null);
        messageTag.setKey("practiceSettings.label.repeatCorrectReply.identialToCorrectAnswer");
        int startResult = messageTag.doStartTag();
        if (messageTag.doEndTag() == Tag.SKIP_PAGE) {
            tagHandlerPool.reuse(messageTag);
            throw new SkipPageException();
        }
        tagHandlerPool.reuse(messageTag);
        return false;
    }

    /**
     * Caption for the settings-repeat-reply-yes checkbox, the last entry of the first list item.
     */
    private boolean renderRepeatYesLabel(final PageContext pageContext) throws JspException {
        final JspWriter out = pageContext.getOut();
        final MessageTag messageTag = (MessageTag) tagHandlerPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(null);
        messageTag.setKey("practiceSettings.label.repeatCorrectReply.yes");
        int startResult = messageTag.doStartTag();
        if (messageTag.doEndTag() == Tag.SKIP_PAGE) {
            tagHandlerPool.reuse(messageTag);
            throw new SkipPageException();
        }
        tagHandlerPool.reuse(messageTag);
        return false;
    }

    /**
     * Heading text inside the h5 that introduces the radio group.
     */
    private boolean renderWhatHappensLabel(final PageContext pageContext) throws JspException {
        final JspWriter out = pageContext.getOut();
        final MessageTag messageTag = (MessageTag) tagHandlerPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(null);
        messageTag.setKey("practiceSettings.label.whatHappensIfWrong");
        int startResult = messageTag.doStartTag();
        if (messageTag.doEndTag() == Tag.SKIP_PAGE) {
            tagHandlerPool.reuse(messageTag);
            throw new SkipPageException();
        }
        tagHandlerPool.reuse(messageTag);
        return false;
    }

    /**
     * Caption for the settings-incorrect-back-one radio.
     */
    private boolean renderBackOnePhaseLabel(final PageContext pageContext) throws JspException {
        final JspWriter out = pageContext.getOut();
        final MessageTag messageTag = (MessageTag) tagHandlerPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(null);
        messageTag.setKey("practiceSettings.label.backOnePhase");
        int startResult = messageTag.doStartTag();
        if (messageTag.doEndTag() == Tag.SKIP_PAGE) {
            tagHandlerPool.reuse(messageTag);
            throw new SkipPageException();
        }
        tagHandlerPool.reuse(messageTag);
        return false;
    }

    /**
     * Caption for the settings-incorrect-back-all radio; after it returns, doTag closes the li,
     * ul, fieldset and div.
     */
    private boolean renderBackInitialPhaseLabel(final PageContext pageContext) throws JspException {
        final JspWriter out = pageContext.getOut();
        final MessageTag messageTag = (MessageTag) tagHandlerPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(null);
        messageTag.setKey("practiceSettings.label.backToInitialPhase");
        int startResult = messageTag.doStartTag();
        if (messageTag.doEndTag() == Tag.SKIP_PAGE) {
            tagHandlerPool.reuse(messageTag);
            throw new SkipPageException();
        }
        tagHandlerPool.reuse(messageTag);
        return false;
    }
}
