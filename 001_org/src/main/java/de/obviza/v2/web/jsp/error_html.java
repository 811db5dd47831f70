/*
 * Serves an XHTML error page: it first works out many request-scoped attributes (context path,
 * locale, admin flag, edition, theme, image and logo paths and a long list of feature flags), then
 * writes the body through three custom tags that read them. _jspService drives everything in a
 * fixed order and calls one private helper per JSTL tag. Each helper borrows a handler from a
 * per-type TagHandlerPool, runs it, returns it, and returns true only when the tag asks to skip
 * the rest of the page; _jspService then returns at once. Later helpers' EL expressions read
 * attributes that earlier ones stored, so the call order is part of the logic. The pools live from
 * _jspInit to _jspDestroy and are shared by every request this servlet instance handles.
 */
package de.obviza.v2.web.jsp;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.Tag;

import app.view.fragments.HeadTag;
import org.webapp.jsp.tag.files.screen.error.SecondTag;
import org.webapp.jsp.tag.files.screen.error.ThirdTag;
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
 * Page servlet whose lifecycle is run by the container: _jspInit once, then _jspService for each
 * request, then _jspDestroy. Besides the six pools, the only mutable instance state is
 * resourceInjector, which each request overwrites with the current application attribute.
 */
public final class error_html extends HttpJspBase implements JspSourceDependent {

    /**
     * Binds the EL name fn:length to the one-argument Functions.length(Object). Only
     * exportUserCount passes it to evaluateExpression; expressions that call no function pass null
     * as the mapper.
     */
    private static ProtectedFunctionMapper lengthFunctionMapper = ProtectedFunctionMapper
            .getMapForFunction("fn:length", Functions.class, "length", new Class[]{Object.class});
    /**
     * Binds fn:toLowerCase to Functions.toLowerCase(String). Only exportThemeValue uses it, so
     * that a configured theme such as Blue becomes the folder name blue.
     */
    private static ProtectedFunctionMapper toLowerCaseFunctionMapper = ProtectedFunctionMapper
            .getMapForFunction("fn:toLowerCase", Functions.class, "toLowerCase", new Class[]{String.class});
    /**
     * Factory that hands out the PageContext at the start of each request and takes it back in the
     * finally block of _jspService; one instance serves all requests.
     */
    private static final JspFactory jspFactory = JspFactory.getDefaultFactory();

    /**
     * Page fragments and tag files this page pulls in. getDependants returns the list so the JSP
     * container can check these files for changes when it decides whether the page is out of date.
     */
    private static Vector<String> dependantPaths;

    static {
        // The capacity of seven matches the seven paths added just below, so the vector never has
        // to grow.
        dependantPaths = new Vector<String>(7);
        dependantPaths.add("/WEB-INF/jspf/release.jspxf");
        dependantPaths.add("/WEB-INF/tags/common/head.tagx");
        dependantPaths.add("/WEB-INF/tags/common/styles.tagx");
        dependantPaths.add("/WEB-INF/tags/screen/error/error.tagx");
        dependantPaths.add("/WEB-INF/tags/component/error.tagx");
        dependantPaths.add("/WEB-INF/tags/screen/error/javascripts.tagx");
        dependantPaths.add("/WEB-INF/tags/common/javascripts.tagx");
    }

    /**
     * Required by JspSourceDependent. It returns the shared static vector itself rather than a
     * copy.
     */
    public Object getDependants() {
        return dependantPaths;
    }

    /**
     * One pool per JSTL handler type. Each helper calls get to borrow an instance and sets the
     * page context, parent and every attribute it needs before running it, because a handler may
     * have been used before. It then calls reuse to hand the handler back.
     */
    private TagHandlerPool setTagPool;
    private TagHandlerPool chooseTagPool;
    private TagHandlerPool whenTagPool;
    private TagHandlerPool setLocaleTagPool;
    private TagHandlerPool ifTagPool;
    private TagHandlerPool messageTagPool;
    /**
     * Read from the application attribute on each request and used by the three invoke helpers to
     * inject container resources into the custom tags they create. When no injector is registered
     * the field is null and injection is skipped.
     */
    private ResourceInjector resourceInjector;

    /**
     * Creates the six pools from the servlet config. The container runs this before any
     * _jspService call, and every helper relies on its pool being non-null.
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
     * Releases the handlers still held in the six pools when the servlet is taken out of service.
     * No helper may run after this, because the pools are no longer usable.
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
     * Builds the page for one request. Each helper returns true when its tag ends with SKIP_PAGE,
     * and this method then returns at once: no further attributes are set and none of the
     * remaining markup is written, but the finally block still releases the page context. Any
     * Throwable from a helper or a custom tag lands in the single catch.
     */
    public void _jspService(HttpServletRequest request,
                            HttpServletResponse response) throws IOException, ServletException {
        PageContext pageContext = null;
        HttpSession session = null;
        ServletContext application = null;
        ServletConfig config = null;
        JspWriter out = null;
        JspWriter _jspx_out = null;

        try {
            // The content type and UTF-8 charset are set before the page context and its writer
            // are obtained, so that the charset is in effect when output is produced.
            response.setContentType("text/html; charset=UTF-8");
            // The arguments mean no error page URL, a session is required (one is created if none
            // exists), an 8192-character buffer and auto-flush. Because output is buffered, the
            // catch can still discard text that has not been flushed yet.
            pageContext = jspFactory.getPageContext(this, request, response, null, true, 8192, true);
            application = pageContext.getServletContext();
            config = pageContext.getServletConfig();
            session = pageContext.getSession();
            out = pageContext.getOut();
            // Kept so the catch block can point out back at the page's top-level writer before
            // clearing its buffer.
            _jspx_out = out;
            // Fetched again on each request and stored in the shared field. invokeFirstTag,
            // invokeSecondTag and invokeThirdTag read it later in this same request.
            resourceInjector = (ResourceInjector) application.getAttribute("com.sun.appserv.jsp.resource.injector");

            // The DOCTYPE is written before any attribute logic. If a later step throws, it is
            // still in the buffer, and the catch clears it along with the rest.
            out.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n");
            // getResource returns null when nothing exists at the path inside the web application.
            // The prefix is therefore stored only when the release stylesheet is deployed;
            // otherwise no such request attribute is set.
            if (getServletContext().getResource("/stylesheets/screen/main.css") != null) {
                pageContext.setAttribute("stylesheetsReleasePathPrefix", "screen/", PageContext.REQUEST_SCOPE);
            }
            // Same check for the release script. Note that this value is release with no trailing
            // slash, unlike the stylesheet prefix screen/.
            if (getServletContext().getResource("/javascripts/phase-6-core.js") != null) {
                pageContext.setAttribute("javascriptReleasePathPrefix", "release", PageContext.REQUEST_SCOPE);
            }
            // The order of the calls from here on matters, because each later EL expression reads
            // attributes that earlier calls stored. For example, the locale must be chosen before
            // exportRequestLocale applies it, and that must happen before the message lookups in
            // exportContentShopUrl and exportRegisterUrl.
            if (exportContextPath(pageContext)) {
                return;
            }
            if (chooseLocaleParam(pageContext)) {
                return;
            }
            if (exportRequestLocale(pageContext)) {
                return;
            }
            // isAdmin starts as the string false. ifAuthUserPresent replaces it with the real flag
            // only when someone is logged in. Wherever the flag is tested later, EL coerces the
            // string to a boolean.
            if (exportAdminFalse(pageContext)) {
                return;
            }
            if (ifAuthUserPresent(pageContext)) {
                return;
            }
            if (ifCenterParamNotFalse(pageContext)) {
                return;
            }
            if (exportContentShopUrl(pageContext)) {
                return;
            }
            if (exportRegisterUrl(pageContext)) {
                return;
            }
            if (exportUserCount(pageContext)) {
                return;
            }
            // The edition is resolved in three layers, each overwriting the last: premium by
            // default, then a non-empty edition request parameter, then the configured edition
            // when it is basic, junior or compendio. Example: ?edition=basic with a configured
            // junior edition ends as junior; the same parameter with a configured premium edition
            // ends as basic.
            if (exportPremiumEdition(pageContext)) {
                return;
            }
            if (ifEditionParamPresent(pageContext)) {
                return;
            }
            if (ifBasicEdition(pageContext)) {
                return;
            }
            if (ifJuniorEdition(pageContext)) {
                return;
            }
            if (ifCompendioEdition(pageContext)) {
                return;
            }
            // Sets theme only when the application config has one. Otherwise no theme attribute
            // exists and the lookups below see null.
            if (ifThemeSet(pageContext)) {
                return;
            }

            // theme and edition as set by the tags above
            String theme = (String) request.getAttribute("theme");
            // Both values are read straight from the request because the set helpers above used
            // request scope. edition always holds a value at this point, since
            // exportPremiumEdition stores one before any override, whereas theme can be null.
            String edition = (String) request.getAttribute("edition");
            String imagesSuffix = theme;

            // Picks the folder whose main/background.png exists: theme first, then edition, then
            // default. Example: with theme blue lacking that file and edition premium having it,
            // the result is premium. A null theme makes the first path contain the text null, so
            // unless such a folder exists the edition is tried next.
            if (getServletContext().getResource("/images/themes/" + imagesSuffix + "/main/background.png") == null) {
                imagesSuffix = edition;
                if (getServletContext().getResource("/images/themes/" + imagesSuffix + "/main/background.png") == null) {
                    imagesSuffix = "default";
                }
            }

            // theme, edition or default
            request.setAttribute("imagesPathSufix", imagesSuffix);
            // getting language code
            String localeLanguageCode = (String) request.getAttribute("localeLanguageCode");
            // initial logo name value is logo-edition.png
            String logoName = "logo-" + edition + ".png";
            // depending on logo existence we should set necessary path to logo image
            String logoSuffix = "default";
            // Logo resolution starts from default/main/logo-<edition>.png. If that file is
            // missing, the folder switches to the theme and the name to logo.png. The next two
            // checks then fall back, inside the theme folder, to logo-<edition>.png and finally to
            // logo-<theme>.png. If the first file exists, the later checks test the same path and
            // change nothing. Example: edition premium, theme blue, and only
            // blue/main/logo-blue.png present gives folder blue and name logo-blue.png.
            if (getServletContext().getResource("/images/themes/" + logoSuffix + "/main/" + logoName) == null) {
                logoSuffix = theme;
                // and change logo name to default: logo.png
                logoName = "logo.png";
            }
            if (getServletContext().getResource("/images/themes/" + logoSuffix + "/main/" + logoName) == null) {
                // no logo.png in the theme folder, try logo-edition.png there
                logoName = "logo-" + edition + ".png";
            }
            // This is the last fallback. The name chosen here is stored even if this file does not
            // exist either, because no check follows.
            if (getServletContext().getResource("/images/themes/" + logoSuffix + "/main/" + logoName) == null) {
                logoName = "logo-" + theme + ".png";
            }
            // logo path suffix set
            request.setAttribute("logoImagePathSufix", logoSuffix);
            // logo image name set
            request.setAttribute("logoImageName", logoName);

            // From here on, role and feature flags are derived. This runs after the image and logo
            // choice, so those used the edition as it was before ifJuniorEditionChosen rewrote
            // junior to basic.
            if (exportIsJunior(pageContext)) {
                return;
            }
            if (exportApplyJuniorStyles(pageContext)) {
                return;
            }
            // isPseudoJunior defaults to false and becomes true only inside ifJuniorEditionChosen.
            if (exportIsPseudoJuniorFalse(pageContext)) {
                return;
            }
            // This runs after exportIsJunior and exportApplyJuniorStyles and before
            // exportIsJuniorFlag. A junior edition therefore ends with applyJuniorStyles true,
            // edition basic, isPseudoJunior true, and isJunior recomputed as false.
            if (ifJuniorEditionChosen(pageContext)) {
                return;
            }
            if (exportIsJuniorFlag(pageContext)) {
                return;
            }
            if (exportIsPremium(pageContext)) {
                return;
            }
            if (exportIsBasic(pageContext)) {
                return;
            }
            if (exportIsJuniorAdmin(pageContext)) {
                return;
            }
            if (exportIsJuniorStudent(pageContext)) {
                return;
            }
            if (exportIsCompendio(pageContext)) {
                return;
            }
            // libraryEnabled is built in three steps: the string true here, then the application
            // option for premium non-admin users in ifPremiumNotAdmin, then a final AND with
            // !isJuniorStudent in exportLibraryEnabledRestricted.
            if (exportLibraryEnabledTrue(pageContext)) {
                return;
            }
            if (ifPremiumNotAdmin(pageContext)) {
                return;
            }
            // manageModeAvailable is written twice in a row. The second call stores false, and
            // that is the value exportAdminLibraryPrefs and exportAdminPhases later read.
            if (exportManageModeAvailable(pageContext)) {
                return;
            }
            if (exportManageModeUnavailable(pageContext)) {
                return;
            }
            if (exportManageMode(pageContext)) {
                return;
            }
            // The flags from here on are boolean expressions over isPremium, isBasic, isJunior,
            // isJuniorAdmin, isJuniorStudent, isCompendio, isAdmin, libraryEnabled and manageMode,
            // all stored in the request by the steps above.
            if (exportRteInputEnabled(pageContext)) {
                return;
            }
            if (exportMediaInputEnabled(pageContext)) {
                return;
            }
            if (exportSwitchInputEnabled(pageContext)) {
                return;
            }
            if (exportPhasesInputEnabled(pageContext)) {
                return;
            }
            if (exportImportInputEnabled(pageContext)) {
                return;
            }
            if (exportAddDeletePhasesEnabled(pageContext)) {
                return;
            }
            if (exportBackupRestoreEnabled(pageContext)) {
                return;
            }
            if (exportReportsEnabled(pageContext)) {
                return;
            }
            if (exportAdminSettingsEnabled(pageContext)) {
                return;
            }
            if (exportPasswordEnabled(pageContext)) {
                return;
            }
            if (exportUsersAmountLimitation(pageContext)) {
                return;
            }
            if (exportAddUserEnabled(pageContext)) {
                return;
            }
            if (exportExtrasEnabled(pageContext)) {
                return;
            }
            if (exportSubjectsColumns(pageContext)) {
                return;
            }
            if (exportSubjectsRows(pageContext)) {
                return;
            }
            if (exportSpecialPracticeCommand(pageContext)) {
                return;
            }
            // Must follow exportLibraryEnabledTrue and ifPremiumNotAdmin, because it rewrites the
            // value they produced.
            if (exportLibraryEnabledRestricted(pageContext)) {
                return;
            }
            if (exportLibraryPrefs(pageContext)) {
                return;
            }
            if (exportAdminLibraryPrefs(pageContext)) {
                return;
            }
            if (exportUserLibraryPrefs(pageContext)) {
                return;
            }
            if (exportAdminPhases(pageContext)) {
                return;
            }
            if (exportAllowNotAdminPhases(pageContext)) {
                return;
            }
            if (exportActivationTab(pageContext)) {
                return;
            }
            if (exportPracticeConfig(pageContext)) {
                return;
            }
            if (exportPracticeSettings(pageContext)) {
                return;
            }
            // Sets adminModeClass only when manageMode is true; otherwise the attribute stays
            // unset.
            if (ifManageMode(pageContext)) {
                return;
            }
            if (exportSkinChooser(pageContext)) {
                return;
            }
            if (exportDeleteSelf(pageContext)) {
                return;
            }
            if (exportSetupAdminExplanation(pageContext)) {
                return;
            }
            if (exportSetupCreateUserPassword(pageContext)) {
                return;
            }
            if (exportLoginExpandCreateStudent(pageContext)) {
                return;
            }
            if (exportLoginCreateUserPassword(pageContext)) {
                return;
            }
            // The head tag runs after every attribute above is in place and before any body markup
            // is written.
            if (invokeFirstTag(pageContext)) {
                return;
            }
            // The body markup is written directly. SecondTag renders inside the container div and
            // ThirdTag after it, before the closing body tag.
            out.write("<body class=\"error-version\">");
            out.write("<div id=\"container\">");
            if (invokeSecondTag(pageContext)) {
                return;
            }
            out.write("</div>");
            if (invokeThirdTag(pageContext)) {
                return;
            }
            out.write("</body>");
        } catch (java.lang.Throwable t) {
            // SkipPageException is how a tag ends the page early, so it is swallowed here without
            // clearing output or reporting an error.
            if (!(t instanceof SkipPageException)) {
                out = _jspx_out;
                // Discards whatever is still buffered so the error handling does not follow a
                // half-written page. A zero-size buffer has nothing to clear; text already
                // auto-flushed to the client cannot be taken back.
                if (out != null && out.getBufferSize() != 0) {
                    out.clearBuffer();
                }
                // pageContext is null only when getPageContext itself failed. In that case there
                // is no page context to report through, and the method just proceeds to finally.
                if (pageContext != null) {
                    pageContext.handlePageException(t);
                }
            }
        } finally {
            // Runs on every exit path, including the early returns after SKIP_PAGE, so the page
            // context goes back to the factory on each request. It is passed whatever pageContext
            // holds, which is null if getPageContext failed.
            jspFactory.releasePageContext(pageContext);
        }
    }

    /**
     * Stores the web application's context path in request attribute ctx. For the root context
     * this is the empty string; otherwise it is a path such as /app. Like every helper here, it
     * returns true only if doEndTag gives SKIP_PAGE, and it returns the handler to setTagPool on
     * both paths.
     */
    private boolean exportContextPath(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag61 = (SetTag) setTagPool.get(SetTag.class);
        tag61.setPageContext(pageContext);
        tag61.setParent(null);
        tag61.setScope("request");
        tag61.setValue(PageContextImpl.evaluateExpression("${pageContext.request.contextPath}", Object.class, pageContext, null));
        tag61.setVar("ctx");
        tag61.doStartTag();

        if (tag61.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag61);
            return true;
        }
        setTagPool.reuse(tag61);
        return false;
    }

    /**
     * Chooses where the locale comes from. The four when helpers run in order as children of one
     * choose tag, and JSTL lets only the first when whose test is true run its body. Priority: the
     * hl request parameter, the session bean's locale, the application config's locale, and
     * finally en when no request-scoped locale exists. Example: no hl and a session locale de_CH
     * give locale de_CH and localeLanguageCode de. A true from a child ends the page at once.
     */
    private boolean chooseLocaleParam(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        ChooseTag tag65 = (ChooseTag) chooseTagPool.get(ChooseTag.class);
        tag65.setPageContext(pageContext);
        tag65.setParent(null);
        if (tag65.doStartTag() != Tag.SKIP_BODY) {
            do {
                if (whenLocaleParamSet(tag65, pageContext)) {
                    return true;
                }
                if (whenSessionLocaleSet(tag65, pageContext)) {
                    return true;
                }
                if (whenAppLocaleSet(tag65, pageContext)) {
                    return true;
                }
                if (whenRequestLocaleNull(tag65, pageContext)) {
                    return true;
                }
            } while (tag65.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
        }
        if (tag65.doEndTag() == Tag.SKIP_PAGE) {
            chooseTagPool.reuse(tag65);
            return true;
        }
        chooseTagPool.reuse(tag65);
        return false;
    }

    /**
     * First branch. It applies when the hl parameter is present and non-empty; EL empty treats
     * both null and the empty string as empty. Both locale and localeLanguageCode then get the raw
     * parameter text, so ?hl=fr sets both to fr, and ?hl=pt_BR sets both to pt_BR.
     */
    @SuppressWarnings({"unchecked"})
    private boolean whenLocaleParamSet(Tag parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        WhenTag tag69 = (WhenTag) whenTagPool.get(WhenTag.class);
        tag69.setPageContext(pageContext);
        tag69.setParent(parent);
        tag69.setTest(((Boolean) PageContextImpl.evaluateExpression("${!empty param['hl']}", Boolean.class, pageContext, null)).booleanValue());
        if (tag69.doStartTag() != Tag.SKIP_BODY) {
            do {
                if (exportLocaleParam(tag69, pageContext)) {
                    return true;
                }
                if (exportLocaleLanguageParam(tag69, pageContext)) {
                    return true;
                }
            } while (tag69.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
        }
        if (tag69.doEndTag() == Tag.SKIP_PAGE) {
            whenTagPool.reuse(tag69);
            return true;
        }
        whenTagPool.reuse(tag69);
        return false;
    }

    /**
     * Copies the hl parameter into request attribute locale. It runs only inside the body of
     * whenLocaleParamSet, after that tag has won the choose.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportLocaleParam(Tag parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag73 = (SetTag) setTagPool.get(SetTag.class);
        tag73.setPageContext(pageContext);
        tag73.setParent(parent);
        tag73.setScope("request");
        tag73.setValue(PageContextImpl.evaluateExpression("${param['hl']}", Object.class, pageContext, null));
        tag73.setVar("locale");
        tag73.doStartTag();
        if (tag73.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag73);
            return true;
        }
        setTagPool.reuse(tag73);
        return false;
    }

    /**
     * Copies the same hl parameter into localeLanguageCode. In this branch the language code is
     * therefore whatever text was passed, not a language taken from a locale object.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportLocaleLanguageParam(Tag parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag74 = (SetTag) setTagPool.get(SetTag.class);
        tag74.setPageContext(pageContext);
        tag74.setParent(parent);
        tag74.setScope("request");
        tag74.setValue(PageContextImpl.evaluateExpression("${param['hl']}", Object.class, pageContext, null));
        tag74.setVar("localeLanguageCode");
        tag74.doStartTag();
        if (tag74.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag74);
            return true;
        }
        setTagPool.reuse(tag74);
        return false;
    }

    /**
     * Second branch. It applies when the session bean has a locale. EL navigation yields null
     * rather than failing when sessionBean itself is absent, so a missing bean simply makes the
     * test false.
     */
    @SuppressWarnings({"unchecked"})
    private boolean whenSessionLocaleSet(Tag parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        WhenTag tag75 = (WhenTag) whenTagPool.get(WhenTag.class);
        tag75.setPageContext(pageContext);
        tag75.setParent(parent);
        tag75.setTest(((Boolean) PageContextImpl.evaluateExpression("${sessionScope.sessionBean.locale != null}", Boolean.class, pageContext, null)).booleanValue());
        if (tag75.doStartTag() != Tag.SKIP_BODY) {
            do {
                if (exportSessionLocale(tag75, pageContext)) {
                    return true;
                }
                if (exportSessionLanguageCode(tag75, pageContext)) {
                    return true;
                }
            } while (tag75.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
        }
        if (tag75.doEndTag() == Tag.SKIP_PAGE) {
            whenTagPool.reuse(tag75);
            return true;
        }
        whenTagPool.reuse(tag75);
        return false;
    }

    /**
     * Stores the session bean's locale value itself under locale. exportRequestLocale later hands
     * it to fmt:setLocale.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportSessionLocale(Tag parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag79 = (SetTag) setTagPool.get(SetTag.class);
        tag79.setPageContext(pageContext);
        tag79.setParent(parent);
        tag79.setScope("request");
        tag79.setValue(PageContextImpl.evaluateExpression("${sessionScope.sessionBean.locale}", Object.class, pageContext, null));
        tag79.setVar("locale");
        tag79.doStartTag();
        if (tag79.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag79);
            return true;
        }
        setTagPool.reuse(tag79);
        return false;
    }

    /**
     * Stores the language part of the session locale, read through its language property, under
     * localeLanguageCode. Example: a locale de_CH gives de.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportSessionLanguageCode(Tag parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag80 = (SetTag) setTagPool.get(SetTag.class);
        tag80.setPageContext(pageContext);
        tag80.setParent(parent);
        tag80.setScope("request");
        tag80.setValue(PageContextImpl.evaluateExpression("${sessionScope.sessionBean.locale.language}", Object.class, pageContext, null));
        tag80.setVar("localeLanguageCode");
        tag80.doStartTag();
        if (tag80.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag80);
            return true;
        }
        setTagPool.reuse(tag80);
        return false;
    }

    /**
     * Third branch. The locale from the application's database context config is used when there
     * is no hl parameter and no session locale.
     */
    @SuppressWarnings({"unchecked"})
    private boolean whenAppLocaleSet(Tag parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        WhenTag tag81 = (WhenTag) whenTagPool.get(WhenTag.class);
        tag81.setPageContext(pageContext);
        tag81.setParent(parent);
        tag81.setTest(((Boolean) PageContextImpl.evaluateExpression("${applicationScope.databaseContext.localConfig.locale != null}", Boolean.class, pageContext, null)).booleanValue());
        if (tag81.doStartTag() != Tag.SKIP_BODY) {
            do {
                if (exportAppLocale(tag81, pageContext)) {
                    return true;
                }
                if (exportAppLanguageCode(tag81, pageContext)) {
                    return true;
                }
            } while (tag81.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
        }
        if (tag81.doEndTag() == Tag.SKIP_PAGE) {
            whenTagPool.reuse(tag81);
            return true;
        }
        whenTagPool.reuse(tag81);
        return false;
    }

    /**
     * Stores the configured locale value under locale, in the same request attribute the other
     * branches use.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportAppLocale(Tag parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag85 = (SetTag) setTagPool.get(SetTag.class);
        tag85.setPageContext(pageContext);
        tag85.setParent(parent);
        tag85.setScope("request");
        tag85.setValue(PageContextImpl.evaluateExpression("${applicationScope.databaseContext.localConfig.locale}", Object.class, pageContext, null));
        tag85.setVar("locale");
        tag85.doStartTag();
        if (tag85.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag85);
            return true;
        }
        setTagPool.reuse(tag85);
        return false;
    }

    /**
     * Stores the configured locale's language property under localeLanguageCode, mirroring
     * exportSessionLanguageCode for the application-wide setting.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportAppLanguageCode(Tag parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag86 = (SetTag) setTagPool.get(SetTag.class);
        tag86.setPageContext(pageContext);
        tag86.setParent(parent);
        tag86.setScope("request");
        tag86.setValue(PageContextImpl.evaluateExpression("${applicationScope.databaseContext.localConfig.locale.language}", Object.class, pageContext, null));
        tag86.setVar("localeLanguageCode");
        tag86.doStartTag();
        if (tag86.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag86);
            return true;
        }
        setTagPool.reuse(tag86);
        return false;
    }

    /**
     * Last branch. When no earlier branch matched and nothing has put a locale into request scope,
     * both attributes default to en. If a locale is already in request scope, none of the four
     * branches sets anything.
     */
    @SuppressWarnings({"unchecked"})
    private boolean whenRequestLocaleNull(Tag parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        WhenTag tag87 = (WhenTag) whenTagPool.get(WhenTag.class);
        tag87.setPageContext(pageContext);
        tag87.setParent(parent);
        tag87.setTest(((Boolean) PageContextImpl.evaluateExpression("${requestScope.locale == null}", Boolean.class, pageContext, null)).booleanValue());

        if (tag87.doStartTag() != Tag.SKIP_BODY) {
            do {
                if (exportDefaultLocaleEn(tag87, pageContext)) {
                    return true;
                }
                if (exportDefaultLanguageEn(tag87, pageContext)) {
                    return true;
                }
            } while (tag87.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
        }

        if (tag87.doEndTag() == Tag.SKIP_PAGE) {
            whenTagPool.reuse(tag87);
            return true;
        }

        whenTagPool.reuse(tag87);
        return false;
    }

    /**
     * Stores the plain string en, not a Locale object, as the fallback locale. fmt:setLocale
     * accepts either form.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportDefaultLocaleEn(Tag parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag91 = (SetTag) setTagPool.get(SetTag.class);
        tag91.setPageContext(pageContext);
        tag91.setParent(parent);
        tag91.setScope("request");
        tag91.setValue(new String("en"));
        tag91.setVar("locale");
        tag91.doStartTag();
        if (tag91.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag91);
            return true;
        }
        setTagPool.reuse(tag91);
        return false;
    }

    /**
     * Fallback language code en, paired with exportDefaultLocaleEn inside the same branch body.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportDefaultLanguageEn(Tag parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag92 = (SetTag) setTagPool.get(SetTag.class);
        tag92.setPageContext(pageContext);
        tag92.setParent(parent);
        tag92.setScope("request");
        tag92.setValue(new String("en"));
        tag92.setVar("localeLanguageCode");
        tag92.doStartTag();

        if (tag92.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag92);
            return true;
        }

        setTagPool.reuse(tag92);
        return false;
    }

    /**
     * Applies requestScope.locale as the request's formatting locale through fmt:setLocale. The
     * value may be a string such as en or fr from the branches above, or a locale object from the
     * session or config. exportContentShopUrl and exportRegisterUrl, called later, resolve their
     * messages against it.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportRequestLocale(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetLocaleTag tag93 = (SetLocaleTag) setLocaleTagPool.get(SetLocaleTag.class);
        tag93.setPageContext(pageContext);
        tag93.setParent(null);
        tag93.setScope("request");
        tag93.setValue(PageContextImpl.evaluateExpression("${requestScope.locale}", Object.class, pageContext, null));
        tag93.doStartTag();

        if (tag93.doEndTag() == Tag.SKIP_PAGE) {
            setLocaleTagPool.reuse(tag93);
            return true;
        }

        setLocaleTagPool.reuse(tag93);
        return false;
    }

    /**
     * Baseline isAdmin for anonymous requests. It must run before ifAuthUserPresent so that a
     * logged-in user's flag overwrites the baseline, and not the other way round.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportAdminFalse(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag94 = (SetTag) setTagPool.get(SetTag.class);
        tag94.setPageContext(pageContext);
        tag94.setParent(null);
        tag94.setScope("request");
        tag94.setValue(new String("false"));
        tag94.setVar("isAdmin");
        tag94.doStartTag();
        if (tag94.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag94);
            return true;
        }
        setTagPool.reuse(tag94);
        return false;
    }

    /**
     * Replaces the baseline with the logged-in user's admin flag when the session bean holds an
     * authenticated user. If there is no session bean or no user, the test is false and isAdmin
     * stays the string false.
     */
    @SuppressWarnings({"unchecked"})
    private boolean ifAuthUserPresent(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        IfTag tag95 = (IfTag) ifTagPool.get(IfTag.class);
        tag95.setPageContext(pageContext);
        tag95.setParent(null);
        tag95.setTest(((Boolean) PageContextImpl.evaluateExpression("${sessionScope.sessionBean.authUser != null}", Boolean.class, pageContext, null)).booleanValue());
        if (tag95.doStartTag() != Tag.SKIP_BODY) {
            do {
                if (exportJuniorEditionLocale(tag95, pageContext)) {
                    return true;
                }
            } while (tag95.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
        }
        if (tag95.doEndTag() == Tag.SKIP_PAGE) {
            ifTagPool.reuse(tag95);
            return true;
        }
        ifTagPool.reuse(tag95);
        return false;
    }

    /**
     * Stores the authenticated user's admin property under isAdmin. It runs only inside
     * ifAuthUserPresent, so authUser is known to be non-null here.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportJuniorEditionLocale(Tag parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag98 = (SetTag) setTagPool.get(SetTag.class);
        tag98.setPageContext(pageContext);
        tag98.setParent(parent);
        tag98.setScope("request");
        tag98.setValue(PageContextImpl.evaluateExpression("${sessionScope.sessionBean.authUser.admin}", Object.class, pageContext, null));
        tag98.setVar("isAdmin");
        tag98.doStartTag();
        if (tag98.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag98);
            return true;
        }
        setTagPool.reuse(tag98);
        return false;
    }

    /**
     * Compares the center parameter with the exact text false. A missing parameter (null) or any
     * other value such as true or 0 passes, so centering is the default and only ?center=false
     * turns it off.
     */
    @SuppressWarnings({"unchecked"})
    private boolean ifCenterParamNotFalse(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        IfTag tag99 = (IfTag) ifTagPool.get(IfTag.class);
        tag99.setPageContext(pageContext);
        tag99.setParent(null);
        tag99.setTest(((java.lang.Boolean) PageContextImpl.evaluateExpression("${param['center'] != 'false'}", Boolean.class, pageContext, null)).booleanValue());
        if (tag99.doStartTag() != Tag.SKIP_BODY) {
            do {
                if (exportCompendioEdition(tag99, pageContext)) {
                    return true;
                }
            } while (tag99.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
        }
        if (tag99.doEndTag() == Tag.SKIP_PAGE) {
            ifTagPool.reuse(tag99);
            return true;
        }
        ifTagPool.reuse(tag99);
        return false;
    }

    /**
     * Stores centralize under containerClass. Nothing else in this page sets that attribute, so
     * when ?center=false is given it stays absent.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportCompendioEdition(Tag parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag102 = (SetTag) setTagPool.get(SetTag.class);
        tag102.setPageContext(pageContext);
        tag102.setParent(parent);
        tag102.setScope("request");
        tag102.setValue(new String("centralize"));
        tag102.setVar("containerClass");
        tag102.doStartTag();
        if (tag102.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag102);
            return true;
        }
        setTagPool.reuse(tag102);
        return false;
    }

    /**
     * Looks up key import.value.contentShop in the resource bundle of the current localization
     * context and stores the text under contentShopUrl instead of writing it out. The lookup uses
     * the locale set by exportRequestLocale. When no bundle or key is found, JSTL stores the key
     * wrapped in ??? marks.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportContentShopUrl(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        MessageTag tag104 = (MessageTag) messageTagPool.get(MessageTag.class);
        tag104.setPageContext(pageContext);
        tag104.setParent(null);
        tag104.setScope("request");
        tag104.setVar("contentShopUrl");
        tag104.setKey("import.value.contentShop");
        tag104.doStartTag();
        if (tag104.doEndTag() == Tag.SKIP_PAGE) {
            messageTagPool.reuse(tag104);
            return true;
        }
        messageTagPool.reuse(tag104);
        return false;
    }

    /**
     * Same lookup pattern for key registration.value.register, stored under registerUrl. It also
     * depends on exportRequestLocale having run first.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportRegisterUrl(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        MessageTag tag106 = (MessageTag) messageTagPool.get(MessageTag.class);
        tag106.setPageContext(pageContext);
        tag106.setParent(null);
        tag106.setScope("request");
        tag106.setVar("registerUrl");
        tag106.setKey("registration.value.register");
        tag106.doStartTag();
        if (tag106.doEndTag() == Tag.SKIP_PAGE) {
            messageTagPool.reuse(tag106);
            return true;
        }
        messageTagPool.reuse(tag106);
        return false;
    }

    /**
     * Counts the entries of userDetails with fn:length, which yields 0 for null, and stores the
     * number as userCount. exportLoginExpandCreateStudent later compares it with 1.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportUserCount(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag108 = (SetTag) setTagPool.get(SetTag.class);
        tag108.setPageContext(pageContext);
        tag108.setParent(null);
        tag108.setScope("request");
        tag108.setValue(PageContextImpl.evaluateExpression("${fn:length(applicationScope.databaseContext.userDao.userDetails)}", Object.class, pageContext, lengthFunctionMapper));
        tag108.setVar("userCount");
        tag108.doStartTag();
        if (tag108.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag108);
            return true;
        }
        setTagPool.reuse(tag108);
        return false;
    }

    /**
     * Default edition premium, set before the parameter and configuration overrides that follow,
     * so edition always has a value.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportPremiumEdition(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag110 = (SetTag) setTagPool.get(SetTag.class);
        tag110.setPageContext(pageContext);
        tag110.setParent(null);
        tag110.setScope("request");
        tag110.setValue(new String("premium"));
        tag110.setVar("edition");
        tag110.doStartTag();
        if (tag110.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag110);
            return true;
        }
        setTagPool.reuse(tag110);
        return false;
    }

    /**
     * Lets a non-empty edition request parameter override the default; an empty ?edition= is
     * ignored. The three configuration checks that follow can still override it.
     */
    @SuppressWarnings({"unchecked"})
    private boolean ifEditionParamPresent(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        IfTag tag111 = (IfTag) ifTagPool.get(IfTag.class);
        tag111.setPageContext(pageContext);
        tag111.setParent(null);
        tag111.setTest(((Boolean) PageContextImpl.evaluateExpression("${!empty param.edition}", Boolean.class, pageContext, null)).booleanValue());
        if (tag111.doStartTag() != Tag.SKIP_BODY) {
            do {
                if (exportLowerCaseTheme(tag111, pageContext)) {
                    return true;
                }
            } while (tag111.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
        }
        if (tag111.doEndTag() == Tag.SKIP_PAGE) {
            ifTagPool.reuse(tag111);
            return true;
        }
        ifTagPool.reuse(tag111);
        return false;
    }

    /**
     * Stores the edition parameter exactly as sent, without lowercasing. So ?edition=Basic gives
     * edition Basic, and the later case-sensitive comparisons with basic do not match it.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportLowerCaseTheme(Tag parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag114 = (SetTag) setTagPool.get(SetTag.class);
        tag114.setPageContext(pageContext);
        tag114.setParent(parent);
        tag114.setScope("request");
        tag114.setValue(PageContextImpl.evaluateExpression("${param.edition}", Object.class, pageContext, null));
        tag114.setVar("edition");
        tag114.doStartTag();
        if (tag114.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag114);
            return true;
        }
        setTagPool.reuse(tag114);
        return false;
    }

    /**
     * Overrides edition with basic when the configured edition's name is basic. Null-safe EL
     * navigation makes the test false if any link in databaseContext.applicationConfig.edition is
     * missing.
     */
    @SuppressWarnings({"unchecked"})
    private boolean ifBasicEdition(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        IfTag tag115 = (IfTag) ifTagPool.get(IfTag.class);
        tag115.setPageContext(pageContext);
        tag115.setParent(null);
        tag115.setTest(((Boolean) PageContextImpl.evaluateExpression("${applicationScope.databaseContext.applicationConfig.edition.name == 'basic'}", Boolean.class, pageContext, null)).booleanValue());
        if (tag115.doStartTag() != Tag.SKIP_BODY) {
            do {
                if (exportBasicEdition(tag115, pageContext)) {
                    return true;
                }
            } while (tag115.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
        }
        if (tag115.doEndTag() == Tag.SKIP_PAGE) {
            ifTagPool.reuse(tag115);
            return true;
        }
        ifTagPool.reuse(tag115);
        return false;
    }

    /**
     * Stores basic under edition, replacing the default or the parameter value.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportBasicEdition(Tag parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag118 = (SetTag) setTagPool.get(SetTag.class);
        tag118.setPageContext(pageContext);
        tag118.setParent(parent);
        tag118.setScope("request");
        tag118.setValue(new String("basic"));
        tag118.setVar("edition");
        tag118.doStartTag();
        if (tag118.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag118);
            return true;
        }
        setTagPool.reuse(tag118);
        return false;
    }

    /**
     * Overrides edition with junior when the configured edition's name is junior. The override is
     * later rewritten to basic by ifJuniorEditionChosen.
     */
    @SuppressWarnings({"unchecked"})
    private boolean ifJuniorEdition(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        IfTag tag119 = (IfTag) ifTagPool.get(IfTag.class);
        tag119.setPageContext(pageContext);
        tag119.setParent(null);
        tag119.setTest(((Boolean) PageContextImpl.evaluateExpression("${applicationScope.databaseContext.applicationConfig.edition.name == 'junior'}", Boolean.class, pageContext, null)).booleanValue());
        if (tag119.doStartTag() != Tag.SKIP_BODY) {
            do {
                if (exportJuniorEdition(tag119, pageContext)) {
                    return true;
                }
            } while (tag119.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
        }
        if (tag119.doEndTag() == Tag.SKIP_PAGE) {
            ifTagPool.reuse(tag119);
            return true;
        }
        ifTagPool.reuse(tag119);
        return false;
    }

    /**
     * Stores junior under edition. exportIsJunior and the image and logo lookups see this value
     * before the rewrite.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportJuniorEdition(Tag parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag122 = (SetTag) setTagPool.get(SetTag.class);
        tag122.setPageContext(pageContext);
        tag122.setParent(parent);
        tag122.setScope("request");
        tag122.setValue(new String("junior"));
        tag122.setVar("edition");
        tag122.doStartTag();
        if (tag122.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag122);
            return true;
        }
        setTagPool.reuse(tag122);
        return false;
    }

    /**
     * Overrides edition with compendio when the configured edition's name is compendio. At most
     * one of the three configuration checks can match, since they test the same name.
     */
    @SuppressWarnings({"unchecked"})
    private boolean ifCompendioEdition(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        IfTag tag123 = (IfTag) ifTagPool.get(IfTag.class);
        tag123.setPageContext(pageContext);
        tag123.setParent(null);
        tag123.setTest(((Boolean) PageContextImpl.evaluateExpression("${applicationScope.databaseContext.applicationConfig.edition.name == 'compendio'}", Boolean.class, pageContext, null)).booleanValue());
        if (tag123.doStartTag() != Tag.SKIP_BODY) {
            do {
                if (exportCompendioEditionName(tag123, pageContext)) {
                    return true;
                }
            } while (tag123.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
        }
        if (tag123.doEndTag() == Tag.SKIP_PAGE) {
            ifTagPool.reuse(tag123);
            return true;
        }
        ifTagPool.reuse(tag123);
        return false;
    }

    /**
     * Stores compendio under edition. exportIsCompendio later turns this into the isCompendio
     * flag.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportCompendioEditionName(Tag parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag126 = (SetTag) setTagPool.get(SetTag.class);
        tag126.setPageContext(pageContext);
        tag126.setParent(parent);
        tag126.setScope("request");
        tag126.setValue(new String("compendio"));
        tag126.setVar("edition");
        tag126.doStartTag();
        if (tag126.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag126);
            return true;
        }
        setTagPool.reuse(tag126);
        return false;
    }

    /**
     * Sets theme only when the database context's local config has a theme. Otherwise the
     * attribute stays absent and the image lookup starts with a null theme.
     */
    @SuppressWarnings({"unchecked"})
    private boolean ifThemeSet(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        IfTag tag127 = (IfTag) ifTagPool.get(IfTag.class);
        tag127.setPageContext(pageContext);
        tag127.setParent(null);
        tag127.setTest(((Boolean) PageContextImpl.evaluateExpression("${applicationScope.databaseContext.localConfig.theme != null}", Boolean.class, pageContext, null)).booleanValue());
        if (tag127.doStartTag() != Tag.SKIP_BODY) {
            do {
                if (exportThemeValue(tag127, pageContext)) {
                    return true;
                }
            } while (tag127.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
        }
        if (tag127.doEndTag() == Tag.SKIP_PAGE) {
            ifTagPool.reuse(tag127);
            return true;
        }
        ifTagPool.reuse(tag127);
        return false;
    }

    /**
     * Lowercases the configured theme so it can be used as a folder name under /images/themes.
     * Example: Blue becomes blue.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportThemeValue(Tag parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag130 = (SetTag) setTagPool.get(SetTag.class);
        tag130.setPageContext(pageContext);
        tag130.setParent(parent);
        tag130.setScope("request");
        tag130.setValue(PageContextImpl.evaluateExpression("${fn:toLowerCase(applicationScope.databaseContext.localConfig.theme)}", Object.class, pageContext, toLowerCaseFunctionMapper));
        tag130.setVar("theme");
        tag130.doStartTag();
        if (tag130.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag130);
            return true;
        }
        setTagPool.reuse(tag130);
        return false;
    }

    /**
     * First computation of isJunior, from the edition before ifJuniorEditionChosen runs.
     * exportApplyJuniorStyles copies this value, and exportIsJuniorFlag later overwrites isJunior
     * itself.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportIsJunior(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag132 = (SetTag) setTagPool.get(SetTag.class);
        tag132.setPageContext(pageContext);
        tag132.setParent(null);
        tag132.setScope("request");
        tag132.setValue(PageContextImpl.evaluateExpression("${edition == 'junior'}", Object.class, pageContext, null));
        tag132.setVar("isJunior");
        tag132.doStartTag();
        if (tag132.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag132);
            return true;
        }
        setTagPool.reuse(tag132);
        return false;
    }

    /**
     * Captures isJunior before the junior-to-basic rewrite, so junior styling stays on for a
     * junior edition even though isJunior ends up false.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportApplyJuniorStyles(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag134 = (SetTag) setTagPool.get(SetTag.class);
        tag134.setPageContext(pageContext);
        tag134.setParent(null);
        tag134.setScope("request");
        tag134.setValue(PageContextImpl.evaluateExpression("${isJunior}", Object.class, pageContext, null));
        tag134.setVar("applyJuniorStyles");
        tag134.doStartTag();
        if (tag134.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag134);
            return true;
        }
        setTagPool.reuse(tag134);
        return false;
    }

    /**
     * Baseline false for isPseudoJunior. It must precede ifJuniorEditionChosen, which sets true
     * only in the junior case.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportIsPseudoJuniorFalse(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag136 = (SetTag) setTagPool.get(SetTag.class);
        tag136.setPageContext(pageContext);
        tag136.setParent(null);
        tag136.setScope("request");
        tag136.setValue(PageContextImpl.evaluateExpression("${false}", Object.class, pageContext, null));
        tag136.setVar("isPseudoJunior");
        tag136.doStartTag();
        if (tag136.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag136);
            return true;
        }
        setTagPool.reuse(tag136);
        return false;
    }

    /**
     * When the edition is junior, it rewrites edition to basic and sets isPseudoJunior to true, so
     * edition-based checks from here on treat the request as basic. Example: a configured junior
     * edition ends with isBasic true, isJunior false and isPseudoJunior true.
     */
    @SuppressWarnings({"unchecked"})
    private boolean ifJuniorEditionChosen(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        IfTag tag138 = (IfTag) ifTagPool.get(IfTag.class);
        tag138.setPageContext(pageContext);
        tag138.setParent(null);
        tag138.setTest(((Boolean) PageContextImpl.evaluateExpression("${edition == 'junior'}", Boolean.class, pageContext, null)).booleanValue());
        if (tag138.doStartTag() != Tag.SKIP_BODY) {
            do {
                if (exportBasicEditionName(tag138, pageContext)) {
                    return true;
                }
                if (exportIsPseudoJuniorTrue(tag138, pageContext)) {
                    return true;
                }
            } while (tag138.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
        }
        if (tag138.doEndTag() == Tag.SKIP_PAGE) {
            ifTagPool.reuse(tag138);
            return true;
        }
        ifTagPool.reuse(tag138);
        return false;
    }

    /**
     * Replaces edition junior with basic. It runs before exportIsPseudoJuniorTrue within the same
     * body.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportBasicEditionName(Tag parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag142 = (SetTag) setTagPool.get(SetTag.class);
        tag142.setPageContext(pageContext);
        tag142.setParent(parent);
        tag142.setScope("request");
        tag142.setValue(new String("basic"));
        tag142.setVar("edition");
        tag142.doStartTag();
        if (tag142.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag142);
            return true;
        }
        setTagPool.reuse(tag142);
        return false;
    }

    /**
     * Marks the request as a rewritten junior edition. exportSkinChooser reads this flag.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportIsPseudoJuniorTrue(Tag parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag143 = (SetTag) setTagPool.get(SetTag.class);
        tag143.setPageContext(pageContext);
        tag143.setParent(parent);
        tag143.setScope("request");
        tag143.setValue(PageContextImpl.evaluateExpression("${true}", Object.class, pageContext, null));
        tag143.setVar("isPseudoJunior");
        tag143.doStartTag();
        if (tag143.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag143);
            return true;
        }
        setTagPool.reuse(tag143);
        return false;
    }

    /**
     * Recomputes isJunior after the rewrite. Since ifJuniorEditionChosen turns junior into basic,
     * the comparison here is false in that case. setupAdminExplanation, setupCreateUserPassword
     * and the login flags read this value.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportIsJuniorFlag(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag145 = (SetTag) setTagPool.get(SetTag.class);
        tag145.setPageContext(pageContext);
        tag145.setParent(null);
        tag145.setScope("request");
        tag145.setValue(PageContextImpl.evaluateExpression("${edition == 'junior'}", Object.class, pageContext, null));
        tag145.setVar("isJunior");
        tag145.doStartTag();
        if (tag145.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag145);
            return true;
        }
        setTagPool.reuse(tag145);
        return false;
    }

    /**
     * True when edition is exactly premium. Example: no edition parameter and no basic, junior or
     * compendio configuration gives true.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportIsPremium(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag147 = (SetTag) setTagPool.get(SetTag.class);
        tag147.setPageContext(pageContext);
        tag147.setParent(null);
        tag147.setScope("request");
        tag147.setValue(PageContextImpl.evaluateExpression("${edition == 'premium'}", Object.class, pageContext, null));
        tag147.setVar("isPremium");
        tag147.doStartTag();
        if (tag147.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag147);
            return true;
        }
        setTagPool.reuse(tag147);
        return false;
    }

    /**
     * True for a configured basic edition, an edition parameter exactly basic, and a junior
     * edition rewritten by ifJuniorEditionChosen.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportIsBasic(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag149 = (SetTag) setTagPool.get(SetTag.class);
        tag149.setPageContext(pageContext);
        tag149.setParent(null);
        tag149.setScope("request");
        tag149.setValue(PageContextImpl.evaluateExpression("${edition == 'basic'}", Object.class, pageContext, null));
        tag149.setVar("isBasic");
        tag149.doStartTag();
        if (tag149.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag149);
            return true;
        }
        setTagPool.reuse(tag149);
        return false;
    }

    /**
     * Combines the edition check with isAdmin; the baseline string false coerces to boolean false.
     * Because a junior edition has already been rewritten to basic, this is false when the junior
     * branch ran.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportIsJuniorAdmin(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag151 = (SetTag) setTagPool.get(SetTag.class);
        tag151.setPageContext(pageContext);
        tag151.setParent(null);
        tag151.setScope("request");
        tag151.setValue(PageContextImpl.evaluateExpression("${edition == 'junior' and isAdmin}", Object.class, pageContext, null));
        tag151.setVar("isJuniorAdmin");
        tag151.doStartTag();
        if (tag151.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag151);
            return true;
        }
        setTagPool.reuse(tag151);
        return false;
    }

    /**
     * Same edition check with the admin flag negated. Like isJuniorAdmin, it is false after a
     * junior edition has been rewritten to basic.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportIsJuniorStudent(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag153 = (SetTag) setTagPool.get(SetTag.class);
        tag153.setPageContext(pageContext);
        tag153.setParent(null);
        tag153.setScope("request");
        tag153.setValue(PageContextImpl.evaluateExpression("${edition == 'junior' and !isAdmin}", Object.class, pageContext, null));
        tag153.setVar("isJuniorStudent");
        tag153.doStartTag();
        if (tag153.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag153);
            return true;
        }
        setTagPool.reuse(tag153);
        return false;
    }

    /**
     * True only when edition is exactly compendio. It feeds addUserEnabled, deleteSelf and several
     * enable flags.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportIsCompendio(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag155 = (SetTag) setTagPool.get(SetTag.class);
        tag155.setPageContext(pageContext);
        tag155.setParent(null);
        tag155.setScope("request");
        tag155.setValue(PageContextImpl.evaluateExpression("${edition == 'compendio'}", Object.class, pageContext, null));
        tag155.setVar("isCompendio");
        tag155.doStartTag();
        if (tag155.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag155);
            return true;
        }
        setTagPool.reuse(tag155);
        return false;
    }

    /**
     * Default of the string true, which later EL coerces to boolean true.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportLibraryEnabledTrue(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag157 = (SetTag) setTagPool.get(SetTag.class);
        tag157.setPageContext(pageContext);
        tag157.setParent(null);
        tag157.setScope("request");
        tag157.setValue(new String("true"));
        tag157.setVar("libraryEnabled");
        tag157.doStartTag();
        if (tag157.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag157);
            return true;
        }
        setTagPool.reuse(tag157);
        return false;
    }

    /**
     * For premium users who are not admins, the library flag comes from the application option
     * allowSeeLibrary instead of the default. Example: a premium anonymous request, where isAdmin
     * is the string false, qualifies.
     */
    @SuppressWarnings({"unchecked"})
    private boolean ifPremiumNotAdmin(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        IfTag tag158 = (IfTag) ifTagPool.get(IfTag.class);
        tag158.setPageContext(pageContext);
        tag158.setParent(null);
        tag158.setTest(((Boolean) PageContextImpl.evaluateExpression("${isPremium and !isAdmin}", Boolean.class, pageContext, null)).booleanValue());
        if (tag158.doStartTag() != Tag.SKIP_BODY) {
            do {
                if (exportLibraryEnabledOption(tag158, pageContext)) {
                    return true;
                }
            } while (tag158.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
        }
        if (tag158.doEndTag() == Tag.SKIP_PAGE) {
            ifTagPool.reuse(tag158);
            return true;
        }
        ifTagPool.reuse(tag158);
        return false;
    }

    /**
     * Stores the allowSeeLibrary option under libraryEnabled. Null-safe EL navigation yields null
     * if any link of the path is missing.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportLibraryEnabledOption(Tag parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag161 = (SetTag) setTagPool.get(SetTag.class);
        tag161.setPageContext(pageContext);
        tag161.setParent(parent);
        tag161.setScope("request");
        tag161.setValue(PageContextImpl.evaluateExpression("${applicationScope.databaseContext.applicationOptionDao.applicationOption.allowSeeLibrary}", Object.class, pageContext, null));
        tag161.setVar("libraryEnabled");
        tag161.doStartTag();
        if (tag161.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag161);
            return true;
        }
        setTagPool.reuse(tag161);
        return false;
    }

    /**
     * Stores whether this is a premium admin. The very next call overwrites the same attribute.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportManageModeAvailable(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag163 = (SetTag) setTagPool.get(SetTag.class);
        tag163.setPageContext(pageContext);
        tag163.setParent(null);
        tag163.setScope("request");
        tag163.setValue(PageContextImpl.evaluateExpression("${isPremium and isAdmin}", Object.class, pageContext, null));
        tag163.setVar("manageModeAvailable");
        tag163.doStartTag();
        if (tag163.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag163);
            return true;
        }
        setTagPool.reuse(tag163);
        return false;
    }

    /**
     * Writes false to manageModeAvailable after exportManageModeAvailable, so false is the value
     * later expressions read.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportManageModeUnavailable(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag165 = (SetTag) setTagPool.get(SetTag.class);
        tag165.setPageContext(pageContext);
        tag165.setParent(null);
        tag165.setScope("request");
        tag165.setValue(PageContextImpl.evaluateExpression("${false}", Object.class, pageContext, null));
        tag165.setVar("manageModeAvailable");
        tag165.doStartTag();
        if (tag165.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag165);
            return true;
        }
        setTagPool.reuse(tag165);
        return false;
    }

    /**
     * manageMode mirrors isJuniorAdmin. ifManageMode, exportUserLibraryPrefs, exportAdminPhases
     * and exportAllowNotAdminPhases read it.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportManageMode(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag167 = (SetTag) setTagPool.get(SetTag.class);
        tag167.setPageContext(pageContext);
        tag167.setParent(null);
        tag167.setScope("request");
        tag167.setValue(PageContextImpl.evaluateExpression("${isJuniorAdmin}", Object.class, pageContext, null));
        tag167.setVar("manageMode");
        tag167.doStartTag();
        if (tag167.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag167);
            return true;
        }
        setTagPool.reuse(tag167);
        return false;
    }

    /**
     * True for premium, junior admin or compendio. Example: a configured compendio edition gives
     * true; a basic edition gives false.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportRteInputEnabled(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag169 = (SetTag) setTagPool.get(SetTag.class);
        tag169.setPageContext(pageContext);
        tag169.setParent(null);
        tag169.setScope("request");
        tag169.setValue(PageContextImpl.evaluateExpression("${isPremium || isJuniorAdmin || isCompendio}", Object.class, pageContext, null));
        tag169.setVar("rteInputEnabled");
        tag169.doStartTag();
        if (tag169.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag169);
            return true;
        }
        setTagPool.reuse(tag169);
        return false;
    }

    /**
     * Same condition as rteInputEnabled, stored separately as mediaInputEnabled.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportMediaInputEnabled(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag171 = (SetTag) setTagPool.get(SetTag.class);
        tag171.setPageContext(pageContext);
        tag171.setParent(null);
        tag171.setScope("request");
        tag171.setValue(PageContextImpl.evaluateExpression("${isPremium || isJuniorAdmin || isCompendio}", Object.class, pageContext, null));
        tag171.setVar("mediaInputEnabled");
        tag171.doStartTag();
        if (tag171.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag171);
            return true;
        }
        setTagPool.reuse(tag171);
        return false;
    }

    /**
     * Unlike the rich-text and media flags, this one also includes basic, so a rewritten junior
     * edition gets true here.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportSwitchInputEnabled(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag173 = (SetTag) setTagPool.get(SetTag.class);
        tag173.setPageContext(pageContext);
        tag173.setParent(null);
        tag173.setScope("request");
        tag173.setValue(PageContextImpl.evaluateExpression("${isPremium || isBasic || isJuniorAdmin || isCompendio}", Object.class, pageContext, null));
        tag173.setVar("switchInputEnabled");
        tag173.doStartTag();
        if (tag173.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag173);
            return true;
        }
        setTagPool.reuse(tag173);
        return false;
    }

    /**
     * Same four-way condition as switchInputEnabled, stored as phasesInputEnabled.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportPhasesInputEnabled(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag175 = (SetTag) setTagPool.get(SetTag.class);
        tag175.setPageContext(pageContext);
        tag175.setParent(null);
        tag175.setScope("request");
        tag175.setValue(PageContextImpl.evaluateExpression("${isPremium || isBasic || isJuniorAdmin || isCompendio}", Object.class, pageContext, null));
        tag175.setVar("phasesInputEnabled");
        tag175.doStartTag();
        if (tag175.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag175);
            return true;
        }
        setTagPool.reuse(tag175);
        return false;
    }

    /**
     * Same four-way condition again, stored as importInputEnabled.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportImportInputEnabled(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag177 = (SetTag) setTagPool.get(SetTag.class);
        tag177.setPageContext(pageContext);
        tag177.setParent(null);
        tag177.setScope("request");
        tag177.setValue(PageContextImpl.evaluateExpression("${isPremium || isBasic || isJuniorAdmin || isCompendio}", Object.class, pageContext, null));
        tag177.setVar("importInputEnabled");
        tag177.doStartTag();
        if (tag177.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag177);
            return true;
        }
        setTagPool.reuse(tag177);
        return false;
    }

    /**
     * Includes junior students but not basic. Example: a configured basic edition gives false,
     * compendio gives true.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportAddDeletePhasesEnabled(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag179 = (SetTag) setTagPool.get(SetTag.class);
        tag179.setPageContext(pageContext);
        tag179.setParent(null);
        tag179.setScope("request");
        tag179.setValue(PageContextImpl.evaluateExpression("${isPremium || isJuniorAdmin || isJuniorStudent || isCompendio}", Object.class, pageContext, null));
        tag179.setVar("addDeletePhasesEnabled");
        tag179.doStartTag();
        if (tag179.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag179);
            return true;
        }
        setTagPool.reuse(tag179);
        return false;
    }

    /**
     * Stored under backupRestoreAllEnabled. Only premium and the two junior roles count, so basic
     * and compendio give false.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportBackupRestoreEnabled(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag181 = (SetTag) setTagPool.get(SetTag.class);
        tag181.setPageContext(pageContext);
        tag181.setParent(null);
        tag181.setScope("request");
        tag181.setValue(PageContextImpl.evaluateExpression("${isPremium || isJuniorAdmin || isJuniorStudent}", Object.class, pageContext, null));
        tag181.setVar("backupRestoreAllEnabled");
        tag181.doStartTag();
        if (tag181.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag181);
            return true;
        }
        setTagPool.reuse(tag181);
        return false;
    }

    /**
     * Premium, junior admin or compendio; basic gives false.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportReportsEnabled(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag183 = (SetTag) setTagPool.get(SetTag.class);
        tag183.setPageContext(pageContext);
        tag183.setParent(null);
        tag183.setScope("request");
        tag183.setValue(PageContextImpl.evaluateExpression("${isPremium || isJuniorAdmin || isCompendio}", Object.class, pageContext, null));
        tag183.setVar("reportsEnabled");
        tag183.doStartTag();
        if (tag183.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag183);
            return true;
        }
        setTagPool.reuse(tag183);
        return false;
    }

    /**
     * Same condition as backupRestoreAllEnabled, stored as adminSettingsEnabled.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportAdminSettingsEnabled(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag185 = (SetTag) setTagPool.get(SetTag.class);
        tag185.setPageContext(pageContext);
        tag185.setParent(null);
        tag185.setScope("request");
        tag185.setValue(PageContextImpl.evaluateExpression("${isPremium || isJuniorAdmin || isJuniorStudent}", Object.class, pageContext, null));
        tag185.setVar("adminSettingsEnabled");
        tag185.doStartTag();
        if (tag185.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag185);
            return true;
        }
        setTagPool.reuse(tag185);
        return false;
    }

    /**
     * Same condition again, stored as passwordEnabled.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportPasswordEnabled(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag187 = (SetTag) setTagPool.get(SetTag.class);
        tag187.setPageContext(pageContext);
        tag187.setParent(null);
        tag187.setScope("request");
        tag187.setValue(PageContextImpl.evaluateExpression("${isPremium || isJuniorAdmin || isJuniorStudent}", Object.class, pageContext, null));
        tag187.setVar("passwordEnabled");
        tag187.doStartTag();
        if (tag187.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag187);
            return true;
        }
        setTagPool.reuse(tag187);
        return false;
    }

    /**
     * Stored under usersAmountLimitationEnabled. Premium, both junior roles and compendio count;
     * basic does not.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportUsersAmountLimitation(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag189 = (SetTag) setTagPool.get(SetTag.class);
        tag189.setPageContext(pageContext);
        tag189.setParent(null);
        tag189.setScope("request");
        tag189.setValue(PageContextImpl.evaluateExpression("${isPremium || isJuniorAdmin || isJuniorStudent || isCompendio}", Object.class, pageContext, null));
        tag189.setVar("usersAmountLimitationEnabled");
        tag189.doStartTag();
        if (tag189.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag189);
            return true;
        }
        setTagPool.reuse(tag189);
        return false;
    }

    /**
     * True for every edition except compendio.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportAddUserEnabled(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag191 = (SetTag) setTagPool.get(SetTag.class);
        tag191.setPageContext(pageContext);
        tag191.setParent(null);
        tag191.setScope("request");
        tag191.setValue(PageContextImpl.evaluateExpression("${!isCompendio}", Object.class, pageContext, null));
        tag191.setVar("addUserEnabled");
        tag191.doStartTag();
        if (tag191.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag191);
            return true;
        }
        setTagPool.reuse(tag191);
        return false;
    }

    /**
     * True unless the request is a junior student.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportExtrasEnabled(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag193 = (SetTag) setTagPool.get(SetTag.class);
        tag193.setPageContext(pageContext);
        tag193.setParent(null);
        tag193.setScope("request");
        tag193.setValue(PageContextImpl.evaluateExpression("${!isJuniorStudent}", Object.class, pageContext, null));
        tag193.setVar("extrasEnabled");
        tag193.doStartTag();
        if (tag193.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag193);
            return true;
        }
        setTagPool.reuse(tag193);
        return false;
    }

    /**
     * Premium, basic, junior admin or compendio; the complement case is covered by subjectsRows.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportSubjectsColumns(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag195 = (SetTag) setTagPool.get(SetTag.class);
        tag195.setPageContext(pageContext);
        tag195.setParent(null);
        tag195.setScope("request");
        tag195.setValue(PageContextImpl.evaluateExpression("${isPremium || isBasic || isJuniorAdmin || isCompendio}", Object.class, pageContext, null));
        tag195.setVar("subjectsColumns");
        tag195.doStartTag();
        if (tag195.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag195);
            return true;
        }
        setTagPool.reuse(tag195);
        return false;
    }

    /**
     * True only for a junior student.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportSubjectsRows(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag197 = (SetTag) setTagPool.get(SetTag.class);
        tag197.setPageContext(pageContext);
        tag197.setParent(null);
        tag197.setScope("request");
        tag197.setValue(PageContextImpl.evaluateExpression("${isJuniorStudent}", Object.class, pageContext, null));
        tag197.setVar("subjectsRows");
        tag197.doStartTag();
        if (tag197.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag197);
            return true;
        }
        setTagPool.reuse(tag197);
        return false;
    }

    /**
     * Premium or basic. A rewritten junior edition counts as basic here.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportSpecialPracticeCommand(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag199 = (SetTag) setTagPool.get(SetTag.class);
        tag199.setPageContext(pageContext);
        tag199.setParent(null);
        tag199.setScope("request");
        tag199.setValue(PageContextImpl.evaluateExpression("${isPremium || isBasic}", Object.class, pageContext, null));
        tag199.setVar("specialPracticeCommand");
        tag199.doStartTag();
        if (tag199.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag199);
            return true;
        }
        setTagPool.reuse(tag199);
        return false;
    }

    /**
     * Reads and rewrites libraryEnabled, keeping the earlier value only when the request is not a
     * junior student. Example: a premium non-admin with allowSeeLibrary false stays false; the
     * default true with isJuniorStudent false stays true.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportLibraryEnabledRestricted(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag201 = (SetTag) setTagPool.get(SetTag.class);
        tag201.setPageContext(pageContext);
        tag201.setParent(null);
        tag201.setScope("request");
        tag201.setValue(PageContextImpl.evaluateExpression("${libraryEnabled and !isJuniorStudent}", Object.class, pageContext, null));
        tag201.setVar("libraryEnabled");
        tag201.doStartTag();
        if (tag201.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag201);
            return true;
        }
        setTagPool.reuse(tag201);
        return false;
    }

    /**
     * True when the edition is premium, basic or compendio and the restricted libraryEnabled
     * holds. Example: basic with the default library flag gives true.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportLibraryPrefs(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag203 = (SetTag) setTagPool.get(SetTag.class);
        tag203.setPageContext(pageContext);
        tag203.setParent(null);
        tag203.setScope("request");
        tag203.setValue(PageContextImpl.evaluateExpression("${(isPremium || isBasic || isCompendio) and libraryEnabled}", Object.class, pageContext, null));
        tag203.setVar("libraryPrefs");
        tag203.doStartTag();
        if (tag203.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag203);
            return true;
        }
        setTagPool.reuse(tag203);
        return false;
    }

    /**
     * Copies manageModeAvailable, which is false at this point because of
     * exportManageModeUnavailable.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportAdminLibraryPrefs(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag205 = (SetTag) setTagPool.get(SetTag.class);
        tag205.setPageContext(pageContext);
        tag205.setParent(null);
        tag205.setScope("request");
        tag205.setValue(PageContextImpl.evaluateExpression("${manageModeAvailable}", Object.class, pageContext, null));
        tag205.setVar("adminLibraryPrefs");
        tag205.doStartTag();
        if (tag205.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag205);
            return true;
        }
        setTagPool.reuse(tag205);
        return false;
    }

    /**
     * Negation of manageMode.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportUserLibraryPrefs(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag207 = (SetTag) setTagPool.get(SetTag.class);
        tag207.setPageContext(pageContext);
        tag207.setParent(null);
        tag207.setScope("request");
        tag207.setValue(PageContextImpl.evaluateExpression("${!manageMode}", Object.class, pageContext, null));
        tag207.setVar("userLibraryPrefs");
        tag207.doStartTag();
        if (tag207.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag207);
            return true;
        }
        setTagPool.reuse(tag207);
        return false;
    }

    /**
     * Either manageMode or manageModeAvailable.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportAdminPhases(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag209 = (SetTag) setTagPool.get(SetTag.class);
        tag209.setPageContext(pageContext);
        tag209.setParent(null);
        tag209.setScope("request");
        tag209.setValue(PageContextImpl.evaluateExpression("${manageMode || manageModeAvailable}", Object.class, pageContext, null));
        tag209.setVar("adminPhases");
        tag209.doStartTag();
        if (tag209.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag209);
            return true;
        }
        setTagPool.reuse(tag209);
        return false;
    }

    /**
     * Negation of manageMode, stored as allowNotAdminPhases.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportAllowNotAdminPhases(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag211 = (SetTag) setTagPool.get(SetTag.class);
        tag211.setPageContext(pageContext);
        tag211.setParent(null);
        tag211.setScope("request");
        tag211.setValue(PageContextImpl.evaluateExpression("${!manageMode}", Object.class, pageContext, null));
        tag211.setVar("allowNotAdminPhases");
        tag211.doStartTag();
        if (tag211.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag211);
            return true;
        }
        setTagPool.reuse(tag211);
        return false;
    }

    /**
     * Shows the activation tab unless the request is a junior student.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportActivationTab(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag213 = (SetTag) setTagPool.get(SetTag.class);
        tag213.setPageContext(pageContext);
        tag213.setParent(null);
        tag213.setScope("request");
        tag213.setValue(PageContextImpl.evaluateExpression("${!isJuniorStudent}", Object.class, pageContext, null));
        tag213.setVar("activationTab");
        tag213.doStartTag();
        if (tag213.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag213);
            return true;
        }
        setTagPool.reuse(tag213);
        return false;
    }

    /**
     * Same negated junior-student condition, stored as practiceConfig.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportPracticeConfig(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag215 = (SetTag) setTagPool.get(SetTag.class);
        tag215.setPageContext(pageContext);
        tag215.setParent(null);
        tag215.setScope("request");
        tag215.setValue(PageContextImpl.evaluateExpression("${!isJuniorStudent}", Object.class, pageContext, null));
        tag215.setVar("practiceConfig");
        tag215.doStartTag();
        if (tag215.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag215);
            return true;
        }
        setTagPool.reuse(tag215);
        return false;
    }

    /**
     * Same negated junior-student condition, stored as practiceSettings.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportPracticeSettings(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag217 = (SetTag) setTagPool.get(SetTag.class);
        tag217.setPageContext(pageContext);
        tag217.setParent(null);
        tag217.setScope("request");
        tag217.setValue(PageContextImpl.evaluateExpression("${!isJuniorStudent}", Object.class, pageContext, null));
        tag217.setVar("practiceSettings");
        tag217.doStartTag();
        if (tag217.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag217);
            return true;
        }
        setTagPool.reuse(tag217);
        return false;
    }

    /**
     * Runs exportAdminModeClass only when manageMode is true.
     */
    @SuppressWarnings({"unchecked"})
    private boolean ifManageMode(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        IfTag tag219 = (IfTag) ifTagPool.get(IfTag.class);
        tag219.setPageContext(pageContext);
        tag219.setParent(null);
        tag219.setTest(((java.lang.Boolean) PageContextImpl.evaluateExpression("${manageMode}", Boolean.class, pageContext, null)).booleanValue());
        if (tag219.doStartTag() != Tag.SKIP_BODY) {
            do {
                if (exportAdminModeClass(tag219, pageContext)) {
                    return true;
                }
            } while (tag219.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
        }
        if (tag219.doEndTag() == Tag.SKIP_PAGE) {
            ifTagPool.reuse(tag219);
            return true;
        }
        ifTagPool.reuse(tag219);
        return false;
    }

    /**
     * Stores admin-mode under adminModeClass. It runs only inside ifManageMode.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportAdminModeClass(Tag parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag222 = (SetTag) setTagPool.get(SetTag.class);
        tag222.setPageContext(pageContext);
        tag222.setParent(parent);
        tag222.setScope("request");
        tag222.setValue(new String("admin-mode"));
        tag222.setVar("adminModeClass");
        tag222.doStartTag();
        if (tag222.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag222);
            return true;
        }
        setTagPool.reuse(tag222);
        return false;
    }

    /**
     * Stored under the name skinChoser as written. Example: a rewritten junior edition has
     * isPseudoJunior true and gives true; a plain basic edition gives false.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportSkinChooser(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag224 = (SetTag) setTagPool.get(SetTag.class);
        tag224.setPageContext(pageContext);
        tag224.setParent(null);
        tag224.setScope("request");
        tag224.setValue(PageContextImpl.evaluateExpression("${isPremium || isJunior || isPseudoJunior}", Object.class, pageContext, null));
        tag224.setVar("skinChoser");
        tag224.doStartTag();
        if (tag224.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag224);
            return true;
        }
        setTagPool.reuse(tag224);
        return false;
    }

    /**
     * True unless the edition is compendio, the same condition as addUserEnabled.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportDeleteSelf(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag226 = (SetTag) setTagPool.get(SetTag.class);
        tag226.setPageContext(pageContext);
        tag226.setParent(null);
        tag226.setScope("request");
        tag226.setValue(PageContextImpl.evaluateExpression("${!isCompendio}", Object.class, pageContext, null));
        tag226.setVar("deleteSelf");
        tag226.doStartTag();
        if (tag226.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag226);
            return true;
        }
        setTagPool.reuse(tag226);
        return false;
    }

    /**
     * Copies isJunior after it was recomputed by exportIsJuniorFlag.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportSetupAdminExplanation(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag228 = (SetTag) setTagPool.get(SetTag.class);
        tag228.setPageContext(pageContext);
        tag228.setParent(null);
        tag228.setScope("request");
        tag228.setValue(PageContextImpl.evaluateExpression("${isJunior}", Object.class, pageContext, null));
        tag228.setVar("setupAdminExplanation");
        tag228.doStartTag();
        if (tag228.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag228);
            return true;
        }
        setTagPool.reuse(tag228);
        return false;
    }

    /**
     * Also copies the recomputed isJunior.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportSetupCreateUserPassword(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag230 = (SetTag) setTagPool.get(SetTag.class);
        tag230.setPageContext(pageContext);
        tag230.setParent(null);
        tag230.setScope("request");
        tag230.setValue(PageContextImpl.evaluateExpression("${isJunior}", Object.class, pageContext, null));
        tag230.setVar("setupCreateUserPassword");
        tag230.doStartTag();
        if (tag230.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag230);
            return true;
        }
        setTagPool.reuse(tag230);
        return false;
    }

    /**
     * True when isJunior holds and exactly one user exists. EL compares userCount with 1
     * numerically. Example: userCount 0 or 2 gives false.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportLoginExpandCreateStudent(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag232 = (SetTag) setTagPool.get(SetTag.class);
        tag232.setPageContext(pageContext);
        tag232.setParent(null);
        tag232.setScope("request");
        tag232.setValue(PageContextImpl.evaluateExpression("${isJunior and userCount == 1}", Object.class, pageContext, null));
        tag232.setVar("loginExpandCreateStudent");
        tag232.doStartTag();
        if (tag232.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag232);
            return true;
        }
        setTagPool.reuse(tag232);
        return false;
    }

    /**
     * Negation of the recomputed isJunior.
     */
    @SuppressWarnings({"unchecked"})
    private boolean exportLoginCreateUserPassword(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag tag234 = (SetTag) setTagPool.get(SetTag.class);
        tag234.setPageContext(pageContext);
        tag234.setParent(null);
        tag234.setScope("request");
        tag234.setValue(PageContextImpl.evaluateExpression("${!isJunior}", Object.class, pageContext, null));
        tag234.setVar("loginCreateUserPassword");
        tag234.doStartTag();
        if (tag234.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(tag234);
            return true;
        }
        setTagPool.reuse(tag234);
        return false;
    }

    /**
     * Creates a new HeadTag for this request, since simple tags are not pooled. It injects
     * container resources when an injector is registered, gives the tag the page context and runs
     * it. It always returns false; a SkipPageException from doTag propagates to the catch in
     * _jspService, which ignores it, so the page ends there.
     */
    private boolean invokeFirstTag(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        HeadTag firstTag = new HeadTag();
        if (resourceInjector != null)
            resourceInjector.inject(firstTag);
        firstTag.setJspContext(pageContext);
        firstTag.doTag();
        return false;
    }

    /**
     * Same pattern for SecondTag, which _jspService runs inside the container div after the body
     * and div opening tags are written.
     */
    private boolean invokeSecondTag(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        SecondTag secondTag = new SecondTag();
        if (resourceInjector != null)
            resourceInjector.inject(secondTag);
        secondTag.setJspContext(pageContext);
        secondTag.doTag();
        return false;
    }

    /**
     * Same pattern for ThirdTag, which _jspService runs after the container div is closed and
     * before the closing body tag.
     */
    private boolean invokeThirdTag(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        ThirdTag thirdTag = new ThirdTag();
        if (resourceInjector != null)
            resourceInjector.inject(thirdTag);
        thirdTag.setJspContext(pageContext);
        thirdTag.doTag();
        return false;
    }

}
