/*
 * Writes the hidden progress overlay with a loading message and a progress bar that starts at zero
 * width.
 */
package org.webapp.jsp.tag.web.dialog;

import java.io.IOException;

import javax.servlet.jsp.JspException;

/**
 * Tag file dialog/loading: the modal progress dialog. fullVersion adds the class full-version.
 */
public final class LoadingTag extends PlainTag {

    private Boolean fullVersion;

    /**
     * The setter is named setFlag but stores fullVersion. Null and false both leave the class off,
     * because only Boolean.TRUE.equals matches.
     */
    public void setFlag(Boolean fullVersion) {
        this.fullVersion = fullVersion;
    }

    public void doTag() throws JspException, IOException {
        write("<div style=\"display: none;\" class=\"overlay-panel loading-panel" + (Boolean.TRUE.equals(fullVersion) ? " full-version" : "")
                + "\" id=\"loading-panel\"><div class=\"overlay-content\"><p id=\"loading-message\">{common.message.loading}</p>"
                + "<div class=\"progress-bar\" id=\"loading-progress\"><div class=\"progress-bar-value\" style=\"width: 0%;\">&#160;</div></div></div></div>");
    }
}
