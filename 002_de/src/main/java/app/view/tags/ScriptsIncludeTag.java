/*
 * Writes the script elements for a page: head scripts from HeadScriptsTag, then md5.js, then a
 * JSTL choose block. When the EL variable javascriptReleasePathPrefix is null, the when branch
 * writes common scripts from ScriptsTag followed by five individual setup scripts; otherwise the
 * otherwise branch writes four combined script files. Each script URL comes from an EL expression
 * prefixed with ${ctx}, evaluated against the wrapped context. Pools for the choose, when and
 * otherwise handlers are created at the start of doTag and released in its finally block.
 */
package app.view.tags;

import app.view.fragments.HeadScriptsTag;
import app.view.fragments.ScriptsTag;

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
import javax.servlet.jsp.tagext.SimpleTagSupport;
import javax.servlet.jsp.tagext.Tag;

import org.apache.jasper.runtime.JspContextWrapper;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.PageContextImpl;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.common.core.ChooseTag;
import org.apache.taglibs.standard.tag.common.core.OtherwiseTag;
import org.apache.taglibs.standard.tag.rt.core.WhenTag;
import org.glassfish.jsp.api.ResourceInjector;

/**
 * Implements JspSourceDependent so the two tag files listed in dependants can be read through
 * getDependants.
 */
public final class ScriptsIncludeTag
  extends SimpleTagSupport
  implements JspSourceDependent
{
  
  
  //-------------------------------------------------------- Tag Implementation
  public void doTag() throws JspException, IOException
  {
    // Attributes get copied to local ones to enable visibility
    PageContext jspx_page_context = (PageContext) getJspContext();
    HttpServletRequest request = (HttpServletRequest) jspx_page_context.getRequest();
    HttpServletResponse response = (HttpServletResponse) jspx_page_context.getResponse();
    HttpSession session = jspx_page_context.getSession();
    ServletContext application = jspx_page_context.getServletContext();
    ServletConfig jspx_page_config = jspx_page_context.getServletConfig();
    JspWriter out = getJspContext().getOut();
    
    // Must come before renderChooseBlock, which takes handlers from all three pools.
    initTagPools(jspx_page_config);
    
    // Script URLs are EL expressions evaluated against the wrapper; with ctx bound to "/app" the
    // first one gives "/app/javascripts/pajhome/md5.js", and if ctx is unset EL turns it into an
    // empty string, so the path starts at "/javascripts".
    try
    {
      // Start of doTag()
      
      if(renderHeadScripts(jspx_page_context)) return;
      
      // MD5 helper script.
      out.write("<script src=\"" +
        PageContextImpl.evaluateExpression("${ctx}/javascripts/pajhome/md5.js",
                                           String.class,
                                           (PageContext) this.getJspContext(),
                                           null) + "\" type=\"text/javascript\">");
      out.write(160);
      out.write("</script>");
      
      // Load scripts.
      if(renderChooseBlock(jspx_page_context)) return;
    }
    
    catch(Throwable ex)
    {
      // Exceptions leave doTag as SkipPageException, IOException, IllegalStateException or
      // JspException; anything else is wrapped in JspException.
      if(ex instanceof SkipPageException) throw (SkipPageException) ex;
      else if(ex instanceof IOException) throw (IOException) ex;
      else if(ex instanceof IllegalStateException) throw (IllegalStateException) ex;
      else if(ex instanceof JspException) throw (JspException) ex;
      else throw new JspException(ex);
    }
    
    finally
    {
      ((JspContextWrapper) this.getJspContext()).syncEndTagFile();
      // Sits in finally so all three pools are released even when rendering fails.
      releaseTagPools();
    }
  }
  
  
  //=========================================================== Helper Methods
  private boolean renderHeadScripts(PageContext jspxPageContext) throws Throwable
  {
    JspWriter out = jspxPageContext.getOut();
    HeadScriptsTag ___td_HeadScriptsTag_0 = new HeadScriptsTag();
    // HeadScriptsTag is a new simple tag instance on each call and gets injected resources only
    // when an injector is set; it runs first so its output comes before md5.js.
    if(injector != null) injector.inject(___td_HeadScriptsTag_0);
    ___td_HeadScriptsTag_0.setJspContext(jspxPageContext);
    ___td_HeadScriptsTag_0.doTag();
    return false;
  }
  
  
  private boolean renderChooseBlock(PageContext jspxPageContext) throws Throwable
  {
    JspWriter out = jspxPageContext.getOut();
    // The parent is null because this choose sits at the top level of the tag body.
    ChooseTag ___tq_ChooseTag_0 = (ChooseTag) choosePool.get(ChooseTag.class);
    ___tq_ChooseTag_0.setPageContext(jspxPageContext);
    ___tq_ChooseTag_0.setParent(null);
    int ___tq_ChooseTag_0_n = ___tq_ChooseTag_0.doStartTag();
    if(___tq_ChooseTag_0_n != javax.servlet.jsp.tagext.Tag.SKIP_BODY) do
    {
      // The when branch must run before the otherwise branch, because with JSTL ChooseTag at most
      // one child body is written and otherwise runs only when no earlier when matched.
      if(renderWhenBranch(___tq_ChooseTag_0, jspxPageContext)) return true;
      if(renderOtherwiseBranch(___tq_ChooseTag_0, jspxPageContext)) return true;
    }
    while(___tq_ChooseTag_0.doAfterBody() == javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN);
    // On SKIP_PAGE the handler returns to the pool before the throw, and doTag passes the
    // SkipPageException on unchanged.
    if(___tq_ChooseTag_0.doEndTag() == Tag.SKIP_PAGE)
    {
      choosePool.reuse(___tq_ChooseTag_0);
      throw new SkipPageException();
    }
    
    choosePool.reuse(___tq_ChooseTag_0);
    return false;
  }
  
  
  private boolean renderWhenBranch(JspTag tag, PageContext jspxPageContext) throws Throwable
  {
    JspWriter out = jspxPageContext.getOut();
    WhenTag ___tq_WhenTag_0 = (WhenTag) whenPool.get(WhenTag.class);
    ___tq_WhenTag_0.setPageContext(jspxPageContext);
    // The ChooseTag is passed as a JspTag and cast back to Tag so the WhenTag can find its
    // enclosing choose.
    ___tq_WhenTag_0.setParent((Tag) tag);
    // The test is true when javascriptReleasePathPrefix resolves to null, which includes the case
    // where no scope defines it.
    ___tq_WhenTag_0.setTest((Boolean) PageContextImpl.evaluateExpression("${javascriptReleasePathPrefix == null}",
                                                                         Boolean.class,
                                                                         (PageContext) this.getJspContext(),
                                                                         null));
    int ___tq_WhenTag_0_n = ___tq_WhenTag_0.doStartTag();
    // The body runs only when the test is true; inside it ScriptsTag output comes first, followed
    // by the five individual setup scripts.
    if(___tq_WhenTag_0_n != javax.servlet.jsp.tagext.Tag.SKIP_BODY) do
    {
      // Load scripts.
      if(renderCommonScripts(___tq_WhenTag_0, jspxPageContext)) return true;
      
      // No release path prefix: load the individual scripts.
      out.write("<script src=\"" +
        PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/ui/FileChooser.js",
                                           String.class,
                                           (PageContext) this.getJspContext(),
                                           null) + "\" type=\"text/javascript\">");
      out.write(160);
      out.write("</script>");
      out.write("<script src=\"" +
        PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/controller/component/RegisterUserPanel.js",
                                           String.class,
                                           (PageContext) this.getJspContext(),
                                           null) + "\" type=\"text/javascript\">");
      out.write(160);
      out.write("</script>");
      out.write("<script src=\"" + PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/controller/dialog/custom/handler/BackupHandler.js",
                                                                      String.class,
                                                                      (PageContext) this.getJspContext(),
                                                                      null) +
        "\" type=\"text/javascript\">");
      out.write(160);
      out.write("</script>");
      out.write("<script src=\"" + PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/controller/dialog/custom/handler/MigrationHandler.js",
                                                                      String.class,
                                                                      (PageContext) this.getJspContext(),
                                                                      null) +
        "\" type=\"text/javascript\">");
      out.write(160);
      out.write("</script>");
      out.write("<script src=\"" + PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/controller/screen/custom/handler/SetupFlow.js",
                                                                      String.class,
                                                                      (PageContext) this.getJspContext(),
                                                                      null) +
        "\" type=\"text/javascript\">");
      out.write(160);
      out.write("</script>");
    }
    while(___tq_WhenTag_0.doAfterBody() == javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN);
    if(___tq_WhenTag_0.doEndTag() == Tag.SKIP_PAGE)
    {
      whenPool.reuse(___tq_WhenTag_0);
      throw new SkipPageException();
    }
    
    whenPool.reuse(___tq_WhenTag_0);
    return false;
  }
  
  
  private boolean renderCommonScripts(JspTag tag, PageContext jspxPageContext) throws Throwable
  {
    JspWriter out = jspxPageContext.getOut();
    // ScriptsTag is a new simple tag whose parent is the WhenTag, so it runs only inside the when
    // body.
    ScriptsTag ___td_ScriptsTag_0 = new ScriptsTag();
    if(injector != null) injector.inject(___td_ScriptsTag_0);
    ___td_ScriptsTag_0.setJspContext(jspxPageContext);
    ___td_ScriptsTag_0.setParent(tag);
    ___td_ScriptsTag_0.doTag();
    return false;
  }
  
  
  private boolean renderOtherwiseBranch(JspTag tag, PageContext jspxPageContext) throws Throwable
  {
    JspWriter out = jspxPageContext.getOut();
    OtherwiseTag ___tq_OtherwiseTag_0 = (OtherwiseTag) otherwisePool.get(OtherwiseTag.class);
    ___tq_OtherwiseTag_0.setPageContext(jspxPageContext);
    // Same parent cast as the when branch; the choose handler decides whether this body may run.
    ___tq_OtherwiseTag_0.setParent((Tag) tag);
    int ___tq_OtherwiseTag_0_n = ___tq_OtherwiseTag_0.doStartTag();
    // Reached only when the when test was false, meaning a release path prefix is set and the
    // combined files are written instead.
    if(___tq_OtherwiseTag_0_n != javax.servlet.jsp.tagext.Tag.SKIP_BODY) do
    {
      // Combined scripts.
      out.write("<script src=\"" + PageContextImpl.evaluateExpression("${ctx}/javascripts/phase-6-core.js",
                                                                      String.class,
                                                                      (PageContext) this.getJspContext(),
                                                                      null) +
        "\" type=\"text/javascript\">");
      out.write(160);
      out.write("</script>");
      out.write("<script src=\"" + PageContextImpl.evaluateExpression("${ctx}/javascripts/phase-6-ui.js",
                                                                      String.class,
                                                                      (PageContext) this.getJspContext(),
                                                                      null) +
        "\" type=\"text/javascript\">");
      out.write(160);
      out.write("</script>");
      out.write("<script src=\"" + PageContextImpl.evaluateExpression("${ctx}/javascripts/phase-6-setup.js",
                                                                      String.class,
                                                                      (PageContext) this.getJspContext(),
                                                                      null) +
        "\" type=\"text/javascript\">");
      out.write(160);
      out.write("</script>");
      out.write("<script src=\"" + PageContextImpl.evaluateExpression("${ctx}/javascripts/phase-6-application.js",
                                                                      String.class,
                                                                      (PageContext) this.getJspContext(),
                                                                      null) +
        "\" type=\"text/javascript\">");
      out.write(160);
      out.write("</script>");
    }
    while(___tq_OtherwiseTag_0.doAfterBody() == javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN);
    // Same SKIP_PAGE handling as the other classic tags: return the handler to the pool, then
    // throw.
    if(___tq_OtherwiseTag_0.doEndTag() == Tag.SKIP_PAGE)
    {
      otherwisePool.reuse(___tq_OtherwiseTag_0);
      throw new SkipPageException();
    }
    
    otherwisePool.reuse(___tq_OtherwiseTag_0);
    return false;
  }
  
  
  //=========================================== JspContextWrapper Implementation
  @Override
  public void setJspContext(JspContext jspContext)
  {
    super.setJspContext(jspContext);
    // Wraps the context with no variable lists or aliases so that getJspContext and doTag's final
    // syncEndTagFile both use the wrapper.
    contextWrapper = new JspContextWrapper(jspContext, null, null, null, null);
  }
  
  
  /**
   * Gets the JspContextWrapper provided for this tag.
   */
  public JspContext getJspContext()
  {
    // Returns null until setJspContext has run; doTag and every EL evaluation cast this value to
    // PageContext.
    return contextWrapper;
  }
  
  
  /*
   * @see
   * org.apache.jasper.runtime.JspSourceDependent#getDependants()
   */
  public Object getDependants()
  {
    return dependants;
  }
  
  
  //======================================================= Tag Handler Support
  private void initTagPools(ServletConfig config)
  {
    // Each handler type gets its own pool from the same servlet config.
    choosePool = TagHandlerPool.getTagHandlerPool(config);
    whenPool = TagHandlerPool.getTagHandlerPool(config);
    otherwisePool = TagHandlerPool.getTagHandlerPool(config);
  }
  
  
  public void releaseTagPools()
  {
    // Throws NullPointerException if initTagPools has not run first.
    choosePool.release();
    whenPool.release();
    otherwisePool.release();
  }
  
  
  // ================================================================ Instance
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();
  
  private static Vector dependants;
  
  private JspContext contextWrapper;
  
  private Writer writer;
  
  private TagHandlerPool choosePool;
  
  private TagHandlerPool whenPool;
  
  private TagHandlerPool otherwisePool;
  
  private ResourceInjector injector;
  
  
  static
  {
    // The Vector is static, so every instance returns the same two dependency entries.
    dependants = new Vector(2);
    dependants.add("/WEB-INF/tags/common/javascripts.tagx");
    dependants.add("/WEB-INF/tags/common/javascripts-common.tagx");
  }
}
