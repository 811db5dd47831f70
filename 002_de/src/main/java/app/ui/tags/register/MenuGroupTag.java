/*
 * Renders one menu entry as an li element whose content depends on seven string attributes. doTag
 * copies each non-null attribute into a page attribute of the same name, so the EL expressions
 * used later (${clazz}, ${href}, ${target} and others) can read them. It then runs helpers in a
 * fixed order: two settle disabledClazz, the li start tag is written, two settle hrefValue, one of
 * two mutually exclusive helpers writes an anchor with or without a target, and one adds a file
 * input when type is "file". The helpers borrow JSTL SetTag and IfTag handlers from two pools that
 * are created at the start of doTag and released in its finally block.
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
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.SimpleTagSupport;
import javax.servlet.jsp.tagext.Tag;

import org.apache.jasper.runtime.JspContextWrapper;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.rt.core.IfTag;
import org.apache.taglibs.standard.tag.rt.core.SetTag;
import org.glassfish.jsp.api.ResourceInjector;

public final class MenuGroupTag
  extends SimpleTagSupport
  implements JspSourceDependent{

  private static final JspFactory
    factory = JspFactory.getDefaultFactory();

  private static Vector<String>
    dependants;

  private JspContext
    contextWrapper;

  private Writer
    bodyWriter;

  /**
   * Holds the SetTag handlers used for disabledClazz and hrefValue; null until initPools runs in
   * doTag.
   */
  private TagHandlerPool
    setTagPool;

  /**
   * Holds the IfTag handlers used for every conditional block; null until initPools runs in doTag.
   */
  private TagHandlerPool
    ifTagPool;

  private ResourceInjector
    resourceInjector;

  /**
   * Tag attributes: each setter stores the value as given, and doTag later publishes the non-null
   * ones as page attributes under these same names.
   */
  private String
    id;

  private String
    enable;

  private String
    type;

  private String
    href;

  private String
    target;

  private String
    clazz;

  private String
    style;

  /**
   * Keeps the parent behaviour, then wraps the context; every EL expression below evaluates
   * against this wrapper through getJspContext.
   */
  @Override
  public void setJspContext(
    JspContext
      context){

    super.setJspContext(
      context);

    contextWrapper
      = new JspContextWrapper(
          context,
          null,
          null,
          null,
          null);
  }

  public JspContext getJspContext(){
    return(
      this.contextWrapper);
  }

  public String getId(){
    return(
      this.id);
  }

  public void setId(
    String
      id){

    this.id
      = id;
  }

  public String getEnable(){
    return(
      this.enable);
  }

  public void setEnable(
    String
      enable){

    this.enable
      = enable;
  }

  public String getType(){
    return(
      this.type);
  }

  public void setType(
    String
      type){

    this.type
      = type;
  }

  public String getHref(){
    return(
      this.href);
  }

  public void setHref(
    String
      href){

    this.href
      = href;
  }

  public String getTarget(){
    return(
      this.target);
  }

  public void setTarget(
    String
      target){

    this.target
      = target;
  }

  public String getClazz(){
    return(
      this.clazz);
  }

  public void setClazz(
    String
      clazz){

    this.clazz
      = clazz;
  }

  public String getStyle(){
    return(
      this.style);
  }

  public void setStyle(
    String
      style){

    this.style
      = style;
  }

  public Object getDependants(){
    return(
      this.dependants);
  }

  /**
   * Fills the two pool fields with separate calls; the helpers draw SetTag handlers only from
   * setTagPool and IfTag handlers only from ifTagPool.
   */
  private void initPools(
    ServletConfig
      servletConfig){

    this.setTagPool
      = TagHandlerPool.getTagHandlerPool(
          servletConfig);

    this.ifTagPool
      = TagHandlerPool.getTagHandlerPool(
          servletConfig);
  }

  /**
   * Both pools must have been created by initPools; doTag calls this in finally.
   */
  public void releasePools(){
    this.setTagPool.release();
    this.ifTagPool.release();
  }

  public void doTag()
    throws JspException, IOException{

    PageContext
      pageContext
        = (PageContext)
            this.contextWrapper;

    HttpServletRequest
      request
        = (HttpServletRequest)
            pageContext.getRequest();

    HttpServletResponse
      response
        = (HttpServletResponse)
            pageContext.getResponse();

    pageContext.getSession();

    pageContext.getServletContext();

    ServletConfig
      servletConfig
        = pageContext.getServletConfig();

    JspWriter
      out
        = this.contextWrapper.getOut();

    initPools(
      servletConfig);

    // A null attribute is skipped, not stored as null, so the EL name falls back to the other
    // scopes' lookup; with href unset, ${href == null} is true unless another scope holds an
    // attribute named href.
    if(this.getId() != null){
      pageContext.setAttribute("id", this.getId());
    }

    if(this.getEnable() != null){
      pageContext.setAttribute("enable", this.getEnable());
    }

    if(this.getType() != null){
      pageContext.setAttribute("type", this.getType());
    }

    if(this.getHref() != null){
      pageContext.setAttribute("href", this.getHref());
    }

    if(this.getTarget() != null){
      pageContext.setAttribute("target", this.getTarget());
    }

    if(this.getClazz() != null){
      pageContext.setAttribute("clazz", this.getClazz());
    }

    if(this.getStyle() != null){
      pageContext.setAttribute("style", this.getStyle());
    }

    try{

      // disabledClazz starts as "default-disabled enable-on-load", and renderEnableCheck clears it
      // when enable is "dont-enable", so these two calls must keep this order. For example, enable
      // "dont-enable" gives class="" on the anchor, while enable "yes" or no enable gives
      // class="default-disabled enable-on-load".
      if(renderDisabledFlag(pageContext)){
        return;
      }

      if(renderEnableCheck(pageContext)){
        return;
      }

      // The li start tag is written after disabledClazz is settled and before any link. clazz and
      // style are inserted as they are, and a missing attribute coerces to an empty string, giving
      // class="".
      out.write(
        "\u003Cli class=\""
          + (java.lang.String)
              org.apache.jasper.runtime.PageContextImpl
                .evaluateExpression(
                  "${clazz}", java.lang.String.class, (PageContext) this
                    .getJspContext(), null)
          + "\" style=\""
          + (java.lang.String)
              org.apache.jasper.runtime.PageContextImpl
                .evaluateExpression(
                  "${style}", java.lang.String.class, (PageContext) this
                    .getJspContext(), null)
          + "\"\u003E");

      // hrefValue is first copied from ${href} and then set to "#" when href is null, so an entry
      // without href links to "#".
      if(renderHrefValue(pageContext)){
        return;
      }

      if(renderHrefDefault(pageContext)){
        return;
      }

      // At most one of the next two anchors is written, because their tests are target == null and
      // target != null.
      if(renderLinkWithoutTarget(pageContext)){
        return;
      }

      if(renderLinkWithTarget(pageContext)){
        return;
      }

      // The file input goes after the anchor but still inside the same li, before it is closed.
      if(renderFileInput(pageContext)){
        return;
      }

      out.write(
        "\u003C/li\u003E");
    }
    catch(Throwable t){
      if(t instanceof SkipPageException){
         throw (SkipPageException) t;
      }
      if(t instanceof java.io.IOException){
        throw (java.io.IOException) t;
      }
      if(t instanceof IllegalStateException){
        throw (IllegalStateException) t;
      }
      if(t instanceof JspException){
         throw (JspException) t;
      }
      throw new JspException(t);
    }
    finally{
      ((JspContextWrapper) this.contextWrapper).syncEndTagFile();

      // Runs after syncEndTagFile on every exit path, so both pools are released even when a
      // helper threw.
      releasePools();
    }
  }

  /**
   * Stores "default-disabled enable-on-load" in disabledClazz through a pooled SetTag. No scope is
   * given, so JSTL puts it in page scope. If doEndTag returns SKIP_PAGE, the handler is reused and
   * a SkipPageException is thrown; otherwise the method returns false.
   */
  private boolean renderDisabledFlag(
    PageContext
      pageContext)
    throws Throwable{

    pageContext.getOut();

    SetTag
      setTag
        = (SetTag)
            setTagPool.get(
              SetTag.class);

    setTag.setPageContext(
      pageContext);

    setTag.setParent(
      null);

    setTag.setValue(
      (new java.lang.String("default-disabled enable-on-load")));

    setTag.setVar(
      "disabledClazz");

    setTag.doStartTag();

    if(setTag.doEndTag()
      == Tag.SKIP_PAGE){

      setTagPool.reuse(
        setTag);

      throw new SkipPageException();
    }

    setTagPool.reuse(
      setTag);

    return(false);
  }

  /**
   * Runs an IfTag on ${enable == "dont-enable"}. When the test holds, doStartTag lets the body run
   * and renderDisabledFlagBody resets disabledClazz. The do-while follows the classic tag protocol
   * and repeats only on EVAL_BODY_AGAIN; IfTag's doAfterBody returns SKIP_BODY, so the body runs
   * at most once. A true result from the body helper would end the method before doEndTag, but
   * that helper returns false on each path it completes.
   */
  private boolean renderEnableCheck(
    PageContext
      pageContext)
    throws Throwable{

    pageContext.getOut();

    IfTag
      ifTag
        = (IfTag)
            ifTagPool.get(
              IfTag.class);

    ifTag.setPageContext(
      pageContext);

    ifTag.setParent(
      null);

    ifTag
      .setTest(
        (java.lang.Boolean) org.apache.jasper.runtime.PageContextImpl
          .evaluateExpression(
            "${enable == \"dont-enable\"}",
            java.lang.Boolean.class,
            (PageContext) this.getJspContext(),
            null));

    int
    evalBody
      = ifTag.doStartTag();

    if(evalBody != javax.servlet.jsp.tagext.Tag.SKIP_BODY){
      do{
        if(renderDisabledFlagBody(
          ifTag,
          pageContext)){
          return(true);
        }
      } while(ifTag.doAfterBody() == javax.servlet.jsp.tagext
        .BodyTag.EVAL_BODY_AGAIN);
    }

    if(ifTag.doEndTag()
      == Tag.SKIP_PAGE){

      ifTagPool.reuse(
        ifTag);

      throw new SkipPageException();
    }

    ifTagPool.reuse(
      ifTag);

    return(false);
  }

  /**
   * Same SetTag steps as renderDisabledFlag, with the enclosing IfTag as parent and an empty
   * value. This overwrites disabledClazz, so the anchor's class attribute comes out empty.
   */
  private boolean renderDisabledFlagBody(
    JspTag
      parent,
    PageContext
      pageContext)
    throws Throwable{

    pageContext.getOut();

    SetTag
      setTag
        = (SetTag)
            setTagPool.get(
              SetTag.class);

    setTag.setPageContext(
      pageContext);

    setTag.setParent(
      (Tag) parent);

    setTag.setValue(
      (new java.lang.String("")));

    setTag.setVar(
      "disabledClazz");

    setTag.doStartTag();

    if(setTag.doEndTag()
      == Tag.SKIP_PAGE){

      setTagPool.reuse(
        setTag);

      throw new SkipPageException();
    }

    setTagPool.reuse(
      setTag);

    return(false);
  }

  /**
   * Copies ${href} into hrefValue as an Object. When href is null, JSTL's set removes hrefValue
   * instead of storing null, and renderHrefDefault then supplies "#".
   */
  private boolean renderHrefValue(
    PageContext
      pageContext)
    throws Throwable{

    pageContext.getOut();

    SetTag
      setTag
        = (SetTag)
            setTagPool.get(
              SetTag.class);

    setTag.setPageContext(
      pageContext);

    setTag.setParent(
      null);

    setTag.setValue(
      (java.lang.Object) org.apache.jasper.runtime.PageContextImpl
        .evaluateExpression(
          "${href}",
          java.lang.Object.class,
          (PageContext) this.getJspContext(),
          null));

    setTag.setVar(
      "hrefValue");

    setTag.doStartTag();

    if(setTag.doEndTag()
      == Tag.SKIP_PAGE){

      setTagPool.reuse(
        setTag);

      throw new SkipPageException();
    }

    setTagPool.reuse(
      setTag);

    return(false);
  }

  /**
   * Same IfTag pattern as renderEnableCheck, testing ${href == null}; its body helper stores "#"
   * in hrefValue.
   */
  private boolean renderHrefDefault(
    PageContext
      pageContext)
    throws Throwable{

    pageContext.getOut();

    IfTag
      ifTag
        = (IfTag)
            ifTagPool.get(
              IfTag.class);

    ifTag.setPageContext(
      pageContext);

    ifTag.setParent(
      null);

    ifTag
      .setTest(
        (java.lang.Boolean) org.apache.jasper.runtime.PageContextImpl
          .evaluateExpression(
            "${href == null}",
            java.lang.Boolean.class,
            (PageContext) this.getJspContext(),
            null));

    int
    evalBody
      = ifTag.doStartTag();

    if(evalBody != javax.servlet.jsp.tagext.Tag.SKIP_BODY){
      do{
        if(renderHrefDefaultBody(
          ifTag,
          pageContext)){
          return(true);
        }
      } while(ifTag.doAfterBody() == javax.servlet.jsp.tagext
        .BodyTag.EVAL_BODY_AGAIN);
    }

    if(ifTag.doEndTag()
      == Tag.SKIP_PAGE){

      ifTagPool.reuse(
        ifTag);

      throw new SkipPageException();
    }

    ifTagPool.reuse(
      ifTag);

    return(false);
  }

  /**
   * Nested in the IfTag like renderDisabledFlagBody, and overwrites hrefValue with "#".
   */
  private boolean renderHrefDefaultBody(
    JspTag
      parent,
    PageContext
      pageContext)
    throws Throwable{

    pageContext.getOut();

    SetTag
      setTag
        = (SetTag)
            setTagPool.get(
              SetTag.class);

    setTag.setPageContext(
      pageContext);

    setTag.setParent(
      (Tag) parent);

    setTag.setValue(
      (new java.lang.String("#")));

    setTag.setVar(
      "hrefValue");

    setTag.doStartTag();

    if(setTag.doEndTag()
      == Tag.SKIP_PAGE){

      setTagPool.reuse(
        setTag);

      throw new SkipPageException();
    }

    setTagPool.reuse(
      setTag);

    return(false);
  }

  /**
   * When target is null, writes an anchor from disabledClazz, hrefValue and id and puts the tag
   * body inside it. For example, id "save" with no href and no enable gives <a
   * class="default-disabled enable-on-load" href="#" id="save">, then the body, then </a>.
   */
  private boolean renderLinkWithoutTarget(
    PageContext
      pageContext)
    throws Throwable{

    JspWriter
      out
        = pageContext.getOut();

    IfTag
      ifTag
        = (IfTag)
            ifTagPool.get(
              IfTag.class);

    ifTag.setPageContext(
      pageContext);

    ifTag.setParent(
      null);

    ifTag
      .setTest(
        (java.lang.Boolean) org.apache.jasper.runtime.PageContextImpl
          .evaluateExpression(
            "${target == null}",
            java.lang.Boolean.class,
            (PageContext) this.getJspContext(),
            null));

    int
    evalBody
      = ifTag.doStartTag();

    if(evalBody != javax.servlet.jsp.tagext.Tag.SKIP_BODY){
      do{
        out.write(
          "\u003Ca class=\""
            + (java.lang.String)
                org.apache.jasper.runtime.PageContextImpl
                  .evaluateExpression(
                    "${disabledClazz}", java.lang.String.class, (PageContext)
                      this.getJspContext(), null)
            + "\" href=\""
            + (java.lang.String)
                org.apache.jasper.runtime.PageContextImpl
                  .evaluateExpression(
                    "${hrefValue}", java.lang.String.class, (PageContext) this
                      .getJspContext(), null)
            + "\" id=\""
            + (java.lang.String)
                org.apache.jasper.runtime.PageContextImpl
                  .evaluateExpression(
                    "${id}", java.lang.String.class, (PageContext) this
                      .getJspContext(), null)
            + "\"\u003E");

        ((JspContextWrapper) contextWrapper).syncBeforeInvoke();
        // With a null writer, invoke writes the body to the JspContext's current out, so its
        // output falls between the anchor's start and end tags.
        bodyWriter = null;

        // A tag used with no body has a null getJspBody, which leaves the anchor empty.
        if(getJspBody() != null){
          getJspBody().invoke(bodyWriter);
        }

        out.write(
          "\u003C/a\u003E");

      } while(ifTag.doAfterBody() == javax.servlet.jsp.tagext
        .BodyTag.EVAL_BODY_AGAIN);
    }

    if(ifTag.doEndTag()
      == Tag.SKIP_PAGE){

      ifTagPool.reuse(
        ifTag);

      throw new SkipPageException();
    }

    ifTagPool.reuse(
      ifTag);

    return(false);
  }

  /**
   * Same as renderLinkWithoutTarget but runs only when target is non-null, and adds target as the
   * anchor's first attribute.
   */
  private boolean renderLinkWithTarget(
    PageContext
      pageContext)
    throws Throwable{

    JspWriter
      out
        = pageContext.getOut();

    IfTag
      ifTag
        = (IfTag)
            ifTagPool.get(
              IfTag.class);

    ifTag.setPageContext(
      pageContext);

    ifTag.setParent(
      null);

    ifTag
      .setTest(
        (java.lang.Boolean) org.apache.jasper.runtime.PageContextImpl
          .evaluateExpression(
            "${target != null}",
            java.lang.Boolean.class,
            (PageContext) this.getJspContext(),
            null));

    int
    evalBody
      = ifTag.doStartTag();

    if(evalBody != javax.servlet.jsp.tagext.Tag.SKIP_BODY){
      do{
        out.write(
          "\u003Ca target=\""
            + (java.lang.String)
                org.apache.jasper.runtime.PageContextImpl
                  .evaluateExpression(
                    "${target}", java.lang.String.class, (PageContext) this
                      .getJspContext(), null)
            + "\" class=\""
            + (java.lang.String)
                org.apache.jasper.runtime.PageContextImpl
                  .evaluateExpression(
                    "${disabledClazz}", java.lang.String.class, (PageContext)
                      this.getJspContext(), null)
            + "\" href=\""
            + (java.lang.String)
                org.apache.jasper.runtime.PageContextImpl
                  .evaluateExpression(
                    "${hrefValue}", java.lang.String.class, (PageContext) this
                      .getJspContext(), null)
            + "\" id=\""
            + (java.lang.String)
                org.apache.jasper.runtime.PageContextImpl
                  .evaluateExpression(
                    "${id}", java.lang.String.class, (PageContext) this
                      .getJspContext(), null)
            + "\"\u003E");

        ((JspContextWrapper) contextWrapper).syncBeforeInvoke();
        bodyWriter = null;

        if(getJspBody() != null){
          getJspBody().invoke(bodyWriter);
        }

        out.write(
          "\u003C/a\u003E");

      } while(ifTag.doAfterBody() == javax.servlet.jsp.tagext
        .BodyTag.EVAL_BODY_AGAIN);
    }

    if(ifTag.doEndTag()
      == Tag.SKIP_PAGE){

      ifTagPool.reuse(
        ifTag);

      throw new SkipPageException();
    }

    ifTagPool.reuse(
      ifTag);

    return(false);
  }

  /**
   * When type equals "file", writes a form with an empty action that holds a file input. The
   * input's id is the tag id followed by "-file", so id "upload" gives "upload-file", and a
   * missing id gives "-file".
   */
  private boolean renderFileInput(
    PageContext
      pageContext)
    throws Throwable{

    JspWriter
      out
        = pageContext.getOut();

    IfTag
      ifTag
        = (IfTag)
            ifTagPool.get(
              IfTag.class);

    ifTag.setPageContext(
      pageContext);

    ifTag.setParent(
      null);

    ifTag
      .setTest(
        (java.lang.Boolean) org.apache.jasper.runtime.PageContextImpl
          .evaluateExpression(
            "${type == \"file\"}",
            java.lang.Boolean.class,
            (PageContext) this.getJspContext(),
            null));

    int
    evalBody
      = ifTag.doStartTag();

    if(evalBody != javax.servlet.jsp.tagext.Tag.SKIP_BODY){
      do{
        out.write(
          "\u003Cform action=\"\" class=\"menu-item-wrapper-form\"\u003E");

        out.write(
          "\u003Cinput id=\""
            + (java.lang.String)
                org.apache.jasper.runtime.PageContextImpl
                  .evaluateExpression(
                    "${id}-file", java.lang.String.class, (PageContext) this
                      .getJspContext(), null)
            + "\" type=\"file\" /\u003E");

        out.write(
          "\u003C/form\u003E");

      } while(ifTag.doAfterBody() == javax.servlet.jsp.tagext
        .BodyTag.EVAL_BODY_AGAIN);
    }

    if(ifTag.doEndTag()
      == Tag.SKIP_PAGE){

      ifTagPool.reuse(
        ifTag);

      throw new SkipPageException();
    }

    ifTagPool.reuse(
      ifTag);

    return(false);
  }
}
