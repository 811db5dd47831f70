/*
 * Renders the database-location section of the setup sidebar as a simple tag handler. doTag takes
 * a tag handler pool from the servlet config, then renderSidebar runs an ExpanderTag with id
 * "sidebar-database" whose body is a DatabaseFragment. When the expander invokes that body, the
 * fragment writes the heading, an info button, a label, a text field holding the database path and
 * a choose-path button. Four helpers each borrow a pooled MessageTag to print one localized
 * message. The pool lives for a single doTag call: it is created before rendering and released in
 * the finally block, so the fragment must run while doTag is still in progress.
 */
package app.view.tags;

import app.ui.tags.register.ExpanderTag;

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
import javax.servlet.jsp.tagext.SimpleTag;
import javax.servlet.jsp.tagext.SimpleTagSupport;
import javax.servlet.jsp.tagext.TagAdapter;

import org.apache.jasper.runtime.JspContextWrapper;
import org.apache.jasper.runtime.JspFragmentHelper;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.PageContextImpl;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.functions.Functions;
import org.apache.taglibs.standard.tag.rt.fmt.MessageTag;
import org.glassfish.jsp.api.ResourceInjector;

public final class SetupDatabaseSidebar
    extends SimpleTagSupport
    implements JspSourceDependent
{
    //
    // StaticDeclarations
    //

    private static final JspFactory factory = JspFactory.getDefaultFactory();
    /**
     * Tag file paths this handler depends on, returned by getDependants; the static block fills it
     * once with one entry.
     */
    private static Vector dependants;
    static {
      dependants = new Vector(1);
      dependants.add("/WEB-INF/tags/component/sidebar.tagx");
    }

    //
    // Fields
    //

    private JspContext wrappedContext;
    private Writer writer;
    /**
     * Shared by the four message helpers. It is set by initTagPool at the start of doTag and
     * released at its end, so the helpers can only borrow handlers in between.
     */
    private TagHandlerPool tagPool;
    /**
     * Optional injector; when non-null, each ExpanderTag created here is passed to it before any
     * attribute is set.
     */
    private ResourceInjector injector;

    //
    // JSP Tag Life-cycle
    //

    @Override
    public void setJspContext(JspContext context) {
      super.setJspContext(context);
      // The wrapper gives this tag its own page scope over the caller's context. The four nulls
      // pass no nested, at-begin or at-end variable lists and no alias map.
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

    private void initTagPool(ServletConfig config) {
      tagPool = TagHandlerPool.getTagHandlerPool(config);
    }

    public void releaseTagPool() {
      tagPool.release();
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

      initTagPool(config);

      // Failures are narrowed to what doTag may throw. SkipPageException, IOException,
      // IllegalStateException and JspException pass through unchanged; any other Throwable, such
      // as one from the expander or a message tag, is wrapped in a JspException.
      try {
        if (renderSidebar(pageContext)) {
          return;
        }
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
        // Runs on every exit path, after the wrapper syncs its end-of-tag state, so the pool is
        // released even when rendering throws.
        releaseTagPool();
      }
    }

    /**
     * Builds and runs the expander that frames the section. Every path returns false or throws,
     * and a SkipPageException raised by a message tag inside the body reaches doTag through
     * expander.doTag.
     */
    private boolean renderSidebar(PageContext context) throws Throwable {
      JspWriter out = context.getOut();

      boolean result = false;
      ExpanderTag expander = new ExpanderTag();
      ResourceInjector tagInjector = injector;
      if (tagInjector != null) {
        tagInjector.inject(expander);
      }
      expander.setJspContext(context);
      // The set name "expander-set-setup" is the same one SetupMigrateSidebar gives its expander.
      expander.setEnable("enable");
      expander.setSet("expander-set-setup");
      expander.setOpen("close");
      expander.setId("sidebar-database");
      // Discriminator 0 selects renderBody in the fragment's invoke. Passing the expander as
      // parent makes it the parent of every nested MessageTag; argIndices is null.
      expander.setJspBody(new DatabaseFragment(0, context, expander, null));
      expander.doTag();
      return result;
    }

    /**
     * Borrows a MessageTag, prints "setup.heading.database" and hands the tag back to the pool. If
     * doEndTag returns SKIP_PAGE, the handler is returned first and a SkipPageException stops all
     * further output; otherwise the result is false.
     */
    private boolean renderDatabaseHeading(JspTag parent, PageContext context) throws Throwable {
      JspWriter out = context.getOut();

      MessageTag message = (MessageTag) tagPool.get(MessageTag.class);
      message.setPageContext(context);
      // A classic tag needs a Tag as its parent, so the simple-tag parent is wrapped in a
      // TagAdapter; the cast requires that parent to be a SimpleTag, here the expander.
      message.setParent(new TagAdapter((SimpleTag) parent));
      message.setKey("setup.heading.database");
      message.doStartTag();
      if (message.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        tagPool.reuse(message);
        throw new SkipPageException();
      }
      tagPool.reuse(message);
      return false;
    }

    /**
     * Same borrow, print and return sequence, for the text inside the info button.
     */
    private boolean renderInfoLabel(JspTag parent, PageContext context) throws Throwable {
      JspWriter out = context.getOut();

      MessageTag message = (MessageTag) tagPool.get(MessageTag.class);
      message.setPageContext(context);
      message.setParent(new TagAdapter((SimpleTag) parent));
      message.setKey("common.label.info");
      message.doStartTag();
      if (message.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        tagPool.reuse(message);
        throw new SkipPageException();
      }
      tagPool.reuse(message);
      return false;
    }

    private boolean renderPathInstruction(JspTag parent, PageContext context) throws Throwable {
      JspWriter out = context.getOut();

      MessageTag message = (MessageTag) tagPool.get(MessageTag.class);
      message.setPageContext(context);
      message.setParent(new TagAdapter((SimpleTag) parent));
      message.setKey("setup.instruction.chooseDatbasePath");
      message.doStartTag();
      if (message.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        tagPool.reuse(message);
        throw new SkipPageException();
      }
      tagPool.reuse(message);
      return false;
    }

    private boolean renderChoosePathCommand(JspTag parent, PageContext context) throws Throwable {
      JspWriter out = context.getOut();

      MessageTag message = (MessageTag) tagPool.get(MessageTag.class);
      message.setPageContext(context);
      message.setParent(new TagAdapter((SimpleTag) parent));
      message.setKey("setup.command.chooseDatabasePath");
      message.doStartTag();
      if (message.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        tagPool.reuse(message);
        throw new SkipPageException();
      }
      tagPool.reuse(message);
      return false;
    }

    /**
     * The body handed to the expander. As an inner class it calls the outer helpers and their
     * shared pool directly, so it only works while the outer doTag holds that pool.
     */
    private class DatabaseFragment
        extends JspFragmentHelper
    {
      //
      // Fields
      //

      private JspTag parentTag;
      private int[] argIndices;

      //
      // Constructor
      //

      public DatabaseFragment(
          int discriminator,
          javax.servlet.jsp.JspContext jspContext,
          javax.servlet.jsp.tagext.JspTag parentTag,
          int[] argIndices)
      {
        super(discriminator, jspContext, parentTag);
        this.parentTag = parentTag;
        this.argIndices = argIndices;
      }

      //
      // fragment method
      //

      public boolean renderBody(javax.servlet.jsp.JspWriter out) throws Throwable {
        // Writes the markup in document order and inserts each localized text in place. A true
        // result would abandon the rest, but the helpers only return false or throw.
        out.write("<h3>");
        out.write("<a>");
        if (renderDatabaseHeading(parentTag, _jspx_page_context)) {
          return true;
        }
        out.write("</a>");
        out.write("</h3>");
        out.write("<button class=\"information-button pngtrans\" id=\"setup-database-info\">");
        out.write("<span>");
        if (renderInfoLabel(parentTag, _jspx_page_context)) {
          return true;
        }
        out.write("</span>");
        out.write("</button>");
        out.write("<fieldset>");
        out.write("<ul style=\"margin-top: 0.5em;\" class=\"clearfix\">");
        out.write("<li class=\"column-width-100p\">");
        out.write("<label for=\"database-current-path\">");
        if (renderPathInstruction(parentTag, _jspx_page_context)) {
          return true;
        }
        out.write("</label>");
        out.write("</li>");
        out.write("<li class=\"column-width-55p\">");
        // ${databasePath} is read as a String; a missing attribute is coerced to an empty string.
        // escapeXml turns a double quote into an entity, so a"b is written as a&#034;b and cannot
        // end the value attribute early.
        out.write("<input value=\"" + Functions.escapeXml((String) PageContextImpl.evaluateExpression("${databasePath}", String.class, (PageContext) getJspContext(), null)) + "\" class=\"textfield\" id=\"database-current-path\" type=\"text\" />");
        out.write("</li>");
        out.write("<li style=\"padding-left: 5px\" class=\"column-width-35p\">");
        out.write("<button class=\"default\" id=\"choose-database-path-command\">");
        if (renderChoosePathCommand(parentTag, _jspx_page_context)) {
          return true;
        }
        out.write("</button>");
        out.write("</li>");
        out.write("</ul>");
        out.write("</fieldset>");
        return false;
      }

      //
      // JspFragment (method)
      //

      @Override
      public void invoke(java.io.Writer w) throws JspException {
        javax.servlet.jsp.JspWriter out = null;
        if (w != null) {
          // With a non-null writer, a body writer is pushed so output goes there; with null,
          // output goes to the context's current writer.
          out = jspContext.pushBody(w);
        } else {
          out = jspContext.getOut();
        }

        try {
          switch (discriminator) {
          case 0: 
            renderBody(out);
            break;
          }
        } catch (Throwable t) {
          // SkipPageException keeps its type so the page stops. Every other failure becomes a
          // JspException, the only checked exception invoke declares.
          if (t instanceof SkipPageException) {
            throw (SkipPageException) t;
          } else {
            throw new JspException(t);
          }
        } finally {
          if (w != null) {
            // Pops only when a body was pushed, keeping the writer stack balanced even if
            // rendering threw.
            jspContext.popBody();
          }
        }
      }
    }
}
