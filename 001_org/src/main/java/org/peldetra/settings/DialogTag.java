/*
 * Renders the hidden practice-session dialog: an instruction, a subject list holding one
 * placeholder item, and OK and Cancel buttons.
 */
package org.peldetra.settings;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.webapp.jsp.tag.web.dialog.PlainTag;

/**
 * Tag file dialog/practice-session: what the next practice session holds.
 */
public final class DialogTag extends PlainTag {

    public void doTag() throws JspException, IOException {
        panel("practice-session", "practiceSession.title.practiceSession", "<p>{practiceSession.instruction.choose}</p>"
                + "<ul id=\"practice-session-subjects\"><li>&#160;</li></ul>", "ok", "cancel");
    }
}
