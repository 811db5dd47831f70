/*
 * Renders a hidden report screen as a fixed block of HTML, filling seven headings and labels from
 * the message bundle through the JSTL fmt:message tag. The container hands in a context through
 * setJspContext, which is wrapped and then used by doTag as the page context for all output. doTag
 * creates the tag handler pool, writes markup while calling the seven message helpers in document
 * order, and finally syncs the wrapper and releases the pool. The helpers share that pool, each
 * borrowing one MessageTag and handing it back before it finishes. Failures leave doTag as
 * SkipPageException, IOException, IllegalStateException or JspException, rethrown unchecked.
 */
package app.report.screen;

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

import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.rt.fmt.MessageTag;
import org.glassfish.jsp.api.ResourceInjector;

/**
 * Simple tag whose whole output is written by one doTag call; the pool field lives only from
 * _jspInit to _jspDestroy inside that call.
 */
public final class ReportScreenTag extends SimpleTagSupport implements JspSourceDependent {

	private static final JspFactory _jspFactory = JspFactory.getDefaultFactory();

	private static Vector _jspx_dependants;

	/**
	 * The wrapper built in setJspContext; doTag casts it both to PageContext and to
	 * JspContextWrapper, so setJspContext must run before doTag.
	 */
	private JspContext jspContext;

	private Writer _jspx_sout;

	/**
	 * Pool of MessageTag handlers shared by all seven helpers; null until _jspInit runs, and
	 * released again when doTag ends.
	 */
	private TagHandlerPool _jspx_tagPool_fmt_message_key_nobody;

	private ResourceInjector _jspx_resourceInjector;

	public ReportScreenTag() {
		super();
	}

	@Override
	public void setJspContext(JspContext ctx) {
		super.setJspContext(ctx);
		// Only the wrapper is kept here, so getJspContext and doTag work on it while the
		// superclass holds the context as given.
		this.jspContext = new org.apache.jasper.runtime.JspContextWrapper(ctx, null, null, null, null);
	}

	/**
	 * Returns the wrapper from setJspContext rather than the superclass's context, and null if
	 * setJspContext has not run.
	 */
	public JspContext getJspContext() {
		return this.jspContext;
	}

	@Override
	public Object getDependants() {
		return _jspx_dependants;
	}

	/**
	 * Must run before any helper, since each helper takes its handler from this pool.
	 */
	private void _jspInit(ServletConfig config) {
		_jspx_tagPool_fmt_message_key_nobody = TagHandlerPool.getTagHandlerPool(config);
	}

	/**
	 * Requires _jspInit to have run first; with the pool still null this call throws
	 * NullPointerException.
	 */
	public void _jspDestroy() {
		_jspx_tagPool_fmt_message_key_nobody.release();
	}

	@Override
	public void doTag() {
		try {
		// The cast holds because JspContextWrapper extends PageContext; a context never set here
		// would fail at this line.
		final PageContext pageContext = (PageContext) jspContext;
		final HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		final HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
		pageContext.getSession();
		pageContext.getServletContext();
		ServletConfig _jspx_config = pageContext.getServletConfig();

		javax.servlet.jsp.JspWriter out = jspContext.getOut();
		// Called on every doTag, so each invocation gets a fresh pool that the finally block
		// releases.
		_jspInit(_jspx_config);
		{
			try {
				out.write("<div style=\"display: none;\" id=\"screen-report\">");
				out.write("<div class=\"content-container pngtrans\">");
				out.write("<h2>");
				// The helpers return false on every normal path, so this early return is not
				// taken; a skip request instead arrives as SkipPageException from the helper and
				// is rethrown by the catch below.
				if (_jspx_meth_fmt_message_0(pageContext)) {
					return;
				}
				out.write("</h2>");
				out.write("<div class=\"column-scroll-panel\">");
				out.write("<div class=\"sidebar-navigation sidebar-navigation-open frozen\">");
				out.write("<div class=\"sidebar-top-right\">");
				out.write("<div class=\"sidebar-bottom-left\">");
				out.write("<div class=\"sidebar-bottom-right clearfix\">");
				out.write("<button type=\"button\" class=\"information-button pngtrans\" id=\"report-screen-info\">");
				out.write("<div class=\"background-right\">");
				out.write("<div class=\"background-left\">");
				out.write("<span>");
				if (_jspx_meth_fmt_message_1(pageContext)) {
					return;
				}
				out.write("</span>");
				out.write("</div>");
				out.write("</div>");
				out.write("</button>");
				out.write("<fieldset class=\"column-width-25p item-float-right\">");
				out.write("<label for=\"report-subject-phase-due-items\">");
                                if (_jspx_meth_fmt_message_2(pageContext)) {
                                    return;
                                }
                                // A single colon character follows the translated label text
                                // inside the label element.
                                out.write(':');
				out.write("</label>");
				out.write("<ul class=\"report-phase-list clearfix\" id=\"report-subject-phase-due-items\">");
				// The list is written with one character of code 160 as its only content; the
				// other graph-number and list placeholders below are written the same way.
				out.write(160);
				out.write("</ul>");
				out.write("</fieldset>");
				out.write("<fieldset class=\"column-width-70p select-report-list\">");
				out.write("<ul class=\"tabs\">");
				out.write("<li>");
				out.write("<button class=\"tab\" id=\"report-button-subjects-all\">");
				if (_jspx_meth_fmt_message_3(pageContext)) {
					return;
				}
                                out.write(':');
				out.write("</button>");
				out.write("</li>");
				out.write("<li>");
				out.write("<button class=\"tab\" id=\"report-button-subjects-manual\">");
				if (_jspx_meth_fmt_message_4(pageContext)) {
					return;
				}
                                out.write(':');
				out.write("</button>");
				out.write("</li>");
				out.write("</ul>");
				out.write("<div class=\"tabpanels\" id=\"report-tab-subjects-all\">");
				out.write("<div class=\"tabpanel set\" id=\"report-list-all\">");
				out.write("<p>");
				if (_jspx_meth_fmt_message_5(pageContext)) {
					return;
				}
				out.write("</p>");
				out.write("</div>");
				out.write("<div class=\"multiple-select-list tabpanel set\" id=\"report-list-subject\">");
				out.write(160);
				out.write("</div>");
				out.write("</div>");
				out.write("</fieldset>");
				// The bar graph holds seven items, graph0 to graph6, each placed 90 pixels right
				// of the last: left is 15 plus 90 times the index, so graph3 sits at 15 + 270 =
				// 285 and graph6 at 555.
				out.write("<fieldset class=\"column-width-70p bargraph-shell\">");
				out.write("<label>");
				if (_jspx_meth_fmt_message_6(pageContext)) {
					return;
				}
				out.write("</label>");
				out.write("<ul class=\"bargraph\">");
				out.write("<li style=\"left: 15px;\" id=\"graph0\">");
				out.write("<label class=\"graph-label\">");
				out.write("<b>");
				// Only the first item is labelled with a word; the other six carry a plus sign and
				// their offset, written as two separate strings.
				out.write("today ");
				out.write("</b>");
				out.write("<br />");
				out.write("dec 12 2011");
				out.write("</label>");
				out.write("<label class=\"graph-number\">");
				out.write(160);
				out.write("</label>");
				out.write("</li>");
				out.write("<li style=\"left: 105px;\" id=\"graph1\">");
				out.write("<label class=\"graph-label\">");
				out.write("<b>");
				out.write("+");
				out.write("1");
				out.write("</b>");
				out.write("<br />");
				out.write("dec 12 2011");
				out.write("</label>");
				out.write("<label class=\"graph-number\">");
				out.write(160);
				out.write("</label>");
				out.write("</li>");
				out.write("<li style=\"left: 195px;\" id=\"graph2\">");
				out.write("<label class=\"graph-label\">");
				out.write("<b>");
				out.write("+");
				out.write("2");
				out.write("</b>");
				out.write("<br />");
				out.write("dec 12 2011");
				out.write("</label>");
				out.write("<label class=\"graph-number\">");
				out.write(160);
				out.write("</label>");
				out.write("</li>");
				out.write("<li style=\"left: 285px;\" id=\"graph3\">");
				out.write("<label class=\"graph-label\">");
				out.write("<b>");
				out.write("+");
				out.write("3");
				out.write("</b>");
				out.write("<br />");
				out.write("04.12.2011");
				out.write("</label>");
				out.write("<label class=\"graph-number\">");
				out.write(160);
				out.write("</label>");
				out.write("</li>");
				out.write("<li style=\"left: 375px;\" id=\"graph4\">");
				out.write("<label class=\"graph-label\">");
				out.write("<b>");
				out.write("+");
				out.write("4");
				out.write("</b>");
				out.write("<br />");
				out.write("05.12.2011");
				out.write("</label>");
				out.write("<label class=\"graph-number\">");
				out.write(160);
				out.write("</label>");
				out.write("</li>");
				out.write("<li style=\"left: 465px;\" id=\"graph5\">");
				out.write("<label class=\"graph-label\">");
				out.write("<b>");
				out.write("+");
				out.write("5");
				out.write("</b>");
				out.write("<br />");
				out.write("06.12.2011");
				out.write("</label>");
				out.write("<label class=\"graph-number\">");
				out.write(160);
				out.write("</label>");
				out.write("</li>");
				out.write("<li style=\"left: 555px;\" id=\"graph6\">");
				out.write("<label class=\"graph-label\">");
				out.write("<b>");
				out.write("+");
				out.write("6");
				out.write("</b>");
				out.write("<br />");
				out.write("07.12.2011");
				out.write("</label>");
				out.write("<label class=\"graph-number\">");
				out.write(160);
				out.write("</label>");
				out.write("</li>");
				out.write("</ul>");
				out.write("</fieldset>");
				// Closes, innermost first, the seven div elements opened from screen-report
				// through sidebar-bottom-right; the two fieldset-level divs were closed above.
				out.write("</div>");
				out.write("</div>");
				out.write("</div>");
				out.write("</div>");
				out.write("</div>");
				out.write("</div>");
				out.write("</div>");
			} catch (Throwable t) {
				// Exceptions of the four listed kinds pass through unchanged, so callers can still
				// tell a page skip or an I/O error apart; anything else is wrapped in a
				// JspException.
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
				((org.apache.jasper.runtime.JspContextWrapper) this.jspContext).syncEndTagFile();
				// Runs after the wrapper sync on every exit, normal, early return or thrown, so
				// the pool created by _jspInit is always released.
				_jspDestroy();
			}
		}
		} catch (Throwable undeclared) {
			// doTag declares no checked exceptions, so the rethrow goes through sneakyThrow; the
			// throw keyword here is never reached because sneakyThrow itself throws.
			throw sneakyThrow(undeclared);
		}
	}

	/**
	 * Borrows a MessageTag from the pool, sets it up as a top-level tag with the given key and
	 * runs its start and end steps, which write the text to the page; the handler always goes back
	 * to the pool, and SKIP_PAGE from doEndTag becomes a SkipPageException.
	 */
	private boolean _jspx_meth_fmt_message_0(PageContext pageContext) throws JspException {
		JspWriter out = pageContext.getOut();
		MessageTag _jspx_th_fmt_message_0 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
		_jspx_th_fmt_message_0.setPageContext(pageContext);
		// No enclosing tag, so the message tag looks up its bundle without a parent fmt:bundle.
		_jspx_th_fmt_message_0.setParent(null);
		_jspx_th_fmt_message_0.setKey("report.heading.statistics");
		int _jspx_eval_fmt_message_0 = _jspx_th_fmt_message_0.doStartTag();
		// The handler is returned to the pool before throwing, so a skipped page does not leave it
		// checked out.
		if (_jspx_th_fmt_message_0.doEndTag() == Tag.SKIP_PAGE) {
			_jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_0);
			throw new SkipPageException();
		}
		_jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_0);
		return false;
	}

	/**
	 * Same steps as _jspx_meth_fmt_message_0, for the text inside the information button.
	 */
	private boolean _jspx_meth_fmt_message_1(PageContext pageContext) throws JspException {
		JspWriter out = pageContext.getOut();
		MessageTag _jspx_th_fmt_message_1 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
		_jspx_th_fmt_message_1.setPageContext(pageContext);
		_jspx_th_fmt_message_1.setParent(null);
		_jspx_th_fmt_message_1.setKey("common.label.info");
		int _jspx_eval_fmt_message_1 = _jspx_th_fmt_message_1.doStartTag();
		if (_jspx_th_fmt_message_1.doEndTag() == Tag.SKIP_PAGE) {
			_jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_1);
			throw new SkipPageException();
		}
		_jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_1);
		return false;
	}

        /**
         * Same steps as _jspx_meth_fmt_message_0, for the label of the due-items list; doTag
         * appends the colon after it.
         */
        private boolean _jspx_meth_fmt_message_2(PageContext pageContext) throws JspException {
		JspWriter out = pageContext.getOut();
		MessageTag _jspx_th_fmt_message_2 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
		_jspx_th_fmt_message_2.setPageContext(pageContext);
		_jspx_th_fmt_message_2.setParent(null);
		_jspx_th_fmt_message_2.setKey("report.label.numberOfItemsIn");
		int _jspx_eval_fmt_message_2 = _jspx_th_fmt_message_2.doStartTag();
		if (_jspx_th_fmt_message_2.doEndTag() == Tag.SKIP_PAGE) {
			_jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_2);
			throw new SkipPageException();
		}
		_jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_2);
		return false;
	}

        /**
         * Same steps as _jspx_meth_fmt_message_0, for the first tab button's text.
         */
        private boolean _jspx_meth_fmt_message_3(PageContext pageContext) throws JspException {
		JspWriter out = pageContext.getOut();
		MessageTag _jspx_th_fmt_message_3 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
		_jspx_th_fmt_message_3.setPageContext(pageContext);
		_jspx_th_fmt_message_3.setParent(null);
		_jspx_th_fmt_message_3.setKey("common.command.selectAll");
		int _jspx_eval_fmt_message_3 = _jspx_th_fmt_message_3.doStartTag();
		if (_jspx_th_fmt_message_3.doEndTag() == Tag.SKIP_PAGE) {
			_jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_3);
			throw new SkipPageException();
		}
		_jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_3);
		return false;
	}

        /**
         * Same steps as _jspx_meth_fmt_message_0, for the second tab button's text.
         */
        private boolean _jspx_meth_fmt_message_4(PageContext pageContext) throws JspException {
		JspWriter out = pageContext.getOut();
		MessageTag _jspx_th_fmt_message_4 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
		_jspx_th_fmt_message_4.setPageContext(pageContext);
		_jspx_th_fmt_message_4.setParent(null);
		_jspx_th_fmt_message_4.setKey("report.label.selectManual");
		int _jspx_eval_fmt_message_4 = _jspx_th_fmt_message_4.doStartTag();
		if (_jspx_th_fmt_message_4.doEndTag() == Tag.SKIP_PAGE) {
			_jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_4);
			throw new SkipPageException();
		}
		_jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_4);
		return false;
	}

        /**
         * Same steps as _jspx_meth_fmt_message_0, for the paragraph shown in the first tab panel.
         */
        private boolean _jspx_meth_fmt_message_5(PageContext pageContext) throws JspException {
		JspWriter out = pageContext.getOut();
		MessageTag _jspx_th_fmt_message_5 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
		_jspx_th_fmt_message_5.setPageContext(pageContext);
		_jspx_th_fmt_message_5.setParent(null);
		_jspx_th_fmt_message_5.setKey("report.label.allComment");
		int _jspx_eval_fmt_message_5 = _jspx_th_fmt_message_5.doStartTag();
		if (_jspx_th_fmt_message_5.doEndTag() == Tag.SKIP_PAGE) {
			_jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_5);
			throw new SkipPageException();
		}
		_jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_5);
		return false;
	}

        /**
         * Same steps as _jspx_meth_fmt_message_0, for the label above the bar graph.
         */
        private boolean _jspx_meth_fmt_message_6(PageContext pageContext) throws JspException {
		JspWriter out = pageContext.getOut();
		MessageTag _jspx_th_fmt_message_6 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
		_jspx_th_fmt_message_6.setPageContext(pageContext);
		_jspx_th_fmt_message_6.setParent(null);
		_jspx_th_fmt_message_6.setKey("report.label.overview");
		int _jspx_eval_fmt_message_6 = _jspx_th_fmt_message_6.doStartTag();
		if (_jspx_th_fmt_message_6.doEndTag() == Tag.SKIP_PAGE) {
			_jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_6);
			throw new SkipPageException();
		}
		_jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_6);
		return false;
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the throwable passed in is thrown as it is,
		// checked or not; the RuntimeException return type only lets callers write throw before
		// the call.
		throw (T) thrown;
	}
}
