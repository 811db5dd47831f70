/*
 * Renders the library settings panel as HTML through the JSP writer. doTag opens a hidden
 * container div, then writes a user preferences fieldset guarded by the EL flag userLibraryPrefs,
 * followed by an admin block guarded by adminLibraryPrefs. Each visible label comes from a pooled
 * JSTL fmt:message handler nested under the c:if handler that guards its section. The admin
 * block's yes/no radios are RadioYesNoTag instances whose bodies are SettingsFragment objects that
 * call back into the outer class for their labels. Both handler pools are created at the start of
 * doTag and released in its finally block, so every render helper must run inside doTag.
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
import javax.servlet.jsp.tagext.JspFragment;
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

/**Renders the library settings panel markup.*/
public final class LibrarySettingsPanel extends SimpleTagSupport
    implements JspSourceDependent
{
    /**
     * Shared factory fetched once in the static initializer and kept for the life of the class.
     */
    private static final JspFactory jspFactory;
    /**
     * Set only by setJspContext; doTag casts it to both PageContext and JspContextWrapper, so
     * setJspContext must run before doTag.
     */
    private JspContext jspContext;
    private Writer writer;
    /**
     * Returned as is by getDependants; the static initializer fills it with exactly one path.
     */
    private static Vector _jspx_dependants;
    /**
     * Both pools are null until initTagPools runs in doTag and are released in doTag's finally
     * block, so they only hold usable handlers during a render.
     */
    private TagHandlerPool ifTagPool;
    private TagHandlerPool messageTagPool;
    /**
     * When non-null, it injects resources into each new RadioYesNoTag before that tag is
     * configured; when null, injection is skipped.
     */
    private ResourceInjector resourceInjector;

    /**
     * Runs once per class load; the Vector capacity of 1 matches the single path added.
     */
    static
    {
        jspFactory = JspFactory.getDefaultFactory();
        _jspx_dependants = new Vector(1);
        _jspx_dependants.add("/WEB-INF/tags/component/choose-panel.tagx");
    }

    public LibrarySettingsPanel()
    {
    }

    /**
     * Calls super first so SimpleTagSupport keeps the raw context, then wraps it with every
     * variable list and alias map null; all later rendering and EL evaluation go through the
     * wrapper.
     */
    @Override
    public void setJspContext(JspContext ctx)
    {
        super.setJspContext(ctx);
        jspContext = new JspContextWrapper(ctx, null, null, null, null);
    }

    /**
     * Overridden so the helpers' EL lookups and casts use the wrapper, not the context passed to
     * setJspContext.
     */
    public JspContext getJspContext()
    {
        return jspContext;
    }

    public Object getDependants()
    {
        return _jspx_dependants;
    }

    /**
     * Both pools are taken from the same ServletConfig; a new pair is made on every doTag call.
     */
    private void initTagPools(ServletConfig config)
    {
        ifTagPool = TagHandlerPool.getTagHandlerPool(config);
        messageTagPool = TagHandlerPool.getTagHandlerPool(config);
    }

    /**
     * Public but only called from doTag's finally block; calling it before initTagPools would
     * throw NullPointerException on the null pool fields.
     */
    public void releaseTagPools()
    {
        ifTagPool.release();
        messageTagPool.release();
    }

    /**
     * Flow: cast the wrapper to PageContext, create pools, write the opening div, render the user
     * section and then the admin section, write the closing div, then sync the wrapper and release
     * pools whether rendering succeeded or threw.
     */
    public void doTag()
        throws JspException, IOException
    {
        // JspContextWrapper is a PageContext subclass, so this cast succeeds once setJspContext
        // has run.
        PageContext pageContext = (PageContext)jspContext;
        HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
        HttpServletResponse response = (HttpServletResponse)pageContext.getResponse();
        pageContext.getSession();
        pageContext.getServletContext();
        ServletConfig config = pageContext.getServletConfig();
        // Helpers fetch out again from pageContext, which is this same wrapper, so all markup goes
        // to one stream in order.
        JspWriter out = jspContext.getOut();
        // Must come before the render helpers, which take c:if and fmt:message handlers from these
        // pools.
        initTagPools(config);
        try
        {
            // The container is written with display none; nothing in this class changes that
            // style.
            out.write("<div style=\"display: none;\" id=\"setting-container-library\">");
            // The operator short-circuits: the admin section runs only when the user section
            // returns false, which every shown path does, so both sections normally appear, user
            // first. A true result ends doTag at once, before the closing div is written.
            if(renderUserLibraryPrefs(pageContext)||renderAdminLibraryPrefs(pageContext))
                return;
            out.write("</div>");
            return;
        }
        catch (Throwable ex)
        {
            if (ex instanceof SkipPageException)
                throw (SkipPageException)ex;
            if(ex instanceof IOException)
                throw (IOException)ex;
            if (ex instanceof IllegalStateException)
                throw (IllegalStateException)ex;
            if(ex instanceof JspException)
               throw (JspException)ex;
            throw new JspException(ex);
        }
        finally
        {
          ((JspContextWrapper) jspContext).syncEndTagFile();
          // Runs on every exit after the wrapper's end-of-tag sync, so the pools never outlive a
          // single doTag call.
          releaseTagPools();
        }
    }


    /**
     * Writes the user preferences fieldset when ${userLibraryPrefs} is true. The c:if handler
     * comes from the pool, its body is written while the handler asks for it, and doEndTag decides
     * whether the page is skipped. Each label helper gets this handler as parent, so their message
     * tags nest under it.
     */
    private boolean renderUserLibraryPrefs(PageContext pageContext)
        throws Throwable
    {
        JspWriter out = pageContext.getOut();
        org.apache.taglibs.standard.tag.rt.core.IfTag
        ifTag = (org.apache.taglibs.standard.tag.rt.core.IfTag)ifTagPool.get(IfTag.class);
        ifTag.setPageContext(pageContext);
        // Top-level inside this tag file, so the c:if handler has no parent tag.
        ifTag.setParent(null);
        // Evaluated against the wrapper context; a missing attribute coerces to Boolean false
        // under EL rules, and the whole fieldset is then omitted.
        ifTag.setTest((java.lang.Boolean)PageContextImpl.evaluateExpression("${userLibraryPrefs}", java.lang.Boolean.class, (PageContext)getJspContext(), null));
        int evalDoAfterBody = ifTag.doStartTag();
        // Tag.SKIP_BODY means the test was false and no markup is written for this section.
        if(evalDoAfterBody != Tag.SKIP_BODY)
        {
            do
            {
                out.write("<fieldset id=\"user-library-prefs\">");
                out.write("<h3>");
                // A true result from any label helper stops output immediately and returns true to
                // doTag; every shown helper returns false or throws.
                if(renderLibraryTitle(ifTag, pageContext))
                return true;
                out.write("</h3>");
                out.write("<button class=\"information-button pngtrans\" id=\"settings-library-info\">");
                out.write("<span>");
                if(renderInfoLabel(ifTag, pageContext))
                return true;
                out.write("</span>");
                out.write("</button>");
                out.write("<ul>");
                out.write("<li class=\"column-width-60p\">");
                out.write("<h4>");
                if(renderColumnsLabel(ifTag,pageContext))
                return true;
                out.write("</h4>");
                out.write("<label>");
                // The subject and question checkboxes are both checked and disabled, so the user
                // cannot untick them; the other column checkboxes start checked but stay editable.
                out.write("<input disabled=\"disabled\" checked=\"checked\" id=\"library-column-subject\" type=\"checkbox\" class=\"checkbox\" />");
                if(renderSubjectLabel(ifTag, pageContext))
                return true;
                out.write("</label>");
                out.write("<label>");
                out.write("<input disabled=\"disabled\" checked=\"checked\" id=\"library-column-question\" type=\"checkbox\" class=\"checkbox\" />");
                if(renderQuestionLabel(ifTag, pageContext))
                return true;
                out.write("</label>");
                out.write("<label>");
                out.write("<input checked=\"checked\" id=\"library-column-answer\" type=\"checkbox\" class=\"checkbox\" />");
                if(renderAnswerLabel(ifTag, pageContext))
                return true;
                out.write("</label>");
                out.write("<label>");
                out.write("<input checked=\"checked\" id=\"library-column-swapped\" type=\"checkbox\" class=\"checkbox\" />");
                if(renderSwappedLabel(ifTag, pageContext))
                return true;
                out.write("</label>");
                out.write("<label>");
                out.write("<input checked=\"checked\" id=\"library-column-tag\" type=\"checkbox\" class=\"checkbox\" />");
                if(renderTagsLabel(ifTag, pageContext))
                return true;
                out.write("</label>");
                out.write("<label>");
                out.write("<input checked=\"checked\" id=\"library-column-creation-date\" type=\"checkbox\" class=\"checkbox\" />");
                if(renderCreateDateLabel(ifTag, pageContext))
                return true;
                out.write("</label>");
                out.write("<label>");
                out.write("<input checked=\"checked\" id=\"library-column-next-date\" type=\"checkbox\" class=\"checkbox\" />");
                if(renderDueDateLabel(ifTag, pageContext))
                return true;
                out.write("</label>");
                out.write("<label>");
                out.write("<input checked=\"checked\" id=\"library-column-phase\" type=\"checkbox\" class=\"checkbox\" />");
                if(renderPhaseLabel(ifTag, pageContext))
                return true;
                out.write("</label>");
                out.write("</li>");
                out.write("<li class=\"column-width-40p\">");
                out.write("<h4>");
                if(renderFontSizeLabel(ifTag, pageContext))
                return true;
                out.write("</h4>");
                out.write("<select id=\"library-font-size\">");
                // Four font-size options with numeric string values 10 to 16; none is marked
                // selected.
                out.write("<option value=\"10\">");
                out.write("10 px");
                out.write("</option>");
                out.write("<option value=\"12\">");
                out.write("12 px");
                out.write("</option>");
                out.write("<option value=\"14\">");
                out.write("14 px");
                out.write("</option>");
                out.write("<option value=\"16\">");
                out.write("16 px");
                out.write("</option>");
                out.write("</select>");
                out.write("</li>");
                out.write("<li class=\"column-width-40p\">");
                out.write("<h4>");
                if(renderLineHeightLabel(ifTag, pageContext))
                return true;
                out.write("</h4>");
                out.write("<select id=\"library-line-size\">");
                // Each line-size option's text is the digit, a space, then a localized label.
                // Option 1 uses librarySettings.label.line, and options 2 to 4 share
                // librarySettings.label.lines; for example option 3 writes "3 " followed by that
                // plural message.
                out.write("<option value=\"1\">");
                out.write('1');
                out.write(' ');
                if(renderLineLabel(ifTag, pageContext))
                return true;
                out.write("</option>");
                out.write("<option value=\"2\">");
                out.write('2');
                out.write(' ');
                if(renderLines2Label(ifTag, pageContext))
                return true;
                out.write("</option>");
                out.write("<option value=\"3\">");
                out.write('3');
                out.write(' ');
                if(renderLines3Label(ifTag, pageContext))
                return true;
                out.write("</option>");
                out.write("<option value=\"4\">");
                out.write('4');
                out.write(' ');
                if(renderLines4Label(ifTag, pageContext))
                return true;
                out.write("</option>");
                out.write("</select>");
                out.write("</li>");
                out.write("</ul>");
                out.write("</fieldset>");
                // A value of 2 equals IterationTag.EVAL_BODY_AGAIN; JSTL's c:if returns SKIP_BODY
                // here, so the body is written at most once.
                evalDoAfterBody = ifTag.doAfterBody();
            } while(evalDoAfterBody == 2);
        }
        // A value of 5 equals Tag.SKIP_PAGE. The handler goes back to the pool on both branches,
        // so the pool keeps it even when the page is skipped.
        if(ifTag.doEndTag() == 5)
        {
            ifTagPool.reuse(ifTag);
            throw new SkipPageException();
        } else
        {
            ifTagPool.reuse(ifTag);
        }
        // False tells doTag to keep rendering.
        return false;
    }

    /**
     * Writes the localized library title inside the fieldset heading. A pooled fmt:message handler
     * is configured with page context, parent and key; doEndTag resolves the key and writes the
     * message to the page's current out. The handler then returns to the pool on both branches,
     * and a SKIP_PAGE result becomes SkipPageException.
     */
    private boolean renderLibraryTitle(JspTag tag, PageContext context)
        throws Throwable
    {
      JspWriter out = context.getOut();
      MessageTag  messageTag =
      (MessageTag)messageTagPool.get(MessageTag.class);
      messageTag.setPageContext(context);
      // The parent is the c:if handler passed in, so the message tag's ancestor lookups see the
      // guarded section.
      messageTag.setParent((Tag)tag);
      // begin key attributes
      messageTag.setKey("librarySettings.title.library");
     // end key attributes
     int evalDoAfterBody = messageTag.doStartTag();
     // 5 equals Tag.SKIP_PAGE; the message is written during doEndTag, not doStartTag.
     if(messageTag.doEndTag() == 5)
     {
         messageTagPool.reuse(messageTag);
         throw new SkipPageException();
     } else
     {
         messageTagPool.reuse(messageTag);
     }
     return false;
    }

    /**
     * Same pooled fmt:message sequence, for the text inside the information button's span.
     */
    private boolean renderInfoLabel(JspTag tag, PageContext context)
        throws Throwable
    {
      JspWriter out = context.getOut();
      MessageTag  messageTag =
      (MessageTag)messageTagPool.get(MessageTag.class);
      messageTag.setPageContext(context);
      messageTag.setParent((Tag)tag);
      // begin key attributes
      messageTag.setKey("common.label.info");
     // end key attributes
     int evalDoAfterBody = messageTag.doStartTag();
     if(messageTag.doEndTag() == 5)
     {
         messageTagPool.reuse(messageTag);
         throw new SkipPageException();
     } else
     {
         messageTagPool.reuse(messageTag);
     }
     return false;
    }

    /**
     * Same sequence, for the heading over the column checkboxes.
     */
    private boolean renderColumnsLabel(JspTag tag, PageContext context)
        throws Throwable
    {
      JspWriter out = context.getOut();
      MessageTag  messageTag =
      (MessageTag)messageTagPool.get(MessageTag.class);
      messageTag.setPageContext(context);
      messageTag.setParent((Tag)tag);
      // begin key attributes
      messageTag.setKey("librarySettings.label.columns");
     // end key attributes
     int evalDoAfterBody = messageTag.doStartTag();
     if(messageTag.doEndTag() == 5)
     {
         messageTagPool.reuse(messageTag);
         throw new SkipPageException();
     } else
     {
         messageTagPool.reuse(messageTag);
     }
     return false;
    }

    /**
     * Label after the locked subject checkbox; same pooled message sequence.
     */
    private boolean renderSubjectLabel(JspTag tag, PageContext context)
        throws Throwable
    {
      JspWriter out = context.getOut();
      MessageTag  messageTag =
      (MessageTag)messageTagPool.get(MessageTag.class);
      messageTag.setPageContext(context);
      messageTag.setParent((Tag)tag);
      // begin key attributes
      messageTag.setKey("library.label.subject");
     // end key attributes
     int evalDoAfterBody = messageTag.doStartTag();
     if(messageTag.doEndTag() == 5)
     {
         messageTagPool.reuse(messageTag);
         throw new SkipPageException();
     } else
     {
         messageTagPool.reuse(messageTag);
     }
     return false;
    }

    /**
     * Label after the locked question checkbox.
     */
    private boolean renderQuestionLabel(JspTag tag, PageContext context)
        throws Throwable
    {
      JspWriter out = context.getOut();
      MessageTag  messageTag =
      (MessageTag)messageTagPool.get(MessageTag.class);
      messageTag.setPageContext(context);
      messageTag.setParent((Tag)tag);
      // begin key attributes
      messageTag.setKey("library.label.question");
     // end key attributes
     int evalDoAfterBody = messageTag.doStartTag();
     if(messageTag.doEndTag() == 5)
     {
         messageTagPool.reuse(messageTag);
         throw new SkipPageException();
     } else
     {
         messageTagPool.reuse(messageTag);
     }
     return false;
    }

    /**
     * Label after the editable answer checkbox.
     */
    private boolean renderAnswerLabel(JspTag tag, PageContext context)
        throws Throwable
    {
      JspWriter out = context.getOut();
      MessageTag  messageTag =
      (MessageTag)messageTagPool.get(MessageTag.class);
      messageTag.setPageContext(context);
      messageTag.setParent((Tag)tag);
      // begin key attributes
      messageTag.setKey("library.label.answer");
     // end key attributes
     int evalDoAfterBody = messageTag.doStartTag();
     if(messageTag.doEndTag() == 5)
     {
         messageTagPool.reuse(messageTag);
         throw new SkipPageException();
     } else
     {
         messageTagPool.reuse(messageTag);
     }
     return false;
    }

    /**
     * Label after the swapped-column checkbox.
     */
    private boolean renderSwappedLabel(JspTag tag, PageContext context)
        throws Throwable
    {
      JspWriter out = context.getOut();
      MessageTag  messageTag =
      (MessageTag)messageTagPool.get(MessageTag.class);
      messageTag.setPageContext(context);
      messageTag.setParent((Tag)tag);
      // begin key attributes
      messageTag.setKey("library.label.swapped");
     // end key attributes
     int evalDoAfterBody = messageTag.doStartTag();
     if(messageTag.doEndTag() == 5)
     {
         messageTagPool.reuse(messageTag);
         throw new SkipPageException();
     } else
     {
         messageTagPool.reuse(messageTag);
     }
     return false;
    }

    /**
     * Label after the tags-column checkbox.
     */
    private boolean renderTagsLabel(JspTag tag, PageContext context)
        throws Throwable
    {
      JspWriter out = context.getOut();
      MessageTag  messageTag =
      (MessageTag)messageTagPool.get(MessageTag.class);
      messageTag.setPageContext(context);
      messageTag.setParent((Tag)tag);
      // begin key attributes
      messageTag.setKey("library.label.tags");
     // end key attributes
     int evalDoAfterBody = messageTag.doStartTag();
     if(messageTag.doEndTag() == 5)
     {
         messageTagPool.reuse(messageTag);
         throw new SkipPageException();
     } else
     {
         messageTagPool.reuse(messageTag);
     }
     return false;
    }

    /**
     * Label after the creation-date checkbox.
     */
    private boolean renderCreateDateLabel(JspTag tag, PageContext context)
        throws Throwable
    {
      JspWriter out = context.getOut();
      MessageTag  messageTag =
      (MessageTag)messageTagPool.get(MessageTag.class);
      messageTag.setPageContext(context);
      messageTag.setParent((Tag)tag);
      // begin key attributes
      messageTag.setKey("library.label.createDate");
     // end key attributes
     int evalDoAfterBody = messageTag.doStartTag();
     if(messageTag.doEndTag() == 5)
     {
         messageTagPool.reuse(messageTag);
         throw new SkipPageException();
     } else
     {
         messageTagPool.reuse(messageTag);
     }
     return false;
    }

    /**
     * Label after the checkbox with id library-column-next-date.
     */
    private boolean renderDueDateLabel(JspTag tag, PageContext context)
        throws Throwable
    {
      JspWriter out = context.getOut();
      MessageTag  messageTag =
      (MessageTag)messageTagPool.get(MessageTag.class);
      messageTag.setPageContext(context);
      messageTag.setParent((Tag)tag);
      // begin key attributes
      messageTag.setKey("library.label.dueDate");
     // end key attributes
     int evalDoAfterBody = messageTag.doStartTag();
     if(messageTag.doEndTag() == 5)
     {
         messageTagPool.reuse(messageTag);
         throw new SkipPageException();
     } else
     {
         messageTagPool.reuse(messageTag);
     }
     return false;
    }

    /**
     * Label after the phase checkbox, the last column option.
     */
    private boolean renderPhaseLabel(JspTag tag, PageContext context)
        throws Throwable
    {
      JspWriter out = context.getOut();
      MessageTag  messageTag =
      (MessageTag)messageTagPool.get(MessageTag.class);
      messageTag.setPageContext(context);
      messageTag.setParent((Tag)tag);
      // begin key attributes
      messageTag.setKey("library.label.phase");
     // end key attributes
     int evalDoAfterBody = messageTag.doStartTag();
     if(messageTag.doEndTag() == 5)
     {
         messageTagPool.reuse(messageTag);
         throw new SkipPageException();
     } else
     {
         messageTagPool.reuse(messageTag);
     }
     return false;
    }

    /**
     * Heading over the font-size select in the second list item.
     */
    private boolean renderFontSizeLabel(JspTag tag, PageContext context)
        throws Throwable
    {
      JspWriter out = context.getOut();
      MessageTag  messageTag =
      (MessageTag)messageTagPool.get(MessageTag.class);
      messageTag.setPageContext(context);
      messageTag.setParent((Tag)tag);
      // begin key attributes
      messageTag.setKey("librarySettings.label.fontSize");
     // end key attributes
     int evalDoAfterBody = messageTag.doStartTag();
     if(messageTag.doEndTag() == 5)
     {
         messageTagPool.reuse(messageTag);
         throw new SkipPageException();
     } else
     {
         messageTagPool.reuse(messageTag);
     }
     return false;
    }

    /**
     * Heading over the line-size select.
     */
    private boolean renderLineHeightLabel(JspTag tag, PageContext context)
        throws Throwable
    {
      JspWriter out = context.getOut();
      MessageTag  messageTag =
      (MessageTag)messageTagPool.get(MessageTag.class);
      messageTag.setPageContext(context);
      messageTag.setParent((Tag)tag);
      // begin key attributes
      messageTag.setKey("librarySettings.label.lineHeight");
     // end key attributes
     int evalDoAfterBody = messageTag.doStartTag();
     if(messageTag.doEndTag() == 5)
     {
         messageTagPool.reuse(messageTag);
         throw new SkipPageException();
     } else
     {
         messageTagPool.reuse(messageTag);
     }
     return false;
    }

    /**
     * Singular label used only by the option with value 1.
     */
    private boolean renderLineLabel(JspTag tag, PageContext context)
        throws Throwable
    {
      JspWriter out = context.getOut();
      MessageTag  messageTag =
      (MessageTag)messageTagPool.get(MessageTag.class);
      messageTag.setPageContext(context);
      messageTag.setParent((Tag)tag);
      // begin key attributes
      messageTag.setKey("librarySettings.label.line");
     // end key attributes
     int evalDoAfterBody = messageTag.doStartTag();
     if(messageTag.doEndTag() == 5)
     {
         messageTagPool.reuse(messageTag);
         throw new SkipPageException();
     } else
     {
         messageTagPool.reuse(messageTag);
     }
     return false;
    }


    /**
     * Plural label for option 2; uses the same key as the helpers for options 3 and 4.
     */
    private boolean renderLines2Label(JspTag tag, PageContext context)
        throws Throwable
    {
      JspWriter out = context.getOut();
      MessageTag  messageTag =
      (MessageTag)messageTagPool.get(MessageTag.class);
      messageTag.setPageContext(context);
      messageTag.setParent((Tag)tag);
      // begin key attributes
      messageTag.setKey("librarySettings.label.lines");
     // end key attributes
     int evalDoAfterBody = messageTag.doStartTag();
     if(messageTag.doEndTag() == 5)
     {
         messageTagPool.reuse(messageTag);
         throw new SkipPageException();
     } else
     {
         messageTagPool.reuse(messageTag);
     }
     return false;
    }

    /**
     * Plural label for option 3, same key as options 2 and 4.
     */
    private boolean renderLines3Label(JspTag tag, PageContext context)
        throws Throwable
    {
      JspWriter out = context.getOut();
      MessageTag  messageTag =
      (MessageTag)messageTagPool.get(MessageTag.class);
      messageTag.setPageContext(context);
      messageTag.setParent((Tag)tag);
      // begin key attributes
      messageTag.setKey("librarySettings.label.lines");
     // end key attributes
     int evalDoAfterBody = messageTag.doStartTag();
     if(messageTag.doEndTag() == 5)
     {
         messageTagPool.reuse(messageTag);
         throw new SkipPageException();
     } else
     {
         messageTagPool.reuse(messageTag);
     }
     return false;
    }

    /**
     * Plural label for option 4, same key as options 2 and 3.
     */
    private boolean renderLines4Label(JspTag tag, PageContext context)
        throws Throwable
    {
      JspWriter out = context.getOut();
      MessageTag  messageTag =
      (MessageTag)messageTagPool.get(MessageTag.class);
      messageTag.setPageContext(context);
      messageTag.setParent((Tag)tag);
      // begin key attributes
      messageTag.setKey("librarySettings.label.lines");
     // end key attributes
     int evalDoAfterBody = messageTag.doStartTag();
     if(messageTag.doEndTag() == 5)
     {
         messageTagPool.reuse(messageTag);
         throw new SkipPageException();
     } else
     {
         messageTagPool.reuse(messageTag);
     }
     return false;
    }


    /**
     * Writes the admin block, two fieldsets each holding one yes/no radio setting, when
     * ${adminLibraryPrefs} is true. It follows the same pooled c:if pattern as
     * renderUserLibraryPrefs: body written while the handler asks for it, SKIP_PAGE turned into
     * SkipPageException, and the handler returned to the pool either way.
     */
    private boolean renderAdminLibraryPrefs(PageContext pageContext)
        throws Throwable
    {
        JspWriter out = pageContext.getOut();
        org.apache.taglibs.standard.tag.rt.core.IfTag
        ifTag = (org.apache.taglibs.standard.tag.rt.core.IfTag)ifTagPool.get(IfTag.class);
        ifTag.setPageContext(pageContext);
        ifTag.setParent(null);
        // As with the user section, a missing attribute coerces to false and nothing is written.
        ifTag.setTest((java.lang.Boolean)PageContextImpl.evaluateExpression("${adminLibraryPrefs}", java.lang.Boolean.class, (PageContext)getJspContext(), null));
        int evalDoAfterBody = ifTag.doStartTag();
        if(evalDoAfterBody != Tag.SKIP_BODY)
        {
            do
            {
                out.write("<div id=\"admin-library-prefs\">");
                out.write("<fieldset>");
                // The move-to-higher-phase setting goes in the first fieldset; the allow-to-see
                // setting follows in the second.
                if(renderMoveToHigherPhaseSetting(ifTag, pageContext))
                return true;
                out.write("</fieldset>");
                out.write("<fieldset>");
                if(renderAllowToSeeSetting(ifTag, pageContext))
                return true;
                out.write("</fieldset>");
                out.write("</div>");
                evalDoAfterBody = ifTag.doAfterBody();
            } while(evalDoAfterBody == 2);
        }
        if(ifTag.doEndTag() == 5)
        {
            ifTagPool.reuse(ifTag);
            throw new SkipPageException();
        } else
        {
            ifTagPool.reuse(ifTag);
        }
        return false;
    }

/**
 * Renders one RadioYesNoTag with a fixed id. Unlike the message tags, it is created new on every
 * call and not pooled. Its body is a SettingsFragment with discriminator 0, so invoking the body
 * renders the move-to-higher-phase label; whether and when the body runs is up to
 * RadioYesNoTag.doTag.
 */
private boolean renderMoveToHigherPhaseSetting(JspTag tag, PageContext pageContext)
    throws Throwable
{
    JspWriter out = pageContext.getOut();
    RadioYesNoTag keyedBodyTag =
    new RadioYesNoTag();
    if(resourceInjector != null)
        resourceInjector.inject(keyedBodyTag);
    keyedBodyTag.setJspContext(pageContext);
    // The parent is the enclosing c:if handler.
    keyedBodyTag.setParent(tag);
    keyedBodyTag.setId("library-settings-allow-move-to-higher-phase");
 // The fragment keeps the radio tag as its parent, so the label's message tag nests under the
 // radio tag rather than the c:if handler.
 JspFragment f=new SettingsFragment(0, pageContext, keyedBodyTag, null);
    keyedBodyTag.setJspBody((JspFragment)f);
    
   keyedBodyTag.doTag();
    // Always false; failures reach the caller only as exceptions from doTag.
    return false;
}

/**
 * Label for the move-to-higher-phase radio, called only from SettingsFragment.
 * MessageTag.setParent needs a classic Tag, so the SimpleTag parent is wrapped in a TagAdapter.
 * The cast requires the argument to be a SimpleTag; the only caller passes the fragment's stored
 * tag.
 */
private boolean renderAllowMoveToHigherPhaseLabel(JspTag tag,PageContext context)
    throws Throwable
{
  JspWriter out = context.getOut();
  MessageTag  messageTag =
  (MessageTag)messageTagPool.get(MessageTag.class);
  messageTag.setPageContext(context);
  // A ClassCastException would occur here if tag were not a SimpleTag.
  messageTag.setParent(new TagAdapter((SimpleTag)tag));
  // begin key attributes
  messageTag.setKey("userSettings.label.allowMoveToHigherPhase");
 // end key attributes
 int evalDoAfterBody = messageTag.doStartTag();
 if(messageTag.doEndTag() == 5)
 {
     messageTagPool.reuse(messageTag);
     throw new SkipPageException();
 } else
 {
     messageTagPool.reuse(messageTag);
 }
 return false;
}

/**
 * Same pattern as renderMoveToHigherPhaseSetting with a different id and discriminator 1, which
 * selects the allow-to-see label.
 */
private boolean renderAllowToSeeSetting(JspTag tag, PageContext pageContext)
    throws Throwable
{
  JspWriter out = pageContext.getOut();
  RadioYesNoTag keyedBodyTag =
  new RadioYesNoTag();
  if(resourceInjector != null)
      resourceInjector.inject(keyedBodyTag);
  keyedBodyTag.setJspContext(pageContext);
  keyedBodyTag.setParent(tag);
  keyedBodyTag.setId("library-settings-allow-to-see");
 // Discriminator 1 maps to renderAllowToSeeFragment in SettingsFragment.invoke.
 JspFragment f=new SettingsFragment(1, pageContext,keyedBodyTag, null);
 keyedBodyTag.setJspBody((JspFragment)f);
 keyedBodyTag.doTag();
 return false;
}

/**
 * Label for the allow-to-see radio; same TagAdapter wrapping and pooled message sequence as
 * renderAllowMoveToHigherPhaseLabel.
 */
private boolean renderAllowSeeLibraryLabel(JspTag tag, PageContext context)
    throws Throwable
{
  JspWriter out = context.getOut();
  MessageTag  messageTag =
  (MessageTag)messageTagPool.get(MessageTag.class);
  messageTag.setPageContext(context);
  messageTag.setParent(new TagAdapter((SimpleTag)tag));
  // begin key attributes
  messageTag.setKey("userSettings.label.allowSeeLibrary");
 // end key attributes
 int evalDoAfterBody = messageTag.doStartTag();
 if(messageTag.doEndTag() == 5)
 {
     messageTagPool.reuse(messageTag);
     throw new SkipPageException();
 } else
 {
     messageTagPool.reuse(messageTag);
 }
 return false;
}

    // Body fragment of the admin setting tags; the discriminator selects which label is rendered.
    private class SettingsFragment extends JspFragmentHelper
    {
        /**
         * The RadioYesNoTag that owns this fragment, passed on as parent to the label helpers.
         */
        private JspTag tag;
        /**
         * Both callers in this class pass null here.
         */
        private int[] extra;

        /**
         * The superclass stores the discriminator, context and parent; callers pass a PageContext,
         * which the superclass exposes as _jspx_page_context for the label calls below.
         */
        public SettingsFragment(int discriminator, JspContext jspContext,
        JspTag tag, int[] extra)
      {
         super(discriminator, jspContext, tag);
         this.tag = tag;
         this.extra = extra;
      }

        /**
         * The writer argument is not written to directly. Output still reaches the writer given to
         * invoke, because pushBody redirects the context's getOut, which the message tag writes
         * to.
         */
        public boolean renderMoveToHigherPhaseFragment(JspWriter out)
            throws Throwable
        {
            if(LibrarySettingsPanel.this.renderAllowMoveToHigherPhaseLabel(tag, _jspx_page_context))
              return true;
            return false;
        }

        /**
         * Same routing as renderMoveToHigherPhaseFragment, for the allow-to-see label.
         */
        public boolean renderAllowToSeeFragment(JspWriter out)
            throws Throwable
        {
            if(LibrarySettingsPanel.this.renderAllowSeeLibraryLabel(tag, _jspx_page_context))
              return true;
            return false;
        }

      /**
       * With a non-null writer, output is redirected into it by pushBody and restored in finally;
       * with null, output goes to the context's current out. Discriminator 0 or 1 picks the label,
       * and any other value writes nothing. SkipPageException passes through, and every other
       * Throwable, IOException included, is wrapped in JspException.
       */
      @Override
      public void invoke(Writer writer)
            throws JspException
        {
        JspWriter out = null;
        if(writer != null)
          out = jspContext.pushBody(writer);
        else
          out = jspContext.getOut();
        try
        {
            // The boolean results of both render calls are ignored; only exceptions leave invoke.
            switch(discriminator)
            {
            case 0:
                renderMoveToHigherPhaseFragment(out);
                break;

            case 1:
                renderAllowToSeeFragment(out);
                break;

            default:
                break;
            }
        }
        catch(Throwable t)
        {
            if(t instanceof SkipPageException)
                throw (SkipPageException) t;
            else
                throw new JspException(t);
        }
        finally
        {
        // popBody only runs when pushBody did, keeping the push and pop paired even when rendering
        // throws.
        if(writer != null)
            jspContext.popBody();
        }
        }
    }

}
