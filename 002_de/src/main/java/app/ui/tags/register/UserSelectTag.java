/*
 * Renders an HTML select that lists the application's users, with the last logged-in user
 * preselected. doTag exposes the id and name attributes in the wrapper's page scope. Two c:set
 * steps then copy the sorted user list and the last user id from the application-scope
 * databaseContext into the page variables items and lastUserId. A c:forEach over items runs one
 * c:choose per user, and its when or otherwise branch writes one option with the escaped user
 * name. Five handler pools are fetched at the start of doTag and released in its finally block.
 */
package app.ui.tags.register;

import java.io.Writer;
import java.util.Vector;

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
import javax.servlet.jsp.tagext.Tag;

import org.apache.jasper.runtime.JspContextWrapper;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.PageContextImpl;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.common.core.ChooseTag;
import org.apache.taglibs.standard.tag.common.core.OtherwiseTag;
import org.apache.taglibs.standard.tag.rt.core.ForEachTag;
import org.apache.taglibs.standard.tag.rt.core.SetTag;
import org.apache.taglibs.standard.tag.rt.core.WhenTag;
import org.glassfish.jsp.api.ResourceInjector;

public final class UserSelectTag
    extends SimpleTagSupport
    implements JspSourceDependent {

    private static final javax.servlet.jsp.JspFactory factory = JspFactory.getDefaultFactory();
    private static Vector dependants;

    private JspContext jspContext = null;
    private Writer bodyWriter = null;
    private TagHandlerPool setTagPool = null;
    private TagHandlerPool forEachTagPool = null;
    private TagHandlerPool chooseTagPool = null;
    private TagHandlerPool whenTagPool = null;
    private TagHandlerPool otherwiseTagPool = null;
    private ResourceInjector injector = null;

    private String id;

    private String name;

    public UserSelectTag() {
    }

    @Override
    public void setJspContext(JspContext pc) {
        super.setJspContext(pc);
        jspContext = new JspContextWrapper(pc, null, null, null, null);
    }

    public JspContext getJspContext() {
        return jspContext;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getDependants() {
        return dependants;
    }

    /**
     * Fetches one pool for each JSTL tag type used here, fresh on each doTag call. releasePools
     * dereferences all five, so it only works after this has run.
     */
    private void initPools(ServletConfig config) {
        setTagPool =
            TagHandlerPool.getTagHandlerPool(config);
        forEachTagPool =
            TagHandlerPool.getTagHandlerPool(config);
        chooseTagPool =
            TagHandlerPool.getTagHandlerPool(config);
        whenTagPool =
            TagHandlerPool.getTagHandlerPool(config);
        otherwiseTagPool =
            TagHandlerPool.getTagHandlerPool(config);

    }

    public void releasePools() {
        setTagPool.release();
        forEachTagPool.release();
        chooseTagPool.release();
        whenTagPool.release();
        otherwiseTagPool.release();

    }

    @Override
    public void doTag()
        throws JspException, java.io.IOException {
        PageContext pageContext = (PageContext)jspContext;
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
        HttpSession session = pageContext.getSession();
        ServletContext application = pageContext.getServletContext();
        ServletConfig config = pageContext.getServletConfig();

        JspWriter out = jspContext.getOut();

        // This call sits before the try, so the finally block's releasePools always finds all five
        // pools set.
        initPools(config);

        // Stores id and name as page variables only when supplied; a missing one later evaluates
        // to an empty string.
        if (this.getId() != null) {
            pageContext.setAttribute("id", this.getId());
        }
        if (this.getName() != null) {
            pageContext.setAttribute("name", this.getName());
        }

        try {
            // Both c:set steps must run before the select is written, because the loop and the
            // when test read items and lastUserId from page scope.
            if (renderSetItems(pageContext)) return;

            if (renderSetLastUserId(pageContext)) return;

            out.write("<select name=\"");
            out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${name}", java.lang.String.class, (PageContext)getJspContext(), null));
            out.write("\" id=\"");
            out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${id}", java.lang.String.class, (PageContext)getJspContext(), null));
            out.write("\">");
            // Writes one option per user between the select tags. A null or empty list leaves the
            // select empty.
            if (renderForEach(pageContext)) return;
            out.write("</select>");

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
     * Stores applicationScope.databaseContext.userDao.sortedUserDetails under the page variable
     * items, since c:set without a scope uses page scope. If any part of that chain is missing, EL
     * yields null, and c:set then removes items instead of storing a value.
     */
    private boolean renderSetItems(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        // c:set
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setValue(PageContextImpl.evaluateExpression("${applicationScope.databaseContext.userDao.sortedUserDetails}", java.lang.Object.class, (PageContext)getJspContext(), null));
        setTag.setVar("items");
        setTag.doStartTag();
        if (setTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            throw new SkipPageException();
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Copies applicationScope.databaseContext.localConfig.lastLoggedInUserId into the page
     * variable lastUserId, which the when test compares against each user's id.
     */
    private boolean renderSetLastUserId(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        // c:set
        SetTag setTag = (SetTag) setTagPool.get(SetTag.class);
        setTag.setPageContext(pageContext);
        setTag.setParent(null);
        setTag.setValue(PageContextImpl.evaluateExpression("${applicationScope.databaseContext.localConfig.lastLoggedInUserId}", java.lang.Object.class, (PageContext)getJspContext(), null));
        setTag.setVar("lastUserId");
        setTag.doStartTag();
        if (setTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            setTagPool.reuse(setTag);
            throw new SkipPageException();
        }
        setTagPool.reuse(setTag);
        return false;
    }

    /**
     * Iterates items and exposes each element as the page variable user while the loop body runs.
     * On failure, any pushed bodies are popped so that out is the page writer again before doCatch
     * receives the throwable. doFinally and the return to the pool run on every path.
     */
    private boolean renderForEach(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        // c:forEach
        ForEachTag forEachTag = (ForEachTag) forEachTagPool.get(ForEachTag.class);
        forEachTag.setPageContext(pageContext);
        forEachTag.setParent(null);
        forEachTag.setItems(PageContextImpl.evaluateExpression("${items}", java.lang.Object.class, (PageContext)getJspContext(), null));
        forEachTag.setVar("user");
        // A one-element array lets nested helpers update the count in place. It starts at zero
        // because no body has been pushed yet.
        int[] pushBodyCount = new int[] { 0 };
        try {
            int evalForEach = forEachTag.doStartTag();
            // doStartTag returns SKIP_BODY when there is nothing to iterate, so an empty list goes
            // straight to doEndTag.
            if (evalForEach != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                do {
                    if (renderChoose(forEachTag, pageContext, pushBodyCount)) return true;
                    // doAfterBody moves to the next user and returns EVAL_BODY_AGAIN while
                    // elements remain, which keeps this loop running.
                    int evalDoAfterBody = forEachTag.doAfterBody();
                    if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                        break;
                } while (true);
            }
            if (forEachTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                throw new SkipPageException();
            }
        } catch (Throwable t) {
            while (pushBodyCount[0]-- > 0)
                out = pageContext.popBody();
            forEachTag.doCatch(t);
        } finally {
            forEachTag.doFinally();
            forEachTagPool.reuse(forEachTag);
        }
        return false;
    }

    /**
     * Runs one c:choose per user. Its parent is the forEach handler, and it is the parent of the
     * when and otherwise handlers, which lets them coordinate. The start tag resets that
     * coordination, so each user yields exactly one option.
     */
    private boolean renderChoose(JspTag forEachTag, PageContext pageContext, int[] pushBodyCount) throws Throwable {
        JspWriter out = pageContext.getOut();
        // c:choose
        ChooseTag chooseTag = (ChooseTag) chooseTagPool.get(ChooseTag.class);
        chooseTag.setPageContext(pageContext);
        chooseTag.setParent((Tag) forEachTag);
        int evalChoose = chooseTag.doStartTag();
        if (evalChoose != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            do {
                // When must run before otherwise, because the otherwise branch writes only if no
                // earlier sibling has already claimed the choose.
                if (renderWhen(chooseTag, pageContext, pushBodyCount)) return true;
                if (renderOtherwise(chooseTag, pageContext, pushBodyCount)) return true;
                int evalDoAfterBody = chooseTag.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (chooseTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            chooseTagPool.reuse(chooseTag);
            throw new SkipPageException();
        }
        chooseTagPool.reuse(chooseTag);
        return false;
    }

    private boolean renderWhen(JspTag chooseTag, PageContext pageContext, int[] pushBodyCount) throws Throwable {
        JspWriter out = pageContext.getOut();
        // c:when
        WhenTag whenTag = (WhenTag) whenTagPool.get(WhenTag.class);
        whenTag.setPageContext(pageContext);
        whenTag.setParent((Tag) chooseTag);
        // Example: lastUserId 3 and user.id 3 give true, so this branch writes a selected option.
        // With user.id 4 the test is false and otherwise writes the option. EL's eq treats two
        // nulls as equal, so with no lastUserId only a user whose id is null would be selected.
        whenTag.setTest(((java.lang.Boolean) PageContextImpl.evaluateExpression("${lastUserId eq user.id}", java.lang.Boolean.class, (PageContext)getJspContext(), null)).booleanValue());
        int evalWhen = whenTag.doStartTag();
        if (evalWhen != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            do {
                // The option value and its visible text are both the user's name, not the id, so a
                // submitted form carries the name.
                out.write("<option selected=\"selected\" value=\"");
                out.write(escapeXml((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${user.name}", java.lang.String.class, (PageContext)getJspContext(), null)));
                out.write("\">");
                out.write(escapeXml((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${user.name}", java.lang.String.class, (PageContext)getJspContext(), null)));
                out.write("</option>");
                // Conditional bodies run once: doAfterBody does not ask for another pass, so the
                // loop exits after one option.
                int evalDoAfterBody = whenTag.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (whenTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            whenTagPool.reuse(whenTag);
            throw new SkipPageException();
        }
        whenTagPool.reuse(whenTag);
        return false;
    }

    private boolean renderOtherwise(JspTag chooseTag, PageContext pageContext, int[] pushBodyCount) throws Throwable {
        JspWriter out = pageContext.getOut();
        // c:otherwise
        OtherwiseTag otherwiseTag = (OtherwiseTag) otherwiseTagPool.get(OtherwiseTag.class);
        otherwiseTag.setPageContext(pageContext);
        otherwiseTag.setParent((Tag) chooseTag);
        int evalOtherwise = otherwiseTag.doStartTag();
        if (evalOtherwise != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            do {
                // Writes the same option as the when branch, minus the selected attribute.
                out.write("<option value=\"");
                out.write(escapeXml((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${user.name}", java.lang.String.class, (PageContext)getJspContext(), null)));
                out.write("\">");
                out.write(escapeXml((java.lang.String) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${user.name}", java.lang.String.class, (PageContext)getJspContext(), null)));
                out.write("</option>");
                int evalDoAfterBody = otherwiseTag.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (otherwiseTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            otherwiseTagPool.reuse(otherwiseTag);
            throw new SkipPageException();
        }
        otherwiseTagPool.reuse(otherwiseTag);
        return false;
    }

    /**
     * Escapes the five XML-special characters for use in both attribute values and text; null
     * yields an empty string. Example: O'Neil & "Co" becomes O&#039;Neil &amp; &#034;Co&#034;. The
     * initial capacity is only a hint; the builder grows as entities lengthen the text.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&#034;"); break;
                case '\'': sb.append("&#039;"); break;
                // Every other character, including non-ASCII ones, is copied unchanged.
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
