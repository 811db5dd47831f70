package org.webapp.jsp.tag.web.dialog;

import java.io.IOException;

import javax.servlet.jsp.JspException;


/**
 * Tag file dialog/forgot-password: asks for the e-mail address a new password is sent to.
 */
public final class ForgotPasswordTag extends PlainTag {

    public void doTag() throws JspException, IOException {
        panel("forgot-password", "forgotPassword.title.forgotPassword", "<p>{forgotPassword.instruction.enterEmail}</p>"
                + "<label for=\"forgot-password-email\">{common.label.yourEmail}</label><input type=\"text\" id=\"forgot-password-email\" />", "ok", "cancel");
    }
}
