/*
 * Writes the HTML of a hidden, draggable day-phase report panel to the page writer, filling the
 * title and the OK caption from pooled JSTL message tags. setJspContext must run first, because it
 * builds the wrapper that doTag casts to a PageContext. doTag then takes a tag-handler pool from
 * the servlet config and writes the markup in document order. Its finally block syncs the wrapper
 * and releases the pool. The two helpers borrow handlers from that pool, so they work only inside
 * doTag.
 */
package app.jsp.overlay;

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
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.apache.jasper.runtime.JspContextWrapper;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.rt.fmt.MessageTag;
import org.glassfish.jsp.api.ResourceInjector;

public final class DayPhasesReportTag
        extends SimpleTagSupport
        implements JspSourceDependent {

    private JspContext jspContext;
    private Writer writer;
    private static Vector dependants;
    private static final JspFactory factory = JspFactory.getDefaultFactory();
    /**
     * Replaced at the start of each doTag and released in its finally block; null until the first
     * doTag runs.
     */
    private TagHandlerPool tagHandlerPool;
    private ResourceInjector resourceInjector;

    @Override
    public void setJspContext(JspContext pContext) {
        super.setJspContext(pContext);
        // Each call wraps the newly given context, so getJspContext and doTag always act on the
        // wrapper rather than the raw context.
        jspContext = new JspContextWrapper(pContext, null, null, null, null);
    }

    @Override
    public JspContext getJspContext() {
        return jspContext;
    }

    public Object getDependants() {
        return dependants;
    }


    private void initTagPool(ServletConfig pServletConfig) {
            tagHandlerPool = TagHandlerPool.getTagHandlerPool(pServletConfig);
    }

    public void releasePool() {
            tagHandlerPool.release();
    }

    public void doTag() {
        try {
            JspContext jspContext = getJspContext();

            // This cast works because getJspContext returns the JspContextWrapper, which is itself
            // a PageContext.
            PageContext out0 = (PageContext) jspContext;
            HttpServletRequest pRequest = (HttpServletRequest) out0.getRequest();
            HttpServletResponse pResponse = (HttpServletResponse) out0.getResponse();
            out0.getSession();
            out0.getServletContext();
            ServletConfig config = out0.getServletConfig();
            JspWriter out = jspContext.getOut();

            // This call sits before the inner try on purpose: that try's finally calls
            // releasePool, which needs the pool set here.
            initTagPool(config);

            try {
                out.write("<div style=\"z-index: 103; top: 157px; display:none;\" class=\"overlay-panel ui-draggable\" id=\"day-phases-report-panel\">");
                out.write("<div class=\"overlay-panel-header\">");
                out.write("<div class=\"overlay-panel-right\">");
                out.write("<div id=\"day-phases-report-close\" class=\"close-button pngtrans\">");
                // non-breaking space
                out.write(160);
                out.write("</div>");
                out.write("<h3 class=\"drag-panel\">");
                // The localized title lands between the h3 tags. The helper returns false when it
                // returns at all, so writing goes on; a skip arrives as a SkipPageException
                // instead.
                if ( phasesOverviewTitle( out0 ) ) return;
                out.write("</h3>");
                out.write("</div>");
                out.write("</div>");
                out.write("<div class=\"overlay-panel-body\">");
                out.write("<div class=\"overlay-panel-right\">");
                out.write("<p id=\"day-phases-report-comment\" />");
                out.write("<div class=\"bargraph-shell\">");
                out.write("<ul class=\"bargraph\" id=\"day-phases-report-list\" />");
                out.write("</div>");
                out.write("<div class=\"overlay-bottom-navigation\">");
                out.write("<button id=\"day-phases-report-ok\" class=\"default \" type=\"button\">");
                out.write("<div class=\"background-right\">");
                out.write("<div class=\"background-left\">");
                if ( okButton( out0 ) ) return;
                out.write("</div>");
                out.write("</div>");
                out.write("</button>");
                out.write("</div>");
                out.write("</div>");
                out.write("</div>");
                out.write("<div class=\"overlay-panel-footer\">");
                out.write("<div class=\"overlay-panel-right\">");
                out.write("<div class=\"overlay-scale-button\">");
                out.write(160);
                out.write("</div>");
                out.write("</div>");
                out.write("</div>");
                out.write("</div>");
            } catch( Throwable t) {
               // SkipPageException, IOException, IllegalStateException and JspException pass
               // through unchanged; any other throwable is wrapped in a new JspException.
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
                ((JspContextWrapper)getJspContext()).syncEndTagFile();
                // Runs on every exit from the inner try, after syncEndTagFile, including when a
                // helper throws SkipPageException.
                releasePool();
            }
        } catch (Throwable thrown) {
            // doTag declares no checked exceptions, so the exception from above is rethrown
            // through rethrowUnchecked without wrapping.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Borrows a MessageTag, makes it a top-level tag for the key dayReport.title.phasesOverview,
     * then runs its start and end. Under JSTL the message is written when the end tag runs. The
     * handler returns to the pool on both branches.
     */
    private boolean phasesOverviewTitle(PageContext out0) throws JspException {
        JspWriter out = out0.getOut();
        MessageTag phasesOverviewTitle = (MessageTag)tagHandlerPool.get(MessageTag.class);
        phasesOverviewTitle.setPageContext(out0);
        phasesOverviewTitle.setParent(null);
        phasesOverviewTitle.setKey("dayReport.title.phasesOverview");
        phasesOverviewTitle.doStartTag();
        if (phasesOverviewTitle.doEndTag() == MessageTag.SKIP_PAGE) {
            tagHandlerPool.reuse(phasesOverviewTitle);
            throw new SkipPageException();
        } else {
            tagHandlerPool.reuse(phasesOverviewTitle);
        }
        return false;
    }

    private boolean okButton(PageContext out0) throws JspException {
        JspWriter out = out0.getOut();
        MessageTag okButton = (MessageTag)tagHandlerPool.get(MessageTag.class);
        okButton.setPageContext(out0);
        okButton.setParent(null);
        okButton.setKey("common.command.ok");
        okButton.doStartTag();
        if (okButton.doEndTag() == MessageTag.SKIP_PAGE) {
            tagHandlerPool.reuse(okButton);
            throw new SkipPageException();
        } else {
            tagHandlerPool.reuse(okButton);
        }
        return false;
    }

    // Throws the given throwable without it having to be declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original throwable leaves unchecked; the return type only lets callers write throw.
        throw (T) thrown;
    }
}
