package org.app.tags.menu;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.webapp.jsp.tag.web.dialog.PlainTag;

import app.view.fragments.HeadScriptsTag;

/**
 * Tag file screen/main/javascripts: the script variables (common/javascripts), md5.js and the
 * common scripts (common/javascripts-common), as app.login.tags.JavascriptsTag writes them.
 */
public final class ScriptsTag extends PlainTag {

    public void doTag() throws JspException, IOException {
        tag(new HeadScriptsTag(), null);
        write("<script src=\"${ctx}/javascripts/pajhome/md5.js\" type=\"text/javascript\">\u00a0</script>");
        tag(new app.view.fragments.ScriptsTag(), null);
    }
}
