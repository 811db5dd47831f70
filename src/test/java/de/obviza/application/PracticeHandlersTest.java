package de.obviza.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.obviza.util.EncodingUtils;
import de.obviza.v2.model.card.Card;
import de.obviza.v2.model.user.User;
import de.obviza.v2.model.user.UserSetting;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.persistence.dao.DatabaseContext;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDate;
import org.junit.Test;

/** A practice over HTTP: start, compare, confirm, confirm again, freeze, as the page scripts drive them. */
public class PracticeHandlersTest extends WebAppTestBase {

    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    private Browser browser;
    private String userName;
    private String subject;

    /** A new user, logged in, with the id of its first subject. */
    private void login() throws Exception {
        browser = new Browser();
        userName = "p" + UUID.randomUUID().toString().substring(0, 8);
        browser.post("/user/register", "userName", userName, "password", EncodingUtils.hashPassword("pw"));
        browser.post("/user/login", "userName", userName, "password", "pw");
        subject = browser.get("/card/subjectList").split("\t")[0];
    }

    private static User user(String name) {
        return DatabaseContext.getInstance().getUserDao().getUserByName(name);
    }

    /** Makes a card in the given phase, last asked the given days ago (the phases last 0, 1, 3, 9, 29, 90 days). */
    private String card(String question, String answer, int phase, int daysAgo) throws Exception {
        String id = browser.post("/input/cardSave", "subjectId", subject, "question", question, "answer", answer,
                "phase", String.valueOf(phase)).trim();
        assertTrue(id, id.matches("\\d+"));
        CardDaoImpl dao = CardDaoImpl.forUser(user(userName));
        Card card = dao.getCard(Integer.valueOf(id));
        card.setLastQueryDate(new Timestamp(System.currentTimeMillis() - daysAgo * DAY));
        dao.saveCardState(card, false);
        return id;
    }

    private Card load(String id) {
        return CardDaoImpl.forUser(user(userName)).loadCard(Integer.valueOf(id));
    }

    private static boolean askedToday(Card card) {
        return new LocalDate(card.getLastQueryDate().getTime()).equals(new LocalDate());
    }

    private String start(String... form) throws Exception {
        String[] all = new String[form.length + 2];
        all[0] = "practice";
        all[1] = "true";
        System.arraycopy(form, 0, all, 2, form.length);
        return browser.post("/practice/cardsLeftView", all);
    }

    @Test
    public void practiceRound() throws Exception {
        login();
        UserSetting setting = user(userName).getSetting();
        setting.setSyncLogsEnabled(true);
        DatabaseContext.getInstance().getUserSettingDao().update(setting);
        // the practice log is written only with log sync on: the setting is read at log-in
        browser.post("/user/login", "userName", userName, "password", "pw");
        String house = card("house", "Haus", 2, 2);
        String tree = card("tree", "Baum", 3, 5);
        String cat = card("cat", "Katze", 2, 0);

        // two of the three are due: the size, the subject's due count, the days to the next due card (overdue: < 0)
        assertEquals("2\n2\n-2", start("subject", subject));

        // the most overdue first: a right answer is correct, confirming it raises the phase
        String compared = browser.post("/practice/answerCompare", "answer", "Haus");
        assertTrue(compared, compared.startsWith("correct\nHaus\n||||||||||\n"));
        assertEquals("3\n1", browser.post("/practice/answerConfirm", "correct", "true", "pausetime", "2"));
        assertEquals(3, load(house).getPhaseNo().intValue());
        assertTrue(askedToday(load(house)));

        // a wrong one is incorrect and lowers the phase (a new user's setting: back to phase 1); it stays in the practice
        compared = browser.post("/practice/answerCompare", "answer", "Bam");
        assertTrue(compared, compared.startsWith("incorrect\n"));
        assertTrue(compared, compared.endsWith("||||||||||\nBaum"));
        assertEquals("1\n1", browser.post("/practice/answerConfirm", "correct", "false"));
        assertEquals(1, load(tree).getPhaseNo().intValue());

        // typed again: correct, the phase stays
        assertTrue(browser.post("/practice/answerConfirmAgain", "answer", "Baum").startsWith("correct\nBaum\n"));
        assertTrue(browser.post("/practice/answerConfirmAgain", "answer", "Bäume").startsWith("incorrect\n"));
        assertEquals(1, load(tree).getPhaseNo().intValue());
        assertEquals(2, load(cat).getPhaseNo().intValue());

        // the log: one row per compared card (confirming updates it), one per answer typed again
        int userId = user(userName).getId();
        try (Connection c = DatabaseContext.getInstance().getDataSource().getConnection();
                ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*), COUNT(parent_uuid), "
                        + "SUM(CASE WHEN answer_correct THEN 1 ELSE 0 END) FROM practice_log_" + userId)) {
            rs.next();
            assertEquals(4, rs.getInt(1));
            assertEquals(2, rs.getInt(2));
            assertEquals(1, rs.getInt(3));
        }
    }

    @Test
    public void swapModesAskTheAnswerSide() throws Exception {
        login();
        String dog = card("dog", "Hund", 2, 2);
        assertEquals("1", start("subject", subject, "swapMode", "1").split("\n")[0]);
        assertTrue(browser.post("/practice/answerCompare", "answer", "dog", "swapMode", "1").startsWith("correct\n"));
        // swapping turns the card round
        assertEquals("Hund", CardDaoImpl.forUser(user(userName)).loadQuestion(Integer.valueOf(dog)).getText());

        String sun = card("sun", "Sonne", 2, 3);
        start("subject", subject, "swapMode", "3");
        assertTrue(browser.post("/practice/answerCompare", "answer", "sun", "swapMode", "3").startsWith("correct\n"));
        // swapping both keeps the card and adds its swapped copy
        assertEquals("sun", CardDaoImpl.forUser(user(userName)).loadQuestion(Integer.valueOf(sun)).getText());
        assertEquals(3, CardDaoImpl.forUser(user(userName)).countCards());
    }

    @Test
    public void freezeMakesTheEarliestCardDueNow() throws Exception {
        login();
        String soon = card("one", "eins", 2, 0);
        String later = card("two", "zwei", 4, 0);
        String neverAsked = browser.post("/input/cardSave", "subjectId", subject, "question", "three", "answer", "drei",
                "phase", "5").trim();
        assertEquals("0\n0\n1", browser.post("/practice/cardsLeftView", "subject", subject));
        long before = load(later).getLastQueryDate().getTime();
        String created = browser.post("/card/list", "subjects", subject);

        browser.post("/practice/freeze");
        assertEquals(200, browser.status);
        assertEquals("1\n1\n0", browser.post("/practice/cardsLeftView", "subject", subject));
        assertEquals(before - DAY, load(later).getLastQueryDate().getTime(), 60000);
        assertEquals(2, load(soon).getPhaseNo().intValue());
        // the creation dates stay
        assertEquals(createDate(created, neverAsked), createDate(browser.post("/card/list", "subjects", subject), neverAsked));
    }

    /** The createDate column of the card's row in a /card/list answer. */
    private static String createDate(String list, String id) {
        for (String row : list.split("\n")) {
            if (row.startsWith(id + "\t")) {
                return row.split("\t")[6];
            }
        }
        throw new AssertionError(list);
    }

    @Test
    public void stopWritesTheReminderFile() throws Exception {
        SecondProgram program = new SecondProgram();
        try {
            Browser other = new Browser(program.root);
            other.post("/user/register", "userName", "rem", "password", EncodingUtils.hashPassword("pw"));
            other.post("/user/login", "userName", "rem", "password", "pw");
            String first = other.get("/card/subjectList").split("\t")[0];
            other.post("/input/cardSave", "subjectId", first, "question", "q", "answer", "a", "phase", "1");
        } finally {
            program.process.destroy();
            program.process.waitFor();
        }
        List<String> lines = Files.readAllLines(new File(program.dataDir, "reminder.txt").toPath());
        assertEquals(51, lines.size());
        assertEquals("1", lines.get(0));
        assertEquals(new LocalDate() + ";rem;1;0", lines.get(1));
    }

    @Test
    public void nothingDueUnknownCardCountOnly() throws Exception {
        login();
        card("one", "eins", 3, 0);
        String due = card("two", "zwei", 2, 1);

        // count only: a header and one row per due card, no practice started
        String[] rows = browser.post("/practice/cardsLeftView", "subject", subject, "cards", "").split("\n");
        assertEquals(2, rows.length);
        assertTrue(rows[1], rows[1].startsWith(due + "\t") && rows[1].contains("\ttwo\t"));
        assertEquals("", browser.post("/practice/answerConfirm", "correct", "true"));

        // an unknown card id with nothing left to ask
        assertEquals("0\n1\n0", start("subject", subject, "cards", "999999"));
        assertEquals("error", browser.post("/practice/answerCompare", "answer", "x", "cardId", "999999"));

        // nothing due
        browser.post("/practice/cardsLeftView", "practice", "true", "subject", subject);
        browser.post("/practice/answerCompare", "answer", "zwei");
        browser.post("/practice/answerConfirm", "correct", "true");
        assertEquals("0\n0\n3", start("subject", subject));
        assertEquals(3, load(due).getPhaseNo().intValue());
    }
}
