/*
 * Renders the hidden edit-multiple dialog with subject, tags and phase selects, plus OK and Cancel
 * buttons.
 */
package org.app.web.jsp.tags.dialog;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.webapp.jsp.tag.web.dialog.PlainTag;

/**
 * Tag file dialog/edit-multiple: sets subject, tags and phase of the selected cards at once.
 */
public final class EditMultipleDialogTag extends PlainTag {

    public void doTag() throws JspException, IOException {
        // Each select starts with one placeholder option, and only the tags select allows multiple
        // choices. The subject label reuses the import.label.subject message key.
        panel("edit-multiple", "editMultiple.title.editMultiple", "<p>{editMultiple.instruction.editMultiple}</p><ul>"
                + "<li><label for=\"edit-multiple-subject\">{import.label.subject}</label><select id=\"edit-multiple-subject\"><option>&#160;</option></select></li>"
                + "<li><label for=\"edit-multiple-tags\">{common.label.selectTags}</label><select id=\"edit-multiple-tags\" multiple=\"multiple\"><option>&#160;</option></select></li>"
                + "<li><label for=\"edit-multiple-phase\">{common.label.phase}</label><select id=\"edit-multiple-phase\"><option>&#160;</option></select></li></ul>", "ok", "cancel");
    }
}
