/*
 * Renders the hidden manual practice dialog: an instruction, a text field for the card count, and
 * OK and Cancel buttons.
 */
package org.app.web.jsp.tags.dialog;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.webapp.jsp.tag.web.dialog.PlainTag;

/**
 * Tag file dialog/practice-session-manual: practice of hand-picked cards, whatever their due date.
 */
public final class ManualPracticeSessionDialogTag extends PlainTag {

    public void doTag() throws JspException, IOException {
        // The label's for attribute matches the input's id, which ties the count label to its
        // field.
        panel("practice-session-manual", "practiceSession.title.manual", "<p>{practiceSession.instruction.manual}</p>"
                + "<label for=\"practice-session-manual-count\">{practiceSession.label.count}</label><input type=\"text\" id=\"practice-session-manual-count\" />", "ok", "cancel");
    }
}
