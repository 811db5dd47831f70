/*
 * Writes a fixed, ordered list of 53 script elements that load the page's JavaScript files. doTag
 * is the only rendering method. Each src value is the ${ctx} expression, evaluated against this
 * tag's context, followed by a fixed path under the javascripts folder. No markup depends on
 * attributes or request data beyond ctx, so the output changes only with the value of ctx.
 * setJspContext must run before doTag, because doTag casts the stored wrapper to PageContext and
 * every expression is evaluated through it.
 */
package app.view.fragments;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.PageContextImpl;
import org.glassfish.jsp.api.ResourceInjector;

/**
 * This tag renders the complete scripts block of the page.
 */
@SuppressWarnings("all")
public final class ScriptsTag
    extends SimpleTagSupport
    implements JspSourceDependent
{

    private final static javax.servlet.jsp.JspFactory _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();

    private static Vector _jspx_dependants;

    /**
     * Wraps the context passed to setJspContext. getJspContext returns this wrapper, so every
     * ${ctx} lookup in doTag goes through it.
     */
    private javax.servlet.jsp.JspContext _jspx_page_context;

    private java.io.Writer _jspx_sout;

    private ResourceInjector _jspx_resourceInjector;

    /**
     * Setter called from Container, passing in the JSP Context
     * 
     */
    @Override
    public void setJspContext(JspContext pc) {
        super.setJspContext(pc);
        // Keeping the wrapper rather than the raw context is what lets the finally block in doTag
        // cast it and call syncEndTagFile.
        _jspx_page_context = new org.apache.jasper.runtime.JspContextWrapper(pc, null, null, null, null);
    }

    /**
     * Getter returning the jsp context
     * 
     */
    public JspContext getJspContext() {
        return _jspx_page_context;
    }

    public Object getDependants() {
        return _jspx_dependants;
    }

    public void doTag()
        throws java.io.IOException, JspException
    {
        PageContext pageContext = ((PageContext) _jspx_page_context);
        HttpServletRequest request = ((HttpServletRequest) pageContext.getRequest());
        HttpServletResponse response = ((HttpServletResponse) pageContext.getResponse());
        pageContext.getSession();
        pageContext.getServletContext();
        pageContext.getServletConfig();
        JspWriter out = _jspx_page_context.getOut();
        try {
            // Each entry writes an opening tag, a one-character body and a closing tag. ${ctx} is
            // evaluated separately for each of the 53 entries. For example, with ctx set to /app
            // this src becomes /app/javascripts/ followed by the fixed remainder of the path.
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/util/BrowserUtils.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            // Writes the single character U+00A0 as the element body, so no script element is
            // empty between its tags. Browsers ignore a script body when src is present.
            out.write(((char) 160));
            out.write("</script>");
            // Browsers run scripts without async or defer in document order, each finishing before
            // the next starts. Moving an entry therefore changes which files have already run when
            // it executes.
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/util/CommonUtils.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/util/EventUtils.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/util/ObjectUtils.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/util/CssUtils.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/util/DomNode.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/util/StringUtils.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/util/CookieUtils.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            // This ends the util group. A new file whose top-level code uses these utilities
            // belongs after this point.
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/util/Ajax.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            // The common files follow the utilities, so any top-level code in them can use what
            // the util group defined.
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/common/Utils.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/common/AjaxRequest.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            // The ui widget files start here. Keep any widget that builds on another at load time
            // after the one it builds on.
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/ui/Focusable.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/ui/Button.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/ui/Expander.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/ui/Draggable.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/ui/TabSelector.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            // The handler files come after the ui widgets and before the core group.
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/handler/RightMouseClickHandler.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/handler/SelectionHandler.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            // The core group loads after the handlers and widgets but before RowSelector and the
            // view files below it.
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/core/Invalidatable.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/core/Registerable.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/core/ComponentRegistry.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/core/ItemCollection.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/core/ModelItem.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            // RowSelector and the two view files are placed after the core group, outside the
            // earlier ui block.
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/ui/RowSelector.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/ui/view/List.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/ui/view/OptionsDropDownView.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            // The dao files load in this order: the parser first, then BaseDao, Dao and
            // DataSourceAware.
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/dao/parser/LanguageParser.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/dao/BaseDao.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/dao/Dao.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/dao/DataSourceAware.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            // The controller files start here, after all dao files, so they can use them at load
            // time.
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/controller/PanelHandler.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/controller/TabbedPanel.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/controller/NavigationHandler.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/controller/FocusHandler.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            // The menu and screen files sit between the general controller files and the dialog
            // files.
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/controller/menu/MainMenu.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/controller/screen/Screen.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/controller/screen/custom/handler/ErrorFlow.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            // The dialog group opens with two handler files and an interface file, then Dialog.js.
            // The generic and custom dialogs are listed after them.
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/controller/dialog/DialogBackTargetHandler.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/controller/dialog/DialogFocusHandler.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/controller/dialog/DialogHandlerInterface.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/controller/dialog/Dialog.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            // The generic dialog files all load after Dialog.js. A new generic dialog should be
            // inserted in this block.
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/controller/dialog/generic/AlertDialog.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/controller/dialog/generic/ConfirmDialog.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/controller/dialog/generic/CustomButtonsDialog.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/controller/dialog/generic/ErrorDialog.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/controller/dialog/generic/InfoDialog.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            // The custom ui dialog files come after every generic dialog file.
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/controller/dialog/custom/ui/Progressor.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/controller/dialog/custom/ui/AboutDialog.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            // The app files follow every controller and dialog file. Inside this block, the two
            // dependency manager files precede Application.js.
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/app/EditionDependency.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/app/DependencyManager.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/app/CustomDependencyManager.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            // Application.js is the last app file. Only the api file is written after it.
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/app/Application.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
            // The final entry. Any element added after it runs after every other file in this
            // list.
            out.write("<script src=\"" + ((String) PageContextImpl.evaluateExpression("${ctx}/javascripts/phase6/api/ApiImpl.js", String.class, ((PageContext) this.getJspContext()), null)) + "\" type=\"text/javascript\">");
            out.write(((char) 160));
            out.write("</script>");
        } catch (Throwable t) {
            // Known exception types are rethrown unchanged. Any other Throwable, such as an
            // unchecked failure while evaluating ${ctx}, is wrapped in JspException. Elements
            // already written before a failure are not undone here.
            if (t instanceof SkipPageException) {
                throw ((SkipPageException) t);
            }
            if (t instanceof IOException) {
                throw ((IOException) t);
            }
            if (t instanceof IllegalStateException) {
                throw ((IllegalStateException) t);
            }
            if (t instanceof JspException) {
                throw ((JspException) t);
            }
            // Wrapping keeps doTag within its declared IOException and JspException, apart from
            // the unchecked IllegalStateException rethrown above.
            throw new JspException(t);
        } finally {
            ((org.apache.jasper.runtime.JspContextWrapper) this._jspx_page_context).syncEndTagFile();
        }
    }

}
