/*
 * Renders the general section of the settings dialog: a language select holding only the current
 * locale code, a skin select when skinChoser holds, and an autologin checkbox.
 */
package org.lorraria.settings.tags;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.apache.commons.lang.StringEscapeUtils;
import org.webapp.jsp.tag.web.dialog.PlainTag;

/**
 * Tag file dialog/settings/general: language, look and automatic login of this installation.
 */
public final class GeneralSettingsTag extends PlainTag {

    public void doTag() throws JspException, IOException {
        // Leaves the select and its list item open; the single option written directly below
        // closes both.
        write("<div style=\"display: none;\" id=\"setting-container-general\"><fieldset><h3>{generalSettings.heading.general}</h3>"
                + "<button class=\"information-button pngtrans\" id=\"settings-general-info\"><span>{common.label.info}</span></button><ul>"
                + "<li class=\"column-width-90p\"><label for=\"settings-general-language\">{userSettings.instruction.language}</label>"
                + "<select id=\"settings-general-language\">");
        // the code is the page's hl parameter as given: escaped, and written past the template
        String code = StringEscapeUtils.escapeXml(text("${localeLanguageCode}"));
        // Passing the code through write would evaluate it again, so a ${...} or {key} inside it
        // would run as EL or be replaced by a message. The escaping above also keeps quotes and
        // angle brackets from breaking the value attribute.
        getJspContext().getOut().write("<option value=\"" + code + "\">" + code + "</option></select></li>");
        if (flag("skinChoser"))
            write("<li class=\"column-width-90p\"><label for=\"settings-general-skin\">{generalSettings.label.skin}</label>"
                    + "<select id=\"settings-general-skin\"><option>&#160;</option></select></li>");
        // Closes the list, the fieldset and the container opened by the first write.
        write("<li class=\"column-width-90p\"><label><input type=\"checkbox\" class=\"checkbox\" id=\"settings-general-autologin\" />"
                + "{generalSettings.label.autologin}</label></li></ul></fieldset></div>");
    }
}
