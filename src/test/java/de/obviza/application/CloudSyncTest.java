/*
 * Exercises the cloud sync, sign-in and migration handlers against a local sign-on server, a sync
 * server and an embedded JMS broker. All three are started once for the class on free ports, and
 * their addresses reach the program through system properties. Each Desktop is a Browser with its
 * own freshly registered user on one program's root. A test links it to an account from newAccount
 * with cloudLogin, picks merge, download or upload with /sync/init, then has syncUntil poll the
 * status until a condition over the sync server's record counts or the card list holds. The second
 * program process is created inside the first sync test, kept in a static field, and destroyed in
 * the class teardown.
 */
package de.obviza.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import de.obviza.util.EncodingUtils;
import de.obviza.v2.config.ApplicationProperties;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.LocalBroker;
import stubs.SignOnStub;
import stubs.SyncStub;

/**
 * Cloud sync and migration over HTTP, against the sync and sign-in stand-ins and an embedded JMS broker. The
 * second program of the sync test runs as its own process, on its own data directory and port.
 */
public class CloudSyncTest extends WebAppTestBase {
    /**
     * Static because they are started in the class setup and shared by every test.
     */
    private static SignOnStub signOn;
    private static SyncStub sync;
    private static BrokerService broker;
    /**
     * Stays null unless the sync test ran, hence the null check in the teardown.
     */
    private static SecondProgram second;

    @BeforeClass
    public static void startOutsideServers() throws Exception {
        // Port 0 picks a free port, so the real ports are known only after start and are read back
        // when setting the properties.
        signOn = SignOnStub.start(0);
        sync = SyncStub.start(0, signOn);
        broker = LocalBroker.start(0);
        System.setProperty("sso.url", "http://127.0.0.1:" + signOn.getPort());
        System.setProperty("sync.url", "http://127.0.0.1:" + sync.getPort());
        // The program reaches the broker through the connect string of its first transport
        // connector.
        System.setProperty("jms.broker.url", broker.getTransportConnectors().get(0).getPublishableConnectString());
    }

    @AfterClass
    public static void stopOutsideServers() throws Exception {
        if (second != null) {
            second.process.destroy();
        }
        sync.stop();
        signOn.stop();
        broker.stop();
    }

    /** A new user, logged in on the program at root. */
    static class Desktop extends Browser {
        /**
         * super(root) selects which program the requests go to; the constructor then registers and
         * logs in a random user there.
         */
        Desktop(String root) throws Exception {
            super(root);
            String name = "u" + UUID.randomUUID().toString().substring(0, 8);
            post("/user/register", "userName", name, "password", EncodingUtils.hashPassword("text"));
            post("/user/login", "userName", name, "password", "text");
        }

        /** Signs in to the cloud account as the settings page does (the password scrambled as the page sends it). */
        String cloudLogin(String user, String password) throws Exception {
            // Byte i of the password is XORed with key byte i % key.length, so the key repeats
            // over longer passwords; the result goes back into a UTF-8 string for the form field.
            byte[] key = "XOR_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);
            byte[] scrambled = password.getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < scrambled.length; i++) {
                scrambled[i] ^= key[i % key.length];
            }
            // Answers seen in these tests are "ok", "ok-empty-db" for a user without cards,
            // "not-ok" for a wrong password and "no-internet" when sign-on can't be reached.
            return post("/setting/user/cloudSetting", "login", "true", "username", user, "password",
                    new String(scrambled, StandardCharsets.UTF_8));
        }

        String saveCard(String... form) throws Exception {
            // Prepends the first subject's id, so ("question", "tree") becomes ("subjectId", id,
            // "question", "tree").
            String[] all = new String[form.length + 2];
            all[0] = "subjectId";
            all[1] = get("/card/subjectList").split("\t")[0];
            System.arraycopy(form, 0, all, 2, form.length);
            return post("/input/cardSave", all).trim();
        }

        String cards() throws Exception {
            // Subject -1 lists the cards over all subjects, as the tests read it.
            return post("/card/list", "subjects", "-1");
        }

        /** Polls the sync status, as the page does, until done holds (60 s at most); answers that status. */
        String syncUntil(Check done) throws Exception {
            String status = "";
            // The sleep sits in the loop's update step, so the first poll runs at once and later
            // ones follow every 250 ms until 60 s have passed.
            for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(250)) {
                status = get("/sync/sync");
                if (done.test(status)) {
                    return status;
                }
            }
            // fail throws, so the return after it only satisfies the compiler.
            fail("sync did not get there; last status: " + status);
            return status;
        }
    }

    /**
     * Unlike java.util.function.Predicate, this may throw checked exceptions, so conditions can
     * make HTTP requests such as cards() inside a lambda.
     */
    interface Check {
        boolean test(String status) throws Exception;
    }

    private static String newAccount() {
        // Each account gets a random suffix and the password "secret" on the sign-on server, which
        // keeps tests apart.
        String user = "cloud" + UUID.randomUUID().toString().substring(0, 8);
        signOn.addAccount(user, "secret");
        return user;
    }

    @Test
    public void cardMadeOnOneProgramArrivesOnTheOther() throws Exception {
        String account = newAccount();
        // The sync server's record counts are keyed by this id, not by the account name.
        String dnsId = SignOnStub.dnsId(account);
        Desktop a = new Desktop(base);
        assertTrue(a.saveCard("question", "house", "answer", "Haus", "phase", "0").matches("\\d+"));
        assertEquals("ok", a.cloudLogin(account, "secret"));
        assertTrue(a.post("/sync/init", "init", "merge").startsWith("ok\ntrue\n"));
        // Waits until the card saved before sign-in is on the server as one Card and one
        // CardStatus record.
        a.syncUntil(status -> sync.count(dnsId, "Card") == 1 && sync.count(dnsId, "CardStatus") == 1);

        // the second program downloads all in chunks
        sync.setChunkSize(2);
        // Only the server addresses are handed to the second program; its data directory and port
        // are its own.
        second = new SecondProgram("-Dsso.url=" + System.getProperty("sso.url"), "-Dsync.url=" + System.getProperty("sync.url"));
        Desktop b = new Desktop(second.root);
        // The second program's fresh user has no cards, hence "ok-empty-db".
        assertEquals("ok-empty-db", b.cloudLogin(account, "secret"));
        assertTrue(b.post("/sync/init", "init", "download").startsWith("ok\ntrue\n"));
        b.syncUntil(status -> b.cards().contains("Haus"));
        // Reset at once so the later tests are not downloaded in chunks of 2.
        sync.setChunkSize(100);
        assertEquals("true\n" + account + "\n\ntrue\ntrue\ntrue", b.get("/setting/user/syncSetting").trim());

        // a new card, a change and a delete on the first program follow on the second (both poll)
        String tree = a.saveCard("question", "tree", "answer", "Baum", "phase", "0");
        // The call to a inside the condition is there to make a sync, which sends a's change up,
        // while b's poll brings it down; the non-empty check only folds that call into the
        // condition.
        b.syncUntil(status -> !a.get("/sync/sync").isEmpty() && b.cards().contains("Baum"));
        assertEquals(tree, a.saveCard("id", tree, "question", "tree", "answer", "der Baum"));
        b.syncUntil(status -> !a.get("/sync/sync").isEmpty() && b.cards().contains("der Baum"));
        a.post("/card/delete", "sequence", tree);
        b.syncUntil(status -> !a.get("/sync/sync").isEmpty() && !b.cards().contains("Baum"));
        assertTrue(b.cards().contains("Haus"));
        // After the delete only the first card is left on the sync server.
        assertEquals(1, sync.count(dnsId, "Card"));
    }

    @Test
    public void signInFailures() throws Exception {
        Desktop a = new Desktop(base);
        assertEquals("not-ok", a.cloudLogin(newAccount(), "wrong"));
        String signOnUrl = System.getProperty("sso.url");
        // The socket binds a free loopback port and is closed at once, so the port refuses
        // connections and sign-in answers "no-internet".
        try (ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            System.setProperty("sso.url", "http://127.0.0.1:" + closed.getLocalPort());
        }
        try {
            assertEquals("no-internet", a.cloudLogin(newAccount(), "secret"));
        } finally {
            // Restored in finally so the other tests reach the running sign-on server again.
            System.setProperty("sso.url", signOnUrl);
        }
    }

    @Test
    public void migrateFinishPutsMessageOnBroker() throws Exception {
        String account = newAccount();
        Desktop a = new Desktop(base);
        // A new user without cards gets "ok-empty-db".
        assertEquals("ok-empty-db", a.cloudLogin(account, "secret"));
        assertEquals("ok", a.post("/sync/migratePxpInit"));
        assertEquals("ok", a.post("/sync/migratePxpFinish", "done", "true", "email", "anna@mail.example"));

        Connection connection = new ActiveMQConnectionFactory(System.getProperty("jms.broker.url")).createConnection();
        try {
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer consumer = session.createConsumer(session.createQueue("PXP.MIGRATE.PROD"));
            // receive waits up to 10 s and gives null when no message arrives, in which case
            // getText fails the test.
            TextMessage message = (TextMessage) consumer.receive(10000);
            // Compared as one exact string, so field order and spacing count; the body holds the
            // email, the account's id on the sign-on server and the user name.
            assertEquals("{\"email\":\"anna@mail.example\", \"userDnsId\":\"" + SignOnStub.dnsId(account) + "\", \"userName\":\""
                    + account + "\"}", message.getText());
        } finally {
            // Closed in finally, so a failed assertion still releases the connection.
            connection.close();
        }
    }

    @Test
    public void uploadThenSignInAgainAfter401AndTooOldClient() throws Exception {
        String account = newAccount();
        String dnsId = SignOnStub.dnsId(account);
        Desktop a = new Desktop(base);
        a.saveCard("question", "cat", "answer", "Katze", "phase", "0");
        assertEquals("ok", a.cloudLogin(account, "secret"));
        // upload: the cloud's data is replaced by this program's
        assertEquals("ok\ntrue\ntrue", a.post("/sync/init", "init", "upload"));
        a.syncUntil(status -> sync.count(dnsId, "Card") == 1);

        // the server's session ends: the next request is refused (401), the program signs in again and goes on
        int logins = signOn.getLogins();
        signOn.expireSessions();
        a.saveCard("question", "dog", "answer", "Hund", "phase", "0");
        a.syncUntil(status -> sync.count(dnsId, "Card") == 2);
        assertTrue(signOn.getLogins() > logins);

        // a client version the server no longer takes: the status says so, with the running version
        sync.setMinClientVersion(2.0);
        try {
            a.saveCard("question", "bird", "answer", "Vogel", "phase", "0");
            String status = a.syncUntil(s -> s.startsWith("errorVersion\n"));
            // The third status line carries the running version.
            assertTrue(status, status.split("\n")[2].contains(ApplicationProperties.getInstance().getVersion()));
            // The bird card is held back while the version is refused; after the restore the next
            // poll uploads it, making 3.
            assertEquals(2, sync.count(dnsId, "Card"));
        } finally {
            sync.setMinClientVersion(1.0);
        }
        a.syncUntil(status -> sync.count(dnsId, "Card") == 3);

        // with no status poll to start another sync, a new card waits in the queue and goes up when the user logs out
        Thread.sleep(2000);
        a.saveCard("question", "lamp", "answer", "Lampe", "phase", "0");
        assertEquals(3, sync.count(dnsId, "Card"));
        a.get("/user/logout");
        assertEquals(4, sync.count(dnsId, "Card"));
    }
}
