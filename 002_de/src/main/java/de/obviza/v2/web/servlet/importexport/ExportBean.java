/*
 * Builds one XML tree from the chosen card ids and writes it as a single zip entry to the caller's
 * stream. setItemIds must come before export; otherwise the list is empty and the zip holds a
 * backpack with no cards. Each subject element is added before the first card of that subject, and
 * cards follow in the order of the ids.
 */
package de.obviza.v2.web.servlet.importexport;

import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.model.card.Card;
import de.obviza.v2.model.card.CardText;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.web.bean.SessionBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Export data of a session: the ids of the cards to export, written as a backpack, a zip holding one
 * XML document with the subjects and cards (texts, tags, dates; the learning state only for a backup).
 * Protected cards (bought content) are left out and counted as ignored.
 */
public class ExportBean {

    /**
     * Package-visible, so other classes of this package can use the same entry name.
     */
    static final String BACKPACK_ENTRY = "backpack.xml";

    private final SessionBean sessionBean;
    /**
     * Kept as given, not copied.
     */
    private List<Integer> itemIds = new ArrayList<Integer>();

    public ExportBean(SessionBean sessionBean) {
        this.sessionBean = sessionBean;
    }

    public void setItemIds(List<Integer> itemIds) {
        this.itemIds = itemIds;
    }

    public ExportResult export(ZipOutputStream zipOutputStream, boolean backup) {
        CardDaoImpl cardDao = CardDaoImpl.forUser(sessionBean.getAuthUser());
        ExportResult result = new ExportResult();
        Element root = new Element("backpack");
        Set<Integer> subjectIds = new HashSet<Integer>();
        for (Integer cardId : itemIds) {
            Card card = cardDao.getCard(cardId);
            if (card.isProtected()) {
                result.setIgnoredItemsNumber(result.getIgnoredItemsNumber() + 1);
                continue;
            }
            // Set.add gives false for a subject already written, so each subject element appears
            // only once.
            if (subjectIds.add(card.getSubjectId())) {
                root.addContent(new Element("subject").setAttribute("id", card.getSubjectId().toString())
                        .setAttribute("name", cardDao.getSubjectName(card)));
            }
            // Ids are the user's own card and subject ids; dates are written as milliseconds since
            // the epoch, and createDate must not be null, as getTime is called on it directly.
            Element element = new Element("card").setAttribute("id", cardId.toString())
                    .setAttribute("subject", card.getSubjectId().toString())
                    .setAttribute("flipped", String.valueOf(card.isFlipped()))
                    .setAttribute("swappable", String.valueOf(card.isSwappable()))
                    .setAttribute("created", String.valueOf(card.getCreateDate().getTime()))
                    .setAttribute("tags", card.getTagsString());
            if (card.getFlippedCard() != null) {
                // Refers to the twin by card id; the twin itself may be absent from the export.
                element.setAttribute("flippedCard", card.getFlippedCard().getId().toString());
            }
            // The learning state goes out only for a backup; lastQuery is left out when the card
            // was never queried.
            if (backup) {
                element.setAttribute("phase", String.valueOf(card.getPhaseNo()));
                if (card.getLastQueryDate() != null) {
                    element.setAttribute("lastQuery", String.valueOf(card.getLastQueryDate().getTime()));
                }
            }
            element.addContent(text("question", cardDao.getQuestion(cardId)));
            element.addContent(text("answer", cardDao.getAnswer(cardId)));
            root.addContent(element);
            result.setExportedItemsNumber(result.getExportedItemsNumber() + 1);
        }
        try {
            zipOutputStream.putNextEntry(new ZipEntry(BACKPACK_ENTRY));
            new XMLOutputter().output(new Document(root), zipOutputStream);
            // Only the entry is closed, so the caller can add more entries and must finish the zip
            // itself.
            zipOutputStream.closeEntry();
        } catch (IOException e) {
            throw new ApplicationException("Cannot write the backpack.", e);
        }
        return result;
    }

    private static Element text(String name, CardText text) {
        // Transcription and example become attributes only when present, so a missing attribute
        // stands for null.
        Element element = new Element(name).setText(text.getText());
        if (text.getTranscription() != null) {
            element.setAttribute("transcription", text.getTranscription());
        }
        if (text.getExample() != null) {
            element.setAttribute("example", text.getExample());
        }
        return element;
    }
}
