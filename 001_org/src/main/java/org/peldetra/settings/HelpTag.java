package org.peldetra.settings;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.webapp.jsp.tag.web.dialog.PlainTag;

/**
 * Tag file dialog/freeze: freezes the selected cards, so practice passes them over.
 */
public final class HelpTag extends PlainTag {

    public void doTag() throws JspException, IOException {
        panel("freeze", "freeze.title.freeze", "<p>{freeze.instruction.freeze}</p>", "ok", "cancel");
    }
}
