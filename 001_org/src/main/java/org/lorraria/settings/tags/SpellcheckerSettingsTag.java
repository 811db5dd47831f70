/*
 * Renders the hidden spelling section of the settings dialog: checkboxes for case sensitivity,
 * ignoring punctuation and allowing typos, all inside one list item.
 */
package org.lorraria.settings.tags;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.webapp.jsp.tag.web.dialog.PlainTag;

/**
 * Tag file dialog/settings/spelling: how typed answers are compared.
 */
public final class SpellcheckerSettingsTag extends PlainTag {

    public void doTag() throws JspException, IOException {
        // Each checkbox sits inside its label, so the labels need no for attribute. All three are
        // written unchecked; nothing here sets their state.
        write("<div style=\"display: none;\" id=\"setting-container-spellchecker\"><fieldset><h3>{spellcheckerSettings.heading.spellchecker}</h3>"
                + "<button class=\"information-button pngtrans\" id=\"settings-spellchecker-info\"><span>{common.label.info}</span></button><ul><li class=\"column-width-90p\">"
                + "<label><input type=\"checkbox\" class=\"checkbox\" id=\"settings-spellchecker-case\" />{spellcheckerSettings.label.caseSensitive}</label>"
                + "<label><input type=\"checkbox\" class=\"checkbox\" id=\"settings-spellchecker-punctuation\" />{spellcheckerSettings.label.ignorePunctuation}</label>"
                + "<label><input type=\"checkbox\" class=\"checkbox\" id=\"settings-spellchecker-typos\" />{spellcheckerSettings.label.allowTypos}</label>"
                + "</li></ul></fieldset></div>");
    }
}
