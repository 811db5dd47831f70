/*
 * Renders the hidden phases section of the settings dialog: a list with one placeholder item, plus
 * add and delete buttons when addDeletePhasesEnabled holds.
 */
package org.lorraria.settings.tags;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.webapp.jsp.tag.web.dialog.PlainTag;

/**
 * Tag file dialog/settings/phase: the practice phases and their intervals.
 */
public final class PhaseSettingsTag extends PlainTag {

    public void doTag() throws JspException, IOException {
        write("<div style=\"display: none;\" id=\"setting-container-phase\"><fieldset><h3>{phasesSettings.heading.phases}</h3>"
                + "<button class=\"information-button pngtrans\" id=\"settings-phase-info\"><span>{common.label.info}</span></button>"
                + "<ul class=\"settings-phase-list\" id=\"settings-phase-list\"><li>&#160;</li></ul>");
        // The buttons come after the list but stay inside the fieldset. Because their type is
        // button, they do not submit an enclosing form.
        if (flag("addDeletePhasesEnabled"))
            write("<button type=\"button\" class=\"default\" id=\"settings-phase-add\">{common.command.add}</button>"
                    + "<button type=\"button\" class=\"default\" id=\"settings-phase-delete\">{common.command.delete}</button>");
        write("</fieldset></div>");
    }
}
