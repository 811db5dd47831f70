/*
 * Renders a tag-file block. doTag copies the id, clazz and style attributes into page scope and
 * writes an outer div whose attributes are read back through EL. It then runs the tag body and
 * writes a list of two labelled checkboxes. The labels come from MessageTag handlers borrowed from
 * a TagHandlerPool, which doTag creates at its start and releases in its finally block, so the
 * pool lives for one invocation only. The context given to setJspContext is kept wrapped in a
 * JspContextWrapper, and doTag and the body both work through that wrapper.
 */
package app.ui.tags.register;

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
import javax.servlet.jsp.tagext.Tag;

import org.apache.jasper.runtime.JspContextWrapper;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.PageContextImpl;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.rt.fmt.MessageTag;
import org.glassfish.jsp.api.ResourceInjector;

/**
 * Tag file handler that renders a titled block with the "swap" and
 * "swap both" checkboxes.
 */
public final class SwapTag
	extends SimpleTagSupport
	implements JspSourceDependent {
	private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();
	
	private static Vector _jspx_dependants;
	
	private JspContext jspContext;
	
	public JspContext getJspContext() {
		return this.jspContext;
	}
	
	@Override
	public void setJspContext(JspContext jspContext) {
		super.setJspContext(jspContext);
		// Each call replaces the stored wrapper. doTag casts it to PageContext and to
		// JspContextWrapper, so it must be set before doTag runs.
		this.jspContext =
			(JspContext)new JspContextWrapper(jspContext, null, null, null,
					null);
	}
	
	private Writer writer;
	
	/**
	 * Created by _jspInit and released by _jspDestroy, both called from doTag, so it is null
	 * outside a doTag call.
	 */
	private TagHandlerPool _jsp_tagPool;
	
	private ResourceInjector _jspx_resourceInjector;
	
	private String id;
	
	private String clazz;
	
	private String style;
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getClazz() {
		return clazz;
	}
	
	public void setClazz(String clazz) {
		this.clazz = clazz;
	}
	
	public String getStyle() {
		return style;
	}
	
	public void setStyle(String style) {
		this.style = style;
	}
	
	public Object getDependants() {
		return _jspx_dependants;
	}
	
	private void _jspInit(ServletConfig config) {
		this._jsp_tagPool = TagHandlerPool.getTagHandlerPool(config);
	}
	
	public void _jspDestroy() {
		this._jsp_tagPool.release();
	}
	
	public void doTag() throws JspException, IOException {
		PageContext _jspx_page_context =
			(PageContext)this.getJspContext();
		HttpServletRequest request =
			(HttpServletRequest)_jspx_page_context.getRequest();
		HttpServletResponse response =
			(HttpServletResponse)_jspx_page_context.getResponse();
		
		_jspx_page_context.getSession();
		
		_jspx_page_context.getServletContext();
		ServletConfig config =
			_jspx_page_context.getServletConfig();
		
		JspWriter out =
			(JspWriter)this.getJspContext().getOut();
		// Must run before the message helpers, which take their handlers from this pool; the
		// finally block releases the pool again.
		_jspInit(config);
		
		// Attributes go into page scope only when set, so the EL below can find them. An unset one
		// coerces to an empty string: with no style the output is style="".
		if (getId() != null)
			_jspx_page_context.setAttribute("id", getId());
		if (getClazz() != null)
			_jspx_page_context.setAttribute("clazz", getClazz());
		if (getStyle() != null)
			_jspx_page_context.setAttribute("style", getStyle());
		
		try {
			out
				.write("<div style=\"");
			
			out
				.write((String)PageContextImpl
					.evaluateExpression(
						"${style}", String.class,
						(PageContext)this
							.getJspContext(),
						null));
			
			out
				.write("\" class=\"");
			
			out
				.write((String)PageContextImpl
					.evaluateExpression(
						"${clazz}", String.class,
						(PageContext)this
							.getJspContext(),
						null));
			
			out
				.write("\" id=\"");
			
			out
				.write((String)PageContextImpl
					.evaluateExpression(
						"${id}", String.class,
						(PageContext)this
							.getJspContext(),
						null));
			
			out.write("\">");
			
			out.write("<h3>");
			
			// the tag body becomes the heading
			((JspContextWrapper)this.jspContext)
				.syncBeforeInvoke();
			// A null writer makes invoke write the body to the context's current out, so the
			// heading text lands between the h3 tags.
			this.writer = null;
			if (getJspBody() != null)
				getJspBody().invoke(this.writer);
			
			out.write("</h3>");
			
			out.write("<ul>");
			
			out.write("<li>");
			
			out.write("<label>");
			
			out
				.write("<input class=\"checkbox\" type=\"checkbox\" id=\"");
			
			// The checkbox id is derived from the block id: an id of "left" gives "left-swap" here
			// and "left-swap-both" below.
			out
				.write((String)PageContextImpl
					.evaluateExpression(
						"${id}-swap",
						String.class,
						(PageContext)this
							.getJspContext(),
						null));
			
			out.write("\" />");
			
			// The helper returns false whenever it returns normally. A page skip arrives as
			// SkipPageException and leaves through the catch block.
			if (_jspx_meth_val_message_0(_jspx_page_context))
				return;
			
			out.write("</label>");
			
			out.write("</li>");
			
			out.write("<li>");
			
			out.write("<label>");
			
			out
				.write("<input class=\"checkbox\" type=\"checkbox\" id=\"");
			
			out
				.write((String)PageContextImpl
					.evaluateExpression(
						"${id}-swap-both",
						String.class,
						(PageContext)this
							.getJspContext(),
						null));
			
			out.write("\" />");
			
			if (_jspx_meth_val_message_1(_jspx_page_context))
				return;
			
			out.write("</label>");
			
			out.write("</li>");
			
			out.write("</ul>");
			
			out.write("</div>");
			
		} catch (Throwable t) {
			// SkipPageException, IOException, IllegalStateException and JspException pass through
			// unchanged. Any other throwable, including other runtime exceptions, is wrapped in a
			// new JspException.
			if ((t instanceof SkipPageException))
				throw ((SkipPageException)t);
			if ((t instanceof IOException))
				throw ((IOException)t);
			if ((t instanceof IllegalStateException))
				throw ((IllegalStateException)t);
			if ((t instanceof JspException))
				throw ((JspException)t);
			throw new JspException(t);
		} finally {
			((JspContextWrapper)this.jspContext)
				.syncEndTagFile();
			// Runs on every exit path after the wrapper is synced, so the pool is released even
			// when rendering fails.
			_jspDestroy();
		}
	}
	
	/**
	 * Writes the swap label by setting the pooled MessageTag's key and running its start and end.
	 * The handler is returned to the pool before SKIP_PAGE becomes a SkipPageException, so it is
	 * handed back on both paths.
	 */
	private boolean _jspx_meth_val_message_0(PageContext _jspx_page_context) throws JspException {
		_jspx_page_context.getOut();
		MessageTag theTag = (MessageTag)this._jsp_tagPool.get(MessageTag.class);
		theTag.setPageContext(_jspx_page_context);
		theTag.setParent(null);
		theTag.setKey("practice.message.swap");
		theTag.doStartTag();
		if (theTag.doEndTag() == Tag.SKIP_PAGE) {
			this._jsp_tagPool.reuse(theTag);
			throw new SkipPageException();
		}
		this._jsp_tagPool.reuse(theTag);
		return false;
	}
	
	/**
	 * Same steps as the swap helper, using the swapBoth message key for the second checkbox label.
	 */
	private boolean _jspx_meth_val_message_1(PageContext _jspx_page_context) throws JspException {
		_jspx_page_context.getOut();
		MessageTag theTag = (MessageTag)this._jsp_tagPool.get(MessageTag.class);
		theTag.setPageContext(_jspx_page_context);
		theTag.setParent(null);
		theTag.setKey("practice.message.swapBoth");
		theTag.doStartTag();
		if (theTag.doEndTag() == Tag.SKIP_PAGE) {
			this._jsp_tagPool.reuse(theTag);
			throw new SkipPageException();
		}
		this._jsp_tagPool.reuse(theTag);
		return false;
	}
	
}
