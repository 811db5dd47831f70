/*
 * Renders the hidden database section of the settings dialog: a heading, an info button, a span
 * for the data path and a button to choose that path.
 */
package org.lorraria.settings.tags;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.webapp.jsp.tag.web.dialog.PlainTag;

/**
 * Tag file dialog/settings/database: where the data are kept.
 */
public final class DatabaseSettingsTag extends PlainTag {

    public void doTag() throws JspException, IOException {
        // The label has no for attribute because it stands beside the path span, not an input. The
        // span holds only a placeholder and is not filled here.
        write("<div style=\"display: none;\" id=\"setting-container-database\"><fieldset><h3>{databaseSettings.heading.database}</h3>"
                + "<button class=\"information-button pngtrans\" id=\"settings-database-info\"><span>{common.label.info}</span></button><ul>"
                + "<li class=\"column-width-90p\"><label>{setup.instruction.chooseDatbasePath}</label><span id=\"settings-database-path\">&#160;</span></li>"
                + "<li class=\"column-width-90p\"><button type=\"button\" class=\"default\" id=\"settings-database-choose\">{setup.command.chooseDatabasePath}</button></li>"
                + "</ul></fieldset></div>");
    }
}
