/*
 * Renders a setup panel as a JSP simple tag: a collapsible section holding a heading, an info
 * button, a language dropdown, an optional admin note and a user registration form. doTag wraps
 * the page context, creates tag handler pools from the servlet config, and gives an ExpanderTag a
 * SetupBodyFragment whose renderBody writes the markup and calls the render helpers in a fixed
 * order. Each helper borrows a JSTL handler from its pool, sets page context, parent and
 * attributes, runs the start/after-body/end protocol and hands the handler back with reuse. A true
 * result from any helper stops the rest of the body, and doTag's finally block releases every pool
 * after each render.
 */
package org.app.tags.setup;

import java.io.IOException;
import java.io.Writer;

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
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.SimpleTag;
import javax.servlet.jsp.tagext.SimpleTagSupport;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagAdapter;

import app.ui.tags.register.ExpanderTag;
import app.ui.tags.register.RegisterTag;
import org.apache.jasper.runtime.JspContextWrapper;
import org.apache.jasper.runtime.JspFragmentHelper;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.PageContextImpl;
import org.glassfish.jsp.api.ResourceInjector;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.common.core.ChooseTag;
import org.apache.taglibs.standard.tag.common.core.OtherwiseTag;
import org.apache.taglibs.standard.tag.rt.core.ForEachTag;
import org.apache.taglibs.standard.tag.rt.core.IfTag;
import org.apache.taglibs.standard.tag.rt.core.WhenTag;
import org.apache.taglibs.standard.tag.rt.fmt.MessageTag;

public final class SetupScreenTag
    extends SimpleTagSupport
    implements JspSourceDependent {
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Tag file paths reported through getDependants; filled once in the static block and shared by
   * all instances.
   */
  private static java.util.Vector _jspx_dependants;

  /**
   * Set in setJspContext and returned by getJspContext, so every cast of getJspContext to
   * PageContext in this class, including the EL lookups and the forEach loop variable, works
   * against this wrapper and not the raw context.
   */
  private JspContext contextWrapper;

  private Writer writer;

  /**
   * Pool for fmt:message handlers, shared by the heading, info, language prompt and admin
   * explanation helpers. Like the other pools it stays null until init runs, so release or any
   * helper called before init would throw NullPointerException.
   */
  private TagHandlerPool messagePool;

  private TagHandlerPool forEachPool;

  private TagHandlerPool choosePool;

  private TagHandlerPool whenPool;

  private TagHandlerPool otherwisePool;

  private TagHandlerPool ifPool;

  /**
   * Checked for null before use; when set, it injects resources into each ExpanderTag and
   * RegisterTag built here, before their attributes are set.
   */
  private ResourceInjector resourceInjector;

  static {
    // Capacity 3 matches the three paths added below.
    _jspx_dependants = new java.util.Vector(3);
    _jspx_dependants.add("/WEB-INF/tags/component/sidebar.tagx");
    _jspx_dependants.add("/WEB-INF/tags/component/register-user.tagx");
    _jspx_dependants.add("/WEB-INF/tags/component/button.tagx");
  }

  public SetupScreenTag() {
  }

  @Override
  public void setJspContext(JspContext ctx) {
    super.setJspContext(ctx);
    contextWrapper = new JspContextWrapper(ctx, null, null, null,
        null);
  }

  @Override
  public JspContext getJspContext() {
    return contextWrapper;
  }

  @Override
  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Builds one pool per handler type from the servlet config. doTag calls it at the start of every
   * render, before any helper asks a pool for a handler.
   */
  private void init(ServletConfig config) {
    messagePool = TagHandlerPool
        .getTagHandlerPool(config);
    forEachPool = TagHandlerPool
        .getTagHandlerPool(config);
    choosePool = TagHandlerPool
        .getTagHandlerPool(config);
    whenPool = TagHandlerPool
        .getTagHandlerPool(config);
    otherwisePool = TagHandlerPool
        .getTagHandlerPool(config);
    ifPool = TagHandlerPool
        .getTagHandlerPool(config);
  }

  /**
   * Must run after init, since each pool field is dereferenced without a null check.
   */
  public void release() {
    messagePool.release();
    forEachPool.release();
    choosePool.release();
    whenPool.release();
    otherwisePool.release();
    ifPool.release();
  }

  @Override
  public void doTag() throws JspException, IOException {
    PageContext _jspx_page_context = (PageContext) getJspContext();
    HttpServletRequest request = (HttpServletRequest) _jspx_page_context
        .getRequest();
    HttpServletResponse response = (HttpServletResponse) _jspx_page_context
        .getResponse();
    HttpSession session = _jspx_page_context.getSession();
    ServletContext application = _jspx_page_context.getServletContext();
    ServletConfig config = _jspx_page_context.getServletConfig();
    JspWriter out = getJspContext().getOut();
    init(config);
    try {
      // renderSetup returns false in the shown code, so this return is taken every time, and the
      // finally block still runs on the way out.
      if (!renderSetup(_jspx_page_context))
        return;
    } catch (Throwable e) {
      // SkipPageException is tested before JspException because it is a subclass; testing in the
      // other order would still rethrow it, but this order keeps the intent plain. Other
      // Throwables that match none of these checks are wrapped in a JspException.
      if (e instanceof SkipPageException)
        throw (SkipPageException) e;
      if (e instanceof IOException)
        throw (IOException) e;
      if (e instanceof IllegalStateException)
        throw (IllegalStateException) e;
      if (e instanceof JspException)
        throw (JspException) e;
      throw new JspException(e);
    } finally {
      ((JspContextWrapper) getJspContext()).syncEndTagFile();
      // Runs after the wrapper syncs its end-of-tag state, on success and on failure alike, so
      // pooled handlers are released even when rendering throws.
      release();
    }
  }

  /**
   * Creates a fresh ExpanderTag on each call instead of pooling it, marks it open within the set
   * "expander-set-setup", and passes the panel body as fragment discriminator 0 with no loop
   * indices. The expander decides whether and when the fragment is invoked.
   */
  private boolean renderSetup(PageContext _jspx_page_context)
      throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    ExpanderTag expander = new ExpanderTag();
    if (resourceInjector != null) {
      resourceInjector.inject(expander);
    }
    expander.setJspContext(_jspx_page_context);
    expander.setSet("expander-set-setup");
    expander.setOpen("open");
    expander.setJspBody(new SetupBodyFragment(0, _jspx_page_context,
        expander, null));
    expander.doTag();
    return false;
  }

  /**
   * Body fragment handed to the expander; invoke routes discriminator 0 to renderBody, which
   * writes the panel markup.
   */
  private class SetupBodyFragment
      extends JspFragmentHelper {
    private JspTag parentTag;

    private int[] loopIndex;

    public SetupBodyFragment(int discriminator, JspContext jspContext,
        JspTag parentTag, int[] loopIndex) {
      super(discriminator, jspContext, parentTag);
      this.parentTag = parentTag;
      this.loopIndex = loopIndex;
    }

    /**
     * Writes the heading, the info button, the language row and the admin/register row in that
     * order. If a helper returns true, the method returns at once and leaves the elements opened
     * so far unclosed.
     */
    public boolean renderBody(JspWriter out) throws Throwable {
      out.write("<h3>");
        out.write("<a>");
        if (renderHeading(parentTag, _jspx_page_context))
          return true;
        out.write("</a>");
      out.write("</h3>");
      out.write("<button class=\"information-button pngtrans\" id=\"setup-screen-info\">");
        out.write("<span>");
        if (renderInfoLabel(parentTag, _jspx_page_context))
          return true;
        out.write("</span>");
      out.write("</button>");
      out.write("<ul style=\"margin-top: 1em;\" class=\"clearfix\">");
        out.write("<li class=\"column-width-40p\">");
          out.write("<label for=\"language-select\">");
          if (renderLanguagePrompt(parentTag, _jspx_page_context))
            return true;
          out.write("</label>");
        out.write("</li>");
        out.write("<li class=\"column-width-60p\">");
          // The select is written disabled with the class enable-on-load; its option elements come
          // from renderLanguageOptions.
          out.write("<select disabled=\"disabled\" class=\"default-disabled enable-on-load\" id=\"language-select\">");
          if (renderLanguageOptions(parentTag, _jspx_page_context))
            return true;
          out.write("</select>");
        out.write("</li>");
      out.write("</ul>");
      out.write("<ul style=\"margin-top: 1em;\" class=\"clearfix\">");
        // Adds the admin note as an extra list item ahead of the registration item, only when the
        // flag tested in renderAdminExplanationIf is true.
        if (renderAdminExplanationIf(parentTag, _jspx_page_context))
          return true;
        out.write("<li>");
        if (renderRegisterUser(parentTag, _jspx_page_context))
          return true;
        out.write("</li>");
      out.write("</ul>");
      return false;
    }

    @Override
    public void invoke(Writer writer) throws JspException {
      JspWriter out = null;
      if (writer != null) {
        out = jspContext.pushBody(writer);
      } else {
        out = jspContext.getOut();
      }
      try {
        switch (discriminator) {
          case 0:
            renderBody(out);
        }
      } catch (Throwable t) {
        if (t instanceof SkipPageException)
          throw (SkipPageException) t;
        throw new JspException(t);
      } finally {
        if (writer != null) {
          jspContext.popBody();
        }
      }
    }
  }

  /**
   * fmt:message is used without a body, so the start-tag result does not affect the flow, and the
   * message for the key is written when doEndTag runs. The handler goes back to the pool before
   * SkipPageException is thrown, so a skipped page does not leak a pooled handler.
   */
  private boolean renderHeading(JspTag parentTag,
      PageContext _jspx_page_context)
      throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    MessageTag messageTag0 = (MessageTag) messagePool
        .get(MessageTag.class);
    messageTag0.setPageContext(_jspx_page_context);
    // The fragment's parent is a SimpleTag, while a classic Tag needs a Tag parent, so TagAdapter
    // wraps it to keep findAncestorWithClass working.
    messageTag0.setParent(new TagAdapter((SimpleTag) parentTag));
    messageTag0.setKey("setup.heading.setup");
    int _jspx_eval_fmt_0 = messageTag0.doStartTag();
    if (messageTag0.doEndTag() == Tag.SKIP_PAGE) {
      messagePool.reuse(messageTag0);
      throw new SkipPageException();
    }
    messagePool.reuse(messageTag0);
    return false;
  }

  /**
   * Same message pattern as renderHeading, using the info label key for the button text.
   */
  private boolean renderInfoLabel(JspTag parentTag,
      PageContext _jspx_page_context)
      throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    MessageTag messageTag0 = (MessageTag) messagePool
        .get(MessageTag.class);
    messageTag0.setPageContext(_jspx_page_context);
    messageTag0.setParent(new TagAdapter((SimpleTag) parentTag));
    messageTag0.setKey("common.label.info");
    int _jspx_eval_fmt_0 = messageTag0.doStartTag();
    if (messageTag0.doEndTag() == Tag.SKIP_PAGE) {
      messagePool.reuse(messageTag0);
      throw new SkipPageException();
    }
    messagePool.reuse(messageTag0);
    return false;
  }

  /**
   * Same message pattern, writing the prompt inside the label tied to language-select.
   */
  private boolean renderLanguagePrompt(JspTag parentTag,
      PageContext _jspx_page_context)
      throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    MessageTag messageTag0 = (MessageTag) messagePool
        .get(MessageTag.class);
    messageTag0.setPageContext(_jspx_page_context);
    messageTag0.setParent(new TagAdapter((SimpleTag) parentTag));
    messageTag0.setKey("setup.instruction.selectLanguage");
    int _jspx_eval_fmt_2 = messageTag0.doStartTag();
    if (messageTag0.doEndTag() == Tag.SKIP_PAGE) {
      messagePool.reuse(messageTag0);
      throw new SkipPageException();
    }
    messagePool.reuse(messageTag0);
    return false;
  }

  /**
   * Loops over ${languages} with the loop variable language and runs one choose block per item.
   * The loop goes on while doAfterBody returns EVAL_BODY_AGAIN. For a map with entries en and de,
   * the body runs twice and writes two options. If the collection is empty, doStartTag returns
   * SKIP_BODY and the select gets no options.
   */
  private boolean renderLanguageOptions(JspTag parentTag,
      PageContext _jspx_page_context)
      throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    ForEachTag forEachTag0 = (ForEachTag) forEachPool
        .get(ForEachTag.class);
    forEachTag0.setPageContext(_jspx_page_context);
    forEachTag0.setParent(new TagAdapter((SimpleTag) parentTag));
    forEachTag0.setItems(PageContextImpl.evaluateExpression(
        "${languages}", java.lang.Object.class,
        (PageContext) getJspContext(), null));
    forEachTag0.setVar("language");
    // Counts body pushes made inside the loop so the catch block can pop that many. No helper here
    // pushes a body, so the count stays 0.
    int[] _jspx_push_body_count_c_2 = new int[] {
        0 };
    try {
      int _jspx_eval_c_2 = forEachTag0.doStartTag();
      if (_jspx_eval_c_2 != Tag.SKIP_BODY) {
        do {
          if (renderChoose(forEachTag0, _jspx_page_context,
              _jspx_push_body_count_c_2)) {
            // Returning true here skips doEndTag, but the finally block still runs doFinally and
            // returns the handler to the pool.
            return true;
          }
          int evalDoAfterBody = forEachTag0.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
      }
      if (forEachTag0.doEndTag() == Tag.SKIP_PAGE)
        throw new SkipPageException();
    } catch (Throwable _jspx_exception) {
      // Any exception goes to the forEach handler's doCatch after popped bodies are unwound;
      // doFinally then resets the handler before reuse.
      while (_jspx_push_body_count_c_2[0]-- > 0)
        out = _jspx_page_context.popBody();
      forEachTag0.doCatch(_jspx_exception);
    } finally {
      forEachTag0.doFinally();
      forEachPool.reuse(forEachTag0);
    }
    return false;
  }

  /**
   * The parent here is the forEach handler, which is already a classic Tag, so it is cast directly
   * with no adapter. when is run before otherwise, and the choose handler lets only the first
   * matching child write output.
   */
  private boolean renderChoose(JspTag parentTag,
      PageContext _jspx_page_context,
      int[] _jspx_push_body_count)
      throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    ChooseTag chooseTag0 = (ChooseTag) choosePool
        .get(ChooseTag.class);
    chooseTag0.setPageContext(_jspx_page_context);
    chooseTag0.setParent((Tag) parentTag);
    int _jspx_eval_c_0 = chooseTag0.doStartTag();
    if (_jspx_eval_c_0 != Tag.SKIP_BODY) {
      do {
        if (renderWhen(chooseTag0, _jspx_page_context,
            _jspx_push_body_count))
          return true;
        if (renderOtherwise(chooseTag0, _jspx_page_context,
            _jspx_push_body_count))
          return true;
        int evalDoAfterBody = chooseTag0.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (chooseTag0.doEndTag() == Tag.SKIP_PAGE) {
      choosePool.reuse(chooseTag0);
      throw new SkipPageException();
    }
    choosePool.reuse(chooseTag0);
    return false;
  }

  /**
   * The test compares the current language's key with ${locale}. For example, with locale de and
   * entries en and de, only the de pass succeeds here and writes an option marked selected; the en
   * pass falls through to otherwise.
   */
  private boolean renderWhen(JspTag parentTag,
      PageContext _jspx_page_context,
      int[] _jspx_push_body_count)
      throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    WhenTag whenTag0 = (WhenTag) whenPool.get(WhenTag.class);
    whenTag0.setPageContext(_jspx_page_context);
    whenTag0.setParent((Tag) parentTag);
    whenTag0.setTest((Boolean) PageContextImpl.evaluateExpression(
        "${language.key == locale}", java.lang.Boolean.class,
        (PageContext) getJspContext(), null));
    int _jspx_eval_c_0_0 = whenTag0.doStartTag();
    if (_jspx_eval_c_0_0 != Tag.SKIP_BODY) {
      do {
        out.write("<option selected=\"selected\" value=\"");
          // For a map entry, key and value come from Map.Entry; the key becomes the option value
          // and the value becomes the visible text.
          out.write((String) (java.lang.String) PageContextImpl
              .evaluateExpression("${language.key}", java.lang.String.class,
                  (PageContext) getJspContext(), null));
        out.write("\">");
          out.write((String) (java.lang.String) PageContextImpl
              .evaluateExpression("${language.value}", java.lang.String.class,
                  (PageContext) getJspContext(), null));
        out.write("</option>");
        int evalDoAfterBody = whenTag0.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (whenTag0.doEndTag() == Tag.SKIP_PAGE) {
      whenPool.reuse(whenTag0);
      throw new SkipPageException();
    }
    whenPool.reuse(whenTag0);
    return false;
  }

  /**
   * Runs its body only when the sibling when test failed in this choose pass, and writes the same
   * option without the selected attribute.
   */
  private boolean renderOtherwise(JspTag parentTag,
      PageContext _jspx_page_context,
      int[] _jspx_push_body_count)
      throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    OtherwiseTag otherwiseTag0 = (OtherwiseTag) otherwisePool
        .get(OtherwiseTag.class);
    otherwiseTag0.setPageContext(_jspx_page_context);
    otherwiseTag0.setParent((Tag) parentTag);
    int _jspx_eval_c_1_0 = otherwiseTag0.doStartTag();
    if (_jspx_eval_c_1_0 != Tag.SKIP_BODY) {
      do {
        out.write("<option value=\"");
          out.write((String) (java.lang.String) PageContextImpl
              .evaluateExpression("${language.key}", java.lang.String.class,
                  (PageContext) getJspContext(), null));
        out.write("\">");
          out.write((String) (java.lang.String) PageContextImpl
              .evaluateExpression("${language.value}", java.lang.String.class,
                  (PageContext) getJspContext(), null));
        out.write("</option>");
        int evalDoAfterBody = otherwiseTag0.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (otherwiseTag0.doEndTag() == Tag.SKIP_PAGE) {
      otherwisePool.reuse(otherwiseTag0);
      throw new SkipPageException();
    }
    otherwisePool.reuse(otherwiseTag0);
    return false;
  }

  /**
   * ${setupAdminExplanation} is coerced to Boolean, and under EL coercion a missing attribute
   * becomes false, so the note is left out.
   */
  private boolean renderAdminExplanationIf(JspTag parentTag,
      PageContext _jspx_page_context)
      throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    IfTag ifTag0 = (IfTag) ifPool.get(IfTag.class);
    ifTag0.setPageContext(_jspx_page_context);
    ifTag0.setParent(new TagAdapter((SimpleTag) parentTag));
    ifTag0.setTest((Boolean) PageContextImpl.evaluateExpression(
        "${setupAdminExplanation}", java.lang.Boolean.class,
        (PageContext) getJspContext(), null));
    int _jspx_eval_c_2_0 = ifTag0.doStartTag();
    if (_jspx_eval_c_2_0 != Tag.SKIP_BODY) {
      // The body is written at most once, since IfTag's doAfterBody does not ask for another pass.
      do {
        out.write("<li style=\"color: orange\">");
        if (renderAdminExplanation(ifTag0, _jspx_page_context))
          return true;
        out.write("</li>");
        int evalDoAfterBody = ifTag0.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (ifTag0.doEndTag() == Tag.SKIP_PAGE) {
      ifPool.reuse(ifTag0);
      throw new SkipPageException();
    }
    ifPool.reuse(ifTag0);
    return false;
  }

  /**
   * The parent is the IfTag, so it is cast straight to Tag; the note is written when doEndTag
   * runs.
   */
  private boolean renderAdminExplanation(JspTag parentTag,
      PageContext _jspx_page_context)
      throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    MessageTag messageTag0 = (MessageTag) messagePool
        .get(MessageTag.class);
    messageTag0.setPageContext(_jspx_page_context);
    messageTag0.setParent((Tag) parentTag);
    messageTag0.setKey("setup.message.adminExplanation");
    int _jspx_eval_fmt_4 = messageTag0.doStartTag();
    if (messageTag0.doEndTag() == Tag.SKIP_PAGE) {
      messagePool.reuse(messageTag0);
      throw new SkipPageException();
    }
    messagePool.reuse(messageTag0);
    return false;
  }

  /**
   * Builds a new RegisterTag on each call, parented to the expander passed in through the
   * fragment. The label keys are passed as keys, the user name comes from ${userName}, and the
   * password field is switched by ${setupCreateUserPassword}.
   */
  private boolean renderRegisterUser(JspTag parentTag,
      PageContext _jspx_page_context)
      throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    RegisterTag registerUser = new RegisterTag();
    if (resourceInjector != null) {
      resourceInjector.inject(registerUser);
    }
    registerUser.setJspContext(_jspx_page_context);
    registerUser.setParent(parentTag);
    // The hint uses the recommended label (RegisterTag has no required flag).
    registerUser.setOptionalText("common.label.recommended");
    registerUser.setOkText("setup.command.enter");
    registerUser.setUserNameText((String) PageContextImpl.evaluateExpression(
        "${userName}", java.lang.String.class,
        (PageContext) getJspContext(), null));
    registerUser.setPasswordEnabled(
        (Boolean) PageContextImpl.evaluateExpression(
            "${setupCreateUserPassword}",
            java.lang.Boolean.class,
            (PageContext) getJspContext(), null));
    // The element id sets the id used for this registration form's markup.
    registerUser.setElementId("setup-register-user");
    registerUser.doTag();
    return false;
  }
}
