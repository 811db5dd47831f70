package org.webapp.jsp.tag.web.dialog.generic;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.webapp.jsp.tag.web.dialog.PlainTag;

/**
 * Tag file dialog/generic/confirm: a question the user answers with yes or no.
 */
public final class ConfirmTag extends PlainTag {

    public void doTag() throws JspException, IOException {
        panel("confirm", "common.title.confirm", "<p id=\"confirm-message\">&#160;</p>", "yes", "no");
    }
}
