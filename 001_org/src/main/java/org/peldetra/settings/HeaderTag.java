/*
 * Writes the login page header inside one div, in this order: logo, a help item from
 * HelpMenuItemTag, a single selected login tab, then the VersionTag output.
 */
package org.peldetra.settings;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.app.tags.page.HelpMenuItemTag;
import org.webapp.jsp.tag.web.dialog.PlainTag;

import app.ui.tags.register.VersionTag;

/**
 * Tag file screen/login/header: the login page's header, as SetupHeaderTag writes the setup's:
 * short help menu, one tab, the version.
 */
public final class HeaderTag extends PlainTag {

    public void doTag() throws JspException, IOException {
        write("<div id=\"header\"><div class=\"logo\">&#160;</div><ul id=\"top-navigation\"><li class=\"top-navigation-help top-navigation-right\">");
        HelpMenuItemTag help = new HelpMenuItemTag();
        // fullVersion is set to Boolean.FALSE explicitly rather than left unset.
        help.setFullVersion(Boolean.FALSE);
        tag(help, null);
        write("</li></ul><div class=\"screen-navigation\" id=\"login-navigation\"><ul id=\"navigation-level-1\">"
                + "<li class=\"main-navigation set\" id=\"header-tab-login\"><a href=\"#\">{mainTab.command.login}</a></li></ul></div>");
        // VersionTag runs after the navigation is closed; it shares this page context and gets no
        // body.
        tag(new VersionTag(), null);
        write("</div>");
    }
}
