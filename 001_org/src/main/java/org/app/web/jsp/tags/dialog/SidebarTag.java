package org.app.web.jsp.tags.dialog;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.webapp.jsp.tag.web.dialog.PlainTag;

/**
 * Tag file dialog/expand-image: shows a card's image at full size.
 */
public final class SidebarTag extends PlainTag {

    public void doTag() throws JspException, IOException {
        panel("expand-image", "expandImage.title.image", "<img id=\"expand-image-image\" src=\"\" alt=\"\" />", "ok");
    }
}
