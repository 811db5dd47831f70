/*
 * Exercises the data-access layer of the in-process program directly through the DatabaseContext
 * singleton, without HTTP. Users are created with random names, and cards are saved with empty tag
 * and picture lists. queryInt and tableExists read the resulting database over plain JDBC. The
 * tests check schema versions and tables after setup, case-insensitive login by name alone, how
 * updateReviewState moves a card's phase, and tag reuse and lookup.
 */
package de.obviza.v2.persistence.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.obviza.application.WebAppTestBase;
import de.obviza.util.EncodingUtils;
import de.obviza.v2.model.card.Card;
import de.obviza.v2.model.card.CardText;
import de.obviza.v2.model.card.Tag;
import de.obviza.v2.model.user.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.junit.Test;

/**
 * The core jobs through the DAOs of the started program, where no HTTP test takes the same path: the schema of a
 * fresh data directory, logging in by name alone, the phase rules, tags by card. Creating a user and logging in by
 * name and password hash (right and wrong) is UserServletsTest's.
 */
public class CoreDaoTest extends WebAppTestBase {

    private static DatabaseContext context() {
        return DatabaseContext.getInstance();
    }

    private static User newUser() {
        // The name is "c" plus 8 random hex characters, so users from different tests never share
        // a name.
        return context().getUserDao().createUser("c" + UUID.randomUUID().toString().substring(0, 8),
                EncodingUtils.hashPassword("pw"), false, false);
    }

    /**
     * Arguments are bound 1-based in order. The query must return at least one row, and the first
     * column of the first row is returned as an int.
     */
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
        // Callers use the returned card for its id.
        return dao.addCard(card);
    }

    @Test
    public void freshDataDirectoryHasTheFinalSchema() throws Exception {
        // The global schema version sits in the table named by the user DAO.
        assertEquals(52, queryInt("SELECT version FROM " + context().getUserDao().getVersionTable()));
        // the fresh-schema step creates users.Username itself
        assertEquals(1, queryInt("SELECT COUNT(*) FROM information_schema.columns WHERE table_name = 'USERS' "
                + "AND column_name = 'USERNAME'"));
        User user = newUser();
        // Its result is unused: the call comes before the per-user version and table checks.
        CardDaoImpl.forUser(user);
        assertEquals(41, queryInt("SELECT version FROM version_database WHERE userid = ?", user.getId()));
        // Shared tables first, then the per-user tables, which are suffixed with the user's id.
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
        // The upper-cased name with an empty hash still finds the user, so with the last argument
        // false the lookup ignores case and the hash.
        assertEquals(user.getId(), users.authenticateByNameHash(user.getName().toUpperCase(), "", false).getId());
        // A blank name finds no user.
        assertNull(users.authenticateByNameHash(" ", "", false));
    }

    @Test
    public void phaseRules() {
        User user = newUser();
        CardDaoImpl dao = CardDaoImpl.forUser(user);
        Integer subject = dao.addSubject("Phases");
        Card card = card(dao, subject, "one", "eins", 0);
        Date now = new Date();
        // right: 0 -> -1 -> 1 (one up from there: PracticeHandlersTest)
        for (int expected : new int[] { -1, 1 }) {
            dao.updateReviewState(card, now, false, false, true);
            assertEquals(expected, dao.loadCard(card.getId()).getPhaseNo().intValue());
        }
        // skipped: nothing changes
        dao.updateReviewState(card, now, true, true, true);
        dao.updateReviewState(card, now, true, true, false);
        assertEquals(1, dao.loadCard(card.getId()).getPhaseNo().intValue());
        // wrong without back-to-initial-phase: one down, not below 1 (with it, PracticeHandlersTest: back to 1)
        user.getSetting().setBackToInitialPhase(false);
        // The phase is set on the card object passed in, and the result 3 shows that the move
        // starts from that value, 4 down to 3. From 1 it stays at 1.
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
        // Looking up the dog's tags gives the tag that was first created for the cat.
        assertEquals("animals", tags.findByItemId(user, dog.getId()).iterator().next().getName());
    }
}
