/*
 * Renders a register-user section as an expander holding a heading, an info button and a list with
 * the registration form. doTag copies the open and passwordEnabled attributes into the tag's page
 * scope when they are set. It then stores open or close in openString, with close when open is
 * false or found in no scope, and passes that value to an ExpanderTag whose body is an inner
 * fragment class. The fragment writes the markup and calls pooled JSTL message and if handlers
 * plus a RegisterTag; the three pools are created at the start of doTag and released in its
 * finally block.
 */
package app.login.tags;

import app.ui.tags.register.ExpanderTag;
import app.ui.tags.register.RegisterTag;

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
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.SimpleTag;
import javax.servlet.jsp.tagext.SimpleTagSupport;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagAdapter;

import org.apache.jasper.runtime.JspContextWrapper;
import org.apache.jasper.runtime.JspFragmentHelper;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.PageContextImpl;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.rt.core.IfTag;
import org.apache.taglibs.standard.tag.rt.core.SetTag;
import org.apache.taglibs.standard.tag.rt.fmt.MessageTag;
import org.glassfish.jsp.api.ResourceInjector;

/**
 * Takes two optional Boolean attributes, open and passwordEnabled, set through the setters before
 * doTag; a null attribute is not copied into page scope.
 */
@SuppressWarnings("unused")
public final class LoginRegisterUserTag extends SimpleTagSupport
        implements JspSourceDependent {

    private static final JspFactory factory = JspFactory.getDefaultFactory();
    /**
     * Tag file paths returned by getDependants; the three entries are added once in the static
     * block.
     */
    private static Vector dependants;
    static {
        dependants = new Vector(3);
        dependants.add("/WEB-INF/tags/component/sidebar.tagx");
        dependants.add("/WEB-INF/tags/component/register-user.tagx");
        dependants.add("/WEB-INF/tags/component/button.tagx");
    }

    /**
     * Wrapper created in setJspContext; page attributes set through it stay local to this tag, and
     * doTag needs it to be set first.
     */
    private JspContext wrappedContext;
    private Writer writer;
    private TagHandlerPool setTagPool;
    private TagHandlerPool ifTagPool;
    private TagHandlerPool messageTagPool;
    /**
     * When non-null, each directly created simple tag (ExpanderTag, RegisterTag) is passed to it
     * before use.
     */
    private ResourceInjector resourceInjector;

    @Override
    public void setJspContext(JspContext ctx) {
        super.setJspContext(ctx);
        // Page scope goes to the wrapper, while request, session and application scopes are shared
        // with the caller.
        wrappedContext = new JspContextWrapper(ctx, null, null, null, null);
    }

    public JspContext getJspContext() {
        return wrappedContext;
    }

    /**
     * Null when the attribute was not given; doTag then leaves the open page variable unset, and
     * ${!open} evaluates to true unless another scope holds open.
     */
    private Boolean open;

    public Boolean getOpen() {
        return open;
    }

    public void setOpen(Boolean open) {
        this.open = open;
    }

    /**
     * Null when not given; RegisterTag then gets whatever ${passwordEnabled} resolves to in the
     * shared scopes, or false when none holds it.
     */
    private Boolean passwordEnabled;

    public Boolean getPasswordEnabled() {
        return passwordEnabled;
    }

    public void setPasswordEnabled(Boolean passwordEnabled) {
        this.passwordEnabled = passwordEnabled;
    }

    public Object getDependants() {
        return dependants;
    }

    private void initTagPools(ServletConfig config) {
        setTagPool = TagHandlerPool.getTagHandlerPool(config);
        ifTagPool = TagHandlerPool.getTagHandlerPool(config);
        messageTagPool = TagHandlerPool.getTagHandlerPool(config);
    }

    public void releaseTagPools() {
        setTagPool.release();
        ifTagPool.release();
        messageTagPool.release();
    }

    public void doTag() {
        try {
            PageContext pageContext = (PageContext) wrappedContext;
            HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
            HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
            pageContext.getSession();
            pageContext.getServletContext();
            ServletConfig config = pageContext.getServletConfig();
            wrappedContext.getOut();

            initTagPools(config);

            // Copied into the wrapper's page scope so the EL below can read it; for open = TRUE,
            // ${!open} is false and openString stays open.
            if (getOpen() != null) {
                pageContext.setAttribute("open", getOpen());
            }

            if (getPasswordEnabled() != null) {
                pageContext.setAttribute("passwordEnabled", getPasswordEnabled());
            }

            try {
                // Order matters: openString is set to open first, overwritten with close when
                // ${!open} holds, and only then read by the expander.
                if (renderOpenSet(pageContext)) return;
                if (renderIfNotOpen(pageContext)) return;
                if (renderLoginExpander(pageContext)) return;

            } catch (Throwable t) {
                // SkipPageException, IOException, IllegalStateException and other JspExceptions
                // pass through unchanged; any other throwable is wrapped in a JspException.
                if (t instanceof SkipPageException)
                    throw (SkipPageException) t;
                if (t instanceof IOException)
                    throw (IOException) t;
                if (t instanceof IllegalStateException)
                    throw (IllegalStateException) t;
                if (t instanceof JspException)
                    throw (JspException) t;
                throw new JspException(t);
            } finally {
                ((JspContextWrapper) wrappedContext).syncEndTagFile();
                // Runs in the finally block, so the three pools are released even when a helper
                // throws.
                releaseTagPools();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Sets openString to open through a pooled JSTL SetTag; with no scope given, the value goes
     * into page scope, which here is the wrapper's.
     */
    private boolean renderOpenSet(PageContext pageContext) throws Throwable {
        pageContext.getOut();

        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setValue(new String("open"));
        setTag.setVar("openString");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            throw new SkipPageException();
        }
        setTagPool.reuse(setTag);

        return false;
    }

    /**
     * Runs its body once when ${!open} is true: for open = false, or no open in any scope,
     * openString becomes close; for open = true it stays open.
     */
    private boolean renderIfNotOpen(PageContext pageContext) throws Throwable {
        pageContext.getOut();

        IfTag ifTag = (IfTag) ifTagPool.get(IfTag.class);
        ifTag.setPageContext(pageContext);
        ifTag.setParent(null);
        ifTag.setTest((Boolean) PageContextImpl.evaluateExpression("${!open}", Boolean.class, (PageContext) getJspContext(), null));
        int startResult = ifTag.doStartTag();
        if (startResult != Tag.SKIP_BODY) {
            do {

                if (renderCloseSet(ifTag, pageContext)) return true;

            } while (ifTag.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
        }
        if (ifTag.doEndTag() == Tag.SKIP_PAGE) {
            ifTagPool.reuse(ifTag);
            throw new SkipPageException();
        }
        ifTagPool.reuse(ifTag);
        
        return false;
    }

    /**
     * Overwrites openString with close, using the if handler as classic parent.
     */
    private boolean renderCloseSet(JspTag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();

        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent((Tag) parent);
        setTag.setValue(new String("close"));
        setTag.setVar("openString");
        setTag.doStartTag();
        if (setTag.doEndTag() == Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            throw new SkipPageException();
        }
        setTagPool.reuse(setTag);

        return false;
    }

    /**
     * Configures a fresh ExpanderTag with a fixed set string, the current openString and the id
     * login-register-user-expander, then gives it the inner fragment as its body; the expander's
     * doTag controls when that body is invoked.
     */
    private boolean renderLoginExpander(PageContext pageContext) throws Throwable {
        pageContext.getOut();

        ExpanderTag expander = new ExpanderTag();
        if (resourceInjector != null) resourceInjector.inject(expander);
        expander.setJspContext(pageContext);
        expander.setSet("expander-set-auth default-disabled");
        expander.setOpen((String) PageContextImpl.evaluateExpression("${openString}", String.class, (PageContext) getJspContext(), null));
        expander.setId("login-register-user-expander");

        // Fragment class for the expander body; discriminator 0 selects renderBody, and parentTag
        // is the expander, used as parent by the handlers the body runs.
        class LoginRegisterUserBody extends JspFragmentHelper
        {
            private JspTag parentTag;
            private int[] pushBodyCount;

            public LoginRegisterUserBody( int discriminator, JspContext jspContext, JspTag parentTag, int[] pushBodyCount ) {
                super( discriminator, jspContext, parentTag );
                this.parentTag = parentTag;
                this.pushBodyCount = pushBodyCount;
            }

            /**
             * Writes the heading link with the add-user message, an info button with the info
             * label, and a list with the optional create-students item and the registration panel;
             * the helpers use _jspx_page_context, so their output goes to that context's current
             * writer, which invoke may have pushed.
             */
            public boolean renderBody(JspWriter out) throws Throwable {

                out.write("<h3>");
                out.write("<a>");

                if (renderAddUserMessage(parentTag, _jspx_page_context)) return true;

                out.write("</a>");
                out.write("</h3>");
                out.write("<button class=\"information-button pngtrans\" id=\"login-registerUser-info\">");
                out.write("<span>");

                if (renderInfoMessage(parentTag, _jspx_page_context)) return true;

                out.write("</span>");
                out.write("</button>");
                out.write("<ul>");

                if (renderCreateStudentsIf(parentTag, _jspx_page_context)) return true;

                out.write("<li>");

                if (renderPasswordPanel(parentTag, _jspx_page_context)) return true;

                out.write("</li>");
                out.write("</ul>");

                return false;
            }

            @Override
            public void invoke(Writer writer) throws JspException
            {
                // With a non-null writer, the output is captured by pushing a body onto the
                // context, and the finally block pops it even on failure so later output returns
                // to the previous writer; with null, output goes straight to the current writer.
                JspWriter out = null;
                if( writer != null )
                    out = this.jspContext.pushBody(writer);
                else
                    out = this.jspContext.getOut();
                try {
                    // Only discriminator 0 is handled; any other value writes nothing.
                    switch( this.discriminator )
                    {
                        case 0 :
                            renderBody(out);
                            break;
                    }
                }
                catch( Throwable t ) {
                    // SkipPageException passes through; every other throwable, JspException
                    // included, is wrapped in a new JspException.
                    if (t instanceof SkipPageException)
                        throw (SkipPageException) t;
                    throw new JspException(t);
                } finally {
                    if( writer != null ) {
                        this.jspContext.popBody();
                    }
                }
            }
        }
        // The fragment gets the page context and the expander as parent.
        expander.setJspBody(new LoginRegisterUserBody(0, pageContext, expander, null));

        expander.doTag();

        return false;
    }

    /**
     * Writes the localized text for key login.command.addUser through a pooled JSTL MessageTag;
     * the expander is a simple tag, so it is wrapped in a TagAdapter to serve as a classic parent.
     */
    private boolean renderAddUserMessage(JspTag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();

        MessageTag messageTag = (MessageTag) messageTagPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(new TagAdapter((SimpleTag) parent));
        messageTag.setKey("login.command.addUser");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == Tag.SKIP_PAGE) {
            messageTagPool.reuse(messageTag);
            throw new SkipPageException();
        }
        messageTagPool.reuse(messageTag);

        return false;
    }

    /**
     * Same pattern as renderAddUserMessage, for the key common.label.info shown inside the info
     * button.
     */
    private boolean renderInfoMessage(JspTag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();

        MessageTag messageTag = (MessageTag) messageTagPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(new TagAdapter((SimpleTag) parent));
        messageTag.setKey("common.label.info");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == Tag.SKIP_PAGE) {
            messageTagPool.reuse(messageTag);
            throw new SkipPageException();
        }
        messageTagPool.reuse(messageTag);

        return false;
    }

    /**
     * Writes an orange list item with the create-students explanation only when
     * loginExpandCreateStudent is true; a missing value coerces to false and the item is omitted.
     */
    private boolean renderCreateStudentsIf(JspTag parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();

        IfTag ifTag = (IfTag) ifTagPool.get(IfTag.class);
        ifTag.setPageContext(pageContext);
        ifTag.setParent(new TagAdapter((SimpleTag) parent));
        ifTag.setTest((Boolean) PageContextImpl.evaluateExpression("${loginExpandCreateStudent}", Boolean.class, (PageContext) getJspContext(), null));
        int startResult = ifTag.doStartTag();
        if (startResult != Tag.SKIP_BODY) {
            do {

                out.write("<li style=\"color: orange\">");

                if (renderCreateStudentsMessage(ifTag, pageContext)) return true;

                out.write("</li>");

            } while (ifTag.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
        }
        if (ifTag.doEndTag() == Tag.SKIP_PAGE) {
            ifTagPool.reuse(ifTag);
            throw new SkipPageException();
        }
        ifTagPool.reuse(ifTag);

        return false;
    }

    /**
     * The parent is the if handler itself, already a classic Tag, so no TagAdapter is needed.
     */
    private boolean renderCreateStudentsMessage(JspTag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();

        MessageTag messageTag = (MessageTag) messageTagPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent((Tag) parent);
        messageTag.setKey("login.message.createStudentsExplanation");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == Tag.SKIP_PAGE) {
            messageTagPool.reuse(messageTag);
            throw new SkipPageException();
        }
        messageTagPool.reuse(messageTag);

        return false;
    }

    /**
     * Creates a fresh RegisterTag with the expander as parent, the strings common.label.optional
     * and common.command.add, a cancel button, the element id login-register-user, and
     * passwordEnabled from EL, where no value in any scope yields false.
     */
    private boolean renderPasswordPanel(JspTag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();

        RegisterTag registerTag = new RegisterTag();
        if (resourceInjector != null) resourceInjector.inject(registerTag);
        registerTag.setJspContext(pageContext);
        registerTag.setParent(parent);
        registerTag.setOptionalText("common.label.optional");
        registerTag.setOkText("common.command.add");
        registerTag.setCancelButton(new Boolean(true));
        registerTag.setPasswordEnabled((Boolean) PageContextImpl.evaluateExpression("${passwordEnabled}", Boolean.class, (PageContext) getJspContext(), null));
        registerTag.setElementId("login-register-user");
        registerTag.doTag();

        return false;
    }

    // Rethrows any throwable without the compiler requiring it to be declared.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased cast does no check, so the throwable leaves unchanged even though doTag
        // declares nothing.
        throw (T) thrown;
    }
}
