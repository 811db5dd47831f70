/*
 * Writes the script variables from HeadScriptsTag first, then the script element that loads md5.js
 * from under ${ctx}.
 */
package org.webapp.jsp.tag.files.screen.error;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.webapp.jsp.tag.web.dialog.PlainTag;

import app.view.fragments.HeadScriptsTag;

/**
 * Tag file screen/error/javascripts: the script variables (common/javascripts) and md5.js.
 */
public final class ThirdTag extends PlainTag {

    public void doTag() throws JspException, IOException {
        tag(new HeadScriptsTag(), null);
        write("<script src=\"${ctx}/javascripts/pajhome/md5.js\" type=\"text/javascript\">\u00a0</script>");
    }
}
