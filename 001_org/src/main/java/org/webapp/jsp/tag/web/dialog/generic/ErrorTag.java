package org.webapp.jsp.tag.web.dialog.generic;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.webapp.jsp.tag.web.dialog.PlainTag;

import app.ui.tags.register.ErrorPanelTag;

/**
 * Tag file dialog/generic/error: the error dialog around the error report form (component/error).
 */
public final class ErrorTag extends PlainTag {

    public void doTag() throws JspException, IOException {
        panelStart("error", "error.title.error");
        tag(new ErrorPanelTag(), null);
        panelEnd("error", "ok");
    }
}
