/*
 * Builds the tab-separated character table for the virtual keyboard from message resources, in the
 * locale Spring's LocaleContextHolder holds for the current thread. The comma-separated language
 * code list gives one row per language: the language's display name in that locale, its characters
 * message and the code. The special code list gives rows whose label and characters both come from
 * messages. The whole table is written to the response at once.
 */
package de.obviza.v2.web.servlet.input;

import de.obviza.v2.web.servlet.Phase6Servlet;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.LocaleUtils;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Prepares the view for special characters in the Virtual Keyboard for input. Generates a table
 * in the following format:
 *
 * <pre>
 *    [Language name]\t[Characters]\t[Language code]\n
 *    ...
 *    [Special character label]\t[Characters]\t[Special code]\n
 *    ...
 * </pre>
 */
public class VirtualKeyboardViewServlet extends Phase6Servlet {

  private static final long serialVersionUID = -585548324280156260L;

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) {
    prepareResponse(response);

    Locale locale = LocaleContextHolder.getLocale();

    StringBuilder sb = new StringBuilder();
    for (String languageIso : getMessage("inputAid.value.languageCodes", locale)
        .split(",")) {
      // LocaleUtils.toLocale throws IllegalArgumentException for a malformed code. A valid code
      // such as "de" shows as "German" under an English locale.
      sb.append(LocaleUtils.toLocale(languageIso).getDisplayName(locale));
      sb.append('\t');
      sb.append(getMessage("inputAid.value.language." + languageIso, locale));
      sb.append('\t');
      sb.append(languageIso);
      sb.append('\n');
    }
    for (String specialIso : getMessage("inputAid.value.specialCodes", locale)
        .split(",")) {
      sb.append(getMessage("inputAid.label.special." + specialIso, locale));
      sb.append('\t');
      sb.append(getMessage("inputAid.value.special." + specialIso, locale));
      sb.append('\t');
      sb.append(specialIso);
      sb.append('\n');
    }
    writeContent(response, sb);
  }
}
