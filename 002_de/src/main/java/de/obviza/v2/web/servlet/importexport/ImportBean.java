/*
 * Reads a backpack zip into a cached set of subjects and cards, then hands that set to the card
 * import helper for the session's logged-in user. prepareImport has to run before importAll,
 * because importAll passes on whatever importSet holds, and reset sets it back to null. Any
 * failure while reading becomes an ApplicationException naming the path, and the zip is closed
 * either way.
 */
package de.obviza.v2.web.servlet.importexport;

import de.obviza.util.io.IoUtils;
import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.model.card.Card;
import de.obviza.v2.model.card.CardMediaContainer;
import de.obviza.v2.model.card.CardText;
import de.obviza.v2.model.card.Subject;
import de.obviza.v2.util.TagUtils;
import de.obviza.v2.web.bean.SessionBean;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Import data of a session: the cards of a backpack file (see {@link ExportBean}), read by
 * {@link #prepareImport} and added to the session's user by {@link #importAll}.
 */
public class ImportBean {

    private final SessionBean sessionBean;
    /**
     * Filled by prepareImport and read by importAll. If reading fails partway, it keeps whatever
     * was added before the error.
     */
    private CachedImportSet importSet;

    public ImportBean(SessionBean sessionBean) {
        this.sessionBean = sessionBean;
    }

    public void reset() {
        importSet = null;
    }

    /** Reads the backpack file; with swapped, question and answer of each card change places. */
    @SuppressWarnings("unchecked")
    public void prepareImport(String path, boolean swapped) {
        // The new set replaces the old one before reading starts, so an earlier import is dropped
        // even if this one fails.
        importSet = new CachedImportSet();
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(path);
            SAXBuilder builder = new SAXBuilder();
            // These three features keep the parser from loading external entities or a DTD, so it
            // reads only the zip entry.
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Element root = builder.build(zipFile.getInputStream(zipFile.getEntry(ExportBean.BACKPACK_ENTRY))).getRootElement();
            // Subjects are read before cards so that the subject lookup for each card can find
            // them.
            for (Element element : (List<Element>) root.getChildren("subject")) {
                // Integer.valueOf throws on a missing or non-numeric id, and the catch below
                // reports that as an unreadable backpack.
                importSet.addSubject(new Subject(Integer.valueOf(element.getAttributeValue("id")), element.getAttributeValue("name")));
            }
            for (Element element : (List<Element>) root.getChildren("card")) {
                Subject subject = importSet.getSubject(Integer.valueOf(element.getAttributeValue("subject")));
                String flippedCard = element.getAttributeValue("flippedCard");
                // phase and lastQuery are optional, while created must be present.
                String phase = element.getAttributeValue("phase");
                String lastQuery = element.getAttributeValue("lastQuery");
                // An absent phase becomes 1 and an absent lastQuery becomes null. lastQuery "1000"
                // becomes a Timestamp 1000 ms after the epoch. A flippedCard id becomes a Card
                // that carries only that id.
                CardData card = new CardData(Integer.valueOf(element.getAttributeValue("id")), subject,
                        Boolean.parseBoolean(element.getAttributeValue("flipped")),
                        flippedCard != null ? new Card(Integer.valueOf(flippedCard)) : null,
                        TagUtils.createTags(element.getAttributeValue("tags"), subject), phase != null ? Integer.valueOf(phase) : 1,
                        lastQuery != null ? new Timestamp(Long.parseLong(lastQuery)) : null,
                        new Timestamp(Long.parseLong(element.getAttributeValue("created"))), new ArrayList<Integer>(),
                        new CardMediaContainer(), null, Boolean.parseBoolean(element.getAttributeValue("swappable")), null, null, null);
                CardText question = text(element.getChild("question"));
                CardText answer = text(element.getChild("answer"));
                // With swapped set, the answer element's text is stored as the question and the
                // question's text as the answer.
                importSet.addCardWithTexts(card, swapped ? answer : question, swapped ? question : answer);
            }
        } catch (Exception e) {
            throw new ApplicationException("Cannot read the backpack " + path, e);
        } finally {
            IoUtils.closeQuietly(zipFile);
        }
    }

    public ImportResult importAll() {
        // Uses the user logged in now, not the one who prepared the import.
        return new CardImportHelper().importCards(sessionBean.getAuthUser(), importSet);
    }

    private static CardText text(Element element) {
        // The element's text is the card text, and transcription and example are optional
        // attributes that may be null. A card without a question or answer element fails inside
        // prepareImport's try block.
        return new CardText(element.getText(), element.getAttributeValue("transcription"), element.getAttributeValue("example"));
    }
}
