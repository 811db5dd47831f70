package org.webapp.jsp.tag.web.dialog;

import java.io.IOException;

import javax.servlet.jsp.JspException;

/**
 * Tag file dialog/loading-unobtrusive: the small loading note shown while the page keeps working.
 * fullVersion adds the class full-version.
 */
public final class LoadingUnobtrusiveTag extends PlainTag {

    private Boolean fullVersion;

    public void setFlag(Boolean fullVersion) {
        this.fullVersion = fullVersion;
    }

    public void doTag() throws JspException, IOException {
        write("<div style=\"display: none;\" class=\"loading-unobtrusive" + (Boolean.TRUE.equals(fullVersion) ? " full-version" : "")
                + "\" id=\"loading-unobtrusive\"><span>{common.message.loading}</span></div>");
    }
}
