/*
 * Writes the hidden record dialog: an instruction, start, stop and play buttons, then OK and
 * Cancel, with each {key} replaced by its localized message.
 */
package org.peldetra.settings;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.webapp.jsp.tag.web.dialog.PlainTag;

/**
 * Tag file dialog/record: records sound for a card.
 */
public final class ScreenTag extends PlainTag {

    public void doTag() throws JspException, IOException {
        // The trailing names become buttons record-ok and record-cancel, labelled by
        // common.command.ok and common.command.cancel.
        panel("record", "record.title.record", "<p>{record.instruction.record}</p>"
                + "<button type=\"button\" id=\"record-start\">{record.command.record}</button><button type=\"button\" id=\"record-stop\">{record.command.stop}</button>"
                + "<button type=\"button\" id=\"record-play\">{record.command.play}</button>", "ok", "cancel");
    }
}
