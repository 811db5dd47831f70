package org.app.tags.menu;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.webapp.jsp.tag.web.dialog.PlainTag;

/**
 * Tag file screen/main/footer: the page footer (login.html writes the same inline).
 */
public final class PageTailTag extends PlainTag {

    public void doTag() throws JspException, IOException {
        write("<div id=\"footer\">&#160;</div>");
    }
}
