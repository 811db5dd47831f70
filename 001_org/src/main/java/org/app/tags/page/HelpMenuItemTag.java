/*
 * Renders a help drop-down menu as HTML: an anchor with a localized help label, then a list of
 * entries for FAQ, manual, an optional register entry, update check, about, contact and error
 * report. doTag runs a fixed sequence of private render methods. Each one sets up either a JSTL
 * message or if handler taken from a pool, or a new MenuGroupTag whose body is a MenuBodyFragment
 * that prints that entry's localized label. The FAQ and manual URLs are first stored as page
 * attributes and then read through EL by later items, so that order must hold. The fullVersion
 * attribute, copied into the wrapped context at the start of doTag, decides whether the register
 * entry is rendered.
 */
package org.app.tags.page;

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
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.SimpleTag;
import javax.servlet.jsp.tagext.SimpleTagSupport;
import javax.servlet.jsp.tagext.TagAdapter;

import app.ui.tags.register.MenuGroupTag;
import org.apache.jasper.runtime.JspContextWrapper;
import org.apache.jasper.runtime.JspSourceDependent;
import org.glassfish.jsp.api.ResourceInjector;

/**
 * Simple tag handler; the container calls setJspContext and any attribute setters before doTag,
 * and doTag both creates and releases the handler pools, so each doTag call is self-contained.
 */
public final class HelpMenuItemTag extends SimpleTagSupport implements JspSourceDependent {

    private static final JspFactory jspf = JspFactory.getDefaultFactory();

    /**
     * Static and shared by every instance; filled once by the static initializer and handed out by
     * getDependants.
     */
    private static Vector _jspx_dependants = new Vector(1);
    /**
     * Wrapper around the invoking context, created in setJspContext; every EL evaluation and
     * attribute write in this class goes through it, so they share one page scope.
     */
    private JspContext _jspx_parentContext;
    private Writer _jspx_out;
    /**
     * Optional injector; when set, each new MenuGroupTag is passed to it before its attributes are
     * applied.
     */
    private ResourceInjector _jspx_resourceInjector;

    /**
     * Pool of message handlers that write their text directly to the output (help label and every
     * item label).
     */
    private org.apache.jasper.runtime.TagHandlerPool _jspx_th_c_command_0_nobody;
    /**
     * Separate pool for message handlers that have var set, used for the FAQ and manual URL
     * lookups.
     */
    private org.apache.jasper.runtime.TagHandlerPool _jspx_th_c_set_0_var_key_nobody;
    /**
     * Pool for the single JSTL if handler that guards the register entry.
     */
    private org.apache.jasper.runtime.TagHandlerPool _jspx_th_c_if_0_test;

    /**
     * Tag attribute; null means the caller did not supply it, in which case doTag leaves the page
     * attribute unset.
     */
    private Boolean fullVersion;

    static {
        // Declares the tag file this handler depends on, so the container can track that source.
        _jspx_dependants.add("/WEB-INF/tags/component/menu-item.tagx");
    }

    /**
     * Keeps the original context in the superclass and builds a wrapper with no nested, at-begin
     * or at-end variables and no alias map.
     */
    @Override
    public void setJspContext(JspContext pc){
        super.setJspContext(pc);
        _jspx_parentContext = new JspContextWrapper(pc, null, null, null, null);
    }

    /**
     * Returns the wrapper rather than the original context, so expressions such as ${fullVersion}
     * resolve against the attribute doTag sets on the wrapper.
     */
    @Override
    public JspContext getJspContext() {
        return _jspx_parentContext;
    }

    public Boolean getFullVersion() {
        return fullVersion;
    }

    public void setFullVersion(Boolean fullVersion) {
        this.fullVersion = fullVersion;
    }

    /**
     * Part of the JspSourceDependent contract; returns the shared static list, not a copy.
     */
    public Object getDependants() {
        return _jspx_dependants;
    }

    /**
     * Builds fresh pools from the servlet configuration; it must run before any render method,
     * since all of them read these fields.
     */
    private void _jspInit(ServletConfig config) {
        _jspx_th_c_command_0_nobody = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(config);
        _jspx_th_c_set_0_var_key_nobody = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(config);
        _jspx_th_c_if_0_test = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(config);
    }

    /**
     * Releases all pooled handlers; called from the finally block of doTag so pools do not outlive
     * one invocation.
     */
    public void _jspDestroy() {
        _jspx_th_c_command_0_nobody.release();
        _jspx_th_c_set_0_var_key_nobody.release();
        _jspx_th_c_if_0_test.release();
    }

    /**
     * Writes the anchor, then the list items, in a fixed order; each render method returns true
     * only to request an early stop, and every render method here returns false, so output
     * normally runs through to the closing list tag.
     */
    public void doTag() throws JspException, IOException {
        // The wrapper built in setJspContext is a PageContext, so this cast holds as long as
        // setJspContext ran first.
        PageContext _jspx_page_context = (PageContext)_jspx_parentContext;
        HttpServletRequest request = (HttpServletRequest) _jspx_page_context.getRequest();
        HttpServletResponse response = (HttpServletResponse) _jspx_page_context.getResponse();
        HttpSession session = _jspx_page_context.getSession();
        ServletContext application = _jspx_page_context.getServletContext();
        ServletConfig config = _jspx_page_context.getServletConfig();
        JspWriter out = _jspx_page_context.getOut();
        // Pools are created per call here and released in the finally block below, pairing every
        // init with a destroy even when rendering throws.
        _jspInit(config);
        // Only a non-null value is stored; when absent, ${fullVersion} later finds no attribute
        // and EL coerces the missing value to false, hiding the register entry.
        if (getFullVersion() != null) {
            _jspx_page_context.setAttribute("fullVersion", getFullVersion());
        }
        try {
            // The anchor opens before the label is rendered so the localized help text becomes its
            // content.
            out.write("<a id=\"help-menu-item\" href=\"#\">");
            if (renderHelpCommand(_jspx_page_context))
                return;
            out.write("</a>");
            out.write("<ul>");
            // The FAQ and manual URLs must be stored before the FAQ and manual items, whose href
            // expressions read them from page scope.
            if (renderFaqUrl(_jspx_page_context))
                return;
            if (renderManualUrl(_jspx_page_context))
                return;
            if (renderFaqItem(_jspx_page_context))
                return;
            if (renderManualItem(_jspx_page_context))
                return;
            // Runs between the manual and update entries, so when fullVersion is true the register
            // entry appears in third position in the list.
            if (renderFullVersionBlock(_jspx_page_context))
                return;
            if (renderUpdateItem(_jspx_page_context))
                return;
            if (renderAboutItem(_jspx_page_context))
                return;
            if (renderContactItem(_jspx_page_context))
                return;
            if (renderErrorItem(_jspx_page_context))
                return;
            // Reached only if no render method asked to stop early; the list is closed after the
            // error-report entry.
            out.write("</ul>");
        } catch (java.lang.Throwable t) {
            // SkipPageException, IOException, IllegalStateException and JspException propagate
            // unchanged; any other throwable, including checked ones from the render methods, is
            // wrapped in a JspException at the end.
            if (t instanceof javax.servlet.jsp.SkipPageException)
                throw (javax.servlet.jsp.SkipPageException) t;
            if (t instanceof java.io.IOException)
                throw (java.io.IOException) t;
            if (t instanceof java.lang.IllegalStateException)
                throw (java.lang.IllegalStateException) t;
            if (t instanceof javax.servlet.jsp.JspException)
                throw (javax.servlet.jsp.JspException) t;
            throw new javax.servlet.jsp.JspException(t);
        } finally {
            ((JspContextWrapper) _jspx_parentContext).syncEndTagFile();
            // Releasing the pools here means any handler still held by a failing render method is
            // dropped together with its pool.
            _jspDestroy();
        }
    }

    /**
     * Writes the localized text for key common.command.help as the anchor's content; the handler
     * has no parent because it sits at the top level of this tag.
     */
    private boolean renderHelpCommand(PageContext _jspx_page_context)
            throws java.lang.Throwable {
        JspWriter out = _jspx_page_context.getOut();
        {
            // Takes a handler from the pool, or a new one if the pool is empty; it must go back
            // through reuse on every exit path shown below.
            org.apache.taglibs.standard.tag.rt.fmt.MessageTag _jspx_th_c_command_0 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag) _jspx_th_c_command_0_nobody
                    .get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
            _jspx_th_c_command_0.setPageContext(_jspx_page_context);
            _jspx_th_c_command_0.setParent(null);
            _jspx_th_c_command_0
                    .setKey("common.command.help");
            int _jspx_eval_c_command_0 = _jspx_th_c_command_0
                    .doStartTag();
            // SKIP_PAGE from doEndTag means the rest of the page must not render; the handler is
            // returned first, then SkipPageException carries the request up through doTag's
            // rethrow.
            if (_jspx_th_c_command_0.doEndTag() == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                _jspx_th_c_command_0_nobody.reuse(_jspx_th_c_command_0);
                throw new SkipPageException();
            }
            _jspx_th_c_command_0_nobody.reuse(_jspx_th_c_command_0);
        }
        return false;
    }

    /**
     * With var set, the message handler stores the looked-up text under faqUrl in page scope
     * instead of writing it, which the FAQ item's href expression then reads.
     */
    private boolean renderFaqUrl(PageContext _jspx_page_context)
            throws java.lang.Throwable {
        JspWriter out = _jspx_page_context.getOut();
        {
            org.apache.taglibs.standard.tag.rt.fmt.MessageTag _jspx_th_c_set_0 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag) _jspx_th_c_set_0_var_key_nobody
                    .get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
            _jspx_th_c_set_0.setPageContext(_jspx_page_context);
            _jspx_th_c_set_0.setParent(null);
            _jspx_th_c_set_0.setVar("faqUrl");
            _jspx_th_c_set_0
                    .setKey("menu.value.faq");
            int _jspx_eval_c_set_0 = _jspx_th_c_set_0
                    .doStartTag();
            if (_jspx_th_c_set_0.doEndTag() == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                _jspx_th_c_set_0_var_key_nobody.reuse(_jspx_th_c_set_0);
                throw new SkipPageException();
            }
            _jspx_th_c_set_0_var_key_nobody.reuse(_jspx_th_c_set_0);
        }
        return false;
    }

    /**
     * Same pattern as the FAQ URL: stores the text for menu.value.manual under manualUrl for the
     * manual item's href.
     */
    private boolean renderManualUrl(PageContext _jspx_page_context)
            throws java.lang.Throwable {
        JspWriter out = _jspx_page_context.getOut();
        {
            org.apache.taglibs.standard.tag.rt.fmt.MessageTag _jspx_th_c_set_1 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag) _jspx_th_c_set_0_var_key_nobody
                    .get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
            _jspx_th_c_set_1.setPageContext(_jspx_page_context);
            _jspx_th_c_set_1.setParent(null);
            _jspx_th_c_set_1.setVar("manualUrl");
            _jspx_th_c_set_1
                    .setKey("menu.value.manual");
            int _jspx_eval_c_set_1 = _jspx_th_c_set_1
                    .doStartTag();
            if (_jspx_th_c_set_1.doEndTag() == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                _jspx_th_c_set_0_var_key_nobody.reuse(_jspx_th_c_set_1);
                throw new SkipPageException();
            }
            _jspx_th_c_set_0_var_key_nobody.reuse(_jspx_th_c_set_1);
        }
        return false;
    }

    /**
     * Creates the FAQ entry; MenuGroupTag is a simple tag, so it is instantiated fresh rather than
     * pooled.
     */
    private boolean renderFaqItem(PageContext _jspx_page_context)
            throws java.lang.Throwable {
        JspWriter out = _jspx_page_context.getOut();
        {
            MenuGroupTag _jspx_th_c_menu_item_0 = new MenuGroupTag();
            if (_jspx_resourceInjector != null)
                _jspx_resourceInjector.inject(_jspx_th_c_menu_item_0);
            _jspx_th_c_menu_item_0.setJspContext(_jspx_page_context);
            // The enable value and target are passed as plain strings; what they do is up to
            // MenuGroupTag.
            _jspx_th_c_menu_item_0.setEnable("dont-enable");
            _jspx_th_c_menu_item_0.setTarget("_blank");
            // The href joins the stored FAQ URL, a literal question mark and an application
            // property; for example faqUrl F and parameters P give F?P, and a missing property is
            // rendered as empty by EL, giving F?.
            _jspx_th_c_menu_item_0.setHref((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression(
                            "${faqUrl}?${applicationScope.applicationProperties.urlVersionParameters}", java.lang.String.class, (PageContext) getJspContext(), null));
            // Discriminator 0 makes the fragment render the FAQ label if the item invokes its
            // body; the item itself is passed as the fragment's parent tag.
            _jspx_th_c_menu_item_0
                    .setJspBody(new MenuBodyFragment(
                            0, _jspx_page_context, _jspx_th_c_menu_item_0, null));
            _jspx_th_c_menu_item_0.doTag();
        }
        return false;
    }

    /**
     * Called from the fragment with the enclosing menu item, which becomes the message handler's
     * parent through a TagAdapter, because classic tags can only take a Tag parent.
     */
    private boolean renderFaqCommand(JspTag _jspx_th_c_menu_item_0, PageContext _jspx_page_context)
            throws java.lang.Throwable {
        JspWriter out = _jspx_page_context.getOut();
        {
            org.apache.taglibs.standard.tag.rt.fmt.MessageTag _jspx_th_c_command_1 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag) _jspx_th_c_command_0_nobody
                    .get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
            _jspx_th_c_command_1.setPageContext(_jspx_page_context);
            _jspx_th_c_command_1
                    .setParent(new TagAdapter((SimpleTag) _jspx_th_c_menu_item_0));
            _jspx_th_c_command_1
                    .setKey("menu.command.faq");
            int _jspx_eval_c_command_1 = _jspx_th_c_command_1
                    .doStartTag();
            if (_jspx_th_c_command_1.doEndTag() == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                _jspx_th_c_command_0_nobody.reuse(_jspx_th_c_command_1);
                throw new SkipPageException();
            }
            _jspx_th_c_command_0_nobody.reuse(_jspx_th_c_command_1);
        }
        return false;
    }

    /**
     * Same construction as the FAQ entry, but with the manual URL and discriminator 1.
     */
    private boolean renderManualItem(PageContext _jspx_page_context)
            throws java.lang.Throwable {
        JspWriter out = _jspx_page_context.getOut();
        {
            MenuGroupTag _jspx_th_c_menu_item_3 = new MenuGroupTag();
            if (_jspx_resourceInjector != null)
                _jspx_resourceInjector.inject(_jspx_th_c_menu_item_3);
            _jspx_th_c_menu_item_3.setJspContext(_jspx_page_context);
            _jspx_th_c_menu_item_3.setEnable("dont-enable");
            _jspx_th_c_menu_item_3.setTarget("_blank");
            // Builds manualUrl, a question mark, then the version parameters, with the same EL
            // rules as the FAQ href.
            _jspx_th_c_menu_item_3
                    .setHref((java.lang.String) org.apache.jasper.runtime.PageContextImpl
                            .evaluateExpression(
                                    "${manualUrl}?${applicationScope.applicationProperties.urlVersionParameters}",
                                    java.lang.String.class, (PageContext) getJspContext(), null));
            _jspx_th_c_menu_item_3
                    .setJspBody(new MenuBodyFragment(
                            1, _jspx_page_context, _jspx_th_c_menu_item_3, null));
            _jspx_th_c_menu_item_3.doTag();
        }
        return false;
    }

    /**
     * Body of the manual entry: writes the text for menu.command.manual with the manual item as
     * parent.
     */
    private boolean renderManualCommand(JspTag _jspx_th_c_menu_item_3, PageContext _jspx_page_context)
            throws java.lang.Throwable {
        JspWriter out = _jspx_page_context.getOut();
        {
            org.apache.taglibs.standard.tag.rt.fmt.MessageTag _jspx_th_c_command_2 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag) _jspx_th_c_command_0_nobody
                    .get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
            _jspx_th_c_command_2.setPageContext(_jspx_page_context);
            _jspx_th_c_command_2
                    .setParent(new TagAdapter((SimpleTag) _jspx_th_c_menu_item_3));
            _jspx_th_c_command_2
                    .setKey("menu.command.manual");
            int _jspx_eval_c_command_2 = _jspx_th_c_command_2
                    .doStartTag();
            if (_jspx_th_c_command_2.doEndTag() == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                _jspx_th_c_command_0_nobody.reuse(_jspx_th_c_command_2);
                throw new SkipPageException();
            }
            _jspx_th_c_command_0_nobody.reuse(_jspx_th_c_command_2);
        }
        return false;
    }

    /**
     * Wraps the register entry in a JSTL if handler whose test comes from the fullVersion page
     * attribute.
     */
    private boolean renderFullVersionBlock(PageContext _jspx_page_context)
            throws java.lang.Throwable {
        JspWriter out = _jspx_page_context.getOut();
        {
            org.apache.taglibs.standard.tag.rt.core.IfTag _jspx_th_c_if_0 = (org.apache.taglibs.standard.tag.rt.core.IfTag) _jspx_th_c_if_0_test
                    .get(org.apache.taglibs.standard.tag.rt.core.IfTag.class);
            _jspx_th_c_if_0.setPageContext(_jspx_page_context);
            _jspx_th_c_if_0.setParent(null);
            // Evaluated against the wrapper from getJspContext, the same context doTag wrote
            // fullVersion into; null or absent coerces to false.
            _jspx_th_c_if_0
                    .setTest((java.lang.Boolean) org.apache.jasper.runtime.PageContextImpl
                            .evaluateExpression(
                                    "${fullVersion}",
                                    java.lang.Boolean.class, (PageContext) getJspContext(), null));
            int _jspx_eval_c_if_0 = _jspx_th_c_if_0
                    .doStartTag();
            // A true test lets the body run; the JSTL if handler returns SKIP_BODY from
            // doAfterBody, so the loop body runs at most once.
            if (_jspx_eval_c_if_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                do {
                    // A true result here would propagate straight up as an early stop; the
                    // register item returns false, so control reaches doAfterBody.
                    if (renderRegisterItem(_jspx_th_c_if_0, _jspx_page_context))
                        return true;
                    int evalDoAfterBody = _jspx_th_c_if_0
                            .doAfterBody();
                    if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                        break;
                } while (true);
            }
            // Checked whether or not the body ran, so a SKIP_PAGE request is honoured after the
            // handler is returned to the pool.
            if (_jspx_th_c_if_0.doEndTag() == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                _jspx_th_c_if_0_test.reuse(_jspx_th_c_if_0);
                throw new SkipPageException();
            }
            _jspx_th_c_if_0_test.reuse(_jspx_th_c_if_0);
        }
        return false;
    }

    /**
     * Creates the register entry with no href, target or enable value, only an id and
     * discriminator 2.
     */
    private boolean renderRegisterItem(JspTag _jspx_th_c_if_0, PageContext _jspx_page_context)
            throws java.lang.Throwable {
        JspWriter out = _jspx_page_context.getOut();
        {
            MenuGroupTag _jspx_th_c_menu_item_1 = new MenuGroupTag();
            if (_jspx_resourceInjector != null)
                _jspx_resourceInjector.inject(_jspx_th_c_menu_item_1);
            _jspx_th_c_menu_item_1.setJspContext(_jspx_page_context);
            // Parent is the if handler passed in, tying this item into the tag hierarchy beneath
            // the conditional.
            _jspx_th_c_menu_item_1.setParent(_jspx_th_c_if_0);
            _jspx_th_c_menu_item_1.setId("help-register");
            _jspx_th_c_menu_item_1
                    .setJspBody(new MenuBodyFragment(
                            2, _jspx_page_context, _jspx_th_c_menu_item_1, null));
            _jspx_th_c_menu_item_1.doTag();
        }
        return false;
    }

    /**
     * Body of the register entry: writes the text for menu.command.register with the register item
     * as parent.
     */
    private boolean renderRegisterCommand(JspTag _jspx_th_c_menu_item_1, PageContext _jspx_page_context)
            throws java.lang.Throwable {
        JspWriter out = _jspx_page_context.getOut();
        {
            org.apache.taglibs.standard.tag.rt.fmt.MessageTag _jspx_th_c_command_4 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag) _jspx_th_c_command_0_nobody
                    .get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
            _jspx_th_c_command_4.setPageContext(_jspx_page_context);
            _jspx_th_c_command_4
                    .setParent(new TagAdapter((SimpleTag) _jspx_th_c_menu_item_1));
            _jspx_th_c_command_4
                    .setKey("menu.command.register");
            int _jspx_eval_c_command_4 = _jspx_th_c_command_4
                    .doStartTag();
            if (_jspx_th_c_command_4.doEndTag() == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                _jspx_th_c_command_0_nobody.reuse(_jspx_th_c_command_4);
                throw new SkipPageException();
            }
            _jspx_th_c_command_0_nobody.reuse(_jspx_th_c_command_4);
        }
        return false;
    }

    /**
     * Update entry: its href is taken whole from an application property, with no query string
     * appended, and it opens in a new window target like the FAQ and manual entries.
     */
    private boolean renderUpdateItem(PageContext _jspx_page_context)
            throws java.lang.Throwable {
        JspWriter out = _jspx_page_context.getOut();
        {
            MenuGroupTag _jspx_th_c_menu_item_4 = new MenuGroupTag();
            if (_jspx_resourceInjector != null)
                _jspx_resourceInjector.inject(_jspx_th_c_menu_item_4);
            _jspx_th_c_menu_item_4.setJspContext(_jspx_page_context);
            _jspx_th_c_menu_item_4.setEnable("dont-enable");
            _jspx_th_c_menu_item_4.setTarget("_blank");
            _jspx_th_c_menu_item_4
                    .setHref((java.lang.String) org.apache.jasper.runtime.PageContextImpl
                            .evaluateExpression(
                                    "${applicationScope.applicationProperties.updateUrl}",
                                    java.lang.String.class, (PageContext) getJspContext(), null));
            // The id distinguishes this entry in the rendered markup; it is set after the href but
            // before the body, and all attributes are in place before doTag runs.
            _jspx_th_c_menu_item_4
                    .setId("home-check-for-updates-link");
            _jspx_th_c_menu_item_4
                    .setJspBody(new MenuBodyFragment(
                            3, _jspx_page_context, _jspx_th_c_menu_item_4, null));
            _jspx_th_c_menu_item_4.doTag();
        }
        return false;
    }

    /**
     * Body of the update entry: writes the text for menu.command.checkForUpdates.
     */
    private boolean renderUpdateCommand(JspTag _jspx_th_c_menu_item_4, PageContext _jspx_page_context)
            throws java.lang.Throwable {
        JspWriter out = _jspx_page_context.getOut();
        {
            org.apache.taglibs.standard.tag.rt.fmt.MessageTag _jspx_th_c_command_6 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag) _jspx_th_c_command_0_nobody
                    .get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
            _jspx_th_c_command_6.setPageContext(_jspx_page_context);
            _jspx_th_c_command_6
                    .setParent(new TagAdapter((SimpleTag) _jspx_th_c_menu_item_4));
            _jspx_th_c_command_6
                    .setKey("menu.command.checkForUpdates");
            int _jspx_eval_c_command_6 = _jspx_th_c_command_6
                    .doStartTag();
            if (_jspx_th_c_command_6.doEndTag() == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                _jspx_th_c_command_0_nobody.reuse(_jspx_th_c_command_6);
                throw new SkipPageException();
            }
            _jspx_th_c_command_0_nobody.reuse(_jspx_th_c_command_6);
        }
        return false;
    }

    /**
     * About entry: only an id and discriminator 4, with no href or target.
     */
    private boolean renderAboutItem(PageContext _jspx_page_context)
            throws java.lang.Throwable {
        JspWriter out = _jspx_page_context.getOut();
        {
            MenuGroupTag _jspx_th_c_menu_item_7 = new MenuGroupTag();
            if (_jspx_resourceInjector != null)
                _jspx_resourceInjector.inject(_jspx_th_c_menu_item_7);
            _jspx_th_c_menu_item_7.setJspContext(_jspx_page_context);
            _jspx_th_c_menu_item_7
                    .setId("help-about");
            _jspx_th_c_menu_item_7
                    .setJspBody(new MenuBodyFragment(
                            4, _jspx_page_context, _jspx_th_c_menu_item_7, null));
            _jspx_th_c_menu_item_7.doTag();
        }
        return false;
    }

    /**
     * Body of the about entry: writes the text for menu.command.about.
     */
    private boolean renderAboutCommand(JspTag _jspx_th_c_menu_item_7, PageContext _jspx_page_context)
            throws java.lang.Throwable {
        JspWriter out = _jspx_page_context.getOut();
        {
            org.apache.taglibs.standard.tag.rt.fmt.MessageTag _jspx_th_c_command_8 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag) _jspx_th_c_command_0_nobody
                    .get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
            _jspx_th_c_command_8.setPageContext(_jspx_page_context);
            _jspx_th_c_command_8
                    .setParent(new TagAdapter((SimpleTag) _jspx_th_c_menu_item_7));
            _jspx_th_c_command_8.setKey("menu.command.about");
            int _jspx_eval_c_command_8 = _jspx_th_c_command_8
                    .doStartTag();
            if (_jspx_th_c_command_8.doEndTag() == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                _jspx_th_c_command_0_nobody.reuse(_jspx_th_c_command_8);
                throw new SkipPageException();
            }
            _jspx_th_c_command_0_nobody.reuse(_jspx_th_c_command_8);
        }
        return false;
    }

    /**
     * Contact entry: only an id and discriminator 5.
     */
    private boolean renderContactItem(PageContext _jspx_page_context)
            throws java.lang.Throwable {
        JspWriter out = _jspx_page_context.getOut();
        {
            MenuGroupTag _jspx_th_c_menu_item_9 = new MenuGroupTag();
            if (_jspx_resourceInjector != null)
                _jspx_resourceInjector.inject(_jspx_th_c_menu_item_9);
            _jspx_th_c_menu_item_9.setJspContext(_jspx_page_context);
            _jspx_th_c_menu_item_9
                    .setId("help-contact");
            _jspx_th_c_menu_item_9
                    .setJspBody(new MenuBodyFragment(
                            5, _jspx_page_context, _jspx_th_c_menu_item_9, null));
            _jspx_th_c_menu_item_9.doTag();
        }
        return false;
    }

    /**
     * Body of the contact entry: writes the text for menu.command.contactInfo.
     */
    private boolean renderContactCommand(JspTag _jspx_th_c_menu_item_9, PageContext _jspx_page_context)
            throws java.lang.Throwable {
        JspWriter out = _jspx_page_context.getOut();
        {
            org.apache.taglibs.standard.tag.rt.fmt.MessageTag _jspx_th_c_command_10 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag) _jspx_th_c_command_0_nobody
                    .get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
            _jspx_th_c_command_10.setPageContext(_jspx_page_context);
            _jspx_th_c_command_10
                    .setParent(new TagAdapter((SimpleTag) _jspx_th_c_menu_item_9));
            _jspx_th_c_command_10
                    .setKey("menu.command.contactInfo");
            int _jspx_eval_c_command_10 = _jspx_th_c_command_10
                    .doStartTag();
            if (_jspx_th_c_command_10.doEndTag() == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                _jspx_th_c_command_0_nobody.reuse(_jspx_th_c_command_10);
                throw new SkipPageException();
            }
            _jspx_th_c_command_0_nobody.reuse(_jspx_th_c_command_10);
        }
        return false;
    }

    /**
     * Error-report entry, the last list item: only an id and discriminator 6.
     */
    private boolean renderErrorItem(PageContext _jspx_page_context)
            throws java.lang.Throwable {
        JspWriter out = _jspx_page_context.getOut();
        {
            MenuGroupTag _jspx_th_c_menu_item_11 = new MenuGroupTag();
            if (_jspx_resourceInjector != null)
                _jspx_resourceInjector.inject(_jspx_th_c_menu_item_11);
            _jspx_th_c_menu_item_11.setJspContext(_jspx_page_context);
            _jspx_th_c_menu_item_11
                    .setId("help-error");
            _jspx_th_c_menu_item_11
                    .setJspBody(new MenuBodyFragment(
                            6, _jspx_page_context, _jspx_th_c_menu_item_11, null));
            _jspx_th_c_menu_item_11.doTag();
        }
        return false;
    }

    /**
     * Body of the error-report entry: writes the text for menu.command.reportError.
     */
    private boolean renderErrorCommand(JspTag _jspx_th_c_menu_item_11, PageContext _jspx_page_context)
            throws java.lang.Throwable {
        JspWriter out = _jspx_page_context.getOut();
        {
            org.apache.taglibs.standard.tag.rt.fmt.MessageTag _jspx_th_c_command_12 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag) _jspx_th_c_command_0_nobody
                    .get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
            _jspx_th_c_command_12.setPageContext(_jspx_page_context);
            _jspx_th_c_command_12
                    .setParent(new TagAdapter((SimpleTag) _jspx_th_c_menu_item_11));
            _jspx_th_c_command_12
                    .setKey("menu.command.reportError");
            int _jspx_eval_c_command_12 = _jspx_th_c_command_12
                    .doStartTag();
            if (_jspx_th_c_command_12.doEndTag() == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                _jspx_th_c_command_0_nobody.reuse(_jspx_th_c_command_12);
                throw new SkipPageException();
            }
            _jspx_th_c_command_0_nobody.reuse(_jspx_th_c_command_12);
        }
        return false;
    }

    // Body of a menu item; the discriminator selects which command label is rendered.
    private class MenuBodyFragment extends org.apache.jasper.runtime.JspFragmentHelper
    {
        /**
         * The menu item this fragment belongs to; passed on as the parent of the label's message
         * handler.
         */
        private JspTag _jspx_th_c_menu_item_0;
        private int [] _jspx_push_body_count;
        /**
         * The discriminator and context go to the helper base class, whose page context field the
         * invoke methods below pass to the render methods.
         */
        public MenuBodyFragment( int discriminator, JspContext jspContext, JspTag _jspx_th_c_menu_item_0, int[] _jspx_push_body_count )
        {
            super( discriminator, jspContext, _jspx_th_c_menu_item_0 );
            this._jspx_th_c_menu_item_0 = _jspx_th_c_menu_item_0;
            this._jspx_push_body_count = _jspx_push_body_count;
        }

        /**
         * Each invoke method forwards to the matching render method using the inherited page
         * context; the out argument is not read, since the render methods fetch the current writer
         * from the context themselves.
         */
        public boolean invokeFaqCommand(JspWriter out)
                throws Throwable
        {
            if (renderFaqCommand(_jspx_th_c_menu_item_0, _jspx_page_context))
                return true;
            return false;
        }
        public boolean invokeManualCommand(JspWriter out)
                throws Throwable
        {
            if (renderManualCommand(_jspx_th_c_menu_item_0, _jspx_page_context))
                return true;
            return false;
        }
        public boolean invokeRegisterCommand(JspWriter out)
                throws Throwable
        {
            if (renderRegisterCommand(_jspx_th_c_menu_item_0, _jspx_page_context))
                return true;
            return false;
        }
        public boolean invokeUpdateCommand(JspWriter out)
                throws Throwable
        {
            if (renderUpdateCommand(_jspx_th_c_menu_item_0, _jspx_page_context))
                return true;
            return false;
        }
        public boolean invokeAboutCommand(JspWriter out)
                throws Throwable
        {
            if (renderAboutCommand(_jspx_th_c_menu_item_0, _jspx_page_context))
                return true;
            return false;
        }
        public boolean invokeContactCommand(JspWriter out)
                throws Throwable
        {
            if (renderContactCommand(_jspx_th_c_menu_item_0, _jspx_page_context))
                return true;
            return false;
        }
        public boolean invokeErrorCommand(JspWriter out)
                throws Throwable
        {
            if (renderErrorCommand(_jspx_th_c_menu_item_0, _jspx_page_context))
                return true;
            return false;
        }

        /**
         * Renders this fragment's label either to the caller's writer or to the current page
         * output.
         */
        @Override
        public void invoke( java.io.Writer writer ) throws JspException
        {
            JspWriter out = null;
            // A non-null writer is pushed as the context's output, so the label text lands in that
            // writer; it is popped in the finally block.
            if( writer != null ) {
                out = this.jspContext.pushBody(writer);
            } else {
                out = this.jspContext.getOut();
            }
            try {
                // Discriminators 0 to 6 map to FAQ, manual, register, update, about, contact and
                // error labels in that order; any other value writes nothing.
                switch( this.discriminator ) {
                    case 0:
                        invokeFaqCommand(
                                out);
                        break;
                    case 1:
                        invokeManualCommand(
                                out);
                        break;
                    case 2:
                        invokeRegisterCommand(
                                out);
                        break;
                    case 3:
                        invokeUpdateCommand(
                                out);
                        break;
                    case 4:
                        invokeAboutCommand(
                                out);
                        break;
                    case 5:
                        invokeContactCommand(
                                out);
                        break;
                    case 6:
                        invokeErrorCommand(
                                out);
                        break;
                }
            }
            catch( Throwable e ) {
                // SkipPageException passes through unchanged so the page stop still reaches the
                // container; anything else, even a JspException, is wrapped in a new JspException.
                if (e instanceof SkipPageException)
                    throw (SkipPageException) e;
                throw new JspException( e );
            }
            finally {
                // Pops only when a body was pushed above, keeping push and pop paired even when
                // rendering throws.
                if( writer != null ) {
                    this.jspContext.popBody();
                }
            }
        }
    }
}
