/*
 * Writes an HTML select element with the given id, one option per entry of CHARSETS, labelled and
 * valued with the same charset name.
 */
package app.ui.tags.register;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Tag file component/select-encoding: the encodings a CSV file can be imported in, UTF-8 first.
 */
public class CharsetSelectTag extends SimpleTagSupport {

    /**
     * The array order is the option order, and a browser preselects the first option when none is
     * marked selected.
     */
    private static final String[] CHARSETS = { "UTF-8", "ISO-8859-1", "windows-1252", "UTF-16" };

    private String id;

    public void setId(String id) {
        this.id = id;
    }

    public void doTag() throws IOException {
        JspWriter out = getJspContext().getOut();
        out.write("<select id=\"" + id + "\">");
        for (String charset : CHARSETS)
            out.write("<option value=\"" + charset + "\">" + charset + "</option>");
        out.write("</select>");
    }
}
