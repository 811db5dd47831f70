/*
 * Renders a collapsible sidebar panel: four wrapping divs around the tag body, with the outer
 * div's CSS class built from the tag's attributes. doTag copies the id, enable, open and set
 * attributes into the wrapped context's page scope. It then runs an if/set pair that stores
 * "default-disabled enable-on-load" as disabledClazz when enable is "enable". Next it writes the
 * markup, evaluating EL against those attributes, and invokes the body between the opening and
 * closing divs. The if and set tag pools are fetched at the start of each doTag and released in
 * its finally block.
 */
package app.ui.tags.register;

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
import org.glassfish.jsp.api.ResourceInjector;

public final class ExpanderTag extends SimpleTagSupport implements JspSourceDependent {

	private static final JspFactory jspFactory = JspFactory.getDefaultFactory();

	/**
	 * Wrapper around the container's context, built in setJspContext; getJspContext returns it, so
	 * every attribute write and EL evaluation in doTag goes through the wrapper rather than the
	 * caller's context.
	 */
	private JspContext jspContext;
	private java.io.Writer writer;
	private TagHandlerPool ifPool;
	private TagHandlerPool setPool;
	private ResourceInjector resourceInjector;

	/**
	 * Each attribute field stays null when the tag omits the attribute, and doTag then leaves that
	 * page attribute unset.
	 */
	private String id;
	private String enable;
	private String open;
	private String set;

	private static java.util.Vector dependants;

	public void setJspContext(JspContext ctx) {
		super.setJspContext(ctx);
		this.jspContext = new org.apache.jasper.runtime.JspContextWrapper(ctx, null, null, null, null);
	}

	public JspContext getJspContext() {
		return this.jspContext;
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getEnable() {
		return enable;
	}
	public void setEnable(String enable) {
		this.enable = enable;
	}
	public String getOpen() {
		return open;
	}
	public void setOpen(String open) {
		this.open = open;
	}
	public String getSet() {
		return set;
	}
	public void setSet(String set) {
		this.set = set;
	}

	public Object getDependants() {
		return dependants;
	}

	/**
	 * Runs once per doTag and is paired with releasePools in doTag's finally block, so the pools
	 * last only for a single invocation.
	 */
	private void initPools(javax.servlet.ServletConfig config) {
		ifPool = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(config);
		setPool = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(config);
	}
	public void releasePools() {
		ifPool.release();
		setPool.release();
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

		// Only non-null attributes are stored; an unset name evaluates in EL as null, which
		// coerces to an empty string in the class and id expressions below.
		if (getId() != null)
			pageContext.setAttribute("id", getId());
		if (getEnable() != null)
			pageContext.setAttribute("enable", getEnable());
		if (getOpen() != null)
			pageContext.setAttribute("open", getOpen());
		if (getSet() != null)
			pageContext.setAttribute("set", getSet());
		try {
			// Has to run before the div is written, because it sets disabledClazz, which the class
			// expression reads.
			if (renderEnableTest(pageContext))
				return;

			out.write("<div class=\"");
			// For example, open="left", set="main", enable="enable" gives "sidebar-navigation
			// sidebar-navigation-left main default-disabled enable-on-load"; without enable the
			// last part is empty, leaving a trailing space.
			out.write((java.lang.String)org.apache.jasper.runtime.PageContextImpl.evaluateExpression("sidebar-navigation sidebar-navigation-${open} ${set} ${disabledClazz}", java.lang.String.class, (PageContext)this.getJspContext(), null));
			out.write("\" id=\"");
			out.write((java.lang.String)org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${id}", java.lang.String.class, (PageContext)this.getJspContext(), null));
			out.write("\">");
			out.write("<div class=\"sidebar-top-right\">");
			out.write("<div class=\"sidebar-bottom-left\">");
			out.write("<div class=\"sidebar-bottom-right clearfix\">");

			((org.apache.jasper.runtime.JspContextWrapper) this.jspContext).syncBeforeInvoke();
			writer = null;
			// A null writer makes the fragment write to the context's current out, so the body's
			// output lands inside the innermost div.
			if (getJspBody() != null)
				getJspBody().invoke(writer);
			
			out.write("</div>");
			out.write("</div>");
			out.write("</div>");
			out.write("</div>");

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

	// Sets disabledClazz when the enable attribute equals "enable".
	private boolean renderEnableTest(PageContext pageContext) throws Throwable
	{
		pageContext.getOut();
		// A pooled IfTag is taken here and handed back via reuse on each normal exit, including
		// the SkipPageException path.
		IfTag ifTag = (IfTag) ifPool.get(IfTag.class);
		ifTag.setPageContext(pageContext);
		ifTag.setParent(null);
		// The EL == compares string values; a missing enable attribute is null, so the test is
		// false and disabledClazz is not set.
		ifTag.setTest((boolean) ((boolean) org.apache.jasper.runtime.PageContextImpl.evaluateExpression("${enable == \"enable\"}", java.lang.Boolean.class, (PageContext)this.getJspContext(), null)));
		int startResult = ifTag.doStartTag();
		// The body runs only when the test passed, and the loop repeats only while doAfterBody
		// asks for EVAL_BODY_AGAIN.
		if (startResult != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
			do {
				if (renderDisabledSet(ifTag, pageContext))
					return true;
				int evalDoAfterBody = ifTag.doAfterBody();
				if (evalDoAfterBody != javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN)
					break;
			} while (true);
		}
		// The tag goes back to the pool before the SkipPageException, which doTag's catch rethrows
		// as-is.
		if (ifTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			ifPool.reuse(ifTag);
			throw new javax.servlet.jsp.SkipPageException();
		}
		ifPool.reuse(ifTag);
		return false;
	}

	/**
	 * The set tag's parent is the enclosing if tag, keeping the nesting the tag protocol expects.
	 */
	private boolean renderDisabledSet(javax.servlet.jsp.tagext.JspTag parentTag, PageContext pageContext) throws Throwable
	{
		pageContext.getOut();
		SetTag setTag = (SetTag) setPool.get(SetTag.class);
		setTag.setPageContext(pageContext);
		setTag.setParent((javax.servlet.jsp.tagext.Tag) parentTag);
		setTag.setValue((java.lang.Object) new String("default-disabled enable-on-load"));
		setTag.setVar("disabledClazz");
		// Under JSTL, c:set stores its var in doEndTag, and with no scope given the target is page
		// scope.
		setTag.doStartTag();
		if (setTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			setPool.reuse(setTag);
			throw new javax.servlet.jsp.SkipPageException();
		}
		setPool.reuse(setTag);
		return false;
	}
}
