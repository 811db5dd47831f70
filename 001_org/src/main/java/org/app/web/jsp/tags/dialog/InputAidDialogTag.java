/*
 * Renders the hidden input-aid dialog: a language select and an empty keyboard area, closed by a
 * single button, input-aid-ok.
 */
package org.app.web.jsp.tags.dialog;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.webapp.jsp.tag.web.dialog.PlainTag;

/**
 * Tag file dialog/input-aid: the virtual keyboard for special characters.
 */
public final class InputAidDialogTag extends PlainTag {

    public void doTag() throws JspException, IOException {
        panel("input-aid", "inputAid.title.inputAid", "<select id=\"input-aid-language\"><option>&#160;</option></select><div id=\"input-aid-keyboard\">&#160;</div>", "ok");
    }
}
