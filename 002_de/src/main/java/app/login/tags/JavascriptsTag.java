/*
 * Writes the script elements for a page: first whatever HeadScriptsTag emits, then the md5.js
 * script, then a JSTL choose block. When the variable javascriptReleasePathPrefix is null, the
 * when branch writes ScriptsTag output and then one script element per individual file. Within it,
 * the admin-settings file is added only when adminSettingsEnabled is true, and the
 * forgotten-password files only when passwordEnabled is true. Otherwise the otherwise branch
 * writes four combined files. doTag creates the four classic tag handler pools, runs the render
 * helpers in output order and releases the pools in a finally block; each helper's boolean result
 * tells the caller whether to stop writing.
 */
package app.login.tags;

import app.view.fragments.HeadScriptsTag;
import app.view.fragments.ScriptsTag;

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
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.SimpleTagSupport;
import javax.servlet.jsp.tagext.Tag;

import org.apache.jasper.runtime.JspContextWrapper;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.PageContextImpl;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.common.core.ChooseTag;
import org.apache.taglibs.standard.tag.common.core.OtherwiseTag;
import org.apache.taglibs.standard.tag.rt.core.IfTag;
import org.apache.taglibs.standard.tag.rt.core.WhenTag;
import org.glassfish.jsp.api.ResourceInjector;

/**
 * Runs as a simple tag with no attributes and no body; the container sets the context through
 * setJspContext before calling doTag.
 */
@SuppressWarnings("unused")
public final class JavascriptsTag extends SimpleTagSupport
        implements JspSourceDependent {

    private static final JspFactory factory = JspFactory.getDefaultFactory();
    /**
     * Fixed list of tag file paths returned by getDependants; filled once in the static block
     * below.
     */
    private static Vector dependants;
    static {
        dependants = new Vector(2);
        dependants.add("/WEB-INF/tags/common/javascripts.tagx");
        dependants.add("/WEB-INF/tags/common/javascripts-common.tagx");
    }

    /**
     * Wrapper around the caller's context, created in setJspContext; doTag reads every page object
     * through it, so setJspContext must run before doTag or doTag fails on a null context.
     */
    private JspContext wrappedContext;
    private Writer writer;
    /**
     * Pools of reusable JSTL core handlers; created on each doTag call by initTagPools from the
     * servlet config and released in doTag's finally block.
     */
    private TagHandlerPool chooseTagPool;
    private TagHandlerPool whenTagPool;
    private TagHandlerPool ifTagPool;
    private TagHandlerPool otherwiseTagPool;
    /**
     * When non-null, each directly created simple tag (HeadScriptsTag, ScriptsTag) is passed to it
     * before use; when null, those tags are used as constructed.
     */
    private ResourceInjector resourceInjector;

    @Override
    public void setJspContext(JspContext ctx) {
        super.setJspContext(ctx);
        wrappedContext = new JspContextWrapper(ctx, null, null, null, null);
    }

    /**
     * Returns the wrapper, not the context given to setJspContext, so every EL expression
     * evaluated against getJspContext() sees the tag's own page scope.
     */
    public JspContext getJspContext() {
        return wrappedContext;
    }

    /**
     * Part of JspSourceDependent; returns the shared static list itself, holding the two tag file
     * paths added in the static block.
     */
    public Object getDependants() {
        return dependants;
    }

    /**
     * Each getTagHandlerPool call yields a separate pool; all four must exist before any render
     * helper calls get on them.
     */
    private void initTagPools(ServletConfig config) {
        chooseTagPool = TagHandlerPool.getTagHandlerPool(config);
        whenTagPool = TagHandlerPool.getTagHandlerPool(config);
        ifTagPool = TagHandlerPool.getTagHandlerPool(config);
        otherwiseTagPool = TagHandlerPool.getTagHandlerPool(config);
    }

    /**
     * Public, but only usable after initTagPools in the same doTag call, since each field is null
     * until then; each pool's release releases the handlers it holds.
     */
    public void releaseTagPools() {
        chooseTagPool.release();
        whenTagPool.release();
        ifTagPool.release();
        otherwiseTagPool.release();
    }

    /**
     * Declares no checked exceptions; whatever is thrown inside, checked or not, leaves through
     * sneakyThrow unchanged, so callers still receive a SkipPageException or IOException as such.
     */
    public void doTag() {
        try {
            // JspContextWrapper extends PageContext, so this cast succeeds once setJspContext has
            // run.
            PageContext pageContext = (PageContext) wrappedContext;
            HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
            HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
            pageContext.getSession();
            pageContext.getServletContext();
            ServletConfig config = pageContext.getServletConfig();
            JspWriter out = wrappedContext.getOut();

            // Pools are created before the inner try; if this step throws, the finally below does
            // not run and no pool is released.
            initTagPools(config);

            try {
                // Head scripts come first; a true result would leave md5.js and the choose block
                // unwritten.
                if (renderResourceInjection(pageContext)) return;

                out.write("<script src=\"");
                // ${ctx} has no page-scope value inside the wrapper, so it must come from request,
                // session or application scope; if it resolves to null, EL renders it as empty
                // text and the src becomes /javascripts/... relative to the server root.
                out.write((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/pajhome/md5.js", String.class, (PageContext) getJspContext(), null));
                out.write("\" type=\"text/javascript\">");
                // Writes U+00A0, a non-breaking space, between the tags so the script element is
                // never empty.
                out.write((char) 160);
                out.write("</script>");

                // Writes either the individual scripts or the combined ones, depending on
                // javascriptReleasePathPrefix; see renderChooseBlock.
                if (renderChooseBlock(pageContext)) return;

            } catch (Throwable t) {
                // SkipPageException, IOException, IllegalStateException and any other JspException
                // propagate as they are; every other throwable, such as a RuntimeException, is
                // wrapped in a new JspException.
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
                ((JspContextWrapper) wrappedContext).syncEndTagFile();
                // Runs after syncEndTagFile both on success and on failure, so the pools are
                // released even when a helper throws or SkipPageException ends the page.
                releaseTagPools();
            }
        } catch (Throwable thrown) {
            // Catches the already-mapped throwables from the inner block as well as anything
            // thrown while reading the page context or creating the pools.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Runs HeadScriptsTag with this tag's page context and no parent, writing to the current
     * writer; returns false, so doTag goes on to md5.js.
     */
    private boolean renderResourceInjection(PageContext pageContext) throws Throwable {
        pageContext.getOut();

        HeadScriptsTag headScripts = new HeadScriptsTag();
        if (resourceInjector != null) resourceInjector.inject(headScripts);
        headScripts.setJspContext(pageContext);
        headScripts.doTag();

        return false;
    }

    /**
     * Drives a pooled JSTL ChooseTag through the classic protocol: doStartTag, then the when and
     * otherwise children on each body pass while doAfterBody returns EVAL_BODY_AGAIN, then
     * doEndTag. ChooseTag lets only the first child that gains permission run its body, so exactly
     * one of the two branches writes output.
     */
    private boolean renderChooseBlock(PageContext pageContext) throws Throwable {
        pageContext.getOut();

        ChooseTag chooseTag = (ChooseTag) chooseTagPool.get(ChooseTag.class);
        chooseTag.setPageContext(pageContext);
        chooseTag.setParent(null);
        int startResult = chooseTag.doStartTag();
        if (startResult != Tag.SKIP_BODY) {
            do {

                // The when child must be processed before the otherwise child, because ChooseTag
                // grants permission in child order; swapping them would let the otherwise branch
                // win every time.
                if (renderWhenBlock(chooseTag, pageContext)) return true;
                if (renderFallbackScripts(chooseTag, pageContext)) return true;

            } while (chooseTag.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
        }
        // SKIP_PAGE from doEndTag returns the handler to the pool and then aborts the rest of the
        // page with SkipPageException; any other result returns the handler and rendering goes on.
        if (chooseTag.doEndTag() == Tag.SKIP_PAGE) {
            chooseTagPool.reuse(chooseTag);
            throw new SkipPageException();
        }
        chooseTagPool.reuse(chooseTag);

        return false;
    }

    /**
     * Runs a pooled WhenTag whose test is javascriptReleasePathPrefix == null. It is true when no
     * shared scope holds that variable, and the body then writes, in order: ScriptsTag output, the
     * user parser, DAO, authorization and panel scripts, the optional admin-settings script, the
     * settings handlers and dialog, the login flow, and the optional forgotten-password scripts.
     */
    private boolean renderWhenBlock(JspTag parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();

        WhenTag whenTag = (WhenTag) whenTagPool.get(WhenTag.class);
        whenTag.setPageContext(pageContext);
        whenTag.setParent((Tag) parent);
        // Evaluated against the wrapper, so a page-scope javascriptReleasePathPrefix of the
        // calling page is not seen; only request, session and application values count.
        whenTag.setTest((Boolean) PageContextImpl.evaluateExpression("${javascriptReleasePathPrefix == null}", Boolean.class, (PageContext) getJspContext(), null));
        int startResult = whenTag.doStartTag();
        if (startResult != Tag.SKIP_BODY) {
            do {

                // ScriptsTag output must precede the individual files; it is nested under this
                // when handler as its parent.
                if (renderBaseScripts(whenTag, pageContext)) return true;

                out.write("<script src=\"");
                out.write((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/dao/parser/UserParser.js", String.class, (PageContext) getJspContext(), null));
                out.write("\" type=\"text/javascript\">");
                out.write((char) 160);
                out.write("</script>");
                out.write("<script src=\"");
                out.write((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/dao/UserDao.js", String.class, (PageContext) getJspContext(), null));
                out.write("\" type=\"text/javascript\">");
                out.write((char) 160);
                out.write("</script>");
                out.write("<script src=\"");
                out.write((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/security/AuthorizationHandler.js", String.class, (PageContext) getJspContext(), null));
                out.write("\" type=\"text/javascript\">");
                out.write((char) 160);
                out.write("</script>");
                out.write("<script src=\"");
                out.write((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/controller/component/RegisterUserPanel.js", String.class, (PageContext) getJspContext(), null));
                out.write("\" type=\"text/javascript\">");
                out.write((char) 160);
                out.write("</script>");
                out.write("<script src=\"");
                out.write((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/controller/component/ChoosePanel.js", String.class, (PageContext) getJspContext(), null));
                out.write("\" type=\"text/javascript\">");
                out.write((char) 160);
                out.write("</script>");
                out.write("<script src=\"");
                out.write((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/controller/component/SkinChoser.js", String.class, (PageContext) getJspContext(), null));
                out.write("\" type=\"text/javascript\">");
                out.write((char) 160);
                out.write("</script>");

                // The admin script, when enabled, lands after the skin-chooser script and before
                // the general and database setting handlers, keeping that load order.
                if (renderAdminScripts(whenTag, pageContext)) return true;

                out.write("<script src=\"");
                out.write((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/controller/dialog/custom/handler/setting/GeneralSettingsHandler.js", String.class, (PageContext) getJspContext(), null));
                out.write("\" type=\"text/javascript\">");
                out.write((char) 160);
                out.write("</script>");
                out.write("<script src=\"");
                out.write((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/controller/dialog/custom/handler/setting/DatabaseSettingHandler.js", String.class, (PageContext) getJspContext(), null));
                out.write("\" type=\"text/javascript\">");
                out.write((char) 160);
                out.write("</script>");
                out.write("<script src=\"");
                out.write((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/controller/dialog/custom/ui/SettingDialog.js", String.class, (PageContext) getJspContext(), null));
                out.write("\" type=\"text/javascript\">");
                out.write((char) 160);
                out.write("</script>");
                out.write("<script src=\"");
                out.write((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/controller/screen/custom/handler/LoginFlow.js", String.class, (PageContext) getJspContext(), null));
                out.write("\" type=\"text/javascript\">");
                out.write((char) 160);
                out.write("</script>");

                // The forgotten-password scripts, when enabled, come last in this branch, after
                // the login flow script.
                if (renderPasswordScripts(whenTag, pageContext)) return true;

            } while (whenTag.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
        }
        // Same end-of-tag handling as in renderChooseBlock: return the handler, then abort the
        // page on SKIP_PAGE.
        if (whenTag.doEndTag() == Tag.SKIP_PAGE) {
            whenTagPool.reuse(whenTag);
            throw new SkipPageException();
        }
        whenTagPool.reuse(whenTag);

        return false;
    }

    /**
     * Creates a fresh ScriptsTag on each call instead of pooling it, sets the when handler as its
     * parent and lets it write to the current writer; returns false.
     */
    private boolean renderBaseScripts(JspTag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();

        ScriptsTag scripts = new ScriptsTag();
        if (resourceInjector != null) resourceInjector.inject(scripts);
        scripts.setJspContext(pageContext);
        scripts.setParent(parent);
        scripts.doTag();

        return false;
    }

    /**
     * Writes the admin setting handler script only when adminSettingsEnabled is true; a missing or
     * null value coerces to false, so nothing is written.
     */
    private boolean renderAdminScripts(JspTag parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();

        // Shares ifTagPool with renderPasswordScripts; each helper returns its handler before the
        // next one borrows.
        IfTag ifTag = (IfTag) ifTagPool.get(IfTag.class);
        ifTag.setPageContext(pageContext);
        ifTag.setParent((Tag) parent);
        ifTag.setTest((Boolean) PageContextImpl.evaluateExpression("${adminSettingsEnabled}", Boolean.class, (PageContext) getJspContext(), null));
        int startResult = ifTag.doStartTag();
        if (startResult != Tag.SKIP_BODY) {
            do {
                out.write("<script src=\"");
                out.write((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/controller/dialog/custom/handler/setting/AdminSettingHandler.js", String.class, (PageContext) getJspContext(), null));
                out.write("\" type=\"text/javascript\">");
                out.write((char) 160);
                out.write("</script>");
            } while (ifTag.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
        }
        if (ifTag.doEndTag() == Tag.SKIP_PAGE) {
            ifTagPool.reuse(ifTag);
            throw new SkipPageException();
        }
        ifTagPool.reuse(ifTag);

        return false;
    }

    /**
     * Writes the forgotten-password handler and dialog scripts only when passwordEnabled is true;
     * for example, with passwordEnabled set to false in request scope, both script elements are
     * omitted.
     */
    private boolean renderPasswordScripts(JspTag parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();

        IfTag ifTag = (IfTag) ifTagPool.get(IfTag.class);
        ifTag.setPageContext(pageContext);
        ifTag.setParent((Tag) parent);
        ifTag.setTest((Boolean) PageContextImpl.evaluateExpression("${passwordEnabled}", Boolean.class, (PageContext) getJspContext(), null));
        int startResult = ifTag.doStartTag();
        if (startResult != Tag.SKIP_BODY) {
            do {
                out.write("<script src=\"");
                out.write((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/controller/dialog/custom/handler/ForgotPasswordHandler.js", String.class, (PageContext) getJspContext(), null));
                out.write("\" type=\"text/javascript\">");
                out.write((char) 160);
                out.write("</script>");
                out.write("<script src=\"");
                out.write((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/controller/dialog/custom/ui/ForgotPasswordDialog.js", String.class, (PageContext) getJspContext(), null));
                out.write("\" type=\"text/javascript\">");
                out.write((char) 160);
                out.write("</script>");
            } while (ifTag.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
        }
        if (ifTag.doEndTag() == Tag.SKIP_PAGE) {
            ifTagPool.reuse(ifTag);
            throw new SkipPageException();
        }
        ifTagPool.reuse(ifTag);

        return false;
    }

    /**
     * Otherwise branch: runs only when the when test was false, that is when
     * javascriptReleasePathPrefix is non-null, and writes the four combined files core, ui, login
     * and application under ${ctx}/javascripts.
     */
    private boolean renderFallbackScripts(JspTag parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();

        OtherwiseTag otherwiseTag = (OtherwiseTag) otherwiseTagPool.get(OtherwiseTag.class);
        otherwiseTag.setPageContext(pageContext);
        otherwiseTag.setParent((Tag) parent);
        int startResult = otherwiseTag.doStartTag();
        if (startResult != Tag.SKIP_BODY) {
            do {
                out.write("<script src=\"");
                out.write((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase-6-core.js", String.class, (PageContext) getJspContext(), null));
                out.write("\" type=\"text/javascript\">");
                out.write((char) 160);
                out.write("</script>");
                out.write("<script src=\"");
                out.write((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase-6-ui.js", String.class, (PageContext) getJspContext(), null));
                out.write("\" type=\"text/javascript\">");
                out.write((char) 160);
                out.write("</script>");
                out.write("<script src=\"");
                out.write((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase-6-login.js", String.class, (PageContext) getJspContext(), null));
                out.write("\" type=\"text/javascript\">");
                out.write((char) 160);
                out.write("</script>");
                out.write("<script src=\"");
                out.write((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase-6-application.js", String.class, (PageContext) getJspContext(), null));
                out.write("\" type=\"text/javascript\">");
                out.write((char) 160);
                out.write("</script>");
            } while (otherwiseTag.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
        }
        if (otherwiseTag.doEndTag() == Tag.SKIP_PAGE) {
            otherwiseTagPool.reuse(otherwiseTag);
            throw new SkipPageException();
        }
        otherwiseTagPool.reuse(otherwiseTag);

        return false;
    }

    // Rethrows any throwable without the compiler requiring it to be declared.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so no runtime check happens and the original throwable
        // is thrown as is; the RuntimeException return type only lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
