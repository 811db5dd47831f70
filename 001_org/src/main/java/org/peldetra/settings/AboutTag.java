package org.peldetra.settings;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.webapp.jsp.tag.web.dialog.PlainTag;

/**
 * Tag file dialog/swap: swaps question and answer of the selected cards.
 */
public final class AboutTag extends PlainTag {

    public void doTag() throws JspException, IOException {
        panel("swap", "swap.title.swap", "<p>{swap.instruction.swap}</p>", "ok", "cancel");
    }
}
