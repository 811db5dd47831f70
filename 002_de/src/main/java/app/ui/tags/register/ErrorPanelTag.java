/*
 * Renders a fixed error-reporting panel: a heading, an instruction paragraph and a list holding an
 * email field, a conditions note, a summary textarea, a send-report checkbox and a closing
 * message. doTag writes the static markup in order and, between fragments, calls one private
 * helper for each localized text. Each helper borrows a JSTL MessageTag from tagPool, sets its
 * key, runs it and hands it back. The pool is created at the start of doTag and released in its
 * finally block, so the helpers can only run inside a doTag call. A SkipPageException,
 * IOException, IllegalStateException or JspException is rethrown as it is, and anything else is
 * wrapped in a JspException.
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
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.rt.fmt.MessageTag;
import org.glassfish.jsp.api.ResourceInjector;

public final class ErrorPanelTag
  extends SimpleTagSupport
  implements JspSourceDependent{

  private static final JspFactory
    factory = JspFactory.getDefaultFactory();

  private static Vector<String>
    dependants;

  /**
   * Holds the wrapper built in setJspContext; doTag casts it to PageContext, writes through its
   * writer and calls syncEndTagFile on it when rendering ends.
   */
  private JspContext
    contextWrapper;

  private Writer
    bodyWriter;

  /**
   * Set only by initPool at the start of doTag; every render helper and releasePool dereference
   * it, so they rely on doTag having created it first.
   */
  private TagHandlerPool
    tagPool;

  private ResourceInjector
    resourceInjector;

  /**
   * Keeps the parent behaviour, then wraps the given context; the null arguments leave the wrapper
   * with nothing but the wrapped context.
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

  /**
   * Returns the wrapper rather than the context the container passed in, so EL lookups and
   * attributes in this tag go through the wrapper.
   */
  public JspContext getJspContext(){
    return(
      this.contextWrapper);
  }

  public Object getDependants(){
    return(
      this.dependants);
  }

  private void initPool(
    ServletConfig
      servletConfig){

    this.tagPool
      = TagHandlerPool.getTagHandlerPool(
          servletConfig);
  }

  /**
   * Must follow initPool; doTag calls it in finally so the pool is released on every exit path.
   */
  public void releasePool(){
    this.tagPool.release();
  }

  public void doTag()
    throws JspException, IOException{

    // The cast holds because JspContextWrapper is itself a PageContext.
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

    // The pool has to exist before any render helper runs, because each one draws its MessageTag
    // from it.
    initPool(
      servletConfig);

    try{

      out.write(
        "\u003Ch4 id=\"error-panel-message\"\u003E");

      // A helper returning true would stop the panel part way; the helpers below return false or
      // throw, so the whole panel is written unless an exception escapes.
      if(renderErrorTitle(pageContext)){
        return;
      }

      out.write(
        "\u003C/h4\u003E");

      out.write(
        "\u003Cp id=\"error-panel-instruction\"\u003E");

      if(renderInstruction(pageContext)){
        return;
      }

      out.write(
        "\u003C/p\u003E");

      out.write(
        "\u003Cul\u003E");

      out.write(
        "\u003Cli class=\"column-width-100p margin-top-5\"\u003E");

      out.write(
        "\u003Clabel for=\"error-panel-email\"\u003E");

      if(renderEmailLabel(pageContext)){
        return;
      }

      out.write(
        "\u003C/label\u003E");

      out.write(
        "\u003Cinput type=\"text\" id=\"error-panel-email\" /\u003E");

      out.write(
        "\u003C/li\u003E");

      out.write(
        "\u003Cli class=\"column-width-100p margin-top-10\"\u003E");

      if(renderConditions(pageContext)){
        return;
      }

      out.write(
        "\u003C/li\u003E");

      out.write(
        "\u003Cli class=\"column-width-100p margin-top-5\"\u003E");

      out.write(
        "\u003Clabel for=\"error-panel-summary\"\u003E");

      if(renderSummaryLabel(pageContext)){
        return;
      }

      out.write(
        "\u003C/label\u003E");

      // The textarea is opened and closed directly around one fixed character, which becomes its
      // initial content.
      out.write(
        "\u003Ctextarea id=\"error-panel-summary\" cols=\"50\" rows=\"10\"\u003E");

      out.write(
        (char)
          (160));

      out.write(
        "\u003C/textarea\u003E");

      out.write(
        "\u003C/li\u003E");

      out.write(
        "\u003Cli class=\"column-width-100p clearfix margin-top-5\"\u003E");

      out.write(
        "\u003Cinput style=\"width: 13px; display: block; float: left;\" type=\"checkbox\" id=\"error-send-report\" /\u003E");

      out.write(
        "\u003Clabel style=\" display: block; float: left;\" for=\"error-send-report\"\u003E");

      if(renderSendErrorLabel(pageContext)){
        return;
      }

      out.write(
        "\u003C/label\u003E");

      out.write(
        "\u003C/li\u003E");

      out.write(
        "\u003Cli class=\"column-width-100p margin-top-10\"\u003E");

      if(renderThankYou(pageContext)){
        return;
      }

      out.write(
        "\u003C/li\u003E");

      out.write(
        "\u003C/ul\u003E");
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

      // Runs after syncEndTagFile whether rendering completed, returned early or threw, so the
      // pool is always released.
      releasePool();
    }
  }

  /**
   * Writes the text for key error.error.occured. The MessageTag has no var set, so it writes the
   * resolved message straight to the page's current writer. If doEndTag returns SKIP_PAGE, the
   * handler goes back to the pool and a SkipPageException is thrown for doTag to rethrow;
   * otherwise the method returns false.
   */
  private boolean renderErrorTitle(
    PageContext
      pageContext)
    throws Throwable{

    pageContext.getOut();

    MessageTag
      messageTag
        = (MessageTag)
            tagPool.get(
              MessageTag.class);

    messageTag.setPageContext(
      pageContext);

    // A null parent makes the message a top-level tag, not nested in another handler.
    messageTag.setParent(
      null);

    messageTag.setKey(
      "error.error.occured");

    messageTag.doStartTag();

    if(messageTag.doEndTag()
      == Tag.SKIP_PAGE){

      // The handler is returned before the throw so it is not lost from the pool.
      tagPool.reuse(
        messageTag);

      throw new SkipPageException();
    }

    tagPool.reuse(
      messageTag);

    return(false);
  }

  /**
   * Same steps as renderErrorTitle for key error.message.sendErrorForInvestigation, written inside
   * the instruction paragraph.
   */
  private boolean renderInstruction(
    PageContext
      pageContext)
    throws Throwable{

    pageContext.getOut();

    MessageTag
      messageTag
        = (MessageTag)
            tagPool.get(
              MessageTag.class);

    messageTag.setPageContext(
      pageContext);

    messageTag.setParent(
      null);

    messageTag.setKey(
      "error.message.sendErrorForInvestigation");

    messageTag.doStartTag();

    if(messageTag.doEndTag()
      == Tag.SKIP_PAGE){

      tagPool.reuse(
        messageTag);

      throw new SkipPageException();
    }

    tagPool.reuse(
      messageTag);

    return(false);
  }

  /**
   * Same steps for key common.label.yourEmail, written as the label text of the email input.
   */
  private boolean renderEmailLabel(
    PageContext
      pageContext)
    throws Throwable{

    pageContext.getOut();

    MessageTag
      messageTag
        = (MessageTag)
            tagPool.get(
              MessageTag.class);

    messageTag.setPageContext(
      pageContext);

    messageTag.setParent(
      null);

    messageTag.setKey(
      "common.label.yourEmail");

    messageTag.doStartTag();

    if(messageTag.doEndTag()
      == Tag.SKIP_PAGE){

      tagPool.reuse(
        messageTag);

      throw new SkipPageException();
    }

    tagPool.reuse(
      messageTag);

    return(false);
  }

  /**
   * Same steps for key error.instruction.conditions, written as the whole content of its list
   * item.
   */
  private boolean renderConditions(
    PageContext
      pageContext)
    throws Throwable{

    pageContext.getOut();

    MessageTag
      messageTag
        = (MessageTag)
            tagPool.get(
              MessageTag.class);

    messageTag.setPageContext(
      pageContext);

    messageTag.setParent(
      null);

    messageTag.setKey(
      "error.instruction.conditions");

    messageTag.doStartTag();

    if(messageTag.doEndTag()
      == Tag.SKIP_PAGE){

      tagPool.reuse(
        messageTag);

      throw new SkipPageException();
    }

    tagPool.reuse(
      messageTag);

    return(false);
  }

  /**
   * Same steps for key error.label.description, written as the label of the summary textarea.
   */
  private boolean renderSummaryLabel(
    PageContext
      pageContext)
    throws Throwable{

    pageContext.getOut();

    MessageTag
      messageTag
        = (MessageTag)
            tagPool.get(
              MessageTag.class);

    messageTag.setPageContext(
      pageContext);

    messageTag.setParent(
      null);

    messageTag.setKey(
      "error.label.description");

    messageTag.doStartTag();

    if(messageTag.doEndTag()
      == Tag.SKIP_PAGE){

      tagPool.reuse(
        messageTag);

      throw new SkipPageException();
    }

    tagPool.reuse(
      messageTag);

    return(false);
  }

  /**
   * Same steps for key error.label.sendError, written as the label beside the send-report
   * checkbox.
   */
  private boolean renderSendErrorLabel(
    PageContext
      pageContext)
    throws Throwable{

    pageContext.getOut();

    MessageTag
      messageTag
        = (MessageTag)
            tagPool.get(
              MessageTag.class);

    messageTag.setPageContext(
      pageContext);

    messageTag.setParent(
      null);

    messageTag.setKey(
      "error.label.sendError");

    messageTag.doStartTag();

    if(messageTag.doEndTag()
      == Tag.SKIP_PAGE){

      tagPool.reuse(
        messageTag);

      throw new SkipPageException();
    }

    tagPool.reuse(
      messageTag);

    return(false);
  }

  /**
   * Same steps for key error.message.thankYou, written in the last list item before the list
   * closes.
   */
  private boolean renderThankYou(
    PageContext
      pageContext)
    throws Throwable{

    pageContext.getOut();

    MessageTag
      messageTag
        = (MessageTag)
            tagPool.get(
              MessageTag.class);

    messageTag.setPageContext(
      pageContext);

    messageTag.setParent(
      null);

    messageTag.setKey(
      "error.message.thankYou");

    messageTag.doStartTag();

    if(messageTag.doEndTag()
      == Tag.SKIP_PAGE){

      tagPool.reuse(
        messageTag);

      throw new SkipPageException();
    }

    tagPool.reuse(
      messageTag);

    return(false);
  }
}
