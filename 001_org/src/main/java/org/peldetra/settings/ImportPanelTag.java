/*
 * Renders an import dialog as a simple tag. doTag writes fixed HTML straight to the page writer.
 * Wherever localized text or a conditional block belongs, it calls a private helper that drives a
 * JSTL message, if or param handler. Those handlers come from five pools that doTag builds from
 * the servlet config before writing and releases in a finally block, so the pools last for one
 * doTag call. Each helper returns a flag, and a true flag makes doTag return at once, while a
 * SKIP_PAGE result from any handler becomes a SkipPageException. The markup has hidden step
 * containers for choosing a source, CSV options, row selection, feed content, confirmation and a
 * finish summary, plus a separate charset select tag for the encoding field.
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
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.SimpleTagSupport;
import javax.servlet.jsp.tagext.Tag;

import org.apache.jasper.runtime.JspContextWrapper;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.PageContextImpl;
import org.glassfish.jsp.api.ResourceInjector;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.rt.core.IfTag;
import org.apache.taglibs.standard.tag.rt.fmt.MessageTag;
import org.apache.taglibs.standard.tag.rt.fmt.ParamTag;
import app.ui.tags.register.CharsetSelectTag;

/**
 * Keeps the wrapped context and the handler pools in instance fields, so setJspContext must run
 * before doTag, and doTag sets up and tears down the pools itself; the JspSourceDependent side
 * only reports the one tag file path held in dependants.
 */
public final class ImportPanelTag extends SimpleTagSupport implements JspSourceDependent {

  private static final JspFactory jspFactory = JspFactory.getDefaultFactory();

  /**
   * Shared by every instance and filled once by the static block below; getDependants hands out
   * this same Vector, not a copy.
   */
  private static Vector dependants;

  static {
    // Capacity 1 fits the single path added on the next line.
    dependants = new Vector( 1 );
    dependants.add( "/WEB-INF/tags/component/select-encoding.tagx" );
  }

  /**
   * Set only by setJspContext; doTag casts it both to PageContext and to JspContextWrapper, so it
   * must be set before doTag runs.
   */
  private JspContext jspContext;

  private Writer writer;

  @Override
  public void setJspContext( final JspContext ctx ) {
    super.setJspContext( ctx );
    this.jspContext = new JspContextWrapper( ctx, null, null, null, null );
  }

  /**
   * Returns the wrapper rather than the raw context, so the EL lookups of selectAllTitle,
   * isCompendio and the other variables resolve against the same object the handlers receive as
   * their page context; null before setJspContext runs.
   */
  public JspContext getJspContext() {
    return this.jspContext;
  }

  /**
   * Returns the static list itself, so a caller that changes it changes it for every instance.
   */
  public Object getDependants() {
    return dependants;
  }

  /**
   * Handlers for MessageTag used with a key only and no body; most helpers draw from this pool.
   */
  private TagHandlerPool messagePool;

  /**
   * IfTag handlers for the three conditional blocks: the promotion box and the two phase selects.
   */
  private TagHandlerPool ifPool;

  /**
   * MessageTag handlers that take a body holding a ParamTag, used by the preview notice and by the
   * imported and ignored counts; they are kept apart from messagePool, so handlers run with a body
   * are reused only for body use.
   */
  private TagHandlerPool messageBodyPool;

  /**
   * ParamTag handlers nested under messageBodyPool messages; each supplies one placeholder span as
   * the message argument.
   */
  private TagHandlerPool paramPool;

  /**
   * Separate pool for the one MessageTag used with setVar, so that handler is not shared with
   * messagePool, whose users never set var.
   */
  private TagHandlerPool selectAllPool;

  /**
   * Builds all five pools from the same servlet config; doTag calls it once before any helper
   * runs, and releasePools relies on every pool being set here first.
   */
  private void initPools( ServletConfig config ) {
    this.messagePool = TagHandlerPool.getTagHandlerPool( config );
    this.ifPool = TagHandlerPool.getTagHandlerPool( config );
    this.messageBodyPool = TagHandlerPool.getTagHandlerPool( config );
    this.paramPool = TagHandlerPool.getTagHandlerPool( config );
    this.selectAllPool = TagHandlerPool.getTagHandlerPool( config );
  }

  /**
   * Releases the handlers of each pool; doTag calls it from its finally block, so it runs after
   * normal completion, an early return or an error in the markup.
   */
  public void releasePools() {
    this.messagePool.release();
    this.ifPool.release();
    this.messageBodyPool.release();
    this.paramPool.release();
    this.selectAllPool.release();
  }

  /**
   * Optional injector; when set, renderCharsetSelect passes each new CharsetSelectTag to it before
   * use, and when null the tag is used without injection.
   */
  private ResourceInjector resourceInjector;

  /**
   * Writes the whole panel in document order; each helper call sits between the opening and
   * closing markup it fills, so moving a call moves its text in the page.
   */
  public void doTag() {
    // Catches everything from the steps below, including the checked exceptions rethrown by the
    // inner catch, and passes it to sneakyThrow, since this doTag declares no exceptions.
    try {
      // Valid because setJspContext stored a JspContextWrapper, which is a PageContext; this same
      // object is handed to every handler as its page context.
      final PageContext pageContext = (PageContext) this.jspContext;
      final HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
      final HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
      pageContext.getSession();
      pageContext.getServletContext();
      // The servlet config is what the handler pools are built from.
      final ServletConfig config = pageContext.getServletConfig();
      // Fixed markup goes to this writer; helpers read pageContext.getOut again because pushBody
      // swaps the current writer while a message or param body is buffered.
      final JspWriter out = this.jspContext.getOut();
      // Must run before the first helper call, and before the inner try whose finally releases the
      // pools.
      initPools( config );
      try {
        // The outer panel and each step container below start with display none, so nothing shows
        // until their style is changed on the client.
        out.write( "<div style=\"display: none;\" class=\"overlay-panel overlay-table\" id=\"import-panel\">" );
        out.write( "<div class=\"overlay-panel-header\">" );
        out.write( "<div class=\"overlay-panel-right\">" );
        out.write( "<div id=\"import-close\" class=\"close-button pngtrans\">" );
        // Character 160 is the non-breaking space; it gives otherwise empty elements such as this
        // close button some content.
        out.write( ( char ) 160 );
        out.write( "</div>" );
        out.write( "<h3 class=\"drag-panel\">" );
        // A helper writes its localized text straight into the open element; a true result makes
        // doTag return at once and skip the rest of the markup, while the finally block still
        // syncs the wrapper and releases the pools.
        if( renderImportTitle( pageContext ) ) return;
        out.write( "</h3>" );
        out.write( "</div>" );
        out.write( "</div>" );
        out.write( "<div class=\"overlay-panel-body\">" );
        out.write( "<div class=\"overlay-panel-right\">" );
        out.write( "<div class=\"overlay-content overlay-formular\">" );
        // First step container, for choosing where the imported data comes from.
        out.write( "<div style=\"display: none;\" id=\"import-container-choose\">" );
        out.write( "<fieldset>" );
        out.write( "<h3>" );
        if( renderChooseInstruction( pageContext ) ) return;
        out.write( "</h3>" );
        out.write( "<button class=\"information-button pngtrans\" id=\"impord-chooseType-info\">" );
        out.write( "<span>" );
        if( renderChooseInfoLabel( pageContext ) ) return;
        out.write( "</span>" );
        out.write( "</button>" );
        // Adds the promotion box only when the isCompendio variable is not true; see
        // renderGetContentPromotion.
        if( renderGetContentPromotion( pageContext ) ) return;
        out.write( "<ul class=\"column-width-60p\">" );
        out.write( "<li class=\"column-width-100p\">" );
        out.write( "<label>" );
        // Preselected; both radios share the name import-radio, so checking one clears the other.
        out.write( "<input checked=\"checked\" class=\"radiobox\" name=\"import-radio\" id=\"import-mode-new\" type=\"radio\" />" );
        if( renderImportNewLabel( pageContext ) ) return;
        out.write( "</label>" );
        out.write( "</li>" );
        // The file input sits in its own list item that starts hidden, as does the other-user
        // panel below.
        out.write( "<li style=\"display: none;\" class=\"column-width-100p\" id=\"import-panel-new\">" );
        out.write( "<label>" );
        if( renderSelectFileLabel( pageContext ) ) return;
        out.write( "</label>" );
        out.write( "<input id=\"import-file\" type=\"file\" />" );
        out.write( "</li>" );
        out.write( "<li class=\"column-width-100p\">" );
        out.write( "<label>" );
        out.write( "<input class=\"radiobox\" name=\"import-radio\" id=\"import-mode-other-user\" type=\"radio\" />" );
        if( renderImportFromOtherUserLabel( pageContext ) ) return;
        out.write( "</label>" );
        out.write( "</li>" );
        out.write( "<li style=\"display: none;\" class=\"column-width-50p\" id=\"import-panel-other-user\">" );
        out.write( "<div id=\"import-from-existing-user\">" );
        out.write( "<label>" );
        if( renderSelectUserLabel( pageContext ) ) return;
        out.write( "</label>" );
        // Written with only a non-breaking space inside; no options are produced here.
        out.write( "<select id=\"import-user-select\">" );
        out.write( ( char ) 160 );
        out.write( "</select>" );
        out.write( "</div>" );
        // Holds the noUsersToImportFrom message beside the user picker above.
        out.write( "<div id=\"import-no-user-mesasge\">" );
        if( renderNoUsersMessage( pageContext ) ) return;
        out.write( "</div>" );
        out.write( "</li>" );
        out.write( "<li class=\"column-width-100p\">" );
        out.write( "<h5>" );
        if( renderPlaybackInstruction( pageContext ) ) return;
        out.write( "</h5>" );
        out.write( "</li>" );
        out.write( "</ul>" );
        out.write( "</fieldset>" );
        out.write( "</div>" );
        // Second step container, with CSV options, a preview table and a notice.
        out.write( "<div style=\"display: none;\" id=\"import-container-specify\">" );
        out.write( "<fieldset class=\"clearfix\">" );
        out.write( "<h3>" );
        if( renderCsvTitle( pageContext ) ) return;
        out.write( "</h3>" );
        out.write( "<button class=\"information-button pngtrans\" id=\"impord-csv-info\">" );
        out.write( "<span>" );
        if( renderCsvInfoLabel( pageContext ) ) return;
        out.write( "</span>" );
        out.write( "</button>" );
        out.write( "<div class=\"overlay-navigation\">" );
        out.write( "<div class=\"sidebar-navigation\">" );
        out.write( "<ul>" );
        out.write( "<li class=\"column-width-100p\">" );
        out.write( "<label>" );
        if( renderColumnSeparatorLabel( pageContext ) ) return;
        out.write( "</label>" );
        out.write( "<select id=\"import-seperate-select\">" );
        // The semicolon is preselected; the TAB option sends the letter t as its value, not a tab
        // character.
        out.write( "<option selected=\"selected\" value=\";\">" );
        out.write( ';' );
        out.write( "</option>" );
        out.write( "<option value=\",\">" );
        out.write( ',' );
        out.write( "</option>" );
        out.write( "<option value=\"t\">" );
        out.write( "TAB" );
        out.write( "</option>" );
        out.write( "</select>" );
        out.write( "</li>" );
        out.write( "<li class=\"column-width-100p\">" );
        out.write( "<label>" );
        if( renderEncodingLabel( pageContext ) ) return;
        out.write( "</label>" );
        // Drawn by a separate simple tag rather than a pooled handler; see renderCharsetSelect.
        if( renderCharsetSelect( pageContext ) ) return;
        out.write( "</li>" );
        out.write( "</ul>" );
        out.write( "</div>" );
        out.write( "</div>" );
        // Preview table area, holding only its placeholder space here.
        out.write( "<div id=\"import-csv-table\">" );
        out.write( ( char ) 160 );
        out.write( "</div>" );
        out.write( "<div class=\"bottom-navigation\">" );
        out.write( "<div class=\"bottom-multiple import-information-2\">" );
        out.write( "<div class=\"background-right\">" );
        out.write( "<div class=\"background-left\">" );
        // A message whose argument is the import-csv-table-all-count span, passed in through a
        // nested param.
        if( renderPreviewOnlyNotice( pageContext ) ) return;
        out.write( "</div>" );
        out.write( "</div>" );
        out.write( "</div>" );
        out.write( "</div>" );
        out.write( "</fieldset>" );
        out.write( "</div>" );
        // Third step container, with a search field, subject, tag and phase controls, and a row
        // table with selection counters.
        out.write( "<div style=\"display: none;\" id=\"import-container-select\">" );
        out.write( "<fieldset>" );
        // Unlike the other step titles, this one is written as a placeholder space with no
        // message.
        out.write( "<h3 id=\"import-container-select-title\">" );
        out.write( ( char ) 160 );
        out.write( "</h3>" );
        out.write( "<button class=\"information-button pngtrans\" id=\"impord-select-info\">" );
        out.write( "<span>" );
        if( renderSelectInfoLabel( pageContext ) ) return;
        out.write( "</span>" );
        out.write( "</button>" );
        out.write( "<div class=\"overlay-navigation\">" );
        out.write( "<div class=\"sidebar-navigation\">" );
        out.write( "<ul>" );
        out.write( "<li class=\"column-width-25p\">" );
        out.write( "<div class=\"overlay-panel-search\" id=\"import-table-search\">" );
        out.write( "<fieldset>" );
        out.write( "<div id=\"import-table-search-clean\" class=\"close-button pngtrans\">" );
        out.write( ( char ) 160 );
        out.write( "</div>" );
        out.write( "<input class=\"textInput\" id=\"import-table-search-control\" type=\"text\" />" );
        out.write( "</fieldset>" );
        out.write( "</div>" );
        out.write( "</li>" );
        // Starts hidden like the other optional panels.
        out.write( "<li style=\"display: none;\" class=\"column-width-100p\" id=\"import-from-user-panel\">" );
        out.write( "<label>" );
        if( renderFromUserLabel( pageContext ) ) return;
        out.write( "</label>" );
        out.write( "<select id=\"import-from-user\">" );
        out.write( ( char ) 160 );
        out.write( "</select>" );
        out.write( "</li>" );
        out.write( "<li class=\"column-width-100p\">" );
        out.write( "<label>" );
        if( renderSubjectLabel( pageContext ) ) return;
        out.write( "</label>" );
        out.write( "<select id=\"import-additional-subject\">" );
        out.write( ( char ) 160 );
        out.write( "</select>" );
        out.write( "</li>" );
        out.write( "<li class=\"column-width-100p\">" );
        out.write( "<label>" );
        if( renderTagsLabel( pageContext ) ) return;
        out.write( "</label>" );
        out.write( "<div class=\"multiple-select-list\" id=\"import-additional-tag\">" );
        out.write( ( char ) 160 );
        out.write( "</div>" );
        out.write( "</li>" );
        out.write( "</ul>" );
        out.write( "</div>" );
        out.write( "<div class=\"sidebar-navigation\">" );
        out.write( "<ul>" );
        out.write( "<li class=\"column-width-100p\">" );
        out.write( "<label>" );
        if( renderPhaseLabel( pageContext ) ) return;
        out.write( "</label>" );
        // Writes none, one or both selects: the first helper writes only when allowNotAdminPhases
        // is true, the second only when adminPhases is true; the || calls the second helper only
        // after the first returns false, which it does whenever it finishes without throwing.
        if( renderNonAdminPhaseSelect( pageContext ) || renderAdminPhaseSelect( pageContext ) ) return;
        out.write( "</li>" );
        out.write( "<li class=\"column-width-100p\">" );
        out.write( "<label>" );
        out.write( "<input style=\"width: 12px; height: 12px; display: inline\" id=\"import-to-subject-that-user-specifies\" type=\"checkbox\" />" );
        if( renderIntoSubjectLabel( pageContext ) ) return;
        out.write( "</label>" );
        out.write( "<select id=\"import-additional-subject-to-import-to\">" );
        out.write( ( char ) 160 );
        out.write( "</select>" );
        out.write( "<button class=\"default\" id=\"import-manage-infos\">" );
        if( renderManageButton( pageContext ) ) return;
        out.write( "</button>" );
        out.write( "</li>" );
        out.write( "<li class=\"column-width-100p\">" );
        out.write( "<select id=\"import-select-way\">" );
        // Values 0, 1 and 2 carry the as-given, swap and swapped-pair choices; 0 is preselected.
        out.write( "<option selected=\"selected\" value=\"0\">" );
        if( renderAsGivenLabel( pageContext ) ) return;
        out.write( "</option>" );
        out.write( "<option value=\"1\">" );
        if( renderSwapLabel( pageContext ) ) return;
        out.write( "</option>" );
        out.write( "<option value=\"2\">" );
        if( renderSwappedPairLabel( pageContext ) ) return;
        out.write( "</option>" );
        out.write( "</select>" );
        out.write( "</li>" );
        out.write( "</ul>" );
        out.write( "</div>" );
        out.write( "</div>" );
        out.write( "<div id=\"import-table\">" );
        out.write( ( char ) 160 );
        out.write( "</div>" );
        out.write( "<div class=\"bottom-navigation\" id=\"import-table-select\">" );
        out.write( "<div class=\"import-information\">" );
        out.write( "<div class=\"bottom-multiple import-information-1\">" );
        out.write( "<div class=\"background-right\">" );
        out.write( "<div class=\"background-left\">" );
        // Range and total spans start as placeholders; with a range of 1-20 and a total of 50 put
        // into them, the line reads 1-20, a non-breaking space, the of text, another non-breaking
        // space, then 50.
        out.write( "<span id=\"import-table-rows-range\">" );
        out.write( ( char ) 160 );
        out.write( "</span>" );
        out.write( "\n\t\t\t\t\t\t\t\t\t\t\t\t\u00a0" );
        if( renderOfCountLabel( pageContext ) ) return;
        out.write( "\u00a0\n\t\t\t\t\t\t\t\t\t\t\t\t" );
        out.write( "<span id=\"import-table-all-count\">" );
        out.write( ( char ) 160 );
        out.write( "</span>" );
        out.write( "</div>" );
        out.write( "</div>" );
        out.write( "</div>" );
        out.write( "<div class=\"bottom-multiple import-information-0\">" );
        out.write( "<div class=\"background-right\">" );
        out.write( "<div class=\"background-left\">" );
        out.write( "<span id=\"import-table-selected-count\">" );
        out.write( ( char ) 160 );
        out.write( "</span>" );
        out.write( "\n\t\t\t\t\t\t\t\t\t\t\t\t\u00a0" );
        if( renderSelectedCountLabel( pageContext ) ) return;
        out.write( "</div>" );
        out.write( "</div>" );
        out.write( "</div>" );
        out.write( "</div>" );
        out.write( "<div class=\"import-select-information\">" );
        out.write( "<div class=\"bottom-default bottom-multiple\">" );
        out.write( "<div class=\"background-right\">" );
        out.write( "<div class=\"background-left\">" );
        out.write( "<label>" );
        // Must come before the next write: it stores the message under selectAllTitle in the
        // wrapper's page scope, and the EL lookup right after reads it for the checkbox title.
        if( renderSelectAllTitle( pageContext ) ) return;
        // If selectAllTitle were unset, EL coercion to String would give an empty title rather
        // than the text null.
        out.write( new StringBuilder( "<input title=\"" )
            .append( (String) PageContextImpl.evaluateExpression( "${selectAllTitle}",
                String.class, (PageContext) getJspContext(), null ) )
            .append( "\" id=\"import-table-select-all\" type=\"checkbox\" />" ).toString() );
        if( renderSelectAllLabel( pageContext ) ) return;
        out.write( "</label>" );
        out.write( "</div>" );
        out.write( "</div>" );
        out.write( "</div>" );
        out.write( "<div class=\"bottom-default bottom-multiple\">" );
        out.write( "<div class=\"background-right\">" );
        out.write( "<div class=\"background-left\">" );
        out.write( "<label>" );
        // The select-page checkbox, unlike select-all, gets no title attribute.
        out.write( "<input id=\"import-table-select-page\" type=\"checkbox\" />" );
        if( renderSelectPageLabel( pageContext ) ) return;
        out.write( "</label>" );
        out.write( "</div>" );
        out.write( "</div>" );
        out.write( "</div>" );
        // Only the line-height label is written in this block; it has no input.
        out.write( "<div class=\"bottom-default bottom-multiple\" id=\"import-select-line-height\">" );
        if( renderLineHeightLabel( pageContext ) ) return;
        out.write( "</div>" );
        out.write( "</div>" );
        out.write( "</div>" );
        out.write( "</fieldset>" );
        out.write( "</div>" );
        // Fourth step container, for picking the user and subject that content is imported for,
        // with a fixed 180px fieldset height.
        out.write( "<div style=\"display: none;\" id=\"import-container-feedContentUser\">" );
        out.write( "<fieldset style=\"height: 180px\">" );
        out.write( "<h3>" );
        if( renderFeedContentTitle( pageContext ) ) return;
        out.write( "</h3>" );
        out.write( "<ul>" );
        out.write( "<li class=\"column-width-90p\">" );
        out.write( "<label>" );
        if( renderFeedUserLabel( pageContext ) ) return;
        // A colon and a space follow the label text.
        out.write( ':' );
        out.write( ' ' );
        out.write( "</label>" );
        out.write( "</li>" );
        out.write( "<li class=\"column-width-90p\">" );
        out.write( "<select class=\"column-width-50p\" id=\"import-feedContent-user\">" );
        out.write( ( char ) 160 );
        out.write( "</select>" );
        out.write( "</li>" );
        out.write( "<li class=\"column-width-90p\">" );
        out.write( "<label>" );
        if( renderFeedSubjectLabel( pageContext ) ) return;
        out.write( "</label>" );
        out.write( "</li>" );
        out.write( "<li class=\"column-width-90p\">" );
        out.write( "<label>" );
        // Preselected; both radios share the name import-feedContent-subject and send new or
        // existing as their values.
        out.write( "<input checked=\"checked\" value=\"new\" id=\"import-feedContent-subject-new\" name=\"import-feedContent-subject\" class=\"radiobox\" type=\"radio\" />" );
        if( renderFeedNewSubjectLabel( pageContext ) ) return;
        out.write( ':' );
        out.write( ' ' );
        out.write( "</label>" );
        out.write( "<input class=\"column-width-50p textInput enable-selection\" id=\"import-feedContent-subject-name\" />" );
        out.write( "</li>" );
        out.write( "<li class=\"column-width-90p\">" );
        out.write( "<label>" );
        out.write( "<input value=\"existing\" id=\"import-feedContent-subject-existing\" name=\"import-feedContent-subject\" class=\"radiobox\" type=\"radio\" />" );
        if( renderFeedExistingSubjectLabel( pageContext ) ) return;
        out.write( ':' );
        out.write( ' ' );
        out.write( "</label>" );
        out.write( "<select class=\"column-width-50p\" id=\"import-feedContent-subject-id\">" );
        out.write( ( char ) 160 );
        out.write( "</select>" );
        out.write( "</li>" );
        out.write( "</ul>" );
        out.write( "</fieldset>" );
        out.write( "</div>" );
        out.write( "<div style=\"display: none;\" id=\"import-container-feedContentConfirm\">" );
        out.write( "<fieldset>" );
        out.write( "<label>" );
        out.write( ( char ) 160 );
        out.write( "</label>" );
        out.write( "<label>" );
        out.write( "<a target=\"_blank\" href=\"http://en.wikipedia.org/wiki/Copyright\">" );
        if( renderCopyrightLink( pageContext ) ) return;
        out.write( "</a>" );
        out.write( "</label>" );
        out.write( "</fieldset>" );
        out.write( "</div>" );
        // Last step container, with a finished heading and three message lines, the third a
        // placeholder.
        out.write( "<div style=\"display: none;\" id=\"import-container-finish\">" );
        out.write( "<h3>" );
        if( renderFinishedTitle( pageContext ) ) return;
        out.write( "</h3>" );
        out.write( "<ul>" );
        out.write( "<li id=\"imported-message\">" );
        // Each count line is a message whose argument is a span filled with a placeholder space.
        if( renderImportedCount( pageContext ) ) return;
        out.write( "</li>" );
        out.write( "<li id=\"not-imported-message\">" );
        if( renderIgnoredCount( pageContext ) ) return;
        out.write( "</li>" );
        out.write( "<li id=\"imported-content-message\">" );
        out.write( ( char ) 160 );
        out.write( "</li>" );
        out.write( "</ul>" );
        out.write( "</div>" );
        out.write( "</div>" );
        out.write( "<div class=\"overlay-bottom-navigation\">" );
        // Next starts disabled; its text comes before a space and a greater-than sign, while Back
        // puts a less-than sign and a space before its text.
        out.write( "<button disabled=\"disabled\" class=\"default default-disabled\" id=\"import-next-screen\">" );
        if( renderNextButton( pageContext ) ) return;
        out.write( ' ' );
        out.write( '>' );
        out.write( "</button>" );
        out.write( "<button class=\"default\" id=\"import-previous-screen\">" );
        out.write( '<' );
        out.write( ' ' );
        if( renderBackButton( pageContext ) ) return;
        out.write( "</button>" );
        out.write( "</div>" );
        out.write( "</div>" );
        out.write( "</div>" );
        // The footer holds only the scale button with a placeholder space.
        out.write( "<div class=\"overlay-panel-footer\">" );
        out.write( "<div class=\"overlay-panel-right\">" );
        out.write( "<div class=\"overlay-scale-button\">" );
        out.write( ( char ) 160 );
        out.write( "</div>" );
        out.write( "</div>" );
        out.write( "</div>" );
        out.write( "</div>" );
      } catch( Throwable error ) {
        if( error instanceof SkipPageException )
          throw (SkipPageException) error;
        if( error instanceof IOException )
          throw (IOException) error;
        if( error instanceof IllegalStateException )
          throw (IllegalStateException) error;
        if( error instanceof JspException )
          throw (JspException) error;
        throw new JspException( error );
      } finally {
        ((JspContextWrapper) this.jspContext).syncEndTagFile();
        // Runs after the wrapper's syncEndTagFile call in this finally block, on every exit of the
        // inner try: normal completion, an early return from a helper or a thrown error.
        releasePools();
      }
    } catch( Throwable undeclared ) {
      // sneakyThrow never returns normally; the throw keyword in front of the call only tells
      // Java's flow rules that this path ends here.
      throw sneakyThrow( undeclared );
    }
  }

  /**
   * Plain message helper, the pattern most helpers below repeat: take a handler from messagePool,
   * give it the page context, no parent and a key, run doStartTag and doEndTag so the text is
   * written, then put the handler back. It returns false or throws, never true.
   */
  private boolean renderImportTitle( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "import.title.import" );
    messageTag.doStartTag();
    // The handler goes back to the pool before SkipPageException is thrown, so the pool keeps it
    // on this path too.
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * Text for the heading of the choose step.
   */
  private boolean renderChooseInstruction( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "import.instruction.choose" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * Same key as renderCsvInfoLabel and renderSelectInfoLabel; each of the three info buttons makes
   * its own call.
   */
  private boolean renderChooseInfoLabel( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "common.label.info" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * Drives an IfTag: when its test passes, writes the promotion box with two nested messages whose
   * parent is the IfTag, and a true result from either nested helper is passed up to doTag.
   * Otherwise the IfTag gets the usual end-tag and pool handling.
   */
  private boolean renderGetContentPromotion( final PageContext pageContext ) throws Throwable {
    final JspWriter out = pageContext.getOut();
    final IfTag ifTag = (IfTag) this.ifPool.get( IfTag.class );
    ifTag.setPageContext( pageContext );
    ifTag.setParent( null );
    // EL turns a missing isCompendio into false, so !isCompendio is then true and the box is
    // written; it is left out only when isCompendio is true.
    ifTag.setTest( (Boolean) PageContextImpl.evaluateExpression( "${!isCompendio}",
        Boolean.class, (PageContext) getJspContext(), null ) );
    // SKIP_BODY means the test failed and no box is written; otherwise the loop repeats only while
    // doAfterBody returns EVAL_BODY_AGAIN, and IfTag returns SKIP_BODY there, so the box is
    // written once.
    if( ifTag.doStartTag() != Tag.SKIP_BODY ) {
      do {
        out.write( "<div class=\"promotion-info-panel item-float-right\">" );
        out.write( "<p>" );
        if( renderFindMoreLink( ifTag, pageContext ) ) return true;
        out.write( "</p>" );
        out.write( "<a style=\"text-decoration: none\" target=\"_blank\" href=\"" );
        // The link target comes from the contentShopUrl variable; a missing value becomes an empty
        // href under EL coercion to String.
        out.write( (String) PageContextImpl.evaluateExpression( "${contentShopUrl}",
            String.class, (PageContext) getJspContext(), null ) );
        out.write( "\">" );
        out.write( "<button class=\"default item-float-right\" id=\"import-get-content\">" );
        if( renderGetContentButton( ifTag, pageContext ) ) return true;
        out.write( "</button>" );
        out.write( "</a>" );
        out.write( "</div>" );
      } while( ifTag.doAfterBody() == BodyTag.EVAL_BODY_AGAIN );
    }
    if( ifTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.ifPool.reuse( ifTag );
      throw new SkipPageException();
    }
    this.ifPool.reuse( ifTag );
    return false;
  }

  /**
   * Nested in the promotion box, so its parent is the IfTag passed in rather than null.
   */
  private boolean renderFindMoreLink( final JspTag parent, final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( (Tag) parent );
    messageTag.setKey( "import.message.findMoreInContetShop" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * Button text inside the promotion link, also parented to the IfTag.
   */
  private boolean renderGetContentButton( final JspTag parent, final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( (Tag) parent );
    messageTag.setKey( "import.command.getContent" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * Label text after the import-mode-new radio.
   */
  private boolean renderImportNewLabel( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "import.label.importNewData" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * Label for the file input in the hidden new-data panel.
   */
  private boolean renderSelectFileLabel( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "import.label.selectFile" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * Label text after the import-mode-other-user radio.
   */
  private boolean renderImportFromOtherUserLabel( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "import.label.importFromOtherUser" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * Label above the import-user-select list.
   */
  private boolean renderSelectUserLabel( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "common.label.selectUser" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * Text inside import-no-user-mesasge beside the user picker.
   */
  private boolean renderNoUsersMessage( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "import.message.noUsersToImportFrom" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * Heading text at the end of the choose list; its key starts with impord, so the resource bundle
   * must hold that spelling.
   */
  private boolean renderPlaybackInstruction( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "impord.instruction.playbackBackup" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * Heading of the CSV step; its key ends in fromCvs as written, and the bundle must match that.
   */
  private boolean renderCsvTitle( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "import.title.fromCvs" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * Second of the three calls that use common.label.info.
   */
  private boolean renderCsvInfoLabel( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "common.label.info" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * Label above the separator select.
   */
  private boolean renderColumnSeparatorLabel( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "import.label.columnSeparator" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * Label placed before the charset select.
   */
  private boolean renderEncodingLabel( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "import.label.encoding" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * Unlike the pooled helpers, makes a fresh CharsetSelectTag on each call, lets the injector
   * process it if one is set, gives it the page context and its id, and calls its doTag, which
   * writes its own output. No parent is set, no pool is involved, and the result is false whenever
   * doTag returns.
   */
  private boolean renderCharsetSelect( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final CharsetSelectTag charsetSelectTag = new CharsetSelectTag();

    if( this.resourceInjector != null )
      this.resourceInjector.inject( charsetSelectTag );
    charsetSelectTag.setJspContext( pageContext );
    charsetSelectTag.setId( "import-charset-select" );
    charsetSelectTag.doTag();

    return false;
  }

  /**
   * Message with a body: the nested param must run inside the message body, so it can add its
   * value as the argument before doEndTag formats the key.
   */
  private boolean renderPreviewOnlyNotice( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messageBodyPool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "import.message.shownItemsForPreviewOnly" );
    final int evalMessage = messageTag.doStartTag();
    if( evalMessage != Tag.SKIP_BODY ) {
      if( evalMessage != Tag.EVAL_BODY_INCLUDE ) {
        // For a buffered body the current writer is replaced by a body content; the popBody after
        // the loop restores the page writer, and without it later markup would keep going into
        // this buffer.
        messageTag.setBodyContent( (BodyContent) pageContext.pushBody() );
        messageTag.doInitBody();
      }
      do {
        // A true result returns at once and is passed up to doTag.
        if( renderCsvAllCountParam( messageTag, pageContext ) ) return true;
      } while( messageTag.doAfterBody() == BodyTag.EVAL_BODY_AGAIN );
      if( evalMessage != Tag.EVAL_BODY_INCLUDE ) {
        pageContext.popBody();
      }
    }
    // doEndTag formats the key with the collected argument and writes the result to the restored
    // writer.
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messageBodyPool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messageBodyPool.reuse( messageTag );
    return false;
  }

  /**
   * ParamTag whose body is the placeholder span; with buffering, the span with its non-breaking
   * space becomes the value handed to the parent message.
   */
  private boolean renderCsvAllCountParam( final JspTag parent, final PageContext pageContext ) throws Throwable {
    JspWriter out = pageContext.getOut();
    final ParamTag paramTag = (ParamTag) this.paramPool.get( ParamTag.class );
    paramTag.setPageContext( pageContext );
    paramTag.setParent( (Tag) parent );
    final int evalParam = paramTag.doStartTag();
    if( evalParam != Tag.SKIP_BODY ) {
      if( evalParam != Tag.EVAL_BODY_INCLUDE ) {
        // out is reassigned so the span below goes into the param's own buffer, not to the page.
        out = pageContext.pushBody();
        paramTag.setBodyContent( (BodyContent) out );
        paramTag.doInitBody();
      }
      do {
        out.write( "<span id=\"import-csv-table-all-count\">" );
        out.write( ( char ) 160 );
        out.write( "</span>" );
      } while( paramTag.doAfterBody() == BodyTag.EVAL_BODY_AGAIN );
      // Restores the message's writer before doEndTag runs.
      if( evalParam != Tag.EVAL_BODY_INCLUDE ) {
        pageContext.popBody();
      }
    }
    // ParamTag's doEndTag passes its value to the parent set above, which is why that parent must
    // be the message handler.
    if( paramTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.paramPool.reuse( paramTag );
      throw new SkipPageException();
    }
    this.paramPool.reuse( paramTag );
    return false;
  }

  /**
   * Third call that uses common.label.info, for the select step's info button.
   */
  private boolean renderSelectInfoLabel( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "common.label.info" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * Label for the hidden import-from-user select.
   */
  private boolean renderFromUserLabel( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "import.label.fromUser" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * Label for the subject select.
   */
  private boolean renderSubjectLabel( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "import.label.subject" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * Label above the tag list.
   */
  private boolean renderTagsLabel( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "common.label.selectTags" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * Label placed before the phase selects.
   */
  private boolean renderPhaseLabel( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "common.label.choosePhase" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * When allowNotAdminPhases is true, writes a select whose option 0 shows the storage label and
   * whose option 1 shows the phase label followed by a space and 1; if that label read Phase,
   * option 1 would read Phase 1.
   */
  private boolean renderNonAdminPhaseSelect( final PageContext pageContext ) throws Throwable {
    final JspWriter out = pageContext.getOut();
    final IfTag ifTag = (IfTag) this.ifPool.get( IfTag.class );
    ifTag.setPageContext( pageContext );
    ifTag.setParent( null );
    ifTag.setTest( (Boolean) PageContextImpl.evaluateExpression( "${allowNotAdminPhases}",
        Boolean.class, (PageContext) getJspContext(), null ) );
    if( ifTag.doStartTag() != Tag.SKIP_BODY ) {
      do {
        out.write( "<select id=\"import-additional-phase-0-1\">" );
        out.write( "<option value=\"0\">" );
        if( renderStoragePhaseOption( ifTag, pageContext ) ) return true;
        out.write( "</option>" );
        out.write( "<option value=\"1\">" );
        if( renderPhaseOption( ifTag, pageContext ) ) return true;
        // The digit is written after the translated text, so the number stays the same in every
        // language.
        out.write( ' ' );
        out.write( '1' );
        out.write( "</option>" );
        out.write( "</select>" );
      } while( ifTag.doAfterBody() == BodyTag.EVAL_BODY_AGAIN );
    }
    if( ifTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.ifPool.reuse( ifTag );
      throw new SkipPageException();
    }
    this.ifPool.reuse( ifTag );
    return false;
  }

  /**
   * Same key as renderStorageOption; this one sits in the non-admin select.
   */
  private boolean renderStoragePhaseOption( final JspTag parent, final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( (Tag) parent );
    messageTag.setKey( "phase.label.storage" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * Text for option 1, completed by the digit written after it.
   */
  private boolean renderPhaseOption( final JspTag parent, final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( (Tag) parent );
    messageTag.setKey( "common.label.phase" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * When adminPhases is true, writes a select with option 0 for storage and option -1 for the
   * inactive message; if both variables are true, two selects appear.
   */
  private boolean renderAdminPhaseSelect( final PageContext pageContext ) throws Throwable {
    final JspWriter out = pageContext.getOut();
    final IfTag ifTag = (IfTag) this.ifPool.get( IfTag.class );
    ifTag.setPageContext( pageContext );
    ifTag.setParent( null );
    ifTag.setTest( (Boolean) PageContextImpl.evaluateExpression( "${adminPhases}",
        Boolean.class, (PageContext) getJspContext(), null ) );
    if( ifTag.doStartTag() != Tag.SKIP_BODY ) {
      do {
        out.write( "<select id=\"import-additional-phase-storage-activation\">" );
        out.write( "<option value=\"0\">" );
        if( renderStorageOption( ifTag, pageContext ) ) return true;
        out.write( "</option>" );
        // -1 is the value sent for the inactive option; 0 matches the storage option of the other
        // select.
        out.write( "<option value=\"-1\">" );
        if( renderInactiveOption( ifTag, pageContext ) ) return true;
        out.write( "</option>" );
        out.write( "</select>" );
      } while( ifTag.doAfterBody() == BodyTag.EVAL_BODY_AGAIN );
    }
    if( ifTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.ifPool.reuse( ifTag );
      throw new SkipPageException();
    }
    this.ifPool.reuse( ifTag );
    return false;
  }

  /**
   * Storage text for the admin select, same key as renderStoragePhaseOption.
   */
  private boolean renderStorageOption( final JspTag parent, final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( (Tag) parent );
    messageTag.setKey( "phase.label.storage" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * Text for the -1 option.
   */
  private boolean renderInactiveOption( final JspTag parent, final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( (Tag) parent );
    messageTag.setKey( "phase.message.inactiveVocabularyZeroPhase" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * Label after the checkbox beside the subject-to-import-to select.
   */
  private boolean renderIntoSubjectLabel( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "import.label.intoSubject" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * Text of the import-manage-infos button.
   */
  private boolean renderManageButton( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "common.command.manageSmth" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * Text of option 0 in import-select-way.
   */
  private boolean renderAsGivenLabel( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "import.label.importAsGiven" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * Text of option 1 in import-select-way.
   */
  private boolean renderSwapLabel( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "import.label.swapAtImport" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * Text of option 2 in import-select-way.
   */
  private boolean renderSwappedPairLabel( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "import.label.importSwappedPair" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * The of text between the range and total spans.
   */
  private boolean renderOfCountLabel( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "library.message.of" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * Text after the selected-count span.
   */
  private boolean renderSelectedCountLabel( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "library.message.selected" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * With var set, the message text is stored in the selectAllTitle variable instead of being
   * written out, and doTag reads it back by EL right after; the handler comes from selectAllPool,
   * not messagePool.
   */
  private boolean renderSelectAllTitle( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.selectAllPool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setVar( "selectAllTitle" );
    messageTag.setKey( "library.command.selectAll" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.selectAllPool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.selectAllPool.reuse( messageTag );
    return false;
  }

  /**
   * Visible label after the select-all checkbox; its key differs from the one used for the title.
   */
  private boolean renderSelectAllLabel( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "common.command.selectAll" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * Label after the select-page checkbox.
   */
  private boolean renderSelectPageLabel( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "library.command.selectPage" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * The only content of import-select-line-height.
   */
  private boolean renderLineHeightLabel( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "import.label.lineHeight" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * Same key as renderImportTitle, used again as the heading of the feed content step.
   */
  private boolean renderFeedContentTitle( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "import.title.import" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * Label before the feed user select; doTag appends a colon and a space.
   */
  private boolean renderFeedUserLabel( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "import.message.selectUserToImportContentFor" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * Label above the two subject radios.
   */
  private boolean renderFeedSubjectLabel( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "import.message.selectSubjectToImportContentTo" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * Text after the new-subject radio, followed by a colon and a space.
   */
  private boolean renderFeedNewSubjectLabel( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "import.message.selectSubjectToImportContentToNew" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * Text after the existing-subject radio, followed by a colon and a space.
   */
  private boolean renderFeedExistingSubjectLabel( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "import.message.selectSubjectToImportContentToExisting" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  private boolean renderCopyrightLink( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "import.message.moreAboutCopyright" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * Heading of the finish step.
   */
  private boolean renderFinishedTitle( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "import.message.finished" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * Same buffered message-with-param pattern as renderPreviewOnlyNotice, with the imported-amount
   * span as the argument.
   */
  private boolean renderImportedCount( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messageBodyPool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "import.message.countImported" );
    final int evalMessage = messageTag.doStartTag();
    if( evalMessage != Tag.SKIP_BODY ) {
      if( evalMessage != Tag.EVAL_BODY_INCLUDE ) {
        messageTag.setBodyContent( (BodyContent) pageContext.pushBody() );
        messageTag.doInitBody();
      }
      do {
        if( renderImportedAmount( messageTag, pageContext ) ) return true;
      } while( messageTag.doAfterBody() == BodyTag.EVAL_BODY_AGAIN );
      if( evalMessage != Tag.EVAL_BODY_INCLUDE ) {
        pageContext.popBody();
      }
    }
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messageBodyPool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messageBodyPool.reuse( messageTag );
    return false;
  }

  /**
   * Param body holding the imported-amount span; otherwise it works like renderCsvAllCountParam.
   */
  private boolean renderImportedAmount( final JspTag parent, final PageContext pageContext ) throws Throwable {
    JspWriter out = pageContext.getOut();
    final ParamTag paramTag = (ParamTag) this.paramPool.get( ParamTag.class );
    paramTag.setPageContext( pageContext );
    paramTag.setParent( (Tag) parent );
    final int evalParam = paramTag.doStartTag();
    if( evalParam != Tag.SKIP_BODY ) {
      if( evalParam != Tag.EVAL_BODY_INCLUDE ) {
        out = pageContext.pushBody();
        paramTag.setBodyContent( (BodyContent) out );
        paramTag.doInitBody();
      }
      do {
        out.write( "<span id=\"imported-amount\">" );
        out.write( ( char ) 160 );
        out.write( "</span>" );
      } while( paramTag.doAfterBody() == BodyTag.EVAL_BODY_AGAIN );
      if( evalParam != Tag.EVAL_BODY_INCLUDE ) {
        pageContext.popBody();
      }
    }
    if( paramTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.paramPool.reuse( paramTag );
      throw new SkipPageException();
    }
    this.paramPool.reuse( paramTag );
    return false;
  }

  /**
   * Same pattern again, for the ignored count with the not-imported-amount span as the argument.
   */
  private boolean renderIgnoredCount( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messageBodyPool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "import.message.countIgnored" );
    final int evalMessage = messageTag.doStartTag();
    if( evalMessage != Tag.SKIP_BODY ) {
      if( evalMessage != Tag.EVAL_BODY_INCLUDE ) {
        messageTag.setBodyContent( (BodyContent) pageContext.pushBody() );
        messageTag.doInitBody();
      }
      do {
        if( renderIgnoredAmount( messageTag, pageContext ) ) return true;
      } while( messageTag.doAfterBody() == BodyTag.EVAL_BODY_AGAIN );
      if( evalMessage != Tag.EVAL_BODY_INCLUDE ) {
        pageContext.popBody();
      }
    }
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messageBodyPool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messageBodyPool.reuse( messageTag );
    return false;
  }

  /**
   * Param body holding the not-imported-amount span.
   */
  private boolean renderIgnoredAmount( final JspTag parent, final PageContext pageContext ) throws Throwable {
    JspWriter out = pageContext.getOut();
    final ParamTag paramTag = (ParamTag) this.paramPool.get( ParamTag.class );
    paramTag.setPageContext( pageContext );
    paramTag.setParent( (Tag) parent );
    final int evalParam = paramTag.doStartTag();
    if( evalParam != Tag.SKIP_BODY ) {
      if( evalParam != Tag.EVAL_BODY_INCLUDE ) {
        out = pageContext.pushBody();
        paramTag.setBodyContent( (BodyContent) out );
        paramTag.doInitBody();
      }
      do {
        out.write( "<span id=\"not-imported-amount\">" );
        out.write( ( char ) 160 );
        out.write( "</span>" );
      } while( paramTag.doAfterBody() == BodyTag.EVAL_BODY_AGAIN );
      if( evalParam != Tag.EVAL_BODY_INCLUDE ) {
        pageContext.popBody();
      }
    }
    if( paramTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.paramPool.reuse( paramTag );
      throw new SkipPageException();
    }
    this.paramPool.reuse( paramTag );
    return false;
  }

  /**
   * Text of the next button, written before the space and greater-than sign.
   */
  private boolean renderNextButton( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "common.command.next" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  /**
   * Text of the back button, written after the less-than sign and space.
   */
  private boolean renderBackButton( final PageContext pageContext ) throws Throwable {
    pageContext.getOut();
    final MessageTag messageTag = (MessageTag) this.messagePool.get( MessageTag.class );
    messageTag.setPageContext( pageContext );
    messageTag.setParent( null );
    messageTag.setKey( "common.command.back" );
    messageTag.doStartTag();
    if( messageTag.doEndTag() == Tag.SKIP_PAGE ) {
      this.messagePool.reuse( messageTag );
      throw new SkipPageException();
    }
    this.messagePool.reuse( messageTag );
    return false;
  }

  // Rethrows any throwable, checked or not, without declaring it.
  @SuppressWarnings( "unchecked" )
  private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
    // The cast to T is unchecked and erased, so no check happens at run time and the throwable
    // leaves unchanged; the RuntimeException return type lets callers write throw in front of the
    // call.
    throw (T) thrown;
  }
}
