/*
 * Writes a version block: an outer div, then an inner div holding the edition's full name and the
 * application version joined by one fixed character, followed by a build-info value. After that
 * the tag body is written inside the outer div. All three values come from EL lookups on the
 * application-scoped attributes databaseContext and applicationProperties. A missing attribute or
 * property coerces to an empty string rather than failing. No pooled handlers are used. Errors
 * pass through as SkipPageException, IOException, IllegalStateException or JspException, and
 * anything else is wrapped in a JspException.
 */
package app.ui.tags.register;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.apache.jasper.runtime.JspContextWrapper;
import org.apache.jasper.runtime.JspSourceDependent;
import org.glassfish.jsp.api.ResourceInjector;

public final class VersionTag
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

  private ResourceInjector
    resourceInjector;

  /**
   * Keeps the parent behaviour, then wraps the context; the EL lookups and the body invocation in
   * doTag go through this wrapper.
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

  public Object getDependants(){
    return(
      this.dependants);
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

    pageContext.getServletConfig();

    JspWriter
      out
        = this.contextWrapper.getOut();

    try{

      out.write(
        "\u003Cdiv class=\"version\"\u003E");

      out.write(
        "\u003Cdiv class=\"version-number enable-selection\"\u003E");

      out.write(
        "\n\t\t\t");

      // The edition name and the version are written with no spacing around the single character
      // that joins them.
      out.write(
        (java.lang.String)
          org.apache.jasper.runtime.PageContextImpl
            .evaluateExpression(
              "${applicationScope.databaseContext.applicationConfig.edition.fullName}", java.lang.String.class, (PageContext)
                this.getJspContext(), null));

      out.write(
        (char)
          (45));

      out.write(
        (java.lang.String)
          org.apache.jasper.runtime.PageContextImpl
            .evaluateExpression(
              "${applicationScope.applicationProperties.version}", java.lang.String.class, (PageContext)
                this.getJspContext(), null));

      out.write(
        "\n\t\t\t");

      // The value is written as it is, coerced to a string, so an empty or missing property adds
      // nothing visible.
      out.write(
        (java.lang.String)
          org.apache.jasper.runtime.PageContextImpl
            .evaluateExpression(
              "${applicationScope.applicationProperties.displayBuildInfoIfDevelopment}", java.lang.String.class, (PageContext)
                this.getJspContext(), null));

      out.write(
        "\n\t\t");

      out.write(
        "\u003C/div\u003E");

      ((JspContextWrapper) this.contextWrapper).syncBeforeInvoke();
      // With a null writer, invoke writes the body to the current out, placing it after the inner
      // div and inside the outer one.
      bodyWriter = null;

      // Without a body, getJspBody is null and only the two divs are written.
      if(getJspBody() != null){
        getJspBody().invoke(bodyWriter);
      }

      out.write(
        "\u003C/div\u003E");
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
    }
  }
}
