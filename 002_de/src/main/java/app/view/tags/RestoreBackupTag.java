/*
 * Renders the restore-from-backup section of a setup screen as a simple tag. doTag hands an
 * ExpanderTag a body fragment, and that fragment writes the static form markup (radio buttons, a
 * file chooser, a hidden automatic-backup list and a restore button). Between those markup pieces
 * the fragment calls the private helpers, each of which prints one localized message by key
 * through a pooled MessageTag. The tag pool exists only from the start of doTag until its finally
 * block, so the helpers work only while doTag is running. setJspContext swaps in a
 * JspContextWrapper, and the end of doTag synchronizes it back.
 */
package app.view.tags;

import app.ui.tags.register.ExpanderTag;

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
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagAdapter;

import org.apache.jasper.runtime.JspContextWrapper;
import org.apache.jasper.runtime.JspFragmentHelper;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.rt.fmt.MessageTag;
import org.glassfish.jsp.api.ResourceInjector;

/**
 * Implements JspSourceDependent so the container can read the tag files listed in dependants
 * through getDependants.
 */
public final class RestoreBackupTag
  extends SimpleTagSupport
  implements JspSourceDependent
{
  
  
  //-------------------------------------------------------- Tag Implementation
  public void doTag() throws JspException, IOException
  {
    // Attributes get copied to local ones to enable visibility
    PageContext jspx_page_context = (PageContext) getJspContext();
    // The casts assume an HTTP request and response; any other kind throws ClassCastException
    // here, before any output is written.
    HttpServletRequest request = (HttpServletRequest) jspx_page_context.
      getRequest();
    HttpServletResponse response = (HttpServletResponse) jspx_page_context.
      getResponse();
    HttpSession session = jspx_page_context.getSession();
    ServletContext application = jspx_page_context.getServletContext();
    ServletConfig jspx_page_config = jspx_page_context.getServletConfig();
    JspWriter out = getJspContext().getOut();
    
    // Must run before renderExpander, because every message helper calls tagPool.get and would hit
    // a null pool otherwise.
    initTagPool(jspx_page_config);
    
    try
    {
      // Start of doTag()
      
      // Write expander.
      if(renderExpander(jspx_page_context)) return;
    }
    
    catch(Throwable ex)
    {
      // SkipPageException, IOException, IllegalStateException and JspException leave unchanged;
      // any other Throwable is wrapped in JspException so doTag still matches its declared throws
      // clause.
      if(ex instanceof SkipPageException) throw (SkipPageException) ex;
      else if(ex instanceof IOException) throw (IOException) ex;
      else if(ex instanceof IllegalStateException) throw (IllegalStateException) ex;
      else if(ex instanceof JspException) throw (JspException) ex;
      else throw new JspException(ex);
    }
    
    finally
    {
      ((JspContextWrapper) this.getJspContext()).syncEndTagFile();
      // Sits in finally so the pool is released even after an exception or a SkipPageException;
      // helpers cannot use the pool after this until initTagPool runs again.
      releaseTagPool();
    }
  }
  
  
  //=========================================================== Helper Methods
  private boolean renderExpander(PageContext jspxPageContext) throws Throwable
  {
    JspWriter out = jspxPageContext.getOut();
    // The expander is a simple tag, so a new instance is built for each call instead of taking one
    // from the pool; resources are injected only when an injector is present.
    ExpanderTag ___td_ExpanderTag_0 = new ExpanderTag();
    if(injector != null) injector.inject(___td_ExpanderTag_0);
    ___td_ExpanderTag_0.setJspContext(jspxPageContext);
    ___td_ExpanderTag_0.setEnable("enable");
    ___td_ExpanderTag_0.setSet("expander-set-setup");
    ___td_ExpanderTag_0.setOpen("close");
    // Discriminator 0 makes the fragment's invoke run writeBody; the expander is passed as the
    // fragment's tag so the message tags nest under it.
    ___td_ExpanderTag_0.setJspBody(new BackupBodyFragment(0, jspxPageContext, ___td_ExpanderTag_0, null));
    // The expander's own doTag decides when the body fragment is written, so all of writeBody's
    // output happens inside this call.
    ___td_ExpanderTag_0.doTag();
    return false;
  }
  
  
  /**
   * The classic tag lifecycle runs in this order: take a handler from the pool, set page context
   * and parent, call doStartTag then doEndTag, and return the handler to the pool.
   */
  private boolean renderRestoreHeading(JspTag tag, PageContext jspxPageContext) throws Throwable
  {
    JspWriter out = jspxPageContext.getOut();
    MessageTag ___tq_MessageTag_0 = (MessageTag) tagPool.get(MessageTag.class);
    ___tq_MessageTag_0.setPageContext(jspxPageContext);
    // TagAdapter lets a classic tag have a simple tag as its parent; tag must implement SimpleTag
    // or this cast throws ClassCastException.
    ___tq_MessageTag_0.setParent(new TagAdapter((SimpleTag) tag));
    ___tq_MessageTag_0.setKey("setup.heading.restore");
    ___tq_MessageTag_0.doStartTag();
    // On SKIP_PAGE the handler goes back to the pool before the throw, and doTag rethrows the
    // SkipPageException unchanged so evaluation of the page stops.
    if(___tq_MessageTag_0.doEndTag() == Tag.SKIP_PAGE)
    {
      tagPool.reuse(___tq_MessageTag_0);
      throw new SkipPageException();
    }
    
    tagPool.reuse(___tq_MessageTag_0);
    return false;
  }
  
  
  /**
   * Follows the same lifecycle as renderRestoreHeading and differs only in its message key; it
   * always returns false unless it throws.
   */
  private boolean renderInfoLabel(JspTag tag, PageContext jspxPageContext) throws Throwable
  {
    JspWriter out = jspxPageContext.getOut();
    MessageTag ___tq_MessageTag_0 = (MessageTag) tagPool.get(MessageTag.class);
    ___tq_MessageTag_0.setPageContext(jspxPageContext);
    ___tq_MessageTag_0.setParent(new TagAdapter((SimpleTag) tag));
    ___tq_MessageTag_0.setKey("common.label.info");
    ___tq_MessageTag_0.doStartTag();
    if(___tq_MessageTag_0.doEndTag() == Tag.SKIP_PAGE)
    {
      tagPool.reuse(___tq_MessageTag_0);
      throw new SkipPageException();
    }
    
    tagPool.reuse(___tq_MessageTag_0);
    return false;
  }
  
  
  /**
   * Same pooled MessageTag pattern; its output becomes the text of the label around the
   * selected-file radio button.
   */
  private boolean renderRestoreFileLabel(JspTag tag, PageContext jspxPageContext) throws Throwable
  {
    JspWriter out = jspxPageContext.getOut();
    MessageTag ___tq_MessageTag_0 = (MessageTag) tagPool.get(MessageTag.class);
    ___tq_MessageTag_0.setPageContext(jspxPageContext);
    ___tq_MessageTag_0.setParent(new TagAdapter((SimpleTag) tag));
    ___tq_MessageTag_0.setKey("setup.label.restoreFromBackupFile");
    ___tq_MessageTag_0.doStartTag();
    if(___tq_MessageTag_0.doEndTag() == Tag.SKIP_PAGE)
    {
      tagPool.reuse(___tq_MessageTag_0);
      throw new SkipPageException();
    }
    
    tagPool.reuse(___tq_MessageTag_0);
    return false;
  }
  
  
  /**
   * Same pooled pattern; its output becomes the caption of the backup-path-command button.
   */
  private boolean renderSelectFileLabel(JspTag tag, PageContext jspxPageContext) throws Throwable
  {
    JspWriter out = jspxPageContext.getOut();
    MessageTag ___tq_MessageTag_0 = (MessageTag) tagPool.get(MessageTag.class);
    ___tq_MessageTag_0.setPageContext(jspxPageContext);
    ___tq_MessageTag_0.setParent(new TagAdapter((SimpleTag) tag));
    ___tq_MessageTag_0.setKey("uploadFile.command.selectFile");
    ___tq_MessageTag_0.doStartTag();
    if(___tq_MessageTag_0.doEndTag() == Tag.SKIP_PAGE)
    {
      tagPool.reuse(___tq_MessageTag_0);
      throw new SkipPageException();
    }
    
    tagPool.reuse(___tq_MessageTag_0);
    return false;
  }
  
  
  /**
   * Same pooled pattern; the label it fills starts hidden in the markup.
   */
  private boolean renderAutoBackupLabel(JspTag tag, PageContext jspxPageContext) throws Throwable
  {
    JspWriter out = jspxPageContext.getOut();
    MessageTag ___tq_MessageTag_0 = (MessageTag) tagPool.get(MessageTag.class);
    ___tq_MessageTag_0.setPageContext(jspxPageContext);
    ___tq_MessageTag_0.setParent(new TagAdapter((SimpleTag) tag));
    ___tq_MessageTag_0.setKey("setup.label.restoreFromAutomaticBackup");
    ___tq_MessageTag_0.doStartTag();
    if(___tq_MessageTag_0.doEndTag() == Tag.SKIP_PAGE)
    {
      tagPool.reuse(___tq_MessageTag_0);
      throw new SkipPageException();
    }
    
    tagPool.reuse(___tq_MessageTag_0);
    return false;
  }
  
  
  /**
   * Same pooled pattern; its text is the one visible item in the second fieldset's first list.
   */
  private boolean renderNoBackupMessage(JspTag tag, PageContext jspxPageContext) throws Throwable
  {
    JspWriter out = jspxPageContext.getOut();
    MessageTag ___tq_MessageTag_0 = (MessageTag) tagPool.get(MessageTag.class);
    ___tq_MessageTag_0.setPageContext(jspxPageContext);
    ___tq_MessageTag_0.setParent(new TagAdapter((SimpleTag) tag));
    ___tq_MessageTag_0.setKey("setup.instruction.noBackupFile");
    ___tq_MessageTag_0.doStartTag();
    if(___tq_MessageTag_0.doEndTag() == Tag.SKIP_PAGE)
    {
      tagPool.reuse(___tq_MessageTag_0);
      throw new SkipPageException();
    }
    
    tagPool.reuse(___tq_MessageTag_0);
    return false;
  }
  
  
  /**
   * Same pooled pattern; its output is the caption of the setup-restore-command button.
   */
  private boolean renderRestoreButton(JspTag tag, PageContext jspxPageContext) throws Throwable
  {
    JspWriter out = jspxPageContext.getOut();
    MessageTag ___tq_MessageTag_0 = (MessageTag) tagPool.get(MessageTag.class);
    ___tq_MessageTag_0.setPageContext(jspxPageContext);
    ___tq_MessageTag_0.setParent(new TagAdapter((SimpleTag) tag));
    ___tq_MessageTag_0.setKey("menu.command.restore");
    ___tq_MessageTag_0.doStartTag();
    if(___tq_MessageTag_0.doEndTag() == Tag.SKIP_PAGE)
    {
      tagPool.reuse(___tq_MessageTag_0);
      throw new SkipPageException();
    }
    
    tagPool.reuse(___tq_MessageTag_0);
    return false;
  }
  
  
  //=========================================== JspContextWrapper Implementation
  @Override
  public void setJspContext(JspContext jspContext)
  {
    super.setJspContext(jspContext);
    // Built right after super so that getJspContext returns the wrapper from here on; it gets no
    // variable lists and no alias map.
    contextWrapper = new JspContextWrapper(jspContext, null, null, null, null);
  }
  
  
  /**
   * Gets the JspContextWrapper provided for this tag.
   */
  public JspContext getJspContext()
  {
    // Returns null until setJspContext has run, and doTag casts this value to PageContext.
    return contextWrapper;
  }
  
  
  /*
   * @see
   * org.apache.jasper.runtime.JspSourceDependent#getDependants()
   */
  public Object getDependants()
  {
    // Returns the static Vector that every instance shares, not a copy.
    return dependants;
  }
  
  
  //======================================================= Tag Handler Support
  private void initTagPool(ServletConfig config)
  {
    tagPool = TagHandlerPool.getTagHandlerPool(config);
  }
  
  
  public void releaseTagPool()
  {
    // Throws NullPointerException if called before initTagPool has set the pool.
    tagPool.release();
  }
  
  
  //========================================================== Jsp Fragments
  private class BackupBodyFragment
    extends JspFragmentHelper
  {
    /**
     * The discriminator goes to JspFragmentHelper and is read again in invoke to choose which body
     * to write.
     */
    public BackupBodyFragment(int discriminator,
                              JspContext jspContext,
                              JspTag tag,
                              int[] discriminators)
    {
      super(discriminator, jspContext, tag);
      this.tag = tag;
      this.discriminators = discriminators;
    }
    
    
    /**
     * Writes the markup in document order, running each message helper where its text belongs;
     * every helper returns false, so none of the early returns are taken, and a SkipPageException
     * from a helper passes up to invoke.
     */
    public boolean writeBody(JspWriter out) throws Throwable
    {
      out.write("<h3>");
      out.write("<a>");
      // _jspx_page_context is the PageContext field that JspFragmentHelper sets from the context
      // given to the constructor.
      if(renderRestoreHeading(tag, _jspx_page_context)) return true;
      out.write("</a>");
      out.write("</h3>");
      out.write("<button class=\"information-button pngtrans\" id=\"setup-backup-info\">");
      out.write("<span>");
      if(renderInfoLabel(tag, _jspx_page_context)) return true;
      out.write("</span>");
      out.write("</button>");
      out.write("<fieldset>");
      out.write("<ul style=\"margin-top: 0.5em;\" class=\"clearfix\">");
      out.write("<li class=\"column-width-100p\">");
      out.write("<label>");
      // Both radio inputs share the name recover-backup, so the browser treats them as one group.
      out.write("<input checked=\"checked\" class=\"radiobox\" name=\"recover-backup\" id=\"restore-from-selected-file\" type=\"radio\" />");
      if(renderRestoreFileLabel(tag, _jspx_page_context)) return true;
      out.write("</label>");
      out.write("</li>");
      out.write("<li class=\"upload-list-item\">");
      out.write("<input class=\"textfield file-select\" size=\"61\" id=\"backup-path-file\" type=\"file\" />");
      out.write("<div class=\"fakefile\">");
      out.write("<div style=\"margin-right: 5px\" class=\"column-width-65p\">");
      out.write("<input id=\"backup-path-input\" type=\"text\" />");
      out.write("</div>");
      out.write("<div class=\"column-width-20p\">");
      out.write("<button class=\"default\" id=\"backup-path-command\">");
      if(renderSelectFileLabel(tag, _jspx_page_context)) return true;
      out.write("</button>");
      out.write("</div>");
      out.write("</div>");
      out.write("</li>");
      out.write("</ul>");
      out.write("</fieldset>");
      out.write("<fieldset>");
      out.write("<ul style=\"margin-top: 0.5em;\" class=\"clearfix\">");
      // This item and the select below start with display none, so only the no-backup message and
      // the restore button show in this fieldset.
      out.write("<li style=\"display: none\" class=\"column-width-100p\">");
      out.write("<label>");
      out.write("<input checked=\"checked\" class=\"radiobox\" name=\"recover-backup\" id=\"restore-from-auto-backup\" type=\"radio\" />");
      if(renderAutoBackupLabel(tag, _jspx_page_context)) return true;
      out.write("</label>");
      out.write("</li>");
      out.write("<li style=\"display: none\" class=\"column-width-65p\">");
      out.write("<select name=\"select\" id=\"automatic-backup-select\">");
      out.write(160);
      out.write("</select>");
      out.write("</li>");
      out.write("<li class=\"column-width-100p\">");
      if(renderNoBackupMessage(tag, _jspx_page_context)) return true;
      out.write("</li>");
      out.write("</ul>");
      out.write("<ul class=\"clearfix\">");
      out.write("<li class=\"column-width-100p right\">");
      out.write("<button class=\"default\" id=\"setup-restore-command\">");
      if(renderRestoreButton(tag, _jspx_page_context)) return true;
      out.write("</button>");
      out.write("</li>");
      out.write("</ul>");
      out.write("</fieldset>");
      return false;
    }
    
    
    /*
     * @see
     * javax.servlet.jsp.tagext.JspFragment#invoke(java.io.Writer)
     */
    @Override
    public void invoke(Writer out) throws JspException, IOException
    {
      JspWriter writer = null;
      int discriminator = this.discriminator;
      
      // With a non-null writer, pushBody sends output to the caller's writer; with null, output
      // goes to the context's current writer.
      if(out != null)
      {
        writer = this.jspContext.pushBody(out);
      }
      else
      {
        writer = this.jspContext.getOut();
      }
      
      try
      {
        // Only discriminator 0 has a case; any other value writes nothing.
        switch(discriminator)
        {
          case 0:
          {
            writeBody(writer);
          }
        }
      }
      catch(Throwable e)
      {
        // Only SkipPageException keeps its type; every other Throwable, including IOException, is
        // wrapped in JspException.
        if(e instanceof SkipPageException) throw (SkipPageException) e;
        throw new JspException(e);
      }
      finally
      {
        // popBody runs only when pushBody ran, which keeps the context's writer stack balanced
        // even when writeBody throws.
        if(out != null) this.jspContext.popBody();
      }
    }
    
    
    private JspTag tag;
    private int[] discriminators;
  }
  
  
  //================================================================ Instance
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();
  
  /**
   * Filled once by the static initializer and shared by all instances.
   */
  private static Vector dependants;
  
  private JspContext contextWrapper;
  
  private Writer writer;
  
  private TagHandlerPool tagPool;
  
  private ResourceInjector injector;
  
  
  static
  {
    dependants = new Vector(1);
    dependants.add("/WEB-INF/tags/component/sidebar.tagx");
  }
}
