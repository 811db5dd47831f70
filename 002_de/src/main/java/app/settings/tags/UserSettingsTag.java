/*
 * Renders a hidden user settings panel with up to four fieldsets. It always writes a language
 * fieldset with a select box and a general fieldset with a backup-reminder checkbox. Between them
 * it writes an optional change-password fieldset and an optional delete-account fieldset. doTag
 * writes the literal markup in order and calls a private helper for each localized text or
 * conditional section. The section helpers wrap their markup in a core if handler tested against
 * ${passwordEnabled} or ${deleteSelf}, and nest message helpers inside that handler. All handlers
 * come from two pools that doTag creates at its start and releases in its finally block, so the
 * helpers only work during a doTag call.
 */
package app.settings.tags;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * setJspContext must run before doTag, since doTag casts the context field that it sets.
 */
public final class UserSettingsTag extends SimpleTagSupport
    implements org.apache.jasper.runtime.JspSourceDependent {

    private static final javax.servlet.jsp.JspFactory factory = javax.servlet.jsp.JspFactory.getDefaultFactory();
    private static java.util.Vector dependants;
    /**
     * Holds the JspContextWrapper built in setJspContext; doTag and the section helpers depend on
     * it being both a PageContext and a JspContextWrapper.
     */
    private javax.servlet.jsp.JspContext jspContext;
    private java.io.Writer writer;
    /**
     * Pool of fmt message handlers for every localized text in the panel, recreated and released
     * once per doTag call.
     */
    private org.apache.jasper.runtime.TagHandlerPool messageTagPool;
    /**
     * Pool of core if handlers for the password and delete sections, with the same per-call
     * lifetime as messageTagPool.
     */
    private org.apache.jasper.runtime.TagHandlerPool ifTagPool;
    private org.glassfish.jsp.api.ResourceInjector resourceInjector;

    @Override
    public void setJspContext(javax.servlet.jsp.JspContext ctx) {
        // Keeps SimpleTagSupport's own context set, while this class hands out the wrapper through
        // its getJspContext override.
        super.setJspContext(ctx);
        // The null arguments give the wrapper no variable lists and no alias map, so
        // syncEndTagFile in doTag has nothing extra to copy back.
        this.jspContext = new org.apache.jasper.runtime.JspContextWrapper(ctx, null,  null,  null, null);
    }

    public javax.servlet.jsp.JspContext getJspContext() {
        // Returns the wrapper; the EL tests ${passwordEnabled} and ${deleteSelf} are evaluated
        // against it.
        return jspContext;
    }

    public java.lang.Object getDependants() {
        // Returns the static dependants field unchanged, as JspSourceDependent requires.
        return dependants;
    }

    private void initPools(javax.servlet.ServletConfig config) {
        // Both pools come from the same servlet config; each doTag call pairs this with one
        // releasePools call in its finally block.
        messageTagPool = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(config);
        ifTagPool = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(config);
    }

    public void releasePools() {
        // Requires initPools to have run first, otherwise the null pools throw
        // NullPointerException.
        messageTagPool.release();
        ifTagPool.release();
    }

    public void doTag() {
        try {

            // The cast holds because the stored context is a JspContextWrapper, which is a
            // PageContext.
            javax.servlet.jsp.PageContext pageContext = (javax.servlet.jsp.PageContext)jspContext;
            javax.servlet.http.HttpServletRequest request = (javax.servlet.http.HttpServletRequest)pageContext.getRequest();
            javax.servlet.http.HttpServletResponse response = (javax.servlet.http.HttpServletResponse)pageContext.getResponse();
            javax.servlet.http.HttpSession session = pageContext.getSession();
            javax.servlet.ServletContext application = pageContext.getServletContext();
            javax.servlet.ServletConfig config = pageContext.getServletConfig();

            // The helpers fetch their writer through pageContext.getOut() on this same context, so
            // all output interleaves in call order.
            javax.servlet.jsp.JspWriter out = jspContext.getOut();

        // The pools must exist before the first helper call; the inner finally releases them on
        // every exit.
        initPools(config);

        try {

        // The attribute is written in pieces that join to style="display: none;", so the whole
        // panel starts hidden.
        out.write("<div ");
        out.write("style");
        out.write("=");
        out.write("\"");
        out.print("display: none;");
        out.write("\"");
        out.write(" ");
        out.write("id");
        out.write("=");
        out.write("\"");
        out.print("setting-container-user");
        out.write("\"");
        out.write(">");
        out.write("<fieldset>");
        out.write("<h3>");
        // A true result from any helper stops doTag at once and skips the rest of the markup; the
        // finally block still runs.
        if (renderLanguageInstruction(pageContext))
            return;
        out.write("</h3>");
        out.write("<button");
        out.write(" ");
        out.write("class=\"information-button pngtrans\"");
        out.write(" ");
        out.write("id=\"settings-user-info\"");
        out.write(">");
        out.write("<span>");
        // Writes common.label.info inside the info button's span; three other info buttons below
        // reuse the same key.
        if (renderInfoSpan(pageContext))
            return;
        out.write("</span>");
        out.write("</button>");
        out.write("<ul>");
        out.write("<li");
        out.write(" ");
        out.write("class");
        out.write("=");
        out.write("\"");
        out.print("column-width-100p");
        out.write("\"");
        out.write(">");
        out.write("<select");
        out.write(" ");
        out.write("id=\"user-settings-language\"");
        out.write(">");
        // The select is written with a single character as its content and no option elements.
        out.print((char)160);
        out.write("</select>");
        out.write("</li>");
        out.write("</ul>");
        out.write("</fieldset>");
        // The password and delete fieldsets sit between the language and general fieldsets, and
        // each is written only when its EL test is true. If both attributes are unset, EL coerces
        // null to false, so only the language and general fieldsets appear.
        if (renderPasswordSection(pageContext))
            return;
        if (renderDeleteSection(pageContext))
            return;
        out.write("<fieldset>");
        out.write("<h3>");
        if (renderGeneralInstruction(pageContext))
            return;
        out.write("</h3>");
        out.write("<button");
        out.write(" ");
        out.write("class=\"information-button pngtrans\"");
        out.write(" ");
        out.write("id=\"settings-userGeneral-info\"");
        out.write(">");
        out.write("<span>");
        if (renderGeneralInfo(pageContext))
            return;
        out.write("</span>");
        out.write("</button>");
        out.write("<ul>");
        out.write("<li");
        out.write(" ");
        out.write("class");
        out.write("=");
        out.write("\"");
        out.print("column-width-90p");
        out.write("\"");
        out.write(">");
        out.write("<label>");
        // The checkbox is written inside the label, before the label's text, so clicking the text
        // belongs to this input.
        out.write("<input");
        out.write(" ");
        out.write("type=\"checkbox\"");
        out.write(" ");
        out.write("class=\"checkbox\"");
        out.write(" ");
        out.write("id=\"settings-backup-reminder\"");
        out.write(" ");
        out.write("/>");
        if (renderBackupReminderLabel(pageContext))
            return;
        out.write("</label>");
        out.write("</li>");
        out.write("</ul>");
        out.write("</fieldset>");
        out.write("</div>");

        } catch (java.lang.Throwable t) {
            // SkipPageException, IOException, IllegalStateException and JspException pass through
            // with their own types; a SKIP_PAGE from any helper therefore reaches the container as
            // a SkipPageException.
            if (t instanceof javax.servlet.jsp.SkipPageException)
                throw (javax.servlet.jsp.SkipPageException) t;
            if (t instanceof java.io.IOException)
                throw (java.io.IOException) t;
            if (t instanceof java.lang.IllegalStateException)
                throw (java.lang.IllegalStateException) t;
            if (t instanceof javax.servlet.jsp.JspException)
                throw (javax.servlet.jsp.JspException) t;
            // Any other throwable, for example a NullPointerException from a handler, is wrapped
            // in a JspException.
            throw new javax.servlet.jsp.JspException(t);
        } finally {
            ((org.apache.jasper.runtime.JspContextWrapper) jspContext).syncEndTagFile();
            // This runs after syncEndTagFile, so handlers are released after normal completion, an
            // early helper return, or an exception.
            releasePools();
        }

        } catch (java.lang.Throwable ex) {
            // doTag declares no checked exceptions; rethrow lets JspException and IOException
            // escape without another wrapper.
            throw rethrow(ex);
        }
    }


/**
 * Writes the language heading for key userSettings.instruction.language with a parentless message
 * handler. The handler goes back to the pool on both exits, and a SKIP_PAGE end result becomes a
 * SkipPageException.
 */
private boolean renderLanguageInstruction(javax.servlet.jsp.PageContext pageContext) throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.rt.fmt.MessageTag tag0 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag)messageTagPool.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
    tag0.setPageContext(pageContext);
    tag0.setParent(null);
    tag0.setKey("userSettings.instruction.language");
    // The start result is not consulted because this handler has no body, so doEndTag follows
    // directly.
    int evalDoAfterBody0 = tag0.doStartTag();
    if (tag0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        // The handler goes back to the pool before the throw, so the pool keeps it.
        messageTagPool.reuse(tag0);
        throw new javax.servlet.jsp.SkipPageException();
    }
    messageTagPool.reuse(tag0);
    return false;
}
/**
 * Writes common.label.info for the language info button, with no parent handler.
 */
private boolean renderInfoSpan(javax.servlet.jsp.PageContext pageContext) throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.rt.fmt.MessageTag tag0 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag)messageTagPool.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
    tag0.setPageContext(pageContext);
    tag0.setParent(null);
    tag0.setKey("common.label.info");
    int evalDoAfterBody0 = tag0.doStartTag();
    if (tag0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        messageTagPool.reuse(tag0);
        throw new javax.servlet.jsp.SkipPageException();
    }
    messageTagPool.reuse(tag0);
    return false;
}
/**
 * Writes the whole change-password fieldset inside an if handler. ${passwordEnabled} is evaluated
 * as a Boolean against getJspContext(). When the attribute is unset, the test is false, doStartTag
 * returns SKIP_BODY, and nothing is written.
 */
private boolean renderPasswordSection(javax.servlet.jsp.PageContext pageContext) throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.rt.core.IfTag tag0 = (org.apache.taglibs.standard.tag.rt.core.IfTag)ifTagPool.get(org.apache.taglibs.standard.tag.rt.core.IfTag.class);
    tag0.setPageContext(pageContext);
    tag0.setParent(null);
    tag0.setTest((java.lang.Boolean) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${passwordEnabled}", java.lang.Boolean.class, (PageContext) getJspContext(), null));
    int evalDoAfterBody0 = tag0.doStartTag();
    if (evalDoAfterBody0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        // The body runs once, then again each time doAfterBody returns EVAL_BODY_AGAIN; its
        // literal writes use the same writer as doTag.
        do {
    out.write("<fieldset>");
    out.write("<h3>");
    // Nested message helpers get this if handler as their parent, and a true result from any of
    // them returns straight to doTag.
    if (renderChangePasswordInstruction(tag0, pageContext))
        return true;
    out.write("</h3>");
    out.write("<button");
    out.write(" ");
    out.write("class=\"information-button pngtrans\"");
    out.write(" ");
    out.write("id=\"settings-userChangePassword-info\"");
    out.write(">");
    out.write("<span>");
    if (renderNestedInfoSpan(tag0, pageContext))
        return true;
    out.write("</span>");
    out.write("</button>");
    out.write("<ul>");
    out.write("<li");
    out.write(" ");
    out.write("class");
    out.write("=");
    out.write("\"");
    // The current-password item uses column-width-100p, while the two new-password items below use
    // column-width-50p.
    out.print("column-width-100p");
    out.write("\"");
    out.write(">");
    out.write("<label");
    out.write(" ");
    out.write("for");
    out.write("=");
    out.write("\"");
    out.print("user-settings-password-current");
    out.write("\"");
    out.write(">");
    // Writes the text for key userSettings.label.currentPassword between the label tags around it.
    if (renderCurrentPasswordLabel(tag0, pageContext))
        return true;
    out.write("</label>");
    out.write("<input");
    out.write(" ");
    out.write("id=\"user-settings-password-current\"");
    out.write(" ");
    out.write("type=\"password\"");
    out.write(" ");
    out.write("/>");
    out.write("</li>");
    out.write("<li");
    out.write(" ");
    out.write("class");
    out.write("=");
    out.write("\"");
    out.print("column-width-50p");
    out.write("\"");
    out.write(">");
    out.write("<label");
    out.write(" ");
    out.write("for");
    out.write("=");
    out.write("\"");
    out.print("user-settings-new-password");
    out.write("\"");
    out.write(">");
    // Writes the text for key userSettings.label.newPassword for the first new-password input.
    if (renderNewPasswordLabel(tag0, pageContext))
        return true;
    out.write("</label>");
    out.write("<input");
    out.write(" ");
    out.write("id=\"user-settings-new-password\"");
    out.write(" ");
    out.write("type=\"password\"");
    out.write(" ");
    out.write("/>");
    out.write("</li>");
    out.write("<li");
    out.write(" ");
    out.write("class");
    out.write("=");
    out.write("\"");
    out.print("column-width-50p");
    out.write("\"");
    out.write(">");
    out.write("<label");
    out.write(" ");
    out.write("for");
    out.write("=");
    out.write("\"");
    out.print("user-settings-new-password-retyped");
    out.write("\"");
    out.write(">");
    // Writes the text for key userSettings.label.repeatNewPassword for the retyped password input.
    if (renderRepeatPasswordLabel(tag0, pageContext))
        return true;
    out.write("</label>");
    out.write("<input");
    out.write(" ");
    out.write("id=\"user-settings-new-password-retyped\"");
    out.write(" ");
    out.write("type=\"password\"");
    out.write(" ");
    out.write("/>");
    out.write("</li>");
    out.write("</ul>");
    out.write("</fieldset>");
            evalDoAfterBody0 = tag0.doAfterBody();
        } while (evalDoAfterBody0 == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
    }
    // A SKIP_PAGE end result from the if handler becomes a SkipPageException, thrown after the
    // handler is back in its pool.
    if (tag0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        ifTagPool.reuse(tag0);
        throw new javax.servlet.jsp.SkipPageException();
    }
    ifTagPool.reuse(tag0);
    return false;
}
/**
 * Writes key userSettings.instruction.changePassword as the fieldset heading, parented to the
 * password if handler.
 */
private boolean renderChangePasswordInstruction(javax.servlet.jsp.tagext.JspTag parent0, javax.servlet.jsp.PageContext pageContext) throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.rt.fmt.MessageTag tag0 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag)messageTagPool.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
    tag0.setPageContext(pageContext);
    // The cast to Tag holds because the only caller passes its IfTag.
    tag0.setParent((javax.servlet.jsp.tagext.Tag)parent0);
    tag0.setKey("userSettings.instruction.changePassword");
    int evalDoAfterBody0 = tag0.doStartTag();
    if (tag0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        messageTagPool.reuse(tag0);
        throw new javax.servlet.jsp.SkipPageException();
    }
    messageTagPool.reuse(tag0);
    return false;
}
/**
 * Writes common.label.info inside the change-password info button, with the if handler as parent.
 */
private boolean renderNestedInfoSpan(javax.servlet.jsp.tagext.JspTag parent0, javax.servlet.jsp.PageContext pageContext) throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.rt.fmt.MessageTag tag0 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag)messageTagPool.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
    tag0.setPageContext(pageContext);
    tag0.setParent((javax.servlet.jsp.tagext.Tag)parent0);
    tag0.setKey("common.label.info");
    int evalDoAfterBody0 = tag0.doStartTag();
    if (tag0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        messageTagPool.reuse(tag0);
        throw new javax.servlet.jsp.SkipPageException();
    }
    messageTagPool.reuse(tag0);
    return false;
}
/**
 * Writes key userSettings.label.currentPassword under the password if handler.
 */
private boolean renderCurrentPasswordLabel(javax.servlet.jsp.tagext.JspTag parent0, javax.servlet.jsp.PageContext pageContext) throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.rt.fmt.MessageTag tag0 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag)messageTagPool.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
    tag0.setPageContext(pageContext);
    tag0.setParent((javax.servlet.jsp.tagext.Tag)parent0);
    tag0.setKey("userSettings.label.currentPassword");
    int evalDoAfterBody0 = tag0.doStartTag();
    if (tag0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        messageTagPool.reuse(tag0);
        throw new javax.servlet.jsp.SkipPageException();
    }
    messageTagPool.reuse(tag0);
    return false;
}
/**
 * Writes key userSettings.label.newPassword under the password if handler.
 */
private boolean renderNewPasswordLabel(javax.servlet.jsp.tagext.JspTag parent0, javax.servlet.jsp.PageContext pageContext) throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.rt.fmt.MessageTag tag0 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag)messageTagPool.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
    tag0.setPageContext(pageContext);
    tag0.setParent((javax.servlet.jsp.tagext.Tag)parent0);
    tag0.setKey("userSettings.label.newPassword");
    int evalDoAfterBody0 = tag0.doStartTag();
    if (tag0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        messageTagPool.reuse(tag0);
        throw new javax.servlet.jsp.SkipPageException();
    }
    messageTagPool.reuse(tag0);
    return false;
}
/**
 * Writes key userSettings.label.repeatNewPassword under the password if handler.
 */
private boolean renderRepeatPasswordLabel(javax.servlet.jsp.tagext.JspTag parent0, javax.servlet.jsp.PageContext pageContext) throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.rt.fmt.MessageTag tag0 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag)messageTagPool.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
    tag0.setPageContext(pageContext);
    tag0.setParent((javax.servlet.jsp.tagext.Tag)parent0);
    tag0.setKey("userSettings.label.repeatNewPassword");
    int evalDoAfterBody0 = tag0.doStartTag();
    if (tag0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        messageTagPool.reuse(tag0);
        throw new javax.servlet.jsp.SkipPageException();
    }
    messageTagPool.reuse(tag0);
    return false;
}
/**
 * Writes the delete-account fieldset only when ${deleteSelf} evaluates to true against
 * getJspContext(). An unset attribute is coerced to false, so the body is skipped.
 */
private boolean renderDeleteSection(javax.servlet.jsp.PageContext pageContext) throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.rt.core.IfTag tag0 = (org.apache.taglibs.standard.tag.rt.core.IfTag)ifTagPool.get(org.apache.taglibs.standard.tag.rt.core.IfTag.class);
    tag0.setPageContext(pageContext);
    tag0.setParent(null);
    tag0.setTest((java.lang.Boolean) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${deleteSelf}", java.lang.Boolean.class, (PageContext) getJspContext(), null));
    int evalDoAfterBody0 = tag0.doStartTag();
    if (evalDoAfterBody0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        // The body runs once, then again each time doAfterBody returns EVAL_BODY_AGAIN; each
        // nested helper receives this if handler as its parent.
        do {
    out.write("<fieldset>");
    out.write("<h3>");
    if (renderDeleteInstruction(tag0, pageContext))
        return true;
    out.write("</h3>");
    out.write("<button");
    out.write(" ");
    out.write("class=\"information-button pngtrans\"");
    out.write(" ");
    out.write("id=\"settings-userDelete-info\"");
    out.write(">");
    out.write("<span>");
    if (renderDeleteInfoLabel(tag0, pageContext))
        return true;
    out.write("</span>");
    out.write("</button>");
    out.write("<ul>");
    // The password item is hidden by an inline style, while the delete button item below carries
    // no such style.
    out.write("<li");
    out.write(" ");
    out.write("style");
    out.write("=");
    out.write("\"");
    out.print("display: none;");
    out.write("\"");
    out.write(" ");
    out.write("class");
    out.write("=");
    out.write("\"");
    out.print("column-width-100p");
    out.write("\"");
    out.write(">");
    out.write("<label");
    out.write(" ");
    out.write("for");
    out.write("=");
    out.write("\"");
    out.print("user-settings-delete-user-password");
    out.write("\"");
    out.write(">");
    // The password label here reuses key login.label.password instead of a userSettings key.
    if (renderDeletePasswordLabel(tag0, pageContext))
        return true;
    out.write("</label>");
    out.write("<input");
    out.write(" ");
    out.write("id=\"user-settings-delete-user-password\"");
    out.write(" ");
    out.write("type=\"password\"");
    out.write(" ");
    out.write("/>");
    out.write("</li>");
    out.write("<li");
    out.write(" ");
    out.write("class");
    out.write("=");
    out.write("\"");
    out.print("column-width-100p");
    out.write("\"");
    out.write(">");
    out.write("<button");
    out.write(" ");
    out.write("class=\"default\"");
    out.write(" ");
    out.write("id=\"user-settings-delete-user\"");
    out.write(">");
    // The button text comes from key common.command.delete.
    if (renderDeleteButtonLabel(tag0, pageContext))
        return true;
    out.write("</button>");
    out.write("</li>");
    out.write("</ul>");
    out.write("</fieldset>");
            evalDoAfterBody0 = tag0.doAfterBody();
        } while (evalDoAfterBody0 == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
    }
    // A SKIP_PAGE end result is turned into a SkipPageException after the if handler returns to
    // the pool.
    if (tag0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        ifTagPool.reuse(tag0);
        throw new javax.servlet.jsp.SkipPageException();
    }
    ifTagPool.reuse(tag0);
    return false;
}
/**
 * Writes key userSettings.instruction.deleteUser as the delete fieldset heading, parented to the
 * delete if handler.
 */
private boolean renderDeleteInstruction(javax.servlet.jsp.tagext.JspTag parent0, javax.servlet.jsp.PageContext pageContext) throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.rt.fmt.MessageTag tag0 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag)messageTagPool.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
    tag0.setPageContext(pageContext);
    tag0.setParent((javax.servlet.jsp.tagext.Tag)parent0);
    tag0.setKey("userSettings.instruction.deleteUser");
    int evalDoAfterBody0 = tag0.doStartTag();
    if (tag0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        messageTagPool.reuse(tag0);
        throw new javax.servlet.jsp.SkipPageException();
    }
    messageTagPool.reuse(tag0);
    return false;
}
/**
 * Writes common.label.info inside the delete info button, parented to the delete if handler.
 */
private boolean renderDeleteInfoLabel(javax.servlet.jsp.tagext.JspTag parent0, javax.servlet.jsp.PageContext pageContext) throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.rt.fmt.MessageTag tag0 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag)messageTagPool.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
    tag0.setPageContext(pageContext);
    tag0.setParent((javax.servlet.jsp.tagext.Tag)parent0);
    tag0.setKey("common.label.info");
    int evalDoAfterBody0 = tag0.doStartTag();
    if (tag0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        messageTagPool.reuse(tag0);
        throw new javax.servlet.jsp.SkipPageException();
    }
    messageTagPool.reuse(tag0);
    return false;
}
/**
 * Writes key login.label.password for the delete password input, parented to the delete if
 * handler.
 */
private boolean renderDeletePasswordLabel(javax.servlet.jsp.tagext.JspTag parent0, javax.servlet.jsp.PageContext pageContext) throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.rt.fmt.MessageTag tag0 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag)messageTagPool.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
    tag0.setPageContext(pageContext);
    tag0.setParent((javax.servlet.jsp.tagext.Tag)parent0);
    tag0.setKey("login.label.password");
    int evalDoAfterBody0 = tag0.doStartTag();
    if (tag0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        messageTagPool.reuse(tag0);
        throw new javax.servlet.jsp.SkipPageException();
    }
    messageTagPool.reuse(tag0);
    return false;
}
/**
 * Writes key common.command.delete as the delete button's text, parented to the delete if handler.
 */
private boolean renderDeleteButtonLabel(javax.servlet.jsp.tagext.JspTag parent0, javax.servlet.jsp.PageContext pageContext) throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.rt.fmt.MessageTag tag0 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag)messageTagPool.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
    tag0.setPageContext(pageContext);
    tag0.setParent((javax.servlet.jsp.tagext.Tag)parent0);
    tag0.setKey("common.command.delete");
    int evalDoAfterBody0 = tag0.doStartTag();
    if (tag0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        messageTagPool.reuse(tag0);
        throw new javax.servlet.jsp.SkipPageException();
    }
    messageTagPool.reuse(tag0);
    return false;
}
/**
 * Writes key userSettings.instruction.generalSettings as the heading of the general fieldset, with
 * no parent handler.
 */
private boolean renderGeneralInstruction(javax.servlet.jsp.PageContext pageContext) throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.rt.fmt.MessageTag tag0 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag)messageTagPool.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
    tag0.setPageContext(pageContext);
    tag0.setParent(null);
    tag0.setKey("userSettings.instruction.generalSettings");
    int evalDoAfterBody0 = tag0.doStartTag();
    if (tag0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        messageTagPool.reuse(tag0);
        throw new javax.servlet.jsp.SkipPageException();
    }
    messageTagPool.reuse(tag0);
    return false;
}
/**
 * Writes common.label.info inside the general info button, with no parent handler.
 */
private boolean renderGeneralInfo(javax.servlet.jsp.PageContext pageContext) throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.rt.fmt.MessageTag tag0 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag)messageTagPool.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
    tag0.setPageContext(pageContext);
    tag0.setParent(null);
    tag0.setKey("common.label.info");
    int evalDoAfterBody0 = tag0.doStartTag();
    if (tag0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        messageTagPool.reuse(tag0);
        throw new javax.servlet.jsp.SkipPageException();
    }
    messageTagPool.reuse(tag0);
    return false;
}
/**
 * Writes key userSettings.label.backupReminder after the checkbox, inside the label that doTag
 * opened.
 */
private boolean renderBackupReminderLabel(javax.servlet.jsp.PageContext pageContext) throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.rt.fmt.MessageTag tag0 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag)messageTagPool.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
    tag0.setPageContext(pageContext);
    tag0.setParent(null);
    tag0.setKey("userSettings.label.backupReminder");
    int evalDoAfterBody0 = tag0.doStartTag();
    if (tag0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        messageTagPool.reuse(tag0);
        throw new javax.servlet.jsp.SkipPageException();
    }
    messageTagPool.reuse(tag0);
    return false;
}

    // To allow rethrowing of any exception without requiring it to be declared.
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        // T is inferred as RuntimeException at the call site, so any Throwable compiles here. The
        // cast is erased at run time, so x is thrown with its real type, and the method never
        // returns normally.
        throw (T) x;
    }
}
