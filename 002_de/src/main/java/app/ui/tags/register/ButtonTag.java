/*
 * Renders one HTML button from the tag's attributes and body. doTag copies each non-null attribute
 * into the wrapped context's page scope under the names the EL expressions read, then drives
 * pooled JSTL choose, when and otherwise handlers. renderChoose offers renderWhenMarkup and
 * renderOtherwise, and renderOtherwise nests a second choose over renderWhenEnabled and
 * renderOtherwiseButton; each branch writes its own button markup around the body. setJspContext
 * must run before doTag, and the three handler pools live only for one doTag call: initTagPools
 * opens them first and the finally block releases them.
 */
package app.ui.tags.register;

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
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.SimpleTagSupport;
import javax.servlet.jsp.tagext.Tag;

import org.apache.jasper.runtime.JspContextWrapper;
import org.apache.jasper.runtime.JspSourceDependent;
import org.glassfish.jsp.api.ResourceInjector;

/**
 * Simple tag handler; RegisterTag creates a new instance for each button it draws, so an instance
 * serves one invocation there.
 */
public final class ButtonTag extends SimpleTagSupport implements JspSourceDependent {

    private final static javax.servlet.jsp.JspFactory factory = javax.servlet.jsp.JspFactory.getDefaultFactory();
    /**
     * Wrapper around the context given to setJspContext; every page attribute this tag sets and
     * every EL expression it evaluates goes through it, so doTag throws a NullPointerException if
     * setJspContext was not called first.
     */
    private JspContext wrappedContext;
    /**
     * Writer handed to the body fragment; it is set to null before each invoke, which makes the
     * fragment write to its context's current output instead of a separate writer.
     */
    private Writer bodyWriter;
    /**
     * Never assigned in this class, so getDependants returns null.
     */
    private static Vector dependants;
    /**
     * Handler pools for choose, when and otherwise; created per doTag by initTagPools and released
     * in its finally block, so every handler borrowed with get is handed back with reuse before
     * then.
     */
    private org.apache.jasper.runtime.TagHandlerPool chooseTagPool;
    private org.apache.jasper.runtime.TagHandlerPool whenTagPool;
    private org.apache.jasper.runtime.TagHandlerPool otherwiseTagPool;
    private ResourceInjector injector;
    /**
     * Tag attributes; any left null is not copied into page scope, so its EL name is then looked
     * up in the remaining scopes instead.
     */
    private String elementId;
    private String cssClass;
    private String enableState;
    private String onClickScript;
    /**
     * Boolean rather than boolean so an unset attribute stays null and doTag skips it.
     */
    private Boolean markupDynamic;

    /** Default constructor. */
    public ButtonTag() {
    }

    @Override
    public  void setJspContext(JspContext ctx) {
	super.setJspContext(ctx);
	// The wrapper is built over the caller's context with no variable lists; page attributes set
	// through it stay in this tag's own page scope while request, session and application lookups
	// still reach the caller.
	wrappedContext = new JspContextWrapper(ctx,null,null,null,null);
    }	

    /**
     * Returns the wrapper, not the raw context, so the EL evaluations in the render methods see
     * the attributes doTag stored.
     */
    public JspContext getJspContext() {
	    return  wrappedContext;
    }

    /** Getter for property elementId. */
    public String getElementId() {
        return this.elementId;
    }

    /** Setter for property elementId. */
    public void setElementId(java.lang.String elementId) {
        this.elementId = elementId;
    }

    /** Getter for property cssClass. */
    public String getCssClass() {
        return this.cssClass;
    }

    /** Setter for property cssClass. */
    public void setCssClass(java.lang.String cssClass) {
        this.cssClass = cssClass;
    }

    /** Getter for property enableState. */
    public String getEnableState() {
        return this.enableState;
    }

    /** Setter for property enableState. */
    public void setEnableState(java.lang.String enableState) {
        this.enableState = enableState;
    }

    /** Getter for property onClickScript. */
    public String getOnClickScript() {
        return this.onClickScript;
    }

    /** Setter for property onClickScript. */
    public void setOnClickScript(java.lang.String onClickScript) {
        this.onClickScript = onClickScript;
    }

    /** Getter for property markupDynamic. */
    public Boolean getMarkupDynamic() {
        return this.markupDynamic;
    }

    /** Setter for property markupDynamic. */
    public void setMarkupDynamic(Boolean markupDynamic) {
        this.markupDynamic = markupDynamic;
    }

    public Object getDependants() {
        return dependants;
    }

    /**
     * Fetches the three pools for the current servlet config; must run before any render method,
     * since each calls get on one of these fields.
     */
    private void initTagPools(ServletConfig config) {
        this.chooseTagPool = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(config);
        this.whenTagPool = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(config);
        this.otherwiseTagPool = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(config);
    }

    /**
     * Called from doTag's finally block; before initTagPools has run the fields are null and this
     * throws a NullPointerException.
     */
    public void releaseTagPools() {
        this.chooseTagPool.release();
        this.whenTagPool.release();
        this.otherwiseTagPool.release();
    }

    public void doTag() {
        try {
            // The wrapper can be cast to PageContext because JspContextWrapper extends it; later
            // setAttribute calls therefore land in the wrapper's page scope.
            PageContext pageContext = (PageContext)wrappedContext;
            HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
            HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
            HttpSession session = pageContext.getSession();
            ServletContext application = pageContext.getServletContext();
            ServletConfig config = pageContext.getServletConfig();
            javax.servlet.jsp.JspWriter out = wrappedContext.getOut();
            // Pools have to exist before renderChoose borrows its first handler.
            initTagPools(config);

            // Names stored here are the ones the EL expressions read: elementId as id, cssClass as
            // clazz, enableState as enable, onClickScript as onclick and markupDynamic as
            // isMarkupDynamic.
            if(getElementId() != null) {
                pageContext.setAttribute("id",getElementId());
            }
            if(getCssClass() != null) {
                pageContext.setAttribute("clazz",getCssClass());
            }
            if(getEnableState() != null) {
                pageContext.setAttribute("enable",getEnableState());
            }
            if(getOnClickScript() != null) {
                pageContext.setAttribute("onclick",getOnClickScript());
            }
            if(getMarkupDynamic() != null) {
                pageContext.setAttribute("isMarkupDynamic",getMarkupDynamic());
            }

            try {
                // renderChoose returns false after normal rendering, so doTag returns here; the
                // finally block still syncs the wrapper and releases the pools.
                if (!renderChoose(pageContext)) return;
            } catch (Throwable t) {
                // Skip, I/O, illegal-state and JSP exceptions are rethrown unchanged; any other
                // throwable is wrapped in a JspException.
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
                // Runs after syncEndTagFile on success and on the exception paths alike, so pools
                // opened by initTagPools are released when rendering fails too.
                releaseTagPools();
            }
        } catch (Throwable undeclared) {
            // doTag declares no checked exceptions; sneakyThrow rethrows the original throwable,
            // checked or not, without wrapping it.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Borrows a parentless ChooseTag and calls both branch renderers inside its body; JSTL's
     * choose lets only the first when whose test is true, or else the otherwise, write output, so
     * exactly one of the two branches produces a button.
     */
    private boolean renderChoose(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();

        org.apache.taglibs.standard.tag.common.core.ChooseTag _jspx_th_c_choose_0 = (org.apache.taglibs.standard.tag.common.core.ChooseTag) chooseTagPool.get(org.apache.taglibs.standard.tag.common.core.ChooseTag.class);
        _jspx_th_c_choose_0.setPageContext(pageContext);
        _jspx_th_c_choose_0.setParent(null);
        int _jspx_eval_c_choose_0 = _jspx_th_c_choose_0.doStartTag();
        // TagSupport-based JSTL handlers return SKIP_BODY from doAfterBody, so this loop body runs
        // once.
        if (_jspx_eval_c_choose_0 != Tag.SKIP_BODY) {
            do {

                if (renderWhenMarkup(_jspx_th_c_choose_0, pageContext)) return true;

                if (renderOtherwise(_jspx_th_c_choose_0, pageContext)) return true;

                int evalDoAfterBody = _jspx_th_c_choose_0.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
                    break;
                }
            } while (true);
        }
        // On SKIP_PAGE the handler goes back to the pool first, then SkipPageException is thrown
        // and doTag passes it through to stop the rest of the page.
        if (_jspx_th_c_choose_0.doEndTag() == Tag.SKIP_PAGE) {
            chooseTagPool.reuse(_jspx_th_c_choose_0);
            throw new SkipPageException();
        }
        chooseTagPool.reuse(_jspx_th_c_choose_0);
        return false;
    }

    /**
     * First branch: when isMarkupDynamic is true, writes a bare button with only class and id, no
     * type, onclick or wrapper divs, and the body inside.
     */
    private boolean renderWhenMarkup(org.apache.taglibs.standard.tag.common.core.ChooseTag _jspx_th_c_choose_0, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();

            org.apache.taglibs.standard.tag.rt.core.WhenTag _jspx_th_c_when_0 = (org.apache.taglibs.standard.tag.rt.core.WhenTag) whenTagPool.get(org.apache.taglibs.standard.tag.rt.core.WhenTag.class);
            _jspx_th_c_when_0.setPageContext(pageContext);
            // The choose handler must be set as parent, because JSTL's WhenTag finds its enclosing
            // ChooseTag through getParent to claim the branch.
            _jspx_th_c_when_0.setParent(_jspx_th_c_choose_0);
            // When no scope holds isMarkupDynamic, EL coerces the missing value to false and
            // rendering falls through to the otherwise branch.
            _jspx_th_c_when_0.setTest((java.lang.Boolean) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${isMarkupDynamic}", java.lang.Boolean.class, (PageContext)getJspContext(), null));
            int _jspx_eval_c_when_0 = _jspx_th_c_when_0.doStartTag();
            if (_jspx_eval_c_when_0 != Tag.SKIP_BODY) {
                do {

                    out.write("<button class=\"");
                    // Composite expression: the clazz value followed by " default", e.g. clazz
                    // "primary" gives class "primary default"; with no clazz in any scope it
                    // yields " default".
                    out.print((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${clazz} default", java.lang.String.class, (PageContext)getJspContext(), null));
                    out.write("\" id=\"");
                    out.print((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${id}", java.lang.String.class, (PageContext)getJspContext(), null));
                    out.write("\">");

                    ((JspContextWrapper) wrappedContext).syncBeforeInvoke();
                   // A null writer makes the body fragment write to its own context's current
                   // output, which places the body between the opening and closing button markup
                   // written here.
                   bodyWriter = null;
                    if (getJspBody() != null) 
                        getJspBody().invoke(bodyWriter);
                    out.write("</button>");
                    int evalDoAfterBody = _jspx_th_c_when_0.doAfterBody();
                    if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
                        break;
                    }
                } while (true);
            }
            if (_jspx_th_c_when_0.doEndTag() == Tag.SKIP_PAGE) {
                whenTagPool.reuse(_jspx_th_c_when_0);
                throw new SkipPageException();
            }
            whenTagPool.reuse(_jspx_th_c_when_0);

        return false;
    }

    /**
     * Second branch of the outer choose, reached only when isMarkupDynamic was not true; its body
     * chooses again on the enable state.
     */
    private boolean renderOtherwise(org.apache.taglibs.standard.tag.common.core.ChooseTag _jspx_th_c_choose_0, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();

            org.apache.taglibs.standard.tag.common.core.OtherwiseTag _jspx_th_c_otherwise_0 = (org.apache.taglibs.standard.tag.common.core.OtherwiseTag) otherwiseTagPool.get(org.apache.taglibs.standard.tag.common.core.OtherwiseTag.class);
            _jspx_th_c_otherwise_0.setPageContext(pageContext);
            _jspx_th_c_otherwise_0.setParent(_jspx_th_c_choose_0);
            int _jspx_eval_c_otherwise_0 = _jspx_th_c_otherwise_0.doStartTag();
            if (_jspx_eval_c_otherwise_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                do {

                    if (renderNestedChoose(_jspx_th_c_otherwise_0, pageContext)) return true;

                    int evalDoAfterBody = _jspx_th_c_otherwise_0.doAfterBody();
                    if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
                        break;
                    }
                } while (true);
            }
            if (_jspx_th_c_otherwise_0.doEndTag() == Tag.SKIP_PAGE) {
                otherwiseTagPool.reuse(_jspx_th_c_otherwise_0);
                throw new SkipPageException();
            }
            otherwiseTagPool.reuse(_jspx_th_c_otherwise_0);

        return false;
    }

    /**
     * Borrows a second ChooseTag from the same pool while the outer one is still checked out, so
     * the two are distinct instances; this one is parented to the otherwise handler and both are
     * returned with reuse.
     */
    private boolean renderNestedChoose(org.apache.taglibs.standard.tag.common.core.OtherwiseTag _jspx_th_c_otherwise_0, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();

            org.apache.taglibs.standard.tag.common.core.ChooseTag _jspx_th_c_choose_1 = (org.apache.taglibs.standard.tag.common.core.ChooseTag) chooseTagPool.get(org.apache.taglibs.standard.tag.common.core.ChooseTag.class);
            _jspx_th_c_choose_1.setPageContext(pageContext);
            _jspx_th_c_choose_1.setParent(_jspx_th_c_otherwise_0);
            int _jspx_eval_c_choose_1 = _jspx_th_c_choose_1.doStartTag();
            if (_jspx_eval_c_choose_1 != Tag.SKIP_BODY) {
                do {

                    if (renderWhenEnabled(_jspx_th_c_choose_1, pageContext)) return true;

                    if (renderOtherwiseButton(_jspx_th_c_choose_1, pageContext)) return true;

                    int evalDoAfterBody = _jspx_th_c_choose_1.doAfterBody();
                    if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
                        break;
                    }
                } while (true);
            }
            if (_jspx_th_c_choose_1.doEndTag() == Tag.SKIP_PAGE) {
                chooseTagPool.reuse(_jspx_th_c_choose_1);
                throw new SkipPageException();
            }
            chooseTagPool.reuse(_jspx_th_c_choose_1);

        return false;
    }

    /**
     * When enable is the string "enable", writes a button that starts disabled, with type button,
     * classes ending in "default default-disabled enable-on-load", and the body inside two nested
     * divs.
     */
    private boolean renderWhenEnabled(org.apache.taglibs.standard.tag.common.core.ChooseTag _jspx_th_c_choose_1, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();

            org.apache.taglibs.standard.tag.rt.core.WhenTag _jspx_th_c_when_1 = (org.apache.taglibs.standard.tag.rt.core.WhenTag) whenTagPool.get(org.apache.taglibs.standard.tag.rt.core.WhenTag.class);
            _jspx_th_c_when_1.setPageContext(pageContext);
            _jspx_th_c_when_1.setParent(_jspx_th_c_choose_1);
            // Compares with the literal "enable"; any other value, or none, selects
            // renderOtherwiseButton instead. RegisterTag always passes "enable", so its buttons
            // take this branch outside dynamic markup mode.
            _jspx_th_c_when_1.setTest((java.lang.Boolean) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${enable == \"enable\"}", java.lang.Boolean.class, (PageContext)getJspContext(), null));
            int _jspx_eval_c_when_1 = _jspx_th_c_when_1.doStartTag();
            if (_jspx_eval_c_when_1 != Tag.SKIP_BODY) {
                do {

                    out.write("<button disabled=\"disabled\" type=\"button\" class=\"");
                    // With clazz "primary" this yields "primary default default-disabled
                    // enable-on-load".
                    out.print((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${clazz} default default-disabled enable-on-load", java.lang.String.class, (PageContext)getJspContext(), null));
                    out.write("\" id=\"");
                    out.print((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${id}", java.lang.String.class, (PageContext)getJspContext(), null));
                    out.write("\">");
                    out.write("<div class=\"background-right\">");
                    out.write("<div class=\"background-left\">");

                    ((JspContextWrapper) wrappedContext).syncBeforeInvoke();
                    bodyWriter = null;
                    if (getJspBody() != null)
                        getJspBody().invoke(bodyWriter);
                    
                    out.write("</div>");
                    out.write("</div>");
                    out.write("</button>");
                    int evalDoAfterBody = _jspx_th_c_when_1.doAfterBody();
                    if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
                        break;
                    }
                } while (true);
            }
            if (_jspx_th_c_when_1.doEndTag() == Tag.SKIP_PAGE) {
                whenTagPool.reuse(_jspx_th_c_when_1);
                throw new SkipPageException();
            }
            whenTagPool.reuse(_jspx_th_c_when_1);

        return false;
    }

    /**
     * Fallback of the nested choose: a clickable button of type button whose onclick attribute
     * carries the onclick value as given, with the body inside the same two divs.
     */
    private boolean renderOtherwiseButton(org.apache.taglibs.standard.tag.common.core.ChooseTag _jspx_th_c_choose_1, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();

            org.apache.taglibs.standard.tag.common.core.OtherwiseTag _jspx_th_c_otherwise_1 = (org.apache.taglibs.standard.tag.common.core.OtherwiseTag) otherwiseTagPool.get(org.apache.taglibs.standard.tag.common.core.OtherwiseTag.class);
            _jspx_th_c_otherwise_1.setPageContext(pageContext);
            _jspx_th_c_otherwise_1.setParent(_jspx_th_c_choose_1);
            int _jspx_eval_c_otherwise_1 = _jspx_th_c_otherwise_1.doStartTag();
            if (_jspx_eval_c_otherwise_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                do {

                    out.write("<button onclick=\"");
                    // With no onclick in any scope EL yields empty text, so the markup reads
                    // onclick="".
                    out.print((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${onclick}", java.lang.String.class, (PageContext)getJspContext(), null));
                    out.write("\" type=\"button\" class=\"");
                    out.print((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${clazz} default", java.lang.String.class, (PageContext)getJspContext(), null));
                    out.write("\" id=\"");
                    out.print((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${id}", java.lang.String.class, (PageContext)getJspContext(), null));
                    out.write("\">");
                    out.write("<div class=\"background-right\">");
                    out.write("<div class=\"background-left\">");

                    ((JspContextWrapper) wrappedContext).syncBeforeInvoke();
                    bodyWriter = null;
                    if (getJspBody() != null)
                        getJspBody().invoke(bodyWriter);

                    out.write("</div>");
                    out.write("</div>");
                    out.write("</button>");
                    int evalDoAfterBody = _jspx_th_c_otherwise_1.doAfterBody();
                    if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
                        break;
                    }
                } while (true);
            }
            if (_jspx_th_c_otherwise_1.doEndTag() == Tag.SKIP_PAGE) {
                otherwiseTagPool.reuse(_jspx_th_c_otherwise_1);
                throw new SkipPageException();
            }
            otherwiseTagPool.reuse(_jspx_th_c_otherwise_1);

        return false;
    }

    /** Throws the given throwable unchanged without having to declare it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable is thrown as is; the
        // RuntimeException return type exists only so callers can write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
