/*
 * Writes the visible error screen: a heading, the ErrorPanelTag output, a send button and a back
 * link to login.html.
 */
package org.webapp.jsp.tag.files.screen.error;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.webapp.jsp.tag.web.dialog.PlainTag;

import app.ui.tags.register.ErrorPanelTag;

/**
 * Tag file screen/error/error: the error screen with the error report form (component/error).
 */
public final class SecondTag extends PlainTag {

    public void doTag() throws JspException, IOException {
        write("<div id=\"screen-error\"><div class=\"content-container pngtrans\"><h2>{error.title.error}</h2>");
        // ErrorPanelTag shares this page context and gets no body.
        tag(new ErrorPanelTag(), null);
        // ${ctx} is resolved from the page attributes by EL inside write before the link is
        // output.
        write("<button class=\"default\" id=\"error-send\">{error.command.send}</button>"
                + "<a href=\"${ctx}/login.html\" id=\"error-back\">{error.command.back}</a></div></div>");
    }
}
