package de.obviza.v2.web.servlet.content;

import de.obviza.application.gui.loadingprogress.LoadingProgress;
import de.obviza.tools.feeding.parser.ContentParserFactory;
import de.obviza.tools.feeding.parser.SignedFormatReader;
import de.obviza.util.NumericUtils;
import de.obviza.util.io.FileUtils;
import de.obviza.util.io.IoUtils;
import de.obviza.v2.model.Content;
import de.obviza.v2.model.ContentHolder;
import de.obviza.v2.model.ContentProvider;
import de.obviza.v2.model.card.Card;
import de.obviza.v2.model.card.CardMediaBean;
import de.obviza.v2.model.card.CardMediaContainer;
import de.obviza.v2.model.card.CardText;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.service.CardService;
import de.obviza.v2.web.servlet.Phase6Servlet;
import de.obviza.v2.web.servlet.importexport.ImportResult;

import java.io.File;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Servlet handling the import of a content file.
 */
public class ContentImportServlet extends Phase6Servlet {

	/**
     * Serial version UID.
     */
    private static final long serialVersionUID = -3816094202129102858L;
    /**
     * Logger. 
     */
    private static final Logger LOG = LoggerFactory.getLogger(ContentImportServlet.class);
	/**
	 * Reads the copyrights (or the subject) of a signed content file and pushes them to the client.
	 * @param request request with the file parameter
	 * @param response response to write to
	 */
    @Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
        prepareResponse(response);
        File file = FileUtils.toFile(request.getParameter("file"));
        boolean signedFormat = false;
		SignedFormatReader reader = null;
        try {
			if (file != null && ContentParserFactory.isSupported(file)) {
				FileInputStream inStream = new FileInputStream(file);
				reader = new SignedFormatReader(inStream);
				Content content = reader.readHeader();
				if (content != null && content.isSigned()) {
					String copyrights;
					if (request.getParameter("getSubject") != null) {
						copyrights = content.getSubject();
					} else {
						ContentHolder header = content.getHolder();
			        	Locale locale = LocaleContextHolder.getLocale();
						String creationDate = content.getIssueDate();

               		 	String copyrightsMsg = getMessage("copyrights.messsage.content", locale);
               		 	copyrightsMsg = copyrightsMsg.replace("\n", "<br />");
               		 	
               		 	String emailLink = "<a href=\"mailto:" + getMessage("copyrights.value.piracyEmail", locale) + "\" target=\"_blank\">" + getMessage("copyrights.value.piracyEmail", locale) + "</a>";
               		 	String copyrightsLink = "<a href=\"" + getMessage("copyrights.value.copyrightsLink", locale) + "\" target=\"_blank\">" + getMessage("copyrights.value.copyrightsLink", locale) + "</a>";
               		 			               		 	
               		 	copyrights = MessageFormat.format(copyrightsMsg, header.getName(), header.getAddress(), header.getEmail(), creationDate, header.getIp(), header.getName(),
               		 			emailLink,
               		 			copyrightsLink);
					}
					signedFormat = true;
					writeText(response, copyrights);
				}
			} 
        } catch (Throwable e) {
        	LOG.error(e.getMessage(), e);
		} finally {
			IoUtils.closeQuietly(reader);
		} 
        
        if (!signedFormat) {
        	writeError("unsupported-format");
		}
	}
	
    /**
     * Import content into the system.
     * @param request request with the file, user and subject parameters
     * @param response response to write the import result to
     */
    @SneakyThrows
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
    	prepareResponse(response);
		LOG.info("Importing content file...");
		long start = System.currentTimeMillis();
        File file = FileUtils.toFile(request.getParameter("file"));
		String userId = request.getParameter("userId");
		Integer subjectId = NumericUtils.toInteger(request.getParameter("subjectId"), null);
		String subjectName = request.getParameter("subjectName");
		FileInputStream inStream = new FileInputStream(file);
		SignedFormatReader reader = null;
        LoadingProgress loadingProgress = LoadingProgress.getInstance();
		try {
			reader = new SignedFormatReader(inStream);
			// init import bean with SignedFormatReader stuff
			reader.setInputBean(getSessionBean().getInputBean());
            loadingProgress.start("progress.import.title", "progress.import.prepare", true);
            // clear caches before importing
            getCardDao().clearCaches();
            // import cards
            ImportResult importResult = importCards(userId, reader.readContent(), subjectId, subjectName, loadingProgress);
            String result = importResult.getImportedCardNumber() + "\n" + 
            				importResult.getSubjectId() + "\n" + 
            				getCardDao().getSubject(importResult.getSubjectId()).getName() + "\n" + 
            				importResult.getExistingCardNumber() + "\n" + 
            				importResult.getMovedCardNumber();
			writeText(response, result);
		} catch (Throwable e) {
			LOG.error(e.getMessage(), e);
			writeError("unsupported-format");
		} finally {
            loadingProgress.finish();
			IoUtils.closeQuietly(reader);
			if (reader != null) {
				reader.cleanup();
			} else {
				IoUtils.closeQuietly(inStream);
			}
		}
		LOG.info("Imported content file in {} ms.", System.currentTimeMillis() - start);
    }
    
    /**
     * Saves all cards from the content and returns the import result.
     * @param userId ID of the importing user
     * @param content content holding the cards to save
     * @param subjectId ID of the target subject, or null to create a new one
     * @param subjectName name of the subject, if subjectId is not specified
     * @param loadingProgress progress
     * @return import result
     */
    private ImportResult importCards(String userId, Content content, Integer subjectId, String subjectName, LoadingProgress loadingProgress) {
    	CardService cardService = new CardService(getDatabaseContext().getDataSource());
    	// create new subject, if no one is provided
        CardDaoImpl cardDao = getCardDao();
        if (subjectId == null) {
            subjectId = cardDao.addSubject(subjectName != null && !subjectName.trim().equals("") ? subjectName : content.getSubject());
        }
        List<Card> cards = content.getCards();
        // save provider for the transaction, if not exists
        ContentProvider provider = new ContentProvider(content.getProvider());
        boolean providerExists = cardService.loadProviderId(provider);
        
        if (!providerExists) {
            cardService.saveProvider(provider);
        }
        
        // assign subject and provider to each card
        int loadingStage = 1;
        loadingProgress.setLoadingStageMaxStep(cards.size());
        for (Card card : cards) {
            card.setSubjectId(subjectId);
            card.setProviderId(provider.getId());
            loadingProgress.setLoadingStageStep(loadingStage++);
        }
        cardService.updateCardIds(userId, cards, loadingProgress);
        int importedCards = 0;
        int existingCards = 0;
        int movedCards = 0;
        loadingProgress.setLoadingStage("progress.import.importCards");
        loadingProgress.setLoadingStageMaxStep(cards.size());
        loadingStage = 1;
        
        for (Card card : cards) {
        	// update the cdb id in cards that were created before the server call returning the cdb id
	        if ((card.getCdbId() != null)) {
		        if (card.getId() != null) {	        	
		        	Card origCard = cardDao.getCard(card.getId());
		        	if (!card.getCdbId().equals(origCard.getCdbId())) {
		        		origCard.setCdbId(card.getCdbId());
			        	cardDao.saveCard(origCard, null, null);
		        	}
		        	if (origCard.getFlippedCard() != null) {
			        	Card flippedCard = cardDao.getCard(origCard.getFlippedCard().getId());
			        	Integer negativeId = card.getCdbId()*-1;
			        	if (!negativeId.equals(flippedCard.getCdbId())) {
			        		flippedCard.setCdbId(negativeId);
				        	cardDao.saveCard(flippedCard, null, null);
			        	}
		        	}
		        }
		        // a card in the local DB with the imported card's cdbId or its twin cdbId may exist
	        	Card existingCard = cardDao.getCardByCdbId(card.getCdbId());
	        	if (existingCard != null) {
        			if (existingCard.getTags() != null) {
    	                existingCard.getTags().addAll(card.getTags());
    	            } else {
    	                existingCard.setTags(card.getTags());
    	            }
	
                    if (!existingCard.getSubjectId().equals(subjectId)) {
                        existingCard.setSubjectId(subjectId);
                        movedCards++;
                    }

                    CardMediaBean media = new CardMediaBean(card.getImageIds(), card.getAudioIds(), card.getVideoIds());
                    existingCard.setMedia(card.getMedia());
                    existingCard.setImageIds(card.getImageIds());
                    replaceCardMedia(existingCard, card.getQuestion(), card.getAnswer(), media, cardDao);
		        	importedCards++;
		        	existingCards++;
		        } else {
                    // not exists, save card
	        		saveCard(card, cardDao);
		        	importedCards++;
		        }
        		// update the twin card, if it exists
	        	Card twinCard = cardDao.getCardByCdbId(card.getCdbId() * -1);
	        	if (twinCard != null) {
        			if (twinCard.getTags() != null) {
                        twinCard.getTags().addAll(card.getTags());
    	            } else {
                        twinCard.setTags(card.getTags());
    	            }
                    if (!twinCard.getSubjectId().equals(subjectId)) {
                        twinCard.setSubjectId(subjectId);
                        movedCards++;
                    }
                    CardMediaBean media = new CardMediaBean(card.getImageIds(), card.getAudioIds(), card.getVideoIds());
                    CardMediaContainer cardMedia = card.getMedia();
                    // Media A <-> Media Q
                    twinCard.setMedia(new CardMediaContainer(cardMedia.getMediaTypeA(), cardMedia.getMediaIdA(), cardMedia.getMediaTypeQ(), cardMedia.getMediaIdQ()));
                    twinCard.setImageIds(card.getImageIds());
                    // A <-> Q
                    replaceCardMedia(twinCard, card.getAnswer(), card.getQuestion(), media, cardDao);
		        	importedCards++;
		        	existingCards++;
			    }
	        } else if (card.getId() == null) {
	        	saveCard(card, cardDao);
	        	importedCards++;
	        }
	        // update progress
	        loadingProgress.setLoadingStageStep(loadingStage++);
        }
        
        ImportResult result = new ImportResult();
        result.setSubjectId(subjectId);
        result.setImportedCardNumber(importedCards);
        result.setExistingCardNumber(existingCards);
        result.setMovedCardNumber(movedCards);
        return result;
    }
    
    /**
     * Saves the card and its relevant content to db.
     * @param card card to save
     * @param cardDao DAO instance
     */
    private void saveCard(Card card, CardDaoImpl cardDao) {
    	// don't save the question and answer here, we need their id's first
        cardDao.addCard(card);

        boolean questionHasOverflow = CardService.attachImages(card.getQuestion(), card, cardDao);
        boolean answerHasOverflow = CardService.attachImages(card.getAnswer(), card, cardDao);
        
        // if one of the texts has overflow, update the whole card in db
        if (questionHasOverflow || answerHasOverflow) {
        	cardDao.saveCard(card, card.getQuestion(), card.getAnswer(), true);
            // evict the card from session to make sure that it will be re-read from db at the next getCard()
        	cardDao.evictCard(card);
        }
    }
    
    /**
     * Replaces the media of a card and saves it with the given texts.
     * @param card card which media will be replaced
     * @param question question with its new question media 
     * @param answer answer with its new answer media
     * @param media card media data
     * @param cardDao DAO instance
     */
    private void replaceCardMedia(Card card, CardText question, CardText answer, CardMediaBean media, CardDaoImpl cardDao) {
    	// delete the card's media but keep the texts
        cardDao.getAudioDao().deleteForCard(card.getId());
        cardDao.getVideoDao().deleteForCard(card.getId());
        
        CardService.attachImages(question, card, cardDao);
        CardService.attachImages(answer, card, cardDao);
        
        cardDao.saveCard(card, question, answer, media, true);
        // evict the card from session to make sure that it will be re-read from db at the next getCard()
        cardDao.evictCard(card);
    }
}
