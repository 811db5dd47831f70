/*
 * Renders the import overlay panel as a simple tag handler by writing a fixed block of HTML with
 * localized text, conditional blocks and a charset selector spliced in at set points. doTag wraps
 * the caller's context, builds five tag-handler pools, then writes the markup top to bottom. At
 * each text slot it calls a private helper that borrows a JSTL fmt:message, fmt:param or c:if
 * handler from a pool, runs its lifecycle, and hands it back. Helpers share the wrapped context
 * and the pools, so setJspContext must run before doTag, and the pools live only from initTagPools
 * until releaseTagPools in doTag's finally block. Every helper shown returns false or throws
 * SkipPageException, and a true result would end rendering early.
 */
package app.jsp.overlay;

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
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.SimpleTagSupport;
import javax.servlet.jsp.tagext.Tag;

import org.apache.jasper.runtime.JspContextWrapper;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.PageContextImpl;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.rt.core.IfTag;
import org.apache.taglibs.standard.tag.rt.fmt.MessageTag;
import org.apache.taglibs.standard.tag.rt.fmt.ParamTag;
import org.glassfish.jsp.api.ResourceInjector;

import app.ui.tags.register.CharsetSelectTag;

public final class ImportPanelTag
    extends SimpleTagSupport
    implements JspSourceDependent {

    private static final JspFactory defaultFactory = JspFactory.getDefaultFactory();
    /**
     * Tag file paths this handler depends on, returned through getDependants so the container can
     * track changes to the select-encoding tag file; filled once by the static block and shared by
     * all instances.
     */
    private static Vector dependants;
    /**
     * The JspContextWrapper built in setJspContext. doTag casts it to PageContext and to
     * JspContextWrapper, so it must be set before doTag runs.
     */
    private JspContext jspContext;
    private Writer writer;
    /**
     * Pool for fmt:message handlers that get only a key and write their text straight out. Pooled
     * handlers keep their attributes between uses, so handlers with other attribute sets are kept
     * in separate pools.
     */
    private TagHandlerPool messagePool;
    private TagHandlerPool ifPool;
    /**
     * Pool for fmt:message handlers that carry a nested fmt:param body; kept apart from
     * messagePool because these handlers go through the body-content steps as well.
     */
    private TagHandlerPool messageBodyPool;
    /**
     * Pool for fmt:param handlers nested inside the messageBodyPool messages; each is given its
     * enclosing message as parent before use.
     */
    private TagHandlerPool paramPool;
    /**
     * Pool for the one fmt:message use that sets var, so a handler that still has var set is never
     * handed to a helper that expects the message to be written out.
     */
    private TagHandlerPool varMessagePool;
    /**
     * When non-null, charsetSelect passes each new CharsetSelectTag to it before use; when null,
     * that step is skipped.
     */
    private ResourceInjector resourceInjector;

    static {
        // Capacity 1 because exactly one dependency path is added below.
        dependants = new Vector(1);
        dependants.add("/WEB-INF/tags/component/select-encoding.tagx");
    }

    @Override
    public void setJspContext(JspContext context) {
        // The super call keeps SimpleTagSupport's own reference to the caller's context; the
        // wrapper below is what every other method here uses.
        super.setJspContext(context);
        // The wrapper is created with no nested, at-begin or at-end variable lists and no alias
        // map, so syncEndTagFile in doTag's finally block copies no variables back to the caller.
        jspContext = new JspContextWrapper(context, null, null, null, null);
    }

    /**
     * Returns the wrapper, not the raw caller context, so the EL evaluations in doTag and the
     * helpers resolve names through the same object that fmt:message var writes into.
     */
    public JspContext getJspContext() {
        return jspContext;
    }

    /**
     * Satisfies JspSourceDependent by returning the shared static list filled in the static block.
     */
    public Object getDependants() {
        return dependants;
    }

    /**
     * Each call creates fresh pools from the servlet config. Every helper draws from these fields,
     * so this must run before the first helper, and doTag calls it before any markup is written.
     */
    private void initTagPools(ServletConfig servletConfig) {
        messagePool = TagHandlerPool.getTagHandlerPool(servletConfig);
        ifPool = TagHandlerPool.getTagHandlerPool(servletConfig);
        messageBodyPool = TagHandlerPool.getTagHandlerPool(servletConfig);
        paramPool = TagHandlerPool.getTagHandlerPool(servletConfig);
        varMessagePool = TagHandlerPool.getTagHandlerPool(servletConfig);
    }

    /**
     * Releases all five pools. It assumes initTagPools has already run, which holds when it is
     * called from doTag's finally block, since pool creation is the last statement before the
     * guarded try.
     */
    public void releaseTagPools() {
        messagePool.release();
        ifPool.release();
        messageBodyPool.release();
        paramPool.release();
        varMessagePool.release();
    }

    /**
     * Writes the whole panel in one pass. Setup happens first: the wrapped context is cast to
     * PageContext, and the writer and the pools are obtained. The markup writes and helper calls
     * follow in document order, so the HTML nesting depends on the order of these statements. Any
     * exception is routed through rethrow, because the method declares no checked exceptions.
     */
    public void doTag() { try {
        // The cast holds because jspContext is the JspContextWrapper, which extends PageContext.
        // The helpers receive this same wrapper, so pushBody, getOut and scoped attributes all go
        // through it.
        PageContext pageContext = (PageContext) jspContext;
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
        pageContext.getSession();
        pageContext.getServletContext();
        ServletConfig servletConfig = pageContext.getServletConfig();
        // out is taken from the wrapper before the pools are built. The helpers do not use it;
        // they call getOut again, so they pick up whichever writer is current at the time,
        // including a pushed body buffer.
        JspWriter out = jspContext.getOut(); initTagPools(servletConfig);

        try {
            // The outer panel div starts with display: none, and so do the step containers below,
            // so nothing in this markup is visible until something outside this handler changes
            // those styles.
            out.write("<div style=\"display: none;\" class=\"overlay-panel overlay-table\" id=\"import-panel\">");
            out.write("<div class=\"overlay-panel-header\">");
            out.write("<div class=\"overlay-panel-right\">");
            out.write("<div id=\"import-close\" class=\"close-button pngtrans\">\u00a0</div>");
            out.write("<h3 class=\"drag-panel\">");
            // The helper writes the localized title inside the h3 that was just opened. A true
            // result returns here with the h3 and outer divs left unclosed, though the finally
            // block still runs.
            if (importTitle(pageContext)) {
                return;
            }
            out.write("</h3>");
            out.write("</div>");
            out.write("</div>");
            out.write("<div class=\"overlay-panel-body\">");
            out.write("<div class=\"overlay-panel-right\">");
            out.write("<div class=\"overlay-content overlay-formular\">");
            out.write("<div style=\"display: none;\" id=\"import-container-choose\">");
            out.write("<fieldset>");
            out.write("<h3>");
            if (chooseInstruction(pageContext)) {
                return;
            }
            out.write("</h3>");
            out.write("<button class=\"information-button pngtrans\" id=\"impord-chooseType-info\">");
            out.write("<span>");
            if (infoLabel(pageContext)) {
                return;
            }
            out.write("</span>");
            out.write("</button>");
            // Emits the promotion block only when the c:if test inside promotionPanel passes;
            // otherwise nothing is written between the info button and the option list.
            if (promotionPanel(pageContext)) {
                return;
            }
            out.write("<ul class=\"column-width-60p\">");
            out.write("<li class=\"column-width-100p\">");
            out.write("<label>");
            // The first of three radio buttons sharing name import-radio. Because only this one is
            // checked, the p6c-code mode is the initial selection.
            out.write("<input checked=\"checked\" class=\"radiobox\" name=\"import-radio\" id=\"import-mode-p6c-code\" type=\"radio\" />");
            if (p6cCodeLabel(pageContext)) {
                return;
            }
            out.write("</label>");
            out.write("</li>");
            // Detail rows for each import mode start hidden, and each sits directly after the
            // radio it belongs to: p6c-code, then new, then other-user.
            out.write("<li style=\"display: none;\" class=\"column-width-100p\" id=\"import-panel-p6c-code\">");
            out.write("<label>");
            if (enterP6cCodeLabel(pageContext)) {
                return;
            }
            out.write("</label>");
            out.write("<input style=\"width:100px;\" id=\"p6c-code\" />");
            out.write("</li>");
            out.write("<li><br /></li>");
            out.write("<li class=\"column-width-100p\">");
            out.write("<label>");
            out.write("<input class=\"radiobox\" name=\"import-radio\" id=\"import-mode-new\" type=\"radio\" />");
            if (newDataLabel(pageContext)) {
                return;
            }
            out.write("</label>");
            out.write("</li>");
            out.write("<li style=\"display: none;\" class=\"column-width-100p\" id=\"import-panel-new\">");
            out.write("<label>");
            if (selectFileLabel(pageContext)) {
                return;
            }
            out.write("</label>");
            out.write("<input id=\"import-file\" type=\"file\" />");
            out.write("</li>");
            out.write("<li><br /></li>");
            out.write("<li class=\"column-width-100p\">");
            out.write("<label>");
            out.write("<input class=\"radiobox\" name=\"import-radio\" id=\"import-mode-other-user\" type=\"radio\" />");
            if (otherUserLabel(pageContext)) {
                return;
            }
            out.write("</label>");
            out.write("</li>");
            out.write("<li style=\"display: none;\" class=\"column-width-50p\" id=\"import-panel-other-user\">");
            out.write("<div id=\"import-from-existing-user\">");
            out.write("<label>");
            if (selectUserLabel(pageContext)) {
                return;
            }
            out.write("</label>");
            // The select is written with only a non-breaking space as content, so it starts with
            // no options. The same placeholder pattern is used for the other empty selects, divs
            // and spans in this panel.
            out.write("<select id=\"import-user-select\">\u00a0</select>");
            out.write("</div>");
            // Both the user picker and the no-users message are written; which of them is shown is
            // not decided here.
            out.write("<div id=\"import-no-user-mesasge\">");
            if (noUsersMessage(pageContext)) {
                return;
            }
            out.write("</div>");
            out.write("</li>");
            out.write("<li class=\"column-width-100p\"><h5>");
            if (playbackInstruction(pageContext)) {
                return;
            }
            out.write("</h5></li>");
            out.write("</ul>");
            out.write("</fieldset>");
            out.write("</div>");
            out.write("<div style=\"display: none;\" id=\"import-container-specify\">");
            out.write("<fieldset class=\"clearfix\">");
            out.write("<h3>");
            if (csvTitle(pageContext)) {
                return;
            }
            out.write("</h3>");
            out.write("<button class=\"information-button pngtrans\" id=\"impord-csv-info\">");
            out.write("<span>");
            if (csvInfoLabel(pageContext)) {
                return;
            }
            out.write("</span>");
            out.write("</button>");
            out.write("<div class=\"overlay-navigation\">");
            out.write("<div class=\"sidebar-navigation\">");
            out.write("<ul>");
            out.write("<li class=\"column-width-100p\">");
            out.write("<label>");
            if (columnSeparatorLabel(pageContext)) {
                return;
            }
            out.write("</label>");
            // Column separator choices. Semicolon is preselected, and the tab choice is sent as
            // the letter t rather than a tab character.
            out.write("<select id=\"import-seperate-select\">");
            out.write("<option selected=\"selected\" value=\";\">;</option>");
            out.write("<option value=\",\">,</option>");
            out.write("<option value=\"t\">TAB</option>");
            out.write("</select>");
            out.write("</li>");
            out.write("<li class=\"column-width-100p\">");
            out.write("<label>");
            if (encodingLabel(pageContext)) {
                return;
            }
            out.write("</label>");
            // Writes the charset selector in place, between the encoding label and the closing li.
            if (charsetSelect(pageContext)) {
                return;
            }
            out.write("</li>");
            out.write("</ul>");
            out.write("</div>");
            out.write("</div>");
            // Empty container for the CSV preview table; the preview message below reports its
            // count inside a span with its own id.
            out.write("<div id=\"import-csv-table\">\u00a0</div>");
            out.write("<div class=\"bottom-navigation\">");
            out.write("<div class=\"bottom-multiple import-information-2\">");
            out.write("<div class=\"background-right\">");
            out.write("<div class=\"background-left\">");
            // The preview message has the all-count span substituted into it as a parameter, so
            // the span ends up inside the translated sentence instead of beside it.
            if (previewItemsMessage(pageContext)) {
                return;
            }
            out.write("</div>");
            out.write("</div>");
            out.write("</div>");
            out.write("</div>");
            out.write("</fieldset>");
            out.write("</div>");
            out.write("<div style=\"display: none;\" id=\"import-container-select\">");
            out.write("<fieldset>");
            // This heading starts as a placeholder with no localized text, unlike the other step
            // titles.
            out.write("<h3 id=\"import-container-select-title\">\u00a0</h3>");
            out.write("<button class=\"information-button pngtrans\" id=\"impord-select-info\">");
            out.write("<span>");
            if (selectInfoLabel(pageContext)) {
                return;
            }
            out.write("</span>");
            out.write("</button>");
            out.write("<div class=\"overlay-navigation\">");
            out.write("<div class=\"sidebar-navigation\">");
            out.write("<ul>");
            out.write("<li class=\"column-width-25p\">");
            out.write("<div class=\"overlay-panel-search\" id=\"import-table-search\">");
            out.write("<fieldset>");
            out.write("<div id=\"import-table-search-clean\" class=\"close-button pngtrans\">\u00a0</div>");
            out.write("<input class=\"textInput\" id=\"import-table-search-control\" type=\"text\" />");
            out.write("</fieldset>");
            out.write("</div>");
            out.write("</li>");
            out.write("<li style=\"display: none;\" class=\"column-width-100p\" id=\"import-from-user-panel\">");
            out.write("<label>");
            if (fromUserLabel(pageContext)) {
                return;
            }
            out.write("</label>");
            out.write("<select id=\"import-from-user\">\u00a0</select>");
            out.write("</li>");
            out.write("<li class=\"column-width-100p\">");
            out.write("<label>");
            if (subjectLabel(pageContext)) {
                return;
            }
            out.write("</label>");
            out.write("<select id=\"import-additional-subject\">\u00a0</select>");
            out.write("</li>");
            out.write("<li class=\"column-width-100p\">");
            out.write("<label>");
            if (tagsLabel(pageContext)) {
                return;
            }
            out.write("</label>");
            out.write("<div class=\"multiple-select-list\" id=\"import-additional-tag\">\u00a0</div>");
            out.write("</li>");
            out.write("</ul>");
            out.write("</div>");
            out.write("<div class=\"sidebar-navigation\">");
            out.write("<ul>");
            out.write("<li class=\"column-width-100p\">");
            out.write("<label>");
            if (phaseLabel(pageContext)) {
                return;
            }
            out.write("</label>");
            // The two phase selects are guarded by separate flags, so zero, one or both of them
            // can appear under the same label.
            if (allowedPhasesSelect(pageContext)) {
                return;
            }
            if (adminPhasesSelect(pageContext)) {
                return;
            }
            out.write("</li>");
            out.write("<li class=\"column-width-100p\">");
            out.write("<label>");
            // The inline style sets the checkbox size and display directly on the element.
            out.write("<input style=\"width: 12px; height: 12px; display: inline\" id=\"import-to-subject-that-user-specifies\" type=\"checkbox\" />");
            if (intoSubjectLabel(pageContext)) {
                return;
            }
            out.write("</label>");
            out.write("<select id=\"import-additional-subject-to-import-to\">\u00a0</select>");
            out.write("<button class=\"default\" id=\"import-manage-infos\">");
            if (manageButtonLabel(pageContext)) {
                return;
            }
            out.write("</button>");
            out.write("</li>");
            out.write("<li class=\"column-width-100p\">");
            // Import-direction choices with values 0, 1 and 2. Value 0 is preselected, and each
            // option's text comes from its own helper.
            out.write("<select id=\"import-select-way\">");
            out.write("<option selected=\"selected\" value=\"0\">");
            if (asGivenLabel(pageContext)) {
                return;
            }
            out.write("</option>");
            out.write("<option value=\"1\">");
            if (swapLabel(pageContext)) {
                return;
            }
            out.write("</option>");
            out.write("<option value=\"2\">");
            if (swappedPairLabel(pageContext)) {
                return;
            }
            out.write("</option>");
            out.write("</select>");
            out.write("</li>");
            out.write("</ul>");
            out.write("</div>");
            out.write("</div>");
            out.write("<div id=\"import-table\">\u00a0</div>");
            out.write("<div class=\"bottom-navigation\" id=\"import-table-select\">");
            out.write("<div class=\"import-information\">");
            out.write("<div class=\"bottom-multiple import-information-1\">");
            out.write("<div class=\"background-right\">");
            out.write("<div class=\"background-left\">");
            // The newline, the tab run and the surrounding non-breaking spaces are written
            // literally, so the rows-range span, the localized word and the total-count span are
            // separated by visible spaces.
            out.write("<span id=\"import-table-rows-range\">\u00a0</span>\n\t\t\t\t\t\t\t\t\t\t\t\t\u00a0");
            if (ofCountLabel(pageContext)) {
                return;
            }
            out.write("\u00a0\n\t\t\t\t\t\t\t\t\t\t\t\t");
            out.write("<span id=\"import-table-all-count\">\u00a0</span>");
            out.write("</div>");
            out.write("</div>");
            out.write("</div>");
            out.write("<div class=\"bottom-multiple import-information-0\">");
            out.write("<div class=\"background-right\">");
            out.write("<div class=\"background-left\">");
            out.write("<span id=\"import-table-selected-count\">\u00a0</span>\n\t\t\t\t\t\t\t\t\t\t\t\t\u00a0");
            if (selectedCountLabel(pageContext)) {
                return;
            }
            out.write("</div>");
            out.write("</div>");
            out.write("</div>");
            out.write("</div>");
            out.write("<div class=\"import-select-information\">");
            out.write("<div class=\"bottom-default bottom-multiple\">");
            out.write("<div class=\"background-right\">");
            out.write("<div class=\"background-left\">");
            out.write("<label>");
            // Must run before the evaluation below. With var set, fmt:message stores the text in
            // page scope under selectAllTitle instead of writing it, and the next line reads it
            // back from the same wrapper.
            if (selectAllTitleTag(pageContext)) {
                return;
            }
            String selectAllTitle = null;
            // EL coercion to String turns a missing attribute into an empty string rather than
            // null, so if the message step stored nothing, the title attribute would be empty
            // instead of the text null.
            selectAllTitle = (String) PageContextImpl.evaluateExpression("${selectAllTitle}", String.class, (PageContext) getJspContext(), null);
            // The stored text is placed as-is into the title attribute of the select-all checkbox.
            // The visible label after it comes from a different key.
            out.write("<input title=\"" + selectAllTitle + "\" id=\"import-table-select-all\" type=\"checkbox\" />");
            if (selectAllLabel(pageContext)) {
                return;
            }
            out.write("</label>");
            out.write("</div>");
            out.write("</div>");
            out.write("</div>");
            out.write("<div class=\"bottom-default bottom-multiple\">");
            out.write("<div class=\"background-right\">");
            out.write("<div class=\"background-left\">");
            out.write("<label><input id=\"import-table-select-page\" type=\"checkbox\" />");
            if (selectPageLabel(pageContext)) {
                return;
            }
            out.write("</label>");
            out.write("</div>");
            out.write("</div>");
            out.write("</div>");
            out.write("<div class=\"bottom-default bottom-multiple\" id=\"import-select-line-height\">");
            if (lineHeightLabel(pageContext)) {
                return;
            }
            out.write("</div>");
            out.write("</div>");
            out.write("</div>");
            out.write("</fieldset>");
            out.write("</div>");
            // The licence step has an empty comment row, a spacer row, and a checkbox whose label
            // follows it directly.
            out.write("<div style=\"display: none;\" id=\"import-container-askP6cLicence\">");
            out.write("<fieldset>");
            out.write("<h3>");
            if (p6cLicenceTitle(pageContext)) {
                return;
            }
            out.write("</h3>");
            out.write("<br /><br />");
            out.write("<ul>");
            out.write("<li id=\"p6c-licence-comment\" class=\"column-width-100p\">\u00a0</li>");
            out.write("<li class=\"column-width-100p\">\u00a0");
            out.write("</li>");
            out.write("<li class=\"column-width-100p\">");
            out.write("<input class=\"radiobox\" id=\"p6c-licence-accept\" type=\"checkbox\" />");
            if (acceptLicenceLabel(pageContext)) {
                return;
            }
            out.write("</li>");
            out.write("</ul>");
            out.write("</fieldset>");
            out.write("</div>");
            // The fixed 180px height on this fieldset is set inline. The rows below pair a user
            // select with new-or-existing subject radios, and the first radio, new, is checked.
            out.write("<div style=\"display: none;\" id=\"import-container-feedContentUser\">");
            out.write("<fieldset style=\"height: 180px\">");
            out.write("<h3>");
            if (feedContentTitle(pageContext)) {
                return;
            }
            out.write("</h3>");
            out.write("<ul>");
            out.write("<li class=\"column-width-90p\">");
            out.write("<label>");
            if (userSelectMessage(pageContext)) {
                return;
            }
            // A colon and a space follow the localized prompt inside the same label, and the same
            // suffix is written after the new-subject and existing-subject texts.
            out.write(": ");
            out.write("</label>");
            out.write("</li>");
            out.write("<li class=\"column-width-90p\">");
            out.write("<select class=\"column-width-50p\" id=\"import-feedContent-user\">\u00a0</select>");
            out.write("</li>");
            out.write("<li class=\"column-width-90p\">");
            out.write("<label>");
            if (subjectSelectMessage(pageContext)) {
                return;
            }
            out.write("</label>");
            out.write("</li>");
            out.write("<li class=\"column-width-90p\">");
            out.write("<label>");
            out.write("<input checked=\"checked\" value=\"new\" id=\"import-feedContent-subject-new\" name=\"import-feedContent-subject\" class=\"radiobox\" type=\"radio\" />");
            if (newSubjectMessage(pageContext)) {
                return;
            }
            out.write(": ");
            out.write("</label>");
            out.write("<input class=\"column-width-50p textInput enable-selection\" id=\"import-feedContent-subject-name\" />");
            out.write("</li>");
            out.write("<li class=\"column-width-90p\">");
            out.write("<label>");
            out.write("<input value=\"existing\" id=\"import-feedContent-subject-existing\" name=\"import-feedContent-subject\" class=\"radiobox\" type=\"radio\" />");
            if (existingSubjectMessage(pageContext)) {
                return;
            }
            out.write(": ");
            out.write("</label>");
            out.write("<select class=\"column-width-50p\" id=\"import-feedContent-subject-id\">\u00a0</select>");
            out.write("</li>");
            out.write("</ul>");
            out.write("</fieldset>");
            out.write("</div>");
            out.write("<div style=\"display: none;\" id=\"import-container-feedContentConfirm\">");
            out.write("<fieldset>");
            out.write("<label>\u00a0</label>");
            out.write("<label><a target=\"_blank\" href=\"http://en.wikipedia.org/wiki/Copyright\">");
            if (moreAboutCopyrightMessage(pageContext)) {
                return;
            }
            out.write("</a></label>");
            out.write("</fieldset>");
            out.write("</div>");
            out.write("<div style=\"display: none;\" id=\"import-container-finish\">");
            out.write("<h3>");
            if (finishedTitle(pageContext)) {
                return;
            }
            out.write("</h3>");
            out.write("<ul>");
            // The imported and not-imported list items each get a sentence whose number slot is a
            // span filled in later by the page.
            out.write("<li id=\"imported-message\">");
            if (importedCountMessage(pageContext)) {
                return;
            }
            out.write("</li>");
            out.write("<li id=\"not-imported-message\">");
            if (ignoredCountMessage(pageContext)) {
                return;
            }
            out.write("</li>");
            out.write("<li id=\"imported-content-message\">\u00a0</li>");
            out.write("</ul>");
            out.write("</div>");
            out.write("</div>");
            out.write("<div class=\"overlay-bottom-navigation\">");
            // The next button starts disabled and carries the default-disabled class. The
            // localized text is followed by a space and a greater-than sign.
            out.write("<button disabled=\"disabled\" class=\"default default-disabled\" id=\"import-next-screen\">");
            if (nextButtonLabel(pageContext)) {
                return;
            }
            out.write(" ></button>");
            // The back button's text is written after a less-than sign and a space, mirroring the
            // next button.
            out.write("<button class=\"default\" id=\"import-previous-screen\">< ");
            if (backButtonLabel(pageContext)) {
                return;
            }
            out.write("</button>");
            out.write("</div>");
            out.write("</div>");
            out.write("</div>");
            out.write("<div class=\"overlay-panel-footer\">");
            out.write("<div class=\"overlay-panel-right\">");
            out.write("<div class=\"overlay-scale-button\">\u00a0</div>");
            out.write("</div>");
            out.write("</div>");
            out.write("</div>");
        } catch (Throwable t) {
            if (t instanceof SkipPageException)
                throw (SkipPageException) t;
            if (t instanceof IOException)
                throw (IOException) t;
            if (t instanceof IllegalStateException)
                throw (IllegalStateException) t;
            if (t instanceof JspException)
                throw (JspException) t;
            throw new JspException(t);
        } finally {
            ((JspContextWrapper) jspContext).syncEndTagFile();
            // Releasing here ties the pools' lifetime to this one doTag call; a later doTag
            // creates new ones through initTagPools.
            releaseTagPools();
        }

    } catch (Throwable thrown) {
      // Passes through the exception thrown by the inner catch, or any failure raised before it,
      // without wrapping, even though doTag declares no throws clause.
      throw rethrow(thrown);
    }
    }

    /**
     * Shows the pattern most helpers follow: borrow a handler from the pool, set its page context
     * and parent, set the key, and run doStartTag and doEndTag. fmt:message writes the resolved
     * text to the current writer in doEndTag. The handler is returned to the pool before
     * SkipPageException is thrown, so it is not lost on that path.
     */
    private boolean importTitle(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        // A null parent marks a top-level use; helpers called from inside a c:if or a message body
        // take that tag as parent instead.
        tag.setParent(null);
        tag.setKey("import.title.import");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Fills the h3 at the top of the choose step with the text for key import.instruction.choose,
     * using the same borrow, run and return sequence as importTitle.
     */
    private boolean chooseInstruction(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("import.instruction.choose");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Text for the choose step's info button. csvInfoLabel and selectInfoLabel use the same key
     * for the other two info buttons, so one translation serves all three.
     */
    private boolean infoLabel(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("common.label.info");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Wraps the promotion markup in a c:if whose test is the negation of isCompendio. EL coerces a
     * missing attribute to false, so when isCompendio is absent the test is true and the block is
     * written. The loop runs the body again only while doAfterBody returns EVAL_BODY_AGAIN;
     * otherwise the body is written once.
     */
    private boolean promotionPanel(PageContext pageContext)  throws Throwable {
        JspWriter out = pageContext.getOut();
        IfTag tag = (IfTag) ifPool.get(IfTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        // The test is fixed before doStartTag. doStartTag returns SKIP_BODY when the test is
        // false, and only doEndTag runs in that case.
        tag.setTest(((Boolean) PageContextImpl.evaluateExpression("${!isCompendio}", Boolean.class, (PageContext) getJspContext(), null)).booleanValue());
        int startResult = tag.doStartTag();
        // The body writes straight to the page writer: c:if never buffers its body, so no pushBody
        // step is needed here, unlike the message-with-param helpers.
        if (startResult != Tag.SKIP_BODY) {
            do {
                out.write("<div class=\"promotion-info-panel item-float-right\">");
                out.write("<p>");
                // The nested message gets the c:if handler as parent so it sits inside it in the
                // tag tree. A true result would leave the promotion div open and skip returning
                // this handler to the pool.
                if (findMoreInShopMessage(tag, pageContext)) {
                    return true;
                }
                out.write("</p>");
                out.write("<a style=\"text-decoration: none\" target=\"_blank\" href=\"");
                String contentShopUrl = null;
                // The shop URL comes from the contentShopUrl attribute and is written into the
                // href without further processing. EL coercion turns a missing attribute into an
                // empty href.
                contentShopUrl = (String) PageContextImpl.evaluateExpression("${contentShopUrl}", String.class, (PageContext) getJspContext(), null);
                out.write(contentShopUrl);
                out.write("\">");
                out.write("<button class=\"default item-float-right\" id=\"import-get-content\">");
                if (getContentCommand(tag, pageContext)) {
                    return true;
                }
                out.write("</button>");
                out.write("</a>");
                out.write("<p><br /><br /><br /></p>");
                out.write("<p>");
                if (findMoreInTryMessage(tag, pageContext)) {
                    return true;
                }
                out.write("</p>");
                out.write("<a style=\"text-decoration: none\" target=\"_blank\" href=\"");
                String contentTryUrl = null;
                // Same handling as the shop URL, taken from the contentTryUrl attribute for the
                // second link.
                contentTryUrl = (String) PageContextImpl.evaluateExpression("${contentTryUrl}", String.class, (PageContext) getJspContext(), null);
                out.write(contentTryUrl);
                out.write("\">");
                out.write("<button class=\"default item-float-right\" id=\"import-get-content\">");
                if (tryContentCommand(tag, pageContext)) {
                    return true;
                }
                out.write("</button>");
                out.write("</a>");
                out.write("</div>");
                // Asks the c:if handler whether to repeat the body; anything other than
                // EVAL_BODY_AGAIN ends the loop.
                int evalDoAfterBody = tag.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        // Both the skipped and the rendered case reach doEndTag, so the handler goes back to
        // ifPool on every path except a true result from a nested helper.
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            ifPool.reuse(tag);
            throw new SkipPageException();
        }
        ifPool.reuse(tag);
        return false;
    }

    /**
     * Message inside the promotion block, parented to the c:if handler passed in; the cast to Tag
     * holds because the caller passes its IfTag.
     */
    private boolean findMoreInShopMessage(JspTag parent,  PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent((Tag) parent);
        tag.setKey("import.message.findMoreInContetShop");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Text for the first promotion button. The button sits inside the anchor whose href is the
     * shop URL.
     */
    private boolean getContentCommand(JspTag parent,  PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent((Tag) parent);
        tag.setKey("import.command.getContent");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Second promotion paragraph, written after the spacer paragraph of line breaks and before the
     * try-content link.
     */
    private boolean findMoreInTryMessage(JspTag parent,  PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent((Tag) parent);
        tag.setKey("import.message.findMoreInTryContent");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Text for the second promotion button, inside the anchor pointing at the try URL.
     */
    private boolean tryContentCommand(JspTag parent,  PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent((Tag) parent);
        tag.setKey("import.command.tryContent");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Label text placed after the initially checked p6c-code radio input within the same label
     * element.
     */
    private boolean p6cCodeLabel(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("import.label.importP6cCode");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Prompt shown in the hidden p6c-code detail row, in front of the 100px code input.
     */
    private boolean enterP6cCodeLabel(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("import.label.enterP6cCode");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Label for the second radio, the one that reveals the file-input row.
     */
    private boolean newDataLabel(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("import.label.importNewData");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Prompt written in front of the file input in the hidden new-data row.
     */
    private boolean selectFileLabel(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("import.label.selectFile");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Label for the third radio, which pairs with the hidden other-user row.
     */
    private boolean otherUserLabel(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("import.label.importFromOtherUser");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Label in front of the initially empty user select inside the import-from-existing-user div.
     */
    private boolean selectUserLabel(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("common.label.selectUser");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Text for the div that sits next to the user picker and is meant for the case where there is
     * no user to choose.
     */
    private boolean noUsersMessage(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("import.message.noUsersToImportFrom");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Fills the h5 that closes the choose-step list; the key is looked up exactly as spelled.
     */
    private boolean playbackInstruction(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("impord.instruction.playbackBackup");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Title of the specify step, placed in its h3 before the CSV info button.
     */
    private boolean csvTitle(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("import.title.fromCvs");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Same key as infoLabel, placed in the CSV step's info button.
     */
    private boolean csvInfoLabel(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("common.label.info");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Label in front of the separator select whose three options are written inline in doTag.
     */
    private boolean columnSeparatorLabel(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("import.label.columnSeparator");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Label that precedes the charset select written by charsetSelect.
     */
    private boolean encodingLabel(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("import.label.encoding");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * CharsetSelectTag is a simple tag and is not pooled: a new instance is made, optionally
     * injected, given the wrapped page context and the element id, and run. No parent is set, and
     * its output goes to whatever writer the context currently returns.
     */
    private boolean charsetSelect(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        CharsetSelectTag charsetSelectTag = new CharsetSelectTag();
        if (resourceInjector != null) {
            resourceInjector.inject(charsetSelectTag);
        }
        charsetSelectTag.setJspContext(pageContext);
        charsetSelectTag.setId("import-charset-select");
        charsetSelectTag.doTag();
        return false;
    }

    /**
     * Writes a message that takes one parameter supplied by a nested fmt:param. fmt:message asks
     * for a buffered body, so pushBody redirects output into a BodyContent. allCountParam then
     * adds its parameter, popBody restores the page writer, and doEndTag writes the text with the
     * parameter substituted into it.
     */
    private boolean previewItemsMessage(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messageBodyPool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("import.message.shownItemsForPreviewOnly");
        int startResult = tag.doStartTag();
        if (startResult != Tag.SKIP_BODY) {
            // EVAL_BODY_INCLUDE would mean the body goes straight to the current writer, so only
            // other non-skip results get a pushed BodyContent and doInitBody.
            if (startResult != Tag.EVAL_BODY_INCLUDE) {
                tag.setBodyContent((BodyContent) pageContext.pushBody());
                tag.doInitBody();
            }
            do {
                // Runs the nested fmt:param, which registers its value on this message handler;
                // the body writes nothing else.
                if (allCountParam(tag, pageContext)) {
                    return true;
                }
                int evalDoAfterBody = tag.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
            // popBody must come before doEndTag, so the final message goes to the page writer
            // rather than the discarded buffer; without it, the pushed buffer would stay current
            // for everything after.
            if (startResult != Tag.EVAL_BODY_INCLUDE)
                pageContext.popBody();
        }
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messageBodyPool.reuse(tag);
            throw new SkipPageException();
        }
        messageBodyPool.reuse(tag);
        return false;
    }

    /**
     * fmt:param with no value attribute takes its buffered body as the value. The span markup is
     * written into a pushed body, popBody restores the outer writer, and doEndTag passes the body
     * text to the parent message. The parent must be the message handler, since fmt:param looks
     * for its enclosing message through the parent chain.
     */
    private boolean allCountParam(JspTag parent,  PageContext pageContext)  throws Throwable {
        // At this point getOut returns the parent message's pushed buffer, not the page writer;
        // out is then replaced by this tag's own buffer before the span is written.
        JspWriter out = pageContext.getOut();
        ParamTag tag = (ParamTag) paramPool.get(ParamTag.class);
        tag.setPageContext(pageContext);
        tag.setParent((Tag) parent);
        int startResult = tag.doStartTag();
        if (startResult != Tag.SKIP_BODY) {
            if (startResult != Tag.EVAL_BODY_INCLUDE) {
                out = pageContext.pushBody();
                tag.setBodyContent((BodyContent) out);
                tag.doInitBody();
            }
            do {
                // Example: for a message pattern with one placeholder, the placeholder becomes
                // this span, so the count shown on screen is whatever gets put into the span with
                // id import-csv-table-all-count.
                out.write("<span id=\"import-csv-table-all-count\">\u00a0</span>");
                int evalDoAfterBody = tag.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
            if (startResult != Tag.EVAL_BODY_INCLUDE)
                pageContext.popBody();
        }
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            paramPool.reuse(tag);
            throw new SkipPageException();
        }
        paramPool.reuse(tag);
        return false;
    }

    /**
     * Third use of the common info key, placed in the select step's info button.
     */
    private boolean selectInfoLabel(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("common.label.info");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Label for the hidden from-user row that holds an empty select.
     */
    private boolean fromUserLabel(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("import.label.fromUser");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Label for the subject select in the select step's first sidebar list.
     */
    private boolean subjectLabel(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("import.label.subject");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Label in front of the multiple-select-list div used for tags.
     */
    private boolean tagsLabel(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("common.label.selectTags");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Label shared by both phase selects; it is written even when neither select appears.
     */
    private boolean phaseLabel(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("common.label.choosePhase");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Writes the phase select only when allowNotAdminPhases is true. A missing attribute coerces
     * to false, so the select is left out. The two options are valued 0 and 1.
     */
    private boolean allowedPhasesSelect(PageContext pageContext)  throws Throwable {
        JspWriter out = pageContext.getOut();
        IfTag tag = (IfTag) ifPool.get(IfTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setTest(((Boolean) PageContextImpl.evaluateExpression("${allowNotAdminPhases}", Boolean.class, (PageContext) getJspContext(), null)).booleanValue());
        int startResult = tag.doStartTag();
        if (startResult != Tag.SKIP_BODY) {
            do {
                out.write("<select id=\"import-additional-phase-0-1\">");
                out.write("<option value=\"0\">");
                if (storagePhaseMessage(tag, pageContext)) {
                    return true;
                }
                out.write("</option>");
                out.write("<option value=\"1\">");
                // The option text is the localized phase word; doTag then appends a space and the
                // digit 1, giving for example Phase 1 if the key resolves to Phase.
                if (phaseMessage(tag, pageContext)) {
                    return true;
                }
                out.write(" 1");
                out.write("</option>");
                out.write("</select>");
                int evalDoAfterBody = tag.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            ifPool.reuse(tag);
            throw new SkipPageException();
        }
        ifPool.reuse(tag);
        return false;
    }

    /**
     * Text for option value 0 of the allowed-phase select; adminStorageMessage uses the same key
     * for the admin select.
     */
    private boolean storagePhaseMessage(JspTag parent,  PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent((Tag) parent);
        tag.setKey("phase.label.storage");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Phase word used in option value 1, parented to the c:if handler like the other options in
     * this block.
     */
    private boolean phaseMessage(JspTag parent,  PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent((Tag) parent);
        tag.setKey("common.label.phase");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Writes the admin phase select only when the adminPhases attribute is true, with options
     * valued 0 and -1. It is evaluated on its own, so it can appear together with the
     * allowed-phase select.
     */
    private boolean adminPhasesSelect(PageContext pageContext)  throws Throwable {
        JspWriter out = pageContext.getOut();
        IfTag tag = (IfTag) ifPool.get(IfTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setTest(((Boolean) PageContextImpl.evaluateExpression("${adminPhases}", Boolean.class, (PageContext) getJspContext(), null)).booleanValue());
        int startResult = tag.doStartTag();
        if (startResult != Tag.SKIP_BODY) {
            do {
                out.write("<select id=\"import-additional-phase-storage-activation\">");
                out.write("<option value=\"0\">");
                if (adminStorageMessage(tag, pageContext)) {
                    return true;
                }
                out.write("</option>");
                out.write("<option value=\"-1\">");
                if (inactiveVocabularyMessage(tag, pageContext)) {
                    return true;
                }
                out.write("</option>");
                out.write("</select>");
                int evalDoAfterBody = tag.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            ifPool.reuse(tag);
            throw new SkipPageException();
        }
        ifPool.reuse(tag);
        return false;
    }

    /**
     * Same key as storagePhaseMessage, placed in option value 0 of the admin select.
     */
    private boolean adminStorageMessage(JspTag parent,  PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent((Tag) parent);
        tag.setKey("phase.label.storage");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Text for option value -1 of the admin select.
     */
    private boolean inactiveVocabularyMessage(JspTag parent,  PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent((Tag) parent);
        tag.setKey("phase.message.inactiveVocabularyZeroPhase");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Label text after the checkbox that pairs with the subject-to-import-to select and the manage
     * button.
     */
    private boolean intoSubjectLabel(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("import.label.intoSubject");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Label for the manage button placed after the subject-to-import-to select.
     */
    private boolean manageButtonLabel(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("common.command.manageSmth");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Text for option 0 of the direction select, the preselected option.
     */
    private boolean asGivenLabel(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("import.label.importAsGiven");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Text for option 1 of the direction select.
     */
    private boolean swapLabel(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("import.label.swapAtImport");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Text for option 2 of the direction select.
     */
    private boolean swappedPairLabel(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("import.label.importSwappedPair");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * The word between the rows-range span and the total-count span in the select step's footer.
     */
    private boolean ofCountLabel(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("library.message.of");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Text written right after the selected-count span, so it reads as the number followed by this
     * text.
     */
    private boolean selectedCountLabel(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("library.message.selected");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Only helper that sets var. fmt:message stores the resolved text as the selectAllTitle
     * attribute in page scope and writes nothing. Borrowing from varMessagePool keeps a handler
     * with var set away from the write-out helpers that use messagePool.
     */
    private boolean selectAllTitleTag(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) varMessagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setVar("selectAllTitle");
        tag.setKey("library.command.selectAll");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            varMessagePool.reuse(tag);
            throw new SkipPageException();
        }
        varMessagePool.reuse(tag);
        return false;
    }

    /**
     * Visible label for the select-all checkbox. It uses a different key from the tooltip text
     * stored by selectAllTitleTag.
     */
    private boolean selectAllLabel(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("common.command.selectAll");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Label after the select-page checkbox in the second bottom box.
     */
    private boolean selectPageLabel(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("library.command.selectPage");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Fills the div with id import-select-line-height, which holds only this text.
     */
    private boolean lineHeightLabel(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("import.label.lineHeight");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Heading of the licence step, using an instruction key rather than a title key.
     */
    private boolean p6cLicenceTitle(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("import.instruction.p6cLicence");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Text after the licence checkbox, inside the same list item.
     */
    private boolean acceptLicenceLabel(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("import.label.acceptP6cLicence");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Reuses the panel title key, so the feed-content step heading matches the panel header.
     */
    private boolean feedContentTitle(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("import.title.import");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Prompt above the feed-content user select; doTag follows it with a colon and a space.
     */
    private boolean userSelectMessage(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("import.message.selectUserToImportContentFor");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Prompt above the two subject radios in the feed-content step.
     */
    private boolean subjectSelectMessage(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("import.message.selectSubjectToImportContentTo");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Text for the initially checked new-subject radio, placed in front of the subject name input.
     */
    private boolean newSubjectMessage(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("import.message.selectSubjectToImportContentToNew");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Text for the existing-subject radio, placed in front of its empty subject select.
     */
    private boolean existingSubjectMessage(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("import.message.selectSubjectToImportContentToExisting");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    private boolean moreAboutCopyrightMessage(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("import.message.moreAboutCopyright");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Heading of the finish step.
     */
    private boolean finishedTitle(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("import.message.finished");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Same body sequence as previewItemsMessage: a pushed body, the nested imported-amount param,
     * then popBody before doEndTag, so the count span is substituted into the finish sentence.
     */
    private boolean importedCountMessage(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messageBodyPool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("import.message.countImported");
        int startResult = tag.doStartTag();
        if (startResult != Tag.SKIP_BODY) {
            if (startResult != Tag.EVAL_BODY_INCLUDE) {
                tag.setBodyContent((BodyContent) pageContext.pushBody());
                tag.doInitBody();
            }
            do {
                // The only body content is the param. A true result would skip popBody and leave
                // the pushed buffer as the current writer.
                if (importedAmountParam(tag, pageContext)) {
                    return true;
                }
                int evalDoAfterBody = tag.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
            if (startResult != Tag.EVAL_BODY_INCLUDE)
                pageContext.popBody();
        }
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messageBodyPool.reuse(tag);
            throw new SkipPageException();
        }
        messageBodyPool.reuse(tag);
        return false;
    }

    /**
     * Supplies the span with id imported-amount as the message parameter, using the same push,
     * write, pop and doEndTag order as allCountParam.
     */
    private boolean importedAmountParam(JspTag parent,  PageContext pageContext)  throws Throwable {
        JspWriter out = pageContext.getOut();
        ParamTag tag = (ParamTag) paramPool.get(ParamTag.class);
        tag.setPageContext(pageContext);
        tag.setParent((Tag) parent);
        int startResult = tag.doStartTag();
        if (startResult != Tag.SKIP_BODY) {
            if (startResult != Tag.EVAL_BODY_INCLUDE) {
                out = pageContext.pushBody();
                tag.setBodyContent((BodyContent) out);
                tag.doInitBody();
            }
            do {
                out.write("<span id=\"imported-amount\">\u00a0</span>");
                int evalDoAfterBody = tag.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
            // Restores the parent message's buffer before doEndTag, so the parameter value is read
            // from this tag's body and not written out.
            if (startResult != Tag.EVAL_BODY_INCLUDE)
                pageContext.popBody();
        }
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            paramPool.reuse(tag);
            throw new SkipPageException();
        }
        paramPool.reuse(tag);
        return false;
    }

    /**
     * Mirror of importedCountMessage for the not-imported sentence, with ignoredAmountParam as its
     * nested parameter.
     */
    private boolean ignoredCountMessage(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messageBodyPool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("import.message.countIgnored");
        int startResult = tag.doStartTag();
        if (startResult != Tag.SKIP_BODY) {
            if (startResult != Tag.EVAL_BODY_INCLUDE) {
                tag.setBodyContent((BodyContent) pageContext.pushBody());
                tag.doInitBody();
            }
            do {
                if (ignoredAmountParam(tag, pageContext)) {
                    return true;
                }
                int evalDoAfterBody = tag.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
            // Balances the pushBody above; skipping it would leave every later write in doTag
            // going into this discarded buffer.
            if (startResult != Tag.EVAL_BODY_INCLUDE)
                pageContext.popBody();
        }
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messageBodyPool.reuse(tag);
            throw new SkipPageException();
        }
        messageBodyPool.reuse(tag);
        return false;
    }

    /**
     * Adds the span with id not-imported-amount as the parameter of the ignored-count message.
     */
    private boolean ignoredAmountParam(JspTag parent,  PageContext pageContext)  throws Throwable {
        JspWriter out = pageContext.getOut();
        ParamTag tag = (ParamTag) paramPool.get(ParamTag.class);
        tag.setPageContext(pageContext);
        tag.setParent((Tag) parent);
        int startResult = tag.doStartTag();
        if (startResult != Tag.SKIP_BODY) {
            if (startResult != Tag.EVAL_BODY_INCLUDE) {
                out = pageContext.pushBody();
                tag.setBodyContent((BodyContent) out);
                tag.doInitBody();
            }
            do {
                // The nbsp placeholder gives the span content, so the parameter is a full span
                // element rather than empty text.
                out.write("<span id=\"not-imported-amount\">\u00a0</span>");
                int evalDoAfterBody = tag.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
            if (startResult != Tag.EVAL_BODY_INCLUDE)
                pageContext.popBody();
        }
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            paramPool.reuse(tag);
            throw new SkipPageException();
        }
        paramPool.reuse(tag);
        return false;
    }

    /**
     * Button text followed in doTag by a space and a greater-than sign inside the initially
     * disabled next button.
     */
    private boolean nextButtonLabel(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("common.command.next");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    /**
     * Button text written after the less-than sign and space that doTag puts at the start of the
     * back button.
     */
    private boolean backButtonLabel(PageContext pageContext)  throws Throwable {
        pageContext.getOut();
        MessageTag tag = (MessageTag) messagePool.get(MessageTag.class);
        tag.setPageContext(pageContext);
        tag.setParent(null);
        tag.setKey("common.command.back");
        tag.doStartTag();
        if (tag.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(tag);
            throw new SkipPageException();
        }
        messagePool.reuse(tag);
        return false;
    }

    // Rethrows any throwable without wrapping, since doTag declares no checked exceptions.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased at runtime, so this cast never fails and the original throwable propagates
        // unchanged. The RuntimeException return type lets the caller write throw rethrow(...), so
        // the compiler treats that statement as ending the method.
        throw (T) thrown;
    }
}
