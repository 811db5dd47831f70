/*
 * Builds the application's main HTML page as a JSP servlet. Each request first runs a long chain
 * of JSTL set, if, choose, setLocale and message tags that store locale, edition, theme and many
 * feature flags as request attributes. It then writes the page skeleton and fills it with dozens
 * of custom simple tags that read those attributes. Every helper returns true only when a classic
 * tag's doEndTag answers SKIP_PAGE, and _jspService then stops writing at once. Classic handlers
 * come from six pools created in _jspInit and released in _jspDestroy, while simple tags are built
 * new on every call. Later flags are EL expressions over earlier attributes, so the call order in
 * _jspService is part of the logic.
 */
package de.obviza.v2.web.jsp;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.Tag;

import org.project.web.view.jsp.tags.TemplateTag;
import org.peldetra.settings.AboutTag;
import org.app.web.jsp.tags.dialog.BackupReminderDialogTag;
import org.peldetra.settings.BannerHeaderTag;
import org.webapp.jsp.tag.web.dialog.LoadingTag;
import org.peldetra.settings.DialogFrameTag;
import org.peldetra.settings.DialogTag;
import org.app.web.jsp.tags.dialog.EditMultipleDialogTag;
import org.peldetra.settings.ExportDialog;
import org.webapp.jsp.tag.web.dialog.LoadingUnobtrusiveTag;
import org.peldetra.settings.HelpTag;
import app.jsp.overlay.ImportPanelTag;
import org.app.web.jsp.tags.dialog.InputAidDialogTag;
import org.app.web.jsp.tags.dialog.ManualPracticeSessionDialogTag;
import org.peldetra.settings.PdfExportDialog;
import app.jsp.overlay.MigrationPanelTag;
import org.peldetra.settings.ScreenTag;
import org.peldetra.settings.SettingsPanelTag;
import org.app.web.jsp.tags.dialog.SidebarTag;
import org.webapp.jsp.tag.web.dialog.generic.AlertTag;
import org.webapp.jsp.tag.web.dialog.generic.InfoTag;
import org.webapp.jsp.tag.web.dialog.generic.ConfirmTag;
import org.webapp.jsp.tag.web.dialog.generic.ErrorTag;
import org.app.web.jsp.tags.dialog.generic.ProgressTag;
import org.app.tags.menu.FooterTag;
import org.app.tags.menu.HeadTag;
import org.app.tags.menu.LibraryPanelTag;
import org.app.tags.menu.MenuTag;
import org.app.tags.menu.PageTailTag;
import app.report.screen.ReportScreenTag;
import org.app.tags.menu.MainNavigationTag;
import org.app.tags.menu.ScriptsTag;
import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.PageContextImpl;
import org.apache.jasper.runtime.ProtectedFunctionMapper;
import org.glassfish.jsp.api.ResourceInjector;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.functions.Functions;
import org.apache.taglibs.standard.tag.common.core.ChooseTag;
import org.apache.taglibs.standard.tag.rt.core.IfTag;
import org.apache.taglibs.standard.tag.rt.core.SetTag;
import org.apache.taglibs.standard.tag.rt.core.WhenTag;
import org.apache.taglibs.standard.tag.rt.fmt.MessageTag;
import org.apache.taglibs.standard.tag.rt.fmt.SetLocaleTag;

/**
 * Final page servlet; implementing JspSourceDependent lets the container ask getDependants for the
 * fragment and tag files this page pulls in, so it can track changes to them alongside the page
 * itself.
 */
public final class index_html extends HttpJspBase implements JspSourceDependent {

    /**
     * Binds the fn:length prefix to the JSTL Functions.length(Object) method; it is handed only to
     * the userCount expression, because every other expression on the page calls no EL function
     * and passes a null mapper.
     */
    private static ProtectedFunctionMapper lengthFunctionMapper;

    /**
     * Binds fn:toLowerCase to Functions.toLowerCase(String); setTheme is the only caller that
     * passes this mapper to the expression evaluator.
     */
    private static ProtectedFunctionMapper toLowerCaseFunctionMapper;

    /**
     * Default JSP factory shared by all instances; _jspService uses it to obtain the PageContext
     * at the start of a request and to release it in the finally block.
     */
    private static final JspFactory jspFactory = JspFactory.getDefaultFactory();

    /**
     * Raw Vector of context-relative paths filled once by the static block and returned unchanged
     * by getDependants; it is static, so every instance of the page shares the same list.
     */
    private static Vector dependants;

    /**
     * Pool for JSTL c:set handlers. Every set* helper takes one with get, resets its properties,
     * runs it and hands it back with reuse, both on the normal path and on the SKIP_PAGE path.
     */
    private TagHandlerPool setTagPool;

    /**
     * Pool for the c:choose handler, which is used once per request by chooseLocale.
     */
    private TagHandlerPool chooseTagPool;

    /**
     * Pool for c:when handlers; chooseLocale draws four from it per request, one for each locale
     * branch.
     */
    private TagHandlerPool whenTagPool;

    /**
     * Pool for fmt:setLocale handlers; applyLocale is the only user.
     */
    private TagHandlerPool setLocaleTagPool;

    /**
     * Pool for c:if handlers shared by every if* helper, including the two that guard the library
     * and report panels.
     */
    private TagHandlerPool ifTagPool;

    /**
     * Pool for fmt:message handlers, used by setContentShopUrl and setRegisterUrl to store
     * localized text in request attributes.
     */
    private TagHandlerPool messageTagPool;

    /**
     * Resource injector read from an application attribute at the start of each request; when it
     * is non-null every render helper passes its new tag to inject before setting the JSP context.
     * It is an instance field, so each request overwrites it with the value it read.
     */
    private ResourceInjector resourceInjector;

    static {
        // Resolved once when the class loads, so no request pays for the reflective method lookup;
        // the argument array fixes the overload, here length(Object).
        lengthFunctionMapper = ProtectedFunctionMapper.getMapForFunction("fn:length", Functions.class, "length", new Class[] { Object.class });
        // Same pattern for toLowerCase with a String parameter, matching the theme string passed
        // in setTheme.
        toLowerCaseFunctionMapper = ProtectedFunctionMapper.getMapForFunction("fn:toLowerCase", Functions.class, "toLowerCase", new Class[] { String.class });
    }

    static {
        // Initial capacity 58 equals the number of paths added below, so the Vector never has to
        // grow during the static block.
        dependants = new Vector(58);
        dependants.add("/WEB-INF/jspf/release.jspxf");
        dependants.add("/WEB-INF/tags/common/head.tagx");
        dependants.add("/WEB-INF/tags/common/styles.tagx");
        dependants.add("/WEB-INF/tags/dialog/loading-unobtrusive.tagx");
        dependants.add("/WEB-INF/tags/screen/main/header.tagx");
        dependants.add("/WEB-INF/tags/menu/extras.tagx");
        dependants.add("/WEB-INF/tags/component/menu-item.tagx");
        dependants.add("/WEB-INF/tags/menu/help.tagx");
        dependants.add("/WEB-INF/tags/menu/switch.tagx");
        dependants.add("/WEB-INF/tags/component/version.tagx");
        dependants.add("/WEB-INF/tags/screen/main/home.tagx");
        dependants.add("/WEB-INF/tags/component/subjects-columns.tagx");
        dependants.add("/WEB-INF/tags/component/button.tagx");
        dependants.add("/WEB-INF/tags/component/subjects-rows.tagx");
        dependants.add("/WEB-INF/tags/screen/main/input.tagx");
        dependants.add("/WEB-INF/tags/screen/main/practice.tagx");
        dependants.add("/WEB-INF/tags/component/swap-options.tagx");
        dependants.add("/WEB-INF/tags/screen/main/library.tagx");
        dependants.add("/WEB-INF/tags/screen/main/report.tagx");
        dependants.add("/WEB-INF/tags/screen/main/footer.tagx");
        dependants.add("/WEB-INF/tags/dialog/generic/error.tagx");
        dependants.add("/WEB-INF/tags/component/error.tagx");
        dependants.add("/WEB-INF/tags/dialog/generic/info.tagx");
        dependants.add("/WEB-INF/tags/dialog/generic/alert.tagx");
        dependants.add("/WEB-INF/tags/dialog/generic/prompt.tagx");
        dependants.add("/WEB-INF/tags/dialog/generic/confirm.tagx");
        dependants.add("/WEB-INF/tags/dialog/loading.tagx");
        dependants.add("/WEB-INF/tags/dialog/expand-image.tagx");
        dependants.add("/WEB-INF/tags/dialog/settings.tagx");
        dependants.add("/WEB-INF/tags/dialog/settings/user.tagx");
        dependants.add("/WEB-INF/tags/dialog/settings/practice.tagx");
        dependants.add("/WEB-INF/tags/dialog/settings/spelling.tagx");
        dependants.add("/WEB-INF/tags/dialog/settings/library.tagx");
        dependants.add("/WEB-INF/tags/component/choose-panel.tagx");
        dependants.add("/WEB-INF/tags/dialog/settings/phase.tagx");
        dependants.add("/WEB-INF/tags/dialog/settings/general.tagx");
        dependants.add("/WEB-INF/tags/dialog/settings/admin.tagx");
        dependants.add("/WEB-INF/tags/dialog/settings/database.tagx");
        dependants.add("/WEB-INF/tags/dialog/additional-info.tagx");
        dependants.add("/WEB-INF/tags/dialog/edit-multiple.tagx");
        dependants.add("/WEB-INF/tags/dialog/swap.tagx");
        dependants.add("/WEB-INF/tags/dialog/migrate.tagx");
        dependants.add("/WEB-INF/tags/dialog/freeze.tagx");
        dependants.add("/WEB-INF/tags/dialog/input-aid.tagx");
        dependants.add("/WEB-INF/tags/dialog/import.tagx");
        dependants.add("/WEB-INF/tags/component/select-encoding.tagx");
        dependants.add("/WEB-INF/tags/dialog/practice-session.tagx");
        dependants.add("/WEB-INF/tags/dialog/practice-session-manual.tagx");
        dependants.add("/WEB-INF/tags/dialog/export.tagx");
        dependants.add("/WEB-INF/tags/dialog/pdf-export.tagx");
        dependants.add("/WEB-INF/tags/dialog/record.tagx");
        dependants.add("/WEB-INF/tags/dialog/register.tagx");
        dependants.add("/WEB-INF/tags/dialog/about.tagx");
        dependants.add("/WEB-INF/tags/dialog/backup-reminder.tagx");
        dependants.add("/WEB-INF/tags/common/template.tagx");
        dependants.add("/WEB-INF/tags/screen/main/javascripts.tagx");
        dependants.add("/WEB-INF/tags/common/javascripts.tagx");
        dependants.add("/WEB-INF/tags/common/javascripts-common.tagx");
    }

    /**
     * Returns the shared static list itself rather than a copy, so every caller sees the same 58
     * paths in the order they were added.
     */
    public Object getDependants() {
        return dependants;
    }

    /**
     * Must run before the first request: every tag helper dereferences one of these six pool
     * fields, so servicing a request before initialisation would fail with a NullPointerException.
     * All six pools are obtained from the same servlet config.
     */
    public void _jspInit() {
        setTagPool = TagHandlerPool.getTagHandlerPool(getServletConfig());
        chooseTagPool = TagHandlerPool.getTagHandlerPool(getServletConfig());
        whenTagPool = TagHandlerPool.getTagHandlerPool(getServletConfig());
        setLocaleTagPool = TagHandlerPool.getTagHandlerPool(getServletConfig());
        ifTagPool = TagHandlerPool.getTagHandlerPool(getServletConfig());
        messageTagPool = TagHandlerPool.getTagHandlerPool(getServletConfig());
    }

    /**
     * Mirrors _jspInit one for one, releasing each of the six pools once the page is taken out of
     * service so the handlers they still hold can be let go.
     */
    public void _jspDestroy() {
        setTagPool.release();
        chooseTagPool.release();
        whenTagPool.release();
        setLocaleTagPool.release();
        ifTagPool.release();
        messageTagPool.release();
    }

    /**
     * Writes the page in three stages: resource probes and the flag chain, then the container and
     * content markup, then the overlay and trailing tags. Any helper returning true ends the
     * method early, and every path, including exceptions, passes through the finally block.
     */
    public void _jspService(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        PageContext pageContext = null;
        JspWriter out = null;
        try {
            // The content type and UTF-8 charset are set before the page context exists and before
            // any byte is written, so the writer used for the page encodes its output accordingly.
            response.setContentType("text/html; charset=UTF-8");
            // Arguments request no error page URL, a session that is created if missing, an
            // 8192-character buffer and auto-flush; because output is buffered, the catch block
            // can still discard it until the first flush happens.
            pageContext = jspFactory.getPageContext(this, request, response, null, true, 8192, true);
            ServletContext application = pageContext.getServletContext();
            pageContext.getServletConfig();
            pageContext.getSession();
            out = pageContext.getOut();
            // Read again on every request; the value is null when the application holds no
            // attribute under this key, in which case every render helper skips injection and
            // configures its tag directly.
            resourceInjector = (ResourceInjector) application.getAttribute("com.sun.appserv.jsp.resource.injector");
            // The DOCTYPE and opening html tag are written before any tag logic runs, so an early
            // return from the chain below leaves a response that starts the document but never
            // closes it.
            out.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n");
            out.write("<html>");
            // ServletContext.getResource returns null when nothing is packaged at that path, so
            // the stylesheet prefix attribute is only set when the screen stylesheet exists;
            // otherwise the attribute stays unset and EL readers see null.
            if (getServletContext().getResource("/stylesheets/screen/main.css") != null) {
                pageContext.setAttribute("stylesheetsReleasePathPrefix", "screen/", PageContext.REQUEST_SCOPE);
            }
            // Same probe for the core script file; when present, later markup can read
            // javascriptReleasePathPrefix with the value release, and when absent the attribute is
            // never created.
            if (getServletContext().getResource("/javascripts/phase-6-core.js") != null) {
                pageContext.setAttribute("javascriptReleasePathPrefix", "release", PageContext.REQUEST_SCOPE);
            }
            // Each helper returns true only on SKIP_PAGE, so every if-return pair stops output at
            // exactly that point while the finally block still releases the page context.
            if (setContextPath(pageContext)) return;
            // The locale must be settled before applyLocale, which reads requestScope.locale, and
            // before the two fmt:message lookups below, which depend on the formatting locale
            // applyLocale installs.
            if (chooseLocale(pageContext)) return;
            if (applyLocale(pageContext)) return;
            // isAdmin starts as the string false and only a logged-in session user replaces it, so
            // the later expressions reading isAdmin always find a defined value.
            if (setAdminDefault(pageContext)) return;
            if (ifAuthenticated(pageContext)) return;
            // Sets containerClass for the container div written after the flag chain; it must run
            // before that div is emitted.
            if (ifCentered(pageContext)) return;
            // Both message lookups follow applyLocale, so the stored text comes from the bundle of
            // the locale chosen for this request.
            if (setContentShopUrl(pageContext)) return;
            if (setRegisterUrl(pageContext)) return;
            if (setUserCount(pageContext)) return;
            // Edition resolution runs in four steps that each overwrite the last: premium by
            // default, then a non-empty edition parameter, then a configured basic, junior or
            // compendio name. Example: ?edition=junior with configured basic ends as basic, while
            // a configured premium name triggers none of the three ifs and leaves junior from the
            // parameter.
            if (setDefaultEdition(pageContext)) return;
            if (ifEditionParam(pageContext)) return;
            if (ifBasicEdition(pageContext)) return;
            if (ifJuniorEdition(pageContext)) return;
            if (ifCompendioEdition(pageContext)) return;
            // Must precede the image probes below, which read the theme attribute straight from
            // the request.
            if (ifThemeConfigured(pageContext)) return;
            // Both values come from the c:set calls above, which stored them in request scope;
            // theme is null when no theme is configured, and edition at this point is still junior
            // for a junior configuration.
            String temp_theme = (String) request.getAttribute("theme");
            String temp_edition = (String) request.getAttribute("edition");
            // Background lookup order is theme folder, then edition folder, then default. Example:
            // theme blue has no background image while edition basic has one, so the suffix
            // becomes basic; if neither has one it becomes default without a further check.
            String temp_imagesPathSuffix = temp_theme;
            // A null theme is concatenated by Java as the text null, so the probe then looks in a
            // folder of that name before falling back to the edition.
            if (getServletContext().getResource("/images/themes/" + temp_imagesPathSuffix + "/main/background.png") == null) {
                temp_imagesPathSuffix = temp_edition;
                if (getServletContext().getResource("/images/themes/" + temp_imagesPathSuffix + "/main/background.png") == null) {
                    temp_imagesPathSuffix = "default";
                }
            }
            // The attribute key is spelled imagesPathSufix; any markup or tag reading it must use
            // that exact spelling.
            request.setAttribute("imagesPathSufix", temp_imagesPathSuffix);
            String localeLanguageCode = (String) request.getAttribute("localeLanguageCode");
            // Logo lookup starts with an edition-specific file in the default folder. Example with
            // edition premium and theme blue: check default/main/logo-premium.png; if missing,
            // switch to blue/main/logo.png; if that is missing, try blue/main/logo-premium.png; if
            // that is also missing, settle on blue/main/logo-blue.png without checking it.
            String temp_logoImageName = "logo-" + temp_edition + ".png";
            String temp_logoImagePathSuffix = "default";
            // Only this branch changes the folder; once it runs, the folder stays the theme for
            // all later checks, and if the first file exists none of the later probes changes
            // anything because the same path is found again.
            if (getServletContext().getResource("/images/themes/" + temp_logoImagePathSuffix + "/main/" + temp_logoImageName) == null) {
                temp_logoImagePathSuffix = temp_theme;
                temp_logoImageName = "logo.png";
            }
            // Second fallback keeps the current folder and returns to the edition-specific file
            // name.
            if (getServletContext().getResource("/images/themes/" + temp_logoImagePathSuffix + "/main/" + temp_logoImageName) == null) {
                temp_logoImageName = "logo-" + temp_edition + ".png";
            }
            // Last fallback uses the theme in the file name; its existence is not checked, so this
            // name is stored even when the file is absent.
            if (getServletContext().getResource("/images/themes/" + temp_logoImagePathSuffix + "/main/" + temp_logoImageName) == null) {
                temp_logoImageName = "logo-" + temp_theme + ".png";
            }
            // Both keys are read by later markup; logoImagePathSufix keeps the same spelling as
            // the background key.
            request.setAttribute("logoImagePathSufix", temp_logoImagePathSuffix);
            request.setAttribute("logoImageName", temp_logoImageName);
            // isJunior and applyJuniorStyles are captured while edition can still be junior; the
            // next steps rewrite junior to basic and recompute isJunior. Example: configured
            // junior gives applyJuniorStyles true and isPseudoJunior true, after which edition is
            // basic and isJunior false.
            if (setIsJunior(pageContext)) return;
            if (setApplyJuniorStyles(pageContext)) return;
            if (setIsPseudoJuniorDefault(pageContext)) return;
            if (ifJuniorToPseudoJunior(pageContext)) return;
            if (resetIsJunior(pageContext)) return;
            // From here on edition is never junior, because ifJuniorToPseudoJunior rewrote it; the
            // edition flags below therefore treat a junior configuration as basic.
            if (setIsPremium(pageContext)) return;
            if (setIsBasic(pageContext)) return;
            if (setIsJuniorAdmin(pageContext)) return;
            if (setIsJuniorStudent(pageContext)) return;
            if (setIsCompendio(pageContext)) return;
            // libraryEnabled gets a default, may be replaced for premium non-admin users, and is
            // narrowed again by restrictLibraryEnabled further down, so these three steps must
            // keep this order.
            if (setLibraryEnabledDefault(pageContext)) return;
            if (ifPremiumUser(pageContext)) return;
            // The second call overwrites the first, so manageModeAvailable ends as false on every
            // request, and the later steps that read it see false.
            if (setManageModeAvailable(pageContext)) return;
            if (resetManageModeAvailable(pageContext)) return;
            if (setManageMode(pageContext)) return;
            // The feature flags below are combinations of the edition flags computed above; each
            // is stored as a Boolean in request scope for the tags rendered later.
            if (setRteInputEnabled(pageContext)) return;
            if (setMediaInputEnabled(pageContext)) return;
            if (setSwitchInputEnabled(pageContext)) return;
            if (setPhasesInputEnabled(pageContext)) return;
            if (setImportInputEnabled(pageContext)) return;
            if (setAddDeletePhasesEnabled(pageContext)) return;
            if (setBackupRestoreAllEnabled(pageContext)) return;
            if (setReportsEnabled(pageContext)) return;
            if (setAdminSettingsEnabled(pageContext)) return;
            if (setPasswordEnabled(pageContext)) return;
            if (setUsersAmountLimitationEnabled(pageContext)) return;
            if (setAddUserEnabled(pageContext)) return;
            if (setExtrasEnabled(pageContext)) return;
            if (setSubjectsColumns(pageContext)) return;
            if (setSubjectsRows(pageContext)) return;
            if (setSpecialPracticeCommand(pageContext)) return;
            // Narrows the libraryEnabled value produced by the default and ifPremiumUser steps,
            // and must run before setLibraryPrefs and ifLibraryEnabled, which read the narrowed
            // value.
            if (restrictLibraryEnabled(pageContext)) return;
            if (setLibraryPrefs(pageContext)) return;
            if (setAdminLibraryPrefs(pageContext)) return;
            if (setUserLibraryPrefs(pageContext)) return;
            if (setAdminPhases(pageContext)) return;
            if (setAllowNotAdminPhases(pageContext)) return;
            if (setActivationTab(pageContext)) return;
            if (setPracticeConfig(pageContext)) return;
            if (setPracticeSettings(pageContext)) return;
            // Sets adminModeClass, which the container div reads, so it has to run before that div
            // is written.
            if (ifManageMode(pageContext)) return;
            if (setSkinChoser(pageContext)) return;
            if (setDeleteSelf(pageContext)) return;
            if (setSetupAdminExplanation(pageContext)) return;
            if (setSetupCreateUserPassword(pageContext)) return;
            if (setLoginExpandCreateStudent(pageContext)) return;
            if (setLoginCreateUserPassword(pageContext)) return;
            // First render step; every request attribute the tags may read is in place by now, so
            // moving any set step below this line would hide its value from the head markup.
            if (renderCommonHeadTag(pageContext)) return;
            out.write("<body>");
            // EL renders a missing attribute as nothing, so the class is joined from two optional
            // parts. Example: default request without manage mode gives centralize followed by a
            // space; with center=false and no manage mode only the single space remains.
            out.write("<div class=\"" + (String) PageContextImpl.evaluateExpression("${containerClass} ${adminModeClass}", String.class, pageContext, null) + "\" id=\"container\">");
            if (renderHeaderTag(pageContext)) return;
            if (renderScreenHeaderTag(pageContext)) return;
            // Content area: menu, head and footer tags always render, while the library and report
            // panels depend on their flags.
            out.write("<div id=\"content\">");
            if (renderMenuTag(pageContext)) return;
            if (renderHeadTag(pageContext)) return;
            if (renderFooterTag(pageContext)) return;
            // These two guards read the final libraryEnabled and reportsEnabled values computed in
            // the flag chain.
            if (ifLibraryEnabled(pageContext)) return;
            if (ifReportsEnabled(pageContext)) return;
            out.write("</div>");
            if (renderPageTailTag(pageContext)) return;
            out.write("</div>");
            // Overlay container holding the dialog and panel tags; all of them render
            // unconditionally, in this fixed order.
            out.write("<div id=\"overlay\">");
            if (renderExpandTag(pageContext)) return;
            if (renderClosableTag(pageContext)) return;
            if (renderAlertDialogTag(pageContext)) return;
            if (renderProgressTag(pageContext)) return;
            if (renderConfirmDialogTag(pageContext)) return;
            if (renderBannerTag(pageContext)) return;
            if (renderSidebarTag(pageContext)) return;
            if (renderSettingsDialogTag(pageContext)) return;
            if (renderDialogFrameTag(pageContext)) return;
            if (renderEditMultipleDialogTag(pageContext)) return;
            if (renderAboutTag(pageContext)) return;
            if (renderReleaseTag(pageContext)) return;
            if (renderHelpTag(pageContext)) return;
            if (renderInputAidDialogTag(pageContext)) return;
            if (renderImportPanelTag(pageContext)) return;
            if (renderDialogTag(pageContext)) return;
            if (renderManualPracticeSessionDialogTag(pageContext)) return;
            if (renderExportDialog(pageContext)) return;
            if (renderPdfExportDialog(pageContext)) return;
            if (renderScreenTag(pageContext)) return;
            if (renderBannerHeaderTag(pageContext)) return;
            if (renderJavascriptsTag(pageContext)) return;
            if (renderBackupReminderDialogTag(pageContext)) return;
            out.write("</div>");
            // Template and script tags render after the overlay closes and before the body ends.
            if (renderTemplateTag(pageContext)) return;
            if (renderScriptsTag(pageContext)) return;
            out.write("</body>");
            out.write("</html>");
        } catch (Throwable t) {
            // SkipPageException is a normal stop raised by a simple tag, so it bypasses buffer
            // clearing and error handling entirely.
            if (!(t instanceof SkipPageException)) {
                // Discards unflushed output so error handling starts from an empty buffer; content
                // already flushed to the client cannot be taken back, and an unbuffered writer has
                // nothing to clear.
                if (out != null && out.getBufferSize() != 0) {
                    out.clearBuffer();
                }
                // Delegates the failure to the page context's error handling; if the exception
                // came before a page context was obtained, nothing is done here.
                if (pageContext != null) pageContext.handlePageException(t);
            }
        } finally {
            // Runs on every path, including early returns and exceptions, so the page context goes
            // back to the factory once per request.
            jspFactory.releasePageContext(pageContext);
        }
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setContextPath(PageContext pageContext) throws Throwable {
        // Stores the request's context path as request attribute ctx so any later EL can read
        // ${ctx}; it runs first in the chain, so every later consumer finds it already set.
        pageContext.getOut();
        // A pooled handler may still carry properties from its previous use, so every property
        // this tag needs is set again before doStartTag.
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        // A null parent marks a top-level tag; the nested set helpers pass their enclosing when or
        // if tag instead.
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${pageContext.request.contextPath}", Object.class, pageContext, null));
        setTag.setVar("ctx");
        // The value was supplied through setValue, so the body is not used; for c:set it is
        // doEndTag that stores the value into the chosen scope.
        setTag.doStartTag();
        // SKIP_PAGE is reported up as true; on both paths the handler is first handed back to the
        // pool so a later request can reuse it.
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean chooseLocale(PageContext pageContext) throws Throwable {
        // Runs four when branches in priority order: hl parameter, session locale, configured
        // locale, then the en default. JSTL choose lets only the first when whose test is true run
        // its body, so a session locale for French with no hl parameter wins over any configured
        // locale.
        pageContext.getOut();
        ChooseTag chooseTag = (ChooseTag) chooseTagPool.get(ChooseTag.class);
        chooseTag.setPageContext(pageContext);
        chooseTag.setParent(null);
        // The body loop repeats only while doAfterBody returns EVAL_BODY_AGAIN; every branch is
        // attempted once per pass, and the choose parent decides which one may run.
        int evalBody = chooseTag.doStartTag();
        if (evalBody != Tag.SKIP_BODY) {
            do {
                // A true from a branch means SKIP_PAGE further down; the method returns at once
                // and does not call doEndTag on the choose tag or hand it back.
                if (whenLocaleParam(chooseTag, pageContext)) return true;
                if (whenSessionLocale(chooseTag, pageContext)) return true;
                if (whenConfigLocale(chooseTag, pageContext)) return true;
                if (whenNoLocale(chooseTag, pageContext)) return true;
                int evalDoAfterBody = chooseTag.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
            } while (true);
        }
        if (chooseTag.doEndTag() == Tag.SKIP_PAGE) {
            chooseTagPool.reuse(chooseTag);
            return true;
        }
        chooseTagPool.reuse(chooseTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean whenLocaleParam(JspTag parent, PageContext pageContext) throws Throwable {
        // Top branch: matches when the hl request parameter is present and not blank, and its body
        // stores the raw parameter both as locale and as localeLanguageCode.
        pageContext.getOut();
        WhenTag whenTag = (WhenTag) whenTagPool.get(WhenTag.class);
        whenTag.setPageContext(pageContext);
        // The when tag needs its enclosing choose as parent, because JSTL when asks that parent
        // whether an earlier branch already ran before evaluating its own test.
        whenTag.setParent((Tag) parent);
        // empty is true for a missing parameter and for a blank one, so ?hl= falls through to the
        // session branch.
        whenTag.setTest(((Boolean) PageContextImpl.evaluateExpression("${!empty param['hl']}", Boolean.class, pageContext, null)).booleanValue());
        int evalBody = whenTag.doStartTag();
        if (evalBody != Tag.SKIP_BODY) {
            do {
                if (setLocaleFromParam(whenTag, pageContext)) return true;
                if (setLanguageFromParam(whenTag, pageContext)) return true;
                int evalDoAfterBody = whenTag.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
            } while (true);
        }
        if (whenTag.doEndTag() == Tag.SKIP_PAGE) {
            whenTagPool.reuse(whenTag);
            return true;
        }
        whenTagPool.reuse(whenTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setLocaleFromParam(JspTag parent, PageContext pageContext) throws Throwable {
        // Stores the parameter text unchanged, so ?hl=de gives locale de; applyLocale later turns
        // this string into the formatting locale.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent((Tag) parent);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${param['hl']}", Object.class, pageContext, null));
        setTag.setVar("locale");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setLanguageFromParam(JspTag parent, PageContext pageContext) throws Throwable {
        // Uses the same parameter text as the locale, so a value such as de_AT is stored as the
        // language code too, unlike the session and config branches, which take only the language
        // part.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent((Tag) parent);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${param['hl']}", Object.class, pageContext, null));
        setTag.setVar("localeLanguageCode");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean whenSessionLocale(JspTag parent, PageContext pageContext) throws Throwable {
        // Second priority: a locale held by the session bean, reached only if no hl parameter
        // matched. A missing sessionBean makes the property chain evaluate to null, so the test is
        // false and the next branch is tried.
        pageContext.getOut();
        WhenTag whenTag = (WhenTag) whenTagPool.get(WhenTag.class);
        whenTag.setPageContext(pageContext);
        whenTag.setParent((Tag) parent);
        whenTag.setTest(((Boolean) PageContextImpl.evaluateExpression("${sessionScope.sessionBean.locale != null}", Boolean.class, pageContext, null)).booleanValue());
        int evalBody = whenTag.doStartTag();
        if (evalBody != Tag.SKIP_BODY) {
            do {
                if (setLocaleFromSession(whenTag, pageContext)) return true;
                if (setLanguageFromSession(whenTag, pageContext)) return true;
                int evalDoAfterBody = whenTag.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
            } while (true);
        }
        if (whenTag.doEndTag() == Tag.SKIP_PAGE) {
            whenTagPool.reuse(whenTag);
            return true;
        }
        whenTagPool.reuse(whenTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setLocaleFromSession(JspTag parent, PageContext pageContext) throws Throwable {
        // Stores the session's locale object as is, so requestScope.locale may be a Locale instead
        // of a string; fmt:setLocale in applyLocale accepts either type.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent((Tag) parent);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${sessionScope.sessionBean.locale}", Object.class, pageContext, null));
        setTag.setVar("locale");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setLanguageFromSession(JspTag parent, PageContext pageContext) throws Throwable {
        // Takes only the language part of the session locale; a locale for Swiss French stores fr
        // here while the full locale stays in the locale attribute.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent((Tag) parent);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${sessionScope.sessionBean.locale.language}", Object.class, pageContext, null));
        setTag.setVar("localeLanguageCode");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean whenConfigLocale(JspTag parent, PageContext pageContext) throws Throwable {
        // Third priority: the locale of the local configuration, reached through the
        // databaseContext application attribute; a null anywhere in that chain makes the test
        // false.
        pageContext.getOut();
        WhenTag whenTag = (WhenTag) whenTagPool.get(WhenTag.class);
        whenTag.setPageContext(pageContext);
        whenTag.setParent((Tag) parent);
        whenTag.setTest(((Boolean) PageContextImpl.evaluateExpression("${applicationScope.databaseContext.localConfig.locale != null}", Boolean.class, pageContext, null)).booleanValue());
        int evalBody = whenTag.doStartTag();
        if (evalBody != Tag.SKIP_BODY) {
            do {
                if (setLocaleFromConfig(whenTag, pageContext)) return true;
                if (setLanguageFromConfig(whenTag, pageContext)) return true;
                int evalDoAfterBody = whenTag.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
            } while (true);
        }
        if (whenTag.doEndTag() == Tag.SKIP_PAGE) {
            whenTagPool.reuse(whenTag);
            return true;
        }
        whenTagPool.reuse(whenTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setLocaleFromConfig(JspTag parent, PageContext pageContext) throws Throwable {
        // Like the session branch, stores the configured locale object itself rather than its
        // text.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent((Tag) parent);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${applicationScope.databaseContext.localConfig.locale}", Object.class, pageContext, null));
        setTag.setVar("locale");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setLanguageFromConfig(JspTag parent, PageContext pageContext) throws Throwable {
        // Stores only the language of the configured locale, keeping localeLanguageCode consistent
        // with the session branch.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent((Tag) parent);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${applicationScope.databaseContext.localConfig.locale.language}", Object.class, pageContext, null));
        setTag.setVar("localeLanguageCode");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean whenNoLocale(JspTag parent, PageContext pageContext) throws Throwable {
        // Fallback branch; unlike a plain otherwise, it tests that no locale attribute exists. If
        // a locale request attribute already came in with the request and no earlier branch
        // matched, nothing runs and both attributes keep their earlier values.
        pageContext.getOut();
        WhenTag whenTag = (WhenTag) whenTagPool.get(WhenTag.class);
        whenTag.setPageContext(pageContext);
        whenTag.setParent((Tag) parent);
        whenTag.setTest(((Boolean) PageContextImpl.evaluateExpression("${requestScope.locale == null}", Boolean.class, pageContext, null)).booleanValue());
        int evalBody = whenTag.doStartTag();
        if (evalBody != Tag.SKIP_BODY) {
            do {
                if (setDefaultLocale(whenTag, pageContext)) return true;
                if (setDefaultLanguage(whenTag, pageContext)) return true;
                int evalDoAfterBody = whenTag.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
            } while (true);
        }
        if (whenTag.doEndTag() == Tag.SKIP_PAGE) {
            whenTagPool.reuse(whenTag);
            return true;
        }
        whenTagPool.reuse(whenTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setDefaultLocale(JspTag parent, PageContext pageContext) throws Throwable {
        // Both default values are the same string en, so the formatting locale and the language
        // code agree when nothing else supplies a locale.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent((Tag) parent);
        setTag.setScope("request");
        setTag.setValue("en");
        setTag.setVar("locale");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setDefaultLanguage(JspTag parent, PageContext pageContext) throws Throwable {
        // Pairs with setDefaultLocale; the two run in this order inside the same when body.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent((Tag) parent);
        setTag.setScope("request");
        setTag.setValue("en");
        setTag.setVar("localeLanguageCode");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean applyLocale(PageContext pageContext) throws Throwable {
        // Installs requestScope.locale as the JSTL formatting locale in request scope, which the
        // later fmt:message lookups use to pick a bundle; it must follow chooseLocale, which fills
        // that attribute.
        pageContext.getOut();
        SetLocaleTag setLocaleTag = (SetLocaleTag) setLocaleTagPool.get(SetLocaleTag.class);
        setLocaleTag.setPageContext(pageContext);
        setLocaleTag.setParent(null);
        setLocaleTag.setScope("request");
        // The value is a string when it came from the parameter or the default, and a Locale
        // object when it came from the session or the configuration.
        setLocaleTag.setValue(PageContextImpl.evaluateExpression("${requestScope.locale}", Object.class, pageContext, null));
        setLocaleTag.doStartTag();
        if (setLocaleTag.doEndTag() == Tag.SKIP_PAGE) {
            setLocaleTagPool.reuse(setLocaleTag);
            return true;
        }
        setLocaleTagPool.reuse(setLocaleTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setAdminDefault(PageContext pageContext) throws Throwable {
        // Stores the string false rather than a Boolean; EL coerces it wherever isAdmin meets and
        // or !, so !isAdmin evaluates true for an anonymous request.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue("false");
        setTag.setVar("isAdmin");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean ifAuthenticated(PageContext pageContext) throws Throwable {
        // Only a logged-in session user replaces the false default; without a session bean or an
        // authenticated user the test is false and isAdmin stays false.
        pageContext.getOut();
        IfTag ifTag = (IfTag) ifTagPool.get(IfTag.class);
        ifTag.setPageContext(pageContext);
        ifTag.setParent(null);
        ifTag.setTest(((Boolean) PageContextImpl.evaluateExpression("${sessionScope.sessionBean.authUser != null}", Boolean.class, pageContext, null)).booleanValue());
        int evalBody = ifTag.doStartTag();
        if (evalBody != Tag.SKIP_BODY) {
            do {
                if (setIsAdminFromUser(ifTag, pageContext)) return true;
                int evalDoAfterBody = ifTag.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
            } while (true);
        }
        if (ifTag.doEndTag() == Tag.SKIP_PAGE) {
            ifTagPool.reuse(ifTag);
            return true;
        }
        ifTagPool.reuse(ifTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setIsAdminFromUser(JspTag parent, PageContext pageContext) throws Throwable {
        // Copies the authenticated user's admin property as is, so isAdmin now holds whatever
        // value that property returns instead of the default string.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent((Tag) parent);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${sessionScope.sessionBean.authUser.admin}", Object.class, pageContext, null));
        setTag.setVar("isAdmin");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean ifCentered(PageContext pageContext) throws Throwable {
        // EL treats a missing parameter as null, and null != 'false' is true, so the centralize
        // class is set unless the request passes center=false exactly; center=FALSE still centers
        // because the string comparison is case-sensitive.
        pageContext.getOut();
        IfTag ifTag = (IfTag) ifTagPool.get(IfTag.class);
        ifTag.setPageContext(pageContext);
        ifTag.setParent(null);
        ifTag.setTest(((Boolean) PageContextImpl.evaluateExpression("${param['center'] != 'false'}", Boolean.class, pageContext, null)).booleanValue());
        int evalBody = ifTag.doStartTag();
        if (evalBody != Tag.SKIP_BODY) {
            do {
                if (setContainerClass(ifTag, pageContext)) return true;
                int evalDoAfterBody = ifTag.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
            } while (true);
        }
        if (ifTag.doEndTag() == Tag.SKIP_PAGE) {
            ifTagPool.reuse(ifTag);
            return true;
        }
        ifTagPool.reuse(ifTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setContainerClass(JspTag parent, PageContext pageContext) throws Throwable {
        // When this branch does not run, containerClass stays unset and renders as nothing in the
        // container div's class attribute.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent((Tag) parent);
        setTag.setScope("request");
        setTag.setValue("centralize");
        setTag.setVar("containerClass");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setContentShopUrl(PageContext pageContext) throws Throwable {
        // Looks up import.value.contentShop in the bundle of the locale installed by applyLocale
        // and stores the text as contentShopUrl instead of writing it; a missing key yields the
        // JSTL ???key??? marker text.
        pageContext.getOut();
        MessageTag messageTag = (MessageTag) messageTagPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(null);
        messageTag.setScope("request");
        messageTag.setVar("contentShopUrl");
        messageTag.setKey("import.value.contentShop");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == Tag.SKIP_PAGE) {
            messageTagPool.reuse(messageTag);
            return true;
        }
        messageTagPool.reuse(messageTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setRegisterUrl(PageContext pageContext) throws Throwable {
        // Same lookup pattern for registration.value.register, stored under registerUrl for the
        // tags rendered later.
        pageContext.getOut();
        MessageTag messageTag = (MessageTag) messageTagPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(null);
        messageTag.setScope("request");
        messageTag.setVar("registerUrl");
        messageTag.setKey("registration.value.register");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == Tag.SKIP_PAGE) {
            messageTagPool.reuse(messageTag);
            return true;
        }
        messageTagPool.reuse(messageTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setUserCount(PageContext pageContext) throws Throwable {
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        // fn:length counts the userDetails collection and gives 0 when it is null;
        // loginExpandCreateStudent later compares this count with 1.
        setTag.setValue(PageContextImpl.evaluateExpression("${fn:length(applicationScope.databaseContext.userDao.userDetails)}", Object.class, pageContext, lengthFunctionMapper));
        setTag.setVar("userCount");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setDefaultEdition(PageContext pageContext) throws Throwable {
        // premium is the baseline value; the parameter and the three configuration checks that
        // follow may each overwrite it.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue("premium");
        setTag.setVar("edition");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean ifEditionParam(PageContext pageContext) throws Throwable {
        // empty covers a missing and a blank parameter, so only a real value replaces the premium
        // default.
        pageContext.getOut();
        IfTag ifTag = (IfTag) ifTagPool.get(IfTag.class);
        ifTag.setPageContext(pageContext);
        ifTag.setParent(null);
        ifTag.setTest(((Boolean) PageContextImpl.evaluateExpression("${!empty param.edition}", Boolean.class, pageContext, null)).booleanValue());
        int evalBody = ifTag.doStartTag();
        if (evalBody != Tag.SKIP_BODY) {
            do {
                if (setEditionFromParam(ifTag, pageContext)) return true;
                int evalDoAfterBody = ifTag.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
            } while (true);
        }
        if (ifTag.doEndTag() == Tag.SKIP_PAGE) {
            ifTagPool.reuse(ifTag);
            return true;
        }
        ifTagPool.reuse(ifTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setEditionFromParam(JspTag parent, PageContext pageContext) throws Throwable {
        // Any non-empty value is accepted as is; ?edition=trial stores trial, and unless the
        // configuration overrides it none of isPremium, isBasic or isCompendio becomes true.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent((Tag) parent);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${param.edition}", Object.class, pageContext, null));
        setTag.setVar("edition");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean ifBasicEdition(PageContext pageContext) throws Throwable {
        // Configuration beats the parameter: this check runs after ifEditionParam and overwrites
        // edition whenever the configured edition name is basic.
        pageContext.getOut();
        IfTag ifTag = (IfTag) ifTagPool.get(IfTag.class);
        ifTag.setPageContext(pageContext);
        ifTag.setParent(null);
        ifTag.setTest(((Boolean) PageContextImpl.evaluateExpression("${applicationScope.databaseContext.applicationConfig.edition.name == 'basic'}", Boolean.class, pageContext, null)).booleanValue());
        int evalBody = ifTag.doStartTag();
        if (evalBody != Tag.SKIP_BODY) {
            do {
                if (setBasicEdition(ifTag, pageContext)) return true;
                int evalDoAfterBody = ifTag.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
            } while (true);
        }
        if (ifTag.doEndTag() == Tag.SKIP_PAGE) {
            ifTagPool.reuse(ifTag);
            return true;
        }
        ifTagPool.reuse(ifTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setBasicEdition(JspTag parent, PageContext pageContext) throws Throwable {
        // Fixed value basic; later steps also produce basic from a junior configuration, so
        // isBasic covers both cases.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent((Tag) parent);
        setTag.setScope("request");
        setTag.setValue("basic");
        setTag.setVar("edition");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean ifJuniorEdition(PageContext pageContext) throws Throwable {
        // Checked after the basic test; the three configured names are exclusive, so at most one
        // of these ifs can fire per request.
        pageContext.getOut();
        IfTag ifTag = (IfTag) ifTagPool.get(IfTag.class);
        ifTag.setPageContext(pageContext);
        ifTag.setParent(null);
        ifTag.setTest(((Boolean) PageContextImpl.evaluateExpression("${applicationScope.databaseContext.applicationConfig.edition.name == 'junior'}", Boolean.class, pageContext, null)).booleanValue());
        int evalBody = ifTag.doStartTag();
        if (evalBody != Tag.SKIP_BODY) {
            do {
                if (setJuniorEdition(ifTag, pageContext)) return true;
                int evalDoAfterBody = ifTag.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
            } while (true);
        }
        if (ifTag.doEndTag() == Tag.SKIP_PAGE) {
            ifTagPool.reuse(ifTag);
            return true;
        }
        ifTagPool.reuse(ifTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setJuniorEdition(JspTag parent, PageContext pageContext) throws Throwable {
        // A junior value set here survives the theme and image lookups but is rewritten to basic
        // by ifJuniorToPseudoJunior later in the chain.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent((Tag) parent);
        setTag.setScope("request");
        setTag.setValue("junior");
        setTag.setVar("edition");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean ifCompendioEdition(PageContext pageContext) throws Throwable {
        // Last of the configuration overrides; a configured name other than basic, junior or
        // compendio leaves the edition from the default or parameter.
        pageContext.getOut();
        IfTag ifTag = (IfTag) ifTagPool.get(IfTag.class);
        ifTag.setPageContext(pageContext);
        ifTag.setParent(null);
        ifTag.setTest(((Boolean) PageContextImpl.evaluateExpression("${applicationScope.databaseContext.applicationConfig.edition.name == 'compendio'}", Boolean.class, pageContext, null)).booleanValue());
        int evalBody = ifTag.doStartTag();
        if (evalBody != Tag.SKIP_BODY) {
            do {
                if (setCompendioEdition(ifTag, pageContext)) return true;
                int evalDoAfterBody = ifTag.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
            } while (true);
        }
        if (ifTag.doEndTag() == Tag.SKIP_PAGE) {
            ifTagPool.reuse(ifTag);
            return true;
        }
        ifTagPool.reuse(ifTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setCompendioEdition(JspTag parent, PageContext pageContext) throws Throwable {
        // Fixed value compendio, later tested by setIsCompendio and the feature flags that list
        // compendio.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent((Tag) parent);
        setTag.setScope("request");
        setTag.setValue("compendio");
        setTag.setVar("edition");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean ifThemeConfigured(PageContext pageContext) throws Throwable {
        // Without a configured theme no theme attribute is stored, and the image lookup in
        // _jspService starts with a null theme.
        pageContext.getOut();
        IfTag ifTag = (IfTag) ifTagPool.get(IfTag.class);
        ifTag.setPageContext(pageContext);
        ifTag.setParent(null);
        ifTag.setTest(((Boolean) PageContextImpl.evaluateExpression("${applicationScope.databaseContext.localConfig.theme != null}", Boolean.class, pageContext, null)).booleanValue());
        int evalBody = ifTag.doStartTag();
        if (evalBody != Tag.SKIP_BODY) {
            do {
                if (setTheme(ifTag, pageContext)) return true;
                int evalDoAfterBody = ifTag.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
            } while (true);
        }
        if (ifTag.doEndTag() == Tag.SKIP_PAGE) {
            ifTagPool.reuse(ifTag);
            return true;
        }
        ifTagPool.reuse(ifTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setTheme(JspTag parent, PageContext pageContext) throws Throwable {
        // Lowercases the configured theme so the folder lookups use lower-case names; a configured
        // Blue becomes blue.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent((Tag) parent);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${fn:toLowerCase(applicationScope.databaseContext.localConfig.theme)}", Object.class, pageContext, toLowerCaseFunctionMapper));
        setTag.setVar("theme");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setIsJunior(PageContext pageContext) throws Throwable {
        // Evaluated while edition can still be junior, so this is the only step where a junior
        // configuration makes isJunior true.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${edition == 'junior'}", Object.class, pageContext, null));
        setTag.setVar("isJunior");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setApplyJuniorStyles(PageContext pageContext) throws Throwable {
        // Copies isJunior before it is recomputed, so applyJuniorStyles stays true for a junior
        // configuration even after edition becomes basic.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${isJunior}", Object.class, pageContext, null));
        setTag.setVar("applyJuniorStyles");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setIsPseudoJuniorDefault(PageContext pageContext) throws Throwable {
        // Stores Boolean false so isPseudoJunior is defined for skinChoser even when the junior
        // branch below does not run.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${false}", Object.class, pageContext, null));
        setTag.setVar("isPseudoJunior");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean ifJuniorToPseudoJunior(PageContext pageContext) throws Throwable {
        // Turns a junior edition into basic and flags isPseudoJunior; both children run in order
        // inside the same if body.
        pageContext.getOut();
        IfTag ifTag = (IfTag) ifTagPool.get(IfTag.class);
        ifTag.setPageContext(pageContext);
        ifTag.setParent(null);
        ifTag.setTest(((Boolean) PageContextImpl.evaluateExpression("${edition == 'junior'}", Boolean.class, pageContext, null)).booleanValue());
        int evalBody = ifTag.doStartTag();
        if (evalBody != Tag.SKIP_BODY) {
            do {
                if (setPseudoJuniorEdition(ifTag, pageContext)) return true;
                if (setIsPseudoJunior(ifTag, pageContext)) return true;
                int evalDoAfterBody = ifTag.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
            } while (true);
        }
        if (ifTag.doEndTag() == Tag.SKIP_PAGE) {
            ifTagPool.reuse(ifTag);
            return true;
        }
        ifTagPool.reuse(ifTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setPseudoJuniorEdition(JspTag parent, PageContext pageContext) throws Throwable {
        // Rewrites edition to basic; every flag computed after this step sees basic for a junior
        // configuration.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent((Tag) parent);
        setTag.setScope("request");
        setTag.setValue("basic");
        setTag.setVar("edition");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setIsPseudoJunior(JspTag parent, PageContext pageContext) throws Throwable {
        // Marks the rewritten case so skinChoser can still recognise it after isJunior is
        // recomputed.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent((Tag) parent);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${true}", Object.class, pageContext, null));
        setTag.setVar("isPseudoJunior");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean resetIsJunior(PageContext pageContext) throws Throwable {
        // Same expression as setIsJunior, but edition was rewritten just before, so a junior
        // configuration now stores false; skinChoser, the setup flags and the login flags
        // therefore read false in that case.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${edition == 'junior'}", Object.class, pageContext, null));
        setTag.setVar("isJunior");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setIsPremium(PageContext pageContext) throws Throwable {
        // Plain string comparison: premium from the default or from the parameter gives true, any
        // other edition gives false.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${edition == 'premium'}", Object.class, pageContext, null));
        setTag.setVar("isPremium");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setIsBasic(PageContext pageContext) throws Throwable {
        // True for a configured basic edition and also for a junior one, since that was rewritten
        // to basic before this step.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${edition == 'basic'}", Object.class, pageContext, null));
        setTag.setVar("isBasic");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setIsJuniorAdmin(PageContext pageContext) throws Throwable {
        // Compares edition with junior after the rewrite, so with the current call order this
        // stores false; it also reads isAdmin, which must already be set.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${edition == 'junior' and isAdmin}", Object.class, pageContext, null));
        setTag.setVar("isJuniorAdmin");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setIsJuniorStudent(PageContext pageContext) throws Throwable {
        // Same comparison with the admin flag negated; it shares the same order dependency on the
        // edition rewrite and on isAdmin.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${edition == 'junior' and !isAdmin}", Object.class, pageContext, null));
        setTag.setVar("isJuniorStudent");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setIsCompendio(PageContext pageContext) throws Throwable {
        // Unaffected by the junior rewrite; only a compendio edition from the parameter or
        // configuration makes it true.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${edition == 'compendio'}", Object.class, pageContext, null));
        setTag.setVar("isCompendio");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setLibraryEnabledDefault(PageContext pageContext) throws Throwable {
        // Default is the string true; only premium non-admin users replace it with the application
        // option, and restrictLibraryEnabled narrows it afterwards.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue("true");
        setTag.setVar("libraryEnabled");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean ifPremiumUser(PageContext pageContext) throws Throwable {
        // Example: a premium edition with a non-admin or anonymous user lets the application
        // option decide; a premium admin keeps the true default.
        pageContext.getOut();
        IfTag ifTag = (IfTag) ifTagPool.get(IfTag.class);
        ifTag.setPageContext(pageContext);
        ifTag.setParent(null);
        ifTag.setTest(((Boolean) PageContextImpl.evaluateExpression("${isPremium and !isAdmin}", Boolean.class, pageContext, null)).booleanValue());
        int evalBody = ifTag.doStartTag();
        if (evalBody != Tag.SKIP_BODY) {
            do {
                if (setLibraryEnabledFromOptions(ifTag, pageContext)) return true;
                int evalDoAfterBody = ifTag.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
            } while (true);
        }
        if (ifTag.doEndTag() == Tag.SKIP_PAGE) {
            ifTagPool.reuse(ifTag);
            return true;
        }
        ifTagPool.reuse(ifTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setLibraryEnabledFromOptions(JspTag parent, PageContext pageContext) throws Throwable {
        // If the option evaluates to null, c:set removes the attribute, and later EL reads the
        // missing libraryEnabled as false.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent((Tag) parent);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${applicationScope.databaseContext.applicationOptionDao.applicationOption.allowSeeLibrary}", Object.class, pageContext, null));
        setTag.setVar("libraryEnabled");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setManageModeAvailable(PageContext pageContext) throws Throwable {
        // Computed from isPremium and isAdmin, but resetManageModeAvailable runs directly after
        // and overwrites it, so this value is never read.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${isPremium and isAdmin}", Object.class, pageContext, null));
        setTag.setVar("manageModeAvailable");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean resetManageModeAvailable(PageContext pageContext) throws Throwable {
        // Stores Boolean false on every request; setAdminLibraryPrefs copies it, and
        // setAdminPhases reduces to manageMode alone.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${false}", Object.class, pageContext, null));
        setTag.setVar("manageModeAvailable");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setManageMode(PageContext pageContext) throws Throwable {
        // Copies isJuniorAdmin; the result drives adminModeClass, userLibraryPrefs, adminPhases
        // and allowNotAdminPhases.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${isJuniorAdmin}", Object.class, pageContext, null));
        setTag.setVar("manageMode");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setRteInputEnabled(PageContext pageContext) throws Throwable {
        // Example: premium gives true, basic gives false, because only premium, junior admin and
        // compendio are listed.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${isPremium || isJuniorAdmin || isCompendio}", Object.class, pageContext, null));
        setTag.setVar("rteInputEnabled");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setMediaInputEnabled(PageContext pageContext) throws Throwable {
        // Same condition as rteInputEnabled, so the two flags always hold the same value.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${isPremium || isJuniorAdmin || isCompendio}", Object.class, pageContext, null));
        setTag.setVar("mediaInputEnabled");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setSwitchInputEnabled(PageContext pageContext) throws Throwable {
        // Adds basic to the rich-text list: true for premium, basic and compendio, false for an
        // edition string from the parameter that matches none of them.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${isPremium || isBasic || isJuniorAdmin || isCompendio}", Object.class, pageContext, null));
        setTag.setVar("switchInputEnabled");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setPhasesInputEnabled(PageContext pageContext) throws Throwable {
        // Same four-way condition as switchInputEnabled, so the two flags always agree.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${isPremium || isBasic || isJuniorAdmin || isCompendio}", Object.class, pageContext, null));
        setTag.setVar("phasesInputEnabled");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setImportInputEnabled(PageContext pageContext) throws Throwable {
        // Third flag with the same four-way condition; changing one of these three does not change
        // the others.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${isPremium || isBasic || isJuniorAdmin || isCompendio}", Object.class, pageContext, null));
        setTag.setVar("importInputEnabled");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setAddDeletePhasesEnabled(PageContext pageContext) throws Throwable {
        // Excludes basic but includes junior student; a basic edition, including a rewritten
        // junior one, gives false.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${isPremium || isJuniorAdmin || isJuniorStudent || isCompendio}", Object.class, pageContext, null));
        setTag.setVar("addDeletePhasesEnabled");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setBackupRestoreAllEnabled(PageContext pageContext) throws Throwable {
        // Unlike several lists above, compendio is not included, so compendio gives false here
        // while premium gives true.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${isPremium || isJuniorAdmin || isJuniorStudent}", Object.class, pageContext, null));
        setTag.setVar("backupRestoreAllEnabled");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setReportsEnabled(PageContext pageContext) throws Throwable {
        // Controls whether ifReportsEnabled renders the report screen; basic gives false, premium
        // and compendio give true.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${isPremium || isJuniorAdmin || isCompendio}", Object.class, pageContext, null));
        setTag.setVar("reportsEnabled");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setAdminSettingsEnabled(PageContext pageContext) throws Throwable {
        // Same three-way condition as backupRestoreAllEnabled, so compendio and basic both give
        // false.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${isPremium || isJuniorAdmin || isJuniorStudent}", Object.class, pageContext, null));
        setTag.setVar("adminSettingsEnabled");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setPasswordEnabled(PageContext pageContext) throws Throwable {
        // Shares the condition of adminSettingsEnabled; the two flags are computed independently
        // but always agree.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${isPremium || isJuniorAdmin || isJuniorStudent}", Object.class, pageContext, null));
        setTag.setVar("passwordEnabled");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setUsersAmountLimitationEnabled(PageContext pageContext) throws Throwable {
        // Same list as addDeletePhasesEnabled, so basic gives false and compendio gives true.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${isPremium || isJuniorAdmin || isJuniorStudent || isCompendio}", Object.class, pageContext, null));
        setTag.setVar("usersAmountLimitationEnabled");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setAddUserEnabled(PageContext pageContext) throws Throwable {
        // Negates isCompendio, so every edition other than compendio, including an unknown one
        // from the parameter, gives true.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${!isCompendio}", Object.class, pageContext, null));
        setTag.setVar("addUserEnabled");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setExtrasEnabled(PageContext pageContext) throws Throwable {
        // Negates isJuniorStudent, which is false after the junior rewrite, so this step stores
        // true.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${!isJuniorStudent}", Object.class, pageContext, null));
        setTag.setVar("extrasEnabled");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setSubjectsColumns(PageContext pageContext) throws Throwable {
        // Same four-way condition as switchInputEnabled; an edition string matching none of the
        // four gives false.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${isPremium || isBasic || isJuniorAdmin || isCompendio}", Object.class, pageContext, null));
        setTag.setVar("subjectsColumns");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setSubjectsRows(PageContext pageContext) throws Throwable {
        // Mirrors isJuniorStudent, so with junior rewritten to basic this stores false.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${isJuniorStudent}", Object.class, pageContext, null));
        setTag.setVar("subjectsRows");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setSpecialPracticeCommand(PageContext pageContext) throws Throwable {
        // True only for premium and basic; compendio gives false here although it enables most
        // input features.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${isPremium || isBasic}", Object.class, pageContext, null));
        setTag.setVar("specialPracticeCommand");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean restrictLibraryEnabled(PageContext pageContext) throws Throwable {
        // Reads the libraryEnabled value set earlier and writes the narrowed result back under the
        // same name, so it must follow ifPremiumUser and setIsJuniorStudent; a default string true
        // is coerced by EL and the result is stored as a Boolean.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${libraryEnabled and !isJuniorStudent}", Object.class, pageContext, null));
        setTag.setVar("libraryEnabled");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setLibraryPrefs(PageContext pageContext) throws Throwable {
        // Example: basic edition with libraryEnabled true gives true; premium with allowSeeLibrary
        // false gives false because libraryEnabled is false.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${(isPremium || isBasic || isCompendio) and libraryEnabled}", Object.class, pageContext, null));
        setTag.setVar("libraryPrefs");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setAdminLibraryPrefs(PageContext pageContext) throws Throwable {
        // Copies manageModeAvailable, which resetManageModeAvailable fixed to false.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${manageModeAvailable}", Object.class, pageContext, null));
        setTag.setVar("adminLibraryPrefs");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setUserLibraryPrefs(PageContext pageContext) throws Throwable {
        // True whenever manageMode is false, which is the case for every non-junior-admin request.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${!manageMode}", Object.class, pageContext, null));
        setTag.setVar("userLibraryPrefs");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setAdminPhases(PageContext pageContext) throws Throwable {
        // With manageModeAvailable fixed to false, this equals manageMode.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${manageMode || manageModeAvailable}", Object.class, pageContext, null));
        setTag.setVar("adminPhases");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setAllowNotAdminPhases(PageContext pageContext) throws Throwable {
        // Exact complement of manageMode, stored as its own attribute for the tags that read it.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${!manageMode}", Object.class, pageContext, null));
        setTag.setVar("allowNotAdminPhases");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setActivationTab(PageContext pageContext) throws Throwable {
        // One of three flags with the same negated condition; each is true unless isJuniorStudent
        // is true.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${!isJuniorStudent}", Object.class, pageContext, null));
        setTag.setVar("activationTab");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setPracticeConfig(PageContext pageContext) throws Throwable {
        // Same negated condition as activationTab, stored under its own key.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${!isJuniorStudent}", Object.class, pageContext, null));
        setTag.setVar("practiceConfig");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setPracticeSettings(PageContext pageContext) throws Throwable {
        // Third copy of the negated isJuniorStudent condition.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${!isJuniorStudent}", Object.class, pageContext, null));
        setTag.setVar("practiceSettings");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean ifManageMode(PageContext pageContext) throws Throwable {
        // Runs before the container div is written, because that div's class reads adminModeClass.
        pageContext.getOut();
        IfTag ifTag = (IfTag) ifTagPool.get(IfTag.class);
        ifTag.setPageContext(pageContext);
        ifTag.setParent(null);
        ifTag.setTest(((Boolean) PageContextImpl.evaluateExpression("${manageMode}", Boolean.class, pageContext, null)).booleanValue());
        int evalBody = ifTag.doStartTag();
        if (evalBody != Tag.SKIP_BODY) {
            do {
                if (setAdminModeClass(ifTag, pageContext)) return true;
                int evalDoAfterBody = ifTag.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
            } while (true);
        }
        if (ifTag.doEndTag() == Tag.SKIP_PAGE) {
            ifTagPool.reuse(ifTag);
            return true;
        }
        ifTagPool.reuse(ifTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setAdminModeClass(JspTag parent, PageContext pageContext) throws Throwable {
        // Only set inside the manage-mode branch; otherwise the attribute stays unset and adds
        // nothing to the class attribute.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent((Tag) parent);
        setTag.setScope("request");
        setTag.setValue("admin-mode");
        setTag.setVar("adminModeClass");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setSkinChoser(PageContext pageContext) throws Throwable {
        // isPseudoJunior restores the junior case lost when isJunior was recomputed: a junior
        // configuration gives true here through isPseudoJunior.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${isPremium || isJunior || isPseudoJunior}", Object.class, pageContext, null));
        setTag.setVar("skinChoser");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setDeleteSelf(PageContext pageContext) throws Throwable {
        // Same negated compendio test as addUserEnabled, stored under its own key.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${!isCompendio}", Object.class, pageContext, null));
        setTag.setVar("deleteSelf");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setSetupAdminExplanation(PageContext pageContext) throws Throwable {
        // Reads the recomputed isJunior, so a junior configuration, now basic, gives false here.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${isJunior}", Object.class, pageContext, null));
        setTag.setVar("setupAdminExplanation");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setSetupCreateUserPassword(PageContext pageContext) throws Throwable {
        // Same isJunior copy as setupAdminExplanation, stored under its own key.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${isJunior}", Object.class, pageContext, null));
        setTag.setVar("setupCreateUserPassword");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setLoginExpandCreateStudent(PageContext pageContext) throws Throwable {
        // Needs both isJunior and exactly one stored user; userCount 1 with isJunior true gives
        // true, any other count gives false.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${isJunior and userCount == 1}", Object.class, pageContext, null));
        setTag.setVar("loginExpandCreateStudent");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean setLoginCreateUserPassword(PageContext pageContext) throws Throwable {
        // Negation of isJunior, which after the recomputation is true for every request whose
        // edition is not junior.
        pageContext.getOut();
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setScope("request");
        setTag.setValue(PageContextImpl.evaluateExpression("${!isJunior}", Object.class, pageContext, null));
        setTag.setVar("loginCreateUserPassword");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            return true;
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Builds a fresh simple tag each call, as simple tags are not reused, injects resources when
     * an injector exists, sets fullVersion to true and runs it. Always returns false; a
     * SkipPageException from doTag reaches the catch block in _jspService instead. The class is
     * fully qualified because the simple name HeadTag already refers to another import.
     */
    private boolean renderCommonHeadTag(PageContext pageContext) throws Throwable {
        pageContext.getOut();
        app.view.fragments.HeadTag commonHeadTag = new app.view.fragments.HeadTag();
        if (resourceInjector != null) resourceInjector.inject(commonHeadTag);
        commonHeadTag.setJspContext(pageContext);
        commonHeadTag.setFullVersion(new Boolean(true));
        commonHeadTag.doTag();
        return false;
    }

    /**
     * Runs LoadingUnobtrusiveTag with flag true as the first content of the container div; like
     * every render helper it always returns false.
     */
    private boolean renderHeaderTag(PageContext pageContext) throws Throwable {
        pageContext.getOut();
        LoadingUnobtrusiveTag headerTag = new LoadingUnobtrusiveTag();
        if (resourceInjector != null) resourceInjector.inject(headerTag);
        headerTag.setJspContext(pageContext);
        headerTag.setFlag(new Boolean(true));
        headerTag.doTag();
        return false;
    }

    /**
     * Runs MainNavigationTag right after the previous tag and before the content div opens.
     */
    private boolean renderScreenHeaderTag(PageContext pageContext) throws Throwable {
        pageContext.getOut();
        MainNavigationTag screenHeaderTag = new MainNavigationTag();
        if (resourceInjector != null) resourceInjector.inject(screenHeaderTag);
        screenHeaderTag.setJspContext(pageContext);
        screenHeaderTag.doTag();
        return false;
    }

    /**
     * First tag inside the content div; MenuTag gets only the page context.
     */
    private boolean renderMenuTag(PageContext pageContext) throws Throwable {
        pageContext.getOut();
        MenuTag menuTag = new MenuTag();
        if (resourceInjector != null) resourceInjector.inject(menuTag);
        menuTag.setJspContext(pageContext);
        menuTag.doTag();
        return false;
    }

    /**
     * Uses the imported HeadTag, not the fully qualified one rendered before the body, and writes
     * its output inside the content div.
     */
    private boolean renderHeadTag(PageContext pageContext) throws Throwable {
        pageContext.getOut();
        HeadTag headTag = new HeadTag();
        if (resourceInjector != null) resourceInjector.inject(headTag);
        headTag.setJspContext(pageContext);
        headTag.doTag();
        return false;
    }

    /**
     * FooterTag renders before the optional library and report panels, which still sit inside the
     * same content div.
     */
    private boolean renderFooterTag(PageContext pageContext) throws Throwable {
        pageContext.getOut();
        FooterTag footerTag = new FooterTag();
        if (resourceInjector != null) resourceInjector.inject(footerTag);
        footerTag.setJspContext(pageContext);
        footerTag.doTag();
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean ifLibraryEnabled(PageContext pageContext) throws Throwable {
        // Reads the final libraryEnabled after restrictLibraryEnabled; a missing attribute
        // evaluates false and the panel is skipped.
        pageContext.getOut();
        IfTag ifTag = (IfTag) ifTagPool.get(IfTag.class);
        ifTag.setPageContext(pageContext);
        ifTag.setParent(null);
        ifTag.setTest(((Boolean) PageContextImpl.evaluateExpression("${libraryEnabled}", Boolean.class, pageContext, null)).booleanValue());
        int evalBody = ifTag.doStartTag();
        if (evalBody != Tag.SKIP_BODY) {
            do {
                if (renderLibraryPanelTag(ifTag, pageContext)) return true;
                int evalDoAfterBody = ifTag.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
            } while (true);
        }
        if (ifTag.doEndTag() == Tag.SKIP_PAGE) {
            ifTagPool.reuse(ifTag);
            return true;
        }
        ifTagPool.reuse(ifTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean renderLibraryPanelTag(JspTag parent, PageContext pageContext) throws Throwable {
        // The enclosing if tag is set as parent so the simple tag can reach it through getParent;
        // otherwise it follows the same steps as the top-level render helpers.
        pageContext.getOut();
        LibraryPanelTag libraryPanelTag = new LibraryPanelTag();
        if (resourceInjector != null) resourceInjector.inject(libraryPanelTag);
        libraryPanelTag.setJspContext(pageContext);
        libraryPanelTag.setParent(parent);
        libraryPanelTag.doTag();
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean ifReportsEnabled(PageContext pageContext) throws Throwable {
        // Guards the report screen with reportsEnabled, which is false for basic and true for
        // premium and compendio.
        pageContext.getOut();
        IfTag ifTag = (IfTag) ifTagPool.get(IfTag.class);
        ifTag.setPageContext(pageContext);
        ifTag.setParent(null);
        ifTag.setTest(((Boolean) PageContextImpl.evaluateExpression("${reportsEnabled}", Boolean.class, pageContext, null)).booleanValue());
        int evalBody = ifTag.doStartTag();
        if (evalBody != Tag.SKIP_BODY) {
            do {
                if (renderReportsPanelTag(ifTag, pageContext)) return true;
                int evalDoAfterBody = ifTag.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
            } while (true);
        }
        if (ifTag.doEndTag() == Tag.SKIP_PAGE) {
            ifTagPool.reuse(ifTag);
            return true;
        }
        ifTagPool.reuse(ifTag);
        return false;
    }

    /**
     * Tag handler method
     * @return boolean true if tag handler requests jsp service to return immediately, false otherwise
     */
    private boolean renderReportsPanelTag(JspTag parent, PageContext pageContext) throws Throwable {
        // Same nested pattern as the library panel: the if tag becomes the parent of the
        // ReportScreenTag.
        pageContext.getOut();
        ReportScreenTag reportsPanelTag = new ReportScreenTag();
        if (resourceInjector != null) resourceInjector.inject(reportsPanelTag);
        reportsPanelTag.setJspContext(pageContext);
        reportsPanelTag.setParent(parent);
        reportsPanelTag.doTag();
        return false;
    }

    /**
     * Renders after the content div closes but inside the container div.
     */
    private boolean renderPageTailTag(PageContext pageContext) throws Throwable {
        pageContext.getOut();
        PageTailTag pageTailTag = new PageTailTag();
        if (resourceInjector != null) resourceInjector.inject(pageTailTag);
        pageTailTag.setJspContext(pageContext);
        pageTailTag.doTag();
        return false;
    }

    /**
     * Runs ErrorTag as the first element of the overlay div.
     */
    private boolean renderExpandTag(PageContext pageContext) throws Throwable {
        pageContext.getOut();
        ErrorTag expandTag = new ErrorTag();
        if (resourceInjector != null) resourceInjector.inject(expandTag);
        expandTag.setJspContext(pageContext);
        expandTag.doTag();
        return false;
    }

    /**
     * Runs InfoTag next in the overlay; no attributes besides the page context are set.
     */
    private boolean renderClosableTag(PageContext pageContext) throws Throwable {
        pageContext.getOut();
        InfoTag closableTag = new InfoTag();
        if (resourceInjector != null) resourceInjector.inject(closableTag);
        closableTag.setJspContext(pageContext);
        closableTag.doTag();
        return false;
    }

    /**
     * Runs AlertTag in the overlay, after the info tag.
     */
    private boolean renderAlertDialogTag(PageContext pageContext) throws Throwable {
        pageContext.getOut();
        AlertTag alertDialogTag = new AlertTag();
        if (resourceInjector != null) resourceInjector.inject(alertDialogTag);
        alertDialogTag.setJspContext(pageContext);
        alertDialogTag.doTag();
        return false;
    }

    /**
     * Runs ProgressTag in the overlay.
     */
    private boolean renderProgressTag(PageContext pageContext) throws Throwable {
        pageContext.getOut();
        ProgressTag progressTag = new ProgressTag();
        if (resourceInjector != null) resourceInjector.inject(progressTag);
        progressTag.setJspContext(pageContext);
        progressTag.doTag();
        return false;
    }

    /**
     * Runs ConfirmTag in the overlay.
     */
    private boolean renderConfirmDialogTag(PageContext pageContext) throws Throwable {
        pageContext.getOut();
        ConfirmTag confirmDialogTag = new ConfirmTag();
        if (resourceInjector != null) resourceInjector.inject(confirmDialogTag);
        confirmDialogTag.setJspContext(pageContext);
        confirmDialogTag.doTag();
        return false;
    }

    /**
     * Runs LoadingTag with flag false, unlike the container's unobtrusive loading tag, which
     * receives true.
     */
    private boolean renderBannerTag(PageContext pageContext) throws Throwable {
        pageContext.getOut();
        LoadingTag bannerTag = new LoadingTag();
        if (resourceInjector != null) resourceInjector.inject(bannerTag);
        bannerTag.setJspContext(pageContext);
        bannerTag.setFlag(new Boolean(false));
        bannerTag.doTag();
        return false;
    }

    /**
     * Runs SidebarTag in the overlay.
     */
    private boolean renderSidebarTag(PageContext pageContext) throws Throwable {
        pageContext.getOut();
        SidebarTag sidebarTag = new SidebarTag();
        if (resourceInjector != null) resourceInjector.inject(sidebarTag);
        sidebarTag.setJspContext(pageContext);
        sidebarTag.doTag();
        return false;
    }

    /**
     * Runs SettingsPanelTag with fullVersion true, the same attribute value the first head tag
     * receives.
     */
    private boolean renderSettingsDialogTag(PageContext pageContext) throws Throwable {
        pageContext.getOut();
        SettingsPanelTag settingsDialogTag = new SettingsPanelTag();
        if (resourceInjector != null) resourceInjector.inject(settingsDialogTag);
        settingsDialogTag.setJspContext(pageContext);
        settingsDialogTag.setFullVersion(new Boolean(true));
        settingsDialogTag.doTag();
        return false;
    }

    /**
     * Runs DialogFrameTag in the overlay.
     */
    private boolean renderDialogFrameTag(PageContext pageContext) throws Throwable {
        pageContext.getOut();
        DialogFrameTag dialogFrameTag = new DialogFrameTag();
        if (resourceInjector != null) resourceInjector.inject(dialogFrameTag);
        dialogFrameTag.setJspContext(pageContext);
        dialogFrameTag.doTag();
        return false;
    }

    /**
     * Runs EditMultipleDialogTag in the overlay.
     */
    private boolean renderEditMultipleDialogTag(PageContext pageContext) throws Throwable {
        pageContext.getOut();
        EditMultipleDialogTag editMultipleDialogTag = new EditMultipleDialogTag();
        if (resourceInjector != null) resourceInjector.inject(editMultipleDialogTag);
        editMultipleDialogTag.setJspContext(pageContext);
        editMultipleDialogTag.doTag();
        return false;
    }

    /**
     * Uses the imported AboutTag; a second class with the same simple name is rendered later under
     * its full name.
     */
    private boolean renderAboutTag(PageContext pageContext) throws Throwable {
        pageContext.getOut();
        AboutTag aboutTag = new AboutTag();
        if (resourceInjector != null) resourceInjector.inject(aboutTag);
        aboutTag.setJspContext(pageContext);
        aboutTag.doTag();
        return false;
    }

    /**
     * Runs MigrationPanelTag in the overlay.
     */
    private boolean renderReleaseTag(PageContext pageContext) throws Throwable {
        pageContext.getOut();
        MigrationPanelTag releaseTag = new MigrationPanelTag();
        if (resourceInjector != null) resourceInjector.inject(releaseTag);
        releaseTag.setJspContext(pageContext);
        releaseTag.doTag();
        return false;
    }

    /**
     * Runs HelpTag in the overlay.
     */
    private boolean renderHelpTag(PageContext pageContext) throws Throwable {
        pageContext.getOut();
        HelpTag helpTag = new HelpTag();
        if (resourceInjector != null) resourceInjector.inject(helpTag);
        helpTag.setJspContext(pageContext);
        helpTag.doTag();
        return false;
    }

    /**
     * Runs InputAidDialogTag in the overlay.
     */
    private boolean renderInputAidDialogTag(PageContext pageContext) throws Throwable {
        pageContext.getOut();
        InputAidDialogTag inputAidDialogTag = new InputAidDialogTag();
        if (resourceInjector != null) resourceInjector.inject(inputAidDialogTag);
        inputAidDialogTag.setJspContext(pageContext);
        inputAidDialogTag.doTag();
        return false;
    }

    /**
     * Runs ImportPanelTag in the overlay.
     */
    private boolean renderImportPanelTag(PageContext pageContext) throws Throwable {
        pageContext.getOut();
        ImportPanelTag importPanelTag = new ImportPanelTag();
        if (resourceInjector != null) resourceInjector.inject(importPanelTag);
        importPanelTag.setJspContext(pageContext);
        importPanelTag.doTag();
        return false;
    }

    /**
     * Runs DialogTag in the overlay.
     */
    private boolean renderDialogTag(PageContext pageContext) throws Throwable {
        pageContext.getOut();
        DialogTag dialogTag = new DialogTag();
        if (resourceInjector != null) resourceInjector.inject(dialogTag);
        dialogTag.setJspContext(pageContext);
        dialogTag.doTag();
        return false;
    }

    /**
     * Runs ManualPracticeSessionDialogTag in the overlay.
     */
    private boolean renderManualPracticeSessionDialogTag(PageContext pageContext) throws Throwable {
        pageContext.getOut();
        ManualPracticeSessionDialogTag manualPracticeSessionDialogTag = new ManualPracticeSessionDialogTag();
        if (resourceInjector != null) resourceInjector.inject(manualPracticeSessionDialogTag);
        manualPracticeSessionDialogTag.setJspContext(pageContext);
        manualPracticeSessionDialogTag.doTag();
        return false;
    }

    /**
     * Runs ExportDialog in the overlay, followed directly by the PDF export dialog.
     */
    private boolean renderExportDialog(PageContext pageContext) throws Throwable {
        pageContext.getOut();
        ExportDialog exportDialog = new ExportDialog();
        if (resourceInjector != null) resourceInjector.inject(exportDialog);
        exportDialog.setJspContext(pageContext);
        exportDialog.doTag();
        return false;
    }

    /**
     * Runs PdfExportDialog in the overlay.
     */
    private boolean renderPdfExportDialog(PageContext pageContext) throws Throwable {
        pageContext.getOut();
        PdfExportDialog pdfExportDialog = new PdfExportDialog();
        if (resourceInjector != null) resourceInjector.inject(pdfExportDialog);
        pdfExportDialog.setJspContext(pageContext);
        pdfExportDialog.doTag();
        return false;
    }

    /**
     * Runs ScreenTag in the overlay.
     */
    private boolean renderScreenTag(PageContext pageContext) throws Throwable {
        pageContext.getOut();
        ScreenTag screenTag = new ScreenTag();
        if (resourceInjector != null) resourceInjector.inject(screenTag);
        screenTag.setJspContext(pageContext);
        screenTag.doTag();
        return false;
    }

    /**
     * Runs BannerHeaderTag in the overlay.
     */
    private boolean renderBannerHeaderTag(PageContext pageContext) throws Throwable {
        pageContext.getOut();
        BannerHeaderTag bannerHeaderTag = new BannerHeaderTag();
        if (resourceInjector != null) resourceInjector.inject(bannerHeaderTag);
        bannerHeaderTag.setJspContext(pageContext);
        bannerHeaderTag.doTag();
        return false;
    }

    /**
     * The dialog AboutTag is written with its full package name because the simple name AboutTag
     * already refers to the other imported class.
     */
    private boolean renderJavascriptsTag(PageContext pageContext) throws Throwable {
        pageContext.getOut();
        org.webapp.jsp.tag.web.dialog.AboutTag javascriptsTag = new org.webapp.jsp.tag.web.dialog.AboutTag();
        if (resourceInjector != null) resourceInjector.inject(javascriptsTag);
        javascriptsTag.setJspContext(pageContext);
        javascriptsTag.doTag();
        return false;
    }

    /**
     * Last tag inside the overlay div; the overlay closes right after it returns.
     */
    private boolean renderBackupReminderDialogTag(PageContext pageContext) throws Throwable {
        pageContext.getOut();
        BackupReminderDialogTag backupReminderDialogTag = new BackupReminderDialogTag();
        if (resourceInjector != null) resourceInjector.inject(backupReminderDialogTag);
        backupReminderDialogTag.setJspContext(pageContext);
        backupReminderDialogTag.doTag();
        return false;
    }

    /**
     * Runs TemplateTag after the overlay closes and before the scripts tag.
     */
    private boolean renderTemplateTag(PageContext pageContext) throws Throwable {
        pageContext.getOut();
        TemplateTag templateTag = new TemplateTag();
        if (resourceInjector != null) resourceInjector.inject(templateTag);
        templateTag.setJspContext(pageContext);
        templateTag.doTag();
        return false;
    }

    /**
     * Last tag before the body and html end tags are written, so its output follows all page
     * markup.
     */
    private boolean renderScriptsTag(PageContext pageContext) throws Throwable {
        pageContext.getOut();
        ScriptsTag scriptsTag = new ScriptsTag();
        if (resourceInjector != null) resourceInjector.inject(scriptsTag);
        scriptsTag.setJspContext(pageContext);
        scriptsTag.doTag();
        return false;
    }
}
