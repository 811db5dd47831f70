package org.webapp.jsp.tag.web.dialog.generic;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.webapp.jsp.tag.web.dialog.PlainTag;

/**
 * Tag file dialog/generic/alert: a warning for the user, closed with OK.
 */
public final class AlertTag extends PlainTag {

    public void doTag() throws JspException, IOException {
        panel("alert", "common.title.alert", "<p id=\"alert-message\">&#160;</p>", "ok");
    }
}
