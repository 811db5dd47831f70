package org.webapp.jsp.tag.web.dialog;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import app.ui.tags.register.VersionTag;


/**
 * Tag file dialog/about: edition and version (component/version) and the copyright.
 */
public final class AboutTag extends PlainTag {

    public void doTag() throws JspException, IOException {
        panelStart("about", "about.title.about");
        tag(new VersionTag(), null);
        write("<p>{about.message.copyright}</p>");
        panelEnd("about", "ok");
    }
}
