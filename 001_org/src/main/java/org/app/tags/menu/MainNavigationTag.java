/*
 * Writes the page header and main navigation as HTML through the tag's JspWriter: a logo, a top
 * navigation list with optional extras, help, switch and exit entries, first-level tabs, hidden
 * second-level subtabs, and a version block that carries the logged-in user name. doTag writes
 * fixed markup in a set order and calls one private helper for each dynamic piece. A helper either
 * creates and runs a fresh nested simple tag, or borrows a JSTL c:if, fmt:message or c:out handler
 * from a pool, sets it up, runs its start/end cycle and hands it back. Nested tags that need a
 * body get a NavigationFragment, whose discriminator selects the exit label or the user name
 * block. The pools exist only between initPools and releasePools within a single doTag call.
 */
package org.app.tags.menu;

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
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.SimpleTagSupport;
import javax.servlet.jsp.tagext.Tag;

import app.ui.tags.register.MenuGroupTag;
import app.ui.tags.register.VersionTag;
import app.web.tags.menu.MenuItemTag;
import org.app.tags.page.HelpMenuItemTag;
import app.web.tags.menu.TopNavigationTag;
import org.apache.jasper.runtime.JspContextWrapper;
import org.apache.jasper.runtime.JspFragmentHelper;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.PageContextImpl;
import org.glassfish.jsp.api.ResourceInjector;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.rt.core.IfTag;
import org.apache.taglibs.standard.tag.rt.core.OutTag;
import org.apache.taglibs.standard.tag.rt.fmt.MessageTag;

public final class MainNavigationTag extends SimpleTagSupport implements JspSourceDependent {
  
  /**
   * Wrapper around the context the container passes in. doTag casts it to PageContext, so
   * setJspContext must run before doTag; otherwise the first call on it fails with a
   * NullPointerException.
   */
  private JspContext wrappedContext;
  private Writer writer;
  private static final JspFactory jspFactory = JspFactory.getDefaultFactory();
  private ResourceInjector injector;

  public MainNavigationTag() {
    super();
  }

  @Override
  public void setJspContext(JspContext pc) {
    super.setJspContext(pc);
    // The null arguments give the wrapper no nested, at-begin or at-end variable lists or alias
    // map.
    wrappedContext = new JspContextWrapper(pc,null,null,null,null);
  }

  /**
   * Returns the wrapper rather than the raw context, so the EL lookups in the helpers resolve
   * through the wrapper.
   */
  public JspContext getJspContext() { return wrappedContext; }

  /**
   * Fixed list of tag-file resources this handler depends on, filled once at class load and shared
   * by every instance, and reported through the JspSourceDependent contract.
   */
  private static Vector dependants;
  static {
      dependants = new Vector(5);
      dependants.add("/WEB-INF/tags/menu/extras.tagx");
      dependants.add("/WEB-INF/tags/component/menu-item.tagx");
      dependants.add("/WEB-INF/tags/menu/help.tagx");
      dependants.add("/WEB-INF/tags/menu/switch.tagx");
      dependants.add("/WEB-INF/tags/component/version.tagx");
  }

  public Object getDependants() {
      return dependants;
  }

  /**
   * One pool each for c:if, fmt:message and c:out handlers. They are assigned at the start of each
   * doTag and released in its finally block, so they are valid only while doTag runs.
   */
  private TagHandlerPool ifTagPool;
  private TagHandlerPool messageTagPool;
  private TagHandlerPool outTagPool;

  private void initPools( ServletConfig config ) {
    this.ifTagPool = TagHandlerPool.getTagHandlerPool( config );
    this.messageTagPool = TagHandlerPool.getTagHandlerPool( config );
    this.outTagPool = TagHandlerPool.getTagHandlerPool( config );
  }
  /**
   * Calling this before initPools has run throws a NullPointerException, because the pool fields
   * are still null.
   */
  public void releasePools() {
    this.ifTagPool.release();
    this.messageTagPool.release();
    this.outTagPool.release();
  }

  
  public void doTag()  {
    try {
      // JspContextWrapper extends PageContext, so this cast holds as long as setJspContext has
      // run.
      PageContext pc = (PageContext)wrappedContext;
      HttpServletRequest request = (HttpServletRequest)pc.getRequest();
      HttpServletResponse response = (HttpServletResponse)pc.getResponse();
      pc.getSession();
      pc.getServletContext();
      ServletConfig config = pc.getServletConfig();
      JspWriter out = wrappedContext.getOut();
      // Must come before any helper, because most helpers take handlers from these pools.
      initPools( config );
      try {
        out.write("<div id=\"header\">");

        out.write("<div class=\"logo\">");
        // non-breaking space
        out.write((char)160);
        out.write("</div>");
        
        out.write("<ul id=\"top-navigation\">");
        
        // Each helper returns true to make doTag stop at once without writing the rest of the
        // markup; the helpers here return false unless they throw.
        if (renderExtras( pc )) return;
        
        out.write("<li class=\"top-navigation-help\">");
        if (renderHelpTab( pc )) return;
        out.write("</li>");

        out.write("<li class=\"top-navigation-change\">");
        if (renderSwitchTab( pc )) return;
        out.write("</li>");
        
        // The exit entry writes its own list item through MenuGroupTag, so no li is written around
        // it here.
        if (renderMenuExit( pc )) return;
        
        out.write("</ul>");
        
        out.write("<div class=\"screen-navigation\" id=\"main-navigation\">");
        
        out.write("<ul id=\"navigation-level-1\">");
        
        out.write("<li class=\"main-navigation home-button enable-on-load default-disabled\" id=\"main-tab-home\">");
        out.write("<a href=\"#\">");
        out.write("<span>");
        out.write((char)160);
        out.write("</span>");
        out.write("</a>");
        out.write("</li>");
        
        out.write("<li class=\"main-navigation enable-on-load default-disabled\" id=\"main-tab-input\">");
        out.write("<a href=\"#\">");
        if (renderInputTab( pc )) return;
        out.write("</a>");
        out.write("</li>");
        
        out.write("<li class=\"main-navigation enable-on-load default-disabled\" id=\"main-tab-practice\">");
        out.write("<a href=\"#\">");
        if (renderPracticeTab( pc )) return;
        out.write("</a>");
        out.write("</li>");
        
        // The library and report tabs write their own li elements, and only when their EL flags
        // are true.
        if (renderLibraryTab( pc )) return;
        
        if (renderReportTab( pc )) return;
        
        out.write("</ul>");
        
        out.write("<ul id=\"navigation-level-2\">");
        
        // Both subtab groups start hidden with display: none and only appear when their EL flags
        // are true.
        if (renderInputSubtabs( pc )) return;
        
        if (renderPracticeSubtabs( pc )) return;
        
        out.write("</ul>");
        
        out.write("</div>");
        
        // The version tag receives fragment 1 as its body, so the user name block is written
        // wherever that tag invokes its body.
        if (renderVersion( pc )) return;
        
        out.write("</div>");
      } 
      catch (Throwable t) {
        // SkipPageException, IOException, IllegalStateException and JspException pass through
        // unchanged; any other throwable is wrapped in a JspException.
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
                        // Runs even when rendering fails, after the wrapper's end-of-tag-file
                        // sync, so the pools never outlive the call.
                        this.releasePools();
                }
    } 
    catch (Throwable t1) {
      // Lets the checked exceptions rethrown above leave doTag, which declares none, without being
      // wrapped again.
      throw rethrowUnchecked(t1);
    } 
  }

  private boolean renderExtras( PageContext pc ) throws Throwable
  {
    JspWriter out = pc.getOut();

    IfTag ifTag = (IfTag)ifTagPool.get(IfTag.class);
    ifTag.setPageContext(pc);
    ifTag.setParent(null);

    // EL coerces a missing extrasEnabled attribute to false, so an unset flag leaves the extras
    // item out instead of failing on booleanValue.
    ifTag.setTest(((Boolean)PageContextImpl.evaluateExpression("${extrasEnabled}", Boolean.class, (PageContext)getJspContext(), null)).booleanValue());
    int result = ifTag.doStartTag();
    if (result != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      // The body is written once, then repeated only while doAfterBody returns EVAL_BODY_AGAIN.
      do {

        out.write("<li class=\"top-navigation-extras\">");
        if (renderExtrasItem( ifTag , pc )) return true;
        out.write("</li>");
        int evalDoAfterBody = ifTag.doAfterBody();


        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    // The handler goes back to the pool before SkipPageException is thrown, so the pool gets it
    // back on both paths.
    if (ifTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      ifTagPool.reuse(ifTag);
      throw new javax.servlet.jsp.SkipPageException();
    }
    ifTagPool.reuse(ifTag);

    return false;
  }

  private boolean renderExtrasItem( JspTag p , PageContext pc ) throws Throwable
  {
    JspWriter out = pc.getOut();

    // Simple tags are created new on every call and not pooled. The if tag passed in as p becomes
    // its parent.
    MenuItemTag extrasTag = new MenuItemTag();
    if( injector != null ) {
      injector.inject(extrasTag);
    }
    extrasTag.setJspContext(pc);
    extrasTag.setParent(p);;
    extrasTag.doTag();

    return false;
  }

  private boolean renderHelpTab( PageContext pc ) throws Throwable
  {
    JspWriter out = pc.getOut();

    HelpMenuItemTag helpTag = new HelpMenuItemTag();
    if( injector != null ) {
      injector.inject(helpTag);
    }
    helpTag.setJspContext(pc);
    // true asks for the full help entry; the setup header passes false for the same tag.
    helpTag.setFullVersion(new Boolean(true));
    helpTag.doTag();

    return false;
  }

  private boolean renderSwitchTab( PageContext pc ) throws Throwable
  {
    JspWriter out = pc.getOut();

    TopNavigationTag switchTag = new TopNavigationTag();
    if( injector != null ) {
      injector.inject(switchTag);
    }
    switchTag.setJspContext(pc);
    switchTag.doTag();

    return false;
  }

  private boolean renderMenuExit( PageContext pc ) throws Throwable
  {
    JspWriter out = pc.getOut();

    MenuGroupTag menuItemTag = new MenuGroupTag();
    if( injector != null ) {
      injector.inject(menuItemTag);
    }
    menuItemTag.setJspContext(pc);
    // Sets the enable mode, CSS classes and element id that MenuGroupTag uses for the exit command
    // entry.
    menuItemTag.setEnable("dont-enable");
    menuItemTag.setClazz("top-navigation-logout top-navigation-right");
    menuItemTag.setId("command-exit");
    // fragment 0 renders the exit label
    menuItemTag.setJspBody(new NavigationFragment( 0, pc, menuItemTag, null));
    menuItemTag.doTag();

    return false;
  }

  private boolean renderExitLink( JspTag p , PageContext pc ) throws Throwable
  {
    JspWriter out = pc.getOut();

    MessageTag messageTag = (MessageTag)messageTagPool.get(MessageTag.class);
    messageTag.setPageContext(pc);
    // MessageTag takes a classic Tag as its parent, while p is the simple MenuGroupTag, so it is
    // wrapped in a TagAdapter.
    messageTag.setParent(new javax.servlet.jsp.tagext.TagAdapter((javax.servlet.jsp.tagext.SimpleTag)p));

    // fmt:message writes the localized text at doEndTag; a key missing from the bundle is shown in
    // the ???key??? form.
    messageTag.setKey("menu.command.exit");
    messageTag.doStartTag();
    if( messageTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE ) {
      messageTagPool.reuse(messageTag);
      throw new javax.servlet.jsp.SkipPageException();
    }

    messageTagPool.reuse(messageTag);
    return false;
  }

  private boolean renderInputTab( PageContext pc ) throws Throwable
  {
    JspWriter out = pc.getOut();

    MessageTag messageTag = (MessageTag)messageTagPool.get(MessageTag.class);
    messageTag.setPageContext(pc);
    // The input and practice labels sit directly in doTag's markup, so they have no enclosing tag.
    messageTag.setParent(null);

    messageTag.setKey("mainTab.command.input");
    messageTag.doStartTag();
    if( messageTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE ) {
      messageTagPool.reuse(messageTag);
      throw new javax.servlet.jsp.SkipPageException();
    }

    messageTagPool.reuse(messageTag);
    return false;
  }

  private boolean renderPracticeTab( PageContext pc ) throws Throwable
  {
    JspWriter out = pc.getOut();

    MessageTag messageTag = (MessageTag)messageTagPool.get(MessageTag.class);
    messageTag.setPageContext(pc);
    messageTag.setParent(null);

    messageTag.setKey("mainTab.command.practise");
    messageTag.doStartTag();
    if( messageTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE ) {
      messageTagPool.reuse(messageTag);
      throw new javax.servlet.jsp.SkipPageException();
    }

    messageTagPool.reuse(messageTag);
    return false;
  }

  private boolean renderLibraryTab( PageContext pc ) throws Throwable
  {
    JspWriter out = pc.getOut();

    IfTag ifTag = (IfTag)ifTagPool.get(IfTag.class);
    ifTag.setPageContext(pc);
    ifTag.setParent(null);

    // Same coercion as the extras flag: an unset libraryEnabled counts as false and the tab is
    // omitted.
    ifTag.setTest(((Boolean)PageContextImpl.evaluateExpression("${libraryEnabled}", Boolean.class, (PageContext)getJspContext(), null)).booleanValue());
    int result = ifTag.doStartTag();
    if (result != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {

        out.write("<li class=\"main-navigation enable-on-load default-disabled\" id=\"main-tab-library\">");
        out.write("<a href=\"#\">");
        if (renderLibraryLink( ifTag , pc )) return true;
        out.write("</a>");
        out.write("</li>");
        int evalDoAfterBody = ifTag.doAfterBody();


        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (ifTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      ifTagPool.reuse(ifTag);
      throw new javax.servlet.jsp.SkipPageException();
    }
    ifTagPool.reuse(ifTag);

    return false;
  }

  private boolean renderLibraryLink( JspTag p , PageContext pc ) throws Throwable
  {
    JspWriter out = pc.getOut();

    MessageTag messageTag = (MessageTag)messageTagPool.get(MessageTag.class);
    messageTag.setPageContext(pc);
    // The parent here is the pooled IfTag, a classic Tag, so a plain cast is enough and no
    // TagAdapter is needed.
    messageTag.setParent((Tag)p);

    messageTag.setKey("mainTab.command.library");
    messageTag.doStartTag();
    if( messageTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE ) {
      messageTagPool.reuse(messageTag);
      throw new javax.servlet.jsp.SkipPageException();
    }

    messageTagPool.reuse(messageTag);
    return false;
  }

  private boolean renderReportTab( PageContext pc ) throws Throwable
  {
    JspWriter out = pc.getOut();

    IfTag ifTag = (IfTag)ifTagPool.get(IfTag.class);
    ifTag.setPageContext(pc);
    ifTag.setParent(null);

    ifTag.setTest(((Boolean)PageContextImpl.evaluateExpression("${reportsEnabled}", Boolean.class, (PageContext)getJspContext(), null)).booleanValue());
    int result = ifTag.doStartTag();
    if (result != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("<li class=\"main-navigation enable-on-load default-disabled\" id=\"main-tab-report\">");
        out.write("<a href=\"#\">");
        if (renderReportLink( ifTag , pc )) return true;
        out.write("</a>");
        out.write("</li>");
        int evalDoAfterBody = ifTag.doAfterBody();


        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (ifTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      ifTagPool.reuse(ifTag);
      throw new javax.servlet.jsp.SkipPageException();
    }
    ifTagPool.reuse(ifTag);

    return false;
  }

  private boolean renderReportLink( JspTag p , PageContext pc ) throws Throwable
  {
    JspWriter out = pc.getOut();

    MessageTag messageTag = (MessageTag)messageTagPool.get(MessageTag.class);
    messageTag.setPageContext(pc);
    messageTag.setParent((Tag)p);

    messageTag.setKey("mainTab.command.reports");
    messageTag.doStartTag();
    if( messageTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE ) {
      messageTagPool.reuse(messageTag);
      throw new javax.servlet.jsp.SkipPageException();
    }

    messageTagPool.reuse(messageTag);
    return false;
  }

  private boolean renderInputSubtabs( PageContext pc ) throws Throwable
  {
    JspWriter out = pc.getOut();

    IfTag ifTag = (IfTag)ifTagPool.get(IfTag.class);
    ifTag.setPageContext(pc);
    ifTag.setParent(null);

    // importInputEnabled controls both input subtabs together: either both entries are written or
    // neither.
    ifTag.setTest(((Boolean)PageContextImpl.evaluateExpression("${importInputEnabled}", Boolean.class, (PageContext)getJspContext(), null)).booleanValue());
    int result = ifTag.doStartTag();
    if (result != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {

        out.write("<li style=\"display: none;\" id=\"main-subtab-input\">");
        out.write("<a href=\"#\">");
        if (renderEnterItemsLink( ifTag , pc )) return true;
        out.write("</a>");
        out.write("</li>");
        out.write("<li style=\"display: none;\" id=\"main-subtab-input-import\">");
        out.write("<a href=\"#\">");
        if (renderImportLink( ifTag , pc )) return true;
        out.write("</a>");
        out.write("</li>");
        int evalDoAfterBody = ifTag.doAfterBody();


        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (ifTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      ifTagPool.reuse(ifTag);
      throw new javax.servlet.jsp.SkipPageException();
    }
    ifTagPool.reuse(ifTag);

    return false;
  }

  private boolean renderEnterItemsLink( JspTag p , PageContext pc ) throws Throwable
  {
    JspWriter out = pc.getOut();

    MessageTag messageTag = (MessageTag)messageTagPool.get(MessageTag.class);
    messageTag.setPageContext(pc);
    messageTag.setParent((Tag)p);

    messageTag.setKey("input.command.enterItems");
    messageTag.doStartTag();
    if( messageTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE ) {
      messageTagPool.reuse(messageTag);
      throw new javax.servlet.jsp.SkipPageException();
    }

    messageTagPool.reuse(messageTag);
    return false;
  }

  private boolean renderImportLink( JspTag p , PageContext pc ) throws Throwable
  {
    JspWriter out = pc.getOut();

    MessageTag messageTag = (MessageTag)messageTagPool.get(MessageTag.class);
    messageTag.setPageContext(pc);
    messageTag.setParent((Tag)p);

    messageTag.setKey("input.command.getPublisherContent");
    messageTag.doStartTag();
    if( messageTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE ) {
      messageTagPool.reuse(messageTag);
      throw new javax.servlet.jsp.SkipPageException();
    }

    messageTagPool.reuse(messageTag);
    return false;
  }

  private boolean renderPracticeSubtabs( PageContext pc ) throws Throwable
  {
    JspWriter out = pc.getOut();

    IfTag ifTag = (IfTag)ifTagPool.get(IfTag.class);
    ifTag.setPageContext(pc);
    ifTag.setParent(null);

    // activationTab controls the known and new practice subtabs together.
    ifTag.setTest(((Boolean)PageContextImpl.evaluateExpression("${activationTab}", Boolean.class, (PageContext)getJspContext(), null)).booleanValue());
    int result = ifTag.doStartTag();
    if (result != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {

        out.write("<li style=\"display: none;\" id=\"main-subtab-practice-known\">");
        out.write("<a href=\"#\">");
        if (renderKnownLink( ifTag , pc )) return true;
        out.write("</a>");
        out.write("</li>");
        out.write("<li style=\"display: none;\" id=\"main-subtab-practice-new\">");
        out.write("<a href=\"#\">");
        if (renderNewLink( ifTag , pc )) return true;
        out.write("</a>");
        out.write("</li>");
        int evalDoAfterBody = ifTag.doAfterBody();


        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (ifTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      ifTagPool.reuse(ifTag);
      throw new javax.servlet.jsp.SkipPageException();
    }
    ifTagPool.reuse(ifTag);

    return false;
  }

  private boolean renderKnownLink( JspTag p , PageContext pc ) throws Throwable
  {
    JspWriter out = pc.getOut();

    MessageTag messageTag = (MessageTag)messageTagPool.get(MessageTag.class);
    messageTag.setPageContext(pc);
    messageTag.setParent((Tag)p);

    messageTag.setKey("practice.command.known");
    messageTag.doStartTag();
    if( messageTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE ) {
      messageTagPool.reuse(messageTag);
      throw new javax.servlet.jsp.SkipPageException();
    }

    messageTagPool.reuse(messageTag);
    return false;
  }

  private boolean renderNewLink( JspTag p , PageContext pc ) throws Throwable
  {
    JspWriter out = pc.getOut();

    MessageTag messageTag = (MessageTag)messageTagPool.get(MessageTag.class);
    messageTag.setPageContext(pc);
    messageTag.setParent((Tag)p);

    messageTag.setKey("practice.command.new");
    messageTag.doStartTag();
    if( messageTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE ) {
      messageTagPool.reuse(messageTag);
      throw new javax.servlet.jsp.SkipPageException();
    }

    messageTagPool.reuse(messageTag);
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
    // fragment 1 renders the logged-in user block
    versionTag.setJspBody(new NavigationFragment( 1, pc, versionTag, null));
    versionTag.doTag();

    return false;
  }

  private boolean renderUserName( JspTag p , PageContext pc ) throws Throwable
  {
    JspWriter out = pc.getOut();

    OutTag outTag = (OutTag)outTagPool.get(OutTag.class);
    outTag.setPageContext(pc);
    outTag.setParent(new javax.servlet.jsp.tagext.TagAdapter((javax.servlet.jsp.tagext.SimpleTag)p));

    // A null session bean or a null user makes the expression null rather than throwing, and c:out
    // then writes no name because no default is set.
    outTag.setValue(org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${sessionScope.sessionBean.authUser.userName}", Object.class, (PageContext)getJspContext(), null));
    outTag.doStartTag();
    if( outTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE ) {
      outTagPool.reuse(outTag);
      throw new javax.servlet.jsp.SkipPageException();
    }

    outTagPool.reuse(outTag);
    return false;
  }

  /**
   * Body fragment for nested simple tags. The discriminator given at construction decides what
   * invoke writes, and the page context comes from JspFragmentHelper.
   */
  private class NavigationFragment extends JspFragmentHelper {

    private JspTag parentTag;
    private int[] indexes;

    public NavigationFragment(
      int discriminator,
      JspContext jspContext,
      JspTag parentTag,
      int[] indexes) {

      super(discriminator, jspContext, parentTag);
      this.parentTag = parentTag;
      this.indexes = indexes;
    }

    public boolean renderExitEntry( JspWriter out ) throws Throwable {
      if (renderExitLink( parentTag, _jspx_page_context )) return true;
      return false;
    }

    public boolean renderUserBlock( JspWriter out ) throws Throwable {
      out.write("<ul id=\"login-user-name\">");
      out.write("<li>");
      if (renderUserName( parentTag, _jspx_page_context )) return true;
      out.write("</li>");
      out.write("</ul>");
      return false;
    }

    @Override
    public void invoke(Writer out) throws JspException {
      // A non-null writer is pushed so the body goes to it, and it is popped in finally; a null
      // writer makes the body go to the current out.
      JspWriter out_ = (out != null) ?
          (JspWriter)jspContext.pushBody(out) :
          jspContext.getOut();
      try {
        switch(discriminator) {
          // exit menu item label
          case 0:
            {
              renderExitEntry( out_ );
              break;
            }

          // logged-in user name block
          case 1:
            {
              renderUserBlock( out_ );
              break;
            }

          // Any other discriminator writes nothing.
          default:
            break;
        }
      }
      catch(Throwable ex) {
        if (ex instanceof javax.servlet.jsp.SkipPageException)
            throw (javax.servlet.jsp.SkipPageException)ex;
        // SkipPageException is kept as it is so the page stops cleanly; every other throwable is
        // wrapped in a JspException.
        throw new JspException(ex);
      }
      finally {
        if (out != null)
          jspContext.popBody();
      }
    }
  }

  // Rethrows any throwable, checked or not, without wrapping or declaring it.
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable error) throws T {
    // Through erasure the cast is unchecked, so the original throwable is thrown unchanged. The
    // RuntimeException return type only lets callers write throw so the branch ends.
    throw (T) error;
  }
}
