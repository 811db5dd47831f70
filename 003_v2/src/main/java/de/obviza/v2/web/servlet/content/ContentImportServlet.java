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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class ContentImportServlet extends Phase6Servlet {

    /**
     * serialVersionUID field.
     */
    private static final long serialVersionUID = -3816094202129102858L;

    private static final Logger logger = LoggerFactory.getLogger(ContentImportServlet.class);

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        initResponse(response);

        String filePath = request.getParameter("file");
        // A null file skips the whole header check, so it ends in the same "unsupported-format"
        // error as a file of the wrong kind.
        File file = FileUtils.getFile(filePath);
        boolean fileSupported = false;
        SignedFormatReader sfr = null;
        try {
            // Only files that ContentParserFactory accepts are opened. A null or unsigned header
            // leaves fileSupported false, so the client gets "unsupported-format".
            if (file != null && ContentParserFactory.isSupported(file)) {
                FileInputStream fis = new FileInputStream(file);
                sfr = new SignedFormatReader(fis);
                Content content = sfr.readHeader();
                if (content != null && content.isSigned()) {
                    String result = null;
                    // Only the presence of getSubject matters, not its value.
                    if (request.getParameter("getSubject") != null) {
                        result = content.getSubject();
                    }
                    else {
                        ContentHolder ch = content.getHolder();
                        Locale locale = LocaleContextHolder.getLocale();
                        result = MessageFormat.format(
                            getMessage("copyrights.messsage.content", locale).replace("\n", "<br />"),
                            ch.getName(), ch.getAddress(), ch.getEmail(), content.getIssueDate(), ch.getIp(),
                            ch.getName(),
                            "<a href=\"mailto:" + getMessage("copyrights.value.piracyEmail", locale)
                                    + "\" target=\"_blank\">"
                                    + getMessage("copyrights.value.piracyEmail", locale)
                                    + "</a>",
                            "<a href=\"" + getMessage("copyrights.value.copyrightsLink", locale)
                                    + "\" target=\"_blank\">"
                                    + getMessage("copyrights.value.copyrightsLink", locale)
                                    + "</a>");
                    }
                    // This is set only after the result was built, so an exception while building
                    // the notice still leads to the unsupported-format error below.
                    fileSupported = true;
                    writeText(response, result);
                }
            }
        }
        catch (Throwable th) {
            // Exceptions are logged and not rethrown; the outcome reaches the client only through
            // fileSupported.
            logger.error(th.getMessage(), th);
        }
        finally {
            IoUtils.closeQuietly(sfr);
        }

        if (!fileSupported) {
            writeError("unsupported-format");
        }
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        try {
            initResponse(response);
            logger.info("Importing content file...");
            long timeBegin = System.currentTimeMillis();

            String filePath = request.getParameter("file");
            File file = FileUtils.getFile(filePath);
            String userId = request.getParameter("userId");
            // A missing or unparsable subjectId becomes null, which makes importCards choose the
            // subject by name.
            Integer subjectId = NumericUtils.parseInteger(request.getParameter("subjectId"), null);
            String subjectName = request.getParameter("subjectName");

            // Opening the file happens before the inner try. A failure here skips the progress
            // display and the unsupported-format reply and goes to the outer catch.
            FileInputStream fis = new FileInputStream(file);
            SignedFormatReader sfr = null;
            LoadingProgress lp = LoadingProgress.getInstance();
            try {
                sfr = new SignedFormatReader(fis);
                // The reader is given the session's input bean before it reads any content.
                sfr.setInputBean(getSessionBean().getInputBean());
                lp.start("progress.import.title", "progress.import.prepare", true);

                getCardDao().resetCache();

                Content content = sfr.readContent();
                ImportResult ir = importCards(userId, content, subjectId, subjectName, lp);

                StringBuilder sb = new StringBuilder();
                // Reply lines are the imported count, subject id, subject name read back from the
                // DAO, existing count and moved count, for example "12\n4\nFrench\n3\n1".
                sb.append(ir.getImportedCardNumber()).append('\n')
                        .append(ir.getSubjectId()).append('\n')
                        .append(getCardDao().getSubject(ir.getSubjectId()).getName()).append('\n')
                        .append(ir.getExistingCardNumber()).append('\n')
                        .append(ir.getMovedCardNumber());
                writeText(response, sb.toString());
            }
            catch (Throwable th) {
                logger.error(th.getMessage(), th);
                writeError("unsupported-format");
            }
            finally {
                // finish runs on both success and failure. cleanup is called only when the reader
                // was created.
                lp.finish();
                IoUtils.closeQuietly(sfr);
                if (sfr != null) {
                    sfr.cleanup();
                }
            }
            long timeEnd = System.currentTimeMillis();
            logger.info("Imported content file in {} ms.", timeEnd - timeBegin);
        }
        catch (Throwable th) {
            // sneakyThrow lets checked throwables leave doPost, which declares none, without
            // wrapping them.
            throw sneakyThrow(th);
        }
    }

    /**
     * Returns the import counts. A content card with a cdbId can add up to 2 to importedCardNumber
     * and existingCardNumber, one for the matching stored card and one for its flipped card.
     */
    private ImportResult importCards(String userId, Content content, Integer subjectId,
            String subjectName, LoadingProgress lp) {
        CardService cardService = new CardService(getDatabaseContext().getDataSource());
        CardDaoImpl cardDaoImpl = getCardDao();

        // An explicit subjectId wins. Otherwise a non-blank subjectName, or else the content's own
        // subject, is found or created.
        if (subjectId == null) {
            subjectId = cardDaoImpl
                    .findOrCreateSubjectId(subjectName != null && !subjectName.trim().equals("") ? subjectName : content
                            .getSubject());
        }

        List<Card> cards = content.getCards();
        ContentProvider provider = new ContentProvider(content.getProvider());

        // The provider is saved only when it is not already known, and its id is then stamped on
        // every card below.
        if (!cardService.existsProvider(provider)) {
            cardService.saveProvider(provider);
        }

        // initialize subjectId and providerId
        lp.setLoadingStageMaxStep(cards.size());
        int step = 1;
        for (Card card : cards) {
            card.setSubjectId(subjectId);
            card.setProviderId(provider.getId());
            lp.setLoadingStageStep(step++);
        }

        // SAVING CARDS
        cardService.insertCards(userId, cards);

        // LINKING CARDS
        int importedCardNumber = 0;
        int existingCardNumber = 0;
        int movedCardNumber = 0;

        lp.setLoadingStage("progress.import.importCards");
        lp.setLoadingStageMaxStep(cards.size());
        step = 1;
        for (Card newCard : cards) {
            // A flipped counterpart is stored under the negated cdbId. For example, cdbId 57 pairs
            // with -57.
            if (newCard.getCdbId() != null) {
                // Make sure cdbId is correct
                if (newCard.getId() != null) {
                    Card originalCard = cardDaoImpl.getCard(newCard.getId());
                    if (!newCard.getCdbId().equals(originalCard.getCdbId())) {
                        originalCard.setCdbId(newCard.getCdbId());
                        cardDaoImpl.updateCard(originalCard, null, null);
                    }

                    if (originalCard.getFlippedCard() != null) {
                        Card originalFlippedCard = cardDaoImpl.getCard(originalCard
                                .getFlippedCard().getId());
                        Integer originalFlippedCardId = newCard.getCdbId() * -1;
                        if (!originalFlippedCardId.equals(originalFlippedCard.getCdbId())) {
                            originalFlippedCard.setCdbId(originalFlippedCardId);
                            cardDaoImpl.updateCard(originalFlippedCard, null, null);
                        }
                    }
                }

                // This lookup runs after the correction above, so a card whose cdbId was just
                // fixed is found here.
                Card originalCard = cardDaoImpl.getCardByCdbId(newCard.getCdbId());
                if (originalCard != null) {
                    // merge tags
                    if (originalCard.getTags() != null) {
                        // Tags are merged by adding the new tags to the stored list, or by taking
                        // the new list when the stored card has none.
                        originalCard.getTags().addAll(newCard.getTags());
                    }
                    else {
                        originalCard.setTags(newCard.getTags());
                    }

                    // A stored card in another subject is moved to the target subject and counted
                    // as moved.
                    if (!originalCard.getSubjectId().equals(subjectId)) {
                        originalCard.setSubjectId(subjectId);
                        movedCardNumber++;
                    }

                    CardMediaBean cardMediaBean = new CardMediaBean(newCard.getImageIds(),
                            newCard.getAudioIds(), newCard.getVideoIds());
                    originalCard.setMedia(newCard.getMedia());
                    originalCard.setImageIds(newCard.getImageIds());
                    updateCardContent(originalCard, newCard.getQuestion(),
                        newCard.getAnswer(), cardMediaBean, cardDaoImpl);

                    // Existing cards count both as imported and as existing, so existingCardNumber
                    // never exceeds importedCardNumber.
                    importedCardNumber++;
                    existingCardNumber++;
                }
                else {
                    // if there is no existing card, import card
                    importCard(newCard, cardDaoImpl);
                    importedCardNumber++;
                }

                // The flipped card gets the same tag merge and subject move. Its content is
                // written with question and answer swapped, and its media container is built with
                // the answer-side media passed first.
                Card originalFlippedCard = cardDaoImpl.getCardByCdbId(newCard.getCdbId() * -1);
                if (originalFlippedCard != null) {
                    // merge tags
                    if (originalFlippedCard.getTags() != null) {
                        originalFlippedCard.getTags().addAll(newCard.getTags());
                    }
                    else {
                        originalFlippedCard.setTags(newCard.getTags());
                    }

                    if (!originalFlippedCard.getSubjectId().equals(subjectId)) {
                        originalFlippedCard.setSubjectId(subjectId);
                        movedCardNumber++;
                    }

                    CardMediaBean cardMediaBean = new CardMediaBean(newCard.getImageIds(),
                            newCard.getAudioIds(), newCard.getVideoIds());
                    CardMediaContainer container = newCard.getMedia();
                    originalFlippedCard.setMedia(new CardMediaContainer(container
                            .getMediaTypeA(), container.getMediaIdA(), container
                            .getMediaTypeQ(), container.getMediaIdQ()));
                    originalFlippedCard.setImageIds(newCard.getImageIds());
                    updateCardContent(originalFlippedCard, newCard.getAnswer(),
                        newCard.getQuestion(), cardMediaBean, cardDaoImpl);

                    importedCardNumber++;
                    existingCardNumber++;
                }
            }
            // a card without cdbId is only imported if it does not exist already
            else if (newCard.getId() == null) {
                importCard(newCard, cardDaoImpl);
                importedCardNumber++;
            }
            lp.setLoadingStageStep(step++);
        }

        ImportResult result = new ImportResult();
        result.setSubjectId(subjectId);
        result.setImportedCardNumber(importedCardNumber);
        result.setExistingCardNumber(existingCardNumber);
        result.setMovedCardNumber(movedCardNumber);

        return result;
    }

    /**
     * Inserts the card row, then hands question and answer to CardService one after the other.
     * saveCardTexts and refreshCard run only in the branch where texts are saved.
     */
    private void importCard(Card card, CardDaoImpl daoImpl) {
        daoImpl.insertCard(card);
        CardText question = card.getQuestion();
        CardText answer = card.getAnswer();

        boolean saveQuestion, saveAnswer;
        saveQuestion = CardService.saveCardText(question, card, daoImpl);
        saveAnswer = CardService.saveCardText(answer, card, daoImpl);
        // save the texts only if at least one of them was stored
        if (saveQuestion || saveAnswer) {
            daoImpl.saveCardTexts(card, card.getQuestion(), card.getAnswer(), true);
            daoImpl.refreshCard(card);
        }
    }

    /**
     * Replaces a stored card's content. Its audio and video rows are deleted first, then both
     * texts go through CardService, saveCardContent writes them with the media bean, and
     * refreshCard is called on the card.
     */
    private void updateCardContent(Card existingCard, CardText question, CardText answer,
            CardMediaBean cardMediaBean, CardDaoImpl daoImpl) {
        // purge audio/video data of existingCard
        daoImpl.getAudioDao()
                .deleteByCardId(existingCard.getId());
        daoImpl.getVideoDao()
                .deleteByCardId(existingCard.getId());
        CardService.saveCardText(question, existingCard, daoImpl);
        CardService.saveCardText(answer, existingCard, daoImpl);
        daoImpl.saveCardContent(existingCard, question, answer, cardMediaBean, true);
        daoImpl.refreshCard(existingCard);
    }

    /**
     * Rethrows the given throwable without wrapping it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original throwable is thrown
        // as is. The RuntimeException return type lets callers write throw sneakyThrow(th).
        throw (T) thrown;
    }

}
