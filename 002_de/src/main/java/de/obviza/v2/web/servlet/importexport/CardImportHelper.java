/*
 * Copies an import set into one user's store in two passes. The first pass walks every item: it
 * maps the set's subject to a user subject once, skips duplicates by text, copies texts and media
 * so the set stays unchanged, gives media new ids when the set carries them, and adds the card
 * with its tags. The second pass links flipped twins, which works only once both cards exist. The
 * result counts imported and already existing cards.
 */
package de.obviza.v2.web.servlet.importexport;

import de.obviza.v2.model.ImportSet;
import de.obviza.v2.model.card.Card;
import de.obviza.v2.model.card.CardMediaBean;
import de.obviza.v2.model.card.CardMediaContainer;
import de.obviza.v2.model.card.CardText;
import de.obviza.v2.model.card.Subject;
import de.obviza.v2.model.card.Tag;
import de.obviza.v2.model.user.User;
import de.obviza.v2.persistence.dao.CardDaoImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

/**
 * Adds the cards of an import set to a user: each subject of the set goes into the user's subject of
 * the same name (created if missing); a card the subject already holds is not added again; protected
 * cards (bought content) are not copied.
 */
public class CardImportHelper {

    public ImportResult importCards(User user, ImportSet importSet) {
        CardDaoImpl cardDao = CardDaoImpl.forUser(user);
        // Source subject id to the user's subject id, so each source subject is looked up or
        // created only once per import.
        Map<Integer, Integer> subjectIds = new HashMap<Integer, Integer>();
        // Imported cards by item id, kept for linking flipped pairs after all cards are added.
        Map<Integer, Card> importedCards = new HashMap<Integer, Card>();
        ImportResult result = new ImportResult();
        for (Integer itemId : importSet.getAllItemIds()) {
            Card source = (Card) importSet.getImportableCard(itemId);
            // Protected cards are not counted in the result at all.
            if (source.isProtected()) {
                continue;
            }
            Integer subjectId = subjectIds.get(source.getSubjectId());
            if (subjectId == null) {
                String name = importSet.getSubject(source.getSubjectId()).getName();
                Subject subject = cardDao.getSubjectByName(name);
                subjectId = subject != null ? subject.getId() : cardDao.addSubject(name);
                subjectIds.put(source.getSubjectId(), subjectId);
                // Only the last resolved subject id is kept; with several subjects the earlier
                // ones are overwritten.
                result.setSubjectId(subjectId);
            }
            // Copies, so replacing picture ids further down leaves the import set's texts
            // unchanged.
            CardText question = copy(importSet.getQuestionText(itemId));
            CardText answer = copy(importSet.getAnswerText(itemId));
            // The check uses the texts as the set holds them, before picture ids are replaced; a
            // match is counted and the card skipped.
            if (cardDao.findCardId(subjectId, question.getText(), answer.getText()) != null) {
                result.setExistingCardNumber(result.getExistingCardNumber() + 1);
                continue;
            }
            // Copied, or created empty for null, so rewriting audio and video ids does not touch
            // the source card.
            CardMediaContainer media = copy(source.getMedia());
            List<Integer> imageIds = new ArrayList<Integer>();
            // Without media in the set, imageIds stays empty and the copied container keeps the
            // source's ids.
            if (importSet instanceof ImportSetWithMedia) {
                copyMedia((ImportSetWithMedia) importSet, itemId, source, cardDao, question, answer, media, imageIds);
            }
            // No flipped card yet; twins are linked in the second pass.
            Card card = new Card(subjectId, question, answer, source.isFlipped(), null, new ArrayList<Tag>(),
                    source.getCreateDate(), source.getLastQueryDate(), source.getPhaseNo(),
                    new CardMediaBean(imageIds, media.getAudioIds(), media.getVideIds()), media, null, source.isSwappable(),
                    null, null, null);
            cardDao.addCard(card);
            cardDao.importTags(card, source.getTagsString());
            importedCards.put(itemId, card);
            result.setImportedCardNumber(result.getImportedCardNumber() + 1);
        }
        // link the imported twins of flipped pairs
        for (Integer itemId : importedCards.keySet()) {
            Card source = (Card) importSet.getImportableCard(itemId);
            // The twin is looked up among the imported cards by the flipped card's id; a twin that
            // was skipped, protected or never in the set gives null and no link. Each pair is
            // visited from both sides, so setFlippedCard runs once per direction.
            Card twin = source.getFlippedCard() != null ? importedCards.get(source.getFlippedCard().getId()) : null;
            if (twin != null) {
                cardDao.setFlippedCard(importedCards.get(itemId), twin);
            }
        }
        return result;
    }

    private static CardText copy(CardText text) {
        return new CardText(text.getText(), text.getTranscription(), text.getExample());
    }

    private static CardMediaContainer copy(CardMediaContainer media) {
        return media == null ? new CardMediaContainer() : new CardMediaContainer((String[]) ArrayUtils.clone(media.getMediaTypeQ()),
                (Integer[]) ArrayUtils.clone(media.getMediaIdQ()), (String[]) ArrayUtils.clone(media.getMediaTypeA()),
                (Integer[]) ArrayUtils.clone(media.getMediaIdA()));
    }

    /** Gives the user new ids for the card's pictures, sounds and videos and points the texts and media at them. */
    private static void copyMedia(ImportSetWithMedia importSet, Integer itemId, Card source, CardDaoImpl cardDao,
            CardText question, CardText answer, CardMediaContainer media, List<Integer> imageIds) {
        if (source.getImageIds() != null) {
            for (Integer imageId : source.getImageIds()) {
                // Each picture is stored for the user and every reference in both texts is pointed
                // at the new id.
                Integer newId = cardDao.addImage(importSet.getImage(itemId, imageId));
                question.replacePictureId(imageId, newId);
                answer.replacePictureId(imageId, newId);
                imageIds.add(newId);
            }
        }
        for (Integer audioId : media.getAudioIds()) {
            // The container's id is replaced by the one the user's store returns for the copied
            // sound.
            media.replaceAudioId(audioId, cardDao.addAudio(importSet.getAudio(itemId, audioId)));
        }
        for (Integer videoId : media.getVideIds()) {
            media.replaceVideoId(videoId, cardDao.addVideo(importSet.getVideo(itemId, videoId)));
        }
    }
}
