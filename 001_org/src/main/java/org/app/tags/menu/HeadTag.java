/*
 * Renders the hidden card-entry screen: subject, question and answer fields, then optional phase,
 * swap and media rows, then a save button. Each optional row depends on its own EL flag, tested
 * against the page attributes, so an unset flag leaves its row out.
 */
package org.app.tags.menu;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.webapp.jsp.tag.web.dialog.PlainTag;

/**
 * Tag file screen/main/input: entering a card. Rich text, media, swapping and phases are offered
 * as the edition flags allow.
 */
public final class HeadTag extends PlainTag {

    public void doTag() throws JspException, IOException {
        // Both text areas get the same class: rte-input when rteInputEnabled holds, plain-input
        // otherwise. Question and answer therefore always switch together.
        String textClass = flag("rteInputEnabled") ? "rte-input" : "plain-input";
        // Opens the screen and its list. The rows written below go into this ul, and the class
        // string is joined in before the template is evaluated.
        write("<div style=\"display: none;\" id=\"screen-input\"><div class=\"content-container pngtrans\"><h2>{input.heading.input}</h2><ul>"
                + "<li><label for=\"input-subject\">{import.label.subject}</label><select id=\"input-subject\"><option>&#160;</option></select></li>"
                + "<li><label for=\"input-question\">{input.label.question}</label><textarea class=\"" + textClass + "\" id=\"input-question\" cols=\"50\" rows=\"5\">&#160;</textarea></li>"
                + "<li><label for=\"input-answer\">{input.label.answer}</label><textarea class=\"" + textClass + "\" id=\"input-answer\" cols=\"50\" rows=\"5\">&#160;</textarea></li>");
        // The three optional rows are tested independently, so any mix of flags gives a valid
        // list. With all three false, only the subject, question and answer rows remain.
        if (flag("phasesInputEnabled"))
            write("<li><label for=\"input-phase\">{common.label.phase}</label><select id=\"input-phase\"><option>&#160;</option></select></li>");
        if (flag("switchInputEnabled"))
            write("<li><label><input type=\"checkbox\" class=\"checkbox\" id=\"input-swap\" />{input.label.swap}</label></li>");
        if (flag("mediaInputEnabled"))
            write("<li><button type=\"button\" id=\"input-media-image\">{input.command.image}</button>"
                    + "<button type=\"button\" id=\"input-media-sound\">{input.command.sound}</button></li>");
        // Closes the list before the save button, so the button sits outside it, then closes the
        // two divs opened above.
        write("</ul><button class=\"default\" id=\"input-save\">{input.command.save}</button></div></div>");
    }
}
