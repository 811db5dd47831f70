package de.obviza.v2.web.servlet.media;

import de.obviza.v2.model.card.CardMediaBean;
import de.obviza.v2.model.media.AudioContainer;
import de.obviza.v2.model.media.ImageContainerFactory;
import de.obviza.v2.model.media.VideoContainer;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.web.servlet.Phase6Servlet;

import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * Takes an uploaded picture, audio or video (the request body, typed by its content type) into the
 * media cache as media of the card being edited, and answers its id. CardSaveServlet stores the
 * media the saved card refers to and releases the others.
 */
public class MediaUploadServlet extends Phase6Servlet {

    private static final long serialVersionUID = 3104846520841127307L;

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        prepareResponse(response);
        String mimeType = String.valueOf(request.getContentType());
        CardDaoImpl cardDao = getCardDao();
        CardMediaBean uploadedMedia = getSessionBean().getInputBean().getUploadedMedia();
        try {
            byte[] bytes = IOUtils.toByteArray(request.getInputStream());
            Integer id;
            if (mimeType.startsWith("image/")) {
                id = cardDao.addImage(ImageContainerFactory.createContainer(
                    ImageIO.read(new ByteArrayInputStream(bytes)), mimeType.substring(6)));
                uploadedMedia.getImageIds().add(id);
            } else if (mimeType.startsWith("audio/")) {
                id = cardDao.addAudio(new AudioContainer(bytes));
                uploadedMedia.getAudioIds().add(id);
            } else {
                id = cardDao.addVideo(new VideoContainer(bytes, mimeType));
                uploadedMedia.getVideoIds().add(id);
            }
            writeResponse(response, String.valueOf(id));
        } catch (Exception e) {
            handleError("Cannot take uploaded media.", e);
        }
    }
}
