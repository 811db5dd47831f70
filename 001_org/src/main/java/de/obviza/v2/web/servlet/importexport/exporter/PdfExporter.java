/*
 * Renders a list of cards as a PDF, written straight to the caller's stream. The file has a header
 * row with the print date, the user name and a locale-specific logo, followed by a three-column
 * table of phase, question and answer. `exportCards` builds the header and then the table; each
 * card row goes through `addTextCell` and `createHtmlCell`, which parse the card's HTML with
 * iText's `HTMLWorker`. Card images referenced in that HTML are loaded through `PdfImageFactory`.
 * The embedded font loaded in the constructor is shared by all text, so one instance serves many
 * exports under the same export directory.
 */
package de.obviza.v2.web.servlet.importexport.exporter;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.DocListener;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.html.simpleparser.ChainedProperties;
import com.itextpdf.text.html.simpleparser.HTMLWorker;
import com.itextpdf.text.html.simpleparser.ImageProvider;
import com.itextpdf.text.html.simpleparser.StyleSheet;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import de.obviza.v2.IntlTextTable;
import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.model.card.Card;
import de.obviza.v2.model.user.User;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.persistence.dao.DatabaseContext;
import de.obviza.v2.web.bean.SessionBean;
import de.obviza.v2.web.servlet.importexport.ExportResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class PdfExporter implements Exporter {
    
    private static final Logger log = LoggerFactory.getLogger(PdfExporter.class);
    
    private static final String FONT_FAMILY = "code2000";
    private static final String FONT_PATH = "fonts/code2000.ttf";
    
    private File exportDir;
    private Font font;
    protected BaseFont baseFont;
    
    public static final String SCOPE_ALL = "all";
    public static final String SCOPE_QUESTION = "question";
    public static final String SCOPE_ANSWER = "answer";
    
    /**
     * The font file is resolved under `exportDir`, so both fonts and images must sit in that
     * directory; if the font cannot be loaded, construction fails with an `ApplicationException`
     * rather than leaving `baseFont` null.
     */
    public PdfExporter(File exportDir) {
        this.exportDir = exportDir;
        
        File fontFile = new File(exportDir, FONT_PATH);
        
        try {
            this.baseFont = BaseFont.createFont(fontFile.getPath(), BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
        } catch (DocumentException ex) {
            throw new ApplicationException(ex.getMessage(), ex);
        } catch (IOException ex) {
            throw new ApplicationException(ex.getMessage(), ex);
        }
        // The 12-point font built here is used for the page header, the column titles and phase
        // labels; HTML cells instead rebuild each chunk's font from `baseFont`.
        this.font = new Font(baseFont, 12f);
    }

    /* (non-Javadoc)
     * @see de.obviza.v2.web.servlet.importexport.exporter.Exporter#export(de.obviza.v2.web.bean.SessionBean, java.util.List,
     * boolean, java.io.OutputStream)
     */
    public ExportResult export(SessionBean sessionBean, List<Integer> cardIds, boolean isNumberOfBadges,
            OutputStream outputStream) {
        
        // Delegates with `SCOPE_ALL`, so this entry point always prints both question and answer.
        return exportCards(sessionBean, cardIds, SCOPE_ALL, outputStream);
    }


    /* (non-Javadoc)
     * @see de.obviza.v2.web.servlet.importexport.exporter.Exporter#exportCards(de.obviza.v2.web.bean.SessionBean,
     * java.util.List, java.lang.String, java.io.OutputStream)
     */
    public ExportResult exportCards(SessionBean sessionBean, List<Integer> cardIds, String scope,
            OutputStream outputStream) {
        
        ExportResult exportResult = new ExportResult();
        // Every requested id is counted as exported and none as ignored before any card is read; a
        // card whose question or answer fails to load still counts as exported.
        exportResult.setExportedItemsNumber(cardIds.size());
        exportResult.setIgnoredItemsNumber(0);
        
        // With no ids, nothing at all is written to the stream, not even an empty PDF.
        if (cardIds.isEmpty()) {
            return exportResult;
        }
        
        User authUser = sessionBean.getAuthUser();
        DatabaseContext databaseContext = DatabaseContext.getInstance();
        
        try {
            Document document = new Document();
            // The writer must be attached before `open()`, and `close()` finishes the PDF on the
            // stream; checked iText and IO failures are rethrown as `ApplicationException`.
            PdfWriter.getInstance(document, outputStream);
            document.open();
            
            IntlTextTable intlTextTable = databaseContext.getIntlTextTable();
            Locale currentLocale = LocaleContextHolder.getLocale();
            
            document.add(createHeader(authUser, intlTextTable, currentLocale));
            document.add(buildTable(authUser, cardIds, scope, intlTextTable, currentLocale));
            document.close();
        } catch (DocumentException ex) {
            throw new ApplicationException("Could not export to PDF.", ex);
        } catch (IOException ex) {
            throw new ApplicationException("Could not export to PDF.", ex);
        }
        
        return exportResult;
    }

    /**
     * Create the header containing logo and user info.
     * 
     * @param authUser
     * @param intlTextTable
     * @param currentLocale
     * 
     * @return
     */
    private Element createHeader(User authUser, IntlTextTable intlTextTable, Locale currentLocale)
            throws DocumentException, IOException {
        // Relative widths 75/25 give the text three quarters of the page width and the logo the
        // remaining quarter.
        PdfPTable headerTable = new PdfPTable(2);
        headerTable .setWidths(new int[] {75, 25});
        headerTable.setWidthPercentage(100f);
        headerTable.getDefaultCell().setBorder(PdfPCell.NO_BORDER);

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        // Produces e.g. "PrintDate: 05.03.2024" plus nine spaces plus "User: name", with the two
        // labels taken from the localized text table.
        String headerText = intlTextTable.getText("PrintDate", currentLocale) + ":" + " " + sdf.format(new Date())
                + StringUtils.rightPad(" ", 9) + intlTextTable.getText("User", currentLocale) + ":" + " " 
                + authUser.getName();
        
        headerTable.addCell(new Phrase(headerText, font));
        // A missing logo file makes `Image.getInstance` throw, which aborts the whole export as an
        // `ApplicationException`.
        headerTable.addCell(Image.getInstance(logoFile(currentLocale).getPath()));
        
        return headerTable;
    }
    
    /**
     * Get the file that represents the logo.
     * 
     * @param currentLocale
     * 
     * @return
     */
    File logoFile(Locale currentLocale) {
        // Builds `exportDir/images/pdf/logo-<language>.png`; for a German locale the language is
        // "de", so the file is `logo-de.png`.
        return new File(new File(exportDir, "images/pdf"), "logo-" + currentLocale.getLanguage() + ".png");
    }

    /**
     * Create an empty table.
     * 
     * @return
     */
    private PdfPTable newTable() throws DocumentException {
        PdfPTable table = new PdfPTable(3);
        // Widths sum to 100, so the columns take 10%, 45% and 45% of the full page width.
        table.setWidths(new int[] {10, 45, 45});
        table.setWidthPercentage(100f);
        table.getDefaultCell().setPaddingTop(0f);
        table.getDefaultCell().setPaddingBottom(5f);
        table.getDefaultCell().setBorder(PdfPCell.NO_BORDER);
        table.getDefaultCell().setBorderWidthBottom(0.5f);
        // These default-cell settings style only cells added as plain `Phrase`s: the column
        // titles, phase cells and empty placeholders. HTML cells bring their own `PdfPCell`.
        table.getDefaultCell().setRunDirection(PdfWriter.RUN_DIRECTION_LTR);
        return table;
    }
    
    /**
     * Create the element, that displays cards and their data (question, answer, phase).
     * 
     * @param authUser
     * @param cardIds
     * @param scope
     * @param intlTextTable
     * @param currentLocale
     * 
     * @return
     */
    private Element buildTable(User authUser, List<Integer> cardIds, String scope,
            IntlTextTable intlTextTable, Locale currentLocale) throws DocumentException {
        
        PdfPTable table = newTable();
        addTableHeader(table, scope, intlTextTable, currentLocale);
        addCardRows(table, authUser, cardIds, scope);
        return table;
    }

    /**
     * Add the header row to the given {@link PdfPTable}.
     * 
     * @param table
     * @param scope
     * @param intlTextTable
     * @param currentLocale
     */
    private void addTableHeader(PdfPTable table, String scope, IntlTextTable intlTextTable, Locale currentLocale) {
        table.addCell(
        		new Phrase(intlTextTable.getText("Phase", currentLocale), font));
        table.addCell(new Phrase(
        		intlTextTable.getText("Question", currentLocale), font));
        table.addCell(new Phrase(
        		intlTextTable.getText("Answer", currentLocale), font));

        // Marks the first row as a header, so iText repeats it at the top of each page the table
        // spans.
        table.setHeaderRows(1);
    }

    /**
     * Create body rows for given table.
     * 
     * @param table
     * @param authUser
     * @param cardIds
     * @param scope
     */
    private void addCardRows(PdfPTable table, User authUser, List<Integer> cardIds, String scope) {
        // Each card and its question and answer are fetched one id at a time through the DAO bound
        // to the authenticated user.
        CardDaoImpl cardDao = CardDaoImpl.forUser(authUser);
        ResourceBundle messages = ResourceBundle.getBundle("de.obviza.v2.text.messages", LocaleContextHolder.getLocale(), Thread
                .currentThread().getContextClassLoader());
        // Every card adds exactly three cells, in the order phase, question, answer. The table has
        // three columns, so skipping a cell would shift every later card into the wrong column.
        for (int rowNum = 0; rowNum < cardIds.size(); rowNum++) {
            Card card = cardDao.getCard(cardIds.get(rowNum));
            
            // Alternates row shading: even rows (0, 2, ...) get gray fill 1 (white), odd rows get
            // 0.96.
            float grayLevel = rowNum % 2 == 0 ? 1 : 0.96f;
            table.getDefaultCell().setGrayFill(grayLevel);
            table.getDefaultCell().setBorderWidthBottom(0.5f);
            table.getDefaultCell().setBorderColor(BaseColor.GRAY);

            // phase
            if (card.getPhaseNo() == -1) {
                // Phase -1 and phase 0 print localized labels from the messages bundle; any other
                // phase prints its number.
                addTextCell(table, grayLevel, authUser, messages.getString("common.label.prefixActivation"));
            } else if (card.getPhaseNo() == 0) {
                addTextCell(table, grayLevel, authUser, messages.getString("common.label.prefixStorage"));
            } else {
                addTextCell(table, grayLevel, authUser, String.valueOf(card.getPhaseNo()));
            }

            // question
            String empty = "\r\n \r\n \r\n \r\n ";
            try {
                // Any scope other than `SCOPE_ALL` or `SCOPE_QUESTION` leaves the question column
                // blank, and the answer block applies the same rule with `SCOPE_ANSWER`.
                if (scope.equals(SCOPE_ALL) || scope.equals(SCOPE_QUESTION)) {
                	addTextCell(table, grayLevel, authUser, cardDao.getQuestion(card.getId()).getFullText());
                } else {
                    table.addCell(new Phrase(empty));
                }
            } catch (ApplicationException ex) {
                log.error("Cannot export question.", ex);
                table.addCell(new Phrase(empty));
            }

            // answer
            try {
                if (scope.equals(SCOPE_ALL) || scope.equals(SCOPE_ANSWER)) {
                    addTextCell(table, grayLevel, authUser, cardDao.getAnswer(card.getId()).getFullText());
                }
                else {
                    table.addCell(new Phrase(empty));
                }
            } catch (ApplicationException ex) {
                log.error("Cannot export answer.", ex);
                table.addCell(new Phrase(empty));
            }
        }
    }
    
    /**
     * Add a cell containing text.
     * 
     * @param table
     * @param grayLevel
     * @param authUser
     * @param text
     */
    private void addTextCell(PdfPTable table, float grayLevel, User authUser, String text) {
        // A null text becomes an empty string, so the HTML parser still produces a cell.
        if (text == null) {
            text = "";
        }
        table.addCell(createHtmlCell(authUser, text, grayLevel));
    }

    /**
     * Create a {@link PdfPCell} containing the specified text. The text will get parsed and rendered as HTML.
     * 
     * @param authUser
     * @param text
     * @param grayLevel
     * 
     * @return
     */
    private PdfPCell createHtmlCell(User authUser, String text, float grayLevel) {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setBorderWidthBottom(0.5f);
        cell.setBorderColor(BaseColor.GRAY);
        // The fill is passed in because this cell does not inherit the table's default-cell
        // shading.
        cell.setGrayFill(grayLevel);
        cell.setPaddingBottom(5f);
        cell.setPaddingTop(5f);
        
        try {
            StyleSheet ss = new StyleSheet();
            // The font family is registered again on every cell so that the stylesheet's `face` on
            // `body` resolves to the embedded font file.
            FontFactory.registerFamily(FONT_FAMILY, FONT_FAMILY, new File(exportDir, FONT_PATH).getAbsolutePath());
            ss.loadTagStyle("body", "face", FONT_FAMILY);
            ss.loadTagStyle("p", "after", "3");
            ss.loadTagStyle("p", "before", "0");
            ss.loadTagStyle("ul", "after", "3");
            ss.loadTagStyle("ul", "indent", "10");
            ss.loadTagStyle("ol", "after", "3");
            ss.loadTagStyle("ol", "indent", "10");
            ss.loadTagStyle("li", "", "");
            ss.loadTagStyle("sup", "size", "4px");
            ss.loadTagStyle("sub", "size", "4px");
            List htmlList = null;
            HashMap<String, Object> providers = new HashMap<String, Object>();
            // `HTMLWorker` asks this provider for each `img` tag, so card images come from the DAO
            // instead of being fetched from a URL.
            providers.put(HTMLWorker.IMG_PROVIDER, new PdfImageFactory(authUser));
            // ###TODO: why is this necessary???
            Pattern patternBreak = Pattern.compile("<br/ >", Pattern.CASE_INSENSITIVE);
            // Rewrites each `<br/ >`, in any letter case, to `<br/>` before parsing.
            text = patternBreak.matcher(text).replaceAll("<br/>");
            // on a missing image, remove its tag and parse again
            boolean relaunch;
            // Parsing repeats only after an image tag has been cut out of the text; any other
            // failure ends the loop with `htmlList` still null, which leaves the cell empty.
            do {
                relaunch = false;
                try {
                    htmlList = HTMLWorker.parseToList(new StringReader(text), ss, providers);
                } catch (ExceptionConverter ex) {
                    log.error("Error convert text for pdfcell.", ex);
                    if (ex.getCause() instanceof FileNotFoundException) {
                        String message = ex.getCause().getMessage();
                        if (message != null) {
                            // Takes the first space-separated word of the message, cuts it at the
                            // first '&' and drops its first character. For example, "/img?id=5&v=2
                            // (not found)" gives "img?id=5".
                            String src = message.split(" ")[0].split("&")[0].substring(1);
                            int index = text.indexOf(src);
                            // The tag is removed only when that text is found past position 0 and
                            // has a '<' before it and a '>' after it. The cut spans from that '<'
                            // to that '>' inclusive, and then the loop parses again.
                            if (index > 0) {
                                int indexStart = text.lastIndexOf("<", index);
                                int indexEnd = text.indexOf(">", index);
                                if (indexStart >= 0 && indexEnd > 0) {
                                    text = text.substring(0, indexStart) + text.substring(indexEnd + 1, text.length());
                                    relaunch = true;
                                }
                            }
                        }
                    }
                }
            } while (relaunch);

            if (htmlList != null) {
                int paragraphSize = htmlList.size();
                for (int i = 0; i < paragraphSize; i++) {
                    Element element = (Element) htmlList.get(i);
                    if (element instanceof Paragraph) {
                        Paragraph par = (Paragraph) element;
                        par.setMultipliedLeading(0.9f);
                        if (i == paragraphSize - 1) {
                            // The last paragraph gets no spacing after it, so the cell does not
                            // end with a gap.
                            par.setSpacingAfter(0);
                        }
                    }
                    List chunkList = element.getChunks();
                    int imgNumber = 0;
                    for (Chunk chunk : (List<Chunk>) chunkList) {
                        Font f = chunk.getFont();
                        // Each chunk keeps its size, style and color but switches to the embedded
                        // font, which lets characters outside the standard fonts render.
                        Font font = new Font(baseFont, f.getSize(), f.getStyle(), f.getColor());
                        chunk.setFont(font);
                        // Chunks raised or lowered by more than 3, as from `sup` and `sub`, shrink
                        // to size 8. The test uses the rise before the shift below, so a rise of 4
                        // becomes size 8 and then rise 7.
                        if (chunk.getFont() != null && (chunk.getTextRise() < -3 || chunk.getTextRise() > 3)) {
                            chunk.getFont().setSize(8f);
                        }
                        if (chunk.getImage() != null) {
                            imgNumber++;
                        }
                        if (!(element instanceof com.itextpdf.text.List)) {
                            // Text outside lists is raised by 3 points; list items keep their
                            // rise.
                            chunk.setTextRise(chunk.getTextRise() + 3);
                        }
                    }
                    // When every chunk of an element carries an image, the images are added to the
                    // cell one by one instead of the element itself. Mixed or text-only elements
                    // are added whole.
                    if (imgNumber > 0 && imgNumber == chunkList.size()) {
                        for (Chunk chunk : (List<Chunk>) chunkList) {
                            if (chunk.getImage() == null) {
                                cell.addElement((Element) chunk);
                            } else {
                                cell.addElement(chunk.getImage());
                            }
                        }
                    } else {
                        cell.addElement(element);
                    }
                }
            }
        } catch (Exception ex) {
            log.error("Error creating pdfcell.", ex);
        }
        
        return cell;
    }
    
    /**
     * Image provider for `HTMLWorker` that turns an `img` source into an image from the user's
     * cards.
     */
    public static class PdfImageFactory implements ImageProvider {
        private User user;

        public PdfImageFactory(User user) {
            this.user = user;
        }

        @Override
        public Image getImage(String src, Map<String, String> h, ChainedProperties cprops, DocListener doc) {
            try {
                Image image = null;
                String id = null;
                int pos = src.indexOf("id=");
                // The id is the text between "id=" and the next '&'. For "img?id=42&s=1", `pos` is
                // 4 and `end` is 9, giving "42".
                int end = src.indexOf('&', pos + 3);
                if (end != -1) {
                    id = src.substring(pos + 3, end);
                    image = Image.getInstance(CardDaoImpl.forUser(user).getImage(new Integer(id)).getSmallBytes());
                } else {
                    // A source with no '&' after the id yields no image.
                    return null;
                }
                // Images take 50% of the available width; those narrower than 100 points use a
                // third of their width as the percentage, so a 60-point image gets 20%.
                image.setWidthPercentage(50f);
                if (image.getWidth() < 100) {
                    image.setWidthPercentage(image.getWidth() / 3f);
                }
                image.setSpacingBefore(3f);
                return image;
            } catch (Exception ex) {
                // Any failure, including a non-numeric id or a missing image, is printed and null
                // is returned.
                ex.printStackTrace();
            }
            return null;
        }
    }
    
}
