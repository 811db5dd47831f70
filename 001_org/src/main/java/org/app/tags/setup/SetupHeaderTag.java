/*
 * Writes a reduced header for the setup screen: a logo, a short help entry, one selected
 * first-level tab labelled from the key mainTab.command.setup, and a version block with no body.
 * setJspContext wraps the context, and doTag creates a single pool, writes the fixed markup in
 * order and calls a helper for each dynamic part. In finally it syncs the wrapper and releases the
 * pool.
 */
package org.app.tags.setup;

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
import javax.servlet.jsp.tagext.SimpleTagSupport;

import app.ui.tags.register.VersionTag;
import org.app.tags.page.HelpMenuItemTag;
import org.apache.jasper.runtime.JspContextWrapper;
import org.apache.jasper.runtime.JspSourceDependent;
import org.glassfish.jsp.api.ResourceInjector;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.rt.fmt.MessageTag;

public final class SetupHeaderTag extends SimpleTagSupport implements JspSourceDependent {
  
  /**
   * Set by setJspContext and cast to PageContext in doTag, so the context must be set before doTag
   * runs.
   */
  private JspContext wrappedContext;
  private Writer writer;
  private static final JspFactory jspFactory = JspFactory.getDefaultFactory();
  private ResourceInjector injector;

  public SetupHeaderTag() {
    super();
  }

  @Override
  public void setJspContext(JspContext pc) {
    super.setJspContext(pc);
    wrappedContext = new JspContextWrapper(pc,null,null,null,null);
  }

  public JspContext getJspContext() { return wrappedContext; }

  private static Vector dependants;
  static {
      dependants = new Vector(3);
      dependants.add("/WEB-INF/tags/menu/help.tagx");
      dependants.add("/WEB-INF/tags/component/menu-item.tagx");
      dependants.add("/WEB-INF/tags/component/version.tagx");
  }

  public Object getDependants() {
      return dependants;
  }

  /**
   * A single pool, used here only for fmt:message handlers. It is valid only between initPools and
   * releasePools inside one doTag call.
   */
  private TagHandlerPool tagPool;

  private void initPools( ServletConfig config ) {
    this.tagPool = TagHandlerPool.getTagHandlerPool( config );
  }
  public void releasePools() {
    this.tagPool.release();
  }

  
  public void doTag()  {
    try {
      PageContext pc = (PageContext)wrappedContext;
      HttpServletRequest request = (HttpServletRequest)pc.getRequest();
      HttpServletResponse response = (HttpServletResponse)pc.getResponse();
      pc.getSession();
      pc.getServletContext();
      ServletConfig config = pc.getServletConfig();
      JspWriter out = wrappedContext.getOut();
      initPools( config );
      try {

        out.write("<div id=\"header\">");
        
        out.write("<div class=\"logo\">");
        // non-breaking space
        out.write((char)160);
        out.write("</div>");
        
        out.write("<ul id=\"top-navigation\">");
        
        out.write("<li class=\"top-navigation-help top-navigation-right\">");
        // A true result would end doTag early without closing the header; these helpers return
        // false unless they throw.
        if (renderHelp( pc )) return;
        out.write("</li>");
        
        out.write("</ul>");
        
        out.write("<div class=\"screen-navigation\" id=\"setup-navigation\">");

        out.write("<ul id=\"navigation-level-1\">");
        
        // The set class marks this as the current tab, since the setup screen has only this one.
        out.write("<li class=\"main-navigation set\" id=\"header-tab-login\">");
        out.write("<a href=\"#\">");
        if (renderSetupLink( pc )) return;
        out.write("</a>");
        out.write("</li>");
        
        out.write("</ul>");
        
        out.write("</div>");
        
        // No body is given to the version tag here, so no user name block is written.
        if (renderVersion( pc )) return;
        
        out.write("</div>");

      } 
      catch (Throwable t) {
        // Known exception types pass through unchanged; anything else is wrapped in a
        // JspException.
        if (t instanceof javax.servlet.jsp.SkipPageException)
            throw (javax.servlet.jsp.SkipPageException) t;
        if (t instanceof java.io.IOException)
            throw (java.io.IOException) t;
        if (t instanceof IllegalStateException)
            throw (IllegalStateException) t;
        if (t instanceof JspException)
            throw (JspException) t;
        throw new JspException(t);
      }
      finally {
                        ((JspContextWrapper)wrappedContext).syncEndTagFile();
                        this.releasePools();
                }
    } 
    catch (Throwable t1) {
      // Lets the checked exceptions pass out of doTag, which declares none.
      throw rethrowUnchecked(t1);
    } 
  }

  private boolean renderHelp( PageContext pc ) throws Throwable
  {
    JspWriter out = pc.getOut();

    HelpMenuItemTag helpTag = new HelpMenuItemTag();
    if( injector != null ) {
      injector.inject(helpTag);
    }
    helpTag.setJspContext(pc);
    // false asks for the short help entry, without the full version.
    helpTag.setFullVersion(new Boolean(false));
    helpTag.doTag();

    return false;
  }

  private boolean renderSetupLink( PageContext pc ) throws Throwable
  {
    JspWriter out = pc.getOut();

    MessageTag messageTag = (MessageTag)tagPool.get(MessageTag.class);
    messageTag.setPageContext(pc);
    messageTag.setParent(null);

    messageTag.setKey("mainTab.command.setup");
    messageTag.doStartTag();
    // The handler is returned to the pool before the skip is thrown, so it is not lost.
    if( messageTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE ) {
      tagPool.reuse(messageTag);
      throw new javax.servlet.jsp.SkipPageException();
    }

    tagPool.reuse(messageTag);
    return false;
  }

  private boolean renderVersion( PageContext pc ) throws Throwable
  {
    JspWriter out = pc.getOut();

    VersionTag versionTag = new VersionTag();
    if( injector != null ) {
      injector.inject(versionTag);
    }
    versionTag.setJspContext(pc);
    versionTag.doTag();

    return false;
  }

  // Rethrows any throwable, checked or not, without wrapping or declaring it.
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable error) throws T {
    throw (T) error;
  }
}
