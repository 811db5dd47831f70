package de.obviza.v2.web.servlet.input;

import de.obviza.util.NumericUtils;
import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.model.PracticeBean;
import de.obviza.v2.model.card.Card;
import de.obviza.v2.model.card.CardMediaBean;
import de.obviza.v2.model.card.CardText;
import de.obviza.v2.model.card.Subject;
import de.obviza.v2.model.user.User;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.service.CardService;
import de.obviza.v2.util.TagUtils;
import de.obviza.v2.web.bean.InputBean;
import de.obviza.v2.web.bean.SessionBean;
import de.obviza.v2.web.servlet.Phase6Servlet;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves a card.
 *
 */
public class CardSaveServlet extends Phase6Servlet {

    private static final long serialVersionUID = -2827919917446969912L;

    private static final Logger logger = LoggerFactory.getLogger(CardSaveServlet.class);
    
    private static final String IMAGE_URL_PREFIX = "cardpicture?id=";
    
    private static final int IMAGE_URL_PREFIX_LENGTH = IMAGE_URL_PREFIX.length();
    
    /**
     * Maximum number of bytes allowed for the media of a card.
     */
    private static final int MAX_MEDIA_SIZE = 10485760; // 10 MB per card.
    
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        prepareResponse(response);
        
        CardDaoImpl cardDao = getCardDao();
        Card card = buildCardFromRequest(request, cardDao);
        
        String errorCode = null;
        Exception exc = null;
        
        if (card.getSubjectId() != null 
                && card.getQuestion() != null 
                && card.getAnswer() != null) {
            
            User user = getUser();
            SessionBean sessionBean = getSessionBean();
            InputBean inputBean = sessionBean.getInputBean();
            logger.debug("Question: {}\nAnswer: {}", card.getQuestion().getText(), 
                card.getAnswer().getText());

            
            releaseUnusedMedia(card);
            
            boolean isExistingCard = card.getId() != null;
            Card existingCard = null;
            if (isExistingCard) {
                existingCard = cardDao.getCard(card.getId());
                isExistingCard = existingCard != null;
            }
            
            if (totalMediaSize(cardDao, card) > MAX_MEDIA_SIZE) {
                errorCode = "media-max-size-exceed";
            }
            // If this is an existing card, just save the changes to the card
            else if (isExistingCard) {
                try {
                    editExistingCard(user, existingCard, card);
                } catch (ApplicationException e) {
                    exc = new Exception("Couldn't edit existing card. Existed card ID is " + existingCard.getId(), e);
                }

            }
            // Otherwise, create a new card
            else {
                try {
                    // if there is a card with the same question and answer in the
                    // same subject, return an error code
                    if (cardDao.findCardId(card.getSubjectId(),
                    	card.getQuestion().getText(), card.getAnswer().getText(), inputBean.getUploadedMedia(), false) != null) {
                        errorCode = "exists";
                    } else {
                        // Create card
                        card = createCard(cardDao, card);
                        if (card == null) {
                            errorCode = "limit-reached";
                        }
                    }
                } catch (ApplicationException e) {
                    exc = new Exception("Couldn't create card.", e);
                }
            }
        }
        
        if (errorCode != null) {
            writeError(errorCode);
        } else if (exc != null) {
            handleError(exc.getMessage(), exc.getCause());
        } else {
            writeResponse(response, String.valueOf(card.getId()));
        }
    }

    /**
     * Edits an existing card.
     */
    private void editExistingCard(User user, Card newCard, Card savedCard) {
        CardDaoImpl editingDb = CardDaoImpl.forUser(user);
        
        // Without a submitted phase the phase of the stored card is kept.
        if (savedCard.getPhaseNo() == null) {
            savedCard.setPhaseNo(newCard.getPhaseNo());
        }

        Subject subject = editingDb.getSubject(savedCard.getSubjectId());

        updateCardContent(editingDb, subject, newCard, savedCard);

        // If this card/inversion pair consists of two different cards
        if (savedCard.isFlipped() && newCard.getFlippedCard() != null) {
            
            // Fetch flipped card properties from database, instead of relying 
            // on the browser
            Card updateFlippedCard = editingDb.getCard(newCard.getFlippedCard().getId());
            
            savedCard.swapSides();
            // Update flipped card
            savedCard.setPhaseNo(updateFlippedCard.getPhaseNo());
            savedCard.setLastQueryDate(updateFlippedCard.getLastQueryDate());

            updateCardContent(editingDb, subject, updateFlippedCard, savedCard);
        }
    }
    
    /**
     * Convenience method for updating the media and text content of an 
     * existing card.
     */
    private void updateCardContent(CardDaoImpl editingDb, Subject subject, 
        Card newCard, Card savedCard) {

        SessionBean sessionBean = getSessionBean();
        CardMediaBean uploadedMedia = sessionBean.getInputBean().getUploadedMedia();
        uploadedMedia.setImageIds(savedCard.getImageIds());
        
        // If the stored card is *not* protected, it takes over the
        // submitted text and images
        if (!newCard.isProtected()) {
            newCard.setQuestion(savedCard.getQuestion());
            newCard.setAnswer(savedCard.getAnswer());
            newCard.setImageIds(savedCard.getImageIds()); 
        }
        // If the card *is* protected, the submitted card gets the stored text back
        else {
            savedCard.setQuestion(newCard.getQuestion());
            savedCard.setAnswer(newCard.getAnswer());
        }

        editingDb.setCardData(newCard, savedCard.getQuestion(),
            savedCard.getAnswer(), savedCard.getTags(), savedCard.getPhaseNo(), savedCard.getMedia(), uploadedMedia);

        // A protected card with a missing question or answer is not cached.
        if (newCard.isProtected() 
            && (savedCard.getQuestion() == null || savedCard.getAnswer() == null)) {
            // evict the card from the cache
            editingDb.evictCard(newCard);
        }
        else {
            editingDb.cacheQuestion(newCard.getId(), savedCard.getQuestion());
            editingDb.cacheAnswer(newCard.getId(), savedCard.getAnswer());
            editingDb.cacheCard(newCard);
        }

        editingDb.moveToSubject(newCard, subject);

        // update all loaded cards
        sessionBean.getPracticeBean().updateCard(newCard);
    }
    
    /**
     * Creates a new card and - optionally - an inversion.
     *
     * @return The created card, or <code>null</code>
     *         if the maximum number of cards has been reached.
     */
    private Card createCard(CardDaoImpl editingDb, Card card) {
        
        SessionBean sessionBean = getSessionBean();
        InputBean inputBean = sessionBean.getInputBean();
        PracticeBean practiceBean = sessionBean.getPracticeBean();
        
        // Remember whether card should be flipped
        boolean isFlipped = card.isFlipped();
        // Temporarily set it to false; the inversion is created separately
        // after the card itself has been created.
        card.setFlipped(false);
        
        card.setCreationDate(new Timestamp(new Date().getTime()));
        card.setSwappable(true);
        
        // Create card
        card = editingDb.addCard(card);
        if (card != null) {
        	
            practiceBean.updateCard(card);

            // If inverse card should be created and maximum card number
            // has not been reached
            if (isFlipped) {
                // Flip the card
                Card flippedCard = CardService.createSwappedCopy(card);
                if ( (flippedCard = editingDb.addCard(flippedCard)) != null) {
                    editingDb.setFlippedCard(card, flippedCard);
                    practiceBean.updateCard(flippedCard);
                }
            }
            
            // remember the Subject containing the last created card.
            this.getUserSettings().setLastUsedSubjectId(card.getSubjectId());
            
            inputBean.reset();
        }
        
        return card;
            
    }
    
    private void releaseUnusedMedia(Card card) {
        CardDaoImpl cardDao = this.getCardDao();
        InputBean inputBean = getSessionBean().getInputBean();
        
        List<Integer> savedImageIds = card.getImageIds();
        for (Integer id: inputBean.getUploadedMedia().getImageIds()) {
            if (!savedImageIds.contains(id)) {
                cardDao.evictImage(id);
            }
        }
    
        inputBean.retainImageIds(savedImageIds);
        card.setImageIds(inputBean.getUploadedMedia().getImageIds()); 
        
        List<Integer> savedAudio = card.getMedia().getQuestionMediaIds();
        savedAudio.addAll(card.getMedia().getAnswerMediaIds());

        for (Integer id: inputBean.getUploadedMedia().getAudioIds()) {
            if (!savedAudio.contains(id)) {
                cardDao.evictAudio(id);
            }
        }
        
        inputBean.retainAudioIds(savedAudio);
        
        // evict unused video from the cache
        for (Integer id:inputBean.getUploadedMedia().getVideoIds()) {
            if (!savedAudio.contains(id)) {
                cardDao.evictVideo(id);
            }
        }
        
        inputBean.retainVideoIds(savedAudio);
    }
    
    /**
     * Builds a card from the request parameters.
     *
     * @param request The request to extract the parameters from.
     * @param db Card DAO used to look up the tags.
     */
    private static Card buildCardFromRequest(HttpServletRequest request,
            CardDaoImpl db) {
        // Extract card data from request
        Card card = new Card();
        card.setId(NumericUtils.toInteger(request.getParameter("id"), null));
        card.setSubjectId(NumericUtils.toInteger(request.getParameter("subjectId"), null));
        
        String question = request.getParameter("question");
        card.setQuestion((question != null) 
                ? new CardText(question) 
                        : null);
        
        String answer = request.getParameter("answer");
        card.setAnswer((answer != null) 
                ? new CardText(answer) 
                : null);
        
        List<Integer> extractedImageIds = extractImageIds(question);
        extractedImageIds.addAll(extractImageIds(answer));
        card.setImageIds(extractedImageIds);

        Map<String, List<?>> questionMedia = parseMediaParameter(request
            .getParameter("questionMedia"));

        Map<String, List<?>> answerMedia = parseMediaParameter(request.getParameter("answerMedia"));

        // update media ids to each side
        card.getMedia().setMediaIds(
            (List<Integer>) questionMedia.get("ids"),
            (List<Integer>) answerMedia.get("ids"));

        card.getMedia().setMediaTypes(
            (List<String>) questionMedia.get("types"),
            (List<String>) answerMedia.get("types"));

        card.setFlipped(Boolean.parseBoolean(request.getParameter("swapped")));

        String tagIdsText = request.getParameter("tagIds");
        Collection tags = Collections.emptyList();
        if (StringUtils.isNotEmpty(tagIdsText)) {
            tags = TagUtils.loadTags(db.getDatabaseContext()
                    .getTagDao(), tagIdsText);
        }
        card.setTags(tags);

        String phaseText = request.getParameter("phase");
        if (phaseText != null) {
            card.setPhaseNo(NumericUtils.toInteger(phaseText, 1));
        }

        return card;
    }

    private static Map<String, List<?>> parseMediaParameter(String text) {
        Map<String, List<?>> map = new HashMap<String, List<?>>();
        List<String> types = new ArrayList<String>();
        List<Integer> ids = new ArrayList<Integer>();
        if (text != null) {
            String[] pairs = text.split(",");
            if (!"".equals(pairs[0])) {
                for (String pair : pairs) {
                    // pair come with: i13577,a13578,i13579, ....
                    types.add(pair.charAt(0) + "");
                    ids.add(Integer.valueOf(pair.substring(1)));
                }
            }
        }
        map.put("types", types);
        map.put("ids", ids);
        return map;
    }
    
    /**
     * Returns a list of image IDs for the specified text, e.g.
     * 
     * ...<img src="/cardpicture?id=12345&bla=1234">...<img src=
     * "/cardpicture?id=22223&foo=blubb">... 
     * 
     * would result in [12345, 22223]
     */
    private static List<Integer> extractImageIds(String html) {
        List<Integer> imageIds = new ArrayList<Integer>();
        
        if (html != null) {
            int offset = 0;
            
            do {
                offset = html.indexOf(IMAGE_URL_PREFIX, offset);
                
                if (offset >= 0) {
                    int imgStart = html.lastIndexOf('"', offset);
                    offset += IMAGE_URL_PREFIX_LENGTH;
                    
                    if (imgStart >= 0) {
                        int nextParam = html.indexOf("&", offset);
                        if (nextParam >= 0) {
                            String imageId = html.substring(offset, nextParam);
                            try {
                                Integer id = Integer.valueOf(imageId);
                                logger.debug("Found image ID: {}", id);
                                imageIds.add(id);
                            }
                            catch (NumberFormatException e) {
                                logger.warn("Cannot get image ID: {}", imageId);
                            }
                        }
                    }
                }
            }
            while (offset >= 0);
        }
        
        return imageIds;
    }

    private int totalMediaSize(CardDaoImpl cardDao, Card card) {
        int totalByteSize = 0;
        CardMediaBean media = new CardMediaBean(card.getImageIds(), card.getAudioIds(),
            card.getVideoIds());

        // images that cannot be loaded are not counted
        for (Integer imageId : media.getImageIds()) {
            try {
                totalByteSize += cardDao.getImage(imageId).getByteSize();
            } catch (Exception e) {
            }
            
        }
        for (Integer audioId : media.getAudioIds()) {
            totalByteSize += cardDao.getAudio(card.getId(), audioId).getByteSize();
        }

        for (Integer videoId : media.getVideoIds()) {
            totalByteSize += cardDao.getVideo(card.getId(), videoId).getByteSize();
        }

        return totalByteSize;
    }
    
}
