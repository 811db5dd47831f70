/*
 * Renders the hidden admin settings container as HTML for a JSP simple tag. doTag writes the fixed
 * markup in order and calls one private helper for each localized label or conditional block. Each
 * helper borrows a JSTL handler from a pool, runs its start and end phases, then hands it back.
 * The optional fullVersion attribute is copied into the wrapped context's page scope, where three
 * conditional blocks read it through ${fullVersion} to add the admin account choice, the
 * identical-answer radios and the phase option. Pools are built at the start of each doTag and
 * released in its finally block, so helpers can only run between those two points.
 */
package org.lorraria.settings.tags;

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
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.SimpleTag;
import javax.servlet.jsp.tagext.SimpleTagSupport;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagAdapter;

import app.ui.tags.register.RadioYesNoTag;
import org.apache.jasper.runtime.JspContextWrapper;
import org.apache.jasper.runtime.JspFragmentHelper;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.PageContextImpl;
import org.glassfish.jsp.api.ResourceInjector;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.rt.core.IfTag;
import org.apache.taglibs.standard.tag.rt.fmt.MessageTag;
import org.apache.taglibs.standard.tag.rt.fmt.ParamTag;

/**
 * Holds per-render state in instance fields: the context wrapper is set by setJspContext and the
 * pools are replaced on every doTag, so one instance renders one tag at a time.
 */
public final class AdminSettingsPanel extends SimpleTagSupport implements
		JspSourceDependent {

	private static final JspFactory jspFactory = JspFactory.getDefaultFactory();

	/**
	 * Resource paths this handler reports as dependencies, filled once in the static block and
	 * returned by getDependants.
	 */
	private static Vector dependants;
	/**
	 * Wrapper built in setJspContext around the context the container supplies; doTag casts it to
	 * PageContext, and every EL evaluation here runs against it, so fullVersion published in doTag
	 * is read back from this same object.
	 */
	private JspContext jspContext;
	private Writer _jspx_sout;
	/**
	 * Pool for the c:if handlers; each conditional helper takes one and returns it with reuse,
	 * including the nested test in renderLibraryPrefsSection.
	 */
	private TagHandlerPool _jspx_th_c_if;
	/**
	 * Pool for the message handlers that have no body, shared by most label helpers.
	 */
	private TagHandlerPool _jspx_th_fmt_message;
	/**
	 * Separate pool used only by identicalAnswerLabel, whose message handler gets a body carrying
	 * a parameter.
	 */
	private TagHandlerPool _jspx_th_fmt_message1;
	/**
	 * Pool for the single fmt:param handler taken in chosenUserAnswer.
	 */
	private TagHandlerPool _jspx_th_fmt_param;
	private ResourceInjector _jspx_resourceInjector;
	/**
	 * Null unless the tag attribute was set; doTag publishes it to page scope only when non-null.
	 */
	private Boolean fullVersion;

	static {
		dependants = new Vector(1);
		dependants.add("/WEB-INF/tags/component/choose-panel.tagx");
	}

	@Override
	public void setJspContext(JspContext ctx) {
		super.setJspContext(ctx);
		// The parent keeps the raw context while rendering uses this wrapper; the null arguments
		// pass it no variable lists.
		jspContext = new JspContextWrapper(ctx, null, null, null,null) ;
	}

	public JspContext getJspContext() {
		// Returns the wrapper rather than the inherited raw context, which is what the EL lookups
		// in the conditional helpers receive.
		return this.jspContext;
	}

	public Boolean getFullVersion() {
		return fullVersion;
	}

	public void setFullVersion(Boolean fullVersion) {
		this.fullVersion = fullVersion;
	}

	public Object getDependants() {
		// Hands out the shared static list itself, not a copy.
		return dependants;
	}

	private void initPools(ServletConfig config) {
		// Fresh pools are made from the servlet config on every doTag, replacing any from an
		// earlier call.
		_jspx_th_c_if = TagHandlerPool.getTagHandlerPool(config);
		_jspx_th_fmt_message = TagHandlerPool.getTagHandlerPool(config);
		_jspx_th_fmt_message1 = TagHandlerPool.getTagHandlerPool(config);
		_jspx_th_fmt_param = TagHandlerPool.getTagHandlerPool(config);
	}

	public void releasePools() {
		// Runs from doTag's finally block, so it also runs after a skip or a failure; calling it
		// before initPools would hit null fields.
		_jspx_th_c_if.release();
		_jspx_th_fmt_message.release();
		_jspx_th_fmt_message1.release();
		_jspx_th_fmt_param.release();
	}

	/**
	 * Writes the container markup top to bottom; a helper returning true stops output at that
	 * point, leaving any elements opened so far unclosed.
	 */
	public void doTag() {
		try {
			// The wrapper is a PageContext, so this cast holds once setJspContext has run.
			PageContext pageContext = (PageContext) jspContext;
			HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
			HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
			pageContext.getSession();
			pageContext.getServletContext();
			ServletConfig config = pageContext.getServletConfig();
			JspWriter out = jspContext.getOut();
			// Must come before any helper, since every helper pulls handlers from these pools.
			initPools(config);
			// A null value is not stored, so ${fullVersion} falls through to whatever the wrapper
			// finds elsewhere, and when nothing is found EL coercion of null to Boolean makes it
			// false.
			if (getFullVersion() != null) {
				pageContext.setAttribute("fullVersion", getFullVersion());
			}
			try {
				// The container starts hidden by inline style; the optional account fieldset goes
				// directly inside it, ahead of the user-management fieldset.
				out.write("<div style=\"display: none\" id=\"setting-container-admin\">");
				{
					// Admin account fieldset, written only when fullVersion is true.
					if (renderAdminAccountSection(pageContext)) {
						return;
					}
					out.write("<fieldset>");
					out.write("<h3>");
					if (userManagementHeading(pageContext)) {
						return;
					}
					out.write("</h3>");
					out.write("<ul>");
					out.write("<li class=\"column-width-50p\">");
					out.write("<label for=\"admin-setting-user-select\">");
					if (selectUserLabel(pageContext)) {
						return;
					}
					out.write("</label>");
					out.write("<select id=\"admin-setting-user-select\">");
					// One non-breaking space keeps the select from being written as an empty
					// element.
					out.write('\u00a0');
					out.write("</select>");
					out.write("</li>");
					out.write("<li class=\"clearfix\">");
					out.write("<button style=\"margin-top:14px;\" class=\"default\" id=\"admin-settings-delete-user\">");
					if (deleteUserCommand(pageContext)) {
						return;
					}
					// Colon separates the localized command text from the span that follows it
					// inside the button.
					out.write(':');
					out.write("<span style=\"font-weight:normal\" id=\"admin-settings-chosen-user-delete\">");
					out.write('\u00a0');
					out.write("</span>");
					out.write("</button>");
					out.write("</li>");
					out.write("<li class=\"item-float-left\">");
					out.write("<input style=\"margin-top: 15px; margin-left: 0; margin-right: 0\" type=\"checkbox\" class=\"checkbox\" id=\"admin-settings-check-password\" />");
					out.write("</li>");
					out.write("<li class=\"column-width-45p\">");
					out.write("<label for=\"admin-settings-new-password\">");
					if (newPasswordLabel(pageContext)) {
						return;
					}
					out.write("</label>");
					out.write("<input disabled=\"disabled\" id=\"admin-settings-new-password\" type=\"password\" />");
					out.write("</li>");
					out.write("<li style=\"margin-bottom: 10px\" class=\"column-width-50p clearfix\">");
					out.write("<label for=\"admin-settings-new-password-retyped\">");
					if (repeatNewPasswordLabel(pageContext)) {
						return;
					}
					out.write("</label>");
					out.write("<input disabled=\"disabled\" id=\"admin-settings-new-password-retyped\" type=\"password\" />");
					out.write("</li>");
					// The identical-answer items must be written while the list opened above is
					// still open, before its closing tag.
					if (renderIdenticalAnswerSection(pageContext)) {
						return;
					}
					out.write("</ul>");
					// Written after the list closes but inside the fieldset; it appears only when
					// fullVersion is true and adminLibraryPrefs is not true.
					if (renderPhaseSection(pageContext)) {
						return;
					}
					out.write("</fieldset>");
					out.write("</div>");
				}
			} catch (Throwable t) {
				// Page skips, IOException, IllegalStateException and JspException pass through
				// unchanged; any other throwable is wrapped in a new JspException.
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
				((JspContextWrapper) jspContext).syncEndTagFile();
				// Runs after the wrapper sync on every exit path, so the next doTag starts again
				// from initPools.
				releasePools();
			}
		} catch (Throwable undeclared) {
			// doTag declares no checked exceptions, so sneakyThrow lets an IOException or
			// JspException leave as it is; it never returns, so this throw only completes the
			// statement.
			throw sneakyThrow(undeclared);
		}
	}

	/**
	 * Runs a c:if on ${fullVersion}; per JSTL, doStartTag returns SKIP_BODY for a false test and
	 * otherwise the body runs once, since that tag's doAfterBody asks for no second pass. Example:
	 * fullVersion true writes the fieldset with two radios, the second pre-checked; fullVersion
	 * unset writes nothing.
	 */
	private boolean renderAdminAccountSection(PageContext pageContext)
			throws JspException, IOException {
		JspWriter out = pageContext.getOut();
		IfTag _jspx_th_c_if_0 = (IfTag) _jspx_th_c_if.get(IfTag.class);
		_jspx_th_c_if_0.setPageContext(pageContext);
		_jspx_th_c_if_0.setParent(null);
		// booleanValue needs a non-null Boolean; evaluating with Boolean.class coerces a missing
		// attribute to false, so the unboxing does not see null.
		_jspx_th_c_if_0
				.setTest(((Boolean) PageContextImpl.evaluateExpression(
						"${fullVersion}", Boolean.class,
						(PageContext) getJspContext(), null))
						.booleanValue());
		int _jspx_eval_c_if_0 = _jspx_th_c_if_0.doStartTag();
		if (_jspx_eval_c_if_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
			do {
				out.write("<fieldset>");
				out.write("<h3>");
				// Child labels get the if handler as their parent so nested handlers can find
				// their enclosing tag.
				if (adminAccountHeading(_jspx_th_c_if_0, pageContext)) {
					return true;
				}
				out.write("</h3>");
				out.write("<button class=\"information-button pngtrans\" id=\"settings-admin-info\">");
				out.write("<span>");
				if (infoLabel(_jspx_th_c_if_0, pageContext)) {
					return true;
				}
				out.write("</span>");
				out.write("</button>");
				out.write("<ul>");
				out.write("<li class=\"column-width-50p\">");
				out.write("<label>");
				out.write("<input name=\"admin-account\" class=\"radiobox\" id=\"settings-admin-one\" type=\"radio\" />");
				if (iAmAdminLabel(_jspx_th_c_if_0, pageContext)) {
					return true;
				}
				out.write("</label>");
				out.write("</li>");
				out.write("<li class=\"column-width-50p\">");
				out.write("<label>");
				out.write("<input checked=\"checked\" name=\"admin-account\" class=\"radiobox\" id=\"settings-admin-all\" type=\"radio\" />");
				if (allUsersAdminsLabel(_jspx_th_c_if_0, pageContext)) {
					return true;
				}
				out.write("</label>");
				out.write("</li>");
				out.write("</ul>");
				out.write("</fieldset>");
			} while (_jspx_th_c_if_0.doAfterBody() == javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN);
		}
		// The handler goes back to the pool before the skip is thrown, so a page skip does not
		// keep it checked out.
		if (_jspx_th_c_if_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			_jspx_th_c_if.reuse(_jspx_th_c_if_0);
			throw new SkipPageException();
		}
		_jspx_th_c_if.reuse(_jspx_th_c_if_0);
		return false;
	}

	/**
	 * Writes the localized text for its key; per JSTL, fmt:message produces its output in
	 * doEndTag, so a message without a body needs only the two phases.
	 */
	private boolean adminAccountHeading(JspTag _jspx_th_c_if_0,
			PageContext pageContext) throws JspException, IOException {
		JspWriter out = pageContext.getOut();
		MessageTag _jspx_th_fmt_message_0 = (MessageTag) _jspx_th_fmt_message.get(MessageTag.class);
		_jspx_th_fmt_message_0.setPageContext(pageContext);
		_jspx_th_fmt_message_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_if_0);
		_jspx_th_fmt_message_0.setKey("adminSettings.heading.adminAccount");
		int _jspx_eval_fmt_message_0 = _jspx_th_fmt_message_0.doStartTag();
		if (_jspx_th_fmt_message_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			_jspx_th_fmt_message.reuse(_jspx_th_fmt_message_0);
			throw new SkipPageException();
		}
		_jspx_th_fmt_message.reuse(_jspx_th_fmt_message_0);
		return false;
	}

	/**
	 * Same borrow, run, return pattern with a different key; the text lands inside the info
	 * button's span.
	 */
	private boolean infoLabel(JspTag _jspx_th_c_if_0, PageContext pageContext)
			throws JspException, IOException {
		JspWriter out = pageContext.getOut();
		MessageTag _jspx_th_fmt_message_0 = (MessageTag) _jspx_th_fmt_message.get(MessageTag.class);
		_jspx_th_fmt_message_0.setPageContext(pageContext);
		_jspx_th_fmt_message_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_if_0);
		_jspx_th_fmt_message_0.setKey("common.label.info");
		int _jspx_eval_fmt_message_0 = _jspx_th_fmt_message_0.doStartTag();
		if (_jspx_th_fmt_message_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			_jspx_th_fmt_message.reuse(_jspx_th_fmt_message_0);
			throw new SkipPageException();
		}
		_jspx_th_fmt_message.reuse(_jspx_th_fmt_message_0);
		return false;
	}

	/**
	 * Label for the first radio of the admin-account group, parented to the enclosing if handler.
	 */
	private boolean iAmAdminLabel(JspTag _jspx_th_c_if_0, PageContext pageContext)
			throws JspException, IOException {
		JspWriter out = pageContext.getOut();
		MessageTag _jspx_th_fmt_message_0 = (MessageTag) _jspx_th_fmt_message.get(MessageTag.class);
		_jspx_th_fmt_message_0.setPageContext(pageContext);
		_jspx_th_fmt_message_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_if_0);
		_jspx_th_fmt_message_0.setKey("adminSettings.label.iAmAdmin");
		int _jspx_eval_fmt_message_0 = _jspx_th_fmt_message_0.doStartTag();
		if (_jspx_th_fmt_message_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			_jspx_th_fmt_message.reuse(_jspx_th_fmt_message_0);
			throw new SkipPageException();
		}
		_jspx_th_fmt_message.reuse(_jspx_th_fmt_message_0);
		return false;
	}

	/**
	 * Label for the pre-checked second radio of the same group.
	 */
	private boolean allUsersAdminsLabel(JspTag _jspx_th_c_if_0,
			PageContext pageContext) throws JspException, IOException {
		JspWriter out = pageContext.getOut();
		MessageTag _jspx_th_fmt_message_0 = (MessageTag) _jspx_th_fmt_message.get(MessageTag.class);
		_jspx_th_fmt_message_0.setPageContext(pageContext);
		_jspx_th_fmt_message_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_if_0);
		_jspx_th_fmt_message_0.setKey("adminSettings.label.allUsersAreAdmins");
		int _jspx_eval_fmt_message_0 = _jspx_th_fmt_message_0.doStartTag();
		if (_jspx_th_fmt_message_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			_jspx_th_fmt_message.reuse(_jspx_th_fmt_message_0);
			throw new SkipPageException();
		}
		_jspx_th_fmt_message.reuse(_jspx_th_fmt_message_0);
		return false;
	}

	/**
	 * Top-level label, so its parent is null; the h3 written just before it receives the text.
	 */
	private boolean userManagementHeading(PageContext pageContext)
			throws JspException, IOException {
		JspWriter out = pageContext.getOut();
		MessageTag _jspx_th_fmt_message_0 = (MessageTag) _jspx_th_fmt_message.get(MessageTag.class);
		_jspx_th_fmt_message_0.setPageContext(pageContext);
		_jspx_th_fmt_message_0.setParent(null);
		_jspx_th_fmt_message_0.setKey("userSettings.heading.userManageemnt");
		int _jspx_eval_fmt_message_0 = _jspx_th_fmt_message_0.doStartTag();
		if (_jspx_th_fmt_message_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			_jspx_th_fmt_message.reuse(_jspx_th_fmt_message_0);
			throw new SkipPageException();
		}
		_jspx_th_fmt_message.reuse(_jspx_th_fmt_message_0);
		return false;
	}

	/**
	 * Fills the label tied to the user select by its for attribute; no enclosing handler, so the
	 * parent is null.
	 */
	private boolean selectUserLabel(PageContext pageContext)
			throws JspException, IOException {
		JspWriter out = pageContext.getOut();
		MessageTag _jspx_th_fmt_message_0 = (MessageTag) _jspx_th_fmt_message.get(MessageTag.class);
		_jspx_th_fmt_message_0.setPageContext(pageContext);
		_jspx_th_fmt_message_0.setParent(null);
		_jspx_th_fmt_message_0.setKey("common.label.selectUser");
		int _jspx_eval_fmt_message_0 = _jspx_th_fmt_message_0.doStartTag();
		if (_jspx_th_fmt_message_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			_jspx_th_fmt_message.reuse(_jspx_th_fmt_message_0);
			throw new SkipPageException();
		}
		_jspx_th_fmt_message.reuse(_jspx_th_fmt_message_0);
		return false;
	}

	/**
	 * Text written inside the delete button, ahead of the colon and the chosen-user span.
	 */
	private boolean deleteUserCommand(PageContext pageContext)
			throws JspException, IOException {
		JspWriter out = pageContext.getOut();
		MessageTag _jspx_th_fmt_message_0 = (MessageTag) _jspx_th_fmt_message.get(MessageTag.class);
		_jspx_th_fmt_message_0.setPageContext(pageContext);
		_jspx_th_fmt_message_0.setParent(null);
		_jspx_th_fmt_message_0.setKey("userSettings.command.deleteUser");
		int _jspx_eval_fmt_message_0 = _jspx_th_fmt_message_0.doStartTag();
		if (_jspx_th_fmt_message_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			_jspx_th_fmt_message.reuse(_jspx_th_fmt_message_0);
			throw new SkipPageException();
		}
		_jspx_th_fmt_message.reuse(_jspx_th_fmt_message_0);
		return false;
	}

	/**
	 * Label for the first disabled password input.
	 */
	private boolean newPasswordLabel(PageContext pageContext)
			throws JspException, IOException {
		JspWriter out = pageContext.getOut();
		MessageTag _jspx_th_fmt_message_0 = (MessageTag) _jspx_th_fmt_message.get(MessageTag.class);
		_jspx_th_fmt_message_0.setPageContext(pageContext);
		_jspx_th_fmt_message_0.setParent(null);
		_jspx_th_fmt_message_0.setKey("userSettings.label.newPassword");
		int _jspx_eval_fmt_message_0 = _jspx_th_fmt_message_0.doStartTag();
		if (_jspx_th_fmt_message_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			_jspx_th_fmt_message.reuse(_jspx_th_fmt_message_0);
			throw new SkipPageException();
		}
		_jspx_th_fmt_message.reuse(_jspx_th_fmt_message_0);
		return false;
	}

	/**
	 * Label for the second disabled password input.
	 */
	private boolean repeatNewPasswordLabel(PageContext pageContext)
			throws JspException, IOException {
		JspWriter out = pageContext.getOut();
		MessageTag _jspx_th_fmt_message_0 = (MessageTag) _jspx_th_fmt_message.get(MessageTag.class);
		_jspx_th_fmt_message_0.setPageContext(pageContext);
		_jspx_th_fmt_message_0.setParent(null);
		_jspx_th_fmt_message_0.setKey("userSettings.label.repeatNewPassword");
		int _jspx_eval_fmt_message_0 = _jspx_th_fmt_message_0.doStartTag();
		if (_jspx_th_fmt_message_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			_jspx_th_fmt_message.reuse(_jspx_th_fmt_message_0);
			throw new SkipPageException();
		}
		_jspx_th_fmt_message.reuse(_jspx_th_fmt_message_0);
		return false;
	}

	/**
	 * Second fullVersion-gated block. It writes list items only, so it must run while the list
	 * from doTag is open; the yes radio is pre-checked and both radios share one group name.
	 */
	private boolean renderIdenticalAnswerSection(PageContext pageContext)
			throws JspException, IOException {
		JspWriter out = pageContext.getOut();
		IfTag _jspx_th_c_if_0 = (IfTag) _jspx_th_c_if.get(IfTag.class);
		_jspx_th_c_if_0.setPageContext(pageContext);
		_jspx_th_c_if_0.setParent(null);
		_jspx_th_c_if_0
				.setTest(((Boolean) PageContextImpl.evaluateExpression(
						"${fullVersion}", Boolean.class,
						(PageContext) getJspContext(), null))
						.booleanValue());
		int _jspx_eval_c_if_0 = _jspx_th_c_if_0.doStartTag();
		if (_jspx_eval_c_if_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
			do {
				out.write("<li class=\"column-width-100p\">");
				if (identicalAnswerLabel(_jspx_th_c_if_0, pageContext)) {
					return true;
				}
				out.write("</li>");
				out.write("<li>");
				out.write("<label class=\"item-float-left\">");
				out.write("<input checked=\"checked\" name=\"settings-identical-answer\" class=\"radiobox\" type=\"radio\" id=\"admin-settings-recitation-correct-yes\" />");
				if (yesCommand(_jspx_th_c_if_0, pageContext)) {
					return true;
				}
				out.write("</label>");
				out.write("<label>");
				out.write("<input name=\"settings-identical-answer\" class=\"radiobox\" type=\"radio\" id=\"admin-settings-recitation-correct-no\" />");
				if (noCommand(_jspx_th_c_if_0, pageContext)) {
					return true;
				}
				out.write("</label>");
				out.write("</li>");
			} while (_jspx_th_c_if_0.doAfterBody() == javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN);
		}
		if (_jspx_th_c_if_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			_jspx_th_c_if.reuse(_jspx_th_c_if_0);
			throw new SkipPageException();
		}
		_jspx_th_c_if.reuse(_jspx_th_c_if_0);
		return false;
	}

	/**
	 * A message with a body: per JSTL, MessageTag asks for a buffered body, so out is redirected
	 * into a BodyContent for the param child and restored by popBody before doEndTag writes the
	 * formatted message to the page.
	 */
	private boolean identicalAnswerLabel(JspTag _jspx_th_c_if_0,
			PageContext pageContext) throws JspException, IOException {
		JspWriter out = pageContext.getOut();
		MessageTag _jspx_th_fmt_message_1 = (MessageTag) _jspx_th_fmt_message1.get(MessageTag.class);
		_jspx_th_fmt_message_1.setPageContext(pageContext);
		_jspx_th_fmt_message_1.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_if_0);
		_jspx_th_fmt_message_1.setKey("userSettings.label.identicalAnswer");
		int _jspx_eval_fmt_message_1 = _jspx_th_fmt_message_1.doStartTag();
		// With EVAL_BODY_INCLUDE the body would go straight to the current writer, so pushBody and
		// doInitBody happen only in the buffered case.
		if (_jspx_eval_fmt_message_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
			if (_jspx_eval_fmt_message_1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
				out = pageContext.pushBody();
				_jspx_th_fmt_message_1
						.setBodyContent((BodyContent) out);
				_jspx_th_fmt_message_1.doInitBody();
			}
			do {
				if (chosenUserAnswer(_jspx_th_fmt_message_1, pageContext)) {
					return true;
				}
			} while (_jspx_th_fmt_message_1.doAfterBody() == javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN);
			// Must mirror the pushBody above, otherwise later output would keep going into the
			// body buffer.
			if (_jspx_eval_fmt_message_1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
				out = pageContext.popBody();
		}
		if (_jspx_th_fmt_message_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			_jspx_th_fmt_message1.reuse(_jspx_th_fmt_message_1);
			throw new SkipPageException();
		}
		_jspx_th_fmt_message1.reuse(_jspx_th_fmt_message_1);
		return false;
	}

	/**
	 * Supplies the message's parameter; with no value attribute, a JSTL param takes its body text
	 * as the value, here the span markup, so the label text carries that span at its placeholder.
	 */
	private boolean chosenUserAnswer(JspTag _jspx_th_fmt_message_1,
			PageContext pageContext) throws JspException, IOException {
		JspWriter out = pageContext.getOut();
		ParamTag _jspx_th_fmt_param_0 = (ParamTag) _jspx_th_fmt_param.get(ParamTag.class);
		_jspx_th_fmt_param_0.setPageContext(pageContext);
		// Parented to the message handler, which is where the param hands over its value when it
		// ends.
		_jspx_th_fmt_param_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fmt_message_1);
		int _jspx_eval_fmt_param_0 = _jspx_th_fmt_param_0.doStartTag();
		if (_jspx_eval_fmt_param_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
			if (_jspx_eval_fmt_param_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
				out = pageContext.pushBody();
				_jspx_th_fmt_param_0
						.setBodyContent((BodyContent) out);
				_jspx_th_fmt_param_0.doInitBody();
			}
			do {
				// Written into the param's body buffer, not directly to the page.
				out.write("<span id=\"admin-settings-chosen-user-answer\">");
				out.write('\u00a0');
				out.write("</span>");
			} while (_jspx_th_fmt_param_0
					.doAfterBody() == javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN);
			if (_jspx_eval_fmt_param_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
				out = pageContext.popBody();
		}
		if (_jspx_th_fmt_param_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			_jspx_th_fmt_param.reuse(_jspx_th_fmt_param_0);
			throw new SkipPageException();
		}
		_jspx_th_fmt_param.reuse(_jspx_th_fmt_param_0);
		return false;
	}

	/**
	 * Yes text inside the pre-checked radio's label.
	 */
	private boolean yesCommand(JspTag _jspx_th_c_if_0, PageContext pageContext)
			throws JspException, IOException {
		JspWriter out = pageContext.getOut();
		MessageTag _jspx_th_fmt_message_0 = (MessageTag) _jspx_th_fmt_message.get(MessageTag.class);
		_jspx_th_fmt_message_0.setPageContext(pageContext);
		_jspx_th_fmt_message_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_if_0);
		_jspx_th_fmt_message_0.setKey("common.command.yes");
		int _jspx_eval_fmt_message_0 = _jspx_th_fmt_message_0.doStartTag();
		if (_jspx_th_fmt_message_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			_jspx_th_fmt_message.reuse(_jspx_th_fmt_message_0);
			throw new SkipPageException();
		}
		_jspx_th_fmt_message.reuse(_jspx_th_fmt_message_0);
		return false;
	}

	/**
	 * No text inside the second radio's label.
	 */
	private boolean noCommand(JspTag _jspx_th_c_if_0, PageContext pageContext)
			throws JspException, IOException {
		JspWriter out = pageContext.getOut();
		MessageTag _jspx_th_fmt_message_0 = (MessageTag) _jspx_th_fmt_message.get(MessageTag.class);
		_jspx_th_fmt_message_0.setPageContext(pageContext);
		_jspx_th_fmt_message_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_if_0);
		_jspx_th_fmt_message_0.setKey("common.command.no");
		int _jspx_eval_fmt_message_0 = _jspx_th_fmt_message_0.doStartTag();
		if (_jspx_th_fmt_message_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			_jspx_th_fmt_message.reuse(_jspx_th_fmt_message_0);
			throw new SkipPageException();
		}
		_jspx_th_fmt_message.reuse(_jspx_th_fmt_message_0);
		return false;
	}

	/**
	 * Outer gate on fullVersion; its body only delegates to the nested test, so the phase option
	 * needs both conditions.
	 */
	private boolean renderPhaseSection(PageContext pageContext)
			throws JspException, IOException {
		JspWriter out = pageContext.getOut();
		IfTag _jspx_th_c_if_0 = (IfTag) _jspx_th_c_if.get(IfTag.class);
		_jspx_th_c_if_0.setPageContext(pageContext);
		_jspx_th_c_if_0.setParent(null);
		_jspx_th_c_if_0
				.setTest(((Boolean) PageContextImpl.evaluateExpression(
						"${fullVersion}", Boolean.class,
						(PageContext) getJspContext(), null))
						.booleanValue());
		int _jspx_eval_c_if_0 = _jspx_th_c_if_0.doStartTag();
		if (_jspx_eval_c_if_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
			do {
				if (renderLibraryPrefsSection(_jspx_th_c_if_0, pageContext)) {
					return true;
				}
			} while (_jspx_th_c_if_0.doAfterBody() == javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN);
		}
		if (_jspx_th_c_if_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			_jspx_th_c_if.reuse(_jspx_th_c_if_0);
			throw new SkipPageException();
		}
		_jspx_th_c_if.reuse(_jspx_th_c_if_0);
		return false;
	}

	/**
	 * Inner c:if on ${!adminLibraryPrefs}: an absent attribute is null, which EL's not operator
	 * treats as false, giving a true test. Example: fullVersion true with adminLibraryPrefs unset
	 * writes the option; with adminLibraryPrefs true it writes nothing.
	 */
	private boolean renderLibraryPrefsSection(JspTag _jspx_th_c_if_0,
			PageContext pageContext) throws JspException, IOException {
		JspWriter out = pageContext.getOut();
		IfTag _jspx_th_c_if_1 = (IfTag) _jspx_th_c_if.get(IfTag.class);
		_jspx_th_c_if_1.setPageContext(pageContext);
		// The outer if handler is the parent, keeping the nesting visible to the child.
		_jspx_th_c_if_1.setParent((Tag) _jspx_th_c_if_0);
		_jspx_th_c_if_1
				.setTest(((Boolean) PageContextImpl.evaluateExpression(
						"${!adminLibraryPrefs}", Boolean.class,
						(PageContext) getJspContext(), null))
						.booleanValue());
		int _jspx_eval_c_if_1 = _jspx_th_c_if_1.doStartTag();
		if (_jspx_eval_c_if_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
			do {
				if (renderAllowMoveTag(_jspx_th_c_if_1, pageContext))
					return true;
			} while (_jspx_th_c_if_1.doAfterBody() == javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN);
		}
		if (_jspx_th_c_if_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			_jspx_th_c_if.reuse(_jspx_th_c_if_1);
			throw new SkipPageException();
		}
		_jspx_th_c_if.reuse(_jspx_th_c_if_1);
		return false;
	}

	/**
	 * Creates a new RadioYesNoTag on each call instead of pooling it, then runs it as a simple tag
	 * once its context, parent, id and body fragment are set. The fragment with discriminator 0
	 * writes the allow-move label whenever the tag invokes its body.
	 */
	private boolean renderAllowMoveTag(JspTag _jspx_th_c_if_1,
			PageContext pageContext) throws JspException, IOException {
		JspWriter out = pageContext.getOut();
		RadioYesNoTag _jspx_th_choose_panel_checkbox = new RadioYesNoTag();
		// Injection runs only when an injector is present, and any failure in it is wrapped in
		// JspException.
		if (_jspx_resourceInjector != null) {
			try { _jspx_resourceInjector.inject(_jspx_th_choose_panel_checkbox); } catch (Exception e) { throw new JspException(e); }
		}
		// A simple tag receives the whole page context through setJspContext, unlike the pooled
		// handlers, which use setPageContext.
		_jspx_th_choose_panel_checkbox.setJspContext(pageContext);
		_jspx_th_choose_panel_checkbox.setParent(_jspx_th_c_if_1);
		_jspx_th_choose_panel_checkbox
				.setId("admin-settings-allow-move-to-higher-phase");
		_jspx_th_choose_panel_checkbox
				.setJspBody(new AllowMoveFragment(0, pageContext,
						_jspx_th_choose_panel_checkbox, null));
		_jspx_th_choose_panel_checkbox.doTag();
		return false;
	}

	/**
	 * Called from the fragment. A message handler needs a classic Tag parent, so the simple tag is
	 * wrapped in TagAdapter.
	 */
	private boolean allowMoveToHigherPhaseLabel(JspTag _jspx_th_choose_panel_checkbox,
			PageContext pageContext) throws JspException, IOException {
		JspWriter out = pageContext.getOut();
		MessageTag _jspx_th_fmt_message_2 = (MessageTag) _jspx_th_fmt_message.get(MessageTag.class);
		_jspx_th_fmt_message_2.setPageContext(pageContext);
		_jspx_th_fmt_message_2.setParent(new TagAdapter((SimpleTag) _jspx_th_choose_panel_checkbox));
		_jspx_th_fmt_message_2.setKey("userSettings.label.allowMoveToHigherPhase");
		int _jspx_eval_fmt_message_2 = _jspx_th_fmt_message_2.doStartTag();
		if (_jspx_th_fmt_message_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			_jspx_th_fmt_message.reuse(_jspx_th_fmt_message_2);
			throw new SkipPageException();
		}
		_jspx_th_fmt_message.reuse(_jspx_th_fmt_message_2);
		return false;
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so nothing is checked at run time and the original throwable
		// propagates as it is; T is inferred at the call site, where the RuntimeException return
		// type lets the caller throw without declaring it.
		throw (T) thrown;
	}

	/**
	 * Body fragment for the allow-move tag; the discriminator chooses what to render, and only 0
	 * writes anything. As an inner class it calls the outer label helper, which takes handlers
	 * from the outer pools, so it must be invoked while doTag's pools are live.
	 */
	private class AllowMoveFragment extends JspFragmentHelper {
		private JspTag _jspx_th_choose_panel_checkbox;
		private int[] _jspx_push_body_count;

		public AllowMoveFragment(int discriminator, JspContext jspContext,
				JspTag _jspx_th_choose_panel_checkbox,
				int[] _jspx_push_body_count) {
			// The superclass keeps the discriminator, context and parent tag that invoke relies
			// on.
			super(discriminator, jspContext,
					_jspx_th_choose_panel_checkbox);
			this._jspx_th_choose_panel_checkbox = _jspx_th_choose_panel_checkbox;
			this._jspx_push_body_count = _jspx_push_body_count;
		}

		/**
		 * Returns the label helper's stop flag; the helper writes to the page context's current
		 * out, which invoke has already redirected when a writer was supplied.
		 */
		public boolean renderAllowMove(JspWriter out) throws JspException, IOException {
			if (allowMoveToHigherPhaseLabel(
					_jspx_th_choose_panel_checkbox,
					(PageContext) this._jspx_page_context)) {
				return true;
			}
			return false;
		}

		@Override
		public void invoke(Writer writer) throws JspException, IOException {
			Object page = null;
			JspWriter out = null;
			if (writer != null) {
				out = jspContext.pushBody(writer);
			} else {
				out = jspContext.getOut();
			}
			try {
				switch (this.discriminator) {
				case 0:
					renderAllowMove(out);
					break;
				}
			} catch (Throwable t) {
				// Any other throwable, even an IOException or a JspException, is wrapped in a new
				// JspException.
				if (t instanceof SkipPageException)
					throw (SkipPageException) t;
				throw new JspException(t);
			} finally {
				// popBody pairs only with the pushBody done when a writer was given.
				if (writer != null) {
					jspContext.popBody();
				}
			}
		}
	}
}
