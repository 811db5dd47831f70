/*
 * Writes the login screen: a sign-in form, an add-user form when addUserEnabled holds, and a
 * closed administration expander with settings and about buttons. Each child tag is configured
 * first, then rendered through tag with this page context, so the forms appear in that order.
 */
package org.webapp.jsp.tag.web.screen.login;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.almetro.tags.LoginFormTag;
import org.webapp.jsp.tag.web.dialog.PlainTag;

import app.login.tags.LoginRegisterUserTag;
import app.ui.tags.register.ExpanderTag;

/**
 * Tag file screen/login/login: the login screen. Sign-in (screen/login/signin) is open when users
 * exist, adding a user (screen/login/register) when none do; the administration part
 * (screen/login/administration) opens the settings and the about dialog.
 */
public final class LoginTag extends PlainTag {

    public void doTag() throws JspException, IOException {
        write("<div id=\"screen-login\"><div class=\"content-container pngtrans\"><h2>{common.heading.welcome}</h2>");
        LoginFormTag signin = new LoginFormTag();
        // With userCount 3, userCount > 0 is true and sign-in starts open. With 0 it is false, and
        // if addUserEnabled holds, userCount == 0 opens the register form instead.
        signin.setOpen(flag("userCount > 0"));
        tag(signin, null);
        // When addUserEnabled is false, no register form is written, even if no users exist.
        if (flag("addUserEnabled")) {
            LoginRegisterUserTag register = new LoginRegisterUserTag();
            register.setOpen(flag("userCount == 0"));
            // Whether the new-user form asks for a password comes from loginCreateUserPassword.
            register.setPasswordEnabled(flag("loginCreateUserPassword"));
            tag(register, null);
        }
        ExpanderTag administration = new ExpanderTag();
        administration.setId("login-administration-expander");
        administration.setSet("expander-set-auth");
        administration.setOpen("close");
        // The expander body is a template evaluated by PlainTag.text when ExpanderTag invokes it,
        // so its {key} labels are localized at that point.
        tag(administration, "<h3>{login.heading.administration}</h3><ul>"
                + "<li><button type=\"button\" class=\"default\" id=\"login-settings\">{menu.command.preferences}</button></li>"
                + "<li><button type=\"button\" class=\"default\" id=\"login-about\">{menu.command.about}</button></li></ul>");
        write("</div></div>");
    }
}
