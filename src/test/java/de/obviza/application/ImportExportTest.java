/*
 * Tests import and export through the running program over HTTP, each as a newly registered user.
 * They cover a content file, another user's cards, an Access database built on the spot with
 * Jackcess, PDF export read back with iText, and backups restored into a second program process.
 * Every user gets a random name, so all tests can share one server and data directory without
 * clashing. Client adds binary download, card creation, subject lookup and login to the base
 * Browser, and User registers and logs in from its constructor. Temporary input files come from
 * file() and are removed when the JVM exits.
 */
package de.obviza.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import de.obviza.util.EncodingUtils;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.UUID;

import org.junit.Test;

/** Content files, another user's cards, legacy MDB data, PDF export, backup and restore over HTTP. */
public class ImportExportTest extends WebAppTestBase {

    /**
     * The result is "u" plus the first 8 characters of a random UUID, e.g. "u3f2a9c1b", so names
     * differ between tests that share one data directory.
     */
    private static String newName() {
        return "u" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** A browser on the program at root. */
    private static class Client extends Browser {
        Client(String root) {
            super(root);
        }

        /**
         * The answer is read as bytes because the PDF and backup files are binary. The request
         * goes through the same client as every other call, so the session cookie from login is
         * sent with it.
         */
        byte[] download(String path) throws Exception {
            HttpResponse<byte[]> response = http.send(HttpRequest.newBuilder(URI.create(root + path)).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            // A non-200 answer fails here, before any caller tries to parse the body as a file.
            assertEquals(200, response.statusCode());
            return response.body();
        }

        /**
         * The answer to cardSave is the new card's id. The assertion message is the whole answer,
         * so a failure shows the server's text instead of an id.
         */
        String addCard(String subjectId, String question, String answer) throws Exception {
            String id = post("/input/cardSave", "subjectId", subjectId, "question", question, "answer", answer, "phase", "1").trim();
            assertTrue(id, id.matches("\\d+"));
            return id;
        }

        /** The subject line (id, name, total, ...) of the fullest subject with this name, or null. */
        String[] subject(String name) throws Exception {
            String[] found = null;
            for (String line : get("/card/subjectList").split("\n")) {
                String[] fields = line.split("\t");
                // The length check skips lines with fewer than three fields. Among lines with the
                // same name, a later one replaces the current find only if its total in fields[2]
                // is strictly larger, so on a tie the first line found is kept.
                if (fields.length > 2 && fields[1].equals(name)
                        && (found == null || Integer.parseInt(fields[2]) > Integer.parseInt(found[2]))) {
                    found = fields;
                }
            }
            // Callers index into the result directly, so a subject that is not found shows up as a
            // NullPointerException.
            return found;
        }

        /**
         * The raw list text is returned, and the tests only look for substrings in it.
         */
        String cards(String subjectId) throws Exception {
            return post("/card/list", "subjects", subjectId);
        }

        /**
         * The plain password "pw" is sent, and the answer is ignored, so a failed login only shows
         * in later requests. Returning this allows chaining, as in new Client(base).login(name).
         */
        Client login(String name) throws Exception {
            post("/user/login", "userName", name, "password", "pw");
            return this;
        }
    }

    /** A new user, logged in. */
    private static class User extends Client {
        final String name = newName();
        final String id;

        User(String root) throws Exception {
            super(root);
            // the page hashes the password before registering; the login form sends it plain
            id = post("/user/register", "userName", name, "password", EncodingUtils.hashPassword("pw")).trim();
            // Logging in right after registering leaves the session cookie in this client's cookie
            // manager for every later call.
            login(name);
        }

        User() throws Exception {
            // base is the shared program started once by WebAppTestBase.
            this(base);
        }
    }

    private static File file(String suffix, byte[] content) throws Exception {
        // createTempFile creates an empty file with the "import" prefix and the given suffix, and
        // Files.write then fills it with the content.
        File file = File.createTempFile("import", suffix);
        file.deleteOnExit();
        Files.write(file.toPath(), content);
        return file;
    }

    @Test
    public void contentFileImportedUnsignedAndUnreadable() throws Exception {
        User u = new User();
        // Header lines come first, then a blank line, then one tab-separated line per card with an
        // empty first field. There are two cards, which the import count below expects.
        String content = "#p6c\nprovider=test-provider\nsubject=Verbs\nholder.name=Tester\nissued=2024-01-01\n"
                + "signature=AAAA\n\n\tgehen\tto go\n\tsehen\tto see\n";
        File file = file(".p6c", content.getBytes(StandardCharsets.UTF_8));

        // no provider key ships with the program: the file is not signed, so no copyright text
        assertEquals("unsupported-format", u.get("/content/import?file=" + file.getPath()).trim());

        // The answer lines are read as the number of cards imported, then the new subject's id,
        // then its name.
        String[] result = u.post("/content/import", "file", file.getPath(), "userId", u.id, "subjectName", "Verbs").split("\n");
        assertEquals("2", result[0]);
        assertEquals("Verbs", result[2]);
        String cards = u.cards(result[1]);
        assertTrue(cards, cards.contains("gehen") && cards.contains("to see"));

        // Content without the header is rejected both by the GET request and by the POST request
        // that would import it.
        File garbage = file(".p6c", "no content file".getBytes(StandardCharsets.UTF_8));
        assertEquals("unsupported-format", u.get("/content/import?file=" + garbage.getPath()).trim());
        assertEquals("unsupported-format", u.post("/content/import", "file", garbage.getPath(), "userId", u.id).trim());
    }

    @Test
    public void otherUsersSubjectImported() throws Exception {
        User other = new User();
        // Splitting the whole list on tabs gives the first line's id in field 0 and its name in
        // field 1.
        String subject = other.get("/card/subjectList").split("\t")[0];
        other.addCard(subject, "red", "rot");
        other.addCard(subject, "blue", "blau");
        String subjectName = other.get("/card/subjectList").split("\t")[1];

        User u = new User();
        // The first line counts the cards imported and the second the cards already present. The
        // repeat import below answers "0\n2" for the same two cards.
        assertEquals("2\n0", u.post("/importexport/otherUserImport", "userId", other.id).trim());
        // subject() takes the fullest subject of that name, in case the importing user already has
        // an empty one with the same name.
        String[] imported = u.subject(subjectName);
        assertEquals("2", imported[2]);
        String cards = u.cards(imported[0]);
        assertTrue(cards, cards.contains("rot") && cards.contains("blue"));
        // a second import finds the cards there
        assertEquals("0\n2", u.post("/importexport/otherUserImport", "userId", other.id).trim());
    }

    @Test
    public void mdbUsersAndCardsImported() throws Exception {
        // The same lower-case name is used in the table suffixes and later to log in.
        String name = newName().toLowerCase();
        File mdb = File.createTempFile("legacy", ".mdb");
        // Deleting the empty temporary file keeps only its path, at which Database.create writes a
        // new database.
        mdb.delete();
        mdb.deleteOnExit();
        Database db = Database.create(mdb);
        // the password "pw", stored as the legacy program did: 255 minus each code, last character first
        new TableBuilder("Benutzer").addColumn(new ColumnBuilder("Benutzer", DataType.TEXT).toColumn())
                .addColumn(new ColumnBuilder("Passwort", DataType.TEXT).toColumn()).toTable(db).addRow(name, "136143");
        // The per-user tables are named with the user name as suffix: Thema_, Optionen_ and
        // Karten_.
        new TableBuilder("Thema_" + name).addColumn(new ColumnBuilder("Thema", DataType.TEXT).toColumn()).toTable(db)
                .addRow("Animals");
        TableBuilder options = new TableBuilder("Optionen_" + name);
        for (int i = 1; i <= 5; i++) {
            options.addColumn(new ColumnBuilder("Phase" + i, DataType.LONG).toColumn());
        }
        // One value per column, Phase1 to Phase5.
        options.toTable(db).addRow(1, 2, 4, 8, 16);
        Table cards = new TableBuilder("Karten_" + name)
                .addColumn(new ColumnBuilder("Thema", DataType.TEXT).toColumn())
                .addColumn(new ColumnBuilder("Frage", DataType.MEMO).toColumn())
                .addColumn(new ColumnBuilder("Antwort", DataType.MEMO).toColumn())
                .addColumn(new ColumnBuilder("ZusatzAngabe", DataType.TEXT).toColumn())
                .addColumn(new ColumnBuilder("Entstehung", DataType.SHORT_DATE_TIME).toColumn())
                .addColumn(new ColumnBuilder("Phase", DataType.INT).toColumn())
                .addColumn(new ColumnBuilder("LetzteAbfrage", DataType.SHORT_DATE_TIME).toColumn())
                .addColumn(new ColumnBuilder("NaechsteAbfrage", DataType.SHORT_DATE_TIME).toColumn())
                .addColumn(new ColumnBuilder("AmTagDerEntstehungSchonAbgefragt", DataType.BOOLEAN).toColumn())
                .toTable(db);
        // "dog" has dates and an extra field ("nouns"), while "cat" has null query dates, so both
        // an asked card and a never-asked card are imported.
        cards.addRow("Animals", "dog", "Hund", "nouns", new Date(), (short) 2, new Date(), new Date(), false);
        cards.addRow("Animals", "cat", "Katze", "", new Date(), (short) 1, null, null, false);
        // Closing the database writes it out before the server opens the file.
        db.close();

        User admin = new User();
        assertEquals("ok", admin.post("/importexport/mdbImport", "file", mdb.getPath()).trim());

        // the legacy user is there, with its password and its cards
        Client legacy = new Client(base).login(name);
        String[] animals = legacy.subject("Animals");
        assertEquals("2", animals[2]);
        String list = legacy.cards(animals[0]);
        assertTrue(list, list.contains("Hund") && list.contains("cat") && list.contains("nouns"));

        File garbage = file(".mdb", "no database".getBytes(StandardCharsets.UTF_8));
        // A file that is not a database is rejected with the same answer as the content import.
        assertEquals("unsupported-format", admin.post("/importexport/mdbImport", "file", garbage.getPath()).trim());
    }

    @Test
    public void pdfExportHoldsTheCards() throws Exception {
        User u = new User();
        // nothing to export
        assertEquals("no-items-to-export", u.post("/importexport/pdfExport/cards.pdf").trim());

        String subject = u.get("/card/subjectList").split("\t")[0];
        u.addCard(subject, "apple", "Apfel");
        u.addCard(subject, "pear", "Birne");
        // The exported bytes are parsed as a PDF, and only the text of page 1 is checked.
        PdfReader pdf = new PdfReader(u.download("/importexport/pdfExport/cards.pdf"));
        String text = PdfTextExtractor.getTextFromPage(pdf, 1);
        assertTrue(text, text.contains("apple") && text.contains("Apfel") && text.contains("Birne"));

        // With scope=question the answers are left out: "pear" is present but "Birne" is not.
        pdf = new PdfReader(u.download("/importexport/pdfExport/cards.pdf?scope=question"));
        text = PdfTextExtractor.getTextFromPage(pdf, 1);
        assertTrue(text, text.contains("pear") && !text.contains("Birne"));
    }

    @Test
    public void backupOfOneAndOfAllUsersRestoredIntoFreshDataDirectory() throws Exception {
        User u = new User();
        // The new user has no cards yet, so there is nothing to back up.
        assertEquals("no-items-to-export", u.post("/importexport/backpackExport/nothing.p6b").trim());
        String subject = u.get("/card/subjectList").split("\t")[0];
        String subjectName = u.get("/card/subjectList").split("\t")[1];
        u.addCard(subject, "one", "eins");
        u.addCard(subject, "two", "zwei");
        // The downloads are saved as files because the restore call takes a file path, which the
        // second program reads from the same machine.
        File mine = file(".p6b", u.download("/importexport/backpackExport/me.p6b"));
        File all = file(".p6a", u.download("/importexport/backpackExportAll/all.p6a"));

        // A separate process with its own empty data directory, so the restore is checked on data
        // that starts fresh.
        SecondProgram program = new SecondProgram();
        try {
            String root = program.root;
            User restorer = new User(root);
            // Passing the parent directory instead of a backup file is answered with
            // unsupported-format.
            assertEquals("unsupported-format", restorer.post("/importexport/backupRestore", "file", mine.getParent()).trim());

            // one user's backup: its cards go to the logged-in user
            assertEquals("ok", restorer.post("/importexport/backupRestore", "file", mine.getPath()).trim());
            String[] restored = restorer.subject(subjectName);
            assertEquals("2", restored[2]);
            String cards = restorer.cards(restored[0]);
            assertTrue(cards, cards.contains("eins") && cards.contains("two"));

            // the backup of all users brings back the user with password and cards
            assertEquals("ok", restorer.post("/importexport/backupRestore", "file", all.getPath()).trim());
            // This user was never registered on the second program, so the login works only if the
            // all-users backup brought back the user and its password.
            Client back = new Client(root).login(u.name);
            String[] line = back.subject(subjectName);
            assertEquals("2", line[2]);
            cards = back.cards(line[0]);
            assertTrue(cards, cards.contains("one") && cards.contains("zwei"));
        } finally {
            // Ending the process in finally frees its port even when an assertion fails, and
            // waitFor blocks until it has exited.
            program.process.destroy();
            program.process.waitFor();
        }
    }
}
