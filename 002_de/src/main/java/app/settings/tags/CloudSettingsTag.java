/*
 * Renders a hidden settings panel for a cloud account. The panel is a div holding a fieldset with
 * a localized heading, one of two localized comment paragraphs, username and password inputs, a
 * verify button and empty status items. doTag writes the literal markup in document order and
 * hands each localized text to a private helper. Each helper borrows a JSTL message or if handler
 * from a pool, runs its start and end cycle on the same output writer, and hands it back. Both
 * pools are created at the start of doTag and released in its finally block, so the helpers only
 * work during a doTag call.
 */
package app.settings.tags;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * setJspContext must run before doTag, because doTag casts the context field that setJspContext
 * fills and would otherwise work on null.
 */
public final class CloudSettingsTag extends SimpleTagSupport
    implements org.apache.jasper.runtime.JspSourceDependent {

    private static final javax.servlet.jsp.JspFactory factory = javax.servlet.jsp.JspFactory.getDefaultFactory();
    private static java.util.Vector dependants;
    /**
     * Holds the wrapper built in setJspContext; doTag casts it both to PageContext and to
     * JspContextWrapper, so it must keep that type.
     */
    private javax.servlet.jsp.JspContext jspContext;
    private java.io.Writer writer;
    /**
     * Pool of fmt message handlers, replaced by initPools on each doTag call and released in that
     * call's finally block.
     */
    private org.apache.jasper.runtime.TagHandlerPool messageTagPool;
    /**
     * Pool of core if handlers used by the two conditional paragraph helpers, with the same
     * per-call lifetime as messageTagPool.
     */
    private org.apache.jasper.runtime.TagHandlerPool ifTagPool;
    private org.glassfish.jsp.api.ResourceInjector resourceInjector;

    @Override
    public void setJspContext(javax.servlet.jsp.JspContext ctx) {
        // The superclass call keeps SimpleTagSupport's own context set, while the getJspContext
        // override below returns the wrapper instead.
        super.setJspContext(ctx);
        // The four null arguments give the wrapper no variable lists and no alias map to
        // synchronize with the caller's page.
        this.jspContext = new org.apache.jasper.runtime.JspContextWrapper(ctx, null,  null,  null, null);
    }

    public javax.servlet.jsp.JspContext getJspContext() {
        // Returns the wrapper rather than the raw context; the conditional helpers evaluate their
        // EL tests against it.
        return jspContext;
    }

    public java.lang.Object getDependants() {
        // Returns the static dependants field unchanged, as JspSourceDependent requires.
        return dependants;
    }

    private void initPools(javax.servlet.ServletConfig config) {
        // Both pools come from the same servlet config, and each doTag call pairs this with
        // exactly one releasePools call in its finally block.
        messageTagPool = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(config);
        ifTagPool = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(config);
    }

    public void releasePools() {
        // Requires initPools to have run first; with null pools these calls throw
        // NullPointerException.
        messageTagPool.release();
        ifTagPool.release();
    }

    public void doTag() {
        try {

            // The cast holds because setJspContext stored a JspContextWrapper, which is a
            // PageContext.
            javax.servlet.jsp.PageContext pageContext = (javax.servlet.jsp.PageContext)jspContext;
            javax.servlet.http.HttpServletRequest request = (javax.servlet.http.HttpServletRequest)pageContext.getRequest();
            javax.servlet.http.HttpServletResponse response = (javax.servlet.http.HttpServletResponse)pageContext.getResponse();
            javax.servlet.http.HttpSession session = pageContext.getSession();
            javax.servlet.ServletContext application = pageContext.getServletContext();
            javax.servlet.ServletConfig config = pageContext.getServletConfig();

            // Every write below and in the helpers goes to this one writer, so markup and
            // localized text appear in call order.
            javax.servlet.jsp.JspWriter out = jspContext.getOut();

        // The pools must exist before any helper runs; the inner finally releases them even when
        // rendering fails.
        initPools(config);

        try {

        out.write("<div style=\"display: none\" ");
        out.write("id=\"");
        out.print("setting-container-cloud");
        out.write("\"");
        out.write(">");
        out.write("<fieldset>");
        out.write("<h3");
        out.write(">");
        // A true result from any helper ends doTag immediately and skips the remaining markup; the
        // inner finally still syncs the context and releases the pools.
        if (renderAccountHeading(pageContext))
            return;
        out.write("</h3>");
        out.write("<p");
        out.write(">");
        // Exactly one of the two paragraph messages is written, because the tests are
        // ${isCompendio} and ${!isCompendio}. If isCompendio is unset, EL coerces null to false,
        // so the first body is skipped and the second one writes cloudSettings.heading.comment.
        if (renderCompendioBlock(pageContext))
            return;
        if (renderNonCompendioBlock(pageContext))
            return;
        out.write("</p>");
        out.write("<br />");
        out.write("<ul");
        out.write(">");
        out.write("<li");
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
        out.print("cloud-username");
        out.write("\"");
        out.write(">");
        if (renderUsernameLabel(pageContext))
            return;
        out.write("</label>");
        out.write("<input");
        out.write(" ");
        out.write("id=\"cloud-username\"");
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
        out.write("<label");
        out.write(" ");
        out.write("for");
        out.write("=");
        out.write("\"");
        out.print("cloud-password");
        out.write("\"");
        out.write(">");
        if (renderPasswordLabel(pageContext))
            return;
        out.write("</label>");
        out.write("<input");
        out.write(" ");
        out.write("id=\"cloud-password\"");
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
        out.write("id=\"cloud-verify-button\"");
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
        out.print((char)160);
        out.write("</li>");
        out.write("<li");
        out.write(" ");
        out.write("class");
        out.write("=");
        out.write("\"");
        out.print("column-width-100p");
        out.write("\"");
        out.write(" ");
        // Writes an empty, self-closed item that has an id but no content.
        out.write("id=\"cloud-login-status\"");
        out.write(" ");
        out.write("/>");
        out.write("<li");
        out.write(" ");
        out.write("class");
        out.write("=");
        out.write("\"");
        out.print("column-width-100p");
        out.write("\"");
        out.write(">");
        out.print((char)160);
        out.write("</li>");
        out.write("<li");
        out.write(" ");
        out.write("class");
        out.write("=");
        out.write("\"");
        out.print("column-width-100p");
        out.write("\"");
        out.write(" ");
        out.write("id=\"cloud-login-status-ext\"");
        out.write(" ");
        out.write("/>");
        out.write("</ul>");
        out.write("</fieldset>");
        out.write("</div>");

        } catch (java.lang.Throwable t) {
            // Known exception types pass through unchanged. SkipPageException in particular keeps
            // its type, so the SKIP_PAGE signal from a helper reaches the container.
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
            // This runs after syncEndTagFile, so the pooled handlers are released on every exit:
            // normal completion, an early return from a helper, or a thrown exception.
            releasePools();
        }

        } catch (java.lang.Throwable ex) {
            // doTag declares no checked exceptions, so rethrow lets the JspException or
            // IOException from the inner catch leave unchanged instead of being wrapped again.
            throw rethrow(ex);
        }
    }


/**
 * Writes the heading text for key cloudSettings.heading.cloudAccount. It borrows a message
 * handler, gives it the page context and no parent, runs doStartTag then doEndTag, and hands the
 * handler back on both exits. It returns false on a normal exit; a SKIP_PAGE end result becomes a
 * SkipPageException instead.
 */
private boolean renderAccountHeading(javax.servlet.jsp.PageContext pageContext) throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.rt.fmt.MessageTag tag0 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag)messageTagPool.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
    tag0.setPageContext(pageContext);
    tag0.setParent(null);
    tag0.setKey("cloudSettings.heading.cloudAccount");
    // The start result is not consulted, because this handler has no body, so doEndTag follows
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
 * Wraps renderCompendioComment in an if handler whose test ${isCompendio} is evaluated as a
 * Boolean against getJspContext(). When the test is false, doStartTag returns SKIP_BODY and
 * nothing is written.
 */
private boolean renderCompendioBlock(javax.servlet.jsp.PageContext pageContext) throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.rt.core.IfTag tag0 = (org.apache.taglibs.standard.tag.rt.core.IfTag)ifTagPool.get(org.apache.taglibs.standard.tag.rt.core.IfTag.class);
    tag0.setPageContext(pageContext);
    tag0.setParent(null);
    tag0.setTest((java.lang.Boolean) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${isCompendio}", java.lang.Boolean.class, (PageContext) getJspContext(), null));
    int evalDoAfterBody0 = tag0.doStartTag();
    if (evalDoAfterBody0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        // The body runs once, then again each time doAfterBody returns EVAL_BODY_AGAIN; a true
        // result from the nested helper returns true to doTag at once.
        do {
    if (renderCompendioComment(tag0, pageContext))
        return true;
            evalDoAfterBody0 = tag0.doAfterBody();
        } while (evalDoAfterBody0 == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
    }
    if (tag0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        ifTagPool.reuse(tag0);
        throw new javax.servlet.jsp.SkipPageException();
    }
    ifTagPool.reuse(tag0);
    return false;
}
/**
 * Uses the same message cycle as renderAccountHeading, but takes the enclosing if handler as
 * parent and writes key cloudSettings.heading.commentCompendio.
 */
private boolean renderCompendioComment(javax.servlet.jsp.tagext.JspTag parent0, javax.servlet.jsp.PageContext pageContext) throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.rt.fmt.MessageTag tag0 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag)messageTagPool.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
    tag0.setPageContext(pageContext);
    // The cast to Tag holds because the only caller passes its IfTag.
    tag0.setParent((javax.servlet.jsp.tagext.Tag)parent0);
    tag0.setKey("cloudSettings.heading.commentCompendio");
    int evalDoAfterBody0 = tag0.doStartTag();
    if (tag0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        messageTagPool.reuse(tag0);
        throw new javax.servlet.jsp.SkipPageException();
    }
    messageTagPool.reuse(tag0);
    return false;
}
/**
 * Mirrors renderCompendioBlock with the negated test ${!isCompendio}, so when isCompendio is true
 * this body is skipped.
 */
private boolean renderNonCompendioBlock(javax.servlet.jsp.PageContext pageContext) throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.rt.core.IfTag tag0 = (org.apache.taglibs.standard.tag.rt.core.IfTag)ifTagPool.get(org.apache.taglibs.standard.tag.rt.core.IfTag.class);
    tag0.setPageContext(pageContext);
    tag0.setParent(null);
    tag0.setTest((java.lang.Boolean) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${!isCompendio}", java.lang.Boolean.class, (PageContext) getJspContext(), null));
    int evalDoAfterBody0 = tag0.doStartTag();
    if (evalDoAfterBody0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        do {
    if (renderComment(tag0, pageContext))
        return true;
            evalDoAfterBody0 = tag0.doAfterBody();
        } while (evalDoAfterBody0 == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
    }
    if (tag0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        ifTagPool.reuse(tag0);
        throw new javax.servlet.jsp.SkipPageException();
    }
    ifTagPool.reuse(tag0);
    return false;
}
/**
 * Writes the message for key cloudSettings.heading.comment, parented to the negated if handler.
 */
private boolean renderComment(javax.servlet.jsp.tagext.JspTag parent0, javax.servlet.jsp.PageContext pageContext) throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.rt.fmt.MessageTag tag0 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag)messageTagPool.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
    tag0.setPageContext(pageContext);
    tag0.setParent((javax.servlet.jsp.tagext.Tag)parent0);
    tag0.setKey("cloudSettings.heading.comment");
    int evalDoAfterBody0 = tag0.doStartTag();
    if (tag0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        messageTagPool.reuse(tag0);
        throw new javax.servlet.jsp.SkipPageException();
    }
    messageTagPool.reuse(tag0);
    return false;
}
/**
 * Writes the text for key cloudSettings.label.username between the label tags that doTag opens and
 * closes around this call.
 */
private boolean renderUsernameLabel(javax.servlet.jsp.PageContext pageContext) throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.rt.fmt.MessageTag tag0 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag)messageTagPool.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
    tag0.setPageContext(pageContext);
    tag0.setParent(null);
    tag0.setKey("cloudSettings.label.username");
    int evalDoAfterBody0 = tag0.doStartTag();
    if (tag0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        messageTagPool.reuse(tag0);
        throw new javax.servlet.jsp.SkipPageException();
    }
    messageTagPool.reuse(tag0);
    return false;
}
/**
 * Writes the text for key cloudSettings.label.password inside the password input's label.
 */
private boolean renderPasswordLabel(javax.servlet.jsp.PageContext pageContext) throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.rt.fmt.MessageTag tag0 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag)messageTagPool.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
    tag0.setPageContext(pageContext);
    tag0.setParent(null);
    tag0.setKey("cloudSettings.label.password");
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
        // T is inferred as RuntimeException at the call site, so the compiler accepts throwing any
        // Throwable here. The cast is erased at run time, so x is thrown with its real type, and
        // the method never returns normally.
        throw (T) x;
    }
}
