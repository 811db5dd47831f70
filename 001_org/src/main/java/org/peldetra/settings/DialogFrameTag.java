/*
 * Renders the hidden additional-info dialog: an instruction, a ten-row text area with a
 * placeholder, and OK and Cancel buttons.
 */
package org.peldetra.settings;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.webapp.jsp.tag.web.dialog.PlainTag;

/**
 * Tag file dialog/additional-info: edits the additional information of a card.
 */
public final class DialogFrameTag extends PlainTag {

    public void doTag() throws JspException, IOException {
        panel("additional-info", "additionalInfo.title.additionalInfo", "<p>{additionalInfo.instruction.additionalInfo}</p>"
                + "<textarea id=\"additional-info-text\" cols=\"50\" rows=\"10\">&#160;</textarea>", "ok", "cancel");
    }
}
