/*
 * Renders the markup of a hidden settings overlay panel: a header with a localized title and close
 * control, a list of navigation tabs, a body with one form section per tab, OK and Cancel buttons,
 * and a footer. doTag writes the fixed markup in document order. It hands each localized label to
 * a pooled JSTL message handler and each optional block to a pooled JSTL if handler, which tests a
 * page attribute (fullVersion, practiceSettings, libraryPrefs or adminSettingsEnabled). Form
 * sections are written by separate settings tag handlers, created anew on each call. Both handler
 * pools live for a single doTag call: they are built at its start and released in its finally
 * block.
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
import org.lorraria.settings.tags.AdminSettingsPanel;
import org.lorraria.settings.tags.DatabaseSettingsTag;
import org.lorraria.settings.tags.GeneralSettingsTag;
import org.lorraria.settings.tags.LibrarySettingsPanel;
import org.lorraria.settings.tags.PhaseSettingsTag;
import org.lorraria.settings.tags.PracticeSettingsTag;
import org.lorraria.settings.tags.SpellcheckerSettingsTag;
import app.settings.tags.UserSettingsTag;

/**
 * A simple tag handler. The container calls setJspContext and attribute setters such as
 * setFullVersion before doTag, and doTag depends on that order because it casts the context that
 * setJspContext stored.
 */
public final class SettingsPanelTag extends SimpleTagSupport implements JspSourceDependent
{
	private static final JspFactory factory;
	/**
	 * Paths of the nine tag files this handler's output draws on, reported through getDependants.
	 * The initial capacity of 9 matches the entries added below.
	 */
	private static Vector dependants;

	static
	{
		factory = JspFactory.getDefaultFactory();
		dependants = new Vector(9);
		
		dependants.add("/WEB-INF/tags/dialog/settings/user.tagx");
		dependants.add("/WEB-INF/tags/dialog/settings/practice.tagx");
		dependants.add("/WEB-INF/tags/dialog/settings/spelling.tagx");
		dependants.add("/WEB-INF/tags/dialog/settings/library.tagx");
		dependants.add("/WEB-INF/tags/component/choose-panel.tagx");
		dependants.add("/WEB-INF/tags/dialog/settings/phase.tagx");
		dependants.add("/WEB-INF/tags/dialog/settings/general.tagx");
		dependants.add("/WEB-INF/tags/dialog/settings/admin.tagx");
		dependants.add("/WEB-INF/tags/dialog/settings/database.tagx");
	}

	/**
	 * Wrapper around the context the container passes in. doTag casts it to PageContext for page
	 * attributes and EL, and to JspContextWrapper for the end-of-tag sync.
	 */
	private JspContext jspContext;
	private Writer writer;
	/**
	 * Pools of JSTL message and if handlers. They are valid only between initTagPools and
	 * releaseTagPools within one doTag call.
	 */
	private TagHandlerPool messageTagPool;
	private TagHandlerPool ifTagPool;
	/**
	 * Only read here: when non-null, each nested settings handler is passed to it before the
	 * handler is configured.
	 */
	private ResourceInjector resourceInjector;

	/**
	 * Optional tag attribute. When it is non-null, doTag copies it to the fullVersion page
	 * attribute that the EL tests read.
	 */
	private Boolean fullVersion; 

	public SettingsPanelTag()
	{
		super();
	}

	@Override
	public void setJspContext(JspContext pc)
	{
		super.setJspContext(pc);
		// The wrapper, not the raw context, becomes this handler's context. Page attributes set in
		// doTag and EL evaluated through getJspContext therefore both go through it.
		this.jspContext = new JspContextWrapper(pc, null, null, null, null);
	}

	public JspContext getJspContext()
	{
		return this.jspContext;
	}

	public Boolean getFullVersion() 
	{ return this.fullVersion; }

	public void setFullVersion(Boolean version)
	{
		this.fullVersion = version;
	}

	/**
	 * Returns the shared static list itself, so every instance reports the same nine paths.
	 */
	public Object getDependants()
	{
		return dependants;
	}

	/**
	 * Both pools are built from the same servlet config. doTag calls this once at its start,
	 * before any render helper asks a pool for a handler.
	 */
	private void initTagPools(ServletConfig config)
	{
		messageTagPool = TagHandlerPool.getTagHandlerPool(config);
		ifTagPool = TagHandlerPool.getTagHandlerPool(config);
	}
	
	/**
	 * Releases every handler held by both pools. After this call the pools must not be used until
	 * initTagPools runs again.
	 */
	public void releaseTagPools()
	{
		messageTagPool.release();
		ifTagPool.release();
	}
	
	public void doTag()
	{
		try
		{
			// This is the wrapper set in setJspContext; if setJspContext was not called first, the
			// field is null here.
			final PageContext pageContext = (PageContext)this.jspContext;
			final HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
			final HttpServletResponse response = (HttpServletResponse)pageContext.getResponse();
			pageContext.getSession();
			pageContext.getServletContext();
			final ServletConfig config = pageContext.getServletConfig();
			final JspWriter out = this.jspContext.getOut();

			// The pools are created before the inner try, so the finally block that releases them
			// always finds them set.
			initTagPools(config);
			
			// When the attribute is null, nothing is stored here, so ${fullVersion} below resolves
			// without a value from this tag.
			if(getFullVersion() != null)
				pageContext.setAttribute("fullVersion", getFullVersion());

			try
			{
				// The outer panel starts hidden through an inline style. All output is written
				// strictly in document order, so each helper call must sit between the tags that
				// enclose its output.
				out.write("<div style=\"display: none\" class=\"overlay-panel\" id=\"setting-panel\">");
				out.write("<div class=\"overlay-panel-header\">");
				out.write("<div class=\"overlay-panel-right\">");
				out.write("<div id=\"setting-close\" class=\"close-button pngtrans\">");
				// A single non-breaking space serves as the close control's content.
				out.write('\u00A0');
				out.write("</div>");
				out.write("<h3 class=\"drag-panel\">");
				// Each helper returns true to stop the remaining output, and that return still
				// passes through the finally block. The helpers shown here report a skip-page
				// result by throwing SkipPageException rather than by returning true.
				if (this.renderPreferencesTitle(pageContext)) {
					return;
				}
				out.write("</h3>");
				out.write("</div>");
				out.write("</div>");
				out.write("<div class=\"overlay-panel-body\">");
				out.write("<div class=\"overlay-panel-right\">");
				out.write("<div class=\"overlay-content overlay-navigation\" id=\"setting-navigation\">");
				out.write("<ul>");
				// The tabs that depend on fullVersion come first. They are followed by the general
				// tab (always), the admin tab (when adminSettingsEnabled is true) and the database
				// tab (always).
				if (this.renderUserTabs(pageContext)) {
					return;
				}
				out.write("<li id=\"setting-tab-general\">");
				out.write("<a href=\"#\">");
				if (this.renderGeneralHeading(pageContext)) {
					return;
				}
				out.write("</a>");
				out.write("</li>");
				if (this.renderAdminTab(pageContext)) {
					return;
				}
				out.write("<li id=\"setting-tab-database\">");
				out.write("<a href=\"#\">");
				if (this.renderDatabaseHeading(pageContext)) {
					return;
				}
				out.write("</a>");
				out.write("</li>");
				out.write("</ul>");
				out.write("</div>");
				// Form sections follow the same order as the tabs above: the fullVersion group,
				// then general, admin and database.
				out.write("<div class=\"overlay-content overlay-formular\">");
				if (this.renderFormSections(pageContext)) {
					return;
				}
				if (this.renderGeneralSettings(pageContext)) {
					return;
				}
				if (this.renderAdminSection(pageContext)) {
					return;
				}
				if (this.renderDatabaseSettings(pageContext)) {
					return;
				}
				out.write("</div>");
				out.write("<div class=\"overlay-bottom-navigation\">");
				out.write("<button class=\"default\" id=\"setting-ok\">");
				if (this.renderOkButton(pageContext)) {
					return;
				}
				out.write("</button>");
				out.write("<button class=\"default\" id=\"setting-cancel\">");
				if (this.renderCancelButton(pageContext)) {
					return;
				}
				out.write("</button>");
				out.write("</div>");
				out.write("</div>");
				out.write("</div>");
				out.write("<div class=\"overlay-panel-footer\">");
				out.write("<div class=\"overlay-panel-right\">");
				out.write("<div class=\"overlay-scale-button\">");
				// A non-breaking space serves as the scale button's content.
				out.write('\u00A0');
				out.write("</div>");
				out.write("</div>");
				out.write("</div>");
				out.write("</div>");

			}
			catch (Throwable failure)
			{
				// Known exception types are rethrown unchanged, so a skip-page request reaches the
				// caller as a SkipPageException. Any other throwable is wrapped in a JspException.
				if (failure instanceof SkipPageException) {
					throw (SkipPageException)failure;
				}
				if (failure instanceof IOException) {
					throw (IOException)failure;
				}
				if (failure instanceof IllegalStateException) {
					throw (IllegalStateException)failure;
				}
				if (failure instanceof JspException) {
					throw (JspException)failure;
				}
				throw new JspException(failure);
			}
			finally
			{
				((JspContextWrapper)this.jspContext).syncEndTagFile();

				// Runs on every exit, including the early returns and exceptions above, and only
				// after the wrapper has been synced. Each call therefore hands its pooled handlers
				// back.
				releaseTagPools();
			}
		}
		catch (Throwable undeclared)
		{
			// doTag declares no checked exceptions, so the IOException or JspException from the
			// inner catch is rethrown without a declaration. Callers still receive the original
			// type.
			throw sneakyThrow(undeclared);
		}

	}



	/**
	 * Writes the localized label for the general tab through a pooled message handler with no
	 * parent. The handler is returned to the pool on both paths, and on the skip-page path that
	 * happens before the exception is thrown. Returns false whenever it does not throw.
	 */
	private boolean renderGeneralHeading(final PageContext pageContext)
			throws Throwable
	{
		pageContext.getOut();
		MessageTag messageTag = null;
		messageTag = (MessageTag)messageTagPool.get(MessageTag.class);
		messageTag.setPageContext((PageContext)pageContext);
		messageTag.setParent(null);
		messageTag.setKey("applicationSettings.heading.generalSettings");
		messageTag.doStartTag();
		// 5 is Tag.SKIP_PAGE. The handler goes back to the pool before SkipPageException leaves
		// this method.
		if (messageTag.doEndTag() == 5) {
			messageTagPool.reuse(messageTag);
			
			throw new SkipPageException();
		}
		messageTagPool.reuse(messageTag);
		return false;
	}

	/**
	 * Writes the user, practice, spellchecker, library and phase tab items, but only when
	 * ${fullVersion} is true. The if handler is the parent of every nested handler. Returns true
	 * only when a nested helper does.
	 */
	private boolean renderUserTabs(final PageContext pageContext)
			throws Throwable {
		final JspWriter out = pageContext.getOut();
		IfTag ifTag = null;
		ifTag = (IfTag)ifTagPool.get(IfTag.class);
		ifTag.setPageContext((PageContext)pageContext);
		ifTag.setParent(null);
		// The EL result is coerced to Boolean and unboxed. That value decides whether doStartTag
		// lets the body run.
		ifTag.setTest((boolean)((Boolean)PageContextImpl.evaluateExpression("${fullVersion}", (Class)Boolean.class, (PageContext)this.getJspContext(), null)).booleanValue());
		// 0 is SKIP_BODY, so a false test goes straight to doEndTag without writing any tab.
		int startResult = ifTag.doStartTag();
		if (startResult != 0) {
			do {
				out.write("<li id=\"setting-tab-user\">");
				out.write("<a href=\"#\">");
				if (this.renderUserHeading((JspTag)ifTag, pageContext)) {
					return true;
				}
				out.write("</a>");
				out.write("</li>");
				// The practice and library tabs have their own conditions nested inside the
				// fullVersion test. For example, fullVersion true with practiceSettings false
				// writes the user tab but no practice tab.
				if (this.renderPracticeTab((JspTag)ifTag, pageContext)) {
					return true;
				}
				out.write("<li id=\"setting-tab-spellchecker\">");
				out.write("<a href=\"#\">");
				if (this.renderSpellcheckerHeading((JspTag)ifTag, pageContext)) {
					return true;
				}
				out.write("</a>");
				out.write("</li>");
				if (this.renderLibraryTab((JspTag)ifTag, pageContext)) {
					return true;
				}
				out.write("<li id=\"setting-tab-phase\">");
				out.write("<a href=\"#\">");
				if (this.renderPhaseHeading((JspTag)ifTag, pageContext)) {
					return true;
				}
				out.write("</a>");
				out.write("</li>");
				// The body repeats only while doAfterBody returns 2 (EVAL_BODY_AGAIN). The if
				// handler's doAfterBody returns SKIP_BODY, so the body is written once.
				final int evalDoAfterBody = ifTag.doAfterBody();
				if (evalDoAfterBody != 2) {
					break;
				}
			} while (true);
		}
		// Reached whether or not the body ran. A SKIP_PAGE result returns the handler to the pool
		// and raises SkipPageException.
		if (ifTag.doEndTag() == 5) {
			ifTagPool.reuse(ifTag);

			throw new SkipPageException();
		}
		ifTagPool.reuse(ifTag);
		return false;
	}
	
	/**
	 * Works like renderGeneralHeading, using the user-settings key and the enclosing if handler as
	 * parent.
	 */
	private boolean renderUserHeading(final JspTag parent, final PageContext pageContext)
			throws Throwable {
		pageContext.getOut();
		MessageTag messageTag = null;
		messageTag = (MessageTag)messageTagPool.get(MessageTag.class);
		messageTag.setPageContext((PageContext)pageContext);
		messageTag.setParent((Tag)parent);
		messageTag.setKey("userSettings.heading.userSettings");
		messageTag.doStartTag();
		if (messageTag.doEndTag() == 5) {
			messageTagPool.reuse(messageTag);
			
			throw new SkipPageException();
		}
		messageTagPool.reuse(messageTag);
		return false;
	}
	
	/**
	 * Writes the practice tab item when ${practiceSettings} is true. It is called only from inside
	 * the fullVersion body, so both attributes must be true.
	 */
	private boolean renderPracticeTab(final JspTag parent, final PageContext pageContext)
			throws Throwable {
		final JspWriter out = pageContext.getOut();
		IfTag ifTag = null;
		ifTag = (IfTag)ifTagPool.get(IfTag.class);
		ifTag.setPageContext((PageContext)pageContext);
		ifTag.setParent((Tag)parent);
		ifTag.setTest((boolean)((Boolean)PageContextImpl.evaluateExpression("${practiceSettings}", (Class)Boolean.class, (PageContext)this.getJspContext(), null)).booleanValue());
		int startResult = ifTag.doStartTag();
		if (startResult != 0) {
			do {
				out.write("<li id=\"setting-tab-practice\">");
				out.write("<a href=\"#\">");
				if (this.renderPracticeHeading((JspTag)ifTag, pageContext)) {
					return true;
				}
				out.write("</a>");
				out.write("</li>");
				final int evalDoAfterBody = ifTag.doAfterBody();
				if (evalDoAfterBody != 2) {
					break;
				}
			} while (true);
		}
		if (ifTag.doEndTag() == 5) {
			ifTagPool.reuse(ifTag);

			throw new SkipPageException();
		}
		ifTagPool.reuse(ifTag);
		return false;
	}

	/**
	 * Works like renderGeneralHeading, using the practice key, with the practice if handler as
	 * parent.
	 */
	private boolean renderPracticeHeading(final JspTag parent, final PageContext pageContext)
			throws Throwable {
		pageContext.getOut();
		MessageTag messageTag = null;
		messageTag = (MessageTag)messageTagPool.get(MessageTag.class);
		messageTag.setPageContext((PageContext)pageContext);
		messageTag.setParent((Tag)parent);
		messageTag.setKey("practiceSettings.heading.practice");
		messageTag.doStartTag();
		if (messageTag.doEndTag() == 5) {
			messageTagPool.reuse(messageTag);
			
			throw new SkipPageException();
		}
		messageTagPool.reuse(messageTag);	
		return false;
	}

	/**
	 * Works like renderGeneralHeading, using the spellchecker key, under the fullVersion if
	 * handler.
	 */
	private boolean renderSpellcheckerHeading(final JspTag parent, final PageContext pageContext)
			throws Throwable {
		pageContext.getOut();
		MessageTag messageTag = null;
		messageTag = (MessageTag)messageTagPool.get(MessageTag.class);
		messageTag.setPageContext((PageContext)pageContext);
		messageTag.setParent((Tag)parent);
		messageTag.setKey("spellcheckerSettings.heading.spellchecker");
		messageTag.doStartTag();
		if (messageTag.doEndTag() == 5) {
			messageTagPool.reuse(messageTag);
			
			throw new SkipPageException();
		}
		messageTagPool.reuse(messageTag);
		return false;
	}

	/**
	 * Writes the library tab item when ${libraryPrefs} is true. Its if handler is nested under the
	 * fullVersion one.
	 */
	private boolean renderLibraryTab(final JspTag parent, final PageContext pageContext)
			throws Throwable {
		final JspWriter out = pageContext.getOut();
		IfTag ifTag = null;
		ifTag = (IfTag)ifTagPool.get(IfTag.class);
		ifTag.setPageContext((PageContext)pageContext);
		ifTag.setParent((Tag)parent);
		ifTag.setTest((boolean)((Boolean)PageContextImpl.evaluateExpression("${libraryPrefs}", (Class)Boolean.class, (PageContext)this.getJspContext(), null)).booleanValue());
		int startResult = ifTag.doStartTag();
		if (startResult != 0) {
			do {
				out.write("<li id=\"setting-tab-library\">");
				out.write("<a href=\"#\">");
				if (this.renderLibraryHeading((JspTag)ifTag, pageContext)) {
					return true;
				}
				out.write("</a>");
				out.write("</li>");
				final int evalDoAfterBody = ifTag.doAfterBody();
				if (evalDoAfterBody != 2) {
					break;
				}
			} while (true);
		}
		if (ifTag.doEndTag() == 5) {
			ifTagPool.reuse(ifTag);

			throw new SkipPageException();
		}
		ifTagPool.reuse(ifTag);
		return false;
	}

	/**
	 * Works like renderGeneralHeading, using the library key, with the library if handler as
	 * parent.
	 */
	private boolean renderLibraryHeading(final JspTag parent, final PageContext pageContext)
			throws Throwable {
		pageContext.getOut();
		MessageTag messageTag = null;
		messageTag = (MessageTag)messageTagPool.get(MessageTag.class);
		messageTag.setPageContext((PageContext)pageContext);
		messageTag.setParent((Tag)parent);
		messageTag.setKey("librarySettings.heading.library");
		messageTag.doStartTag();
		if (messageTag.doEndTag() == 5) {
			messageTagPool.reuse(messageTag);
			
			throw new SkipPageException();
		}
		messageTagPool.reuse(messageTag);
		return false;
	}


	/**
	 * Works like renderGeneralHeading, using the phases key, under the fullVersion if handler.
	 */
	private boolean renderPhaseHeading(final JspTag parent, final PageContext pageContext)
			throws Throwable {
		pageContext.getOut();
		MessageTag messageTag = null;
		messageTag = (MessageTag)messageTagPool.get(MessageTag.class);
		messageTag.setPageContext((PageContext)pageContext);
		messageTag.setParent((Tag)parent);
		messageTag.setKey("phasesSettings.heading.phases");
		messageTag.doStartTag();
		if (messageTag.doEndTag() == 5) {
			messageTagPool.reuse(messageTag);
			
			throw new SkipPageException();
		}
		messageTagPool.reuse(messageTag);
		return false;
	}

	/**
	 * Writes the admin tab item when ${adminSettingsEnabled} is true. Its if handler has no parent
	 * and sits outside the fullVersion block, so the result does not depend on fullVersion.
	 */
	private boolean renderAdminTab(final PageContext pageContext)
			throws Throwable {
		final JspWriter out = pageContext.getOut();
		IfTag ifTag = null;
		ifTag = (IfTag)ifTagPool.get(IfTag.class);
		ifTag.setPageContext((PageContext)pageContext);
		ifTag.setParent(null);
		ifTag.setTest((boolean)((Boolean)PageContextImpl.evaluateExpression("${adminSettingsEnabled}", (Class)Boolean.class, (PageContext)this.getJspContext(), null)).booleanValue());
		int startResult = ifTag.doStartTag();
		if (startResult != 0) {
			do {
				out.write("<li id=\"setting-tab-admin\">");
				out.write("<a href=\"#\">");
				if (this.renderAdminHeading((JspTag)ifTag, pageContext)) {
					return true;
				}
				out.write("</a>");
				out.write("</li>");
				final int evalDoAfterBody = ifTag.doAfterBody();
				if (evalDoAfterBody != 2) {
					break;
				}
			} while (true);
		}
		if (ifTag.doEndTag() == 5) {
			ifTagPool.reuse(ifTag);

			throw new SkipPageException();
		}
		ifTagPool.reuse(ifTag);
		return false;
	}

	/**
	 * Works like renderGeneralHeading, using the admin-functions key, with the admin if handler as
	 * parent.
	 */
	private boolean renderAdminHeading(final JspTag parent, final PageContext pageContext)
			throws Throwable {
		pageContext.getOut();
		MessageTag messageTag = null;
		messageTag = (MessageTag)messageTagPool.get(MessageTag.class);
		messageTag.setPageContext((PageContext)pageContext);
		messageTag.setParent((Tag)parent);
		messageTag.setKey("adminFunctionsSettings.heading.adminFunctions");
		messageTag.doStartTag();
		if (messageTag.doEndTag() == 5) {
			messageTagPool.reuse(messageTag);
			
			throw new SkipPageException();
		}
		messageTagPool.reuse(messageTag);
		return false;
	}

	/**
	 * Works like renderGeneralHeading, using the database key. It has no parent because the
	 * database tab is always written.
	 */
	private boolean renderDatabaseHeading(final PageContext pageContext)
			throws Throwable {
		pageContext.getOut();
		MessageTag messageTag = null;
		messageTag = (MessageTag)messageTagPool.get(MessageTag.class);
		messageTag.setPageContext((PageContext)pageContext);
		messageTag.setParent(null);
		messageTag.setKey("databaseSettings.heading.database");
		messageTag.doStartTag();
		if (messageTag.doEndTag() == 5) {
			messageTagPool.reuse(messageTag);
			
			throw new SkipPageException();
		}
		messageTagPool.reuse(messageTag);
		return false;
	}

	/**
	 * Works like renderGeneralHeading, using the panel title key, and writes its output inside the
	 * h3 header element.
	 */
	private boolean renderPreferencesTitle(final PageContext pageContext)
			throws Throwable {
		pageContext.getOut();
		MessageTag messageTag = null;
		messageTag = (MessageTag)messageTagPool.get(MessageTag.class);
		messageTag.setPageContext((PageContext)pageContext);
		messageTag.setParent(null);
		messageTag.setKey("preferences.title.preferences");
		messageTag.doStartTag();
		if (messageTag.doEndTag() == 5) {
			messageTagPool.reuse(messageTag);
			
			throw new SkipPageException();
		}
		messageTagPool.reuse(messageTag);
		return false;
	}
	
	/**
	 * Writes the five form sections that depend on fullVersion, in the same order as their tabs,
	 * by delegating to the section helpers with this if handler as parent. Unlike the tab helpers,
	 * it writes no markup of its own.
	 */
	private boolean renderFormSections(final PageContext pageContext)
			throws Throwable {
		pageContext.getOut();
		IfTag ifTag = null;
		ifTag = (IfTag)ifTagPool.get(IfTag.class);
		ifTag.setPageContext((PageContext)pageContext);
		ifTag.setParent(null);
		// This evaluates ${fullVersion} again rather than reusing the tab result, so tabs and
		// sections agree only while the attribute stays unchanged between the two calls.
		ifTag.setTest((boolean)((Boolean)PageContextImpl.evaluateExpression("${fullVersion}", (Class)Boolean.class, (PageContext)this.getJspContext(), null)).booleanValue());
		int startResult = ifTag.doStartTag();
		if (startResult != 0) {
			do {
				if (this.renderUserSettings((JspTag)ifTag, pageContext)) {
					return true;
				}
				if (this.renderPracticeSettingsSection((JspTag)ifTag, pageContext)) {
					return true;
				}
				if (this.renderSpellcheckerSettings((JspTag)ifTag, pageContext)) {
					return true;
				}
				if (this.renderLibrarySettingsSection((JspTag)ifTag, pageContext)) {
					return true;
				}
				if (this.renderPhaseSettings((JspTag)ifTag, pageContext)) {
					return true;
				}
				final int evalDoAfterBody = ifTag.doAfterBody();
				if (evalDoAfterBody != 2) {
					break;
				}
			} while (true);
		}
		if (ifTag.doEndTag() == 5) {
			ifTagPool.reuse(ifTag);

			throw new SkipPageException();
		}
		ifTagPool.reuse(ifTag);
		
		return false;
	}

	/**
	 * Nested settings handlers are not pooled. Each call creates a new instance, passes it to the
	 * injector if one is set, gives it the current page context and the parent, then runs it.
	 * Exceptions from the nested doTag propagate to doTag's catch blocks.
	 */
	private boolean renderUserSettings(final JspTag parent, final PageContext pageContext)
			throws Throwable {
		pageContext.getOut();
		UserSettingsTag userSettingsTag = new UserSettingsTag();
		if (this.resourceInjector != null) {
			this.resourceInjector.inject(userSettingsTag);
		}
		userSettingsTag.setJspContext((JspContext)pageContext);
		userSettingsTag.setParent(parent);
		userSettingsTag.doTag();
		
		return false;
	}

	/**
	 * Writes the practice section when ${practiceSettings} is true, with this if handler as the
	 * nested section's parent.
	 */
	private boolean renderPracticeSettingsSection(final JspTag parent, final PageContext pageContext)
			throws Throwable {
		pageContext.getOut();
		IfTag ifTag = null;
		ifTag = (IfTag)ifTagPool.get(IfTag.class);
		ifTag.setPageContext((PageContext)pageContext);
		ifTag.setParent((Tag)parent);
		ifTag.setTest((boolean)((Boolean)PageContextImpl.evaluateExpression("${practiceSettings}", (Class)Boolean.class, (PageContext)this.getJspContext(), null)).booleanValue());
		int startResult = ifTag.doStartTag();
		if (startResult != 0) {
			do {
				if (this.renderPracticeSettings((JspTag)ifTag, pageContext)) {
					return true;
				}
				final int evalDoAfterBody = ifTag.doAfterBody();
				if (evalDoAfterBody != 2) {
					break;
				}
			} while (true);
		}
		if (ifTag.doEndTag() == 5) {
			ifTagPool.reuse(ifTag);

			throw new SkipPageException();
		}
		ifTagPool.reuse(ifTag);
		return false;
	}

	/**
	 * Writes the spellchecker section unconditionally within the fullVersion block, in the same
	 * way as renderUserSettings.
	 */
	private boolean renderSpellcheckerSettings(final JspTag parent, final PageContext pageContext)
			throws Throwable {
		pageContext.getOut();
		SpellcheckerSettingsTag spellcheckerSettingsTag = new SpellcheckerSettingsTag();
		if (this.resourceInjector != null) {
			this.resourceInjector.inject(spellcheckerSettingsTag);
		}
		spellcheckerSettingsTag.setJspContext((JspContext)pageContext);
		spellcheckerSettingsTag.setParent(parent);
		spellcheckerSettingsTag.doTag();
		
		return false;
	}

	/**
	 * Writes the library section when ${libraryPrefs} is true, mirroring renderLibraryTab.
	 */
	private boolean renderLibrarySettingsSection(final JspTag parent, final PageContext pageContext)
			throws Throwable {
		pageContext.getOut();
		IfTag ifTag = null;
		ifTag = (IfTag)ifTagPool.get(IfTag.class);
		ifTag.setPageContext((PageContext)pageContext);
		ifTag.setParent((Tag)parent);
		ifTag.setTest((boolean)((Boolean)PageContextImpl.evaluateExpression("${libraryPrefs}", (Class)Boolean.class, (PageContext)this.getJspContext(), null)).booleanValue());
		int startResult = ifTag.doStartTag();
		if (startResult != 0) {
			do {
				if (this.renderLibrarySettings((JspTag)ifTag, pageContext)) {
					return true;
				}
				final int evalDoAfterBody = ifTag.doAfterBody();
				if (evalDoAfterBody != 2) {
					break;
				}
			} while (true);
		}
		if (ifTag.doEndTag() == 5) {
			ifTagPool.reuse(ifTag);

			throw new SkipPageException();
		}
		ifTagPool.reuse(ifTag);
		return false;
	}

	/**
	 * Creates and runs a new practice settings handler, whose parent is the practice if handler.
	 */
	private boolean renderPracticeSettings(final JspTag parent, final PageContext pageContext)
			throws Throwable {
		pageContext.getOut();
		PracticeSettingsTag practiceSettingsTag = new PracticeSettingsTag();
		if (this.resourceInjector != null) {
			this.resourceInjector.inject(practiceSettingsTag);
		}
		practiceSettingsTag.setJspContext((JspContext)pageContext);
		practiceSettingsTag.setParent(parent);
		practiceSettingsTag.doTag();
		return false;
	}

	/**
	 * Creates and runs a new library settings panel, whose parent is the library if handler.
	 */
	private boolean renderLibrarySettings(final JspTag parent, final PageContext pageContext)
			throws Throwable {
		pageContext.getOut();
		LibrarySettingsPanel librarySettingsPanel = new LibrarySettingsPanel();
		if (this.resourceInjector != null) {
			this.resourceInjector.inject(librarySettingsPanel);
		}
		librarySettingsPanel.setJspContext((JspContext)pageContext);
		librarySettingsPanel.setParent(parent);
		librarySettingsPanel.doTag();
		
		return false;
	}

	/**
	 * Creates and runs a new phase settings handler under the fullVersion if handler.
	 */
	private boolean renderPhaseSettings(final JspTag parent, final PageContext pageContext)
			throws Throwable {
		pageContext.getOut();
		PhaseSettingsTag phaseSettingsTag = new PhaseSettingsTag();
		if (this.resourceInjector != null) {
			this.resourceInjector.inject(phaseSettingsTag);
		}
		phaseSettingsTag.setJspContext((JspContext)pageContext);
		phaseSettingsTag.setParent(parent);
		phaseSettingsTag.doTag();
		return false;
	}

	/**
	 * The general section is written on every call. No parent is set because it sits outside any
	 * conditional.
	 */
	private boolean renderGeneralSettings(final PageContext pageContext)
			throws Throwable {
		pageContext.getOut();
		GeneralSettingsTag generalSettingsTag = new GeneralSettingsTag();
		if (this.resourceInjector != null) {
			this.resourceInjector.inject(generalSettingsTag);
		}
		generalSettingsTag.setJspContext((JspContext)pageContext);
		generalSettingsTag.doTag();
		
		return false;
	}

	/**
	 * Writes the admin section when ${adminSettingsEnabled} is true, independent of fullVersion,
	 * mirroring renderAdminTab.
	 */
	private boolean renderAdminSection(final PageContext pageContext)
			throws Throwable {
		pageContext.getOut();
		IfTag ifTag = null;
		ifTag = (IfTag)ifTagPool.get(IfTag.class);
		ifTag.setPageContext((PageContext)pageContext);
		ifTag.setParent(null);
		ifTag.setTest((boolean)((Boolean)PageContextImpl.evaluateExpression("${adminSettingsEnabled}", (Class)Boolean.class, (PageContext)this.getJspContext(), null)).booleanValue());
		int startResult = ifTag.doStartTag();
		if (startResult != 0) {
			do {
				if (this.renderAdminSettings((JspTag)ifTag, pageContext)) {
					return true;
				}
				final int evalDoAfterBody = ifTag.doAfterBody();
				if (evalDoAfterBody != 2) {
					break;
				}
			} while (true);
		}
		if (ifTag.doEndTag() == 5) {
			ifTagPool.reuse(ifTag);

			throw new SkipPageException();
		}
		ifTagPool.reuse(ifTag);
		return false;
	}

	/**
	 * Besides the context and parent, it passes the value of the fullVersion page attribute that
	 * doTag set, re-evaluated through EL, to the admin panel.
	 */
	private boolean renderAdminSettings(final JspTag parent, final PageContext pageContext)
			throws Throwable {
		pageContext.getOut();
		AdminSettingsPanel adminSettingsPanel = new AdminSettingsPanel();
		if (this.resourceInjector != null) {
			this.resourceInjector.inject(adminSettingsPanel);
		}
		adminSettingsPanel.setJspContext((JspContext)pageContext);
		adminSettingsPanel.setParent(parent);
		adminSettingsPanel.setFullVersion((Boolean)PageContextImpl.evaluateExpression("${fullVersion}", (Class)Boolean.class, (PageContext)this.getJspContext(), null));
		adminSettingsPanel.doTag();
		return false;
	}

	/**
	 * The database section is written on every call and, like the general section, gets no parent.
	 */
	private boolean renderDatabaseSettings(final PageContext pageContext)
			throws Throwable {
		pageContext.getOut();
		DatabaseSettingsTag databaseSettingsTag = new DatabaseSettingsTag();
		if (this.resourceInjector != null) {
			this.resourceInjector.inject(databaseSettingsTag);
		}
		databaseSettingsTag.setJspContext((JspContext)pageContext);
		databaseSettingsTag.doTag();
		return false;
	}

	/**
	 * Works like renderGeneralHeading, using the OK command key, inside the setting-ok button.
	 */
	private boolean renderOkButton(final PageContext pageContext)
			throws Throwable {
		pageContext.getOut();
		MessageTag messageTag = null;
		messageTag = (MessageTag)messageTagPool.get(MessageTag.class);
		messageTag.setPageContext((PageContext)pageContext);
		messageTag.setParent(null);
		messageTag.setKey("common.command.ok");
		messageTag.doStartTag();
		if (messageTag.doEndTag() == 5) {
			messageTagPool.reuse(messageTag);
			
			throw new SkipPageException();
		}
		messageTagPool.reuse(messageTag);
		return false;
	}

	/**
	 * Works like renderGeneralHeading, using the cancel command key, inside the setting-cancel
	 * button.
	 */
	private boolean renderCancelButton(final PageContext pageContext)
			throws Throwable {
		pageContext.getOut();
		MessageTag messageTag = null;
		messageTag = (MessageTag)messageTagPool.get(MessageTag.class);
		messageTag.setPageContext((PageContext)pageContext);
		messageTag.setParent(null);
		messageTag.setKey("common.command.cancel");
		messageTag.doStartTag();
		if (messageTag.doEndTag() == 5) {
			messageTagPool.reuse(messageTag);
			
			throw new SkipPageException();
		}
		messageTagPool.reuse(messageTag);
		return false;
	}

	// Rethrows any throwable, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to the type parameter is unchecked and erased at run time, so the original
		// throwable is thrown unchanged. The RuntimeException return type lets callers write throw
		// sneakyThrow(...) so that the statement ends the method.
		throw (T)thrown;
	}

}
