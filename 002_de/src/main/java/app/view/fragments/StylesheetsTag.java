/*
 * Writes the stylesheet link for a page and, when fullVersion is true, an inline style block with
 * theme background and logo images. doTag creates the single IfTag pool and copies the fullVersion
 * attribute into page scope. It then writes the link and calls renderBackgroundStyles. The finally
 * block releases the pool on every exit path.
 */
package app.view.fragments;

import java.io.Writer;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.apache.jasper.runtime.JspContextWrapper;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.TagHandlerPool;
import org.glassfish.jsp.api.ResourceInjector;

public final class StylesheetsTag
    extends SimpleTagSupport
    implements JspSourceDependent
{

  private final static JspFactory _jspx_factory = JspFactory.getDefaultFactory();

  private static java.util.Vector<String> _jspx_dependants;

  private JspContext _jspx_outerJspContext;

  private Writer _jspx_out;

  private TagHandlerPool _ifTagPool;

  private ResourceInjector _jspx_resourceInjector;

  /**
   * Value of the tag's fullVersion attribute; null when the attribute was not given.
   */
  private java.lang.Boolean _jspx_att_fullVersion;

  @Override
  public void setJspContext(
      JspContext ctxt)
  {
    // Keeps the container's context in the superclass and wraps it; all expression lookups and the
    // page context in doTag use the wrapper.
    super.setJspContext(ctxt);
    this._jspx_outerJspContext = new JspContextWrapper(
        ctxt, null, null, null, null);
  }

  public JspContext getJspContext() 
  {
    return _jspx_outerJspContext;
  }

  public java.lang.Boolean getFullVersion()
  {
    return this._jspx_att_fullVersion;
  }

  public void setFullVersion(java.lang.Boolean _jspx_att_fullVersion)
  {
    this._jspx_att_fullVersion = _jspx_att_fullVersion;
  }

  public java.lang.Object getDependants() {
    return _jspx_dependants;
  }

  private void _jspx_initTagPools(
      ServletConfig config) 
  {

    this._ifTagPool = TagHandlerPool.getTagHandlerPool(config);
  }

  public void _jspx_releaseTagPools() {
    _ifTagPool.release();
  }

  /**
   * SkipPageException, IOException, IllegalStateException and JspException pass through unchanged,
   * and other throwables are wrapped in a JspException. sneakyThrow rethrows from the outer catch,
   * since doTag declares no checked exceptions.
   */
  public void doTag()
  {
    try {
    PageContext pageContext = null;
    HttpServletRequest request = null;
    HttpServletResponse response = null;
    ServletConfig config = null;
    JspWriter out = null;

    pageContext = (PageContext) _jspx_outerJspContext;
    request = (HttpServletRequest) pageContext.getRequest();
    response = (HttpServletResponse) pageContext.getResponse();
    pageContext.getSession();
    pageContext.getServletContext();
    config = pageContext.getServletConfig();
    out = _jspx_outerJspContext.getOut();

    // The pool must exist before renderBackgroundStyles borrows a tag from it.
    _jspx_initTagPools(config);

    // Only a non-null attribute is copied into page scope. When it is absent, ${fullVersion} falls
    // back to the other scopes; if none holds it, the test coerces to false and no style block is
    // written.
    if( getFullVersion() != null )
      pageContext.setAttribute("fullVersion", this.getFullVersion());

    try {


      out.write("<link href=\"");
      // stylesheetsReleasePathPrefix goes directly before main.css. With ctx "/app" and prefix
      // "rel/" the href is /app/stylesheets/rel/main.css, and with an empty prefix it is
      // /app/stylesheets/main.css.
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${ctx}/stylesheets/${stylesheetsReleasePathPrefix}main.css", java.lang.String.class, (PageContext)_jspx_outerJspContext, null));
      out.write("\" type=\"text/css\" rel=\"stylesheet\" />");
      if (renderBackgroundStyles(pageContext))
        return;

    } catch( Throwable t ) {
      if (t instanceof SkipPageException)
          throw (SkipPageException) t;
      if (t instanceof java.io.IOException)
          throw (java.io.IOException) t;
      if (t instanceof java.lang.IllegalStateException)
          throw (java.lang.IllegalStateException) t;
      if (t instanceof JspException)
          throw (JspException) t;
      throw new JspException(t);
    } finally {
      ((JspContextWrapper) _jspx_outerJspContext).syncEndTagFile();
      _jspx_releaseTagPools();
    }
    } catch (Throwable undeclared) {
      throw sneakyThrow(undeclared);
    }
  }

  /**
   * Writes #container background and .logo image rules when ${fullVersion} is true. Example: ctx
   * "/app" and imagesPathSufix "blue" give url(/app/images/themes/blue/main/background.png). The
   * logo url is built the same way from logoImagePathSufix and logoImageName. Returns false on
   * normal completion.
   */
  private boolean renderBackgroundStyles(
      PageContext pageContext) throws Throwable
      {
        JspWriter out = pageContext.getOut();
        //  c:if
        org.apache.taglibs.standard.tag.rt.core.IfTag ifTag = (org.apache.taglibs.standard.tag.rt.core.IfTag) _ifTagPool.get(org.apache.taglibs.standard.tag.rt.core.IfTag.class);
        ifTag.setPageContext(pageContext);
        ifTag.setParent(null);
        ifTag.setTest(((java.lang.Boolean) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${fullVersion}", java.lang.Boolean.class, (PageContext)_jspx_outerJspContext, null)).booleanValue());
        int evalStartTag = ifTag.doStartTag();
        if (evalStartTag != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
          do {
            out.write("<style type=\"text/css\">");
            out.write("\n" +
                "\t\t\t#container {\n" +
                "\t\t\t\tbackground: url(");
            out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${ctx}", java.lang.String.class, (PageContext)_jspx_outerJspContext, null));
            out.write("/images/themes/");
            out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${imagesPathSufix}", java.lang.String.class, (PageContext)_jspx_outerJspContext, null));
            out.write("/main/background.png) no-repeat top left;\n" +
                "\t\t\t}\n" +
                "\n" +
                "\t\t\t.logo {\n" +
                "\t\t\t\tbackground-image: url(");
            out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${ctx}", java.lang.String.class, (PageContext)_jspx_outerJspContext, null));
            out.write("/images/themes/");
            out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${logoImagePathSufix}", java.lang.String.class, (PageContext)_jspx_outerJspContext, null));
            out.write("/main/");
            out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${logoImageName}", java.lang.String.class, (PageContext)_jspx_outerJspContext, null));
            out.write(");\n" +
                "\t\t\t}\n" +
                "\t\t");
            out.write("</style>");
            int evalDoAfterBody = ifTag.doAfterBody();
            if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
        }
        // The tag is returned to the pool before SkipPageException is thrown, as well as on the
        // normal path below.
        if (ifTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          _ifTagPool.reuse(ifTag);
          throw new SkipPageException();
        }
        _ifTagPool.reuse(ifTag);
        return false;
      }

  // Rethrows any throwable, checked or not, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
