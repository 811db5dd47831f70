/*
 * Writes the head part of a page: an optional hidden tests link, an inline script defining the
 * context path, library script tags chosen by whether a release path prefix is set, the message
 * scripts for the current locale, and an inline script with edition, version, admin, library and
 * language values. doTag gets the writer, creates four tag handler pools, then calls the render
 * helpers in a fixed order. Each helper borrows a standard core tag from a pool, runs its start,
 * body and end cycle, and returns the tag. The pools live in fields, so they must exist before any
 * helper runs; doTag's finally block releases them.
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
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.apache.jasper.runtime.JspContextWrapper;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.TagHandlerPool;
import org.glassfish.jsp.api.ResourceInjector;

public final class HeadScriptsTag
    extends SimpleTagSupport
    implements JspSourceDependent
{

  private final static JspFactory _jspx_factory = JspFactory.getDefaultFactory();

  private static java.util.Vector<String> _jspx_dependants;

  /**
   * Wrapper around the context the container passes in. Every expression in this class is
   * evaluated against it, and doTag casts it to PageContext.
   */
  private JspContext _jspx_outerJspContext;

  private Writer _jspx_out;

  /**
   * One pool per core tag type. _jspx_initTagPools fills them at the start of each doTag call and
   * _jspx_releaseTagPools empties them at its end, so the helpers may only run in between.
   */
  private TagHandlerPool _ifTagPool;
  private TagHandlerPool _chooseTagPool;
  private TagHandlerPool _whenTagPool;
  private TagHandlerPool _otherwiseTagPool;

  private ResourceInjector _jspx_resourceInjector;

  /**
   * Keeps the container's context in the superclass and wraps it, so getJspContext and all
   * expression lookups go through the wrapper rather than the raw context.
   */
  @Override
  public void setJspContext(
      JspContext ctxt)
  {
    super.setJspContext(ctxt);
    this._jspx_outerJspContext = new JspContextWrapper(
        ctxt, null, null, null, null);
  }

  public JspContext getJspContext() 
  {
    return _jspx_outerJspContext;
  }

  public java.lang.Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Gets a pool for each of the four core tag types from the servlet config. Called once per
   * doTag, before any helper borrows a tag.
   */
  private void _jspx_initTagPools(
      ServletConfig config) 
  {

    this._ifTagPool = TagHandlerPool.getTagHandlerPool(config);
    this._chooseTagPool = TagHandlerPool.getTagHandlerPool(config);
    this._whenTagPool = TagHandlerPool.getTagHandlerPool(config);
    this._otherwiseTagPool = TagHandlerPool.getTagHandlerPool(config);
  }
  /**
   * Releases all four pools. doTag calls it from its finally block, so it runs whether rendering
   * completes, stops with SkipPageException or fails.
   */
  public void _jspx_releaseTagPools() {
    _ifTagPool.release();
    _chooseTagPool.release();
    _whenTagPool.release();
    _otherwiseTagPool.release();
  }

  /**
   * Renders the whole fragment in document order, and stops writing at once if any helper returns
   * true. Exceptions are narrowed: SkipPageException, IOException, IllegalStateException and
   * JspException pass through, and anything else is wrapped in a JspException. The outer catch
   * rethrows through sneakyThrow because doTag declares no checked exceptions.
   */
  public void doTag()
  {
    try {
    PageContext pageContext = null;
    HttpServletRequest request = null;
    HttpServletResponse response = null;
    ServletConfig config = null;
    JspWriter out = null;

    // The wrapper built in setJspContext serves as the page context, so setJspContext must have
    // been called before doTag.
    pageContext = (PageContext) _jspx_outerJspContext;
    request = (HttpServletRequest) pageContext.getRequest();
    response = (HttpServletResponse) pageContext.getResponse();
    pageContext.getSession();
    pageContext.getServletContext();
    config = pageContext.getServletConfig();
    out = _jspx_outerJspContext.getOut();

    // Must run before the first render helper; otherwise _ifTagPool would still be null at its
    // first get.
    _jspx_initTagPools(config);

    try {


      // The tests link is written before any script tag.
      if (renderTestsLink(pageContext))
        return;
      // Defines the context path as a global script variable before any library or message script
      // tag, so scripts later in the document can read it. If ${ctx} is "/app", the output is var
      // ctx = "/app";.
      out.write("<script type=\"text/javascript\">");
      out.write("var ctx = \"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${ctx}", java.lang.String.class, (PageContext)_jspx_outerJspContext, null));
      out.write('"');
      out.write(';');
      out.write("</script>");
      // Writes one set of library scripts or the other, depending on whether
      // javascriptReleasePathPrefix is null.
      if (renderChoose(pageContext))
        return;
      // message is declared as an empty object before any message script tag is written. Browsers
      // run these scripts in document order, so the message scripts find the variable already
      // defined.
      out.write("<script type=\"text/javascript\">");
      out.write("var message = {};");
      out.write("</script>");
      out.write("<script src=\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/i18n/messages.js", java.lang.String.class, (PageContext)_jspx_outerJspContext, null));
      out.write("\" type=\"text/javascript\">");
      // A single no-break space is written as the element body, so the script element is never
      // empty.
      out.write( '\u00a0' );
      out.write("</script>");
      // The base messages.js is always written first; renderLocaleMessages adds language- and
      // locale-specific files after it, and these run later.
      if (renderLocaleMessages(pageContext))
        return;
      // Opens the inline script holding the application values. It stays open until after
      // renderLanguageCode, so that helper's assignment lands inside the same element.
      out.write("<script>");
      out.write("\n" +
          "\t\tvar edition = \"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${edition}", java.lang.String.class, (PageContext)_jspx_outerJspContext, null));
      out.write("\";\n" +
          "\t\tvar appVersion = \"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${applicationScope.applicationProperties.version}", java.lang.String.class, (PageContext)_jspx_outerJspContext, null));
      out.write("\";\n" +
          "\t\tvar appMinCompatibleVersion = \"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${applicationScope.applicationProperties.minCompatibleVersion}", java.lang.String.class, (PageContext)_jspx_outerJspContext, null));
      out.write("\";\n" +
          "\t\tvar isAdmin = \"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${isAdmin}", java.lang.String.class, (PageContext)_jspx_outerJspContext, null));
      // isAdmin is true in the browser only when the expression renders exactly the text true. Any
      // other text gives false, including the empty string a missing attribute coerces to.
      // isLibrary below works the same way.
      out.write("\" == \"true\";\n" +
          "\t\tvar isLibrary = \"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${libraryEnabled}", java.lang.String.class, (PageContext)_jspx_outerJspContext, null));
      // languageCode defaults to "en"; renderLanguageCode appends a reassignment only for other
      // languages.
      out.write("\" == \"true\";\n" +
          "\t\tvar languageCode = \"en\";\n" +
          "\t\t");


          // Must stay before the closing script tag written below, since its output is script
          // code.
          if (renderLanguageCode(pageContext))
              return;


      out.write("</script>");
    } catch( Throwable t ) {
      // SkipPageException is passed on unchanged, so the container stops evaluating the enclosing
      // page instead of reporting an error.
      if (t instanceof SkipPageException)
          throw (SkipPageException) t;
      if (t instanceof java.io.IOException)
          throw (java.io.IOException) t;
      if (t instanceof java.lang.IllegalStateException)
          throw (java.lang.IllegalStateException) t;
      if (t instanceof JspException)
          throw (JspException) t;
      // Any other throwable, such as an error from expression evaluation, becomes a JspException
      // carrying the original as its cause.
      throw new JspException(t);
    } finally {
      ((JspContextWrapper) _jspx_outerJspContext).syncEndTagFile();
      // Runs on every exit path, including the early returns and thrown exceptions above.
      _jspx_releaseTagPools();
    }
    } catch (Throwable undeclared) {
      // Lets checked exceptions such as IOException leave doTag even though its signature declares
      // none.
      throw sneakyThrow(undeclared);
    }
  }

  /**
   * Writes an invisible Tests link, absolutely positioned at the right with opacity 0, only when
   * javascriptReleasePathPrefix is null. It borrows an IfTag and sets its context and test, then
   * writes the body unless doStartTag skips it, repeating while doAfterBody asks. It then returns
   * the tag to the pool; if doEndTag asks to skip the page, it returns the tag and throws
   * SkipPageException. Returns false on normal completion.
   */
  private boolean renderTestsLink(
      PageContext pageContext) throws Throwable
      {
        JspWriter out = pageContext.getOut();
        //  c:if
        org.apache.taglibs.standard.tag.rt.core.IfTag ifTag = (org.apache.taglibs.standard.tag.rt.core.IfTag) _ifTagPool.get(org.apache.taglibs.standard.tag.rt.core.IfTag.class);
        ifTag.setPageContext(pageContext);
        ifTag.setParent(null);
        // The EL result is coerced to Boolean, and an attribute that is not set at all compares
        // equal to null, so the link also shows in that case.
        ifTag.setTest(((java.lang.Boolean) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${javascriptReleasePathPrefix == null}", java.lang.Boolean.class, (PageContext)_jspx_outerJspContext, null)).booleanValue());
        int evalStartTag = ifTag.doStartTag();
        if (evalStartTag != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
          do {
            out.write("<a href=\"");
            out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/tests/tests.html", java.lang.String.class, (PageContext)_jspx_outerJspContext, null));
            out.write("\" style=\"position: absolute; right: 0; opacity: 0;\">");
            out.write("Tests");
            out.write("</a>");
            int evalDoAfterBody = ifTag.doAfterBody();
            if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
        }
        // The tag goes back to the pool on both branches, before the throw as well, so a skipped
        // page does not keep it borrowed.
        if (ifTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          _ifTagPool.reuse(ifTag);
          throw new SkipPageException();
        }
        _ifTagPool.reuse(ifTag);
        return false;
      }
  /**
   * Runs a choose tag with one when child and one otherwise child. Passing the choose tag as their
   * parent lets the children coordinate, so at most one of their bodies is written. Both child
   * helpers return false on normal completion, so this method returns false unless a child throws.
   */
  private boolean renderChoose(
      PageContext pageContext) throws Throwable
      {
        JspWriter out = pageContext.getOut();	
        //  c:choose
        org.apache.taglibs.standard.tag.common.core.ChooseTag chooseTag = (org.apache.taglibs.standard.tag.common.core.ChooseTag) _chooseTagPool.get(org.apache.taglibs.standard.tag.common.core.ChooseTag.class);

        chooseTag.setPageContext(pageContext);
        chooseTag.setParent(null);
        int evalStartTag = chooseTag.doStartTag();
        if (evalStartTag != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
          do {
            // Both children are always invoked; the choose parent decides which of them writes
            // output.
            if (renderWhen(chooseTag, pageContext))
              return true;
            if (renderOtherwise(chooseTag, pageContext))
              return true; 
            int evalDoAfterBody = chooseTag.doAfterBody();
            if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
        }
        if (chooseTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          _chooseTagPool.reuse(chooseTag);
          throw new SkipPageException();
        }
        _chooseTagPool.reuse(chooseTag);
        return false;
      }

  /**
   * Writes the two library script tags under javascripts/jquery when javascriptReleasePathPrefix
   * is null, the same condition renderTestsLink uses.
   */
  private boolean renderWhen(
      JspTag parentTag,
      PageContext pageContext) throws Throwable
      {
        JspWriter out = pageContext.getOut();
        //  c:when
        org.apache.taglibs.standard.tag.rt.core.WhenTag whenTag = (org.apache.taglibs.standard.tag.rt.core.WhenTag) _whenTagPool.get(org.apache.taglibs.standard.tag.rt.core.WhenTag.class);
        whenTag.setPageContext(pageContext);
        // The when tag expects a choose tag as its parent, so the parentTag passed in must be the
        // one from renderChoose.
        whenTag.setParent((javax.servlet.jsp.tagext.Tag) parentTag);
        whenTag.setTest(((java.lang.Boolean) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${javascriptReleasePathPrefix == null}", java.lang.Boolean.class, (PageContext)_jspx_outerJspContext, null)).booleanValue());
        int evalStartTag = whenTag.doStartTag();
        if (evalStartTag != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
          do {
            out.write("<script src=\"");
            out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${ctx}/javascripts/jquery/jquery-1.4.2.js", java.lang.String.class, (PageContext)_jspx_outerJspContext, null));
            out.write("\" type=\"text/javascript\">");
            out.write( '\u00a0' );
            out.write("</script>");
            out.write("<script src=\"");
            out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${ctx}/javascripts/jquery/jquery-ui-1.8.js", java.lang.String.class, (PageContext)_jspx_outerJspContext, null));
            out.write("\" type=\"text/javascript\">");
            out.write( '\u00a0' );
            out.write("</script>");
            int evalDoAfterBody = whenTag.doAfterBody();
            if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
        }
        if (whenTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
        {
          _whenTagPool.reuse(whenTag);
          throw new SkipPageException();
        }
        _whenTagPool.reuse(whenTag);
        return false;
      }
  /**
   * Writes a single javascripts/jquery.js script tag. It has no test of its own and writes only
   * when the when branch did not, that is, when javascriptReleasePathPrefix is set.
   */
  private boolean renderOtherwise(
      JspTag parentTag,
      PageContext pageContext) throws Throwable
      {
        JspWriter out = pageContext.getOut();
        //  c:otherwise
        org.apache.taglibs.standard.tag.common.core.OtherwiseTag otherwiseTag = (org.apache.taglibs.standard.tag.common.core.OtherwiseTag) _otherwiseTagPool.get(org.apache.taglibs.standard.tag.common.core.OtherwiseTag.class);
        otherwiseTag.setPageContext(pageContext);
        otherwiseTag.setParent((javax.servlet.jsp.tagext.Tag) parentTag);
        int evalStartTag = otherwiseTag.doStartTag();
        if (evalStartTag != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
          do {
            out.write("<script src=\"");
            out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${ctx}/javascripts/jquery.js", java.lang.String.class, (PageContext)_jspx_outerJspContext, null));
            out.write("\" type=\"text/javascript\">");
            out.write( '\u00a0' );
            out.write("</script>");
            int evalDoAfterBody = otherwiseTag.doAfterBody();
            if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
        }
        if (otherwiseTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
        {
          _otherwiseTagPool.reuse(otherwiseTag);
          throw new SkipPageException();
        }
        _otherwiseTagPool.reuse(otherwiseTag);
        return false;
      }

  /**
   * For a language other than English, writes messages_<language>.js and then calls
   * renderLocaleMessagesForLocale inside the same if body. Example: localeLanguageCode "de" and
   * locale "de_AT" give messages_de.js, then messages_de_AT.js. Locale "de" gives only
   * messages_de.js, and "en" gives neither.
   */
  private boolean renderLocaleMessages(
      PageContext pageContext) throws Throwable
      {
        JspWriter out = pageContext.getOut();
        //  c:if
        org.apache.taglibs.standard.tag.rt.core.IfTag ifTag = (org.apache.taglibs.standard.tag.rt.core.IfTag) _ifTagPool.get(org.apache.taglibs.standard.tag.rt.core.IfTag.class);
        ifTag.setPageContext(pageContext);
        ifTag.setParent(null);
        ifTag.setTest(((java.lang.Boolean) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${localeLanguageCode != 'en'}", java.lang.Boolean.class, (PageContext)_jspx_outerJspContext, null)).booleanValue());
        int evalStartTag = ifTag.doStartTag();
        if (evalStartTag != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
          do {
            out.write("<script src=\"");
            out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/i18n/messages_${localeLanguageCode}.js", java.lang.String.class, (PageContext)_jspx_outerJspContext, null));
            out.write("\" type=\"text/javascript\">");
            out.write( '\u00a0' );
            out.write("</script>");
            // Nested inside this if body, so a locale file is only considered when the language is
            // not English.
            if (renderLocaleMessagesForLocale(ifTag, pageContext))
             return true; 
            int evalDoAfterBody = ifTag.doAfterBody();
            if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
        }
        if (ifTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          _ifTagPool.reuse(ifTag);
          throw new SkipPageException();
        }
        _ifTagPool.reuse(ifTag);
        return false;
      }

  /**
   * Writes messages_<locale>.js only when locale differs from localeLanguageCode, so the same file
   * is not included twice when both are equal.
   */
  private boolean renderLocaleMessagesForLocale(
      JspTag parentTag,
      PageContext pageContext) throws Throwable
      {
        JspWriter out = pageContext.getOut();
        //  c:if
        org.apache.taglibs.standard.tag.rt.core.IfTag ifTag = (org.apache.taglibs.standard.tag.rt.core.IfTag) _ifTagPool.get(org.apache.taglibs.standard.tag.rt.core.IfTag.class);
        ifTag.setPageContext(pageContext);
        ifTag.setParent((javax.servlet.jsp.tagext.Tag) parentTag);
        ifTag.setTest(((java.lang.Boolean) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${localeLanguageCode != locale}", java.lang.Boolean.class, (PageContext)_jspx_outerJspContext, null)).booleanValue());
        int evalStartTag = ifTag.doStartTag();
        if (evalStartTag != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
          do {
            out.write("<script src=\"");
            out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/i18n/messages_${locale}.js", java.lang.String.class, (PageContext)_jspx_outerJspContext, null));
            out.write("\" type=\"text/javascript\">");
            out.write( '\u00a0' );
            out.write("</script>");
            int evalDoAfterBody = ifTag.doAfterBody();
            if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
        }
        if (ifTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          _ifTagPool.reuse(ifTag);
          throw new SkipPageException();
        }
        _ifTagPool.reuse(ifTag);
        return false;
      }


  /**
   * Appends languageCode = "<code>"; to the open inline script when the language is not English.
   * It repeats the test used by renderLocaleMessages, so the variable matches the message files
   * loaded. Example: "fr" writes languageCode = "fr"; after the "en" default.
   */
  private boolean renderLanguageCode(
      PageContext pageContext) throws Throwable
      {
        JspWriter out = pageContext.getOut();
        //  c:if
        org.apache.taglibs.standard.tag.rt.core.IfTag ifTag = (org.apache.taglibs.standard.tag.rt.core.IfTag) _ifTagPool.get(org.apache.taglibs.standard.tag.rt.core.IfTag.class);
        ifTag.setPageContext(pageContext);
        ifTag.setParent(null);
        ifTag.setTest(((java.lang.Boolean) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${localeLanguageCode != 'en'}", java.lang.Boolean.class, (PageContext)_jspx_outerJspContext, null)).booleanValue());
        int evalStartTag = ifTag.doStartTag();
        if (evalStartTag != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
          do {
            out.write("\n" +
                "\t\t\tlanguageCode = \"");
            out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${localeLanguageCode}", java.lang.String.class, (PageContext)_jspx_outerJspContext, null));
            out.write("\";\n" +
                "\t\t");
            int evalDoAfterBody = ifTag.doAfterBody();
            if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
        }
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
