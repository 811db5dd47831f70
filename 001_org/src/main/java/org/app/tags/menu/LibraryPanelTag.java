/*
 * Renders the hidden library screen as one fixed block: a subject filter, a card table with a
 * select-all box, a paging area, and edit and delete buttons.
 */
package org.app.tags.menu;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.webapp.jsp.tag.web.dialog.PlainTag;

/**
 * Tag file screen/main/library: the table of the user's cards, filled by the page's scripts.
 */
public final class LibraryPanelTag extends PlainTag {

    public void doTag() throws JspException, IOException {
        // The placeholder row spans colspan 6 to match the six header cells: checkbox, subject,
        // question, answer, phase and due date. If a column is added or removed, this colspan must
        // change with it.
        write("<div style=\"display: none;\" id=\"screen-library\"><div class=\"content-container pngtrans\"><h2>{library.heading.library}</h2>"
                + "<select id=\"library-subject\"><option>&#160;</option></select>"
                + "<table id=\"library-list\"><thead><tr><th><input type=\"checkbox\" class=\"checkbox\" id=\"library-select-all\" title=\"{library.command.selectAll}\" /></th>"
                + "<th>{library.label.subject}</th><th>{library.label.question}</th><th>{library.label.answer}</th><th>{library.label.phase}</th>"
                + "<th>{library.label.dueDate}</th></tr></thead><tbody><tr><td colspan=\"6\">&#160;</td></tr></tbody></table>"
                + "<div id=\"library-paging\">&#160;</div>"
                + "<button class=\"default\" id=\"library-edit\">{library.command.edit}</button>"
                + "<button class=\"default\" id=\"library-delete\">{common.command.delete}</button></div></div>");
    }
}
