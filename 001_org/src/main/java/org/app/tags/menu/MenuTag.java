/*
 * Renders the hidden start screen. It adds the column list of subjects with practice buttons when
 * subjectsColumns holds, and the HomePanelsTag rows when subjectsRows holds.
 */
package org.app.tags.menu;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.webapp.jsp.tag.web.dialog.PlainTag;

import app.ui.tags.register.ButtonTag;
import app.ui.tags.register.HomePanelsTag;

/**
 * Tag file screen/main/home: the start screen. The subjects are shown in columns
 * (component/subjects-columns) or, for young learners, in rows (component/subjects-rows).
 */
public final class MenuTag extends PlainTag {

    public void doTag() throws JspException, IOException {
        write("<div style=\"display: none;\" id=\"screen-home\"><div class=\"content-container pngtrans\">");
        // The two layout flags are tested separately, so both layouts, or neither, can be written
        // into the same container.
        if (flag("subjectsColumns")) {
            write("<h2>{home.heading.whatToLearn}</h2><div class=\"column-scroll-panel\" id=\"home-subjects-columns\">"
                    + "<ul class=\"subjects-columns\" id=\"home-subject-list\"><li>&#160;</li></ul></div>");
            // ButtonTag gets its label as a body template, so the {key} is localized by
            // PlainTag.text when the button invokes its body.
            ButtonTag practice = new ButtonTag();
            practice.setElementId("home-practice-start");
            tag(practice, "{home.command.practice}");
            // The special practice button can only appear inside the columns layout. If
            // subjectsColumns is false, specialPracticeCommand alone writes nothing.
            if (flag("specialPracticeCommand")) {
                ButtonTag special = new ButtonTag();
                special.setElementId("home-practice-special");
                tag(special, "{home.command.practiceSpecial}");
            }
        }
        if (flag("subjectsRows"))
            tag(new HomePanelsTag(), null);
        write("</div></div>");
    }
}
