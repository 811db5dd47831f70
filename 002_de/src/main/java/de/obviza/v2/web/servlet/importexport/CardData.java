/*
 * Extends the card model with the import source's subject object, so a page can show the subject's
 * name while the card itself keeps only the subject id taken from that object.
 */
package de.obviza.v2.web.servlet.importexport;

import de.obviza.v2.model.card.Card;
import de.obviza.v2.model.card.CardMediaContainer;
import de.obviza.v2.model.card.Subject;
import de.obviza.v2.model.card.Tag;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * A card read from an import source, with the subject it belongs to in that source.
 */
public class CardData extends Card {

    private static final long serialVersionUID = 2194650013298461180L;

    private final Subject subject;

    /**
     * The date arguments come in the order lastQueryDate, createDate, but the super constructor
     * takes createDate first; they are swapped on the call below.
     */
    public CardData(Integer id, Subject subject, boolean flipped, Card flippedCard, Collection<Tag> tags, Integer phaseNo,
            Timestamp lastQueryDate, Timestamp createDate, List<Integer> imageIds, CardMediaContainer media, Integer cdbId,
            boolean swappable, String uuid, Timestamp contentModifiedOn, Timestamp statusModifiedOn) {
        // The subject must not be null: its id is read here, before the field is set.
        super(id, subject.getId(), flipped, flippedCard, tags, createDate, lastQueryDate, phaseNo, imageIds, media, cdbId,
                swappable, uuid, contentModifiedOn, statusModifiedOn);
        this.subject = subject;
    }

    public String getSubjectHtml() {
        // Escaped for HTML, so a subject named "A & B" is shown as "A &amp; B".
        return StringEscapeUtils.escapeHtml(subject.getName());
    }
}
