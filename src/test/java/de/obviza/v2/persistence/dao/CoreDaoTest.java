package de.obviza.v2.persistence.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.obviza.application.WebAppTestBase;
import de.obviza.util.EncodingUtils;
import de.obviza.v2.model.card.Card;
import de.obviza.v2.model.card.CardText;
import de.obviza.v2.model.card.Tag;
import de.obviza.v2.model.user.User;
import de.obviza.v2.model.user.UserSetting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.junit.Test;

/**
 * The core jobs through the DAOs of the started program, where no HTTP test takes the same path: the schema of a
 * fresh data directory, subjects, the phase rules, tags by card, user settings. Creating a user and logging in by
 * name and password hash (right and wrong) is UserServletsTest's.
 */
public class CoreDaoTest extends WebAppTestBase {

    private static DatabaseContext context() {
        return DatabaseContext.getInstance();
    }

    private static User newUser() {
        return context().getUserDao().createUser("c" + UUID.randomUUID().toString().substring(0, 8),
                EncodingUtils.hashPassword("pw"), false, false);
    }

    private static int queryInt(String sql, Object... args) throws Exception {
        try (Connection c = context().getDataSource().getConnection(); PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                s.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = s.executeQuery()) {
                assertTrue(sql, rs.next());
                return rs.getInt(1);
            }
        }
    }

    private static boolean tableExists(String name) throws Exception {
        try (Connection c = context().getDataSource().getConnection();
                ResultSet rs = c.getMetaData().getTables(null, null, name.toUpperCase(), null)) {
            return rs.next();
        }
    }

    private static Card card(CardDaoImpl dao, Integer subjectId, String question, String answer, int phase) {
        Card card = new Card();
        card.setSubjectId(subjectId);
        card.setQuestion(new CardText(question));
        card.setAnswer(new CardText(answer));
        card.setPhaseNo(phase);
        // as every caller does: the DAO saves the card's tags and pictures with it
        card.setTags(new ArrayList<Tag>());
        card.setImageIds(new ArrayList<Integer>());
        return dao.addCard(card);
    }

    @Test
    public void freshDataDirectoryHasTheFinalSchema() throws Exception {
        assertEquals(52, queryInt("SELECT version FROM " + context().getUserDao().getVersionTable()));
        // the fresh-schema step creates users.Username itself
        assertEquals(1, queryInt("SELECT COUNT(*) FROM information_schema.columns WHERE table_name = 'USERS' "
                + "AND column_name = 'USERNAME'"));
        User user = newUser();
        CardDaoImpl.forUser(user);
        assertEquals(41, queryInt("SELECT version FROM version_database WHERE userid = ?", user.getId()));
        for (String table : new String[] { "users", "usersettings", "userphases", "tag", "item_tag",
                "card_" + user.getId(), "subject_" + user.getId(), "practice_log_" + user.getId(),
                "sync_queue_" + user.getId() }) {
            assertTrue(table, tableExists(table));
        }
    }

    @Test
    public void nameAloneLogsInWithoutPassword() {
        User user = newUser();
        UserDaoImpl users = context().getUserDao();
        assertEquals(user.getId(), users.authenticateByNameHash(user.getName().toUpperCase(), "", false).getId());
        assertNull(users.authenticateByNameHash(" ", "", false));
    }

    @Test
    public void subjectWithTwoCards() {
        CardDaoImpl dao = CardDaoImpl.forUser(newUser());
        Integer subject = dao.addSubject("Animals");
        assertEquals("Animals", dao.getSubject(subject).getName());
        Integer cat = card(dao, subject, "cat", "Katze", 0).getId();
        Integer dog = card(dao, subject, "dog", "Hund", 0).getId();
        assertEquals(2, dao.getCardIdsBySubject(subject).size());
        assertTrue(dao.getCardIdsBySubject(subject).contains(cat) && dao.getCardIdsBySubject(subject).contains(dog));
        assertEquals("Katze", dao.loadAnswer(cat).getText());
        assertEquals("dog", dao.loadQuestion(dog).getText());
        assertEquals(subject, dao.loadCard(dog).getSubjectId());
    }

    @Test
    public void phaseRules() {
        User user = newUser();
        CardDaoImpl dao = CardDaoImpl.forUser(user);
        Integer subject = dao.addSubject("Phases");
        Card card = card(dao, subject, "one", "eins", 0);
        Date now = new Date();
        // right: 0 -> -1 -> 1 -> 2
        for (int expected : new int[] { -1, 1, 2 }) {
            dao.updateReviewState(card, now, false, false, true);
            assertEquals(expected, dao.loadCard(card.getId()).getPhaseNo().intValue());
        }
        // skipped: nothing changes
        dao.updateReviewState(card, now, true, true, true);
        dao.updateReviewState(card, now, true, true, false);
        assertEquals(2, dao.loadCard(card.getId()).getPhaseNo().intValue());
        // wrong without back-to-initial-phase: one down, not below 1 (with it, PracticeHandlersTest: back to 1)
        user.getSetting().setBackToInitialPhase(false);
        card.setPhaseNo(4);
        dao.updateReviewState(card, now, false, false, false);
        assertEquals(3, dao.loadCard(card.getId()).getPhaseNo().intValue());
        card.setPhaseNo(1);
        dao.updateReviewState(card, now, false, false, false);
        assertEquals(1, dao.loadCard(card.getId()).getPhaseNo().intValue());
    }

    @Test
    public void tagAttachedAndFoundByTag() {
        User user = newUser();
        CardDaoImpl dao = CardDaoImpl.forUser(user);
        Integer subject = dao.addSubject("Tags");
        Card cat = card(dao, subject, "cat", "Katze", 1);
        Card dog = card(dao, subject, "dog", "Hund", 1);
        TagDaoImpl tags = context().getTagDao();
        Tag tag = tags.attachTag(new Tag("animals", null, null, user), cat, dao.getSyncService());
        assertNotNull(tag.getId());
        // by name: the same tag again, linked once; a second card gets the existing tag
        assertEquals(tag.getId(), tags.attachTag(new Tag("animals", null, null, user), cat, dao.getSyncService()).getId());
        assertEquals(tag.getId(), tags.attachTag(new Tag("animals", null, null, user), dog, dao.getSyncService()).getId());
        assertEquals(2, dao.getItemIdsByTag(tag.getId()).size());
        assertTrue(dao.getItemIdsByTag(tag.getId()).contains(cat.getId()));
        assertEquals("animals", tags.findByItemId(user, dog.getId()).iterator().next().getName());
    }

    @Test
    public void userSettingsSavedAndReadBack() {
        User user = newUser();
        UserSettingDaoImpl settings = context().getUserSettingDao();
        UserSetting setting = settings.getOrCreate(user);
        assertEquals(user.getId(), setting.getUserId());
        assertTrue(setting.isBackToInitialPhase());
        setting.setDisplayLanguage("fr");
        setting.setLibraryFontSize(14);
        setting.setRepeatCorrectAnswerMode(2);
        setting.setBackToInitialPhase(false);
        setting.setVirtualKeyboardPosition("left");
        setting.setLastUsedSubjectId(77);
        Timestamp synced = new Timestamp(1000000000000L);
        setting.setLastSyncDate(synced);
        settings.update(setting);

        UserSetting read = settings.getOrCreate(user);
        assertEquals("fr", read.getDisplayLanguage());
        assertEquals(14, read.getLibraryFontSize());
        assertEquals(2, read.getRepeatCorrectAnswerMode());
        assertFalse(read.isBackToInitialPhase());
        assertEquals("left", read.getVirtualKeyboardPosition());
        assertEquals(77, read.getLastUsedSubjectId().intValue());
        assertEquals(synced, read.getLastSyncDate());
    }
}
