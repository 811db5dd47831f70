/*
 * Drives the card, tag, phase, media and keyboard handlers of the running web program through the
 * Browser of WebAppTestBase. Each test first registers and logs in a fresh user, so tests never
 * see each other's cards or tags. The helpers build the requests the page scripts send: upload
 * posts raw bytes and returns the numeric media id, and saveCard posts a name/value form and
 * returns the trimmed text answer. Ids returned by one request feed the later list, edit, flip,
 * delete and picture requests, so each test depends on the order of its own steps. Answers are
 * read as tab- and line-separated text.
 */
package de.obviza.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.obviza.util.EncodingUtils;
import de.obviza.v2.persistence.dao.DatabaseContext;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Cards, subjects, phases, tags and media over HTTP, as the page scripts drive them. */
public class CardHandlersTest extends WebAppTestBase {

    /** A new user, logged in. */
    private static Browser login() throws Exception {
        // The name is "u" plus the first 8 characters of a random UUID, for example "u1f0c3a2b",
        // so repeated calls in one server run give distinct accounts.
        return login("u" + UUID.randomUUID().toString().substring(0, 8));
    }

    /**
     * The returned Browser is the one that logged in, and later calls on it act as that user; the
     * tag test relies on this when a second user tries to delete a tag.
     */
    private static Browser login(String name) throws Exception {
        Browser b = new Browser();
        // the page hashes the password before registering; the login form sends it plain
        b.post("/user/register", "userName", name, "password", EncodingUtils.hashPassword("text"));
        b.post("/user/login", "userName", name, "password", "text");
        return b;
    }

    private static String firstSubjectId(Browser b) throws Exception {
        // The subject list puts the subject id first on a line, so element 0 of a split on tabs is
        // the first subject's id; an answer without a tab would come back whole.
        return b.get("/card/subjectList").split("\t")[0];
    }

    /**
     * The body is the file's bytes and the Content-Type header carries its MIME type; the handler
     * answers with the new media id as text.
     */
    private static String upload(Browser b, String mimeType, byte[] bytes) throws Exception {
        String id = b.send(HttpRequest.newBuilder(URI.create(base + "/media/upload")).header("Content-Type", mimeType)
                .POST(HttpRequest.BodyPublishers.ofByteArray(bytes))).trim();
        // The answer itself is the assertion message, so a refused upload shows what the server
        // said instead of an id.
        assertTrue(id, id.matches("\\d+"));
        return id;
    }

    /**
     * A 40x30 RGB image with one red pixel at (3,4), PNG-encoded in memory, gives picture bytes
     * that ImageIO can decode again when the picture is fetched back.
     */
    private static byte[] png() throws Exception {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        image.setRGB(3, 4, 0xff0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Arguments are name, value pairs; the answer is a numeric card id on success or a word such
     * as "exists" or "media-max-size-exceed".
     */
    private static String saveCard(Browser b, String... form) throws Exception {
        return b.post("/input/cardSave", form).trim();
    }

    /**
     * Puts the text in a paragraph followed by an image that loads cardpicture with the given id
     * and size s, with the ampersand escaped as in HTML; this is the question markup the editor
     * produces.
     */
    private static String withPicture(String text, String pictureId) {
        return "<p>" + text + " <img src=\"cardpicture?id=" + pictureId + "&amp;size=s\" /></p>";
    }

    @Test
    public void cardsCreateListEditSwapMoveDelete() throws Exception {
        Browser b = login();
        String subject = firstSubjectId(b);
        // The tag add answer carries the name on its first line and the new id on its second, so
        // index 1, trimmed, is the tag id.
        String tag = b.post("/tag/add", "name", "nouns").split("\n")[1].trim();

        String picture = upload(b, "image/png", png());
        // Both cards share subject and tag, and each question embeds its own uploaded picture.
        String card1 = saveCard(b, "subjectId", subject, "question", withPicture("house", picture), "answer", "Haus",
                "tagIds", tag, "phase", "0");
        assertTrue(card1, card1.matches("\\d+"));
        String card2 = saveCard(b, "subjectId", subject, "question", withPicture("tree", upload(b, "image/png", png())),
                "answer", "Baum", "tagIds", tag, "phase", "0");
        assertTrue(card2, card2.matches("\\d+"));

        // the picture comes back with its MIME type
        HttpResponse<byte[]> image = b.http.send(HttpRequest.newBuilder(URI.create(base + "/cardpicture?id=" + picture + "&size=s"))
                .build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, image.statusCode());
        assertEquals("image/png", image.headers().firstValue("Content-Type").orElse(""));
        // ImageIO.read gives null for bytes it can't decode, so a non-null result shows the body
        // is a real image.
        assertNotNull(ImageIO.read(new ByteArrayInputStream(image.body())));

        // Listing one subject answers a header line plus one line per card, hence 3 lines for two
        // cards.
        String[] list = b.post("/card/list", "subjects", subject).split("\n");
        assertTrue(list[0], list[0].startsWith("id\tsubject\tquestion\tanswer\tswapped\ttags\tcreateDate\tdueDate\tphase"));
        assertEquals(3, list.length);
        // Both card lines are joined because the list order is not checked; the tag appears by
        // name, not by id.
        assertTrue(list[1] + list[2], (list[1] + list[2]).contains("Haus") && (list[1] + list[2]).contains("nouns"));

        String edit = b.get("/input/cardPrepareEdit?cardId=" + card1);
        // The edit answer starts with the card id, subject id and tag names, one per line; the
        // line after them (index 3) holds the phase, as the bulk edit check reads it.
        assertTrue(edit, edit.startsWith(card1 + "\n" + subject + "\nnouns\n"));
        assertTrue(edit, edit.contains("cardpicture?id=" + picture));

        // Sending an id makes the save an edit, so the same card id comes back instead of a new
        // one.
        assertEquals(card1, saveCard(b, "id", card1, "subjectId", subject, "question", withPicture("house", picture),
                "answer", "das Haus", "tagIds", tag));
        assertTrue(b.get("/input/cardPrepareEdit?cardId=" + card1).contains("answer:\"das Haus"));

        // A flip without duplicate swaps question and answer in place, so the edit view then shows
        // the former answer as the question.
        assertEquals("swap " + card1, b.post("/card/flip", "items", card1).trim());
        assertTrue(b.get("/input/cardPrepareEdit?cardId=" + card1).contains("{question:\"das Haus"));

        // The bulk save takes comma-separated ids; an empty tagIds clears the tags, which shows as
        // the empty third line, and both cards move to phase 2.
        b.post("/input/cardListSave", "card", card1 + "," + card2, "subject", subject, "phase", "2", "tagIds", "");
        for (String card : new String[] { card1, card2 }) {
            String[] lines = b.get("/input/cardPrepareEdit?cardId=" + card).split("\n");
            assertEquals("2", lines[3]);
            assertEquals("", lines[2]);
        }

        b.post("/card/delete", "sequence", card2);
        assertEquals(2, b.post("/card/list", "subjects", subject).split("\n").length);
        // subject line: id, name, total, phase 0, phase 1, mastered, phase -10, keyboard language
        String counts = b.get("/card/subjectList").split(subject + "\t")[1].split("\n")[0];
        // Skipping past the first tab drops the subject name; card1 is in phase 2, so total is 1
        // and the phase 0, phase 1, mastered and phase -10 columns are 0.
        assertTrue(counts, counts.substring(counts.indexOf('\t') + 1).startsWith("1\t0\t0\t0\t0\t"));

        // the swapped twin: a new card beside the card, made once
        assertEquals("swap " + card1, b.post("/card/flip", "items", card1, "duplicate", "true").trim());
        assertEquals(3, b.post("/card/list", "subjects", subject).split("\n").length);
        assertEquals("exists " + card1, b.post("/card/flip", "items", card1, "duplicate", "true").trim());
    }

    @Test
    public void twinKeepsTheMediaOfADeletedCard() throws Exception {
        // The name is kept so the same user can log in again after the logout.
        String name = "u" + UUID.randomUUID().toString().substring(0, 8);
        Browser b = login(name);
        String subject = firstSubjectId(b);
        String picture = upload(b, "image/png", png());
        String audio = upload(b, "audio/mpeg", new byte[] { 1, 2, 3 });
        String video = upload(b, "video/mp4", new byte[] { 4, 5, 6 });
        // The question and answer media fields carry the uploaded ids behind a one-letter prefix,
        // as the page sends them.
        String card = saveCard(b, "subjectId", subject, "question", withPicture("bird", picture), "answer", "Vogel",
                "phase", "0", "questionMedia", "S" + audio, "answerMedia", "M" + video);
        // logging out drops the media held in memory, as a restart does
        b.get("/user/logout");
        b = login(name);
        // The twin is made before the original is deleted, so the media files must end up under
        // the twin.
        b.post("/card/flip", "items", card, "duplicate", "true");
        b.post("/card/delete", "sequence", card);

        // After the delete the twin is the only card, so the first field of the first data line is
        // its id.
        String twin = b.post("/card/list", "subjects", subject).split("\n")[1].split("\t")[0];
        // Media files sit under the data directory from the system property, in per-type folders,
        // then the user id, then the card id; the video file has an .mp4 extension while the audio
        // file has none.
        File media = new File(System.getProperty("phase6.data.dir"), "database/media");
        String user = String.valueOf(DatabaseContext.getInstance().getUserDao().getUserByName(name).getId());
        assertTrue(new File(media, "audio/" + user + "/" + twin + "/" + audio).exists());
        assertTrue(new File(media, "video/" + user + "/" + twin + "/" + video + ".mp4").exists());
        // No audio, video or image folder is left under the deleted card's id.
        assertFalse(new File(media, "audio/" + user + "/" + card).exists());
        assertFalse(new File(media, "video/" + user + "/" + card).exists());
        assertFalse(new File(media, "images/" + user + "/" + card).exists());
        // The picture is still served by its id after its card is gone, because the twin's
        // question points to the same id.
        assertEquals(200, b.http.send(HttpRequest.newBuilder(URI.create(base + "/cardpicture?id=" + picture)).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode());
    }

    @Test
    public void duplicateCardAndMediaOverLimit() throws Exception {
        Browser b = login();
        String subject = firstSubjectId(b);
        assertTrue(saveCard(b, "subjectId", subject, "question", "cat", "answer", "Katze", "phase", "0").matches("\\d+"));
        // The same question and answer again in the same subject is refused with "exists" instead
        // of an id.
        assertEquals("exists", saveCard(b, "subjectId", subject, "question", "cat", "answer", "Katze", "phase", "0"));

        // Eleven MiB of zero bytes still upload and get an id; only saving a card that uses them
        // is refused.
        String audio = upload(b, "audio/mpeg", new byte[11 * 1024 * 1024]);
        assertEquals("media-max-size-exceed", saveCard(b, "subjectId", subject, "question", "dog", "answer", "Hund",
                "phase", "0", "questionMedia", "S" + audio));
    }

    @Test
    public void missingCardId() throws Exception {
        Browser b = login();
        // the DAO's DataAccessException is not caught by the servlet: the request fails
        b.get("/input/cardPrepareEdit?cardId=987654");
        assertEquals(500, b.status);
        // A flip of an unknown id answers "error" instead of failing the request, unlike the edit
        // view above.
        assertEquals("error", b.post("/card/flip", "items", "987654").trim());
        // An unknown picture id gives 404.
        assertEquals(404, b.http.send(HttpRequest.newBuilder(URI.create(base + "/cardpicture?id=987654")).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode());
    }

    @Test
    public void tagsAddListRenameDelete() throws Exception {
        Browser b = login();
        String[] added = b.post("/tag/add", "name", "verbs").split("\n");
        assertEquals("verbs", added[0]);
        String id = added[1].trim();
        // Adding a name that already exists answers "exists".
        assertEquals("exists", b.post("/tag/add", "name", "verbs").trim());
        // Each tag list line is the name, a tab and the id.
        assertTrue(b.get("/tag/list").contains("verbs\t" + id + "\n"));

        b.post("/tag/rename", "id", id, "name", "irregular verbs");
        assertTrue(b.get("/tag/list").contains("irregular verbs\t" + id + "\n"));
        b.post("/tag/add", "name", "adjectives");
        // Renaming to a name another tag of the same user holds is refused with "exists".
        assertEquals("exists", b.post("/tag/rename", "id", id, "name", "adjectives").trim());

        // A different user's delete leaves the tag in place, as the next assertion checks on b's
        // list.
        login().post("/tag/delete", "id", id);
        assertTrue(b.get("/tag/list").contains("irregular verbs\t" + id + "\n"));
        b.post("/tag/delete", "id", id);
        assertFalse(b.get("/tag/list").contains("\t" + id + "\n"));
    }

    @Test
    public void phasesDefaultSetAndRead() throws Exception {
        Browser b = login();
        // a new user's phases are application.xml's factory phases
        assertEquals("0\n1\n3\n9\n29\n90", b.get("/card/phaseList").trim());
        // Phases are posted comma-separated and read back one per line.
        assertEquals("ok", b.post("/card/phaseList", "phases", "1,2,4,8").trim());
        assertArrayEquals(new String[] { "1", "2", "4", "8" }, b.get("/card/phaseList").trim().split("\n"));
    }

    @Test
    public void virtualKeyboardCharactersFromTheBundle() throws Exception {
        // The German line holds a tab, the umlauts and sharp s, a tab and the language code; the
        // escapes keep the source ASCII.
        assertTrue(login().get("/input/virtualKeyboardView").contains("\t\u00e4\u00f6\u00fc\u00df\u00c4\u00d6\u00dc\tde\n"));
    }
}
