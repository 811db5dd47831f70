/*
 * Writes the HTML head block: two no-cache response headers, content-type and script-type meta
 * tags, a localized title, the output of a nested StylesheetsTag, and Internet Explorer style
 * fixes. doTag drives the work and hands off to three helpers in a fixed order. The optional
 * fullVersion attribute is copied into page scope, and the helpers read it back through the
 * ${fullVersion} expression. Handler pools for the message and conditional tags are created by
 * initPools at the start of each doTag and released in its finally block, so none outlive a single
 * call.
 */
package app.view.fragments;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.PageContextImpl;
import org.apache.taglibs.standard.tag.rt.core.IfTag;
import org.apache.taglibs.standard.tag.rt.fmt.MessageTag;
import org.glassfish.jsp.api.ResourceInjector;

/**
 * This tag renders the complete HEAD block of the HTML file.
 */
@SuppressWarnings("all")
public final class HeadTag
    extends SimpleTagSupport
    implements JspSourceDependent
{

    private final static javax.servlet.jsp.JspFactory _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();

    /**
     * Paths of files this tag's output depends on. The static block fills it once with a single
     * entry, and getDependants returns it.
     */
    private static Vector _jspx_dependants;

    /**
     * Wraps the context passed to setJspContext. doTag and the helpers cast it to PageContext, so
     * setJspContext must run before doTag.
     */
    private javax.servlet.jsp.JspContext _jspx_page_context;

    private java.io.Writer _jspx_sout;

    /**
     * Pool of message tag handlers for renderTitle. It is valid only between initPools and
     * releasePools within one doTag call.
     */
    private org.apache.jasper.runtime.TagHandlerPool _jspx_th_fmt_message_0;

    /**
     * Pool of conditional tag handlers for renderHoverStyles, with the same per-call lifetime as
     * the message pool.
     */
    private org.apache.jasper.runtime.TagHandlerPool _jspx_th_c_if_1;

    private ResourceInjector _jspx_resourceInjector;

    static {
        _jspx_dependants = new Vector(1);
        _jspx_dependants.add("/WEB-INF/tags/common/styles.tagx");
    }

    /**
     * Setter called from Container, passing in the JSP Context
     * 
     */
    @Override
    public void setJspContext(JspContext pc) {
        super.setJspContext(pc);
        _jspx_page_context = new org.apache.jasper.runtime.JspContextWrapper(pc, null, null, null, null);
    }

    /**
     * Getter returning the jsp context
     * 
     */
    public JspContext getJspContext() {
        return _jspx_page_context;
    }

    /**
     * Optional attribute. When it is null, doTag leaves the page attribute unset.
     */
    private Boolean fullVersion;

    public Boolean getFullVersion() {
        return this.fullVersion;
    }

    public void setFullVersion(Boolean fullVersion) {
        this.fullVersion = fullVersion;
    }

    public Object getDependants() {
        return _jspx_dependants;
    }

    private void initPools(ServletConfig config) {
        this._jspx_th_fmt_message_0 = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(config);
        this._jspx_th_c_if_1 = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(config);
    }

    public void releasePools() {
        this._jspx_th_fmt_message_0 .release();
        this._jspx_th_c_if_1 .release();
    }

    public void doTag()
        throws java.io.IOException, JspException
    {
        PageContext pageContext = ((PageContext) _jspx_page_context);
        HttpServletRequest request = ((HttpServletRequest) pageContext.getRequest());
        HttpServletResponse response = ((HttpServletResponse) pageContext.getResponse());
        pageContext.getSession();
        pageContext.getServletContext();
        ServletConfig config = pageContext.getServletConfig();
        JspWriter out = _jspx_page_context.getOut();
        initPools(config);
        // With fullVersion null, no attribute is set, so ${fullVersion} resolves to null, which EL
        // coerces to false. The stylesheets tag then receives false and no hover block is written.
        // With TRUE, both see true.
        if (getFullVersion()!= null) {
            pageContext.setAttribute("fullVersion", getFullVersion());
        }
        try {
            // Added before any markup is written, because headers added after the response is
            // committed have no effect.
            response.addHeader("pragma", "no-cache");
            response.addHeader("expires", "0");
            out.write("<head>");
            out.write("<meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-Type\" />");
            out.write("<meta content=\"text/javascript\" http-equiv=\"Content-Script-Type\" />");
            out.write("<title>");
            // Every helper returns false on each path shown, so these early returns never fire as
            // written. A skipped page is signalled by SkipPageException instead.
            if (renderTitle(pageContext)) {
                return;
            }
            out.write("</title>");
            if (renderVersionTag(pageContext)) {
                return;
            }
            // Content up to the endif marker is read only by Internet Explorer 7 and older; other
            // browsers treat it as an HTML comment.
            out.write("<!--[if lte IE 7]>");
            if (renderHoverStyles(pageContext)) {
                return;
            }
            out.write("<style type=\"text/css\">");
            // Only Internet Explorer honours the behavior property. Here it attaches the
            // referenced HTC file to images and to elements with the pngtrans class.
            out.write("\n\t\t\t\timg, .pngtrans {\n\t\t\t\t\tbehavior: url(components/hm_iepngfix/hm_iepngfix.htc);\n\t\t\t\t}\n\t\t\t");
            out.write("</style>");
            out.write("<![endif]-->");
            out.write("</head>");
        } catch (Throwable t) {
            // Known exception types are rethrown unchanged. Any other Throwable is wrapped in
            // JspException so that doTag throws only what it declares or unchecked types.
            if (t instanceof SkipPageException) {
                throw ((SkipPageException) t);
            }
            if (t instanceof IOException) {
                throw ((IOException) t);
            }
            if (t instanceof IllegalStateException) {
                throw ((IllegalStateException) t);
            }
            if (t instanceof JspException) {
                throw ((JspException) t);
            }
            throw new JspException(t);
        } finally {
            ((org.apache.jasper.runtime.JspContextWrapper) this._jspx_page_context).syncEndTagFile();
            releasePools();
        }
    }

    private boolean renderTitle(PageContext pageContext)
        throws Throwable
    {
        pageContext.getOut();
        // The handler taken from the pool goes back with reuse on both exit paths, including just
        // before SkipPageException is thrown.
        MessageTag _jspx_th_fmt_message_0 = ((MessageTag) this._jspx_th_fmt_message_0 .get(MessageTag.class));
        _jspx_th_fmt_message_0 .setPageContext(pageContext);
        _jspx_th_fmt_message_0 .setParent(null);
        // The text found for this key lands between the title tags that doTag writes around this
        // call.
        _jspx_th_fmt_message_0 .setKey("common.title.main");
        _jspx_th_fmt_message_0 .doStartTag();
        if (_jspx_th_fmt_message_0 .doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            this._jspx_th_fmt_message_0 .reuse(_jspx_th_fmt_message_0);
            throw new SkipPageException();
        }
        this._jspx_th_fmt_message_0 .reuse(_jspx_th_fmt_message_0);
        return false;
    }

    private boolean renderVersionTag(PageContext pageContext)
        throws Throwable
    {
        pageContext.getOut();
        // A new handler is created on every call rather than taken from a pool. Its context and
        // attribute are set before doTag, as simple tags require.
        StylesheetsTag _jspx_th_app_stylesheets_1 = new StylesheetsTag();
        if (_jspx_resourceInjector != null) {
            _jspx_resourceInjector.inject(_jspx_th_app_stylesheets_1);
        }
        _jspx_th_app_stylesheets_1.setJspContext(pageContext);
        // Reads back the page attribute set in doTag, so the nested tag sees the caller's value,
        // or false when none was given.
        _jspx_th_app_stylesheets_1.setFullVersion(((Boolean) PageContextImpl.evaluateExpression("${fullVersion}", Boolean.class, ((PageContext) this.getJspContext()), null)));
        _jspx_th_app_stylesheets_1 .doTag();
        return false;
    }

    private boolean renderHoverStyles(PageContext pageContext)
        throws Throwable
    {
        JspWriter out = pageContext.getOut();
        IfTag _jspx_th_c_if_1 = ((IfTag) this._jspx_th_c_if_1 .get(IfTag.class));
        _jspx_th_c_if_1 .setPageContext(pageContext);
        _jspx_th_c_if_1 .setParent(null);
        // A false test makes doStartTag return SKIP_BODY, so the style block below is not written.
        _jspx_th_c_if_1 .setTest(((Boolean) PageContextImpl.evaluateExpression("${fullVersion}", Boolean.class, ((PageContext) this.getJspContext()), null)));
        int _jspx_eval_c_if_1 = _jspx_th_c_if_1 .doStartTag();
        if (_jspx_eval_c_if_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            // The body is written once and repeated only while doAfterBody returns
            // EVAL_BODY_AGAIN.
            do {
                out.write("<style type=\"text/css\">");
                out.write("\n\t\t\t\t\tbody {\n\t\t\t\t\t\tbehavior: url(components/csshover/csshover.htc);\n\t\t\t\t\t}\n\t\t\t\t");
                out.write("</style>");
            } while (_jspx_th_c_if_1 .doAfterBody() == javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN);
        }
        if (_jspx_th_c_if_1 .doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            this._jspx_th_c_if_1 .reuse(_jspx_th_c_if_1);
            throw new SkipPageException();
        }
        this._jspx_th_c_if_1 .reuse(_jspx_th_c_if_1);
        return false;
    }

}
