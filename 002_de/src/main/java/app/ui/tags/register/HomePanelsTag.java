/*
 * Renders the home page's two learning panels as HTML: a localised heading, then two columns that
 * each hold a header, a body with a title, a hint, an empty select and a start button, and a
 * footer. doTag drives the whole flow. It fetches a message-tag pool, writes the fixed markup and
 * calls the three render helpers in the order the markup needs. In its finally block it syncs the
 * context wrapper and releases the pool. Both buttons use one fragment class, and its
 * discriminator picks which label gets written.
 */
package app.ui.tags.register;

import java.io.Writer;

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

import org.apache.jasper.runtime.JspContextWrapper;
import org.apache.jasper.runtime.JspFragmentHelper;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.rt.fmt.MessageTag;
import org.glassfish.jsp.api.ResourceInjector;

public final class HomePanelsTag
    extends SimpleTagSupport
    implements JspSourceDependent {

    private static final javax.servlet.jsp.JspFactory factory = JspFactory.getDefaultFactory();
    /**
     * Holds the one button tag file this handler depends on, so a capacity of 1 is enough.
     * getDependants reports it so the container can track that dependency.
     */
    private static final java.util.Vector dependants;

    static {
        java.util.Vector<String> out = new java.util.Vector<String>(1);
        out.add("/WEB-INF/tags/component/button.tagx");
        dependants = out;
    }

    private JspContext jspContext = null;
    private Writer bodyWriter = null;
    private TagHandlerPool messageTagPool = null;
    private ResourceInjector injector = null;

    private String infoType;

    public HomePanelsTag() {
    }

    @Override
    public void setJspContext(JspContext pc) {
        super.setJspContext(pc);
        // All later output and page attributes go through this wrapper rather than the caller's
        // context. That is why getJspContext returns it and doTag can cast it to PageContext.
        jspContext = new JspContextWrapper(pc, null, null, null, null);
    }

    public JspContext getJspContext() {
        return jspContext;
    }

    public String getInfoType() {
        return infoType;
    }

    public void setInfoType(String infoType) {
        this.infoType = infoType;
    }

    public Object getDependants() {
        return dependants;
    }

    /**
     * A fresh pool is fetched on every doTag call, and releasePools must follow in the same call.
     * releasePools dereferences this field, so calling it before initPools would fail on null.
     */
    private void initPools(ServletConfig config) {
        messageTagPool =
            TagHandlerPool.getTagHandlerPool(config);

    }

    public void releasePools() {
        messageTagPool.release();

    }

    @Override
    public void doTag()
        throws JspException, java.io.IOException {
        // The cast holds because setJspContext stored a JspContextWrapper, which is a PageContext.
        PageContext pageContext = (PageContext)jspContext;
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
        HttpSession session = pageContext.getSession();
        ServletContext application = pageContext.getServletContext();
        ServletConfig config = pageContext.getServletConfig();

        JspWriter out = jspContext.getOut();

        // This call sits before the try, so the finally block's releasePools always finds an
        // initialised pool.
        initPools(config);

        // Exposes infoType as a page variable of the wrapper only when it was supplied. A null
        // attribute is simply not stored.
        if (this.getInfoType() != null) {
            pageContext.setAttribute("infoType", this.getInfoType());
        }

        try {
            out.write("<div class=\"junior-panel\">");
            out.write("<h2>");
            // The fmt:message helper writes the heading text between the h2 tags. A true result
            // would end output here, but the helpers shown only return false or throw.
            if (renderHeading(pageContext)) return;
            out.write("</h2>");

            out.write("<div class=\"column\">");

            out.write("<div class=\"junior-panel-header\">");
            out.write("<div class=\"junior-panel-right\">");
            // Fills the otherwise empty header cell with a no-break space, surrounded by newlines
            // and tabs.
            out.write("\n\t\t\t\t\t\u00a0\n\t\t\t\t");
            out.write("</div>");
            out.write("</div>");

            out.write("<div class=\"junior-panel-body\">");
            out.write("<div class=\"junior-panel-right\">");
            out.write("<h3>");
            out.write("Fuer einen Test lernen");
            out.write("</h3>");
            out.write("<p>");
            out.write("Waehle aus dem Menue aus und starte die Abfrage");
            out.write("</p>");
            out.write("<select id=\"home-named-practice\">");
            // The select is closed right after a single no-break space, so it holds no options in
            // this markup. The start button rendered next follows the select instead of sitting
            // inside it.
            out.write('\u00A0');
            out.write("</select>");
            if (renderPracticeSelect(pageContext)) return;
            out.write("</div>");
            out.write("</div>");

            out.write("<div class=\"junior-panel-footer\">");
            out.write("<div class=\"junior-panel-right\">");
            out.write("\n\t\t\t\t\t\u00a0\n\t\t\t\t");
            out.write("</div>");
            out.write("</div>");
            out.write("</div>");

            // The second column repeats the first column's structure, but with a different title,
            // select id and button.
            out.write("<div class=\"column\">");

            out.write("<div class=\"junior-panel-header\">");
            out.write("<div class=\"junior-panel-right\">");
            out.write("\n\t\t\t\t\t\u00a0\n\t\t\t\t");
            out.write("</div>");
            out.write("</div>");

            out.write("<div class=\"junior-panel-body\">");
            out.write("<div class=\"junior-panel-right\">");
            out.write("<h3>");
            out.write("Fuer das Langzeitgedaechtnis lernen");
            out.write("</h3>");
            out.write("<p>");
            out.write("Waehle aus dem Menue aus und starte die Abfrage");
            out.write("</p>");
            out.write("<select id=\"home-subject-phase-due-items\">");
            out.write('\u00A0');
            out.write("</select>");
            if (renderSubjectSelect(pageContext)) return;
            out.write("</div>");
            out.write("</div>");

            out.write("<div class=\"junior-panel-footer\">");
            out.write("<div class=\"junior-panel-right\">");
            out.write("\n\t\t\t\t\t\u00a0\n\t\t\t\t");
            out.write("</div>");
            out.write("</div>");
            out.write("</div>");
            out.write("</div>");
        } catch( Throwable t ) {
            if( t instanceof SkipPageException)
                throw (SkipPageException) t;
            if( t instanceof java.io.IOException )
                throw (java.io.IOException) t;
            if( t instanceof IllegalStateException )
                throw (IllegalStateException) t;
            if( t instanceof JspException )
                throw (JspException) t;
            throw new JspException(t);
        } finally {
            ((org.apache.jasper.runtime.JspContextWrapper) this.jspContext).syncEndTagFile();
            releasePools();
        }
    }

    /**
     * Runs fmt:message for key home.heading.whatToLearn, which writes the localised text to the
     * current output. A SKIP_PAGE end result becomes a SkipPageException, which doTag rethrows
     * unchanged. The handler goes back to the pool on both paths.
     */
    private boolean renderHeading(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        // fmt:message
        MessageTag messageTag = (MessageTag) messageTagPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(null);
        messageTag.setKey("home.heading.whatToLearn");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            messageTagPool.reuse(messageTag);
            throw new SkipPageException();
        }
        messageTagPool.reuse(messageTag);
        return false;
    }

    /**
     * Builds a new ButtonTag for each call instead of taking one from a pool. It sets the button
     * to enabled, with CSS class mark-orange and element id home-named-practice-start. Its body is
     * a fragment with discriminator 0, whose label appears wherever the button invokes its body.
     */
    private boolean renderPracticeSelect(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        ButtonTag buttonTag = new ButtonTag();
        if (injector != null) injector.inject(buttonTag);
        buttonTag.setJspContext(pageContext);
        buttonTag.setEnableState("enable");
        buttonTag.setCssClass("mark-orange");
        buttonTag.setElementId("home-named-practice-start");
        buttonTag.setJspBody(new StartButtonBody(0, pageContext, buttonTag, null));
        buttonTag.doTag();
        return false;
    }

    /**
     * Works exactly like renderPracticeSelect, except for element id home-practice-start and
     * discriminator 1, which selects writePracticeLabel.
     */
    private boolean renderSubjectSelect(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        ButtonTag buttonTag = new ButtonTag();
        if (injector != null) injector.inject(buttonTag);
        buttonTag.setJspContext(pageContext);
        buttonTag.setEnableState("enable");
        buttonTag.setCssClass("mark-orange");
        buttonTag.setElementId("home-practice-start");
        buttonTag.setJspBody(new StartButtonBody(1, pageContext, buttonTag, null));
        buttonTag.doTag();
        return false;
    }

/**
 * Body fragment passed to both buttons. The discriminator given at construction decides which
 * label method invoke calls.
 */
private class StartButtonBody extends JspFragmentHelper
{

private JspTag parent;
private int[] pushBodyCount;


 public StartButtonBody( int discriminator, JspContext jspContext, JspTag parent, int[] pushBodyCount ) {
super( discriminator, jspContext, parent );
this.parent = parent;
this.pushBodyCount = pushBodyCount;
}
public boolean writeNamedPracticeLabel( JspWriter out )
throws Throwable
{
out.write("Starte Abfrage");
return false;
}

public boolean writePracticeLabel( JspWriter out )
throws Throwable
{
out.write("Starte Abfrage");
return false;
}

/**
 * With a non-null writer, the label is captured into that writer by pushing a body, which is
 * popped in finally so the page writer is restored even on error. With null, the label goes
 * straight to the current output. A discriminator other than 0 or 1 writes nothing.
 */
public void invoke( java.io.Writer writer )
throws JspException
{
JspWriter out = null;
if( writer != null ) {
out = this.jspContext.pushBody(writer);
} else {
out = this.jspContext.getOut();
}
try {
switch( this.discriminator ) {
case 0:
writeNamedPracticeLabel( out );
break;
case 1:
writePracticeLabel( out );
break;
}
}
catch( Throwable e ) {
// Skip signals pass through unchanged; every other failure is wrapped, so invoke only throws
// JspException.
if (e instanceof SkipPageException)
    throw (SkipPageException) e;
throw new JspException( e );
}
finally {
if( writer != null ) {
this.jspContext.popBody();
}
}
}
}
}
