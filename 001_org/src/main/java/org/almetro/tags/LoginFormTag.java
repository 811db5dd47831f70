/*
 * Renders a login panel as a simple tag: an expander whose body holds a form that posts to
 * ${ctx}/user/login, with a user select, an optional password field, a login button, an auto-login
 * checkbox and an optional forgot-password button. doTag builds the handler pools, puts the open
 * attribute into the tag's own page scope, derives openString from it and hands the expander a
 * LoginFormFragment as its body. The fragment's discriminator picks what to render: 0 for the
 * whole form, 1 for the login button label, 2 for the forgot-password label. Pooled JSTL handlers
 * are borrowed and returned inside each _jspx_meth_ helper, while the t: tags are built new per
 * call. What the form shows depends on passwordEnabled, requestScope.errorCode and the
 * application-scope autologin setting.
 */
package org.almetro.tags;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.SimpleTag;
import javax.servlet.jsp.tagext.SimpleTagSupport;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagAdapter;

import app.ui.tags.register.ButtonTag;
import app.ui.tags.register.ExpanderTag;
import app.ui.tags.register.UserSelectTag;
import org.apache.jasper.runtime.JspContextWrapper;
import org.apache.jasper.runtime.JspFragmentHelper;
import org.apache.jasper.runtime.JspSourceDependent;
import org.glassfish.jsp.api.ResourceInjector;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.common.core.ChooseTag;
import org.apache.taglibs.standard.tag.common.core.OtherwiseTag;
import org.apache.taglibs.standard.tag.rt.core.IfTag;
import org.apache.taglibs.standard.tag.rt.core.SetTag;
import org.apache.taglibs.standard.tag.rt.core.WhenTag;
import org.apache.taglibs.standard.tag.rt.fmt.MessageTag;

/**
 * 用户登录表单.
 *
 */
public final class LoginFormTag
        extends SimpleTagSupport
        implements JspSourceDependent {

    private final static JspFactory factory = JspFactory.getDefaultFactory();
    /**
     * Paths of the three tag files this tag depends on; static, so every instance shares the same
     * list.
     */
    private static Vector dependants;

    static {
        // Capacity 3 matches the three paths added right after.
        dependants = new Vector(3);
        dependants.add("/WEB-INF/tags/component/sidebar.tagx");
        dependants.add("/WEB-INF/tags/component/select-users.tagx");
        dependants.add("/WEB-INF/tags/component/button.tagx");
    }
    /**
     * Holds the JspContextWrapper built in setJspContext, not the raw context; doTag and the EL
     * evaluations all read through it.
     */
    private JspContext jspContext;
    private java.io.Writer _jspx_sout;
    /**
     * One pool per handler kind: this one serves the four c:set uses, and the next ones serve the
     * five c:if uses, the ten fmt:message uses, and the single c:choose, c:when and c:otherwise.
     * Each is null until _jspInit runs.
     */
    private TagHandlerPool _jspx_th_c_set_var_value_nobody;
    private TagHandlerPool _jspx_th_c_if_test;
    private TagHandlerPool _jspx_th_fmt_message_key_nobody;
    private TagHandlerPool _jspx_th_c_choose;
    private TagHandlerPool _jspx_th_c_when_test;
    private TagHandlerPool _jspx_th_c_otherwise;
    /**
     * When non-null, every newly built t: handler (expander, selectUsers, both buttons) is passed
     * to it before its attributes are set.
     */
    private ResourceInjector _jsp_resourceInjector;

    /**
     * super keeps the raw context, while this tag works on a wrapper with its own page scope, so
     * page attributes set here (open, openString, userNameWidhtClass) stay local to the tag
     * instead of landing in the caller's page scope. The wrapper is built with no variable lists
     * and no alias map.
     */
    @Override
    public void setJspContext(JspContext ctx) {
        super.setJspContext(ctx);
        this.jspContext = new JspContextWrapper(ctx, null, null, null, null);
    }

    /**
     * Returns the wrapper, not the context given to setJspContext; it is null until setJspContext
     * has been called.
     */
    public JspContext getJspContext() {
        return this.jspContext;
    }
    /**
     * Nullable: when it stays null, doTag puts no open attribute into page scope.
     */
    private Boolean open;

    public Boolean getOpen() {
        return this.open;
    }

    public void setOpen(Boolean open) {
        this.open = open;
    }

    /**
     * Part of JspSourceDependent; returns the shared static list itself rather than a copy.
     */
    public Object getDependants() {
        return dependants;
    }

    /**
     * Builds fresh pools from the servlet config. doTag calls it at the start of every invocation
     * and _jspDestroy releases the pools in the same call, so pools last for one doTag only.
     */
    private void _jspInit(ServletConfig config) {
        this._jspx_th_c_set_var_value_nobody = TagHandlerPool.getTagHandlerPool(config);
        this._jspx_th_c_if_test = TagHandlerPool.getTagHandlerPool(config);
        this._jspx_th_fmt_message_key_nobody = TagHandlerPool.getTagHandlerPool(config);
        this._jspx_th_c_choose = TagHandlerPool.getTagHandlerPool(config);
        this._jspx_th_c_when_test = TagHandlerPool.getTagHandlerPool(config);
        this._jspx_th_c_otherwise = TagHandlerPool.getTagHandlerPool(config);
    }

    /**
     * Releases all six pools. It must follow _jspInit, because before that every pool field is
     * null and the first release call would throw NullPointerException.
     */
    public void _jspDestroy() {
        this._jspx_th_c_set_var_value_nobody.release();
        this._jspx_th_c_if_test.release();
        this._jspx_th_fmt_message_key_nobody.release();
        this._jspx_th_c_choose.release();
        this._jspx_th_c_when_test.release();
        this._jspx_th_c_otherwise.release();
    }

    /**
     * Renders the panel in three fixed steps: set openString to "open", switch it to "close" when
     * open is false, then run the expander with the form fragment as its body. The cast to
     * PageContext works because getJspContext returns the JspContextWrapper, which is a
     * PageContext.
     */
    public void doTag() throws JspException, IOException {
        final PageContext _jspx_page_context = (javax.servlet.jsp.PageContext) this.getJspContext();
        final HttpServletRequest request = (HttpServletRequest) _jspx_page_context.getRequest();
        final HttpServletResponse response = (HttpServletResponse) _jspx_page_context.getResponse();
        final HttpSession session = _jspx_page_context.getSession();
        final ServletContext application = _jspx_page_context.getServletContext();
        final ServletConfig config = _jspx_page_context.getServletConfig();
        final JspWriter out = this.getJspContext().getOut();
        {
            // Must come before any _jspx_meth_ helper, since every pooled handler is fetched from
            // the fields this fills.
            _jspInit(config);

            // Skipping null keeps page scope free of an open attribute. In that case ${!open} in
            // _jspx_meth_c_if_0 finds open in another scope or gets null; EL coerces null to
            // false, so !open is true and openString ends up "close". For example, open = TRUE
            // gives !open false and openString stays "open".
            if (this.getOpen() != null) {
                _jspx_page_context.setAttribute("open", this.getOpen());
            }

            try {
                // The default has to be set first, because _jspx_meth_c_if_0 may overwrite it and
                // _jspx_meth_t_expander_0 reads the final value. Each helper returns true only if
                // a nested helper did, and all leaf helpers return false, so a page stop arrives
                // as SkipPageException instead.
                if (_jspx_meth_c_set_0(_jspx_page_context)) {
                    return;
                }

                if (_jspx_meth_c_if_0(_jspx_page_context)) {
                    return;
                }
                // Everything the user sees comes out of this call, through the expander and its
                // body fragment.
                if (_jspx_meth_t_expander_0(_jspx_page_context)) {
                    return;
                }

            } catch (final Throwable t) {
                // SkipPageException, IOException, IllegalStateException and JspException are
                // rethrown as the same object so callers see the real type. Only other throwables
                // are wrapped, which keeps within doTag's throws clause.
                if (t instanceof javax.servlet.jsp.SkipPageException) {
                    throw (javax.servlet.jsp.SkipPageException) t;
                }
                if (t instanceof java.io.IOException) {
                    throw (java.io.IOException) t;
                }
                if (t instanceof java.lang.IllegalStateException) {
                    throw (java.lang.IllegalStateException) t;
                }
                if (t instanceof javax.servlet.jsp.JspException) {
                    throw (javax.servlet.jsp.JspException) t;
                }
                // For example, a NullPointerException from an EL result that did not unbox reaches
                // the caller as the cause of a JspException.
                throw new javax.servlet.jsp.JspException(t);
            } finally {
                ((JspContextWrapper) this.jspContext).syncEndTagFile();

                // Runs on success, early return and exception alike, right after the wrapper's
                // end-of-tag sync, so the pools from _jspInit are always released and the next
                // doTag starts with new ones.
                this._jspDestroy();
            }
        }
    }

    /**
     * Stores the string "open" under openString. The parent is null because this c:set sits
     * directly in the tag body, not inside another tag.
     */
    private boolean _jspx_meth_c_set_0(PageContext _jspx_page_context)
            throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        SetTag _jspx_th_c_set_0 = (SetTag) this._jspx_th_c_set_var_value_nobody.get(SetTag.class);
        _jspx_th_c_set_0.setPageContext(_jspx_page_context);
        _jspx_th_c_set_0.setParent(null);
        _jspx_th_c_set_0.setValue(new String("open"));
        _jspx_th_c_set_0.setVar("openString");
        // SetTag does its store in doEndTag. The start result is not needed because this c:set has
        // no body.
        int _jspx_eval_c_set_0 = _jspx_th_c_set_0.doStartTag();
        // The handler goes back to its pool before the throw so it is not lost. The
        // SkipPageException then passes unchanged out through doTag's catch.
        if (_jspx_th_c_set_0.doEndTag() == Tag.SKIP_PAGE) {
            this._jspx_th_c_set_var_value_nobody.reuse(_jspx_th_c_set_0);
            throw new SkipPageException();
        }
        // Returned to the pool on the normal path too; after reuse the handler must not be
        // touched, because the next get may hand it out again.
        this._jspx_th_c_set_var_value_nobody.reuse(_jspx_th_c_set_0);

        return false;
    }

    /**
     * Overwrites openString with "close" only when open is false or missing, using c:set 1 as its
     * body.
     */
    private boolean _jspx_meth_c_if_0(PageContext _jspx_page_context)
            throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        /*
         * c:if 0
         */
        IfTag _jspx_th_c_if_0 = (IfTag) this._jspx_th_c_if_test.get(IfTag.class);
        _jspx_th_c_if_0.setPageContext(_jspx_page_context);
        _jspx_th_c_if_0.setParent(null);
        // The EL result is unboxed directly; EL coerces a missing open to false, so !open is then
        // true. Trace: open = FALSE gives test true, and the body runs and sets "close".
        _jspx_th_c_if_0.setTest(((Boolean) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${!open}", Boolean.class, (PageContext) this.getJspContext(), null)).booleanValue());
        int _jspx_eval_c_if_0 = _jspx_th_c_if_0.doStartTag();
        // IfTag returns SKIP_BODY when the test is false. When it is true the body runs once and
        // doAfterBody ends the loop, since IfTag never asks for EVAL_BODY_AGAIN.
        if (_jspx_eval_c_if_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            do {
                if (_jspx_meth_c_set_1(_jspx_th_c_if_0, _jspx_page_context)) {
                    return true;
                }
            } while (_jspx_th_c_if_0.doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
        }
        // doEndTag runs whether or not the body ran, so the handler is reused on both paths.
        if (_jspx_th_c_if_0.doEndTag() == Tag.SKIP_PAGE) {
            this._jspx_th_c_if_test.reuse(_jspx_th_c_if_0);
            throw new SkipPageException();
        }
        this._jspx_th_c_if_test.reuse(_jspx_th_c_if_0);

        return false;
    }

    /**
     * Same as c:set 0 but with "close". The parent is the enclosing IfTag, passed as JspTag and
     * cast back to Tag because classic handlers take a Tag parent.
     */
    private boolean _jspx_meth_c_set_1(JspTag _jspx_th_c_if_0, PageContext _jspx_page_context)
            throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        /*
         * c:set 1
         */
        SetTag _jspx_th_c_set_1 = (SetTag) this._jspx_th_c_set_var_value_nobody.get(SetTag.class);
        _jspx_th_c_set_1.setPageContext(_jspx_page_context);
        _jspx_th_c_set_1.setParent((Tag) _jspx_th_c_if_0);
        _jspx_th_c_set_1.setValue(new String("close"));
        _jspx_th_c_set_1.setVar("openString");
        int _jspx_eval_c_set_1 = _jspx_th_c_set_1.doStartTag();
        if (_jspx_th_c_set_1.doEndTag() == Tag.SKIP_PAGE) {
            this._jspx_th_c_set_var_value_nobody.reuse(_jspx_th_c_set_1);
            throw new SkipPageException();
        }
        this._jspx_th_c_set_var_value_nobody.reuse(_jspx_th_c_set_1);

        return false;
    }

    /**
     * ExpanderTag is built new for each call, not pooled. It is given no parent because it sits at
     * the top of the body. Whether and how often the body fragment renders is up to
     * ExpanderTag.doTag.
     */
    private boolean _jspx_meth_t_expander_0(PageContext _jspx_page_context)
            throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        /*
         * t:expander 0
         */
        ExpanderTag _jspx_th_t_expander_0 = new ExpanderTag();
        if (this._jsp_resourceInjector != null) {
            this._jsp_resourceInjector.inject(_jspx_th_t_expander_0);
        }
        _jspx_th_t_expander_0.setJspContext(_jspx_page_context);
        // Name of the set this expander belongs to, passed as the literal "expander-set-auth".
        _jspx_th_t_expander_0.setSet("expander-set-auth");
        // By now openString is either "open" or "close", for example "close" when open was FALSE.
        _jspx_th_t_expander_0.setOpen(((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${openString}", String.class, (PageContext) this.getJspContext(), null)));
        // Discriminator 0 makes LoginFormFragment.invoke call renderBody, and the expander is
        // recorded as that fragment's parent.
        _jspx_th_t_expander_0.setJspBody(new LoginFormFragment(0, _jspx_page_context, _jspx_th_t_expander_0, null));
        _jspx_th_t_expander_0.doTag();

        return false;
    }

    /**
     * Writes the heading text for key login.heading.loginUser, called from renderBody inside the
     * h3 link.
     */
    private boolean _jspx_meth_fmt_message_0(JspTag _jspx_th_t_expander_0, PageContext _jspx_page_context)
            throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        /*
         * fmt:message 0
         */
        MessageTag _jspx_th_fmt_message_0 = (MessageTag) this._jspx_th_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_0.setPageContext(_jspx_page_context);
        // The expander is a SimpleTag, but a classic handler's setParent needs a Tag, so
        // TagAdapter wraps it. The same wrapping recurs wherever a JSTL tag sits directly under
        // the expander or a button.
        _jspx_th_fmt_message_0.setParent(new TagAdapter((SimpleTag) _jspx_th_t_expander_0));
        _jspx_th_fmt_message_0.setKey("login.heading.loginUser");
        int _jspx_eval_fmt_message_0 = _jspx_th_fmt_message_0.doStartTag();
        if (_jspx_th_fmt_message_0.doEndTag() == Tag.SKIP_PAGE) {
            this._jspx_th_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_0);
            throw new SkipPageException();
        }
        this._jspx_th_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_0);

        return false;
    }

    /**
     * Writes the text for common.label.info inside the information button's span.
     */
    private boolean _jspx_meth_fmt_message_1(JspTag _jspx_th_t_expander_0, PageContext _jspx_page_context)
            throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        /*
         * fmt:message 1
         */
        MessageTag _jspx_th_fmt_message_1 = (MessageTag) this._jspx_th_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_1.setPageContext(_jspx_page_context);
        _jspx_th_fmt_message_1.setParent(new TagAdapter((SimpleTag) _jspx_th_t_expander_0));
        _jspx_th_fmt_message_1.setKey("common.label.info");
        int _jspx_eval_fmt_message_1 = _jspx_th_fmt_message_1.doStartTag();
        if (_jspx_th_fmt_message_1.doEndTag() == Tag.SKIP_PAGE) {
            this._jspx_th_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_1);
            throw new SkipPageException();
        }
        this._jspx_th_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_1);

        return false;
    }

    /**
     * Adds an error row to the form only while the request carries an errorCode attribute; the
     * value itself is not shown, only whether it exists.
     */
    private boolean _jspx_meth_c_if_1(JspTag _jspx_th_t_expander_0, PageContext _jspx_page_context)
            throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        /*
         * c:if 1
         */
        IfTag _jspx_th_c_if_1 = (IfTag) this._jspx_th_c_if_test.get(IfTag.class);
        _jspx_th_c_if_1.setPageContext(_jspx_page_context);
        _jspx_th_c_if_1.setParent(new TagAdapter((SimpleTag) _jspx_th_t_expander_0));
        // Any non-null errorCode counts, including an empty string; a missing attribute yields
        // null and the test is false.
        _jspx_th_c_if_1.setTest(((Boolean) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${requestScope.errorCode != null}", Boolean.class, (PageContext) this.getJspContext(), null)).booleanValue());
        int _jspx_eval_c_if_1 = _jspx_th_c_if_1.doStartTag();
        if (_jspx_eval_c_if_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            do {
                // The li and coloured div are written inside the loop, so they wrap the message
                // each time the body runs; with IfTag that is once at most.
                out.write("<li class=\"column-width-90p\">");
                out.write("<div style=\"color: #ff6633\">");
                if (_jspx_meth_fmt_message_2(_jspx_th_c_if_1, _jspx_page_context)) {
                    return true;
                }
                out.write("</div>");
                out.write("</li>");
            } while (_jspx_th_c_if_1.doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
        }
        if (_jspx_th_c_if_1.doEndTag() == Tag.SKIP_PAGE) {
            this._jspx_th_c_if_test.reuse(_jspx_th_c_if_1);
            throw new SkipPageException();
        }
        this._jspx_th_c_if_test.reuse(_jspx_th_c_if_1);

        return false;
    }

    /**
     * Writes the login-failed text inside the error row. The parent is the c:if itself, cast to
     * Tag because IfTag is a classic handler, so no TagAdapter is needed.
     */
    private boolean _jspx_meth_fmt_message_2(JspTag _jspx_th_c_if_1, PageContext _jspx_page_context)
            throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        /*
         * fmt:message 2
         */
        MessageTag _jspx_th_fmt_message_2 = (MessageTag) this._jspx_th_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_2.setPageContext(_jspx_page_context);
        _jspx_th_fmt_message_2.setParent((Tag) _jspx_th_c_if_1);
        _jspx_th_fmt_message_2.setKey("login.message.loginFailed");
        int _jspx_eval_fmt_message_2 = _jspx_th_fmt_message_2.doStartTag();
        if (_jspx_th_fmt_message_2.doEndTag() == Tag.SKIP_PAGE) {
            this._jspx_th_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_2);
            throw new SkipPageException();
        }
        this._jspx_th_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_2);

        return false;
    }

    /**
     * Sets the default width class for the user-select row before c:if 2 may narrow it. It must
     * run before renderBody writes the li class, which reads userNameWidhtClass.
     */
    private boolean _jspx_meth_c_set_2(JspTag _jspx_th_t_expander_0, PageContext _jspx_page_context)
            throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        /*
         * c:set 2
         */
        SetTag _jspx_th_c_set_2 = (SetTag) this._jspx_th_c_set_var_value_nobody.get(SetTag.class);
        _jspx_th_c_set_2.setPageContext(_jspx_page_context);
        _jspx_th_c_set_2.setParent(new TagAdapter((SimpleTag) _jspx_th_t_expander_0));
        _jspx_th_c_set_2.setValue(new String("column-width-80p"));
        _jspx_th_c_set_2.setVar("userNameWidhtClass");
        int _jspx_eval_c_set_2 = _jspx_th_c_set_2.doStartTag();
        if (_jspx_th_c_set_2.doEndTag() == Tag.SKIP_PAGE) {
            this._jspx_th_c_set_var_value_nobody.reuse(_jspx_th_c_set_2);
            throw new SkipPageException();
        }
        this._jspx_th_c_set_var_value_nobody.reuse(_jspx_th_c_set_2);

        return false;
    }

    /**
     * When passwordEnabled is true, narrows the user-select row so a password row fits beside it.
     * Widths: with the password, 40p user + 40p password + 20p button = 100; without it, 80p user
     * + 20p button = 100. A missing passwordEnabled coerces to false.
     */
    private boolean _jspx_meth_c_if_2(JspTag _jspx_th_t_expander_0, PageContext _jspx_page_context)
            throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        /*
         * c:if 2
         */
        IfTag _jspx_th_c_if_2 = (IfTag) this._jspx_th_c_if_test.get(IfTag.class);
        _jspx_th_c_if_2.setPageContext(_jspx_page_context);
        _jspx_th_c_if_2.setParent(new TagAdapter((SimpleTag) _jspx_th_t_expander_0));
        _jspx_th_c_if_2.setTest(((Boolean) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${passwordEnabled}", Boolean.class, (PageContext) this.getJspContext(), null)).booleanValue());
        int _jspx_eval_c_if_2 = _jspx_th_c_if_2.doStartTag();
        if (_jspx_eval_c_if_2 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            do {
                if (_jspx_meth_c_set_3(_jspx_th_c_if_2, _jspx_page_context)) {
                    return true;
                }
            } while (_jspx_th_c_if_2.doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
        }
        if (_jspx_th_c_if_2.doEndTag() == Tag.SKIP_PAGE) {
            this._jspx_th_c_if_test.reuse(_jspx_th_c_if_2);
            throw new SkipPageException();
        }
        this._jspx_th_c_if_test.reuse(_jspx_th_c_if_2);

        return false;
    }

    /**
     * Overwrites userNameWidhtClass with the narrower "column-width-40p". Its parent is c:if 2.
     */
    private boolean _jspx_meth_c_set_3(JspTag _jspx_th_c_if_2, PageContext _jspx_page_context)
            throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        /*
         * c:set 3
         */
        SetTag _jspx_th_c_set_3 = (SetTag) this._jspx_th_c_set_var_value_nobody.get(SetTag.class);
        _jspx_th_c_set_3.setPageContext(_jspx_page_context);
        _jspx_th_c_set_3.setParent((Tag) _jspx_th_c_if_2);
        _jspx_th_c_set_3.setValue(new String("column-width-40p"));
        _jspx_th_c_set_3.setVar("userNameWidhtClass");
        int _jspx_eval_c_set_3 = _jspx_th_c_set_3.doStartTag();
        if (_jspx_th_c_set_3.doEndTag() == Tag.SKIP_PAGE) {
            this._jspx_th_c_set_var_value_nobody.reuse(_jspx_th_c_set_3);
            throw new SkipPageException();
        }
        this._jspx_th_c_set_var_value_nobody.reuse(_jspx_th_c_set_3);

        return false;
    }

    /**
     * Writes the text for the user-select label, whose for attribute points at login-user-select.
     */
    private boolean _jspx_meth_fmt_message_3(JspTag _jspx_th_t_expander_0, PageContext _jspx_page_context)
            throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        /*
         * fmt:message 3
         */
        MessageTag _jspx_th_fmt_message_3 = (MessageTag) this._jspx_th_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_3.setPageContext(_jspx_page_context);
        _jspx_th_fmt_message_3.setParent(new TagAdapter((SimpleTag) _jspx_th_t_expander_0));
        _jspx_th_fmt_message_3.setKey("common.label.selectUser");
        int _jspx_eval_fmt_message_3 = _jspx_th_fmt_message_3.doStartTag();
        if (_jspx_th_fmt_message_3.doEndTag() == Tag.SKIP_PAGE) {
            this._jspx_th_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_3);
            throw new SkipPageException();
        }
        this._jspx_th_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_3);

        return false;
    }

    /**
     * UserSelectTag is built new for each call. Its id "login-user-select" matches the label
     * written just before it, and the field is submitted as userName.
     */
    private boolean _jspx_meth_t_selectUsers_0(JspTag _jspx_th_t_expander_0, PageContext _jspx_page_context)
            throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        /*
         * t:selectUsers 0
         */
        UserSelectTag _jspx_th_t_selectUsers_0 = new UserSelectTag();
        if (this._jsp_resourceInjector != null) {
            this._jsp_resourceInjector.inject(_jspx_th_t_selectUsers_0);
        }
        _jspx_th_t_selectUsers_0.setJspContext(_jspx_page_context);
        // SimpleTag.setParent takes any JspTag, so the expander is set directly without a
        // TagAdapter.
        _jspx_th_t_selectUsers_0.setParent(_jspx_th_t_expander_0);
        _jspx_th_t_selectUsers_0.setName("userName");
        _jspx_th_t_selectUsers_0.setId("login-user-select");
        _jspx_th_t_selectUsers_0.doTag();

        return false;
    }

    /**
     * Writes the password row only when passwordEnabled is true. It shares its test with c:if 2,
     * so the narrow user row and the password row appear together.
     */
    private boolean _jspx_meth_c_if_3(JspTag _jspx_th_t_expander_0, PageContext _jspx_page_context)
            throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        /*
         * c:if 3
         */
        IfTag _jspx_th_c_if_3 = (IfTag) this._jspx_th_c_if_test.get(IfTag.class);
        _jspx_th_c_if_3.setPageContext(_jspx_page_context);
        _jspx_th_c_if_3.setParent(new TagAdapter((SimpleTag) _jspx_th_t_expander_0));
        _jspx_th_c_if_3.setTest(((Boolean) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${passwordEnabled}", Boolean.class, (PageContext) this.getJspContext(), null)).booleanValue());
        int _jspx_eval_c_if_3 = _jspx_th_c_if_3.doStartTag();
        if (_jspx_eval_c_if_3 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            do {
                out.write("<li class=\"column-width-40p\">");
                out.write("<label for=\"user-password\">");
                if (_jspx_meth_fmt_message_4(_jspx_th_c_if_3, _jspx_page_context)) {
                    return true;
                }
                if (_jspx_meth_fmt_message_5(_jspx_th_c_if_3, _jspx_page_context)) {
                    return true;
                }
                out.write("</label>");
                // Submitted as the password form field. The script after it focuses this field
                // once the browser parses the script, which needs the input to come before it.
                out.write("<input class=\"textfield\" name=\"password\" id=\"user-password\" type=\"password\" />");
                out.write("<script type=\"text/javascript\">");
                out.write("document.getElementById('user-password').focus();");
                out.write("</script>");
                out.write("</li>");
            } while (_jspx_th_c_if_3.doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
        }
        if (_jspx_th_c_if_3.doEndTag() == Tag.SKIP_PAGE) {
            this._jspx_th_c_if_test.reuse(_jspx_th_c_if_3);
            throw new SkipPageException();
        }
        this._jspx_th_c_if_test.reuse(_jspx_th_c_if_3);

        return false;
    }

    /**
     * Writes the password label text. Its parent is c:if 3 rather than the expander.
     */
    private boolean _jspx_meth_fmt_message_4(JspTag _jspx_th_c_if_3, PageContext _jspx_page_context)
            throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        /*
         * fmt:message 4
         */
        MessageTag _jspx_th_fmt_message_4 = (MessageTag) this._jspx_th_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_4.setPageContext(_jspx_page_context);
        _jspx_th_fmt_message_4.setParent((Tag) _jspx_th_c_if_3);
        _jspx_th_fmt_message_4.setKey("login.label.password");
        int _jspx_eval_fmt_message_4 = _jspx_th_fmt_message_4.doStartTag();
        if (_jspx_th_fmt_message_4.doEndTag() == Tag.SKIP_PAGE) {
            this._jspx_th_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_4);
            throw new SkipPageException();
        }
        this._jspx_th_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_4);

        return false;
    }

    /**
     * Written right after message 4 inside the same label, with no separator added between the two
     * texts.
     */
    private boolean _jspx_meth_fmt_message_5(JspTag _jspx_th_c_if_3, PageContext _jspx_page_context)
            throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        /*
         * fmt:message 5
         */
        MessageTag _jspx_th_fmt_message_5 = (MessageTag) this._jspx_th_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_5.setPageContext(_jspx_page_context);
        _jspx_th_fmt_message_5.setParent((Tag) _jspx_th_c_if_3);
        _jspx_th_fmt_message_5.setKey("common.label.ifAvailable");
        int _jspx_eval_fmt_message_5 = _jspx_th_fmt_message_5.doStartTag();
        if (_jspx_th_fmt_message_5.doEndTag() == Tag.SKIP_PAGE) {
            this._jspx_th_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_5);
            throw new SkipPageException();
        }
        this._jspx_th_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_5);

        return false;
    }

    /**
     * Writes the loading text into a hidden span. The login script copies that span's innerHTML
     * into the button when it is clicked.
     */
    private boolean _jspx_meth_fmt_message_6(JspTag _jspx_th_t_expander_0, PageContext _jspx_page_context)
            throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        /*
         * fmt:message 6
         */
        MessageTag _jspx_th_fmt_message_6 = (MessageTag) this._jspx_th_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_6.setPageContext(_jspx_page_context);
        _jspx_th_fmt_message_6.setParent(new TagAdapter((SimpleTag) _jspx_th_t_expander_0));
        _jspx_th_fmt_message_6.setKey("common.message.loading");
        int _jspx_eval_fmt_message_6 = _jspx_th_fmt_message_6.doStartTag();
        if (_jspx_th_fmt_message_6.doEndTag() == Tag.SKIP_PAGE) {
            this._jspx_th_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_6);
            throw new SkipPageException();
        }
        this._jspx_th_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_6);

        return false;
    }

    /**
     * Builds the login button, whose click calls the inline login(event) script. Its body is
     * fragment discriminator 1, which renders only the login.command.login text, with this button
     * as the fragment's parent.
     */
    private boolean _jspx_meth_t_button_0(JspTag _jspx_th_t_expander_0, PageContext _jspx_page_context)
            throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        /*
         * t:button 0
         */
        ButtonTag _jspx_th_t_button_0 = new ButtonTag();
        if (this._jsp_resourceInjector != null) {
            this._jsp_resourceInjector.inject(_jspx_th_t_button_0);
        }
        _jspx_th_t_button_0.setJspContext(_jspx_page_context);
        _jspx_th_t_button_0.setParent(_jspx_th_t_expander_0);
        _jspx_th_t_button_0.setOnClickScript("login(event);");
        _jspx_th_t_button_0.setElementId("control-login");
        _jspx_th_t_button_0.setJspBody(new LoginFormFragment(1, _jspx_page_context, _jspx_th_t_button_0, null));
        _jspx_th_t_button_0.doTag();

        return false;
    }

    /**
     * The parent here is the login button, wrapped in TagAdapter, not the expander, because this
     * message is rendered from the button's body fragment.
     */
    private boolean _jspx_meth_fmt_message_7(JspTag _jspx_th_t_button_0, PageContext _jspx_page_context)
            throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        /*
         * fmt:message 7
         */
        MessageTag _jspx_th_fmt_message_7 = (MessageTag) this._jspx_th_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_7.setPageContext(_jspx_page_context);
        _jspx_th_fmt_message_7.setParent(new TagAdapter((SimpleTag) _jspx_th_t_button_0));
        _jspx_th_fmt_message_7.setKey("login.command.login");
        int _jspx_eval_fmt_message_7 = _jspx_th_fmt_message_7.doStartTag();
        if (_jspx_th_fmt_message_7.doEndTag() == Tag.SKIP_PAGE) {
            this._jspx_th_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_7);
            throw new SkipPageException();
        }
        this._jspx_th_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_7);

        return false;
    }

    /**
     * Renders the auto-login checkbox in checked or unchecked form. ChooseTag lets at most one of
     * its children, the c:when or the c:otherwise, write output.
     */
    private boolean _jspx_meth_c_choose_0(JspTag _jspx_th_t_expander_0, PageContext _jspx_page_context)
            throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        /*
         * c:choose 0
         */
        ChooseTag _jspx_th_c_choose_0 = (ChooseTag) this._jspx_th_c_choose.get(ChooseTag.class);
        _jspx_th_c_choose_0.setPageContext(_jspx_page_context);
        _jspx_th_c_choose_0.setParent(new TagAdapter((SimpleTag) _jspx_th_t_expander_0));
        int _jspx_eval_c_choose_0 = _jspx_th_c_choose_0.doStartTag();
        if (_jspx_eval_c_choose_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            do {
                // The c:when runs first; if its test is true, ChooseTag stops the c:otherwise from
                // rendering even though it is still called.
                if (_jspx_meth_c_when_0(_jspx_th_c_choose_0, _jspx_page_context)) {
                    return true;
                }
                if (_jspx_meth_c_otherwise_0(_jspx_th_c_choose_0, _jspx_page_context)) {
                    return true;
                }
            } while (_jspx_th_c_choose_0.doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
        }
        if (_jspx_th_c_choose_0.doEndTag() == Tag.SKIP_PAGE) {
            this._jspx_th_c_choose.reuse(_jspx_th_c_choose_0);
            throw new SkipPageException();
        }
        this._jspx_th_c_choose.reuse(_jspx_th_c_choose_0);

        return false;
    }

    /**
     * Writes the checked checkbox when an autologin user id is configured in application scope.
     */
    private boolean _jspx_meth_c_when_0(JspTag _jspx_th_c_choose_0, PageContext _jspx_page_context)
            throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        /*
         * c:when 0
         */
        WhenTag _jspx_th_c_when_0 = (WhenTag) this._jspx_th_c_when_test.get(WhenTag.class);
        _jspx_th_c_when_0.setPageContext(_jspx_page_context);
        _jspx_th_c_when_0.setParent((Tag) _jspx_th_c_choose_0);
        // EL returns null for a null base, so a missing databaseContext or localConfig makes the
        // left side null and the test false, which falls through to the unchecked box.
        _jspx_th_c_when_0.setTest(((Boolean) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${applicationScope.databaseContext.localConfig.autologinUserId != null}", Boolean.class, (PageContext) this.getJspContext(), null)).booleanValue());
        int _jspx_eval_c_when_0 = _jspx_th_c_when_0.doStartTag();
        if (_jspx_eval_c_when_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            do {
                out.write("<input checked=\"checked\" class=\"checkbox\" name=\"autologin\" id=\"auto-login\" type=\"checkbox\" />");
            } while (_jspx_th_c_when_0.doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
        }
        if (_jspx_th_c_when_0.doEndTag() == Tag.SKIP_PAGE) {
            this._jspx_th_c_when_test.reuse(_jspx_th_c_when_0);
            throw new SkipPageException();
        }
        this._jspx_th_c_when_test.reuse(_jspx_th_c_when_0);

        return false;
    }

    /**
     * Writes the same checkbox without checked, only when the c:when test was false.
     */
    private boolean _jspx_meth_c_otherwise_0(JspTag _jspx_th_c_choose_0, PageContext _jspx_page_context)
            throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        /*
         * c:otherwise 0
         */
        OtherwiseTag _jspx_th_c_otherwise_0 = (OtherwiseTag) this._jspx_th_c_otherwise.get(OtherwiseTag.class);
        _jspx_th_c_otherwise_0.setPageContext(_jspx_page_context);
        _jspx_th_c_otherwise_0.setParent((Tag) _jspx_th_c_choose_0);
        int _jspx_eval_c_otherwise_0 = _jspx_th_c_otherwise_0.doStartTag();
        if (_jspx_eval_c_otherwise_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            do {
                out.write("<input class=\"checkbox\" name=\"autologin\" id=\"auto-login\" type=\"checkbox\" />");
            } while (_jspx_th_c_otherwise_0.doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
        }
        if (_jspx_th_c_otherwise_0.doEndTag() == Tag.SKIP_PAGE) {
            this._jspx_th_c_otherwise.reuse(_jspx_th_c_otherwise_0);
            throw new SkipPageException();
        }
        this._jspx_th_c_otherwise.reuse(_jspx_th_c_otherwise_0);

        return false;
    }

    /**
     * Writes the auto-login label text after the checkbox, inside the same label.
     */
    private boolean _jspx_meth_fmt_message_8(JspTag _jspx_th_t_expander_0, PageContext _jspx_page_context)
            throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        /*
         * fmt:message 8
         */
        MessageTag _jspx_th_fmt_message_8 = (MessageTag) this._jspx_th_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_8.setPageContext(_jspx_page_context);
        _jspx_th_fmt_message_8.setParent(new TagAdapter((SimpleTag) _jspx_th_t_expander_0));
        _jspx_th_fmt_message_8.setKey("login.label.automaticLogin");
        int _jspx_eval_fmt_message_8 = _jspx_th_fmt_message_8.doStartTag();
        if (_jspx_th_fmt_message_8.doEndTag() == Tag.SKIP_PAGE) {
            this._jspx_th_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_8);
            throw new SkipPageException();
        }
        this._jspx_th_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_8);

        return false;
    }

    /**
     * Adds the forgot-password row only when passwordEnabled is true, matching c:if 2 and c:if 3.
     */
    private boolean _jspx_meth_c_if_4(JspTag _jspx_th_t_expander_0, PageContext _jspx_page_context)
            throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        /*
         * c:if 4
         */
        IfTag _jspx_th_c_if_4 = (IfTag) this._jspx_th_c_if_test.get(IfTag.class);
        _jspx_th_c_if_4.setPageContext(_jspx_page_context);
        _jspx_th_c_if_4.setParent(new TagAdapter((SimpleTag) _jspx_th_t_expander_0));
        _jspx_th_c_if_4.setTest(((Boolean) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${passwordEnabled}", Boolean.class, (PageContext) this.getJspContext(), null)).booleanValue());
        int _jspx_eval_c_if_4 = _jspx_th_c_if_4.doStartTag();
        if (_jspx_eval_c_if_4 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            do {
                out.write("<li style=\"padding-top: 20px\" class=\"column-width-100p\">");
                if (_jspx_meth_t_button_1(_jspx_th_c_if_4, _jspx_page_context)) {
                    return true;
                }
                out.write("</li>");
            } while (_jspx_th_c_if_4.doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
        }
        if (_jspx_th_c_if_4.doEndTag() == Tag.SKIP_PAGE) {
            this._jspx_th_c_if_test.reuse(_jspx_th_c_if_4);
            throw new SkipPageException();
        }
        this._jspx_th_c_if_test.reuse(_jspx_th_c_if_4);

        return false;
    }

    /**
     * The forgot-password button is created new for each call, enabled, with element id
     * forgot-password. Its body is fragment discriminator 2. No click script is set here.
     */
    private boolean _jspx_meth_t_button_1(JspTag _jspx_th_c_if_4, PageContext _jspx_page_context)
            throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        /*
         * t:button 1
         */
        ButtonTag _jspx_th_t_button_1 = new ButtonTag();
        if (this._jsp_resourceInjector != null) {
            this._jsp_resourceInjector.inject(_jspx_th_t_button_1);
        }
        _jspx_th_t_button_1.setJspContext(_jspx_page_context);
        // The parent is the enclosing c:if; a SimpleTag can take a classic tag as parent directly.
        _jspx_th_t_button_1.setParent((JspTag) _jspx_th_c_if_4);
        _jspx_th_t_button_1.setEnableState("enable");
        _jspx_th_t_button_1.setElementId("forgot-password");
        _jspx_th_t_button_1.setJspBody(new LoginFormFragment(2, _jspx_page_context, _jspx_th_t_button_1, null));
        _jspx_th_t_button_1.doTag();

        return false;
    }

    /**
     * The parent is button 1, wrapped in TagAdapter. This writes the forgot-password label text.
     */
    private boolean _jspx_meth_fmt_message_9(JspTag _jspx_th_t_button_1, PageContext _jspx_page_context)
            throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        /*
         * fmt:message 9
         */
        MessageTag _jspx_th_fmt_message_9 = (MessageTag) this._jspx_th_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_9.setPageContext(_jspx_page_context);
        _jspx_th_fmt_message_9.setParent(new TagAdapter((SimpleTag) _jspx_th_t_button_1));
        _jspx_th_fmt_message_9.setKey("login.command.forgotPassword");
        int _jspx_eval_fmt_message_9 = _jspx_th_fmt_message_9.doStartTag();
        if (_jspx_th_fmt_message_9.doEndTag() == Tag.SKIP_PAGE) {
            this._jspx_th_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_9);
            throw new SkipPageException();
        }
        this._jspx_th_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_9);

        return false;
    }

    /**
     * One fragment class serves three bodies. The discriminator given at construction picks the
     * render method in invoke, and _jspx_parent is the tag whose body this fragment is.
     */
    private class LoginFormFragment extends JspFragmentHelper {

        private javax.servlet.jsp.tagext.JspTag _jspx_parent;
        private int[] _jspx_push_body_count;

        /**
         * All callers pass null for _jspx_push_body_count. The superclass stores the
         * discriminator, the context (which becomes _jspx_page_context) and the parent tag.
         */
        public LoginFormFragment(int discriminator, JspContext jspContext, javax.servlet.jsp.tagext.JspTag _jspx_parent, int[] _jspx_push_body_count) {
            super(discriminator, jspContext, _jspx_parent);
            this._jspx_parent = _jspx_parent;
            this._jspx_push_body_count = _jspx_push_body_count;
        }

        /**
         * Writes the expander body in document order: heading, info button, then the form with the
         * error row, the user row, the optional password row, the hidden loading span, the login
         * script and button, the auto-login row and the optional forgot-password row. Every nested
         * helper gets the expander as parent.
         */
        public boolean renderBody(JspWriter out)
                throws Throwable {
            out.write("<h3>");
            out.write("<a>");
            if (_jspx_meth_fmt_message_0(_jspx_parent, _jspx_page_context)) {
                return true;
            }
            out.write("</a>");
            out.write("</h3>");
            out.write("<button class=\"information-button pngtrans\" id=\"login-user-info\">");
            out.write("<span>");
            if (_jspx_meth_fmt_message_1(_jspx_parent, _jspx_page_context)) {
                return true;
            }
            out.write("</span>");
            out.write("</button>");
            // The action is the page's ctx attribute followed by /user/login; for example ctx
            // "/app" gives "/app/user/login". A missing ctx coerces to an empty string, giving
            // "/user/login".
            out.write(new StringBuilder().append("<form action=\"").append((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${ctx}/user/login", String.class, (PageContext) this.getJspContext(), null)).append("\" method=\"post\" id=\"login-form\">").toString());
            out.write("<ul class=\"clearfix\">");
            // The error row comes first in the list, so it shows above the input fields.
            if (_jspx_meth_c_if_1(_jspx_parent, _jspx_page_context)) {
                return true;
            }
            // c:set 2 must run before c:if 2, and both before the li written below, or the class
            // would not reflect passwordEnabled.
            if (_jspx_meth_c_set_2(_jspx_parent, _jspx_page_context)) {
                return true;
            }
            if (_jspx_meth_c_if_2(_jspx_parent, _jspx_page_context)) {
                return true;
            }
            // Reads the width chosen just above: "column-width-80p" by default, "column-width-40p"
            // when passwordEnabled is true.
            out.write(new StringBuilder().append("<li class=\"").append((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${userNameWidhtClass}", String.class, (PageContext) this.getJspContext(), null)).append("\">").toString());
            out.write("<label for=\"login-user-select\">");
            if (_jspx_meth_fmt_message_3(_jspx_parent, _jspx_page_context)) {
                return true;
            }
            out.write("</label>");
            if (_jspx_meth_t_selectUsers_0(_jspx_parent, _jspx_page_context)) {
                return true;
            }
            out.write("</li>");
            if (_jspx_meth_c_if_3(_jspx_parent, _jspx_page_context)) {
                return true;
            }
            // The loading span has to exist in the page before the login script reads it by id on
            // click.
            out.write("<span style=\"display: none;\" id=\"common-message-loading\">");
            if (_jspx_meth_fmt_message_6(_jspx_parent, _jspx_page_context)) {
                return true;
            }
            out.write("</span>");
            out.write("<li style=\"padding-top:18px\" class=\"column-width-20p right\">");
            out.write("<script>");
            // On click, login disables the clicked control, adds the default-disabled class,
            // replaces its content with the loading text from the hidden span, and submits
            // login-form. This keeps a second click from sending the form again.
            out.write("\n"
                    + "\t\t\t\t\t\tfunction login(event) {\n"
                    + "\t\t\t\t\t\t\t// TODO: add Crossbrowser support.\n"
                    + "\t\t\t\t\t\t\tvar control = event.target;\n"
                    + "\n"
                    + "\t\t\t\t\t\t\tcontrol.setAttribute('disabled', 'disabled');\n"
                    + "\t\t\t\t\t\t\tcontrol.setAttribute('class', control.getAttribute('class') + ' ' + 'default-disabled');\n"
                    + "\t\t\t\t\t\t\tcontrol.innerHTML = document.getElementById('common-message-loading').innerHTML;\n"
                    + "\n"
                    + "\t\t\t\t\t\t\tdocument.getElementById('login-form').submit();\n"
                    + "\t\t\t\t\t\t}\n"
                    + "\t\t\t\t\t");
            out.write("</script>");
            // This button's onClickScript calls the login function written just above.
            if (_jspx_meth_t_button_0(_jspx_parent, _jspx_page_context)) {
                return true;
            }
            out.write("</li>");
            out.write("</ul>");
            out.write("<ul class=\"clearfix\">");
            out.write("<li class=\"column-width-100p\">");
            out.write("<label for=\"auto-login\">");
            // The checkbox comes before its label text, and both sit inside the label whose for
            // attribute is auto-login.
            if (_jspx_meth_c_choose_0(_jspx_parent, _jspx_page_context)) {
                return true;
            }
            if (_jspx_meth_fmt_message_8(_jspx_parent, _jspx_page_context)) {
                return true;
            }
            out.write("</label>");
            out.write("</li>");
            // Added after the auto-login row, still inside the second list.
            if (_jspx_meth_c_if_4(_jspx_parent, _jspx_page_context)) {
                return true;
            }
            out.write("</ul>");
            out.write("</form>");

            return false;
        }

        /**
         * Discriminator 1: only the login button label. _jspx_parent here is login button 0.
         */
        public boolean renderLoginCommandFragment(JspWriter out)
                throws Throwable {
            if (_jspx_meth_fmt_message_7(_jspx_parent, _jspx_page_context)) {
                return true;
            }

            return false;
        }

        /**
         * Discriminator 2: only the forgot-password label. _jspx_parent here is button 1.
         */
        public boolean renderForgotPasswordFragment(JspWriter out)
                throws Throwable {
            if (_jspx_meth_fmt_message_9(_jspx_parent, _jspx_page_context)) {
                return true;
            }

            return false;
        }

        /**
         * With a writer given, pushBody sends output to it so the caller can capture the body.
         * With null, output goes to the current out. A discriminator other than 0, 1 or 2 writes
         * nothing, and the render methods' boolean results are ignored.
         */
        @Override
        public void invoke(java.io.Writer out) throws JspException {
            JspWriter _jspx_out = null;
            if (out != null) {
                _jspx_out = this.jspContext.pushBody(out);
            } else {
                _jspx_out = this.jspContext.getOut();
            }
            try {
                switch (this.discriminator) {
                    case 0:
                        renderBody(_jspx_out);
                        break;
                    case 1:
                        renderLoginCommandFragment(_jspx_out);
                        break;
                    case 2:
                        renderForgotPasswordFragment(_jspx_out);
                        break;
                }
            } catch (Throwable t) {
                // Unlike doTag, an IOException here is wrapped in JspException; only
                // SkipPageException keeps its type.
                if (t instanceof javax.servlet.jsp.SkipPageException) {
                    throw (javax.servlet.jsp.SkipPageException) t;
                }
                throw new javax.servlet.jsp.JspException(t);
            } finally {
                // popBody runs only when pushBody did, keeping them balanced even when rendering
                // throws.
                if (out != null) {
                    this.jspContext.popBody();
                }
            }
        }
    }
}
