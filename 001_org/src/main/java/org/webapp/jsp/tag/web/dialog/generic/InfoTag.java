package org.webapp.jsp.tag.web.dialog.generic;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.webapp.jsp.tag.web.dialog.PlainTag;

/**
 * Tag file dialog/generic/info: a message for the user, closed with OK.
 */
public final class InfoTag extends PlainTag {

    public void doTag() throws JspException, IOException {
        panel("info", "common.title.info", "<p id=\"info-message\">&#160;</p>", "ok");
    }
}
