/*
 * Renders the setup screen as a two-column layout. The first column holds a welcome heading and
 * then, in order, a registration component, the database sidebar, an optional backup-restore
 * component and an optional migrate sidebar. doTag sets up two handler pools, one for MessageTag
 * and one for IfTag, writes the layout markup around the helper calls, and releases both pools in
 * its finally block. Each child component is a new handler run against this tag's wrapped context.
 * The two optional components sit inside IfTags whose tests come from the EL variables
 * backupRestoreAllEnabled and isCompendio.
 */
package app.view.tags;

import java.io.IOException;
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
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.apache.jasper.runtime.JspContextWrapper;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.PageContextImpl;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.rt.core.IfTag;
import org.apache.taglibs.standard.tag.rt.fmt.MessageTag;
import org.glassfish.jsp.api.ResourceInjector;

public final class SetupScreen
    extends SimpleTagSupport
    implements JspSourceDependent
{
    //
    // StaticDeclarations
    //

    private static final JspFactory factory = JspFactory.getDefaultFactory();
    /**
     * Seven tag file paths, filled once at class load and returned by getDependants.
     */
    private static Vector dependants;
    static {
      dependants = new Vector(7);
      dependants.add("/WEB-INF/tags/screen/setup/signup.tagx");
      dependants.add("/WEB-INF/tags/component/sidebar.tagx");
      dependants.add("/WEB-INF/tags/component/register-user.tagx");
      dependants.add("/WEB-INF/tags/component/button.tagx");
      dependants.add("/WEB-INF/tags/screen/setup/database.tagx");
      dependants.add("/WEB-INF/tags/screen/setup/restore.tagx");
      dependants.add("/WEB-INF/tags/screen/setup/migrate.tagx");
    }

    //
    // Fields
    //

    private JspContext wrappedContext;
    private Writer writer;
    private TagHandlerPool tagPool;
    /**
     * Holds the IfTag handlers; it is created and released together with tagPool.
     */
    private TagHandlerPool ifTagPool;
    private ResourceInjector injector;

    //
    // JSP Tag Life-cycle
    //

    @Override
    public void setJspContext(JspContext context) {
      super.setJspContext(context);
      wrappedContext = new JspContextWrapper(context, null, null, null, null);
    }

    public JspContext getJspContext() {
      return wrappedContext;
    }

    //
    // JspSourceDependent implementation
    //

    public Object getDependants() {
      return dependants;
    }

    //
    // TagHelper fragments
    //

    private void initTagPools(ServletConfig config) {
      tagPool = TagHandlerPool.getTagHandlerPool(config);
      // Both pools are obtained from the same servlet config. Each renderer borrows from the pool
      // for its handler type and returns to it.
      ifTagPool = TagHandlerPool.getTagHandlerPool(config);
    }

    public void releaseTagPools() {
      tagPool.release();
      ifTagPool.release();
    }

    //
    // doTag()
    //

    public void doTag() throws JspException, IOException {
      //
      // putting helper vars into local variables
      //

      PageContext pageContext = (PageContext)wrappedContext;

      HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
      HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
      pageContext.getSession();
      pageContext.getServletContext();
      ServletConfig config = pageContext.getServletConfig();
      JspWriter out = wrappedContext.getOut();

      //
      // start of JSP
      //

      initTagPools(config);

      // Layout markup and child output share one writer in sequence, so each child component's
      // output lands inside the open column-scroll-panel div.
      try {
        out.write("<div id=\"screen-login\">");
        out.write("<div class=\"content-container pngtrans\">");
        out.write("<div class=\"content-column-0\">");
        out.write("<h2>");
        if (renderWelcome(pageContext)) {
          return;
        }
        out.write("</h2>");
        out.write("<div class=\"column-container\">");
        out.write("<div class=\"column-scroll-panel\">");
        if (renderRegisterUser(pageContext)) {
          return;
        }
        if (renderSidebar(pageContext)) {
          return;
        }
        if (renderBackupRestoreCheck(pageContext)) {
          return;
        }
        if (renderMigrateCheck(pageContext)) {
          return;
        }
        out.write("</div>");
        out.write("</div>");
        out.write("</div>");
        out.write("<div class=\"content-column-2\">");
        out.write("<div class=\"column-container\">");
        out.write("<div class=\"column-scroll-panel\">");
        // non-breaking space
        out.write(160);
        // Closes the second column's panel and container, then the content container and the
        // screen div opened at the top.
        out.write("</div>");
        out.write("</div>");
        out.write("</div>");
        out.write("</div>");
        out.write("</div>");
      } catch (Throwable throwable) {
        if (throwable instanceof SkipPageException) {
          throw (SkipPageException) throwable;
        } else if (throwable instanceof IOException) {
          throw (IOException) throwable;
        } else if (throwable instanceof IllegalStateException) {
          throw (IllegalStateException) throwable;
        } else if (throwable instanceof JspException) {
          throw (JspException) throwable;
        }
        throw new JspException(throwable);
      } finally {
        ((JspContextWrapper) wrappedContext).syncEndTagFile();
        // Runs after syncEndTagFile on every exit, including a SkipPageException thrown from a
        // nested conditional, so both pools are always released.
        releaseTagPools();
      }
    }

    /**
     * Top-level message with a null parent, since it sits directly in this tag's body. SKIP_PAGE
     * from doEndTag returns the handler and throws SkipPageException.
     */
    private boolean renderWelcome(PageContext context) throws Throwable {
      JspWriter out = context.getOut();

      MessageTag message = (MessageTag) tagPool.get(MessageTag.class);
      message.setPageContext(context);
      message.setParent(null);
      message.setKey("common.heading.welcome");
      message.doStartTag();
      if (message.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        tagPool.reuse(message);
        throw new SkipPageException();
      }
      tagPool.reuse(message);
      return false;
    }

    /**
     * Creates a new handler of that class with no parent and no attributes, optionally injects it,
     * and runs it against this tag's context; always returns false unless it throws.
     */
    private boolean renderRegisterUser(PageContext context) throws Throwable {
      JspWriter out = context.getOut();

      boolean result = false;
      org.app.tags.setup.SetupScreenTag registerUser = new org.app.tags.setup.SetupScreenTag();
      ResourceInjector tagInjector = injector;
      if (tagInjector != null) {
        tagInjector.inject(registerUser);
      }
      registerUser.setJspContext(context);
      registerUser.doTag();
      return result;
    }

    /**
     * The child receives this tag's wrapped context, wraps it again for its own page scope, and
     * sets up and releases its own tagPool field within its doTag.
     */
    private boolean renderSidebar(PageContext context) throws Throwable {
      JspWriter out = context.getOut();

      boolean result = false;
      SetupDatabaseSidebar sidebar = new SetupDatabaseSidebar();
      ResourceInjector tagInjector = injector;
      if (tagInjector != null) {
        tagInjector.inject(sidebar);
      }
      sidebar.setJspContext(context);
      sidebar.doTag();
      return result;
    }

    /**
     * Example: backupRestoreAllEnabled true makes doStartTag include the body, so the restore
     * component renders once. false or missing makes it return SKIP_BODY and nothing renders.
     * doEndTag then follows the same SKIP_PAGE handling as the message helpers.
     */
    private boolean renderBackupRestoreCheck(PageContext context) throws Throwable {
      JspWriter out = context.getOut();

      IfTag ifTag = (IfTag) ifTagPool.get(IfTag.class);
      ifTag.setPageContext(context);
      ifTag.setParent(null);
      // EL coerces a missing attribute to false, so unboxing here does not meet a null.
      ifTag.setTest(((Boolean) PageContextImpl.evaluateExpression("${backupRestoreAllEnabled}", Boolean.class, (PageContext) getJspContext(), null)).booleanValue());
      if (ifTag.doStartTag() != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        do {
          if (renderBackupRestore(ifTag, context)) {
            return true;
          }
        } while (ifTag.doAfterBody() == javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN);
      }
      if (ifTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        ifTagPool.reuse(ifTag);
        throw new SkipPageException();
      }
      ifTagPool.reuse(ifTag);
      return false;
    }

    /**
     * The restore component gets the IfTag as its parent link, so the parent chain reflects its
     * place in the conditional.
     */
    private boolean renderBackupRestore(JspTag parent, PageContext context) throws Throwable {
      JspWriter out = context.getOut();

      boolean result = false;
      RestoreBackupTag restoreBackup = new RestoreBackupTag();
      ResourceInjector tagInjector = injector;
      if (tagInjector != null) {
        tagInjector.inject(restoreBackup);
      }
      restoreBackup.setJspContext(context);
      restoreBackup.setParent(parent);
      restoreBackup.doTag();
      return result;
    }

    /**
     * Example: with isCompendio unset, EL treats null as false and !false is true, so the migrate
     * sidebar shows. Only when isCompendio is true is it left out.
     */
    private boolean renderMigrateCheck(PageContext context) throws Throwable {
      JspWriter out = context.getOut();

      IfTag ifTag = (IfTag) ifTagPool.get(IfTag.class);
      ifTag.setPageContext(context);
      ifTag.setParent(null);
      ifTag.setTest(((Boolean) PageContextImpl.evaluateExpression("${!isCompendio}", Boolean.class, (PageContext) getJspContext(), null)).booleanValue());
      if (ifTag.doStartTag() != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        do {
          if (renderMigrate(ifTag, context)) {
            return true;
          }
        } while (ifTag.doAfterBody() == javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN);
      }
      if (ifTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        ifTagPool.reuse(ifTag);
        throw new SkipPageException();
      }
      ifTagPool.reuse(ifTag);
      return false;
    }

    /**
     * Runs a new SetupMigrateSidebar with the IfTag as parent; that sidebar acquires and releases
     * its own pool within its doTag.
     */
    private boolean renderMigrate(JspTag parent, PageContext context) throws Throwable {
      JspWriter out = context.getOut();

      boolean result = false;
      SetupMigrateSidebar migrateSidebar = new SetupMigrateSidebar();
      ResourceInjector tagInjector = injector;
      if (tagInjector != null) {
        tagInjector.inject(migrateSidebar);
      }
      migrateSidebar.setJspContext(context);
      migrateSidebar.setParent(parent);
      migrateSidebar.doTag();
      return result;
    }
}
