/*
 * Writes the top navigation bar: a switch-user link with localized text, then a list holding a
 * manage-users item and, optionally, a manage-users-enter item. The order of steps in doTag
 * matters. The style page variable is first reset to an empty string and then set to "display:
 * none;" when manageModeAvailable is not true, and only after that is it read into the
 * manage-users item's inline style. The enter item is written only when manageModeAvailable is
 * true, so exactly one of the two states is visible. Tag pools for the message, set and if tags
 * are created at the start of each doTag and released in its finally block.
 */
package app.web.tags.menu;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.rt.core.IfTag;
import org.apache.taglibs.standard.tag.rt.core.SetTag;
import org.apache.taglibs.standard.tag.rt.fmt.MessageTag;
import org.glassfish.jsp.api.ResourceInjector;

public final class TopNavigationTag extends SimpleTagSupport implements JspSourceDependent {

	private static final JspFactory jspFactory = JspFactory.getDefaultFactory();

	/**
	 * Wrapper created in setJspContext and returned by getJspContext, so the EL evaluations in the
	 * helpers see the wrapper's scopes.
	 */
	private JspContext jspContext;
	private java.io.Writer writer;
	private TagHandlerPool messagePool;
	private TagHandlerPool setPool;
	private TagHandlerPool ifPool;
	private ResourceInjector resourceInjector;

	private static java.util.Vector dependants;

	public void setJspContext(JspContext ctx) {
		super.setJspContext(ctx);
		this.jspContext = new org.apache.jasper.runtime.JspContextWrapper(ctx, null, null, null, null);
	}

	public JspContext getJspContext() {
		return this.jspContext;
	}

	public Object getDependants() {
		return dependants;
	}

	/**
	 * Must run before any helper executes, since each one takes its tag instance from these pools;
	 * releasePools in the finally block ends their life with the invocation.
	 */
	private void initPools(javax.servlet.ServletConfig config) {
		messagePool = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(config);
		setPool = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(config);
		ifPool = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(config);
	}
	public void releasePools() {
		messagePool.release();
		setPool.release();
		ifPool.release();
	}

	public void doTag() throws JspException, IOException {
		PageContext pageContext = (PageContext)this.getJspContext();
		HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
		HttpServletResponse response = (HttpServletResponse)pageContext.getResponse();
		pageContext.getSession();
		pageContext.getServletContext();
		javax.servlet.ServletConfig config = pageContext.getServletConfig();
		JspWriter out = this.getJspContext().getOut();

		initPools(config);

		try {
			// The anchor's text is written between these two writes by the message tag, which
			// outputs the localized switchUser string to the current out.
			out.write("<a class=\"top-navigation-change\" id=\"command-logout\" href=\"#\">");
			// A true return ends rendering early while the finally block still runs; the shown
			// helpers return false or throw.
			if (renderSwitchUserLink(pageContext))
				return;
			out.write("</a>");

			out.write("<ul>");

			// reset style to empty before the menu items
			if (renderStyleReset(pageContext))
				return;

			// hide the manage-users item when manage mode is not available
			if (renderNotManageMode(pageContext))
				return;

			// At this point ${style} is "" or "display: none;"; for example, with
			// manageModeAvailable false it becomes display: none; and the item stays in the markup
			// but is hidden.
			out.write("<li class=\"top-navigation-level-1\" style=\"");
			out.write((java.lang.String)org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${style}", java.lang.String.class, (PageContext)this.getJspContext(), null));
			out.write("\" id=\"manage-users\">");

			out.write("<a href=\"#\" id=\"manage-users-menu\">");
			if (renderManageUsersLink(pageContext))
				return;
			out.write("</a>");

			out.write("</li>");

			// Adds the entry item only in manage mode, the opposite of the condition that hid the
			// item above.
			if (renderManageModeEnter(pageContext))
				return;

			out.write("</ul>");

		} catch (Throwable e) {
			if (e instanceof javax.servlet.jsp.SkipPageException)
				throw (javax.servlet.jsp.SkipPageException) e;
			if (e instanceof java.io.IOException)
				throw (java.io.IOException) e;
			if (e instanceof IllegalStateException)
				throw (IllegalStateException) e;
			if (e instanceof JspException)
				throw (JspException) e;
			throw new JspException(e);
		} finally {
			((org.apache.jasper.runtime.JspContextWrapper) this.jspContext).syncEndTagFile();
			releasePools();
		}
	}

	/**
	 * With no var set, the JSTL message tag writes the resolved text directly to the page output.
	 */
	private boolean renderSwitchUserLink(PageContext pageContext) throws Throwable
	{
		pageContext.getOut();
		MessageTag messageTag = (MessageTag) messagePool.get(MessageTag.class);
		messageTag.setPageContext(pageContext);
		messageTag.setParent((javax.servlet.jsp.tagext.Tag) null);
		// The key is looked up in the active fmt localization context; under JSTL a missing key
		// shows as ???menu.command.switchUser???.
		messageTag.setKey("menu.command.switchUser");
		messageTag.doStartTag();
		if (messageTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			messagePool.reuse(messageTag);
			throw new javax.servlet.jsp.SkipPageException();
		}
		messagePool.reuse(messageTag);
		return false;
	}

	private boolean renderStyleReset(PageContext pageContext) throws Throwable
	{
		pageContext.getOut();
		SetTag setTag = (SetTag) setPool.get(SetTag.class);
		setTag.setPageContext(pageContext);
		setTag.setParent((javax.servlet.jsp.tagext.Tag) null);
		// Setting an empty string first means the later read never picks up a style value already
		// present in scope.
		setTag.setValue((java.lang.Object) new String(""));
		setTag.setVar("style");
		setTag.doStartTag();
		if (setTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			setPool.reuse(setTag);
			throw new javax.servlet.jsp.SkipPageException();
		}
		setPool.reuse(setTag);
		return false;
	}

	private boolean renderNotManageMode(PageContext pageContext) throws Throwable
	{
		pageContext.getOut();
		IfTag ifTag = (IfTag) ifPool.get(IfTag.class);
		ifTag.setPageContext(pageContext);
		ifTag.setParent((javax.servlet.jsp.tagext.Tag) null);
		// An absent manageModeAvailable coerces to false in EL, so the negation is true and the
		// manage-users item gets hidden.
		ifTag.setTest((boolean) ((boolean) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${!manageModeAvailable}", java.lang.Boolean.class, (PageContext)this.getJspContext(), null)));
		int startResult = ifTag.doStartTag();
		if (startResult != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
			do {
				if (renderHideStyle(ifTag, pageContext))
					return true;
				int evalDoAfterBody = ifTag.doAfterBody();
				if (evalDoAfterBody != javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN)
					break;
			} while (true);
		}
		if (ifTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			ifPool.reuse(ifTag);
			throw new javax.servlet.jsp.SkipPageException();
		}
		ifPool.reuse(ifTag);
		return false;
	}

	private boolean renderHideStyle(javax.servlet.jsp.tagext.JspTag parentTag, PageContext pageContext) throws Throwable
	{
		pageContext.getOut();
		SetTag setTag = (SetTag) setPool.get(SetTag.class);
		setTag.setPageContext(pageContext);
		// The parent is the if tag whose body this set runs in.
		setTag.setParent((javax.servlet.jsp.tagext.Tag) parentTag);
		setTag.setValue((java.lang.Object) new String("display: none;"));
		setTag.setVar("style");
		setTag.doStartTag();
		if (setTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			setPool.reuse(setTag);
			throw new javax.servlet.jsp.SkipPageException();
		}
		setPool.reuse(setTag);
		return false;
	}

	private boolean renderManageUsersLink(PageContext pageContext) throws Throwable
	{
		pageContext.getOut();
		MessageTag messageTag = (MessageTag) messagePool.get(MessageTag.class);
		messageTag.setPageContext(pageContext);
		messageTag.setParent((javax.servlet.jsp.tagext.Tag) null);
		// The link text is written inside the manage-users-menu anchor that doTag opened just
		// before this call.
		messageTag.setKey("menu.command.manageUsers");
		messageTag.doStartTag();
		if (messageTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			messagePool.reuse(messageTag);
			throw new javax.servlet.jsp.SkipPageException();
		}
		messagePool.reuse(messageTag);
		return false;
	}

	private boolean renderManageModeEnter(PageContext pageContext) throws Throwable
	{
		// Keeps the writer because this if tag's body is literal markup written straight out, not
		// a nested tag.
		JspWriter out = pageContext.getOut();
		IfTag ifTag = (IfTag) ifPool.get(IfTag.class);
		ifTag.setPageContext(pageContext);
		ifTag.setParent((javax.servlet.jsp.tagext.Tag) null);
		// Only a true value writes the entry item; null or false skips the body.
		ifTag.setTest((boolean) ((boolean) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${manageModeAvailable}", java.lang.Boolean.class, (PageContext)this.getJspContext(), null)));
		int startResult = ifTag.doStartTag();
		if (startResult != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
			do {
				// The loop body runs once per pass and repeats only while doAfterBody returns
				// EVAL_BODY_AGAIN.
				out.write("<li>");

				out.write("<a href=\"#\" id=\"manage-users-enter\">");
				// non-breaking space
				out.write((char) 160);
				out.write("</a>");

				out.write("</li>");

			} while (ifTag.doAfterBody() == javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN);
		}
		// The tag returns to the pool before a SkipPageException is thrown, as in the other
		// helpers.
		if (ifTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			ifPool.reuse(ifTag);
			throw new javax.servlet.jsp.SkipPageException();
		}
		ifPool.reuse(ifTag);
		return false;
	}
}
