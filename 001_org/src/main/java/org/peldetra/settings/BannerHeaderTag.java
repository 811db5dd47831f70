package org.peldetra.settings;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.webapp.jsp.tag.web.dialog.PlainTag;

/**
 * Tag file dialog/register: registration of the product, linking to the registration page.
 */
public final class BannerHeaderTag extends PlainTag {

    public void doTag() throws JspException, IOException {
        panel("register", "registration.title.register", "<p>{registration.instruction.register}</p>"
                + "<a target=\"_blank\" id=\"register-link\" href=\"${registerUrl}\">{registration.command.register}</a>", "ok", "cancel");
    }
}
