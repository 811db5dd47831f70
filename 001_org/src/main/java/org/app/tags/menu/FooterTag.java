/*
 * Renders the hidden practice screen with the question area, an answer box and check, right and
 * wrong buttons, and adds the swap options only when the practiceConfig flag holds.
 */
package org.app.tags.menu;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.webapp.jsp.tag.web.dialog.PlainTag;

import app.ui.tags.register.SwapTag;

/**
 * Tag file screen/main/practice: the practice of the due cards, with the swap options
 * (component/swap-options).
 */
public final class FooterTag extends PlainTag {

    public void doTag() throws JspException, IOException {
        write("<div style=\"display: none;\" id=\"screen-practice\"><div class=\"content-container pngtrans\"><h2>{practice.heading.practice}</h2>"
                + "<div id=\"practice-question\">&#160;</div>"
                + "<label for=\"practice-answer\">{practice.label.yourAnswer}</label><textarea id=\"practice-answer\" cols=\"50\" rows=\"5\">&#160;</textarea>"
                + "<div style=\"display: none;\" id=\"practice-correct-answer\">&#160;</div>"
                + "<button class=\"default\" id=\"practice-check\">{practice.command.check}</button>"
                + "<button class=\"default\" id=\"practice-right\">{practice.command.right}</button>"
                + "<button class=\"default\" id=\"practice-wrong\">{practice.command.wrong}</button>");
        // The SwapTag is written inside the content container, before the closing tags below. Its
        // body is the options heading template, whose {key} is localized by PlainTag.text when
        // SwapTag invokes that body.
        if (flag("practiceConfig")) {
            SwapTag swap = new SwapTag();
            swap.setId("practice");
            tag(swap, "{practice.heading.options}");
        }
        // Closes the two divs opened by the first write. It runs whether or not the options were
        // added, so the markup stays balanced either way.
        write("</div></div>");
    }
}
