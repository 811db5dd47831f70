/*
 * Renders the migration section of the setup sidebar as a simple tag handler, with the same
 * structure as the database section. doTag fetches a tag handler pool, then renderExpander runs an
 * ExpanderTag in the "expander-set-setup" set without an id. Its MigrateFragment body writes a
 * heading, an info button, a location label, a file input, a text field with a browse button, and
 * a migrate button. Five helpers each borrow a MessageTag from the shared pool to print one
 * localized text. They therefore work only between initTagPool and the release in doTag's finally
 * block.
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

public final class SetupMigrateSidebar
    extends SimpleTagSupport
    implements JspSourceDependent
{
    //
    // StaticDeclarations
    //

    private static final JspFactory factory = JspFactory.getDefaultFactory();
    /**
     * Single tag file path reported by getDependants, filled once when the class loads.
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
     * Created at the start of each doTag and released in its finally block; all five message
     * helpers borrow from it and must hand back what they take.
     */
    private TagHandlerPool tagPool;
    /**
     * When non-null, receives each ExpanderTag before configuration; when null, the expander is
     * used as created.
     */
    private ResourceInjector injector;

    //
    // JSP Tag Life-cycle
    //

    @Override
    public void setJspContext(JspContext context) {
      super.setJspContext(context);
      // Each call replaces the wrapper, so the context in effect for a run is the one set last
      // before doTag.
      wrappedContext = new JspContextWrapper(context, null, null, null, null);
    }

    /**
     * doTag reads this wrapper, not the context passed in, and casts it to PageContext.
     */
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

      // Any Throwable from the expander or message tags is narrowed to the exception types doTag
      // declares or may throw unchecked; anything else becomes a JspException carrying the
      // original as its cause.
      try {
        if (renderExpander(pageContext)) {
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
        // Called on every exit, including SkipPageException, so the pool is released whether
        // rendering completed or was cut short.
        releaseTagPool();
      }
    }

    /**
     * Sets no id, unlike the database section's expander. The set name matches that section's set,
     * and the body is a MigrateFragment with discriminator 0 and this expander as parent. Always
     * returns false unless it throws.
     */
    private boolean renderExpander(PageContext context) throws Throwable {
      JspWriter out = context.getOut();

      boolean result = false;
      ExpanderTag expander = new ExpanderTag();
      ResourceInjector tagInjector = injector;
      if (tagInjector != null) {
        tagInjector.inject(expander);
      }
      expander.setJspContext(context);
      expander.setEnable("enable");
      expander.setSet("expander-set-setup");
      expander.setOpen("close");
      expander.setJspBody(new MigrateFragment(0, context, expander, null));
      expander.doTag();
      return result;
    }

    /**
     * Prints "import.instruction.migrateFromV1" as the section heading. SKIP_PAGE from doEndTag
     * hands the handler back and throws SkipPageException; otherwise the result is false.
     */
    private boolean renderMigrateInstruction(JspTag parent, PageContext context) throws Throwable {
      JspWriter out = context.getOut();

      MessageTag message = (MessageTag) tagPool.get(MessageTag.class);
      message.setPageContext(context);
      // The classic MessageTag gets the simple-tag parent through a TagAdapter, so the passed
      // parent must be a SimpleTag.
      message.setParent(new TagAdapter((SimpleTag) parent));
      message.setKey("import.instruction.migrateFromV1");
      message.doStartTag();
      if (message.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        // Returned to the pool before throwing, so the handler is not lost when the page is
        // skipped.
        tagPool.reuse(message);
        throw new SkipPageException();
      }
      tagPool.reuse(message);
      return false;
    }

    /**
     * Same sequence as the heading, for the info button's text.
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

    /**
     * Same sequence for the label whose for attribute points at "migrate-file".
     */
    private boolean renderLocationLabel(JspTag parent, PageContext context) throws Throwable {
      JspWriter out = context.getOut();

      MessageTag message = (MessageTag) tagPool.get(MessageTag.class);
      message.setPageContext(context);
      message.setParent(new TagAdapter((SimpleTag) parent));
      message.setKey("import.label.location");
      message.doStartTag();
      if (message.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        tagPool.reuse(message);
        throw new SkipPageException();
      }
      tagPool.reuse(message);
      return false;
    }

    /**
     * Caption for the browse button inside the fakefile block.
     */
    private boolean renderBrowseCommand(JspTag parent, PageContext context) throws Throwable {
      JspWriter out = context.getOut();

      MessageTag message = (MessageTag) tagPool.get(MessageTag.class);
      message.setPageContext(context);
      message.setParent(new TagAdapter((SimpleTag) parent));
      message.setKey("common.command.browse");
      message.doStartTag();
      if (message.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        tagPool.reuse(message);
        throw new SkipPageException();
      }
      tagPool.reuse(message);
      return false;
    }

    /**
     * Caption for the button with id "migrate-from-1.x".
     */
    private boolean renderMigrateCommand(JspTag parent, PageContext context) throws Throwable {
      JspWriter out = context.getOut();

      MessageTag message = (MessageTag) tagPool.get(MessageTag.class);
      message.setPageContext(context);
      message.setParent(new TagAdapter((SimpleTag) parent));
      message.setKey("import.command.migrate");
      message.doStartTag();
      if (message.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        tagPool.reuse(message);
        throw new SkipPageException();
      }
      tagPool.reuse(message);
      return false;
    }

    /**
     * Body handed to the expander. It uses the outer class's helpers and pool, so it must be
     * invoked during the outer doTag.
     */
    private class MigrateFragment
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

      public MigrateFragment(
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
        // Writes the markup in document order around the five message helpers. Since the helpers
        // only return false or throw, the early returns are not taken and output either completes
        // or stops with an exception.
        out.write("<h3>");
        out.write("<a>");
        if (renderMigrateInstruction(parentTag, _jspx_page_context)) {
          return true;
        }
        out.write("</a>");
        out.write("</h3>");
        out.write("<button class=\"information-button pngtrans\" id=\"setup-migration-info\">");
        out.write("<span>");
        if (renderInfoLabel(parentTag, _jspx_page_context)) {
          return true;
        }
        out.write("</span>");
        out.write("</button>");
        out.write("<fieldset>");
        out.write("<ul style=\"margin-top: 0.5em;\" class=\"clearfix\">");
        out.write("<li class=\"column-width-100p\">");
        out.write("<label for=\"migrate-file\">");
        if (renderLocationLabel(parentTag, _jspx_page_context)) {
          return true;
        }
        out.write("</label>");
        out.write("</li>");
        out.write("<li class=\"upload-list-item\">");
        // The file input's value attribute carries ${databasePath}, read as a String (empty when
        // absent) and escaped with escapeXml so quotes and angle brackets become entities.
        out.write("<input value=\"" + Functions.escapeXml((String) PageContextImpl.evaluateExpression("${databasePath}", String.class, (PageContext) getJspContext(), null)) + "\" class=\"textfield file-select\" size=\"61\" id=\"migrate-path-file\" type=\"file\" />");
        out.write("<div class=\"fakefile\">");
        out.write("<div style=\"margin-right: 5px\" class=\"column-width-65p\">");
        // A plain text field and a browse button sit beside the file input in the fakefile block;
        // the markup itself does not connect them.
        out.write("<input class=\"textfield\" id=\"migrate-path-input\" type=\"text\" />");
        out.write("</div>");
        out.write("<div class=\"column-width-20p\">");
        out.write("<button class=\"default\" id=\"migrate-path-command\">");
        if (renderBrowseCommand(parentTag, _jspx_page_context)) {
          return true;
        }
        out.write("</button>");
        out.write("</div>");
        out.write("<div class=\"right\">");
        out.write("<button class=\"default\" id=\"migrate-from-1.x\">");
        if (renderMigrateCommand(parentTag, _jspx_page_context)) {
          return true;
        }
        out.write("</button>");
        out.write("</div>");
        out.write("</div>");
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
          // A given writer gets a pushed body writer, so the expander can capture the fragment's
          // output; null writes to the current out.
          out = jspContext.pushBody(w);
        } else {
          out = jspContext.getOut();
        }

        try {
          // Only discriminator 0 is handled; other values produce no output and no error.
          switch (discriminator) {
          case 0: 
            renderBody(out);
            break;
          }
        } catch (Throwable t) {
          // A SkipPageException is rethrown as is so the whole page stops; everything else is
          // wrapped, because invoke declares only JspException.
          if (t instanceof SkipPageException) {
            throw (SkipPageException) t;
          } else {
            throw new JspException(t);
          }
        } finally {
          if (w != null) {
            // Undoes the push only when one happened, so the writer stack stays balanced on both
            // normal and failing paths.
            jspContext.popBody();
          }
        }
      }
    }
}
