/*
 * Writes the HTML of a hidden migration-assistant panel to the page writer. The panel holds a
 * title, an info button, an instruction, a labelled file input prefilled from the EL variable
 * databasePath, and OK and Cancel buttons. setJspContext wraps the context it is given. doTag
 * casts that wrapper to a PageContext, takes a tag-handler pool from the servlet config and writes
 * the markup in order, calling one helper for each localized string. Each helper borrows a JSTL
 * MessageTag from the shared pool and returns it. The finally block syncs the wrapper and releases
 * the pool, and any failure leaves doTag unchecked.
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
import org.apache.jasper.runtime.PageContextImpl;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.rt.fmt.MessageTag;
import org.glassfish.jsp.api.ResourceInjector;

public final class MigrationPanelTag
        extends SimpleTagSupport
        implements JspSourceDependent {

    private JspContext jspContext;
    private Writer writer;
    private static Vector dependants;
    private static final JspFactory factory = JspFactory.getDefaultFactory();
    /**
     * Set by initTagPool at the start of every doTag and released in its finally block; all six
     * helpers read it, so they must run only in between.
     */
    private TagHandlerPool tagHandlerPool;
    private ResourceInjector resourceInjector;

    @Override
    public void setJspContext(JspContext pContext) {
        super.setJspContext(pContext);
        // A new wrapper is made on each call, and getJspContext returns it in place of the raw
        // context.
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

            // Valid because the wrapper returned by getJspContext is a PageContext; the helpers
            // and the EL evaluation below all use it.
            PageContext out0 = (PageContext) jspContext;
            HttpServletRequest pRequest = (HttpServletRequest) out0.getRequest();
            HttpServletResponse pResponse = (HttpServletResponse) out0.getResponse();
            out0.getSession();
            out0.getServletContext();
            ServletConfig config = out0.getServletConfig();
            JspWriter out = jspContext.getOut();

            // This must come before the inner try, whose finally calls releasePool and would hit a
            // null pool otherwise.
            initTagPool(config);

            try {
                out.write("<div style=\"display: none;\" class=\"overlay-panel\" id=\"migrate-panel\">");
                out.write("<div class=\"overlay-panel-header\">");
                out.write("<div class=\"overlay-panel-right\">");
                out.write("<div id=\"migrate-close\" class=\"close-button pngtrans\">");
                // non-breaking space
                out.write(160);
                out.write("</div>");
                out.write("<h3 class=\"drag-panel\">");
                // Each helper writes its message in place and returns false when it returns, so
                // writing goes on; a SKIP_PAGE result comes back as a SkipPageException instead.
                if ( migrationAssistantTitle( out0 ) ) return;
                out.write("</h3>");
                out.write("</div>");
                out.write("</div>");
                out.write("<div class=\"overlay-panel-body\">");
                out.write("<div class=\"overlay-panel-right\">");
                out.write("<div class=\"overlay-content overlay-formular\">");
                out.write("<fieldset>");
                out.write("<button class=\"information-button pngtrans\" id=\"impord-migrate-info\">");
                out.write("<span>");
                // The info text goes inside a span within the information button; the instruction
                // and the location label follow in list items of 95, 20 and 70 percent width.
                if ( infoLabel( out0 ) ) return;
                out.write("</span>");
                out.write("</button>");
                out.write("<ul>");
                out.write("<li class=\"column-width-95p\">");
                if ( importInstruction( out0 ) ) return;
                out.write("</li>");
                out.write("<li class=\"column-width-20p\">");
                out.write("<label>");
                if ( locationLabel( out0 ) ) return;
                out.write("</label>");
                out.write("</li>");
                out.write("<li class=\"column-width-70p\">");
                // Looks up databasePath in the scopes reachable from the page context and coerces
                // it to a String, so a missing attribute gives an empty string. The result is
                // joined between the quotes of the value attribute as it stands.
                out.write("<input value=\"" + (String) PageContextImpl.evaluateExpression( "${databasePath}", String.class, (PageContext)getJspContext(), null ) + "\" class=\"textfield\" id=\"migrate-path-file\" type=\"file\" />");
                out.write("</li>");
                out.write("</ul>");
                out.write("</fieldset>");
                out.write("</div>");
                out.write("<div class=\"overlay-bottom-navigation\">");
                out.write("<button class=\"default\" id=\"migrate-ok\">");
                // The OK and Cancel captions sit directly inside their buttons, with no background
                // divs around them.
                if ( okButton( out0 ) ) return;
                out.write("</button>");
                out.write("<button class=\"default\" id=\"migrate-cancel\">");
                if ( cancelButton( out0 ) ) return;
                out.write("</button>");
                out.write("</div>");
                out.write("</div>");
                out.write("</div>");
                out.write("<div class=\"overlay-panel-footer\">");
                out.write("<div class=\"overlay-panel-right\">");
                out.write("<div class=\"overlay-scale-button\">");
                // Writes the single character 160, the same non-breaking space used in the close
                // button.
                out.write(160);
                out.write("</div>");
                out.write("</div>");
                out.write("</div>");
                out.write("</div>");
            } catch( Throwable t) {
               // SkipPageException, IOException, IllegalStateException and JspException pass
               // through as they are; anything else ends up wrapped in a JspException.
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
                // Runs after syncEndTagFile on every exit from the inner try, including a
                // SkipPageException from a helper, so the pool is released once for each doTag.
                releasePool();
            }
        } catch (Throwable thrown) {
            // doTag declares no checked exceptions, so whatever came out above is rethrown through
            // rethrowUnchecked without being wrapped.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Borrows a MessageTag, sets the page context, no parent and the key
     * importSettings.command.migrationAssistantFromV1x, then runs its start and end. Under JSTL,
     * the end tag writes the looked-up message to the page output. The handler goes back to the
     * pool before the SkipPageException is thrown and also on the normal path.
     */
    private boolean migrationAssistantTitle(PageContext out0) throws JspException {
        JspWriter out = out0.getOut();
        MessageTag migrationAssistantTitle = (MessageTag)tagHandlerPool.get(MessageTag.class);
        migrationAssistantTitle.setPageContext(out0);
        migrationAssistantTitle.setParent(null);
        migrationAssistantTitle.setKey("importSettings.command.migrationAssistantFromV1x");
        migrationAssistantTitle.doStartTag();
        if (migrationAssistantTitle.doEndTag() == MessageTag.SKIP_PAGE) {
            tagHandlerPool.reuse(migrationAssistantTitle);
            throw new SkipPageException();
        } else {
            tagHandlerPool.reuse(migrationAssistantTitle);
        }
        return false;
    }

    /**
     * Same steps as migrationAssistantTitle, but with the key common.label.info.
     */
    private boolean infoLabel(PageContext out0) throws JspException {
        JspWriter out = out0.getOut();
        MessageTag infoLabel = (MessageTag)tagHandlerPool.get(MessageTag.class);
        infoLabel.setPageContext(out0);
        infoLabel.setParent(null);
        infoLabel.setKey("common.label.info");
        infoLabel.doStartTag();
        if (infoLabel.doEndTag() == MessageTag.SKIP_PAGE) {
            tagHandlerPool.reuse(infoLabel);
            throw new SkipPageException();
        } else {
            tagHandlerPool.reuse(infoLabel);
        }
        return false;
    }

    /**
     * Same steps, with the key importSettings.instruction.importData; its output fills the widest
     * list item.
     */
    private boolean importInstruction(PageContext out0) throws JspException {
        JspWriter out = out0.getOut();
        MessageTag importInstruction = (MessageTag)tagHandlerPool.get(MessageTag.class);
        importInstruction.setPageContext(out0);
        importInstruction.setParent(null);
        importInstruction.setKey("importSettings.instruction.importData");
        importInstruction.doStartTag();
        if (importInstruction.doEndTag() == MessageTag.SKIP_PAGE) {
            tagHandlerPool.reuse(importInstruction);
            throw new SkipPageException();
        } else {
            tagHandlerPool.reuse(importInstruction);
        }
        return false;
    }

    /**
     * Same steps, with the key import.label.location; its output fills the label beside the file
     * input.
     */
    private boolean locationLabel(PageContext out0) throws JspException {
        JspWriter out = out0.getOut();
        MessageTag locationLabel = (MessageTag)tagHandlerPool.get(MessageTag.class);
        locationLabel.setPageContext(out0);
        locationLabel.setParent(null);
        locationLabel.setKey("import.label.location");
        locationLabel.doStartTag();
        if (locationLabel.doEndTag() == MessageTag.SKIP_PAGE) {
            tagHandlerPool.reuse(locationLabel);
            throw new SkipPageException();
        } else {
            tagHandlerPool.reuse(locationLabel);
        }
        return false;
    }

    /**
     * Same steps, with the key common.command.ok.
     */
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

    /**
     * Same steps, with the key common.command.cancel; this is the last helper called before the
     * footer is written.
     */
    private boolean cancelButton(PageContext out0) throws JspException {
        JspWriter out = out0.getOut();
        MessageTag cancelButton = (MessageTag)tagHandlerPool.get(MessageTag.class);
        cancelButton.setPageContext(out0);
        cancelButton.setParent(null);
        cancelButton.setKey("common.command.cancel");
        cancelButton.doStartTag();
        if (cancelButton.doEndTag() == MessageTag.SKIP_PAGE) {
            tagHandlerPool.reuse(cancelButton);
            throw new SkipPageException();
        } else {
            tagHandlerPool.reuse(cancelButton);
        }
        return false;
    }

    // Throws the given throwable without it having to be declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Since T is inferred as RuntimeException and the cast is erased, no check runs and the
        // original throwable propagates unchanged, even a checked one.
        throw (T) thrown;
    }
}
