package org.peldetra.settings;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.webapp.jsp.tag.web.dialog.PlainTag;

/**
 * Tag file dialog/freeze: moves each subject's dates so that its earliest due card is due now, so practice goes on
 * where it stopped, with nothing overdue.
 */
public final class HelpTag extends PlainTag {

    public void doTag() throws JspException, IOException {
        panel("freeze", "freeze.title.freeze", "<p>{freeze.instruction.freeze}</p>", "ok", "cancel");
    }
}
