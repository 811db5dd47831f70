/*
 * Renders the login screen as an HTML page for each request. _jspService writes the doctype, then
 * runs a long fixed chain of helper methods that store request-scope variables: context path,
 * locale, admin flag, edition, theme, image paths and many feature flags. It then writes the body
 * by invoking tag handlers for the head, header, login form, dialogs, template and scripts. Later
 * helpers read, through EL, values that earlier ones stored, so the call order in _jspService
 * decides the result. Classic tags come from pools created in _jspInit and released in
 * _jspDestroy, while simple tags are created per call. Any helper that returns true stops the rest
 * of the page.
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

import app.view.fragments.HeadTag;
import org.project.web.view.jsp.tags.TemplateTag;
import org.webapp.jsp.tag.web.dialog.AboutTag;
import org.webapp.jsp.tag.web.dialog.ForgotPasswordTag;
import org.webapp.jsp.tag.web.dialog.LoadingTag;
import org.webapp.jsp.tag.web.dialog.LoadingUnobtrusiveTag;
import org.peldetra.settings.SettingsPanelTag;
import org.webapp.jsp.tag.web.dialog.generic.AlertTag;
import org.webapp.jsp.tag.web.dialog.generic.ConfirmTag;
import org.webapp.jsp.tag.web.dialog.generic.ErrorTag;
import org.webapp.jsp.tag.web.dialog.generic.InfoTag;
import org.peldetra.settings.HeaderTag;
import app.login.tags.JavascriptsTag;
import org.webapp.jsp.tag.web.screen.login.LoginTag;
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
 * Runs under the HttpJspBase life cycle: the container calls _jspInit once before any request,
 * _jspService for each request, and _jspDestroy when the page is taken out of service.
 * Implementing JspSourceDependent lets the container ask getDependants for the resource paths held
 * in _jspx_dependants. The pool fields belong to each instance, while the function maps, the
 * factory and the dependants list are static and shared.
 */
public final class login_html extends HttpJspBase
    implements JspSourceDependent {

    /**
     * Binds the EL prefix fn:length to the static Functions.length(Object) method. The map only
     * takes effect when it is passed to evaluateExpression, which happens solely in
     * _jspx_meth_c_set_12. Every other evaluation passes null, so an fn:length call added to
     * another expression needs this map passed there as well.
     */
    private static ProtectedFunctionMapper _jspx_fnmap_0 = ProtectedFunctionMapper.getMapForFunction("fn:length", Functions.class, "length", new Class[] {Object.class});
    /**
     * Binds fn:toLowerCase to Functions.toLowerCase(String). It is used only by the theme
     * expression in _jspx_meth_c_set_18, the one evaluation that receives this map.
     */
    private static ProtectedFunctionMapper _jspx_fnmap_1 = ProtectedFunctionMapper.getMapForFunction("fn:toLowerCase", Functions.class, "toLowerCase", new Class[] {String.class});

    /**
     * Shared factory that hands out a PageContext at the start of each request and takes it back
     * in the finally block of _jspService, so each acquire is paired with one release even when
     * the page fails.
     */
    private static final JspFactory _jspxFactory =
            JspFactory.getDefaultFactory();

    /**
     * Resource paths the page is built from, filled once when the class is loaded. The initial
     * capacity of 38 equals the number of add calls in the static block, so filling it never
     * triggers a resize; adding one more path only costs a single resize.
     */
    private static Vector _jspx_dependants;

    static {
        _jspx_dependants = new Vector(38);
        _jspx_dependants.add("/WEB-INF/jspf/release.jspxf");
        _jspx_dependants.add("/WEB-INF/tags/common/head.tagx");
        _jspx_dependants.add("/WEB-INF/tags/common/styles.tagx");
        _jspx_dependants.add("/WEB-INF/tags/dialog/loading-unobtrusive.tagx");
        _jspx_dependants.add("/WEB-INF/tags/screen/login/header.tagx");
        _jspx_dependants.add("/WEB-INF/tags/menu/help.tagx");
        _jspx_dependants.add("/WEB-INF/tags/component/menu-item.tagx");
        _jspx_dependants.add("/WEB-INF/tags/component/version.tagx");
        _jspx_dependants.add("/WEB-INF/tags/screen/login/login.tagx");
        _jspx_dependants.add("/WEB-INF/tags/screen/login/signin.tagx");
        _jspx_dependants.add("/WEB-INF/tags/component/sidebar.tagx");
        _jspx_dependants.add("/WEB-INF/tags/component/select-users.tagx");
        _jspx_dependants.add("/WEB-INF/tags/component/button.tagx");
        _jspx_dependants.add("/WEB-INF/tags/screen/login/register.tagx");
        _jspx_dependants.add("/WEB-INF/tags/component/register-user.tagx");
        _jspx_dependants.add("/WEB-INF/tags/screen/login/administration.tagx");
        _jspx_dependants.add("/WEB-INF/tags/dialog/loading.tagx");
        _jspx_dependants.add("/WEB-INF/tags/dialog/forgot-password.tagx");
        _jspx_dependants.add("/WEB-INF/tags/dialog/settings.tagx");
        _jspx_dependants.add("/WEB-INF/tags/dialog/settings/user.tagx");
        _jspx_dependants.add("/WEB-INF/tags/dialog/settings/practice.tagx");
        _jspx_dependants.add("/WEB-INF/tags/dialog/settings/spelling.tagx");
        _jspx_dependants.add("/WEB-INF/tags/dialog/settings/library.tagx");
        _jspx_dependants.add("/WEB-INF/tags/component/choose-panel.tagx");
        _jspx_dependants.add("/WEB-INF/tags/dialog/settings/phase.tagx");
        _jspx_dependants.add("/WEB-INF/tags/dialog/settings/general.tagx");
        _jspx_dependants.add("/WEB-INF/tags/dialog/settings/admin.tagx");
        _jspx_dependants.add("/WEB-INF/tags/dialog/settings/database.tagx");
        _jspx_dependants.add("/WEB-INF/tags/dialog/about.tagx");
        _jspx_dependants.add("/WEB-INF/tags/dialog/generic/error.tagx");
        _jspx_dependants.add("/WEB-INF/tags/component/error.tagx");
        _jspx_dependants.add("/WEB-INF/tags/dialog/generic/alert.tagx");
        _jspx_dependants.add("/WEB-INF/tags/dialog/generic/confirm.tagx");
        _jspx_dependants.add("/WEB-INF/tags/dialog/generic/info.tagx");
        _jspx_dependants.add("/WEB-INF/tags/common/template.tagx");
        _jspx_dependants.add("/WEB-INF/tags/screen/login/javascripts.tagx");
        _jspx_dependants.add("/WEB-INF/tags/common/javascripts.tagx");
        _jspx_dependants.add("/WEB-INF/tags/common/javascripts-common.tagx");
    }

    /**
     * Pool for c:set handlers. All 67 c:set helpers, _jspx_meth_c_set_0 through
     * _jspx_meth_c_set_66, set the same three attributes (var, value and scope) and have no body,
     * so they share this one pool. Each helper borrows a handler with get and returns it with
     * reuse on every exit path.
     */
    private TagHandlerPool _jspx_tagPool_c_set_var_value_scope_nobody;
    /**
     * Pool for the single c:choose handler used by _jspx_meth_c_choose_0.
     */
    private TagHandlerPool _jspx_tagPool_c_choose;
    /**
     * Pool for the four c:when handlers. Within one request they run one after another inside the
     * choose body, so each is back in the pool before the next is taken.
     */
    private TagHandlerPool _jspx_tagPool_c_when_test;
    /**
     * Pool for the fmt:setLocale handler used once per request by _jspx_meth_fmt_setLocale_0.
     */
    private TagHandlerPool _jspx_tagPool_fmt_setLocale_value_scope;
    /**
     * Pool for the ten c:if handlers, _jspx_meth_c_if_0 through _jspx_meth_c_if_9. Each of them
     * sets only the test attribute before doStartTag.
     */
    private TagHandlerPool _jspx_tagPool_c_if_test;
    /**
     * Pool for the two fmt:message handlers. Both store the resolved text in a request variable
     * instead of writing it.
     */
    private TagHandlerPool _jspx_tagPool_fmt_message_var_scope_key;
    /**
     * Assigned from an application attribute at the start of every request and read by each
     * simple-tag helper. When the container does not provide that attribute the field is null, and
     * the helpers then run their tag objects without injection.
     */
    private ResourceInjector _jspx_resourceInjector;

    /**
     * Returns the static Vector itself rather than a copy, so every caller sees the same 38 paths.
     */
    public Object getDependants() {
        return _jspx_dependants;
    }

    /**
     * Creates one pool per tag attribute combination from the servlet configuration. This must run
     * before the first _jspService call: every pooled-tag helper calls get on these fields and
     * would otherwise dereference null.
     */
    public void _jspInit() {
        this._jspx_tagPool_c_set_var_value_scope_nobody = TagHandlerPool.getTagHandlerPool(getServletConfig());
        this._jspx_tagPool_c_choose = TagHandlerPool.getTagHandlerPool(getServletConfig());
        this._jspx_tagPool_c_when_test = TagHandlerPool.getTagHandlerPool(getServletConfig());
        this._jspx_tagPool_fmt_setLocale_value_scope = TagHandlerPool.getTagHandlerPool(getServletConfig());
        this._jspx_tagPool_c_if_test = TagHandlerPool.getTagHandlerPool(getServletConfig());
        this._jspx_tagPool_fmt_message_var_scope_key = TagHandlerPool.getTagHandlerPool(getServletConfig());
    }

    /**
     * Releases all six pools, and with them the handlers they cached. No helper may run after
     * this, because nothing recreates the pools until _jspInit runs again.
     */
    public void _jspDestroy() {
        this._jspx_tagPool_c_set_var_value_scope_nobody.release();
        this._jspx_tagPool_c_choose.release();
        this._jspx_tagPool_c_when_test.release();
        this._jspx_tagPool_fmt_setLocale_value_scope.release();
        this._jspx_tagPool_c_if_test.release();
        this._jspx_tagPool_fmt_message_var_scope_key.release();
    }

    /**
     * Builds the whole page for one request in a fixed order. First come the resource-based path
     * prefixes, then the locale, user and edition variables, then the image and logo lookups in
     * plain Java, then the feature flags, and finally the markup and tag handlers. Steps pass
     * values to each other only through request-scope attributes. Moving a call ahead of one whose
     * result it reads therefore changes what the page shows; examples are fmt:message before
     * fmt:setLocale, or the flag helpers before the edition helpers.
     */
    public void _jspService(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        PageContext _jspx_page_context = null;
        JspWriter out = null;

        try {
            // The content type and UTF-8 charset are set before the page context obtains the
            // response writer, because the servlet API ignores a charset set after getWriter has
            // been called.
            response.setContentType("text/html; charset=UTF-8");
            // The arguments are this servlet, the request and response, no error page URL, a flag
            // saying a session is needed, an 8192-byte output buffer, and autoflush on. Because
            // output is buffered, the catch block can still discard whatever has not been flushed
            // when an error occurs.
            _jspx_page_context = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
            ServletContext application = _jspx_page_context.getServletContext();
            _jspx_page_context.getServletConfig();
            // The returned session is not kept in a local. The sessionScope lookups in the locale
            // and admin helpers reach it through the page context, which getPageContext was told
            // needs a session.
            _jspx_page_context.getSession();
            out = _jspx_page_context.getOut();
            // Looks up the injector under the container's attribute name. If the container sets no
            // such attribute, the field becomes null for this request.
            _jspx_resourceInjector = (ResourceInjector) application.getAttribute("com.sun.appserv.jsp.resource.injector");

            // The doctype is the first output. The variable-setting helpers that follow write
            // nothing, so the next markup to appear is whatever the head tag produces.
            out.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n");
            // getResource returns null when no file exists at the path.
            // stylesheetsReleasePathPrefix is therefore set to screen/ only when
            // /stylesheets/screen/main.css is present; otherwise the attribute is never created
            // and EL reads it as empty. Request scope makes the value visible to the tag handlers
            // called later through the same page context.
            if (getServletContext().getResource("/stylesheets/screen/main.css") != null) {
                _jspx_page_context.setAttribute("stylesheetsReleasePathPrefix", "screen/", PageContext.REQUEST_SCOPE);
            }
            // Same test for /javascripts/phase-6-core.js: javascriptReleasePathPrefix becomes
            // release only when that file exists. This value has no trailing slash, unlike the
            // stylesheet prefix.
            if (getServletContext().getResource("/javascripts/phase-6-core.js") != null) {
                _jspx_page_context.setAttribute("javascriptReleasePathPrefix", "release", PageContext.REQUEST_SCOPE);
            }

            // Each helper returns true only when a tag's doEndTag answered SKIP_PAGE. Returning at
            // once leaves all later markup unwritten, while the finally block still releases the
            // page context. The same check follows every helper call below.
            if (_jspx_meth_c_set_0(_jspx_page_context))
                return;

            // Fills the request variables locale and localeLanguageCode. It must come before
            // _jspx_meth_fmt_setLocale_0, which reads requestScope.locale.
            if (_jspx_meth_c_choose_0(_jspx_page_context))
                return;

            // Must run before the two fmt:message helpers, which resolve their keys in whatever
            // formatting locale is configured at the moment they run.
            if (_jspx_meth_fmt_setLocale_0(_jspx_page_context))
                return;

            // isAdmin starts as the string false and is replaced only for a logged-in user by
            // _jspx_meth_c_if_0. The flag helpers further down read it either way.
            if (_jspx_meth_c_set_9(_jspx_page_context))
                return;

            if (_jspx_meth_c_if_0(_jspx_page_context))
                return;

            // Sets containerClass, which the container div written after the head tag prints as
            // its class attribute.
            if (_jspx_meth_c_if_1(_jspx_page_context))
                return;

            // Both messages land in request variables, contentShopUrl and registerUrl, instead of
            // in the output.
            if (_jspx_meth_fmt_message_0(_jspx_page_context))
                return;

            if (_jspx_meth_fmt_message_1(_jspx_page_context))
                return;

            // userCount is read again only by loginExpandCreateStudent in _jspx_meth_c_set_65.
            if (_jspx_meth_c_set_12(_jspx_page_context))
                return;

            // Edition is decided in layers: premium by default, then a non-empty edition request
            // parameter, then the configured edition name when it is basic, junior or compendio.
            // The configuration checks run last, so they win. Example: with ?edition=basic and a
            // configured edition named junior, edition goes from premium to basic to junior. A
            // configured name outside those three leaves the parameter or the default in place.
            if (_jspx_meth_c_set_13(_jspx_page_context))
                return;

            if (_jspx_meth_c_if_2(_jspx_page_context))
                return;

            if (_jspx_meth_c_if_3(_jspx_page_context))
                return;

            if (_jspx_meth_c_if_4(_jspx_page_context))
                return;

            if (_jspx_meth_c_if_5(_jspx_page_context))
                return;

            // Sets theme only when the local configuration has one. Otherwise no theme attribute
            // exists, and the Java lookups below read null.
            if (_jspx_meth_c_if_6(_jspx_page_context))
                return;

            // Background images: the theme's, else the edition's, else the default ones
            String theme = (String) request.getAttribute("theme");
            // edition is read here, before _jspx_meth_c_if_7 turns junior into basic, so a junior
            // request still looks for images under the junior folder.
            String edition = (String) request.getAttribute("edition");
            String imagesPathSufix = theme;
            // Example with theme dark and edition basic: this checks
            // /images/themes/dark/main/background.png, then
            // /images/themes/basic/main/background.png, and otherwise settles on default without
            // checking that folder. A null theme or edition is concatenated as the text null, so
            // that step looks under a folder named null.
            if (getServletContext().getResource("/images/themes/" + imagesPathSufix + "/main/background.png") == null) {
                imagesPathSufix = edition;
                if (getServletContext().getResource("/images/themes/" + imagesPathSufix + "/main/background.png") == null) {
                    imagesPathSufix = "default";
                }
            }
            // Stored as a request attribute, where EL in the tag handlers called later through
            // this page context can read it.
            request.setAttribute("imagesPathSufix", imagesPathSufix);
            String localeLanguageCode = (String) request.getAttribute("localeLanguageCode");
            // Logo lookup: try the edition logo in the default theme, then fall back on the theme's logos
            String logoImageName = "logo-" + edition + ".png";
            // Example with edition premium and theme dark. If
            // /images/themes/default/main/logo-premium.png exists, all three checks find it and
            // nothing changes. Otherwise the folder becomes dark and the name logo.png. If
            // dark/main/logo.png is missing, the name goes back to logo-premium.png inside dark.
            // If that is missing too, the name becomes logo-dark.png.
            String logoImagePathSufix = "default";
            if (getServletContext().getResource("/images/themes/" + logoImagePathSufix + "/main/" + logoImageName) == null) {
                logoImagePathSufix = theme;
                logoImageName = "logo.png";
            }
            // This second check also runs when the first one succeeded. In that case it tests the
            // same default path again and keeps the name.
            if (getServletContext().getResource("/images/themes/" + logoImagePathSufix + "/main/" + logoImageName) == null) {
                logoImageName = "logo-" + edition + ".png";
            }
            // The final fallback name is not checked, so the stored name can refer to a file that
            // does not exist. Once the folder has switched to the theme, it never returns to
            // default.
            if (getServletContext().getResource("/images/themes/" + logoImagePathSufix + "/main/" + logoImageName) == null) {
                logoImageName = "logo-" + theme + ".png";
            }
            // Stored in request scope next to imagesPathSufix, for the tag handlers called later.
            request.setAttribute("logoImagePathSufix", logoImagePathSufix);
            request.setAttribute("logoImageName", logoImageName);

            // edition still holds the layered value here, so isJunior is true for junior requests.
            // _jspx_meth_c_set_24 replaces this value later.
            if (_jspx_meth_c_set_19(_jspx_page_context))
                return;

            // applyJuniorStyles copies isJunior before _jspx_meth_c_if_7 rewrites the edition. It
            // is the variable that keeps the junior information for the rest of the page.
            if (_jspx_meth_c_set_20(_jspx_page_context))
                return;

            // Default false; only _jspx_meth_c_if_7 sets it to true.
            if (_jspx_meth_c_set_21(_jspx_page_context))
                return;

            // For a junior edition this changes edition to basic and sets isPseudoJunior to true.
            // Junior requests therefore take the basic branch in every flag computed afterwards.
            if (_jspx_meth_c_if_7(_jspx_page_context))
                return;

            // Recomputed after the rewrite, edition can no longer equal junior, so isJunior is
            // false on every request. isJuniorAdmin and isJuniorStudent also require edition
            // junior, so they are false too. Example for a junior edition: isJunior true,
            // applyJuniorStyles true, edition basic, isPseudoJunior true, then isJunior false and
            // isBasic true.
            if (_jspx_meth_c_set_24(_jspx_page_context))
                return;

            // isPremium is true only for the default premium, an edition parameter of premium, or
            // neither of the two overridden by the configuration.
            if (_jspx_meth_c_set_25(_jspx_page_context))
                return;

            // isBasic is also true for junior requests, because of the rewrite above.
            if (_jspx_meth_c_set_26(_jspx_page_context))
                return;

            if (_jspx_meth_c_set_27(_jspx_page_context))
                return;

            // isCompendio can only come from a compendio parameter or configuration. It governs
            // the compendio-only exceptions below, such as addUserEnabled and deleteSelf.
            if (_jspx_meth_c_set_28(_jspx_page_context))
                return;

            if (_jspx_meth_c_set_29(_jspx_page_context))
                return;

            // libraryEnabled starts as the string true. _jspx_meth_c_if_8 may replace it, and
            // _jspx_meth_c_set_51 narrows it later.
            if (_jspx_meth_c_set_30(_jspx_page_context))
                return;

            // Only premium users who are not admins take the library setting from the application
            // options.
            if (_jspx_meth_c_if_8(_jspx_page_context))
                return;

            // manageModeAvailable is computed here and overwritten with false by the very next
            // helper. Every later reader, adminLibraryPrefs and adminPhases, therefore sees false.
            if (_jspx_meth_c_set_32(_jspx_page_context))
                return;

            if (_jspx_meth_c_set_33(_jspx_page_context))
                return;

            // manageMode copies isJuniorAdmin, which is false after the edition rewrite. As a
            // result userLibraryPrefs and allowNotAdminPhases come out true, and _jspx_meth_c_if_9
            // does not set adminModeClass.
            if (_jspx_meth_c_set_34(_jspx_page_context))
                return;

            // The capability flags from here to usersAmountLimitationEnabled are boolean
            // combinations of the edition flags. Premium turns all of them true. Basic, including
            // a rewritten junior, enables only switchInputEnabled, phasesInputEnabled and
            // importInputEnabled. Compendio enables all except backupRestoreAllEnabled,
            // adminSettingsEnabled and passwordEnabled.
            if (_jspx_meth_c_set_35(_jspx_page_context))
                return;

            if (_jspx_meth_c_set_36(_jspx_page_context))
                return;

            if (_jspx_meth_c_set_37(_jspx_page_context))
                return;

            if (_jspx_meth_c_set_38(_jspx_page_context))
                return;

            if (_jspx_meth_c_set_39(_jspx_page_context))
                return;

            // The terms isJuniorAdmin and isJuniorStudent in this and the following flags are
            // false after the rewrite, so in practice these flags follow isPremium and, where
            // listed, isCompendio.
            if (_jspx_meth_c_set_40(_jspx_page_context))
                return;

            if (_jspx_meth_c_set_41(_jspx_page_context))
                return;

            if (_jspx_meth_c_set_42(_jspx_page_context))
                return;

            if (_jspx_meth_c_set_43(_jspx_page_context))
                return;

            if (_jspx_meth_c_set_44(_jspx_page_context))
                return;

            if (_jspx_meth_c_set_45(_jspx_page_context))
                return;

            // addUserEnabled is false only for compendio. deleteSelf uses the same test further
            // down.
            if (_jspx_meth_c_set_46(_jspx_page_context))
                return;

            // extrasEnabled, activationTab, practiceConfig and practiceSettings all negate
            // isJuniorStudent. That flag is false after the rewrite, so all four are true on every
            // request.
            if (_jspx_meth_c_set_47(_jspx_page_context))
                return;

            // subjectsColumns uses the same combination as switchInputEnabled; subjectsRows is its
            // junior-student counterpart and is false.
            if (_jspx_meth_c_set_48(_jspx_page_context))
                return;

            if (_jspx_meth_c_set_49(_jspx_page_context))
                return;

            // specialPracticeCommand covers premium and basic, which includes rewritten junior
            // requests, but not compendio.
            if (_jspx_meth_c_set_50(_jspx_page_context))
                return;

            // Narrows libraryEnabled using the value left by _jspx_meth_c_set_30 or
            // _jspx_meth_c_set_31, so this must stay after those two.
            if (_jspx_meth_c_set_51(_jspx_page_context))
                return;

            // libraryPrefs example: a basic request keeps libraryEnabled true and gets true. A
            // premium non-admin whose allowSeeLibrary option is false gets false.
            if (_jspx_meth_c_set_52(_jspx_page_context))
                return;

            if (_jspx_meth_c_set_53(_jspx_page_context))
                return;

            if (_jspx_meth_c_set_54(_jspx_page_context))
                return;

            if (_jspx_meth_c_set_55(_jspx_page_context))
                return;

            if (_jspx_meth_c_set_56(_jspx_page_context))
                return;

            if (_jspx_meth_c_set_57(_jspx_page_context))
                return;

            if (_jspx_meth_c_set_58(_jspx_page_context))
                return;

            if (_jspx_meth_c_set_59(_jspx_page_context))
                return;

            // Sets adminModeClass only when manageMode is true. Otherwise the variable does not
            // exist for this request.
            if (_jspx_meth_c_if_9(_jspx_page_context))
                return;

            // skinChoser is true for premium and for rewritten junior requests, since isJunior is
            // false here.
            if (_jspx_meth_c_set_61(_jspx_page_context))
                return;

            if (_jspx_meth_c_set_62(_jspx_page_context))
                return;

            if (_jspx_meth_c_set_63(_jspx_page_context))
                return;

            // setupAdminExplanation and setupCreateUserPassword copy isJunior, so both are false.
            // loginCreateUserPassword, its negation, is true.
            if (_jspx_meth_c_set_64(_jspx_page_context))
                return;

            // loginExpandCreateStudent also needs isJunior, so it is false whatever userCount
            // holds.
            if (_jspx_meth_c_set_65(_jspx_page_context))
                return;

            if (_jspx_meth_c_set_66(_jspx_page_context))
                return;

            // The head tag runs only after every request variable above is in place, because all
            // tag handlers read them through the same page context.
            if (_jspx_meth_head_0(_jspx_page_context))
                return;

            out.write("<body>");
            out.write("<div class=\"");
            // containerClass is evaluated as a String, and EL turns a missing variable into an
            // empty string. By default this prints class="centralize", and with center=false it
            // prints class="".
            out.print( (String) PageContextImpl.evaluateExpression("${containerClass}", String.class, _jspx_page_context, null) );
            out.write("\" id=\"container\">");
            // Written inside the container div, before the header and content. It is the first of
            // the two loading handlers; this one gets flag true.
            if (_jspx_meth_loadingUnobtrusive_0(_jspx_page_context))
                return;

            if (_jspx_meth_header_0(_jspx_page_context))
                return;

            // The login form goes inside the content div, so the opening tag must be written
            // before _jspx_meth_login_0 runs and the closing tag after it.
            out.write("<div id=\"content\">");
            if (_jspx_meth_login_0(_jspx_page_context))
                return;

            out.write("</div>");
            out.write("<div id=\"footer\">");
            out.write((char)160);
            out.write("</div>");
            out.write("</div>");
            // The overlay div groups the dialog handlers called below. It is closed again only
            // after the last of them, the info dialog.
            out.write("<div id=\"overlay\">");
            if (_jspx_meth_loading_0(_jspx_page_context))
                return;

            if (_jspx_meth_forgotPassword_0(_jspx_page_context))
                return;

            if (_jspx_meth_settings_0(_jspx_page_context))
                return;

            if (_jspx_meth_about_0(_jspx_page_context))
                return;

            if (_jspx_meth_error_0(_jspx_page_context))
                return;

            if (_jspx_meth_alert_0(_jspx_page_context))
                return;

            if (_jspx_meth_confirm_0(_jspx_page_context))
                return;

            if (_jspx_meth_info_0(_jspx_page_context))
                return;

            out.write("</div>");
            // Template and scripts come after the overlay and before the closing body tag, so
            // every element above already exists in the markup they follow.
            if (_jspx_meth_template_0(_jspx_page_context))
                return;

            if (_jspx_meth_javascripts_0(_jspx_page_context))
                return;

            out.write("</body>");
        } catch (Throwable t) {
            // A SkipPageException stops the page silently and keeps whatever was already written.
            // Any other throwable goes through the error path below.
            if (!(t instanceof SkipPageException)) {
                // Discards only output still in the buffer; anything already flushed has reached
                // the client. The check on buffer size skips this for an unbuffered writer.
                if (out != null && out.getBufferSize() != 0) {
                    out.clearBuffer();
                }
                // The page context is null only when getPageContext itself failed. Otherwise the
                // throwable is handed to the page context's handlePageException.
                if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
            }
        } finally {
            // Runs on success, on an early return from a helper, and on error, so the page context
            // obtained for this request is always given back.
            _jspxFactory.releasePageContext(_jspx_page_context);
        }
    }

    /**
     * Stores the request's context path as ctx in request scope, for example /app for a page
     * deployed under /app, or an empty string at the server root. It shows the pattern every c:set
     * helper follows: borrow a handler from the shared pool, set page context, parent, scope,
     * value and var, run doStartTag and doEndTag, and return the handler to the pool on both
     * exits.
     */
    private boolean _jspx_meth_c_set_0(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_0 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_0.setPageContext(_jspx_page_context);
        // A null parent marks a top-level tag. Helpers nested in c:if or c:when pass the enclosing
        // tag instead, which is how a c:when finds its c:choose.
        _jspx_th_c_set_0.setParent(null);
        _jspx_th_c_set_0.setScope("request");
        // The value is evaluated before the tag runs, so ctx holds the value at this moment and is
        // not re-read later.
        _jspx_th_c_set_0.setValue(PageContextImpl.evaluateExpression("${pageContext.request.contextPath}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_0.setVar("ctx");
        _jspx_th_c_set_0.doStartTag();
        // reuse comes before the early return, so the handler goes back to the pool even when the
        // page is cut short.
        if (_jspx_th_c_set_0.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_0);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_0);
        return false;
    }

    /**
     * Picks the locale source in a fixed order: the hl request parameter, the session bean's
     * locale, the locale in the application's local configuration, and finally en when nothing has
     * set a request locale. JSTL lets only the first c:when whose test is true run its body, so
     * later sources are ignored once one matches.
     */
    private boolean _jspx_meth_c_choose_0(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:choose
        ChooseTag _jspx_th_c_choose_0 = (ChooseTag) _jspx_tagPool_c_choose.get(ChooseTag.class);
        _jspx_th_c_choose_0.setPageContext(_jspx_page_context);
        _jspx_th_c_choose_0.setParent(null);
        // doStartTag decides whether the children run at all. The loop body then calls all four
        // c:when helpers, and each one evaluates its own test.
        int _jspx_eval_c_choose_0 = _jspx_th_c_choose_0.doStartTag();
        if (_jspx_eval_c_choose_0 != Tag.SKIP_BODY) {
            do {
                if (_jspx_meth_c_when_0(_jspx_th_c_choose_0, _jspx_page_context))
                    return true;
                if (_jspx_meth_c_when_1(_jspx_th_c_choose_0, _jspx_page_context))
                    return true;
                if (_jspx_meth_c_when_2(_jspx_th_c_choose_0, _jspx_page_context))
                    return true;
                if (_jspx_meth_c_when_3(_jspx_th_c_choose_0, _jspx_page_context))
                    return true;
                // The loop repeats only if doAfterBody asks for EVAL_BODY_AGAIN; otherwise the
                // four branches run once.
                int evalDoAfterBody = _jspx_th_c_choose_0.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_c_choose_0.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_0);
            return true;
        }
        _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_0);
        return false;
    }

    /**
     * The test uses empty, so a missing hl parameter and ?hl= with no value both fail and fall
     * through to the session branch. A request with ?hl=de runs the two c:set children.
     */
    private boolean _jspx_meth_c_when_0(JspTag _jspx_th_c_choose_0, PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:when
        WhenTag _jspx_th_c_when_0 = (WhenTag) _jspx_tagPool_c_when_test.get(WhenTag.class);
        _jspx_th_c_when_0.setPageContext(_jspx_page_context);
        _jspx_th_c_when_0.setParent((Tag) _jspx_th_c_choose_0);
        _jspx_th_c_when_0.setTest((Boolean) PageContextImpl.evaluateExpression("${!empty param['hl']}", Boolean.class, _jspx_page_context, null));
        int _jspx_eval_c_when_0 = _jspx_th_c_when_0.doStartTag();
        if (_jspx_eval_c_when_0 != Tag.SKIP_BODY) {
            do {
                if (_jspx_meth_c_set_1(_jspx_th_c_when_0, _jspx_page_context))
                    return true;
                if (_jspx_meth_c_set_2(_jspx_th_c_when_0, _jspx_page_context))
                    return true;
                int evalDoAfterBody = _jspx_th_c_when_0.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_c_when_0.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_0);
            return true;
        }
        _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_0);
        return false;
    }

    /**
     * Stores the raw hl text as locale. Here it is a string, whereas the session and configuration
     * branches store whatever object their locale property holds.
     */
    private boolean _jspx_meth_c_set_1(JspTag _jspx_th_c_when_0, PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_1 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_1.setPageContext(_jspx_page_context);
        _jspx_th_c_set_1.setParent((Tag) _jspx_th_c_when_0);
        _jspx_th_c_set_1.setScope("request");
        _jspx_th_c_set_1.setValue(PageContextImpl.evaluateExpression("${param['hl']}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_1.setVar("locale");
        _jspx_th_c_set_1.doStartTag();
        if (_jspx_th_c_set_1.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_1);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_1);
        return false;
    }

    /**
     * Stores the same raw text as localeLanguageCode. ?hl=de_AT therefore gives de_AT in both
     * variables, while the other branches store only the language property.
     */
    private boolean _jspx_meth_c_set_2(JspTag _jspx_th_c_when_0, PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_2 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_2.setPageContext(_jspx_page_context);
        _jspx_th_c_set_2.setParent((Tag) _jspx_th_c_when_0);
        _jspx_th_c_set_2.setScope("request");
        _jspx_th_c_set_2.setValue(PageContextImpl.evaluateExpression("${param['hl']}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_2.setVar("localeLanguageCode");
        _jspx_th_c_set_2.doStartTag();
        if (_jspx_th_c_set_2.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_2);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_2);
        return false;
    }

    /**
     * Can run its body only when hl was empty. It requires a sessionBean in session scope with a
     * non-null locale; a missing bean makes the expression null != null, which is false.
     */
    private boolean _jspx_meth_c_when_1(JspTag _jspx_th_c_choose_0, PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:when
        WhenTag _jspx_th_c_when_1 = (WhenTag) _jspx_tagPool_c_when_test.get(WhenTag.class);
        _jspx_th_c_when_1.setPageContext(_jspx_page_context);
        _jspx_th_c_when_1.setParent((Tag) _jspx_th_c_choose_0);
        _jspx_th_c_when_1.setTest((Boolean) PageContextImpl.evaluateExpression("${sessionScope.sessionBean.locale != null}", Boolean.class, _jspx_page_context, null));
        int _jspx_eval_c_when_1 = _jspx_th_c_when_1.doStartTag();
        if (_jspx_eval_c_when_1 != Tag.SKIP_BODY) {
            do {
                if (_jspx_meth_c_set_3(_jspx_th_c_when_1, _jspx_page_context))
                    return true;
                if (_jspx_meth_c_set_4(_jspx_th_c_when_1, _jspx_page_context))
                    return true;
                int evalDoAfterBody = _jspx_th_c_when_1.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_c_when_1.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_1);
            return true;
        }
        _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_1);
        return false;
    }

    /**
     * Copies the session bean's locale object into request scope as locale.
     */
    private boolean _jspx_meth_c_set_3(JspTag _jspx_th_c_when_1, PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_3 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_3.setPageContext(_jspx_page_context);
        _jspx_th_c_set_3.setParent((Tag) _jspx_th_c_when_1);
        _jspx_th_c_set_3.setScope("request");
        _jspx_th_c_set_3.setValue(PageContextImpl.evaluateExpression("${sessionScope.sessionBean.locale}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_3.setVar("locale");
        _jspx_th_c_set_3.doStartTag();
        if (_jspx_th_c_set_3.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_3);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_3);
        return false;
    }

    /**
     * Stores the language property of that same locale as localeLanguageCode.
     */
    private boolean _jspx_meth_c_set_4(JspTag _jspx_th_c_when_1, PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_4 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_4.setPageContext(_jspx_page_context);
        _jspx_th_c_set_4.setParent((Tag) _jspx_th_c_when_1);
        _jspx_th_c_set_4.setScope("request");
        _jspx_th_c_set_4.setValue(PageContextImpl.evaluateExpression("${sessionScope.sessionBean.locale.language}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_4.setVar("localeLanguageCode");
        _jspx_th_c_set_4.doStartTag();
        if (_jspx_th_c_set_4.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_4);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_4);
        return false;
    }

    /**
     * Third source: the locale in applicationScope.databaseContext.localConfig. A missing link
     * anywhere in that chain evaluates to null and fails the test.
     */
    private boolean _jspx_meth_c_when_2(JspTag _jspx_th_c_choose_0, PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:when
        WhenTag _jspx_th_c_when_2 = (WhenTag) _jspx_tagPool_c_when_test.get(WhenTag.class);
        _jspx_th_c_when_2.setPageContext(_jspx_page_context);
        _jspx_th_c_when_2.setParent((Tag) _jspx_th_c_choose_0);
        _jspx_th_c_when_2.setTest((Boolean) PageContextImpl.evaluateExpression("${applicationScope.databaseContext.localConfig.locale != null}", Boolean.class, _jspx_page_context, null));
        int _jspx_eval_c_when_2 = _jspx_th_c_when_2.doStartTag();
        if (_jspx_eval_c_when_2 != Tag.SKIP_BODY) {
            do {
                if (_jspx_meth_c_set_5(_jspx_th_c_when_2, _jspx_page_context))
                    return true;
                if (_jspx_meth_c_set_6(_jspx_th_c_when_2, _jspx_page_context))
                    return true;
                int evalDoAfterBody = _jspx_th_c_when_2.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_c_when_2.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_2);
            return true;
        }
        _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_2);
        return false;
    }

    /**
     * Copies the configured locale object into request scope as locale.
     */
    private boolean _jspx_meth_c_set_5(JspTag _jspx_th_c_when_2, PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_5 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_5.setPageContext(_jspx_page_context);
        _jspx_th_c_set_5.setParent((Tag) _jspx_th_c_when_2);
        _jspx_th_c_set_5.setScope("request");
        _jspx_th_c_set_5.setValue(PageContextImpl.evaluateExpression("${applicationScope.databaseContext.localConfig.locale}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_5.setVar("locale");
        _jspx_th_c_set_5.doStartTag();
        if (_jspx_th_c_set_5.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_5);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_5);
        return false;
    }

    /**
     * Stores the configured locale's language property as localeLanguageCode.
     */
    private boolean _jspx_meth_c_set_6(JspTag _jspx_th_c_when_2, PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_6 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_6.setPageContext(_jspx_page_context);
        _jspx_th_c_set_6.setParent((Tag) _jspx_th_c_when_2);
        _jspx_th_c_set_6.setScope("request");
        _jspx_th_c_set_6.setValue(PageContextImpl.evaluateExpression("${applicationScope.databaseContext.localConfig.locale.language}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_6.setVar("localeLanguageCode");
        _jspx_th_c_set_6.doStartTag();
        if (_jspx_th_c_set_6.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_6);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_6);
        return false;
    }

    /**
     * Last branch, reached only when the three tests before it failed. It tests
     * requestScope.locale instead of always matching. If the request already carried a locale
     * attribute, for example from a forward, no branch runs, and that attribute and any existing
     * localeLanguageCode are kept.
     */
    private boolean _jspx_meth_c_when_3(JspTag _jspx_th_c_choose_0, PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:when
        WhenTag _jspx_th_c_when_3 = (WhenTag) _jspx_tagPool_c_when_test.get(WhenTag.class);
        _jspx_th_c_when_3.setPageContext(_jspx_page_context);
        _jspx_th_c_when_3.setParent((Tag) _jspx_th_c_choose_0);
        _jspx_th_c_when_3.setTest((Boolean) PageContextImpl.evaluateExpression("${requestScope.locale == null}", Boolean.class, _jspx_page_context, null));
        int _jspx_eval_c_when_3 = _jspx_th_c_when_3.doStartTag();
        if (_jspx_eval_c_when_3 != Tag.SKIP_BODY) {
            do {
                if (_jspx_meth_c_set_7(_jspx_th_c_when_3, _jspx_page_context))
                    return true;
                if (_jspx_meth_c_set_8(_jspx_th_c_when_3, _jspx_page_context))
                    return true;
                int evalDoAfterBody = _jspx_th_c_when_3.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_c_when_3.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_3);
            return true;
        }
        _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_3);
        return false;
    }

    /**
     * Fallback locale en, stored as a string.
     */
    private boolean _jspx_meth_c_set_7(JspTag _jspx_th_c_when_3, PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_7 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_7.setPageContext(_jspx_page_context);
        _jspx_th_c_set_7.setParent((Tag) _jspx_th_c_when_3);
        _jspx_th_c_set_7.setScope("request");
        _jspx_th_c_set_7.setValue(new String("en"));
        _jspx_th_c_set_7.setVar("locale");
        _jspx_th_c_set_7.doStartTag();
        if (_jspx_th_c_set_7.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_7);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_7);
        return false;
    }

    /**
     * Fallback language code en, kept in step with the fallback locale.
     */
    private boolean _jspx_meth_c_set_8(JspTag _jspx_th_c_when_3, PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_8 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_8.setPageContext(_jspx_page_context);
        _jspx_th_c_set_8.setParent((Tag) _jspx_th_c_when_3);
        _jspx_th_c_set_8.setScope("request");
        _jspx_th_c_set_8.setValue(new String("en"));
        _jspx_th_c_set_8.setVar("localeLanguageCode");
        _jspx_th_c_set_8.doStartTag();
        if (_jspx_th_c_set_8.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_8);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_8);
        return false;
    }

    /**
     * Configures the JSTL formatting locale in request scope from requestScope.locale, which is a
     * string such as en or de_AT, or a locale object from the session or configuration branch. The
     * fmt:message helpers that follow resolve their keys with it.
     */
    private boolean _jspx_meth_fmt_setLocale_0(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  fmt:setLocale
        SetLocaleTag _jspx_th_fmt_setLocale_0 = (SetLocaleTag) _jspx_tagPool_fmt_setLocale_value_scope.get(SetLocaleTag.class);
        _jspx_th_fmt_setLocale_0.setPageContext(_jspx_page_context);
        _jspx_th_fmt_setLocale_0.setParent(null);
        _jspx_th_fmt_setLocale_0.setScope("request");
        _jspx_th_fmt_setLocale_0.setValue(PageContextImpl.evaluateExpression("${requestScope.locale}", Object.class, _jspx_page_context, null));
        _jspx_th_fmt_setLocale_0.doStartTag();
        if (_jspx_th_fmt_setLocale_0.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_fmt_setLocale_value_scope.reuse(_jspx_th_fmt_setLocale_0);
            return true;
        }
        _jspx_tagPool_fmt_setLocale_value_scope.reuse(_jspx_th_fmt_setLocale_0);
        return false;
    }

    /**
     * The default isAdmin is the string false. EL coerces it to boolean false wherever it is
     * combined with and, or or !.
     */
    private boolean _jspx_meth_c_set_9(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_9 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_9.setPageContext(_jspx_page_context);
        _jspx_th_c_set_9.setParent(null);
        _jspx_th_c_set_9.setScope("request");
        _jspx_th_c_set_9.setValue(new String("false"));
        _jspx_th_c_set_9.setVar("isAdmin");
        _jspx_th_c_set_9.doStartTag();
        if (_jspx_th_c_set_9.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_9);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_9);
        return false;
    }

    /**
     * Only a logged-in session, one whose sessionBean has a non-null authUser, replaces the
     * default.
     */
    private boolean _jspx_meth_c_if_0(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:if
        IfTag _jspx_th_c_if_0 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
        _jspx_th_c_if_0.setPageContext(_jspx_page_context);
        _jspx_th_c_if_0.setParent(null);
        _jspx_th_c_if_0.setTest((Boolean) PageContextImpl.evaluateExpression("${sessionScope.sessionBean.authUser != null}", Boolean.class, _jspx_page_context, null));
        int _jspx_eval_c_if_0 = _jspx_th_c_if_0.doStartTag();
        if (_jspx_eval_c_if_0 != Tag.SKIP_BODY) {
            do {
                if (_jspx_meth_c_set_10(_jspx_th_c_if_0, _jspx_page_context))
                    return true;
                int evalDoAfterBody = _jspx_th_c_if_0.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_c_if_0.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_0);
            return true;
        }
        _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_0);
        return false;
    }

    /**
     * isAdmin becomes the authUser's admin property.
     */
    private boolean _jspx_meth_c_set_10(JspTag _jspx_th_c_if_0, PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_10 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_10.setPageContext(_jspx_page_context);
        _jspx_th_c_set_10.setParent((Tag) _jspx_th_c_if_0);
        _jspx_th_c_set_10.setScope("request");
        _jspx_th_c_set_10.setValue(PageContextImpl.evaluateExpression("${sessionScope.sessionBean.authUser.admin}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_10.setVar("isAdmin");
        _jspx_th_c_set_10.doStartTag();
        if (_jspx_th_c_set_10.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_10);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_10);
        return false;
    }

    /**
     * An absent center parameter compares as unequal to the text false, so centering is on by
     * default. Only center=false skips the body and leaves containerClass unset.
     */
    private boolean _jspx_meth_c_if_1(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:if
        IfTag _jspx_th_c_if_1 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
        _jspx_th_c_if_1.setPageContext(_jspx_page_context);
        _jspx_th_c_if_1.setParent(null);
        _jspx_th_c_if_1.setTest((Boolean) PageContextImpl.evaluateExpression("${param['center'] != 'false'}", Boolean.class, _jspx_page_context, null));
        int _jspx_eval_c_if_1 = _jspx_th_c_if_1.doStartTag();
        if (_jspx_eval_c_if_1 != Tag.SKIP_BODY) {
            do {
                if (_jspx_meth_c_set_11(_jspx_th_c_if_1, _jspx_page_context))
                    return true;
                int evalDoAfterBody = _jspx_th_c_if_1.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_c_if_1.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_1);
            return true;
        }
        _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_1);
        return false;
    }

    /**
     * The class name centralize ends up on the container div.
     */
    private boolean _jspx_meth_c_set_11(JspTag _jspx_th_c_if_1, PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_11 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_11.setPageContext(_jspx_page_context);
        _jspx_th_c_set_11.setParent((Tag) _jspx_th_c_if_1);
        _jspx_th_c_set_11.setScope("request");
        _jspx_th_c_set_11.setValue(new String("centralize"));
        _jspx_th_c_set_11.setVar("containerClass");
        _jspx_th_c_set_11.doStartTag();
        if (_jspx_th_c_set_11.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_11);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_11);
        return false;
    }

    /**
     * Because var is set, the tag stores the message for key import.value.contentShop in request
     * scope as contentShopUrl instead of writing it. A key missing from the bundle yields the JSTL
     * placeholder form ???key??? rather than an error.
     */
    private boolean _jspx_meth_fmt_message_0(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  fmt:message
        MessageTag _jspx_th_fmt_message_0 = (MessageTag) _jspx_tagPool_fmt_message_var_scope_key.get(MessageTag.class);
        _jspx_th_fmt_message_0.setPageContext(_jspx_page_context);
        _jspx_th_fmt_message_0.setParent(null);
        _jspx_th_fmt_message_0.setScope("request");
        _jspx_th_fmt_message_0.setVar("contentShopUrl");
        _jspx_th_fmt_message_0.setKey("import.value.contentShop");
        _jspx_th_fmt_message_0.doStartTag();
        if (_jspx_th_fmt_message_0.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_fmt_message_var_scope_key.reuse(_jspx_th_fmt_message_0);
            return true;
        }
        _jspx_tagPool_fmt_message_var_scope_key.reuse(_jspx_th_fmt_message_0);
        return false;
    }

    /**
     * Same mechanism for key registration.value.register, stored as registerUrl.
     */
    private boolean _jspx_meth_fmt_message_1(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  fmt:message
        MessageTag _jspx_th_fmt_message_1 = (MessageTag) _jspx_tagPool_fmt_message_var_scope_key.get(MessageTag.class);
        _jspx_th_fmt_message_1.setPageContext(_jspx_page_context);
        _jspx_th_fmt_message_1.setParent(null);
        _jspx_th_fmt_message_1.setScope("request");
        _jspx_th_fmt_message_1.setVar("registerUrl");
        _jspx_th_fmt_message_1.setKey("registration.value.register");
        _jspx_th_fmt_message_1.doStartTag();
        if (_jspx_th_fmt_message_1.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_fmt_message_var_scope_key.reuse(_jspx_th_fmt_message_1);
            return true;
        }
        _jspx_tagPool_fmt_message_var_scope_key.reuse(_jspx_th_fmt_message_1);
        return false;
    }

    /**
     * Counts applicationScope.databaseContext.userDao.userDetails with fn:length. Functions.length
     * returns 0 for null, so a missing database context gives userCount 0 rather than an error.
     */
    private boolean _jspx_meth_c_set_12(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_12 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_12.setPageContext(_jspx_page_context);
        _jspx_th_c_set_12.setParent(null);
        _jspx_th_c_set_12.setScope("request");
        _jspx_th_c_set_12.setValue(PageContextImpl.evaluateExpression("${fn:length(applicationScope.databaseContext.userDao.userDetails)}", Object.class, _jspx_page_context, _jspx_fnmap_0));
        _jspx_th_c_set_12.setVar("userCount");
        _jspx_th_c_set_12.doStartTag();
        if (_jspx_th_c_set_12.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_12);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_12);
        return false;
    }

    /**
     * First layer of the edition decision: premium, used when neither the parameter nor the
     * configuration overrides it.
     */
    private boolean _jspx_meth_c_set_13(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_13 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_13.setPageContext(_jspx_page_context);
        _jspx_th_c_set_13.setParent(null);
        _jspx_th_c_set_13.setScope("request");
        _jspx_th_c_set_13.setValue(new String("premium"));
        _jspx_th_c_set_13.setVar("edition");
        _jspx_th_c_set_13.doStartTag();
        if (_jspx_th_c_set_13.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_13);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_13);
        return false;
    }

    /**
     * empty treats a missing or blank edition parameter alike, so only a non-empty value replaces
     * premium.
     */
    private boolean _jspx_meth_c_if_2(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:if
        IfTag _jspx_th_c_if_2 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
        _jspx_th_c_if_2.setPageContext(_jspx_page_context);
        _jspx_th_c_if_2.setParent(null);
        _jspx_th_c_if_2.setTest((Boolean) PageContextImpl.evaluateExpression("${!empty param.edition}", Boolean.class, _jspx_page_context, null));
        int _jspx_eval_c_if_2 = _jspx_th_c_if_2.doStartTag();
        if (_jspx_eval_c_if_2 != Tag.SKIP_BODY) {
            do {
                if (_jspx_meth_c_set_14(_jspx_th_c_if_2, _jspx_page_context))
                    return true;
                int evalDoAfterBody = _jspx_th_c_if_2.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_c_if_2.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_2);
            return true;
        }
        _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_2);
        return false;
    }

    /**
     * Copies the parameter text unchanged, so any value, not just a known edition name, can end up
     * in edition. An unknown name makes isPremium, isBasic and isCompendio all false, and most
     * capability flags with them.
     */
    private boolean _jspx_meth_c_set_14(JspTag _jspx_th_c_if_2, PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_14 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_14.setPageContext(_jspx_page_context);
        _jspx_th_c_set_14.setParent((Tag) _jspx_th_c_if_2);
        _jspx_th_c_set_14.setScope("request");
        _jspx_th_c_set_14.setValue(PageContextImpl.evaluateExpression("${param.edition}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_14.setVar("edition");
        _jspx_th_c_set_14.doStartTag();
        if (_jspx_th_c_set_14.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_14);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_14);
        return false;
    }

    /**
     * Compares the configured edition's name with basic. If applicationConfig or its edition is
     * missing, the left side is null, the test is false, and the earlier value stays.
     */
    private boolean _jspx_meth_c_if_3(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:if
        IfTag _jspx_th_c_if_3 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
        _jspx_th_c_if_3.setPageContext(_jspx_page_context);
        _jspx_th_c_if_3.setParent(null);
        _jspx_th_c_if_3.setTest((Boolean) PageContextImpl.evaluateExpression("${applicationScope.databaseContext.applicationConfig.edition.name == 'basic'}", Boolean.class, _jspx_page_context, null));
        int _jspx_eval_c_if_3 = _jspx_th_c_if_3.doStartTag();
        if (_jspx_eval_c_if_3 != Tag.SKIP_BODY) {
            do {
                if (_jspx_meth_c_set_15(_jspx_th_c_if_3, _jspx_page_context))
                    return true;
                int evalDoAfterBody = _jspx_th_c_if_3.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_c_if_3.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_3);
            return true;
        }
        _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_3);
        return false;
    }

    /**
     * Sets edition to basic.
     */
    private boolean _jspx_meth_c_set_15(JspTag _jspx_th_c_if_3, PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_15 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_15.setPageContext(_jspx_page_context);
        _jspx_th_c_set_15.setParent((Tag) _jspx_th_c_if_3);
        _jspx_th_c_set_15.setScope("request");
        _jspx_th_c_set_15.setValue(new String("basic"));
        _jspx_th_c_set_15.setVar("edition");
        _jspx_th_c_set_15.doStartTag();
        if (_jspx_th_c_set_15.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_15);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_15);
        return false;
    }

    /**
     * Same configuration check for junior; a junior result here is later rewritten to basic by
     * _jspx_meth_c_if_7.
     */
    private boolean _jspx_meth_c_if_4(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:if
        IfTag _jspx_th_c_if_4 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
        _jspx_th_c_if_4.setPageContext(_jspx_page_context);
        _jspx_th_c_if_4.setParent(null);
        _jspx_th_c_if_4.setTest((Boolean) PageContextImpl.evaluateExpression("${applicationScope.databaseContext.applicationConfig.edition.name == 'junior'}", Boolean.class, _jspx_page_context, null));
        int _jspx_eval_c_if_4 = _jspx_th_c_if_4.doStartTag();
        if (_jspx_eval_c_if_4 != Tag.SKIP_BODY) {
            do {
                if (_jspx_meth_c_set_16(_jspx_th_c_if_4, _jspx_page_context))
                    return true;
                int evalDoAfterBody = _jspx_th_c_if_4.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_c_if_4.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_4);
            return true;
        }
        _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_4);
        return false;
    }

    /**
     * Sets edition to junior.
     */
    private boolean _jspx_meth_c_set_16(JspTag _jspx_th_c_if_4, PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_16 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_16.setPageContext(_jspx_page_context);
        _jspx_th_c_set_16.setParent((Tag) _jspx_th_c_if_4);
        _jspx_th_c_set_16.setScope("request");
        _jspx_th_c_set_16.setValue(new String("junior"));
        _jspx_th_c_set_16.setVar("edition");
        _jspx_th_c_set_16.doStartTag();
        if (_jspx_th_c_set_16.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_16);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_16);
        return false;
    }

    /**
     * Same configuration check for compendio.
     */
    private boolean _jspx_meth_c_if_5(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:if
        IfTag _jspx_th_c_if_5 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
        _jspx_th_c_if_5.setPageContext(_jspx_page_context);
        _jspx_th_c_if_5.setParent(null);
        _jspx_th_c_if_5.setTest((Boolean) PageContextImpl.evaluateExpression("${applicationScope.databaseContext.applicationConfig.edition.name == 'compendio'}", Boolean.class, _jspx_page_context, null));
        int _jspx_eval_c_if_5 = _jspx_th_c_if_5.doStartTag();
        if (_jspx_eval_c_if_5 != Tag.SKIP_BODY) {
            do {
                if (_jspx_meth_c_set_17(_jspx_th_c_if_5, _jspx_page_context))
                    return true;
                int evalDoAfterBody = _jspx_th_c_if_5.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_c_if_5.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_5);
            return true;
        }
        _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_5);
        return false;
    }

    /**
     * Sets edition to compendio.
     */
    private boolean _jspx_meth_c_set_17(JspTag _jspx_th_c_if_5, PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_17 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_17.setPageContext(_jspx_page_context);
        _jspx_th_c_set_17.setParent((Tag) _jspx_th_c_if_5);
        _jspx_th_c_set_17.setScope("request");
        _jspx_th_c_set_17.setValue(new String("compendio"));
        _jspx_th_c_set_17.setVar("edition");
        _jspx_th_c_set_17.doStartTag();
        if (_jspx_th_c_set_17.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_17);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_17);
        return false;
    }

    /**
     * theme is created only when the local configuration has a theme; otherwise the request has no
     * theme attribute at all.
     */
    private boolean _jspx_meth_c_if_6(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:if
        IfTag _jspx_th_c_if_6 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
        _jspx_th_c_if_6.setPageContext(_jspx_page_context);
        _jspx_th_c_if_6.setParent(null);
        _jspx_th_c_if_6.setTest((Boolean) PageContextImpl.evaluateExpression("${applicationScope.databaseContext.localConfig.theme != null}", Boolean.class, _jspx_page_context, null));
        int _jspx_eval_c_if_6 = _jspx_th_c_if_6.doStartTag();
        if (_jspx_eval_c_if_6 != Tag.SKIP_BODY) {
            do {
                if (_jspx_meth_c_set_18(_jspx_th_c_if_6, _jspx_page_context))
                    return true;
                int evalDoAfterBody = _jspx_th_c_if_6.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_c_if_6.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_6);
            return true;
        }
        _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_6);
        return false;
    }

    /**
     * Lower-cases the configured theme, so Dark becomes dark, the form used in the image folder
     * paths built in _jspService.
     */
    private boolean _jspx_meth_c_set_18(JspTag _jspx_th_c_if_6, PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_18 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_18.setPageContext(_jspx_page_context);
        _jspx_th_c_set_18.setParent((Tag) _jspx_th_c_if_6);
        _jspx_th_c_set_18.setScope("request");
        _jspx_th_c_set_18.setValue(PageContextImpl.evaluateExpression("${fn:toLowerCase(applicationScope.databaseContext.localConfig.theme)}", Object.class, _jspx_page_context, _jspx_fnmap_1));
        _jspx_th_c_set_18.setVar("theme");
        _jspx_th_c_set_18.doStartTag();
        if (_jspx_th_c_set_18.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_18);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_18);
        return false;
    }

    /**
     * Compares edition with junior as it stands after the configuration checks, before any
     * rewrite.
     */
    private boolean _jspx_meth_c_set_19(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_19 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_19.setPageContext(_jspx_page_context);
        _jspx_th_c_set_19.setParent(null);
        _jspx_th_c_set_19.setScope("request");
        _jspx_th_c_set_19.setValue(PageContextImpl.evaluateExpression("${edition == 'junior'}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_19.setVar("isJunior");
        _jspx_th_c_set_19.doStartTag();
        if (_jspx_th_c_set_19.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_19);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_19);
        return false;
    }

    /**
     * Copies isJunior right after it was computed. Since _jspx_meth_c_set_24 later reassigns
     * isJunior, this copy is the only place the pre-rewrite value survives.
     */
    private boolean _jspx_meth_c_set_20(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_20 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_20.setPageContext(_jspx_page_context);
        _jspx_th_c_set_20.setParent(null);
        _jspx_th_c_set_20.setScope("request");
        _jspx_th_c_set_20.setValue(PageContextImpl.evaluateExpression("${isJunior}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_20.setVar("applyJuniorStyles");
        _jspx_th_c_set_20.doStartTag();
        if (_jspx_th_c_set_20.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_20);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_20);
        return false;
    }

    /**
     * Default for isPseudoJunior; overwritten only for junior requests.
     */
    private boolean _jspx_meth_c_set_21(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_21 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_21.setPageContext(_jspx_page_context);
        _jspx_th_c_set_21.setParent(null);
        _jspx_th_c_set_21.setScope("request");
        _jspx_th_c_set_21.setValue(PageContextImpl.evaluateExpression("${false}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_21.setVar("isPseudoJunior");
        _jspx_th_c_set_21.doStartTag();
        if (_jspx_th_c_set_21.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_21);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_21);
        return false;
    }

    /**
     * Uses the same test as _jspx_meth_c_set_19; its body must run before _jspx_meth_c_set_24 for
     * the recomputed isJunior to see basic.
     */
    private boolean _jspx_meth_c_if_7(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:if
        IfTag _jspx_th_c_if_7 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
        _jspx_th_c_if_7.setPageContext(_jspx_page_context);
        _jspx_th_c_if_7.setParent(null);
        _jspx_th_c_if_7.setTest((Boolean) PageContextImpl.evaluateExpression("${edition == 'junior'}", Boolean.class, _jspx_page_context, null));
        int _jspx_eval_c_if_7 = _jspx_th_c_if_7.doStartTag();
        if (_jspx_eval_c_if_7 != Tag.SKIP_BODY) {
            do {
                if (_jspx_meth_c_set_22(_jspx_th_c_if_7, _jspx_page_context))
                    return true;
                if (_jspx_meth_c_set_23(_jspx_th_c_if_7, _jspx_page_context))
                    return true;
                int evalDoAfterBody = _jspx_th_c_if_7.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_c_if_7.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_7);
            return true;
        }
        _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_7);
        return false;
    }

    /**
     * Turns a junior edition into basic.
     */
    private boolean _jspx_meth_c_set_22(JspTag _jspx_th_c_if_7, PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_22 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_22.setPageContext(_jspx_page_context);
        _jspx_th_c_set_22.setParent((Tag) _jspx_th_c_if_7);
        _jspx_th_c_set_22.setScope("request");
        _jspx_th_c_set_22.setValue(new String("basic"));
        _jspx_th_c_set_22.setVar("edition");
        _jspx_th_c_set_22.doStartTag();
        if (_jspx_th_c_set_22.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_22);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_22);
        return false;
    }

    /**
     * Marks the request as a rewritten junior request.
     */
    private boolean _jspx_meth_c_set_23(JspTag _jspx_th_c_if_7, PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_23 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_23.setPageContext(_jspx_page_context);
        _jspx_th_c_set_23.setParent((Tag) _jspx_th_c_if_7);
        _jspx_th_c_set_23.setScope("request");
        _jspx_th_c_set_23.setValue(PageContextImpl.evaluateExpression("${true}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_23.setVar("isPseudoJunior");
        _jspx_th_c_set_23.doStartTag();
        if (_jspx_th_c_set_23.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_23);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_23);
        return false;
    }

    /**
     * Same expression as _jspx_meth_c_set_19, but evaluated after the rewrite, so it yields false.
     */
    private boolean _jspx_meth_c_set_24(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_24 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_24.setPageContext(_jspx_page_context);
        _jspx_th_c_set_24.setParent(null);
        _jspx_th_c_set_24.setScope("request");
        _jspx_th_c_set_24.setValue(PageContextImpl.evaluateExpression("${edition == 'junior'}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_24.setVar("isJunior");
        _jspx_th_c_set_24.doStartTag();
        if (_jspx_th_c_set_24.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_24);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_24);
        return false;
    }

    /**
     * isPremium is true for the edition premium, whether it came from the default or the
     * parameter.
     */
    private boolean _jspx_meth_c_set_25(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_25 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_25.setPageContext(_jspx_page_context);
        _jspx_th_c_set_25.setParent(null);
        _jspx_th_c_set_25.setScope("request");
        _jspx_th_c_set_25.setValue(PageContextImpl.evaluateExpression("${edition == 'premium'}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_25.setVar("isPremium");
        _jspx_th_c_set_25.doStartTag();
        if (_jspx_th_c_set_25.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_25);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_25);
        return false;
    }

    /**
     * isBasic is true for basic, including junior requests rewritten to basic.
     */
    private boolean _jspx_meth_c_set_26(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_26 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_26.setPageContext(_jspx_page_context);
        _jspx_th_c_set_26.setParent(null);
        _jspx_th_c_set_26.setScope("request");
        _jspx_th_c_set_26.setValue(PageContextImpl.evaluateExpression("${edition == 'basic'}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_26.setVar("isBasic");
        _jspx_th_c_set_26.doStartTag();
        if (_jspx_th_c_set_26.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_26);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_26);
        return false;
    }

    /**
     * Requires edition junior, so after the rewrite it is false whatever isAdmin holds.
     */
    private boolean _jspx_meth_c_set_27(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_27 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_27.setPageContext(_jspx_page_context);
        _jspx_th_c_set_27.setParent(null);
        _jspx_th_c_set_27.setScope("request");
        _jspx_th_c_set_27.setValue(PageContextImpl.evaluateExpression("${edition == 'junior' and isAdmin}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_27.setVar("isJuniorAdmin");
        _jspx_th_c_set_27.doStartTag();
        if (_jspx_th_c_set_27.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_27);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_27);
        return false;
    }

    /**
     * Also requires edition junior, so it is false. The flags built from !isJuniorStudent are
     * therefore true.
     */
    private boolean _jspx_meth_c_set_28(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_28 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_28.setPageContext(_jspx_page_context);
        _jspx_th_c_set_28.setParent(null);
        _jspx_th_c_set_28.setScope("request");
        _jspx_th_c_set_28.setValue(PageContextImpl.evaluateExpression("${edition == 'junior' and !isAdmin}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_28.setVar("isJuniorStudent");
        _jspx_th_c_set_28.doStartTag();
        if (_jspx_th_c_set_28.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_28);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_28);
        return false;
    }

    /**
     * isCompendio is true only for the compendio edition.
     */
    private boolean _jspx_meth_c_set_29(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_29 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_29.setPageContext(_jspx_page_context);
        _jspx_th_c_set_29.setParent(null);
        _jspx_th_c_set_29.setScope("request");
        _jspx_th_c_set_29.setValue(PageContextImpl.evaluateExpression("${edition == 'compendio'}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_29.setVar("isCompendio");
        _jspx_th_c_set_29.doStartTag();
        if (_jspx_th_c_set_29.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_29);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_29);
        return false;
    }

    /**
     * Stores the string true; EL coerces it to a boolean in _jspx_meth_c_set_51.
     */
    private boolean _jspx_meth_c_set_30(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_30 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_30.setPageContext(_jspx_page_context);
        _jspx_th_c_set_30.setParent(null);
        _jspx_th_c_set_30.setScope("request");
        _jspx_th_c_set_30.setValue(new String("true"));
        _jspx_th_c_set_30.setVar("libraryEnabled");
        _jspx_th_c_set_30.doStartTag();
        if (_jspx_th_c_set_30.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_30);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_30);
        return false;
    }

    /**
     * isAdmin may still be the string false; ! coerces it, so a premium guest or a premium
     * non-admin user takes the body.
     */
    private boolean _jspx_meth_c_if_8(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:if
        IfTag _jspx_th_c_if_8 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
        _jspx_th_c_if_8.setPageContext(_jspx_page_context);
        _jspx_th_c_if_8.setParent(null);
        _jspx_th_c_if_8.setTest((Boolean) PageContextImpl.evaluateExpression("${isPremium and !isAdmin}", Boolean.class, _jspx_page_context, null));
        int _jspx_eval_c_if_8 = _jspx_th_c_if_8.doStartTag();
        if (_jspx_eval_c_if_8 != Tag.SKIP_BODY) {
            do {
                if (_jspx_meth_c_set_31(_jspx_th_c_if_8, _jspx_page_context))
                    return true;
                int evalDoAfterBody = _jspx_th_c_if_8.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_c_if_8.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_8);
            return true;
        }
        _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_8);
        return false;
    }

    /**
     * Takes the allowSeeLibrary option from the application options. A missing link in the chain
     * stores null, which later counts as false.
     */
    private boolean _jspx_meth_c_set_31(JspTag _jspx_th_c_if_8, PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_31 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_31.setPageContext(_jspx_page_context);
        _jspx_th_c_set_31.setParent((Tag) _jspx_th_c_if_8);
        _jspx_th_c_set_31.setScope("request");
        _jspx_th_c_set_31.setValue(PageContextImpl.evaluateExpression("${applicationScope.databaseContext.applicationOptionDao.applicationOption.allowSeeLibrary}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_31.setVar("libraryEnabled");
        _jspx_th_c_set_31.doStartTag();
        if (_jspx_th_c_set_31.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_31);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_31);
        return false;
    }

    /**
     * Premium admins would get true here, but _jspx_meth_c_set_33 replaces the value before
     * anything reads it.
     */
    private boolean _jspx_meth_c_set_32(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_32 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_32.setPageContext(_jspx_page_context);
        _jspx_th_c_set_32.setParent(null);
        _jspx_th_c_set_32.setScope("request");
        _jspx_th_c_set_32.setValue(PageContextImpl.evaluateExpression("${isPremium and isAdmin}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_32.setVar("manageModeAvailable");
        _jspx_th_c_set_32.doStartTag();
        if (_jspx_th_c_set_32.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_32);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_32);
        return false;
    }

    /**
     * Overwrites manageModeAvailable with false for every request.
     */
    private boolean _jspx_meth_c_set_33(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_33 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_33.setPageContext(_jspx_page_context);
        _jspx_th_c_set_33.setParent(null);
        _jspx_th_c_set_33.setScope("request");
        _jspx_th_c_set_33.setValue(PageContextImpl.evaluateExpression("${false}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_33.setVar("manageModeAvailable");
        _jspx_th_c_set_33.doStartTag();
        if (_jspx_th_c_set_33.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_33);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_33);
        return false;
    }

    /**
     * manageMode copies isJuniorAdmin and is therefore false.
     */
    private boolean _jspx_meth_c_set_34(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_34 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_34.setPageContext(_jspx_page_context);
        _jspx_th_c_set_34.setParent(null);
        _jspx_th_c_set_34.setScope("request");
        _jspx_th_c_set_34.setValue(PageContextImpl.evaluateExpression("${isJuniorAdmin}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_34.setVar("manageMode");
        _jspx_th_c_set_34.doStartTag();
        if (_jspx_th_c_set_34.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_34);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_34);
        return false;
    }

    /**
     * rteInputEnabled is true for premium and compendio.
     */
    private boolean _jspx_meth_c_set_35(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_35 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_35.setPageContext(_jspx_page_context);
        _jspx_th_c_set_35.setParent(null);
        _jspx_th_c_set_35.setScope("request");
        _jspx_th_c_set_35.setValue(PageContextImpl.evaluateExpression("${isPremium || isJuniorAdmin || isCompendio}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_35.setVar("rteInputEnabled");
        _jspx_th_c_set_35.doStartTag();
        if (_jspx_th_c_set_35.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_35);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_35);
        return false;
    }

    /**
     * mediaInputEnabled uses the same condition as rteInputEnabled.
     */
    private boolean _jspx_meth_c_set_36(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_36 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_36.setPageContext(_jspx_page_context);
        _jspx_th_c_set_36.setParent(null);
        _jspx_th_c_set_36.setScope("request");
        _jspx_th_c_set_36.setValue(PageContextImpl.evaluateExpression("${isPremium || isJuniorAdmin || isCompendio}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_36.setVar("mediaInputEnabled");
        _jspx_th_c_set_36.doStartTag();
        if (_jspx_th_c_set_36.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_36);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_36);
        return false;
    }

    /**
     * switchInputEnabled also includes basic, so it is true for every known edition.
     */
    private boolean _jspx_meth_c_set_37(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_37 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_37.setPageContext(_jspx_page_context);
        _jspx_th_c_set_37.setParent(null);
        _jspx_th_c_set_37.setScope("request");
        _jspx_th_c_set_37.setValue(PageContextImpl.evaluateExpression("${isPremium || isBasic || isJuniorAdmin || isCompendio}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_37.setVar("switchInputEnabled");
        _jspx_th_c_set_37.doStartTag();
        if (_jspx_th_c_set_37.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_37);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_37);
        return false;
    }

    /**
     * phasesInputEnabled uses the same condition as switchInputEnabled.
     */
    private boolean _jspx_meth_c_set_38(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_38 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_38.setPageContext(_jspx_page_context);
        _jspx_th_c_set_38.setParent(null);
        _jspx_th_c_set_38.setScope("request");
        _jspx_th_c_set_38.setValue(PageContextImpl.evaluateExpression("${isPremium || isBasic || isJuniorAdmin || isCompendio}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_38.setVar("phasesInputEnabled");
        _jspx_th_c_set_38.doStartTag();
        if (_jspx_th_c_set_38.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_38);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_38);
        return false;
    }

    /**
     * importInputEnabled uses the same condition as switchInputEnabled.
     */
    private boolean _jspx_meth_c_set_39(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_39 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_39.setPageContext(_jspx_page_context);
        _jspx_th_c_set_39.setParent(null);
        _jspx_th_c_set_39.setScope("request");
        _jspx_th_c_set_39.setValue(PageContextImpl.evaluateExpression("${isPremium || isBasic || isJuniorAdmin || isCompendio}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_39.setVar("importInputEnabled");
        _jspx_th_c_set_39.doStartTag();
        if (_jspx_th_c_set_39.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_39);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_39);
        return false;
    }

    /**
     * addDeletePhasesEnabled is true for premium and compendio, not for basic.
     */
    private boolean _jspx_meth_c_set_40(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_40 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_40.setPageContext(_jspx_page_context);
        _jspx_th_c_set_40.setParent(null);
        _jspx_th_c_set_40.setScope("request");
        _jspx_th_c_set_40.setValue(PageContextImpl.evaluateExpression("${isPremium || isJuniorAdmin || isJuniorStudent || isCompendio}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_40.setVar("addDeletePhasesEnabled");
        _jspx_th_c_set_40.doStartTag();
        if (_jspx_th_c_set_40.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_40);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_40);
        return false;
    }

    /**
     * backupRestoreAllEnabled is true only for premium, since the junior terms are false.
     */
    private boolean _jspx_meth_c_set_41(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_41 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_41.setPageContext(_jspx_page_context);
        _jspx_th_c_set_41.setParent(null);
        _jspx_th_c_set_41.setScope("request");
        _jspx_th_c_set_41.setValue(PageContextImpl.evaluateExpression("${isPremium || isJuniorAdmin || isJuniorStudent}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_41.setVar("backupRestoreAllEnabled");
        _jspx_th_c_set_41.doStartTag();
        if (_jspx_th_c_set_41.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_41);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_41);
        return false;
    }

    /**
     * reportsEnabled is true for premium and compendio.
     */
    private boolean _jspx_meth_c_set_42(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_42 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_42.setPageContext(_jspx_page_context);
        _jspx_th_c_set_42.setParent(null);
        _jspx_th_c_set_42.setScope("request");
        _jspx_th_c_set_42.setValue(PageContextImpl.evaluateExpression("${isPremium || isJuniorAdmin || isCompendio}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_42.setVar("reportsEnabled");
        _jspx_th_c_set_42.doStartTag();
        if (_jspx_th_c_set_42.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_42);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_42);
        return false;
    }

    /**
     * adminSettingsEnabled is true only for premium.
     */
    private boolean _jspx_meth_c_set_43(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_43 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_43.setPageContext(_jspx_page_context);
        _jspx_th_c_set_43.setParent(null);
        _jspx_th_c_set_43.setScope("request");
        _jspx_th_c_set_43.setValue(PageContextImpl.evaluateExpression("${isPremium || isJuniorAdmin || isJuniorStudent}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_43.setVar("adminSettingsEnabled");
        _jspx_th_c_set_43.doStartTag();
        if (_jspx_th_c_set_43.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_43);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_43);
        return false;
    }

    /**
     * passwordEnabled is true only for premium.
     */
    private boolean _jspx_meth_c_set_44(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_44 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_44.setPageContext(_jspx_page_context);
        _jspx_th_c_set_44.setParent(null);
        _jspx_th_c_set_44.setScope("request");
        _jspx_th_c_set_44.setValue(PageContextImpl.evaluateExpression("${isPremium || isJuniorAdmin || isJuniorStudent}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_44.setVar("passwordEnabled");
        _jspx_th_c_set_44.doStartTag();
        if (_jspx_th_c_set_44.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_44);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_44);
        return false;
    }

    /**
     * usersAmountLimitationEnabled is true for premium and compendio.
     */
    private boolean _jspx_meth_c_set_45(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_45 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_45.setPageContext(_jspx_page_context);
        _jspx_th_c_set_45.setParent(null);
        _jspx_th_c_set_45.setScope("request");
        _jspx_th_c_set_45.setValue(PageContextImpl.evaluateExpression("${isPremium || isJuniorAdmin || isJuniorStudent || isCompendio}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_45.setVar("usersAmountLimitationEnabled");
        _jspx_th_c_set_45.doStartTag();
        if (_jspx_th_c_set_45.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_45);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_45);
        return false;
    }

    /**
     * addUserEnabled is false only for compendio.
     */
    private boolean _jspx_meth_c_set_46(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_46 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_46.setPageContext(_jspx_page_context);
        _jspx_th_c_set_46.setParent(null);
        _jspx_th_c_set_46.setScope("request");
        _jspx_th_c_set_46.setValue(PageContextImpl.evaluateExpression("${!isCompendio}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_46.setVar("addUserEnabled");
        _jspx_th_c_set_46.doStartTag();
        if (_jspx_th_c_set_46.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_46);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_46);
        return false;
    }

    /**
     * extrasEnabled is true on every request, because isJuniorStudent is false.
     */
    private boolean _jspx_meth_c_set_47(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_47 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_47.setPageContext(_jspx_page_context);
        _jspx_th_c_set_47.setParent(null);
        _jspx_th_c_set_47.setScope("request");
        _jspx_th_c_set_47.setValue(PageContextImpl.evaluateExpression("${!isJuniorStudent}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_47.setVar("extrasEnabled");
        _jspx_th_c_set_47.doStartTag();
        if (_jspx_th_c_set_47.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_47);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_47);
        return false;
    }

    /**
     * subjectsColumns is true for every known edition.
     */
    private boolean _jspx_meth_c_set_48(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_48 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_48.setPageContext(_jspx_page_context);
        _jspx_th_c_set_48.setParent(null);
        _jspx_th_c_set_48.setScope("request");
        _jspx_th_c_set_48.setValue(PageContextImpl.evaluateExpression("${isPremium || isBasic || isJuniorAdmin || isCompendio}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_48.setVar("subjectsColumns");
        _jspx_th_c_set_48.doStartTag();
        if (_jspx_th_c_set_48.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_48);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_48);
        return false;
    }

    /**
     * subjectsRows copies isJuniorStudent and is false.
     */
    private boolean _jspx_meth_c_set_49(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_49 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_49.setPageContext(_jspx_page_context);
        _jspx_th_c_set_49.setParent(null);
        _jspx_th_c_set_49.setScope("request");
        _jspx_th_c_set_49.setValue(PageContextImpl.evaluateExpression("${isJuniorStudent}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_49.setVar("subjectsRows");
        _jspx_th_c_set_49.doStartTag();
        if (_jspx_th_c_set_49.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_49);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_49);
        return false;
    }

    /**
     * specialPracticeCommand is true for premium and basic, false for compendio.
     */
    private boolean _jspx_meth_c_set_50(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_50 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_50.setPageContext(_jspx_page_context);
        _jspx_th_c_set_50.setParent(null);
        _jspx_th_c_set_50.setScope("request");
        _jspx_th_c_set_50.setValue(PageContextImpl.evaluateExpression("${isPremium || isBasic}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_50.setVar("specialPracticeCommand");
        _jspx_th_c_set_50.doStartTag();
        if (_jspx_th_c_set_50.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_50);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_50);
        return false;
    }

    private boolean _jspx_meth_c_set_51(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_51 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_51.setPageContext(_jspx_page_context);
        _jspx_th_c_set_51.setParent(null);
        _jspx_th_c_set_51.setScope("request");
        // and coerces both operands to boolean: a null allowSeeLibrary becomes false, and the
        // string true from _jspx_meth_c_set_30 becomes true.
        _jspx_th_c_set_51.setValue(PageContextImpl.evaluateExpression("${libraryEnabled and !isJuniorStudent}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_51.setVar("libraryEnabled");
        _jspx_th_c_set_51.doStartTag();
        if (_jspx_th_c_set_51.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_51);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_51);
        return false;
    }

    private boolean _jspx_meth_c_set_52(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_52 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_52.setPageContext(_jspx_page_context);
        _jspx_th_c_set_52.setParent(null);
        _jspx_th_c_set_52.setScope("request");
        // Example: compendio with libraryEnabled true gives true, while an unknown edition gives
        // false whatever libraryEnabled holds.
        _jspx_th_c_set_52.setValue(PageContextImpl.evaluateExpression("${(isPremium || isBasic || isCompendio) and libraryEnabled}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_52.setVar("libraryPrefs");
        _jspx_th_c_set_52.doStartTag();
        if (_jspx_th_c_set_52.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_52);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_52);
        return false;
    }

    private boolean _jspx_meth_c_set_53(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_53 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_53.setPageContext(_jspx_page_context);
        _jspx_th_c_set_53.setParent(null);
        _jspx_th_c_set_53.setScope("request");
        // Copies manageModeAvailable, which is false.
        _jspx_th_c_set_53.setValue(PageContextImpl.evaluateExpression("${manageModeAvailable}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_53.setVar("adminLibraryPrefs");
        _jspx_th_c_set_53.doStartTag();
        if (_jspx_th_c_set_53.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_53);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_53);
        return false;
    }

    private boolean _jspx_meth_c_set_54(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_54 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_54.setPageContext(_jspx_page_context);
        _jspx_th_c_set_54.setParent(null);
        _jspx_th_c_set_54.setScope("request");
        // userLibraryPrefs is the negation of manageMode, so it is true.
        _jspx_th_c_set_54.setValue(PageContextImpl.evaluateExpression("${!manageMode}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_54.setVar("userLibraryPrefs");
        _jspx_th_c_set_54.doStartTag();
        if (_jspx_th_c_set_54.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_54);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_54);
        return false;
    }

    private boolean _jspx_meth_c_set_55(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_55 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_55.setPageContext(_jspx_page_context);
        _jspx_th_c_set_55.setParent(null);
        _jspx_th_c_set_55.setScope("request");
        // Both operands are false, so adminPhases is false.
        _jspx_th_c_set_55.setValue(PageContextImpl.evaluateExpression("${manageMode || manageModeAvailable}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_55.setVar("adminPhases");
        _jspx_th_c_set_55.doStartTag();
        if (_jspx_th_c_set_55.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_55);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_55);
        return false;
    }

    private boolean _jspx_meth_c_set_56(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_56 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_56.setPageContext(_jspx_page_context);
        _jspx_th_c_set_56.setParent(null);
        _jspx_th_c_set_56.setScope("request");
        // allowNotAdminPhases is the negation of manageMode, so it is true.
        _jspx_th_c_set_56.setValue(PageContextImpl.evaluateExpression("${!manageMode}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_56.setVar("allowNotAdminPhases");
        _jspx_th_c_set_56.doStartTag();
        if (_jspx_th_c_set_56.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_56);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_56);
        return false;
    }

    private boolean _jspx_meth_c_set_57(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_57 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_57.setPageContext(_jspx_page_context);
        _jspx_th_c_set_57.setParent(null);
        _jspx_th_c_set_57.setScope("request");
        // activationTab is true on every request.
        _jspx_th_c_set_57.setValue(PageContextImpl.evaluateExpression("${!isJuniorStudent}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_57.setVar("activationTab");
        _jspx_th_c_set_57.doStartTag();
        if (_jspx_th_c_set_57.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_57);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_57);
        return false;
    }

    private boolean _jspx_meth_c_set_58(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_58 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_58.setPageContext(_jspx_page_context);
        _jspx_th_c_set_58.setParent(null);
        _jspx_th_c_set_58.setScope("request");
        // practiceConfig is true on every request.
        _jspx_th_c_set_58.setValue(PageContextImpl.evaluateExpression("${!isJuniorStudent}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_58.setVar("practiceConfig");
        _jspx_th_c_set_58.doStartTag();
        if (_jspx_th_c_set_58.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_58);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_58);
        return false;
    }

    private boolean _jspx_meth_c_set_59(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_59 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_59.setPageContext(_jspx_page_context);
        _jspx_th_c_set_59.setParent(null);
        _jspx_th_c_set_59.setScope("request");
        // practiceSettings is true on every request.
        _jspx_th_c_set_59.setValue(PageContextImpl.evaluateExpression("${!isJuniorStudent}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_59.setVar("practiceSettings");
        _jspx_th_c_set_59.doStartTag();
        if (_jspx_th_c_set_59.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_59);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_59);
        return false;
    }

    private boolean _jspx_meth_c_if_9(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:if
        IfTag _jspx_th_c_if_9 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
        _jspx_th_c_if_9.setPageContext(_jspx_page_context);
        _jspx_th_c_if_9.setParent(null);
        // The test reads manageMode, which is false, so the body does not run.
        _jspx_th_c_if_9.setTest((Boolean) PageContextImpl.evaluateExpression("${manageMode}", Boolean.class, _jspx_page_context, null));
        int _jspx_eval_c_if_9 = _jspx_th_c_if_9.doStartTag();
        if (_jspx_eval_c_if_9 != Tag.SKIP_BODY) {
            do {
                if (_jspx_meth_c_set_60(_jspx_th_c_if_9, _jspx_page_context))
                    return true;
                int evalDoAfterBody = _jspx_th_c_if_9.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_c_if_9.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_9);
            return true;
        }
        _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_9);
        return false;
    }

    private boolean _jspx_meth_c_set_60(JspTag _jspx_th_c_if_9, PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_60 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_60.setPageContext(_jspx_page_context);
        _jspx_th_c_set_60.setParent((Tag) _jspx_th_c_if_9);
        _jspx_th_c_set_60.setScope("request");
        // The class name admin-mode is stored as adminModeClass when the body runs.
        _jspx_th_c_set_60.setValue(new String("admin-mode"));
        _jspx_th_c_set_60.setVar("adminModeClass");
        _jspx_th_c_set_60.doStartTag();
        if (_jspx_th_c_set_60.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_60);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_60);
        return false;
    }

    /**
     * skinChoser is true for premium and for rewritten junior requests.
     */
    private boolean _jspx_meth_c_set_61(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_61 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_61.setPageContext(_jspx_page_context);
        _jspx_th_c_set_61.setParent(null);
        _jspx_th_c_set_61.setScope("request");
        _jspx_th_c_set_61.setValue(PageContextImpl.evaluateExpression("${isPremium || isJunior || isPseudoJunior}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_61.setVar("skinChoser");
        _jspx_th_c_set_61.doStartTag();
        if (_jspx_th_c_set_61.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_61);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_61);
        return false;
    }

    /**
     * deleteSelf is false only for compendio.
     */
    private boolean _jspx_meth_c_set_62(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_62 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_62.setPageContext(_jspx_page_context);
        _jspx_th_c_set_62.setParent(null);
        _jspx_th_c_set_62.setScope("request");
        _jspx_th_c_set_62.setValue(PageContextImpl.evaluateExpression("${!isCompendio}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_62.setVar("deleteSelf");
        _jspx_th_c_set_62.doStartTag();
        if (_jspx_th_c_set_62.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_62);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_62);
        return false;
    }

    /**
     * Copies isJunior, which is false.
     */
    private boolean _jspx_meth_c_set_63(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_63 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_63.setPageContext(_jspx_page_context);
        _jspx_th_c_set_63.setParent(null);
        _jspx_th_c_set_63.setScope("request");
        _jspx_th_c_set_63.setValue(PageContextImpl.evaluateExpression("${isJunior}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_63.setVar("setupAdminExplanation");
        _jspx_th_c_set_63.doStartTag();
        if (_jspx_th_c_set_63.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_63);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_63);
        return false;
    }

    /**
     * Copies isJunior, which is false.
     */
    private boolean _jspx_meth_c_set_64(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_64 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_64.setPageContext(_jspx_page_context);
        _jspx_th_c_set_64.setParent(null);
        _jspx_th_c_set_64.setScope("request");
        _jspx_th_c_set_64.setValue(PageContextImpl.evaluateExpression("${isJunior}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_64.setVar("setupCreateUserPassword");
        _jspx_th_c_set_64.doStartTag();
        if (_jspx_th_c_set_64.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_64);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_64);
        return false;
    }

    /**
     * EL and stops at the first false operand, so with isJunior false the userCount comparison is
     * never evaluated.
     */
    private boolean _jspx_meth_c_set_65(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_65 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_65.setPageContext(_jspx_page_context);
        _jspx_th_c_set_65.setParent(null);
        _jspx_th_c_set_65.setScope("request");
        _jspx_th_c_set_65.setValue(PageContextImpl.evaluateExpression("${isJunior and userCount == 1}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_65.setVar("loginExpandCreateStudent");
        _jspx_th_c_set_65.doStartTag();
        if (_jspx_th_c_set_65.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_65);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_65);
        return false;
    }

    /**
     * loginCreateUserPassword is the negation of isJunior, so it is true on every request.
     */
    private boolean _jspx_meth_c_set_66(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        //  c:set
        SetTag _jspx_th_c_set_66 = (SetTag) _jspx_tagPool_c_set_var_value_scope_nobody.get(SetTag.class);
        _jspx_th_c_set_66.setPageContext(_jspx_page_context);
        _jspx_th_c_set_66.setParent(null);
        _jspx_th_c_set_66.setScope("request");
        _jspx_th_c_set_66.setValue(PageContextImpl.evaluateExpression("${!isJunior}", Object.class, _jspx_page_context, null));
        _jspx_th_c_set_66.setVar("loginCreateUserPassword");
        _jspx_th_c_set_66.doStartTag();
        if (_jspx_th_c_set_66.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_66);
            return true;
        }
        _jspx_tagPool_c_set_var_value_scope_nobody.reuse(_jspx_th_c_set_66);
        return false;
    }

    /**
     * Creates a new HeadTag for every request instead of taking one from a pool, injects resources
     * when an injector is present, and runs it with fullVersion true. Like every simple-tag helper
     * it always returns false. A handler that wants to stop the page throws SkipPageException from
     * doTag instead, and the catch block in _jspService absorbs it.
     */
    private boolean _jspx_meth_head_0(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        HeadTag _jspx_th_head_0 = new HeadTag();
        if (_jspx_resourceInjector != null) {
            _jspx_resourceInjector.inject(_jspx_th_head_0);
        }
        _jspx_th_head_0.setJspContext(_jspx_page_context);
        _jspx_th_head_0.setFullVersion(new Boolean(true));
        _jspx_th_head_0.doTag();
        return false;
    }

    /**
     * Same create, inject and run sequence. flag is true here, while the overlay's LoadingTag gets
     * false.
     */
    private boolean _jspx_meth_loadingUnobtrusive_0(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        LoadingUnobtrusiveTag _jspx_th_loadingUnobtrusive_0 = new LoadingUnobtrusiveTag();
        if (_jspx_resourceInjector != null) {
            _jspx_resourceInjector.inject(_jspx_th_loadingUnobtrusive_0);
        }
        _jspx_th_loadingUnobtrusive_0.setJspContext(_jspx_page_context);
        _jspx_th_loadingUnobtrusive_0.setFlag(new Boolean(true));
        _jspx_th_loadingUnobtrusive_0.doTag();
        return false;
    }

    /**
     * HeaderTag has no attributes; it runs inside the container div, after the unobtrusive loading
     * handler.
     */
    private boolean _jspx_meth_header_0(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        HeaderTag _jspx_th_header_0 = new HeaderTag();
        if (_jspx_resourceInjector != null) {
            _jspx_resourceInjector.inject(_jspx_th_header_0);
        }
        _jspx_th_header_0.setJspContext(_jspx_page_context);
        _jspx_th_header_0.doTag();
        return false;
    }

    /**
     * LoginTag has no attributes and writes into the content div that _jspService has already
     * opened.
     */
    private boolean _jspx_meth_login_0(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        LoginTag _jspx_th_login_0 = new LoginTag();
        if (_jspx_resourceInjector != null) {
            _jspx_resourceInjector.inject(_jspx_th_login_0);
        }
        _jspx_th_login_0.setJspContext(_jspx_page_context);
        _jspx_th_login_0.doTag();
        return false;
    }

    /**
     * First handler in the overlay div, run with flag false.
     */
    private boolean _jspx_meth_loading_0(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        LoadingTag _jspx_th_loading_0 = new LoadingTag();
        if (_jspx_resourceInjector != null) {
            _jspx_resourceInjector.inject(_jspx_th_loading_0);
        }
        _jspx_th_loading_0.setJspContext(_jspx_page_context);
        _jspx_th_loading_0.setFlag(new Boolean(false));
        _jspx_th_loading_0.doTag();
        return false;
    }

    /**
     * ForgotPasswordTag is a dialog in the overlay and takes only the page context.
     */
    private boolean _jspx_meth_forgotPassword_0(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        ForgotPasswordTag _jspx_th_forgotPassword_0 = new ForgotPasswordTag();
        if (_jspx_resourceInjector != null) {
            _jspx_resourceInjector.inject(_jspx_th_forgotPassword_0);
        }
        _jspx_th_forgotPassword_0.setJspContext(_jspx_page_context);
        _jspx_th_forgotPassword_0.doTag();
        return false;
    }

    /**
     * Runs the settings panel with fullVersion false, the opposite of the head tag's setting.
     */
    private boolean _jspx_meth_settings_0(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        SettingsPanelTag _jspx_th_settings_0 = new SettingsPanelTag();
        if (_jspx_resourceInjector != null) {
            _jspx_resourceInjector.inject(_jspx_th_settings_0);
        }
        _jspx_th_settings_0.setJspContext(_jspx_page_context);
        _jspx_th_settings_0.setFullVersion(new Boolean(false));
        _jspx_th_settings_0.doTag();
        return false;
    }

    /**
     * AboutTag is another overlay dialog with no attributes.
     */
    private boolean _jspx_meth_about_0(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        AboutTag _jspx_th_about_0 = new AboutTag();
        if (_jspx_resourceInjector != null) {
            _jspx_resourceInjector.inject(_jspx_th_about_0);
        }
        _jspx_th_about_0.setJspContext(_jspx_page_context);
        _jspx_th_about_0.doTag();
        return false;
    }

    /**
     * The error dialog handler, created and injected like the others.
     */
    private boolean _jspx_meth_error_0(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        ErrorTag _jspx_th_error_0 = new ErrorTag();
        if (_jspx_resourceInjector != null) {
            _jspx_resourceInjector.inject(_jspx_th_error_0);
        }
        _jspx_th_error_0.setJspContext(_jspx_page_context);
        _jspx_th_error_0.doTag();
        return false;
    }

    /**
     * The alert dialog handler, with no attributes.
     */
    private boolean _jspx_meth_alert_0(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        AlertTag _jspx_th_alert_0 = new AlertTag();
        if (_jspx_resourceInjector != null) {
            _jspx_resourceInjector.inject(_jspx_th_alert_0);
        }
        _jspx_th_alert_0.setJspContext(_jspx_page_context);
        _jspx_th_alert_0.doTag();
        return false;
    }

    /**
     * The confirm dialog handler, with no attributes.
     */
    private boolean _jspx_meth_confirm_0(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        ConfirmTag _jspx_th_confirm_0 = new ConfirmTag();
        if (_jspx_resourceInjector != null) {
            _jspx_resourceInjector.inject(_jspx_th_confirm_0);
        }
        _jspx_th_confirm_0.setJspContext(_jspx_page_context);
        _jspx_th_confirm_0.doTag();
        return false;
    }

    /**
     * Last handler in the overlay; _jspService closes the overlay div after it returns.
     */
    private boolean _jspx_meth_info_0(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        InfoTag _jspx_th_info_0 = new InfoTag();
        if (_jspx_resourceInjector != null) {
            _jspx_resourceInjector.inject(_jspx_th_info_0);
        }
        _jspx_th_info_0.setJspContext(_jspx_page_context);
        _jspx_th_info_0.doTag();
        return false;
    }

    /**
     * Runs after the overlay is closed and before the scripts.
     */
    private boolean _jspx_meth_template_0(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        TemplateTag _jspx_th_template_0 = new TemplateTag();
        if (_jspx_resourceInjector != null) {
            _jspx_resourceInjector.inject(_jspx_th_template_0);
        }
        _jspx_th_template_0.setJspContext(_jspx_page_context);
        _jspx_th_template_0.doTag();
        return false;
    }

    /**
     * Last handler on the page; _jspService writes the closing body tag after it returns.
     */
    private boolean _jspx_meth_javascripts_0(PageContext _jspx_page_context)
            throws Throwable {
        _jspx_page_context.getOut();
        JavascriptsTag _jspx_th_javascripts_0 = new JavascriptsTag();
        if (_jspx_resourceInjector != null) {
            _jspx_resourceInjector.inject(_jspx_th_javascripts_0);
        }
        _jspx_th_javascripts_0.setJspContext(_jspx_page_context);
        _jspx_th_javascripts_0.doTag();
        return false;
    }
}
