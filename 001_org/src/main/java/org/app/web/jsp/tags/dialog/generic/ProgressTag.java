package org.app.web.jsp.tags.dialog.generic;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.webapp.jsp.tag.web.dialog.PlainTag;

/**
 * Tag file dialog/generic/prompt: asks the user for one line of text.
 */
public final class ProgressTag extends PlainTag {

    public void doTag() throws JspException, IOException {
        panel("prompt", "common.title.prompt", "<label for=\"prompt-input\" id=\"prompt-message\">&#160;</label><input type=\"text\" id=\"prompt-input\" />", "ok", "cancel");
    }
}
