/*
 * Renders a registration form fragment: a labelled username field, an optional pair of password
 * fields, an OK button and an optional cancel button. doTag copies non-null attributes into the
 * wrapped context's page scope, writes the username markup and then calls the render methods in
 * page order; labels come from pooled JSTL fmt:message handlers and the optional parts from pooled
 * c:if handlers. Each button is a new ButtonTag whose body is a RegisterBodyFragment, and that
 * fragment calls back into this tag's label methods, so it shares messagePool and must run inside
 * doTag before the finally block releases the pools.
 */
package app.ui.tags.register;

import java.io.IOException;
import java.io.Writer;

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
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.SimpleTag;
import javax.servlet.jsp.tagext.SimpleTagSupport;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagAdapter;

import org.apache.jasper.runtime.JspContextWrapper;
import org.apache.jasper.runtime.JspSourceDependent;
import org.glassfish.jsp.api.ResourceInjector;

public final class RegisterTag extends SimpleTagSupport implements JspSourceDependent {

    private final static javax.servlet.jsp.JspFactory factory = javax.servlet.jsp.JspFactory.getDefaultFactory();
    private JspContext wrappedContext;
    private Writer bodyWriter;
    /**
     * Holds the single path added by the static block below; getDependants returns this vector.
     */
    private static java.util.Vector dependants = new java.util.Vector(1); 
    /**
     * Pools for fmt:message and c:if handlers, opened per doTag and released in its finally block;
     * the button body fragments borrow from messagePool as well.
     */
    private org.apache.jasper.runtime.TagHandlerPool messagePool;
    private org.apache.jasper.runtime.TagHandlerPool ifTagPool;
    /**
     * Never assigned in this class, so the inject calls in the button render methods are skipped
     * while it stays null.
     */
    private ResourceInjector injector;
    private String elementId;
    /**
     * Boolean objects so an unset attribute stays null and doTag does not copy it into page scope.
     */
    private Boolean passwordEnabled;
    private String userNameText;
    private String okText;
    private String optionalText;
    private Boolean cancelButton;
    private Boolean markupDynamic;

    static {
	    dependants.add("/WEB-INF/tags/component/button.tagx");
    }

    /** Default constructor. */
    public RegisterTag() {
    }

    @Override
    public  void setJspContext(JspContext ctx) {
	    super.setJspContext(ctx);
	    // Wraps the caller's context; attributes set in doTag live in this wrapper's page scope,
	    // and the ButtonTags created later receive this wrapper as their own context.
	    wrappedContext = new JspContextWrapper(ctx,null,null,null,null);
    }

    /**
     * Returns the wrapper so the EL expressions in the render methods see the page attributes
     * doTag stored.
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

    /** Getter for property passwordEnabled. */
    public Boolean getPasswordEnabled() {
        return this.passwordEnabled;
    }

    /** Setter for property passwordEnabled. */
    public void setPasswordEnabled(Boolean passwordEnabled) {
        this.passwordEnabled = passwordEnabled;
    }

    /** Getter for property userNameText. */
    public String getUserNameText() {
        return this.userNameText;
    }

    /** Setter for property userNameText. */
    public void setUserNameText(java.lang.String userNameText) {
        this.userNameText = userNameText;
    }

    /** Getter for property okText. */
    public String getOkText() {
        return this.okText;
    }

    /** Setter for property okText. */
    public void setOkText(java.lang.String okText) {
        this.okText = okText;
    }

    /** Getter for property optionalText. */
    public String getOptionalText() {
        return this.optionalText;
    }

    /** Setter for property optionalText. */
    public void setOptionalText(java.lang.String optionalText) {
        this.optionalText = optionalText;
    }

    /** Getter for property cancelButton. */
    public Boolean getCancelButton() {
        return this.cancelButton;
    }

    /** Setter for property cancelButton. */
    public void setCancelButton(Boolean cancelButton) {
        this.cancelButton = cancelButton;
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
     * Must run before any render method borrows a handler; creates both pools for the current
     * servlet config.
     */
    private void initTagPools(ServletConfig config) {
        this.messagePool = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(config);
        this.ifTagPool = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(config);
    }

    /**
     * Called from doTag's finally block; before initTagPools has run the fields are null and this
     * throws a NullPointerException.
     */
    public void releaseTagPools() {
        this.messagePool.release();
        this.ifTagPool.release();
    }

    public void doTag() {
        try {
            PageContext pageContext = (PageContext)wrappedContext;
            HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
            HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
            HttpSession session = pageContext.getSession();
            ServletContext application = pageContext.getServletContext();
            ServletConfig config = pageContext.getServletConfig();
            javax.servlet.jsp.JspWriter out = wrappedContext.getOut();
            initTagPools(config);

            // Names stored here match the EL expressions: elementId as id, cancelButton as
            // isCancelButton, markupDynamic as isMarkupDynamic, and the others under their own
            // names.
            if(getElementId() != null) {
                pageContext.setAttribute("id",getElementId());
            }
            if(getPasswordEnabled() != null) {
                pageContext.setAttribute("passwordEnabled",getPasswordEnabled());
            }
            if(getUserNameText() != null) {
                pageContext.setAttribute("userNameText",getUserNameText());
            }
            if(getOkText() != null) {
                pageContext.setAttribute("okText",getOkText());
            }
            if(getOptionalText() != null) {
                pageContext.setAttribute("optionalText",getOptionalText());
            }
            if(getCancelButton() != null) {
                pageContext.setAttribute("isCancelButton",getCancelButton());
            }
            if(getMarkupDynamic() != null) {
                pageContext.setAttribute("isMarkupDynamic",getMarkupDynamic());
            }

            try {
                out.write("<label for=\"");
                // Element ids append a fixed suffix to id, e.g. id "reg" gives
                // "reg-register-username"; the same value serves as the label's for and the
                // input's id so the two stay linked.
                out.print((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${id}-register-username", java.lang.String.class, (PageContext)getJspContext(), null));
                out.write("\">");

                // Every render method here returns false after writing its output, so these guards
                // do not leave early on a normal run.
                if (renderUserNameLabel(pageContext)) return;

                out.write("</label>");

                out.write("<input style=\"margin-bottom: 5px\" value=\"");
                // userNameText pre-fills the input; when no scope holds it, the value is empty
                // text.
                out.print((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${userNameText}", java.lang.String.class, (PageContext)getJspContext(), null));
                out.write("\" type=\"text\" class=\"textInput\" id=\"");
                out.print((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${id}-register-username", java.lang.String.class, (PageContext)getJspContext(), null));
                out.write("\" />");

                if (renderPasswordFields(pageContext)) return;

                // The OK button is always rendered; only the password fields and the cancel button
                // depend on attributes.
                if (renderOkButton(pageContext)) return;

                // renderCancelButtonIf returns false, so doTag returns here after the last
                // element; the finally block still runs.
                if (!renderCancelButtonIf(pageContext)) return;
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
                // Runs after syncEndTagFile on success and on the exception paths; both ButtonTag
                // calls have finished by then, so their fragments no longer need messagePool.
                releaseTagPools();
            }
        } catch (Throwable undeclared) {
            // sneakyThrow rethrows the original throwable even though doTag declares no checked
            // exceptions.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Writes the message for the fixed key login.label.userName inside the label; no body is
     * evaluated and the text is written when doEndTag runs.
     */
    private boolean renderUserNameLabel(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();

        org.apache.taglibs.standard.tag.rt.fmt.MessageTag _jspx_th_fmt_message_0 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag) messagePool.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
        _jspx_th_fmt_message_0.setPageContext(pageContext);
        _jspx_th_fmt_message_0.setParent(null);
        _jspx_th_fmt_message_0.setKey("login.label.userName");
        int _jspx_eval_fmt_message_0 = _jspx_th_fmt_message_0.doStartTag();
        // On SKIP_PAGE the handler goes back to the pool before SkipPageException is thrown, and
        // doTag passes that exception through.
        if (_jspx_th_fmt_message_0.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(_jspx_th_fmt_message_0);
            throw new SkipPageException();
        }
        messagePool.reuse(_jspx_th_fmt_message_0);

        return false;
    }

    /**
     * Inside a c:if on passwordEnabled, writes a password field and a retype field, each with a
     * label, using ids suffixed -register-password and -register-retype-password; with
     * passwordEnabled false, or absent from every scope, nothing is written.
     */
    private boolean renderPasswordFields(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();

        org.apache.taglibs.standard.tag.rt.core.IfTag _jspx_th_c_if_0 = (org.apache.taglibs.standard.tag.rt.core.IfTag) ifTagPool.get(org.apache.taglibs.standard.tag.rt.core.IfTag.class);
        _jspx_th_c_if_0.setPageContext(pageContext);
        _jspx_th_c_if_0.setParent(null);
        _jspx_th_c_if_0.setTest((java.lang.Boolean) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${passwordEnabled}", java.lang.Boolean.class, (PageContext)getJspContext(), null));
        int _jspx_eval_c_if_0 = _jspx_th_c_if_0.doStartTag();
        // IfTag's doAfterBody returns SKIP_BODY, so the body runs at most once.
        if (_jspx_eval_c_if_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            do {

                out.write("<label for=\"");
                out.print((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${id}-register-password", java.lang.String.class, (PageContext)getJspContext(), null));
                out.write("\">");

                // Each label holds two messages in a row: the fixed key's text followed by the
                // text whose key optionalText holds.
                if (renderPasswordLabel(_jspx_th_c_if_0, pageContext)) return true;

                if (renderOptionalPasswordLabel(_jspx_th_c_if_0, pageContext)) return true;

                out.write("</label>");

                out.write("<input type=\"password\" class=\"textInput\" id=\"");
                out.print((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${id}-register-password", java.lang.String.class, (PageContext)getJspContext(), null));
                out.write("\" />");
                out.write("<label for=\"");
                out.print((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${id}-register-retype-password", java.lang.String.class, (PageContext)getJspContext(), null));
                out.write("\">");

                if (renderRetypeLabel(_jspx_th_c_if_0, pageContext)) return true;

                if (renderOptionalRetypeLabel(_jspx_th_c_if_0, pageContext)) return true;

                out.write("</label>");

                out.write("<input style=\"margin-bottom: 5px\" type=\"password\" class=\"textInput\" id=\"");
                out.print((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${id}-register-retype-password", java.lang.String.class, (PageContext)getJspContext(), null));
                out.write("\" />");
                int evalDoAfterBody = _jspx_th_c_if_0.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
                    break;
                }
            } while (true);
        }
        if (_jspx_th_c_if_0.doEndTag() == Tag.SKIP_PAGE) {
            ifTagPool.reuse(_jspx_th_c_if_0);
            throw new SkipPageException();
        }
        ifTagPool.reuse(_jspx_th_c_if_0);

        return false;
    }

    private boolean renderPasswordLabel(org.apache.taglibs.standard.tag.rt.core.IfTag _jspx_th_c_if_0, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();

        org.apache.taglibs.standard.tag.rt.fmt.MessageTag _jspx_th_fmt_message_1 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag) messagePool.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
        _jspx_th_fmt_message_1.setPageContext(pageContext);
        // The c:if handler is the parent, placing this message inside it in the tag tree.
        _jspx_th_fmt_message_1.setParent(_jspx_th_c_if_0);
        _jspx_th_fmt_message_1.setKey("login.label.password");
        int _jspx_eval_fmt_message_1 = _jspx_th_fmt_message_1.doStartTag();
        if (_jspx_th_fmt_message_1.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(_jspx_th_fmt_message_1);
            throw new SkipPageException();
        }
        messagePool.reuse(_jspx_th_fmt_message_1);

        return false;
    }

    /**
     * Unlike the fixed-key labels, the key here is read from optionalText at run time;
     * renderOptionalRetypeLabel uses the same expression.
     */
    private boolean renderOptionalPasswordLabel(org.apache.taglibs.standard.tag.rt.core.IfTag _jspx_th_c_if_0, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();

        org.apache.taglibs.standard.tag.rt.fmt.MessageTag _jspx_th_fmt_message_2 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag) messagePool.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
        _jspx_th_fmt_message_2.setPageContext(pageContext);
        _jspx_th_fmt_message_2.setParent(_jspx_th_c_if_0);
        _jspx_th_fmt_message_2.setKey((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${optionalText}", java.lang.String.class, (PageContext)getJspContext(), null));
        int _jspx_eval_fmt_message_2 = _jspx_th_fmt_message_2.doStartTag();
        if (_jspx_th_fmt_message_2.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(_jspx_th_fmt_message_2);
            throw new SkipPageException();
        }
        messagePool.reuse(_jspx_th_fmt_message_2);

        return false;
    }

    private boolean renderRetypeLabel(org.apache.taglibs.standard.tag.rt.core.IfTag _jspx_th_c_if_0, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();

        org.apache.taglibs.standard.tag.rt.fmt.MessageTag _jspx_th_fmt_message_3 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag) messagePool.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
        _jspx_th_fmt_message_3.setPageContext(pageContext);
        _jspx_th_fmt_message_3.setParent(_jspx_th_c_if_0);
        _jspx_th_fmt_message_3.setKey("login.label.retypePasswort");
        int _jspx_eval_fmt_message_3 = _jspx_th_fmt_message_3.doStartTag();
        if (_jspx_th_fmt_message_3.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(_jspx_th_fmt_message_3);
            throw new SkipPageException();
        }
        messagePool.reuse(_jspx_th_fmt_message_3);

        return false;
    }

    private boolean renderOptionalRetypeLabel(org.apache.taglibs.standard.tag.rt.core.IfTag _jspx_th_c_if_0, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();

        org.apache.taglibs.standard.tag.rt.fmt.MessageTag _jspx_th_fmt_message_4 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag) messagePool.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
        _jspx_th_fmt_message_4.setPageContext(pageContext);
        _jspx_th_fmt_message_4.setParent(_jspx_th_c_if_0);
        _jspx_th_fmt_message_4.setKey((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${optionalText}", java.lang.String.class, (PageContext)getJspContext(), null));
        int _jspx_eval_fmt_message_4 = _jspx_th_fmt_message_4.doStartTag();
        if (_jspx_th_fmt_message_4.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(_jspx_th_fmt_message_4);
            throw new SkipPageException();
        }
        messagePool.reuse(_jspx_th_fmt_message_4);

        return false;
    }

    /**
     * Creates a new ButtonTag rather than drawing one from a pool, gives it this tag's wrapper as
     * context and runs it at once; no parent is set, so the button's getParent returns null.
     */
    private boolean renderOkButton(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();

        app.ui.tags.register.ButtonTag _jspx_ctx_component_button_0 = new app.ui.tags.register.ButtonTag();
        if (injector != null) injector.inject(_jspx_ctx_component_button_0);
        _jspx_ctx_component_button_0.setJspContext(pageContext);
        // Forwards isMarkupDynamic, coerced to false when no scope holds it, which sends ButtonTag
        // into its non-dynamic branch.
        _jspx_ctx_component_button_0.setMarkupDynamic((java.lang.Boolean) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${isMarkupDynamic}", java.lang.Boolean.class, (PageContext)getJspContext(), null));
        // Always "enable", so outside dynamic mode ButtonTag writes its disabled button with the
        // enable-on-load class rather than the onclick variant.
        _jspx_ctx_component_button_0.setEnableState("enable");
        // With id "reg" the button id becomes "reg-register-ok".
        _jspx_ctx_component_button_0.setElementId((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${id}-register-ok", java.lang.String.class, (PageContext)getJspContext(), null));
        // Discriminator 0 makes the fragment render the OK label through renderOkLabel when
        // ButtonTag invokes its body.
        _jspx_ctx_component_button_0.setJspBody(new RegisterBodyFragment(0, pageContext,_jspx_ctx_component_button_0, null));
        _jspx_ctx_component_button_0.doTag();

        return false;
    }

    /**
     * Called only from the body fragment; the message key is the okText value, so the button text
     * is whatever message that key names.
     */
    private boolean renderOkLabel(JspTag _jspx_parentTag_0, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();

        org.apache.taglibs.standard.tag.rt.fmt.MessageTag _jspx_th_fmt_message_5 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag) messagePool.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
        _jspx_th_fmt_message_5.setPageContext(pageContext);
        // A classic tag's parent must be a Tag, so the ButtonTag is wrapped in a TagAdapter; the
        // cast requires the fragment's parent to be a SimpleTag, which the ButtonTag it was built
        // with is.
        _jspx_th_fmt_message_5.setParent(new TagAdapter((SimpleTag) _jspx_parentTag_0));
        _jspx_th_fmt_message_5.setKey((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${okText}", java.lang.String.class, (PageContext)getJspContext(), null));
        int _jspx_eval_fmt_message_5 = _jspx_th_fmt_message_5.doStartTag();
        if (_jspx_th_fmt_message_5.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(_jspx_th_fmt_message_5);
            throw new SkipPageException();
        }
        messagePool.reuse(_jspx_th_fmt_message_5);

        return false;
    }

    /**
     * c:if on isCancelButton; when that is false, or absent from every scope, no cancel button is
     * written.
     */
    private boolean renderCancelButtonIf(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();

        org.apache.taglibs.standard.tag.rt.core.IfTag _jspx_th_c_if_1 = (org.apache.taglibs.standard.tag.rt.core.IfTag) ifTagPool.get(org.apache.taglibs.standard.tag.rt.core.IfTag.class);
        _jspx_th_c_if_1.setPageContext(pageContext);
        _jspx_th_c_if_1.setParent(null);
        _jspx_th_c_if_1.setTest((java.lang.Boolean) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${isCancelButton}", java.lang.Boolean.class, (PageContext)getJspContext(), null));
        int _jspx_eval_c_if_1 = _jspx_th_c_if_1.doStartTag();
        if (_jspx_eval_c_if_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            do {

                if (renderCancelButton(_jspx_th_c_if_1, pageContext)) return true;

                int evalDoAfterBody = _jspx_th_c_if_1.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
                    break;
                }
            } while (true);
        }
        if (_jspx_th_c_if_1.doEndTag() == Tag.SKIP_PAGE) {
            ifTagPool.reuse(_jspx_th_c_if_1);
            throw new SkipPageException();
        }
        ifTagPool.reuse(_jspx_th_c_if_1);

        return false;
    }

    /**
     * Same setup as renderOkButton, except that the enclosing c:if handler is set as parent, the
     * id ends in -register-cancel and discriminator 1 selects the cancel label.
     */
    private boolean renderCancelButton(org.apache.taglibs.standard.tag.rt.core.IfTag _jspx_th_c_if_1, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();

        app.ui.tags.register.ButtonTag _jspx_ctx_component_button_1 = new app.ui.tags.register.ButtonTag();
        if (injector != null) injector.inject(_jspx_ctx_component_button_1);
        _jspx_ctx_component_button_1.setJspContext(pageContext);
        _jspx_ctx_component_button_1.setParent(_jspx_th_c_if_1);
        _jspx_ctx_component_button_1.setMarkupDynamic((java.lang.Boolean) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${isMarkupDynamic}", java.lang.Boolean.class, (PageContext)getJspContext(), null));
        _jspx_ctx_component_button_1.setEnableState("enable");
        _jspx_ctx_component_button_1.setElementId((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${id}-register-cancel", java.lang.String.class, (PageContext)getJspContext(), null));
        _jspx_ctx_component_button_1.setJspBody(new RegisterBodyFragment(1, pageContext,_jspx_ctx_component_button_1, null));
        _jspx_ctx_component_button_1.doTag();

        return false;
    }

    /**
     * Writes the message for the fixed key common.command.cancel inside the cancel button.
     */
    private boolean renderCancelLabel(JspTag _jspx_parentTag_0, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();

        org.apache.taglibs.standard.tag.rt.fmt.MessageTag _jspx_th_fmt_message_6 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag) messagePool.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
        _jspx_th_fmt_message_6.setPageContext(pageContext);
        _jspx_th_fmt_message_6.setParent(new TagAdapter((SimpleTag) _jspx_parentTag_0));
        _jspx_th_fmt_message_6.setKey("common.command.cancel");
        int _jspx_eval_fmt_message_6 = _jspx_th_fmt_message_6.doStartTag();
        if (_jspx_th_fmt_message_6.doEndTag() == Tag.SKIP_PAGE) {
            messagePool.reuse(_jspx_th_fmt_message_6);
            throw new SkipPageException();
        }
        messagePool.reuse(_jspx_th_fmt_message_6);

        return false;
    }

    /** Throws the given throwable unchanged without having to declare it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable propagates as is; the return
        // type only allows the throw sneakyThrow(...) form.
        throw (T) thrown;
    }

    /**
     * Inner rather than static so its blocks can call this tag's private label methods and borrow
     * from its messagePool; it must therefore be invoked while doTag is running. The discriminator
     * fixed at construction picks which label it renders.
     */
    private class RegisterBodyFragment extends org.apache.jasper.runtime.JspFragmentHelper
    { 
        private JspTag parentTag;
        private int[] indexes;

        public RegisterBodyFragment( int discriminator, javax.servlet.jsp.JspContext jspContext, JspTag parentTag,int[] indexes)
        {
           // The helper keeps the discriminator, context and parent tag, and exposes the page
           // context as _jspx_page_context, which the label methods below write through.
           super( discriminator, jspContext, parentTag );
           this.parentTag = parentTag;
           this.indexes = indexes;
        }

        /**
         * renderOkLabel writes through the page context rather than out; when invoke was given a
         * writer, pushBody has already made that writer the context's output.
         */
        public boolean renderOkBlock( JspWriter out ) throws Throwable
        {
            if (renderOkLabel(parentTag, _jspx_page_context)) return true;

            return false;
        }

        public boolean renderCancelBlock( JspWriter out ) throws Throwable
        {
            if (renderCancelLabel(parentTag, _jspx_page_context)) return true;

            return false;
        }

        @Override
        public void invoke( Writer writer ) throws JspException
        {
            JspWriter out = null;
            // A non-null writer is pushed as the context's output so the label goes into it and is
            // popped in finally; null, as ButtonTag passes, writes straight to the current output.
            if( writer != null ) {
                out = this.jspContext.pushBody(writer);
            }
            else {
                out = this.jspContext.getOut();
            }
            try {
                // 0 renders the OK label and 1 the cancel label; any other value writes nothing.
                switch( this.discriminator ) {
                     case 0:
                         {
                             renderOkBlock( out );
                         }

                     break;

                     case 1:
                         {
                             renderCancelBlock( out );
                         }

                     break;

                }

            }
            catch( Throwable e ) {
                // SkipPageException passes through so the page can stop; every other throwable,
                // including IOException, is wrapped in a JspException.
                if (e instanceof SkipPageException)
                    throw (SkipPageException) e;
                throw new JspException( e );
            }
            finally {
                if( writer != null ) {
                    // Pops only what was pushed, keeping the context's output stack balanced even
                    // when rendering throws.
                    this.jspContext.popBody();
                }
            }
        }
    }
}
