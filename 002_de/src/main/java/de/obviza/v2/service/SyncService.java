package de.obviza.v2.service;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import de.obviza.application.gui.loadingprogress.LoadingProgress;
import de.obviza.sync.domain.CardStatus;
import de.obviza.sync.domain.CardToTagRef;
import de.obviza.sync.domain.ChunkInfo;
import de.obviza.sync.domain.CleanAllContent;
import de.obviza.sync.domain.Content;
import de.obviza.sync.domain.ResubmitData;
import de.obviza.sync.domain.ServerInfo;
import de.obviza.sync.serialization.Command;
import de.obviza.sync.serialization.CommandDTO;
import de.obviza.sync.serialization.JsonSerializer;
import de.obviza.sync.serialization.OperationType;
import de.obviza.v2.config.ApplicationProperties;
import de.obviza.v2.model.ContentProvider;
import de.obviza.v2.model.Phase;
import de.obviza.v2.model.QuerySet;
import de.obviza.v2.model.card.BaseCard;
import de.obviza.v2.model.card.Card;
import de.obviza.v2.model.card.CardMediaBean;
import de.obviza.v2.model.card.CardMediaContainer;
import de.obviza.v2.model.card.CardText;
import de.obviza.v2.model.card.Subject;
import de.obviza.v2.model.card.Tag;
import de.obviza.v2.model.media.AudioContainer;
import de.obviza.v2.model.media.ImageContainer;
import de.obviza.v2.model.media.ImageContainerFactory;
import de.obviza.v2.model.media.VideoContainer;
import de.obviza.v2.model.user.UserSetting;
import de.obviza.v2.persistence.dao.BaseGenericDao;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.persistence.dao.DataAccessException;
import de.obviza.v2.persistence.dao.TagDaoImpl;
import de.obviza.v2.sync.ObjectType;
import de.obviza.v2.sync.SyncQueueItem;
import de.obviza.v2.sync.validation.SyncValidationUtil;
import de.obviza.v2.util.CustomHttpClient;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All queue SQL runs through the executeQuery and update helpers inherited from BaseGenericDao, on
 * the database context of the card DAO passed to the constructor.
 */
public class SyncService extends BaseGenericDao {

	private static final Logger LOG = LoggerFactory.getLogger(SyncService.class);
	private static final String SYNC_HOST = "sync1.service.example";
	private static final int SYNC_PORT = 443;

	// Session ID is after successful josso login
	private String jossoSessionId;
	/**
	 * Remote user id, taken from the login page or the stored settings; it is compared with each
	 * remote card's owner id to tell the user's own cards from content owned by others.
	 */
	private String userDnsId;
	private String userFirstname;
	/**
	 * UUID for this installation, sent as the clientId header on every sync request; the
	 * constructor creates and stores one when the settings hold none.
	 */
	private String syncClientId;

	/**
	 * Local user id; it is appended to the queue table name, so every queue query reads and writes
	 * only sync_queue_<userId>.
	 */
	private Integer userId;
	private CardDaoImpl cardDao;
	private PracticeLogService practiceLogService;
	private boolean syncEnabled;
	/**
	 * True while runSync is running; stopSync clears it, and so does runSync's finally block, but
	 * only on the thread that still owns the pass.
	 */
	private boolean working;
	private String reasonPhrase;
	/**
	 * HTTP status of the last request, or an internal code: 1000 after an IOException, 1001 when
	 * runSync fails outside closing, 1002 when any other exception ends a non-GET request. A 401
	 * makes requestWithRetry log in again and repeat the request once.
	 */
	private int lastErrorResponseCode;
	/**
	 * error_code read from the JSON body of a non-200 reply, else 0; requestWithRetry treats 1008
	 * by resetting the initial-sync flags so the full download starts over.
	 */
	private int lastErrorCode;
	/**
	 * Names of data groups touched while remote content is applied ("card", "subject", "tag",
	 * "phase", "cardtotag", "resubmit"), exposed through getChangedDaos; each initial or
	 * background download starts with a new empty set.
	 */
	private Set<String> changedDaos;
	/**
	 * Set by markChangedDaosDirty; the next loop step of any apply pass empties changedDaos and
	 * resets the flag, so a caller can consume the set while a download is still running.
	 */
	private boolean changedDaosDirty;
	private SyncContentGetThread contentGetThread;
	private SyncThread syncThread;
	/**
	 * True from the start of any GET request until its reply has been applied, or until sync
	 * stops; isSyncInProgress reports busy while it is set.
	 */
	private boolean receivingData;
	/**
	 * Estimated number of remote commands still to apply. getSyncQueueItemsCount adds it to the
	 * local queue size; requestSyncData sets it from the command count or the chunk arithmetic and
	 * zeroes it once a reply is applied.
	 */
	private int pendingRemoteCount;

	// Set when the sync role was granted at the last login.
	private boolean syncRoleAdded;

	// Set when the sync role was revoked at the last login.
	private boolean syncRoleRemoved;

	// Indicates that main app is closing and all remaining items should be synced if possible.
	private boolean closing;

	/**
	 * Epoch millis of the last reply that held more than one command. 1 means only small replies
	 * have arrived, 0 means none has. isSyncInProgress reports busy for 90 seconds after a real
	 * timestamp.
	 */
	private long lastContentRequestTime;
	/**
	 * Reset at the start of each applied reply. Subject upserts and new tags set these flags, and
	 * requestSyncData then deletes hidden subjects or tags for users without the sync role.
	 */
	private boolean subjectsChanged;
	private boolean tagsChanged;
	/**
	 * Tick counter read and advanced by shouldRunSync; reset to 1 at construction and after each
	 * login attempt that reaches the server.
	 */
	private long syncCounter;

	/**
	 * cdb ids of cards already uploaded by sendInitialBatch during this session; a later unsynced
	 * card carrying one of these ids has its cdb id cleared locally instead of sending it again.
	 */
	private Set<Integer> pendingCdbIds;

	/**
	 * Set from the p6o.p6o2 flag on the login page and read through isP6o2Enabled.
	 */
	private boolean p6o2Enabled;

	/**
	 * Used to store login state.
	 */
	public static enum LoginResult {
		/**
		 * Each constant overrides toString with a short lowercase text for its login outcome.
		 */
		OK {
			@Override
			public String toString() {
				return "ok";
			}
		},
		ERROR {
			@Override
			public String toString() {
				return "not-ok";
			}
		},
		NO_INTERNET {
			@Override
			public String toString() {
				return "no-internet";
			}
		},
		OK_EMPTY_DB {
			@Override
			public String toString() {
				return "ok-empty-db";
			}
		}
	}

	private static int MAX_PUT_ITEMS_LIMIT = 256;
	/**
	 * Number of queue items per upload batch. Each failed non-GET request halves it (never below
	 * 1) and each 200 reply doubles it while it is below 256. Starting from 256 it only takes
	 * powers of two: failures give 128, 64 and so on down to 1, and successes climb back 1, 2, 4,
	 * up to 256.
	 */
	private int maxPutItems = MAX_PUT_ITEMS_LIMIT;

	/**
	 * Gson target for the JSON error body of a failed request. Gson binds fields by name, so the
	 * underscore names match the JSON keys. executeHttpRequest reads only error_code.
	 */
	class ErrorData {

		private String error_class;
		private String error_details;
		private String error_stack_trace;
		private int error_code;

		public String getError_class() {
			return error_class;
		}

		public void setError_class(String error_class) {
			this.error_class = error_class;
		}

		public String getError_details() {
			return error_details;
		}

		public void setError_details(String error_details) {
			this.error_details = error_details;
		}

		public String getError_stack_trace() {
			return error_stack_trace;
		}

		public void setError_stack_trace(String error_stack_trace) {
			this.error_stack_trace = error_stack_trace;
		}

		public int getError_code() {
			return error_code;
		}

		public void setError_code(int error_code) {
			this.error_code = error_code;
		}

	}

	/**
	 * Binds the service to the card DAO's user and database context. Sync starts enabled only if
	 * the user has a last sync date, which ignores the setting's own sync flag. A client id is
	 * created and saved when the settings lack one.
	 */
	public SyncService(CardDaoImpl cardDaoImpl) {
		super(cardDaoImpl.getDatabaseContext());
		this.userId = cardDaoImpl.getUser().getId();
		this.cardDao = cardDaoImpl;

		this.practiceLogService = new PracticeLogService(cardDaoImpl);

		UserSetting userSetting = cardDaoImpl.getUser().getSetting();
		this.setSyncEnabled(userSetting);
		this.working = false;
		this.syncRoleAdded = false;
		this.closing = false;
		this.changedDaosDirty = false;
		this.lastContentRequestTime = 0;
		this.pendingCdbIds = new HashSet<Integer>();
		this.syncClientId = userSetting.getSyncClientId();
		if (this.syncClientId == null || this.syncClientId.length() == 0) {
			this.assignSyncClientId(userSetting);
		}
		this.resetSyncCounter();
	}

	/**
	 * Replaces the client id with a fresh random UUID and writes it to the user's settings row at
	 * once.
	 */
	public void assignSyncClientId(UserSetting setting) {
		this.syncClientId = generateClientId();
		setting.setSyncClientId(this.syncClientId);
		this.cardDao.getDatabaseContext().getUserSettingDao().update(setting);
	}

	/**
	 * Enables sync when a last sync date exists, and takes the stored remote user id from the same
	 * settings.
	 */
	public void setSyncEnabled(UserSetting setting) {
		this.syncEnabled = setting.getLastSyncDate() != null;
		this.userDnsId = setting.getUserDnsId();
	}

	public void setSyncEnabled(boolean syncEnabled) {
		this.syncEnabled = syncEnabled;
	}

	public boolean isSyncEnabled() {
		return this.syncEnabled;
	}

	public String getJossoSessionId() {
		return this.jossoSessionId;
	}

	public String getUserDnsId() {
		return this.userDnsId;
	}

	public String getUserFirstname() {
		return this.userFirstname;
	}

	public boolean isWorking() {
		return this.working;
	}

	public Set<String> getChangedDaos() {
		return this.changedDaos;
	}

	public int getLastErrorResponseCode() {
		return this.lastErrorResponseCode;
	}

	public int getLastErrorCode() {
		return this.lastErrorCode;
	}

	public void markChangedDaosDirty() {
		changedDaosDirty = true;
	}

	public boolean isSyncRoleAdded() {
		return this.syncRoleAdded;
	}

	public void setSyncRoleAdded(boolean syncRoleAdded) {
		this.syncRoleAdded = syncRoleAdded;
	}

	public boolean isSyncRoleRemoved() {
		return this.syncRoleRemoved;
	}

	public void setSyncRoleRemoved(boolean syncRoleRemoved) {
		this.syncRoleRemoved = syncRoleRemoved;
	}

	/**
	 * Checks only that a session id is held; loginWithSso clears it at the start of every attempt,
	 * and stopSync clears it as well.
	 */
	public boolean isSsoLoggedIn() {
		return this.jossoSessionId != null;
	}

	public boolean isReceivingData() {
		return this.receivingData;
	}

	public void resetSyncCounter() {
		this.syncCounter = 1;
	}

	public boolean isP6o2Enabled() {
		return p6o2Enabled;
	}

	/**
	 * Each call advances the counter. With sync or migration on, it returns true when the old
	 * value is a multiple of 4, so after a reset the 4th, 8th and 12th calls fire. Otherwise it
	 * fires when the old value is a multiple of 100 or the new value is 5: after a reset the 4th
	 * call fires (4 becomes 5), then the calls that see 100, 200 and so on.
	 */
	public boolean shouldRunSync(UserSetting userSetting) {
		if (userSetting.isSyncEnabled() || userSetting.isMigratePxp()) {
			return (this.syncCounter++ % 4) == 0;
		} else {
			return this.syncCounter++ % 100 == 0 || this.syncCounter == 5;
		}
	}

	/**
	 * Logs in only when the stored settings mark the last SSO authentication as successful;
	 * otherwise it returns ERROR without touching the network.
	 */
	public LoginResult loginWithSavedCredentials(UserSetting userSetting) {
		if (userSetting.isSsoAuthOk()) {
			return loginWithSso(userSetting.getSsoUsername(), userSetting.getSsoPassword(), userSetting);
		}
		return LoginResult.ERROR;
	}

	/**
	 * Posts the credentials as a UTF-8 form to the SSO host (the sso.url system property or its
	 * default) and parses the HTML reply. A 403, or a redirect to the on-error URL, gives ERROR.
	 * Any exception, network failure included, gives NO_INTERNET. When the page holds both a
	 * session id and a user id, the result is OK and the role flags on the page update the
	 * settings.
	 */
	public LoginResult loginWithSso(String jossoUsername, String jossoPassword, UserSetting userSetting) {
		try {
			// Cleared first so that a failed or aborted attempt leaves the service logged out.
			this.jossoSessionId = null;
			LoginResult result = LoginResult.ERROR;

			String jossoOnError = "http://error.service.example/";
			HttpHost host = HttpHost.create(System.getProperty("sso.url", "https://www.service.example:443"));
			String requestPath = "/login/signon/usernamePasswordLogin.do";
			HttpPost request = new HttpPost(requestPath);

			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("josso_cmd", "login"));
			postParams.add(new BasicNameValuePair("josso_username", jossoUsername));
			postParams.add(new BasicNameValuePair("josso_password", jossoPassword));
			postParams.add(new BasicNameValuePair("josso_on_error", jossoOnError));

			request.setEntity(new UrlEncodedFormEntity(postParams, Consts.UTF_8));

			HttpParams clientParams = new BasicHttpParams();
			HttpClient httpclient = new CustomHttpClient(clientParams);
			String responseString = "";
			try {
				HttpResponse response = httpclient.execute(host, request);

				// Returns before the settings are read or saved, so a 403 leaves the stored sync
				// flags unchanged.
				if (response.getStatusLine().getStatusCode() == 403) {
					return LoginResult.ERROR;
				}

				Header[] headers = response.getAllHeaders();
				for (Header header : headers) {
					String name = header.getName();
					String value = header.getValue();
					// A Location header that starts with the on-error URL sent in the form counts
					// as a failed login; result is still ERROR at this point.
					if (name != null && value != null && name.equals("Location")) {
						if (value.indexOf(jossoOnError) == 0) {
							return result;
						}
					}
				}

				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream instream = entity.getContent();
					try {
						BufferedReader reader = new BufferedReader(new InputStreamReader(instream, "UTF-8"));
						String line;
						while ((line = reader.readLine()) != null) {
							// readLine drops line terminators, so each line is rejoined with '\n'
							// before the page is searched for its markers.
							responseString += line + '\n';
						}
						reader.close();
					} finally {
						try {
							instream.close();
						} catch (Exception e) { /* ignore */
						}
					}
				}
			} finally {
				try {
					// Each login builds its own CustomHttpClient, so its connection manager is
					// shut down after the single request, on success and on failure.
					httpclient.getConnectionManager().shutdown();
				} catch (Exception e) { /* ignore */
				}
			}

			// A null from extractHtmlValue means the heading was not on the page; the login counts
			// as successful only if both the session id and the user id were found.
			this.jossoSessionId = extractHtmlValue(responseString, "JOSSO Session:");
			this.userDnsId = extractHtmlValue(responseString, "user.dns.id");
			this.userFirstname = extractHtmlValue(responseString, "user.firstname");

			if (this.jossoSessionId != null && this.userDnsId != null) {
				result = LoginResult.OK;

				// Every successful login turns on the import of remote content, whether or not the
				// user holds the sync role.
				userSetting.setSyncImportOnly(true);

				boolean hasSyncRole = hasHtmlFlag(responseString, "sync");
				this.p6o2Enabled = hasHtmlFlag(responseString, "p6o.p6o2");
				userSetting.setSyncLogsEnabled(hasHtmlFlag(responseString, "sync.logs"));

				// Sync roles changed during login.
				this.syncRoleAdded = hasSyncRole && !userSetting.isSyncEnabled() && userSetting.isSsoAuthOk();
				this.syncRoleRemoved = !hasSyncRole && userSetting.isSyncEnabled() && userSetting.isSsoAuthOk();
				// Overwritten only after both role-change flags have compared the new role with
				// the previous setting. The flags are set only for users whose earlier SSO login
				// succeeded: for example, sync was off before and the role is now present, so
				// syncRoleAdded becomes true.
				userSetting.setSyncEnabled(hasSyncRole);
			} else {
				userSetting.setSyncImportOnly(false);
				userSetting.setSyncEnabled(false);
				userSetting.setSyncLogsEnabled(false);
			}

			// Saved whenever the page was read, so a reply without a session id turns sync, import
			// and logs off in the stored settings.
			cardDao.getDatabaseContext().getUserSettingDao().update(userSetting);
			resetSyncCounter();

			return result;
		} catch (Exception e) {
			LOG.error("Sso login error.", e);
			return LoginResult.NO_INTERNET;
		}
	}

	/**
	 * Reads a value laid out as <h4>key</h4>value…</li>. start + key.length() + 9 skips the whole
	 * prefix, since "<h4>" is 4 characters and "</h4>" is 5. For key "user.firstname" found at
	 * index 100, the value starts at 100 + 14 + 9 = 123 and runs up to the next </li>. Returns
	 * null when the heading is missing or no </li> follows it.
	 */
	private String extractHtmlValue(String html, String key) {
		String result = null;
		String prefix = "<h4>" + key + "</h4>";
		int start = html.indexOf(prefix);
		if (start >= 0) {
			int end = html.indexOf("</li>", start);
			if (end > 0) {
				result = html.substring(start + key.length() + 9, end);
			}
		}
		return result;
	}

	/**
	 * A flag is present when some list item ends exactly in "</h4>key</li>", so the key "sync"
	 * does not match an item holding "sync.logs".
	 */
	private boolean hasHtmlFlag(String html, String key) {
		return (html.indexOf("</h4>" + key + "</li>") >= 0);
	}

	/**
	 * Random UUID string, used both as the client id and as the name of the temporary practice-log
	 * archive.
	 */
	public static String generateClientId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Reports a fixed version 1 and, below, no version table of its own.
	 */
	@Override
	public int getVersion() {
		return 1;
	}

	@Override
	protected int upgradeDatabase() {
		return getVersion();
	}

	@Override
	protected String getVersionTable() {
		return null;
	}

	/**
	 * Copies one sync_queue row onto the given item, converting the stored integer codes through
	 * ObjectType.fromCode and OperationType.forValue. JDBC getInt returns 0 for SQL NULL, so a row
	 * without object2_id reads back with object2Id 0, not null.
	 */
	private SyncQueueItem fillQueueItem(ResultSet rs, SyncQueueItem syncQueueItem) throws SQLException {
		syncQueueItem.setObjectId(rs.getInt("object_id"));
		syncQueueItem.setObject2Id(rs.getInt("object2_id"));
		syncQueueItem.setUuid(rs.getString("uuid"));
		syncQueueItem.setUuid2(rs.getString("uuid2"));
		syncQueueItem.setObjectType(ObjectType.fromCode(rs.getInt("object_type")));
		syncQueueItem.setOperationType(OperationType.forValue(rs.getInt("operation_type")));
		syncQueueItem.setDate(rs.getTimestamp("date"));
		return syncQueueItem;
	}

	/*
	 * Sync queue
	 */

	public SyncQueueItem findQueueItem(Integer objectId, Integer object2Id, ObjectType objectType) {
		// When no row matches, the returned item carries only its type, and the null objectId is
		// what tells upsertQueueItem to insert. Only the first matching row is read.
		SyncQueueItem item = new SyncQueueItem();
		ResultSet rs = executeQuery("SELECT * FROM sync_queue_" + userId + " WHERE object_type = "
				+ objectType + " AND object_id =" + objectId
				+ (object2Id != null ? " AND object2_id = " + object2Id : ""));
		try {
			if (rs.next()) {
				fillQueueItem(rs, item);
			} else {
				item.setObjectType(objectType);
			}
			rs.close();
		} catch (Exception ex) {
			LOG.error("Error select syncQueueItem.", ex);
		}

		return item;
	}

	/**
	 * Drops every pending change of this user at once.
	 */
	public void truncateQueue() {
		update("TRUNCATE TABLE sync_queue_" + userId, (Object[]) null);
	}

	public void upsertQueueItem(Integer objectId, Integer object2Id, String uuid, String uuid2,
			ObjectType objectType, OperationType operationType) {
		// A later change to the same object, type and link partner reuses the existing row: its
		// operation and date are overwritten, so an update followed by a delete leaves only the
		// DELETE queued. uuid and uuid2 come from the arguments only on insert; an update writes
		// back the values already stored.
		SyncQueueItem item = findQueueItem(objectId, object2Id, objectType);

		boolean insert = false;
		if (item.getObjectId() == null) {
			insert = true;
			item.setObjectId(objectId);
			item.setObject2Id(object2Id);
			item.setUuid(uuid);
			item.setUuid2(uuid2);
		}

		item.setOperationType(operationType);
		// The date decides the push order, because listQueueItems2 returns rows oldest first.
		item.setDate(new Timestamp(new Date().getTime()));

		String query;
		Object[] objectSet;
		if (insert) {
			query = "INSERT INTO sync_queue_" + userId + " (operation_type, date, object_id, object2_id, uuid, object_type, uuid2) VALUES ("
					+ operationType + ", ?, ?, ?, ?, " + objectType + ", ?)";

			objectSet = new Object[]{item.getDate(), item.getObjectId(), item.getObject2Id(),
					item.getUuid(), item.getUuid2()};
		} else {
			// The update matches on object_id and type, plus object2_id when one is given: the
			// same keys findQueueItem used to find the row.
			query = "UPDATE sync_queue_" + userId + " SET operation_type = " + operationType + ", date = ?, " +
					" uuid = ?, uuid2 = ? WHERE object_id = ? AND object_type = " + objectType;

			if (object2Id != null) {
				query += " AND object2_id = ?";

				objectSet = new Object[]{item.getDate(), item.getUuid(), item.getUuid2(),
						item.getObjectId(), item.getObject2Id()};
			} else {
				objectSet = new Object[]{item.getDate(), item.getUuid(), item.getUuid2(),
						item.getObjectId()};
			}
		}

		this.update(query, objectSet);
	}

	/*
	 * Triggers
	 */

	public void onCardChanged(BaseCard card) {
		// Every trigger here does nothing while syncEnabled is false. Cards changed in that state
		// and still lacking a uuid are picked up later by uploadLocalChanges.
		if (this.syncEnabled) {
			this.upsertQueueItem(card.getId(), null, card.getUuid(), null,
					ObjectType.CARD, OperationType.UPDATE_CREATE);
		}
	}

	public void onCardStateChanged(BaseCard card) {
		if (this.syncEnabled) {
			this.upsertQueueItem(card.getId(), null, card.getUuid(), null,
					ObjectType.CARD_STATE, OperationType.UPDATE_CREATE);
		}
	}

	/**
	 * Queues a DELETE for both the content and the state of the card, plus one unlink per tag the
	 * card object carries. No unlinks are queued when the card's tag list is null.
	 */
	public void onCardDeleted(BaseCard card) {
		if (this.syncEnabled) {
			this.upsertQueueItem(card.getId(), null, card.getUuid(), null,
					ObjectType.CARD, OperationType.DELETE);
			this.upsertQueueItem(card.getId(), null, card.getUuid(), null,
					ObjectType.CARD_STATE, OperationType.DELETE);
			this.deleteCardTagRefs(card);
		}
	}

	public void onSubjectChanged(Subject subject) {
		if (this.syncEnabled) {
			this.upsertQueueItem(subject.getId(), null, subject.getUuid(), null,
					ObjectType.SUBJECT, OperationType.UPDATE_CREATE);
		}
	}

	public void onSubjectDeleted(Subject subject) {
		if (this.syncEnabled) {
			this.upsertQueueItem(subject.getId(), null, subject.getUuid(), null,
					ObjectType.SUBJECT, OperationType.DELETE);
		}
	}

	/**
	 * Link rows use the card id as object id and the tag id as object2 id, so each card-tag pair
	 * gets a queue row of its own.
	 */
	public void onCardTagLinked(BaseCard card, Tag tag) {
		if (this.syncEnabled) {
			this.upsertQueueItem(card.getId(), tag.getId(), card.getUuid(), tag.getUuid(),
					ObjectType.CARD_TO_TAG_REF, OperationType.UPDATE_CREATE);
		}
	}

	public void onCardTagUnlinked(BaseCard card, Tag tag) {
		if (this.syncEnabled) {
			this.upsertQueueItem(card.getId(), tag.getId(), card.getUuid(), tag.getUuid(),
					ObjectType.CARD_TO_TAG_REF, OperationType.DELETE);
		}
	}

	public void deleteCardTagRefs(BaseCard card) {
		if (!this.syncEnabled || card.getTags() == null) {
			return;
		}

		for (Tag tag : card.getTags()) {
			this.onCardTagUnlinked(card, tag);
		}
	}

	/**
	 * Reads the item_tag table directly to find every card that carries the tag and queues an
	 * unlink for each. It has to run while those links still exist in the database.
	 */
	public void applyTagDelete(Tag tag) {
		if (!this.syncEnabled) {
			return;
		}

		try {
			ResultSet resultSet = executeQuery("SELECT item_id FROM item_tag WHERE tag_id = " + tag.getId());

			while (resultSet.next()) {
				this.onCardTagUnlinked(this.cardDao.getCard(resultSet.getInt("item_id")), tag);
			}

			resultSet.close();
		} catch (SQLException e) {
			LOG.error("Error deleteCardToTagRef(Tag)", e);
		}
	}

	public void onTagChanged(Tag tag) {
		if (this.syncEnabled) {
			this.upsertQueueItem(tag.getId(), null, tag.getUuid(), null,
					ObjectType.TAG, OperationType.UPDATE_CREATE);
		}
	}

	public void onTagDeleted(Tag tag) {
		if (this.syncEnabled) {
			this.upsertQueueItem(tag.getId(), null, tag.getUuid(), null,
					ObjectType.TAG, OperationType.DELETE);
		}
	}

	/**
	 * With updateCards, a state update is also queued for every card currently in that phase.
	 */
	public void onPhaseChanged(Integer phaseId, Phase phase, boolean updateCards) {
		if (this.syncEnabled) {
			this.upsertQueueItem(phaseId, null, phase.getUuid(), null,
					ObjectType.PHASE, OperationType.UPDATE_CREATE);
			if (updateCards) {
				for (Card card : this.cardDao.getCardsInPhase(phaseId)) {
					this.onCardStateChanged(card);
				}
			}
		}
	}

	/**
	 * The map keys are phase numbers and become the object id of each DELETE row.
	 */
	public void onPhasesDeleted(Map<Integer, Phase> oldPhases) {
		if (!this.syncEnabled || oldPhases == null) {
			return;
		}

		for (Map.Entry<Integer, Phase> entry : oldPhases.entrySet()) {
			Phase phase = entry.getValue();
			this.upsertQueueItem(entry.getKey(), null, phase.getUuid(), null,
					ObjectType.PHASE, OperationType.DELETE);
		}
	}

	public void onPhaseDeleted(Integer phaseNo, String uuid) {
		if (this.syncEnabled) {
			this.upsertQueueItem(phaseNo, null, uuid, null,
					ObjectType.PHASE, OperationType.DELETE);
		}
	}

	/**
	 * Writes a uuid learned from the server into the pending queue rows of that object and type;
	 * with no row, or with a null objectId, nothing changes.
	 */
	private void updateQueueUuid(Integer objectId, String uuid, ObjectType objectType) {
		Object[] objectSet = new Object[]{uuid};
		this.update("UPDATE sync_queue_" + userId + " SET uuid = ? WHERE object_type = "
				+ objectType + " AND object_id =" + objectId, objectSet);
	}

	/*
	 * Sync processing methods
	 */

	private void resolveCardConflicts(Integer cardId, List<String> conflictIds) {
		// Uploads one local card through the initial-sync endpoint with conflictIds attached, then
		// walks the server's reply. A returned card whose uuid is unknown locally, or already
		// belongs to this card, is applied. A uuid held by another local card is added to
		// conflictIds and the whole request is repeated with the longer list. If the same uuid
		// comes back again, the two local cards are merged by cdb id and the loop stops.
		CommandDTO dto = new CommandDTO();
		Card card = this.cardDao.getCard(cardId);
		// Uses the current time when the card has no content timestamp.
		Timestamp cardDate = card.getContentModifiedOn() != null
				? card.getContentModifiedOn()
				: new Timestamp(new Date().getTime());

		ObjectType.CARD.addCardUpdateCommand(dto, this.cardDao, card, cardDate, true, conflictIds);

		JsonSerializer jsonSerializer = new JsonSerializer();

		// Throws InterruptedException, undeclared, when called on a thread other than the
		// registered sync thread or the content-get thread, outside closing.
		this.checkInterrupted();

		SyncValidationUtil.validateCommands(dto, true, this.userDnsId);

		String response = requestWithRetry("initialsync/desktop", "POST",
				jsonSerializer.serialize(dto));
		// Both a failed request (null) and an empty 200 reply end the attempt without local
		// changes.
		if (response == null) {
			return;
		} else if (response.equals("")) {
			return;
		} else {
			UserSetting userSetting = this.cardDao.getUser().getSetting();
			if (!userSetting.isSsoAuthOk()) {
				return;
			}

			CommandDTO commandDTO = jsonSerializer.deserialize(response);
			List<Command<Content>> commands = commandDTO.getCommandList();

			for (Command<Content> command : commands) {
				this.checkInterrupted();
				this.clearChangedDaosIfDirty();

				Content content = command.getContent();

				if (content instanceof de.obviza.sync.domain.Card) {
					de.obviza.sync.domain.Card remoteCard = (de.obviza.sync.domain.Card) content;
					Integer existingId = this.cardDao.getCardIdByUuid(remoteCard.getId());
					// An existingId equal to cardId means the server confirmed this card's own
					// uuid.
					if (existingId == null || existingId.equals(cardId)) {
						this.processCard(remoteCard, command.getOperationType(), true);
					} else if (!conflictIds.contains(remoteCard.getId())) {
						conflictIds.add(remoteCard.getId());
						this.resolveCardConflicts(cardId, conflictIds);
						break;
					} else {
						Card existingCard = this.cardDao.getCard(existingId);

						// First merge case: this card has a cdb id and the other local card has
						// none. This card takes over the other card's phase and last query date if
						// the other card is further along, then the other card is deleted.
						if (card.getCdbId() != null && existingCard.getCdbId() == null) {
							if (card.getPhaseNo() < existingCard.getPhaseNo()) {
								card.setPhaseNo(existingCard.getPhaseNo());
								card.setLastQueryDate(existingCard.getLastQueryDate());
								card.setInsertContentIntoSyncQueue(false);
								card.setGenerateContentModifiedOn(false);
								this.cardDao.saveCardState(card, false);
							}

							this.cardDao.deleteCard(existingId, true);
							this.changedDaos.add("card");
						} else if (existingCard.getCdbId() != null && card.getCdbId() != null) {
							// Second merge case: the other card's cdb id is the negative of this
							// card's, for example -42 against 42. The uuid moves from the other
							// card to this one, the other card is saved without a uuid, this card
							// is saved with its state queued, and the remote card is applied
							// again.
							if (existingCard.getCdbId() < 0 && card.getCdbId() == existingCard.getCdbId() * -1) {
								card.setUuid(existingCard.getUuid());
								existingCard.setUuid(null);
								CardText question = this.cardDao.getQuestion(cardId);
								CardText answer = this.cardDao.getAnswer(cardId);
								this.cardDao.saveCard(existingCard, answer, question);

								card.setInsertContentIntoSyncQueue(false);
								card.setInsertStateIntoSyncQueue(true);
								card.setGenerateContentModifiedOn(false);
								card.setGenerateStateModifiedOn(true);
								this.cardDao.saveCard(card, question, answer);
								this.processCard(remoteCard, command.getOperationType(), true);
							}
						}
						// In every merge branch the rest of the reply's commands are skipped.
						break;
					}
				}
			}
		}
	}

	/**
	 * Decodes base64 media entries keyed "slot;type;…" and stores each as audio when the type is
	 * "S", otherwise as video with the third key part passed to VideoContainer. For key "2;S", the
	 * audio is stored, mediaIds[2] gets its new id and mediaTypes[2] gets "S". A slot that is not
	 * a number, or that lies outside the arrays (5 or more from processCard), ends up in slot 0
	 * with type "S", yet the container kind still follows the key's second part.
	 */
	private void storeMedia(Map<String, String> dataMap, Integer[] mediaIds, String[] mediaTypes, Base64.Decoder decoder) {
		if (dataMap != null) {
			for (Map.Entry<String, String> entry : dataMap.entrySet()) {
				String[] key = entry.getKey().split(";");
				String value = entry.getValue();
				byte[] data = null;
				// Decode failures are logged and not rethrown.
				try {
					data = decoder.decode(value);
				} catch (Exception ex) {
					LOG.error("Error decode image from base64.", ex);
				}
				int mediaId = 0;
				try {
					mediaId = Integer.parseInt(key[0]);
					mediaTypes[mediaId] = key[1];
				} catch (Exception ex) {
					mediaId = 0;
					mediaTypes[mediaId] = "S";
				}
				Integer audioId = null;
				if (key[1].equals("S")) {
					AudioContainer audioContainer = new AudioContainer(data);
					audioId = this.cardDao.addAudio(audioContainer);
					audioContainer.setId(audioId);
				} else {
					VideoContainer videoContainer = new VideoContainer(data, key[2]);
					audioId = this.cardDao.addVideo(videoContainer);
					videoContainer.setId(audioId);
				}
				mediaIds[mediaId] = audioId;
			}
		}
	}

	/**
	 * Applies one remote card to the local database. The card is found by uuid, else by the local
	 * id the server echoes back; if the uuid belongs to a different local card than that local id,
	 * conflict resolution takes over. An older remote time puts the local card back in the queue,
	 * and an equal time ends without changes. A cdb id already used by another local card keeps
	 * whichever card is in the later phase. Media, pictures, provider and flip data are applied
	 * only when fromInitialSync is false.
	 */
	private void processCard(de.obviza.sync.domain.Card remoteCard, OperationType operationType, boolean fromInitialSync) {
		Integer cardId = this.cardDao.getCardIdByUuid(remoteCard.getId());

		// The server echoes the local id this client sent. If it differs from the card that owns
		// the uuid, two local cards claim the same remote card.
		if (cardId != null && remoteCard.getLocalId() != null && !remoteCard.getLocalId().equals(cardId.toString())) {
			List<String> conflictIds = new ArrayList<String>();
			conflictIds.add(remoteCard.getId());
			this.resolveCardConflicts(Integer.valueOf(remoteCard.getLocalId()), conflictIds);
			return;
		} else if (cardId == null && remoteCard.getLocalId() != null) {
			// No card has this uuid, fall back to the local id.
			cardId = Integer.valueOf(remoteCard.getLocalId());
		}

		boolean isNew = false;
		boolean hasUuid = false;
		Card card = null;
		if (cardId != null) {
			card = this.cardDao.getCard(cardId);
		}
		// A local id that no longer exists is treated as a new insert.
		if (card == null) {
			card = new Card();
			cardId = null;
			isNew = true;
		}

		hasUuid = card.getUuid() != null;

		// Timestamps are compared only for cards that already had a uuid; a card matched by local
		// id alone is overwritten without this check.
		if (hasUuid && card.getContentModifiedOn() != null && remoteCard.getModifiedOn() != null) {
			if (remoteCard.getModifiedOn().before(card.getContentModifiedOn())) {
				this.onCardChanged(card);
				return;
			} else if (!operationType.equals(OperationType.DELETE)) {
				if (remoteCard.getModifiedOn().getTime() == card.getContentModifiedOn().getTime()) {
					return;
				}
			}
		}

		this.changedDaos.add("card");

		if (operationType.equals(OperationType.DELETE)) {
			if (cardId != null) {
				this.cardDao.deleteCard(cardId, false);
			}
			return;
		} else {
			card.setUuid(remoteCard.getId());

			if (remoteCard.getCdbid() != null) {
				boolean valid = true;

				if (card.getCdbId() == null) {
					card.setCdbId(remoteCard.getCdbid());
				} else if (card.getCdbId().intValue() != remoteCard.getCdbid().intValue()) {
					valid = false;
					LOG.error("ERROR: Cdbid changed!!!");
				}

				// Another local card has the same cdb id. If this card's phase is not after the
				// other card's, or either phase is unknown, this card is dropped and the other
				// kept; a new card is not stored and only gets a DELETE queued. Otherwise the
				// other card is deleted and this one goes on.
				if (valid) {
					Card cardByCdbId = this.cardDao.getCardByCdbId(card.getCdbId());
					if (cardByCdbId != null && !cardByCdbId.getId().equals(cardId)) {
						if (card.getPhaseNo() == null || cardByCdbId.getPhaseNo() == null
								|| !this.cardDao.isPhaseAfter(card.getPhaseNo(), cardByCdbId.getPhaseNo())) {
							if (cardId != null) {
								this.cardDao.deleteCard(cardId, true);
							} else {
								this.onCardDeleted(card);
							}
							return;
						}
						this.cardDao.deleteCard(cardByCdbId.getId(), true);
					}
				} else {
					return;
				}
			}

			// Queue rows created before the uuid was known receive it now. For a new card, getId()
			// is null and the SQL comparison matches no row.
			this.updateQueueUuid(card.getId(), card.getUuid(), ObjectType.CARD);
			this.updateQueueUuid(card.getId(), card.getUuid(), ObjectType.CARD_STATE);
			this.updateQueueUuid(card.getId(), card.getUuid(), ObjectType.CARD_TO_TAG_REF);

			CardText question = new CardText();
			question.setText(remoteCard.getQuestion());
			question.setExample(remoteCard.getQuestionExample());
			question.setTranscription(remoteCard.getQuestionTranscription());
			card.setQuestion(question);

			CardText answer = new CardText();
			answer.setText(remoteCard.getAnswer());
			answer.setExample(remoteCard.getAnswerExample());
			answer.setTranscription(remoteCard.getAnswerTranscription());
			card.setAnswer(answer);

			// The subject is looked up by uuid through getSubjectByUuid, then through
			// loadSubjectByUuid; a subject found the second way is made visible when it has a
			// name.
			Subject subject = this.cardDao.getSubjectByUuid(remoteCard.getSubjectId());
			if (subject == null) {
				subject = this.cardDao.loadSubjectByUuid(remoteCard.getSubjectId());
				if (subject != null && subject.getName() != null) {
					this.cardDao.setSubjectVisible(subject);
					this.changedDaos.add("subject");
				}
			}
			Integer subjectId = null;
			// Cards whose subject cannot be resolved all go to one subject named "???", created on
			// first need with the remote subject's uuid.
			if (subject == null) {
				Subject unknownSubject = this.cardDao.getSubjectByName("???");
				if (unknownSubject == null) {
					unknownSubject = new Subject();
					unknownSubject.setName("???");
					unknownSubject.setUuid(remoteCard.getSubjectId());
					subjectId = this.cardDao.addSubject(unknownSubject, false, true, true);
				} else {
					subjectId = unknownSubject.getId();
				}
			} else {
				subjectId = subject.getId();
			}
			card.setSubjectId(subjectId);

			if (!fromInitialSync) {
				Base64.Decoder decoder = Base64.getMimeDecoder();
				// Five media slots per side; storeMedia fills them by slot number.
				String[] questionMediaTypes = new String[5];
				Integer[] questionAudioIds = new Integer[5];
				this.storeMedia(remoteCard.getQuestionMedia(), questionAudioIds, questionMediaTypes, decoder);

				String[] answerMediaTypes = new String[5];
				Integer[] answerAudioIds = new Integer[5];
				this.storeMedia(remoteCard.getAnswerMedia(), answerAudioIds, answerMediaTypes, decoder);

				card.setMedia(new CardMediaContainer(questionMediaTypes, questionAudioIds, answerMediaTypes, answerAudioIds));

				List<Integer> imageIds = new ArrayList<Integer>();
				if (remoteCard.getPictures() != null && remoteCard.getPictures().size() > 0) {
					// The highest picture id among the keys is found first and passed to every
					// addImage call.
					int maxPictureId = 0;
					for (Map.Entry<String, String> entry : remoteCard.getPictures().entrySet()) {
						int imageId = CardService.parsePictureId(entry.getKey());
						if (imageId > maxPictureId) {
							maxPictureId = imageId;
						}
					}

					for (Map.Entry<String, String> entry : remoteCard.getPictures().entrySet()) {
						String key = entry.getKey();
						String value = entry.getValue();
						byte[] data = null;
						try {
							data = decoder.decode(value);
						} catch (Exception ex) {
							LOG.error("Error decode image from base64.", ex);
						}
						if (data != null) {
							String extension = FilenameUtils.getExtension(key);
							// Keys without a file extension are handed to the image container as
							// jpg.
							if ("".equals(extension)) {
								extension = "jpg";
							}
							try {
								ImageContainer img = ImageContainerFactory.createContainer(
										ImageIO.read(new ByteArrayInputStream(data)), extension);
								Integer imageId = cardDao.addImage(img, maxPictureId);
								img.setId(imageId);

								// Both texts are passed to replaceImageReference with the remote
								// key and the new local image id.
								CardService.replaceImageReference(question, key, imageId);
								CardService.replaceImageReference(answer, key, imageId);

								imageIds.add(imageId);
							} catch (Exception ex) {
								LOG.error("Error add image to card in processCard.", ex);
							}
						}
					}
				}
				card.setImageIds(imageIds);
				// A missing swappable value defaults to true and a missing swapped value to false.
				card.setSwappable(remoteCard.getSwappable() == null ? true : remoteCard.getSwappable());
				Boolean flipped = remoteCard.getSwapped();
				card.setFlipped(flipped == null ? false : flipped);

				// The flipped partner is linked only if it already exists locally;
				// applyFlippedCard links it again after all cards of the reply have been stored.
				Card otherCard = null;
				if (remoteCard.getOtherCardId() != null) {
					Integer otherCardId = this.cardDao.getCardIdByUuid(remoteCard.getOtherCardId());
					if (otherCardId != null) {
						otherCard = this.cardDao.getCard(otherCardId);
					}
				}
				card.setFlippedCard(otherCard);

				card.setCreationDate(remoteCard.getCreationDate() != null
						? new Timestamp(remoteCard.getCreationDate().getTime())
						: null);

				// A card owned by someone else is tied to a content provider keyed by the owner
				// id, which is created on first sight. The user's own cards that still carry a
				// provider lose it and are queued as changed.
				if (!remoteCard.getOwnerId().equals(this.userDnsId)) {
					ContentProvider contentProvider = new ContentProvider(remoteCard.getOwnerId());
					CardService cardService = new CardService(getDatabaseContext().getDataSource());
					if (!cardService.loadProviderId(contentProvider)) {
						cardService.saveProvider(contentProvider);
					}
					card.setProviderId(contentProvider.getId());
					card.setProvider(contentProvider.getKey());
				} else if (card.getProvider() != null || card.getProviderId() != null) {
					card.setProviderId(null);
					card.setProvider(null);
					this.onCardChanged(card);
				}

				card.setContentModifiedOn(remoteCard.getModifiedOn() != null
						? new Timestamp(remoteCard.getModifiedOn().getTime())
						: null);
				// Defaults for a card without local state: phase 0 and an empty tag list.
				if (card.getPhaseNo() == null) {
					card.setPhaseNo(0);
				}
				if (card.getTags() == null) {
					card.setTags(Collections.<Tag>emptyList());
				}
			}

			card.setInsertContentIntoSyncQueue(false);
			card.setInsertStateIntoSyncQueue(false);
			card.setGenerateContentModifiedOn(false);
			card.setGenerateStateModifiedOn(false);

			// Repeats the provider cleanup for the initial-sync path, where the block above is
			// skipped.
			if (StringUtils.isNotBlank(card.getProvider()) && card.getProviderId() != null && remoteCard.getOwnerId().equals(this.userDnsId)) {
				card.setProviderId(null);
				card.setProvider(null);
				this.onCardChanged(card);
			}

			// A card created in this call is inserted; an existing one is saved together with its
			// current image, audio and video ids.
			if (isNew) {
				this.cardDao.addCard(card);
			} else {
				CardMediaBean media = new CardMediaBean(card.getImageIds(), card.getAudioIds(), card.getVideoIds());
				this.cardDao.saveCard(card, question, answer, media, true);
			}
		}
	}

	/**
	 * Second pass for cards that have a flip partner. It runs after every card of a reply has been
	 * stored, so a partner sent later in the same reply can be found. The partner is looked up by
	 * uuid, then by reading otherCardId as a numeric local id; only the card state is saved.
	 */
	private void applyFlippedCard(de.obviza.sync.domain.Card remoteCard, OperationType operationType) {
		Integer cardId = this.cardDao.getCardIdByUuid(remoteCard.getId());
		if (cardId == null && remoteCard.getLocalId() != null) {
			cardId = Integer.valueOf(remoteCard.getLocalId());
		}
		if (cardId != null && !operationType.equals(OperationType.DELETE)) {
			Card card = this.cardDao.getCard(cardId);
			if (card != null) {
				Card otherCard = null;
				if (remoteCard.getOtherCardId() != null) {
					Integer otherCardId = this.cardDao.getCardIdByUuid(remoteCard.getOtherCardId());
					if (otherCardId != null) {
						otherCard = this.cardDao.getCard(otherCardId);
					}
					if (otherCard == null) {
						try {
							otherCard = this.cardDao.getCard(Integer.parseInt(remoteCard.getOtherCardId()));
						} catch (Exception ex) {
							// Ignore
						}
					}
				}
				card.setFlippedCard(otherCard);

				card.setInsertContentIntoSyncQueue(false);
				card.setInsertStateIntoSyncQueue(false);
				card.setGenerateContentModifiedOn(false);
				card.setGenerateStateModifiedOn(false);
				this.cardDao.saveCardState(card, false);
			}
		}
	}

	/**
	 * Applies a remote learning state: the phase, and a last query date equal to the due date
	 * minus the phase duration in days (due on day 10 with duration 4 gives day 6). A remote state
	 * older than the local one puts the local state back in the queue, but only when the card has
	 * both a content and a status time; an equal time is skipped.
	 */
	private void applyCardStatus(CardStatus cardStatus, OperationType operationType) {
		Integer cardId = this.cardDao.getCardIdByUuid(cardStatus.getCardId());
		if (cardId == null && cardStatus.getLocalId() != null) {
			cardId = Integer.valueOf(cardStatus.getLocalId());
		}
		if (!operationType.equals(OperationType.DELETE) && cardId != null) {
			Card card = this.cardDao.getCard(cardId);
			if (card != null) {
				if (card.getContentModifiedOn() != null && card.getStatusModifiedOn() != null
						&& cardStatus.getModifiedOn() != null
						&& cardStatus.getModifiedOn().before(card.getStatusModifiedOn())) {
					this.onCardStateChanged(card);
					return;
				}
				if (card.getStatusModifiedOn() != null && cardStatus.getModifiedOn() != null
						&& cardStatus.getModifiedOn().getTime() == card.getStatusModifiedOn().getTime()) {
					return;
				}

				this.changedDaos.add("card");

				card.setPhaseNo(cardStatus.getPhase());

				if (cardStatus.getDueDate() != null) {
					// The phase is looked up by the new phase number; an unknown number leaves the
					// last query date unchanged.
					Phase phase = (Phase) this.cardDao.getUser().getPhases().get(card.getPhaseNo());
					if (phase != null) {
						int daysToSubtract = phase.getDuration() * -1;
						card.setLastQueryDate(new Timestamp(new DateTime(cardStatus.getDueDate()).plusDays(daysToSubtract)
								.toDate().getTime()));
					}
				}

				if (cardStatus.getModifiedOn() != null) {
					card.setStatusModifiedOn(new Timestamp(cardStatus.getModifiedOn().getTime()));
				}

				card.setInsertContentIntoSyncQueue(false);
				card.setInsertStateIntoSyncQueue(false);
				card.setGenerateContentModifiedOn(false);
				card.setGenerateStateModifiedOn(false);
				this.cardDao.saveCardState(card, false);
			}
		}
	}

	/**
	 * Lookup order: subject by uuid, then loadSubjectByUuid (made visible when active and named),
	 * then the local id the server echoed back, then the name. A local id that is not a number
	 * retries the uuid lookup instead.
	 */
	private Subject findSubject(de.obviza.sync.domain.Subject remoteSubject, boolean active) {
		Subject subject = this.cardDao.getSubjectByUuid(remoteSubject.getId());

		if (subject == null) {
			subject = this.cardDao.loadSubjectByUuid(remoteSubject.getId());
			if (active && subject != null && subject.getName() != null) {
				this.cardDao.setSubjectVisible(subject);
			}
		}

		if (subject == null && remoteSubject.getLocalId() != null) {
			try {
				Integer localId = Integer.valueOf(remoteSubject.getLocalId());
				subject = this.cardDao.getSubjectById(localId);
			} catch (NumberFormatException ex) {
				subject = this.cardDao.getSubjectByUuid(remoteSubject.getId());
			}
		}

		if (subject == null) {
			subject = this.cardDao.getSubjectByName(remoteSubject.getName());
		}

		return subject;
	}

	/**
	 * A remote delete older than the local change puts the subject back in the queue. A subject
	 * still used by cards is kept and saved again with a second argument of true; a subject with
	 * no cards is deleted.
	 */
	private void applySubjectDelete(de.obviza.sync.domain.Subject remoteSubject, boolean active) {
		Subject subject = this.findSubject(remoteSubject, active);

		if (subject != null) {
			if (subject.getModifiedOn() != null && remoteSubject.getModifiedOn() != null) {
				if (remoteSubject.getModifiedOn().before(subject.getModifiedOn())) {
					this.onSubjectChanged(subject);
					return;
				}
			}

			this.changedDaos.add("subject");
			List<Integer> ids = this.cardDao.getCardIdsBySubject(subject.getId());
			if (ids.size() == 0) {
				this.cardDao.deleteSubject(subject.getId(), false);
			} else {
				this.cardDao.saveSubject(subject, true);
			}
		}
	}

	/**
	 * Creates or updates the local subject from the remote one. An older remote time puts the
	 * local subject back in the queue, and an equal time is skipped; both checks apply only to
	 * subjects that already have a uuid.
	 */
	private void applySubjectUpsert(de.obviza.sync.domain.Subject remoteSubject, boolean active) {
		Subject subject = this.findSubject(remoteSubject, active);
		Timestamp subjectDate = subject != null ? subject.getModifiedOn() : null;

		boolean rename = false;

		// The local subject carries a different uuid, so the remote name gets underscores appended
		// until no subject uses it, for example "French" becomes "French_" or "French__". rename
		// is then passed to saveSubject.
		if (subject != null && subject.getUuid() != null && !subject.getUuid().equalsIgnoreCase(remoteSubject.getId())) {
			rename = true;
			do {
				remoteSubject.setName(remoteSubject.getName() + '_');
			} while (this.cardDao.getSubjectByName(remoteSubject.getName()) != null);
		}

		this.changedDaos.add("subject");
		this.subjectsChanged = true;

		// A new subject is inserted visible only for an active user and a non-null name.
		if (subject == null) {
			subject = new Subject();
			subject.setName(remoteSubject.getName());
			subject.setUuid(remoteSubject.getId());
			if (remoteSubject.getModifiedOn() != null) {
				subject.setModifiedOn(new Timestamp(remoteSubject.getModifiedOn().getTime()));
			}
			this.cardDao.addSubject(subject, false, active && subject.getName() != null, true);
		} else {
			if (subject.getUuid() != null && subjectDate != null && remoteSubject.getModifiedOn() != null) {
				if (remoteSubject.getModifiedOn().before(subjectDate)) {
					this.onSubjectChanged(subject);
					return;
				} else if (remoteSubject.getModifiedOn().getTime() == subjectDate.getTime()) {
					return;
				}
			}
			subject.setName(remoteSubject.getName());
			subject.setUuid(remoteSubject.getId());
			if (remoteSubject.getModifiedOn() != null) {
				subject.setModifiedOn(new Timestamp(remoteSubject.getModifiedOn().getTime()));
			}
			this.cardDao.saveSubject(subject, rename);
		}
	}

	/**
	 * Lookup order: uuid, then the local id the server echoed back, then the name among this
	 * user's tags. A tag found without an owner gets the current user attached.
	 */
	private Tag findTag(TagDaoImpl tagDao, de.obviza.sync.domain.Tag remoteTag) {
		Tag tag = tagDao.findByUuid(remoteTag.getId());
		if (tag == null && remoteTag.getLocalId() != null) {
			tag = tagDao.findById(Integer.valueOf(remoteTag.getLocalId()));
		}
		if (tag == null) {
			tag = tagDao.findByUserAndName(this.cardDao.getUser(), remoteTag.getName());
		}
		if (tag != null && tag.getUser() == null) {
			tag.setUser(this.cardDao.getUser());
		}

		return tag;
	}

	/**
	 * A remote delete older than the local change puts the tag back in the queue. If
	 * isDuplicateName reports true, the tag is kept and updated with this service passed in;
	 * otherwise the tag is deleted.
	 */
	private void applyRemoteTagDelete(de.obviza.sync.domain.Tag remoteTag) {
		TagDaoImpl tagDao = this.cardDao.getDatabaseContext().getTagDao();
		Tag tag = this.findTag(tagDao, remoteTag);

		if (tag != null) {
			if (tag.getModifiedOn() != null && remoteTag.getModifiedOn() != null) {
				if (remoteTag.getModifiedOn().before(tag.getModifiedOn())) {
					this.onTagChanged(tag);
					return;
				}
			}

			this.changedDaos.add("tag");

			if (!tagDao.isDuplicateName(tag)) {
				tagDao.delete(tag.getId(), null);
			} else {
				tagDao.update(tag, this);
			}
		}
	}

	/**
	 * An older remote time puts the local tag back in the queue, and an equal time is skipped.
	 * tagsChanged is set only when a new tag is created, and a new tag is visible only for an
	 * active user.
	 */
	private void applyTagUpsert(de.obviza.sync.domain.Tag remoteTag, boolean active) {
		TagDaoImpl tagDao = this.cardDao.getDatabaseContext().getTagDao();
		Tag tag = this.findTag(tagDao, remoteTag);
		Timestamp tagDate = tag != null ? tag.getModifiedOn() : null;

		if (tag != null) {
			if (tag.getUuid() != null && tagDate != null && remoteTag.getModifiedOn() != null) {
				if (remoteTag.getModifiedOn().before(tagDate)) {
					this.onTagChanged(tag);
					return;
				} else if (remoteTag.getModifiedOn().getTime() == tagDate.getTime()) {
					return;
				}
			}
		}

		this.changedDaos.add("tag");

		if (tag == null) {
			this.tagsChanged = true;
			tag = new Tag();
			tag.setName(remoteTag.getName());
			tag.setUuid(remoteTag.getId());
			tag.setUser(this.cardDao.getUser());
			if (remoteTag.getModifiedOn() != null) {
				tag.setModifiedOn(new Timestamp(remoteTag.getModifiedOn().getTime()));
			}
			tag.setVisible(active);
			tagDao.insert(tag, null);
		} else {
			tag.setName(remoteTag.getName());
			tag.setUuid(remoteTag.getId());
			if (remoteTag.getModifiedOn() != null) {
				tag.setModifiedOn(new Timestamp(remoteTag.getModifiedOn().getTime()));
			}
			tagDao.update(tag, null);
		}
	}

	/**
	 * Both the card and the tag must be known locally by uuid; links to anything unknown are
	 * dropped. Adding a link that already exists does nothing, and linking a hidden tag makes it
	 * visible.
	 */
	private void applyCardTagRef(CardToTagRef cardToTagRef, OperationType operationType) {
		Integer cardId = this.cardDao.getCardIdByUuid(cardToTagRef.getCardId());
		if (cardId != null) {
			TagDaoImpl tagDao = this.cardDao.getDatabaseContext().getTagDao();
			Card card = this.cardDao.getCard(cardId);
			Tag tag = tagDao.findByUuid(cardToTagRef.getTagId());
			if (card != null && tag != null) {
				this.changedDaos.add("cardtotag");
				if (operationType.equals(OperationType.DELETE)) {
					card.getTags().remove(tag);
					this.cardDao.syncTags(card, null);
				} else {
					if (!card.getTags().contains(tag)) {
						card.getTags().add(tag);
						this.cardDao.syncTags(card, null);
						if (!tag.isVisible()) {
							tag.setVisible(true);
							tagDao.update(tag, null);
						}
					}
				}
			}
		}
	}

	/**
	 * Matches the remote phase by uuid, else by phase number, and saves the whole map through
	 * setUserPhases. An older remote time puts the local phase back in the queue.
	 */
	private void applyPhase(de.obviza.sync.domain.Phase remotePhase, OperationType operationType) {
		Phase phase = null;
		String uuid = remotePhase.getId();
		Map<Integer, Phase> phases = this.cardDao.getUser().getPhases();
		Integer phaseNo = null;
		for (Map.Entry<Integer, Phase> entry : phases.entrySet()) {
			Phase p = entry.getValue();
			if (uuid.equals(p.getUuid())) {
				phaseNo = entry.getKey();
				phase = p;
				break;
			}
		}
		if (phase == null && remotePhase.getNumber() != null) {
			phase = phases.get(remotePhase.getNumber());
		}

		if (phase != null) {
			if (phase.getUuid() != null && phase.getModifiedOn() != null && remotePhase.getModifiedOn() != null) {
				if (remotePhase.getModifiedOn().before(phase.getModifiedOn())) {
					this.onPhaseChanged(remotePhase.getNumber(), phase, false);
					if (!uuid.equals(phase.getUuid())) {
						// The number-matched phase has a different uuid, so a DELETE for the
						// remote uuid is queued under a random object id from 100 to 1000099,
						// because queue rows are keyed by object id.
						int randomPhaseNo = (int) (100 + Math.round(Math.random() * 999999));
						this.onPhaseDeleted(randomPhaseNo, uuid);
					}
					return;
				} else if (phase.getUuid() != null && phase.getModifiedOn() != null && remotePhase.getModifiedOn() != null) {
					if (remotePhase.getModifiedOn().getTime() == phase.getModifiedOn().getTime()) {
						if (!operationType.equals(OperationType.DELETE)) {
							return;
						}
					}
				}
			}
		}

		this.changedDaos.add("phase");

		// Only a phase matched by uuid can be removed; a phase matched by number alone leaves
		// phaseNo null.
		if (operationType.equals(OperationType.DELETE)) {
			if (phaseNo != null) {
				phases.remove(phaseNo);
			}
		} else {
			if (phase == null) {
				// Creating a phase reads the remote modification time without a null check, so the
				// remote phase must carry one.
				phase = new Phase(remotePhase.getDuration(), remotePhase.getId(),
						new Timestamp(remotePhase.getModifiedOn().getTime()));
				phases.put(remotePhase.getNumber(), phase);
			} else {
				phase.setDuration(remotePhase.getDuration());
				phase.setUuid(remotePhase.getId());
				phase.setModifiedOn(new Timestamp(remotePhase.getModifiedOn().getTime()));
			}
		}

		this.cardDao.setUserPhases(phases, false, false);
	}

	/**
	 * Returns true if initial sync, send or other long operations are in progress.
	 */
	public boolean isSyncInProgress(UserSetting userSetting) {
		// Reports busy while a pass or a GET is running, when no content reply has arrived yet
		// (time 0), or within 90 seconds of a reply with more than one command. A time of 1 gives
		// a huge delta and falls through to the queue check. For users with sync or migration on,
		// a non-empty queue also counts as in progress.
		if (!this.working && !this.receivingData && this.lastContentRequestTime != 0) {
			long delta = new Date().getTime() - this.lastContentRequestTime;

			// 90 sec waiting
			if (delta < 90000) {
				return true;
			}
		} else {
			return true;
		}

		if (userSetting.isSyncEnabled() || userSetting.isMigratePxp()) {
			// LIMIT 0, 1 fetches at most one row, which is enough to test whether the queue is
			// empty.
			ResultSet rs = executeQuery("SELECT 1 FROM sync_queue_" + userId + " LIMIT 0, 1");
			try {
				return rs.next();
			} catch (Exception ex) {
				LOG.error("Error isInProgress() ", ex);
				return false;
			} finally {
				try {
					rs.close();
				} catch (Exception e) { /* Ignore */
				}
			}
		} else {
			return false;
		}
	}

	/**
	 * Local queue rows plus the estimate of remote commands still to apply; on a query error the
	 * queue part counts as 0.
	 */
	public int getSyncQueueItemsCount() {
		int queueSize = 0;

		ResultSet rs = executeQuery("SELECT COUNT(*) FROM sync_queue_" + userId);
		try {
			while (rs.next()) {
				queueSize = rs.getInt(1);
			}
		} catch (Exception ex) {
			LOG.error("Error getObjectsToSendCount() ", ex);
		} finally {
			try {
				rs.close();
			} catch (Exception e) { /* Ignore */
			}
		}

		return queueSize + this.pendingRemoteCount;
	}

	/**
	 * Returns every row oldest first as a fresh list, so rows deleted during a push stay in the
	 * list being iterated.
	 */
	public List<SyncQueueItem> listQueueItems2() {
		List<SyncQueueItem> resultList = new Vector<SyncQueueItem>();
		ResultSet rs = executeQuery("SELECT * FROM sync_queue_" + userId + " ORDER BY date ASC");
		try {
			while (rs.next()) {
				SyncQueueItem syncQueueItem = fillQueueItem(rs, new SyncQueueItem());
				resultList.add(syncQueueItem);
			}
		} catch (Exception ex) {
			LOG.error("Error listQueueItems() ", ex);
		} finally {
			try {
				rs.close();
			} catch (Exception e) { /* Ignore */
			}
		}
		return resultList;
	}

	/**
	 * Deletes by type plus whichever of object id, uuid and uuid2 are set; a null or zero object
	 * id drops that condition. Parameters are added in the same order as their placeholders: uuid
	 * first, then uuid2.
	 */
	public void deleteQueueItem(SyncQueueItem syncQueueItem) {
		long itemId = syncQueueItem.getObjectId() != null ? syncQueueItem.getObjectId() : 0;
		String itemUuid = syncQueueItem.getUuid();
		String itemUuid2 = syncQueueItem.getUuid2();
		List<Object> params = new ArrayList<Object>();
		if (itemUuid != null) {
			params.add(itemUuid);
		}
		if (itemUuid2 != null) {
			params.add(itemUuid2);
		}
		this.update("DELETE FROM sync_queue_" + userId + " WHERE object_type = "
				+ syncQueueItem.getObjectType()
				+ (itemId > 0 ? " AND object_id =" + itemId : "")
				+ (itemUuid != null ? " AND uuid = ?" : "")
				+ (itemUuid2 != null ? " AND uuid2 = ?" : ""),
				params.toArray()
		);
	}

	/**
	 * Pushes pending changes if no sync is running, then stops syncing.
	 */
	public void onSyncClosed() {
		// Sets closing first, so checkInterrupted lets this thread push even though it is not the
		// sync thread. If no pass is running and the user has synced and authenticated before, the
		// queue (sync role only) and the practice logs (threshold 1) are sent right here, then
		// every thread is stopped.
		this.closing = true;

		// If nothing is working, we should try to upload local changes.
		if (!this.working) {
			UserSetting userSetting = this.cardDao.getUser().getSetting();
			if (userSetting.getLastSyncDate() != null && userSetting.isSsoAuthOk()) {
				try {
					if (userSetting.isSyncEnabled()) {
						this.pushQueue();
					}

					if (userSetting.isSyncLogsEnabled()) {
						this.sendPracticeLogs(true);
					}
				} catch (Exception ex) {
					LOG.error("Process sync onclose error.", ex);
				}
			}
		}

		this.stopSync();
	}

	/**
	 * Each step runs only if the previous one returned true, so a failed initial download skips
	 * the whole pass. InterruptedException comes from checkInterrupted without being declared,
	 * which is why it is tested for inside the general catch.
	 */
	public void runSync() {
		this.working = true;
		boolean result = true;
		UserSetting userSetting = this.cardDao.getUser().getSetting();
		try {
			if (userSetting.isSsoAuthOk()) {
				if (!userSetting.isInitialSyncDone()) {
					result = this.requestInitialContent(userSetting);
				}

				if (result && (userSetting.isSyncEnabled() || userSetting.isMigratePxp())) {
					result = this.uploadLocalChanges();
				}

				if (result && userSetting.isSyncImportOnly()) {
					result = this.startContentGetThread(userSetting);
				}

				if (result && (userSetting.isSyncEnabled() || userSetting.isMigratePxp())) {
					result = this.pushQueue();
				}

				if (result && userSetting.isSyncLogsEnabled()) {
					this.sendPracticeLogs(false);
				}
			}
		} catch (Exception ex) {
			// Both branches set the interrupt flag again; only errors that are not interruptions
			// are logged and recorded as 1001, and only when not closing.
			if (ex instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			} else {
				if (!this.closing) {
					LOG.error("Process sync error.", ex);
					this.lastErrorResponseCode = 1001;
				}
				Thread.currentThread().interrupt();
			}
		} finally {
			// A pass whose SyncThread has been replaced by a newer one leaves working and
			// syncThread alone; a pass whose reference was cleared resets both.
			if (this.syncThread == null || this.syncThread.equals(Thread.currentThread())) {
				this.working = false;
				this.syncThread = null;
			}
		}
	}

	/**
	 * Starts a content-get thread only when none exists or the previous one has terminated,
	 * resetting the shared download state first. It always returns true, so runSync goes on even
	 * if the thread cannot start.
	 */
	private boolean startContentGetThread(UserSetting userSetting) {
		if (this.contentGetThread == null ||
				(this.contentGetThread != null && this.contentGetThread.getState().equals(Thread.State.TERMINATED))) {
			this.changedDaos = new HashSet<String>();
			this.receivingData = false;
			this.pendingRemoteCount = 0;
			try {
				this.contentGetThread = new SyncContentGetThread(this, userSetting);
				this.contentGetThread.start();
			} catch (Exception ex) {
				LOG.error("Error run sync get thread.", ex);
			}
		}
		return true;
	}

	/**
	 * Each call creates and starts a new low-priority SyncThread and replaces the reference, even
	 * while an earlier pass is still running.
	 */
	public void startSyncThread() {
		try {
			this.syncThread = new SyncThread(this);
			this.syncThread.setPriority(Thread.MIN_PRIORITY);
			this.syncThread.start();
		} catch (IllegalThreadStateException ex) {
			/* thread already working */
		} catch (Exception ex) {
			LOG.error("Error run sync thread.", ex);
		}
	}

	/**
	 * Clears the session so the next request logs in again. Interrupting a thread only sets its
	 * flag; the sync thread stops at its next checkInterrupted because its reference is now
	 * cleared.
	 */
	public void stopSync() {
		this.jossoSessionId = null;

		if (this.contentGetThread != null) {
			try {
				this.contentGetThread.interrupt();
			} catch (Exception ex) { /* Do nothing. */ }
		}

		this.interruptSyncThread();

		this.working = false;
		this.receivingData = false;
		this.lastErrorResponseCode = 0;
		this.lastErrorCode = 0;
	}

	private void interruptSyncThread() {
		if (this.syncThread != null) {
			try {
				this.syncThread.interrupt();
				this.syncThread = null;
			} catch (Exception ex) {
				LOG.error("Error interrupt thread", ex);
			}
		}
	}

	/**
	 * Marks SSO authentication as failed in the stored settings, so loginWithSavedCredentials
	 * refuses until a new interactive login succeeds.
	 */
	public void logout() {
		UserSetting userSetting = this.cardDao.getUser().getSetting();
		userSetting.setSsoAuthOk(false);
		this.cardDao.getDatabaseContext().getUserSettingDao().update(userSetting);
		this.stopSync();
	}

	/**
	 * First upload stage. One batch carries subject and tag creates and updates, plus deletes of
	 * cards, states, links and phases; a second batch carries phase updates. Items for which
	 * addCommand returns false are not sent and stay in the queue.
	 */
	private boolean pushPrioritizedItems() {
		boolean result = true;
		List<SyncQueueItem> queueItems = this.listQueueItems2();
		if (queueItems.size() > 0) {
			List<SyncQueueItem> itemsCard = new Vector<SyncQueueItem>();
			List<SyncQueueItem> itemsPhase = new Vector<SyncQueueItem>();
			CommandDTO dto = new CommandDTO();
			CommandDTO phaseDto = new CommandDTO();
			try {
				for (SyncQueueItem item : queueItems) {
					boolean priorInsert = !item.getOperationType().equals(OperationType.DELETE)
							&& (item.getObjectType().equals(ObjectType.SUBJECT) || item.getObjectType().equals(ObjectType.TAG));
					boolean priorDelete = item.getOperationType().equals(OperationType.DELETE)
							&& (item.getObjectType().equals(ObjectType.CARD) || item.getObjectType().equals(ObjectType.CARD_STATE)
							|| item.getObjectType().equals(ObjectType.CARD_TO_TAG_REF) || item.getObjectType().equals(ObjectType.PHASE));

					if (priorInsert || priorDelete) {
						if (item.getObjectType().addCommand(dto, this.cardDao, item, false)) {
							itemsCard.add(item);
						}
					} else if (!item.getOperationType().equals(OperationType.DELETE)
							&& item.getObjectType().equals(ObjectType.PHASE)) {
						if (item.getObjectType().addCommand(phaseDto, this.cardDao, item, false)) {
							itemsPhase.add(item);
						}
					}
				}

				// Phase updates are sent only after the first batch succeeded.
				result = this.sendBatch(itemsCard, dto);
				if (result) {
					result = this.sendBatch(itemsPhase, phaseDto);
				}
			} catch (Exception ex) {
				LOG.error("processSyncPut1 error.", ex);
				result = false;
			}
		}
		return result;
	}

	/**
	 * Third stage, over the snapshot taken after the first stage: deletes, link updates and state
	 * updates in batches of maxPutItems. A failed batch does not stop later batches; it only makes
	 * the result false and leaves its rows queued.
	 */
	private boolean pushItems(List<SyncQueueItem> queueItems) {
		boolean result = true;

		if (queueItems.size() > 0) {
			List<SyncQueueItem> items = new Vector<SyncQueueItem>();
			CommandDTO dto = new CommandDTO();
			try {
				int tempCount = 0;
				for (SyncQueueItem item : queueItems) {
					if (item.getOperationType().equals(OperationType.DELETE)
							|| item.getObjectType().equals(ObjectType.CARD_TO_TAG_REF)
							|| item.getObjectType().equals(ObjectType.CARD_STATE)) {
						if (item.getObjectType().addCommand(dto, this.cardDao, item, false)) {
							++tempCount;
							items.add(item);

							// Each full batch is sent at once, followed by a one-second pause
							// before the next one is built.
							if (tempCount >= this.maxPutItems) {
								boolean result2 = sendBatch(items, dto);
								result = result && result2;
								tempCount = 0;
								dto = new CommandDTO();
								items.clear();

								System.gc();
								try {
									Thread.sleep(1000);
								} catch (Exception e) { /* ignore */ }
							}
						}
					}
				}

				if (items.size() > 0) {
					boolean result2 = this.sendBatch(items, dto);
					result = result && result2;
				}
			} catch (Exception ex) {
				LOG.error("processSyncPut3 error.", ex);
				result = false;
			}
		}
		return result;
	}

	/**
	 * Upload order: prioritized items, then card content in batches closed at maxPutItems items or
	 * above 1,000,000 serialized characters, then the remaining states, links and deletes. An
	 * OutOfMemoryError halves the batch size and leaves the rest for the next pass.
	 */
	private boolean pushQueue() {
		boolean result = this.pushPrioritizedItems();

		List<SyncQueueItem> queueItems = this.listQueueItems2();
		if (queueItems.size() > 0) {

			List<SyncQueueItem> items = new Vector<SyncQueueItem>();
			CommandDTO dto = new CommandDTO();

			try {
				if (result) {
					int tempCount = 0;
					JsonSerializer jsonSerializer = new JsonSerializer();
					for (SyncQueueItem item : queueItems) {
						if (item.getObjectType().equals(ObjectType.CARD)) {
							if (item.getObjectType().addCommand(dto, this.cardDao, item, false)) {
								++tempCount;
								items.add(item);

								// Validation and serialization run after each card is added, so
								// the size check sees the whole batch so far; a batch of 256 cards
								// is serialized up to 256 times as it grows.
								SyncValidationUtil.validateCommands(dto, false, this.userDnsId);

								String json = jsonSerializer.serialize(dto);

								if (tempCount >= this.maxPutItems || json.length() > 1000000) {
									boolean result2 = sendBatchJson(items, json);
									result = result && result2;
									tempCount = 0;
									dto = new CommandDTO();
									items.clear();
									json = null;

									System.gc();
									try {
										Thread.sleep(1000);
									} catch (Exception e) { /* ignore */ }
								}
							}
						}
					}

					if (items.size() > 0) {
						// The last partial batch is serialized again inside sendBatch.
						boolean result2 = this.sendBatch(items, dto);
						result = result && result2;
					}
				}

				if (result) {
					result = this.pushItems(queueItems);
				}
			} catch (OutOfMemoryError ex) {
				// Try again on next sync with less data.
				LOG.error("processSyncPut not enough memory. maxPutItemsCount=" + this.maxPutItems, ex);
				this.decreaseBatchSize();
				result = false;
			}
		}
		return result;
	}

	private void increaseBatchSize() {
		if (this.maxPutItems < MAX_PUT_ITEMS_LIMIT) {
			this.maxPutItems *= 2;
		}
	}

	private void decreaseBatchSize() {
		this.maxPutItems = this.maxPutItems / 2;
		if (this.maxPutItems < 1) {
			this.maxPutItems = 1;
		}
		System.gc();
	}

	/**
	 * Validates the commands against the user id before serializing, the same as the card-content
	 * loop does.
	 */
	private boolean sendBatch(List<SyncQueueItem> items, CommandDTO dto) {
		JsonSerializer jsonSerializer = new JsonSerializer();

		SyncValidationUtil.validateCommands(dto, false, this.userDnsId);

		return this.sendBatchJson(items, jsonSerializer.serialize(dto));
	}

	/**
	 * An empty command set, serialized as "{}", is not sent, but its rows are still deleted. On a
	 * failed request every row of the batch stays queued.
	 */
	private boolean sendBatchJson(List<SyncQueueItem> items, String json) {
		boolean result = true;
		if (items.size() > 0) {
			if (!json.equals("{}")) {
				result = requestSyncData("content", "PUT", json, false, false, null);
			}

			if (result) {
				for (SyncQueueItem item : items) {
					this.deleteQueueItem(item);
				}
			}
		}
		return result;
	}

	/**
	 * Asks the server to delete all of the user's content with a single CleanAllContent command
	 * and returns true only for an empty 200 reply. After success receivingData stays true; every
	 * other path resets it.
	 */
	public boolean deleteRemoteData() {
		UserSetting userSetting = this.cardDao.getUser().getSetting();
		if (userSetting.isSyncEnabled()) {
			CommandDTO dto = new CommandDTO();
			this.receivingData = true;
			dto.addCommand(new CleanAllContent(), OperationType.DELETE);
			JsonSerializer jsonSerializer = new JsonSerializer();
			String response = requestWithRetry("deletedata", "DELETE", jsonSerializer.serialize(dto));
			if (response != null) {
				if (response.equals("")) {
					return true;
				}
			}
		}
		this.receivingData = false;
		return false;
	}

	/**
	 * Queues every subject, visible tag and phase that already has a uuid, then hands the cards to
	 * pushSyncedCards. applyCleanAndResubmit runs it after deleteRemoteData to rebuild the server
	 * copy.
	 */
	public void resubmitLocalData() {
		this.syncEnabled = true;

		TagDaoImpl tagDao = this.cardDao.getDatabaseContext().getTagDao();
		List<Subject> subjects = this.cardDao.getSortedSubjects();
		for (Subject subject : subjects) {
			if (subject.getUuid() != null) {
				this.onSubjectChanged(subject);
			}
		}
		Collection<Tag> tags = tagDao.findVisibleByUser(this.cardDao.getUser());
		for (Tag tag : tags) {
			if (tag.getUuid() != null) {
				this.onTagChanged(tag);
			}
		}
		Map<Integer, Phase> phases = this.cardDao.getUser().getPhases();
		for (Integer phaseNo : phases.keySet()) {
			Phase phase = phases.get(phaseNo);
			if (phase.getUuid() != null) {
				this.onPhaseChanged(phaseNo, phase, false);
			}
		}

		this.cardDao.pushSyncedCards();
	}

	/**
	 * Builds a temporary card from the remote fields and returns the first card in the list that
	 * isDuplicateOf reports as a match and that has either no uuid or the same uuid. A matching
	 * card with a different uuid is passed over.
	 */
	private Card findMatchingCard(List<Integer> oldLocalCards, de.obviza.sync.domain.Card remoteCard) {
		Card result = null;
		Card tempCard = new Card();
		tempCard.setUuid(remoteCard.getId());
		if (remoteCard.getCdbid() != null) {
			tempCard.setCdbId(remoteCard.getCdbid());
		}
		tempCard.setQuestion(new CardText(remoteCard.getQuestion(), remoteCard.getQuestionExample(), remoteCard.getQuestionTranscription()));
		tempCard.setAnswer(new CardText(remoteCard.getAnswer(), remoteCard.getAnswerExample(), remoteCard.getAnswerTranscription()));

		for (Integer cardId : oldLocalCards) {
			Card localCard = this.cardDao.getCard(cardId);
			if (localCard.isDuplicateOf(tempCard)) {
				if (localCard.getUuid() == null) {
					// This card has no uuid though it matches the remote one by content.
					result = localCard;
					break;
				} else if (localCard.getUuid().equals(remoteCard.getId())) {
					// Card with matching uuid.
					result = localCard;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Resumes an interrupted chunked download from the saved chunk. If there is none, or it fails,
	 * a full initcontent download runs, and a failed chunk is forgotten so later attempts start
	 * fresh.
	 */
	private boolean requestInitialContent(UserSetting userSetting) {
		this.syncEnabled = true;
		this.changedDaos = new HashSet<String>();
		this.pendingRemoteCount = 0;
		boolean result = false;
		if (userSetting.getLastSyncChunk() != null) {
			result = requestSyncData("chunkdata/" + userSetting.getLastSyncChunk(),
					"GET", null, true, false, null);
			if (!result) {
				userSetting.setLastSyncChunk(null);
				this.cardDao.getDatabaseContext().getUserSettingDao().update(userSetting);
			}
		}
		if (!result) {
			result = requestSyncData("initcontent", "GET", null, true, false, null);
		}
		return result;
	}

	/**
	 * Sends local data the server has never seen. Subjects, tags and phases with no uuid, or with
	 * the text "null" as uuid, are saved again first, then the queue's first stage is pushed.
	 * After that every card without a uuid goes through the initial-sync endpoint in batches of
	 * maxPutItems, and its state and tag links are queued for the normal push.
	 */
	private boolean uploadLocalChanges() {
		this.syncEnabled = true;

		if (this.changedDaos == null) {
			this.changedDaos = new HashSet<String>();
		}

		List<SyncQueueItem> items = new ArrayList<SyncQueueItem>();
		Set<Integer> cdbIds = new HashSet<Integer>();

		TagDaoImpl tagDao = this.cardDao.getDatabaseContext().getTagDao();
		List<Subject> subjects = this.cardDao.getSortedSubjects();
		for (Subject subject : subjects) {
			if (subject.getUuid() == null) {
				this.cardDao.saveSubject(subject, true);
			} else if (subject.getUuid().equalsIgnoreCase("null")) {
				subject.setUuid(null);
				this.cardDao.saveSubject(subject, true);
			}
		}

		Collection<Tag> tags = tagDao.findVisibleByUser(this.cardDao.getUser());
		for (Tag tag : tags) {
			if (tag.getUuid() == null) {
				tagDao.update(tag, this);
			} else if (tag.getUuid().equalsIgnoreCase("null")) {
				tag.setUuid(null);
				tagDao.update(tag, this);
			}
		}

		Map<Integer, Phase> phases = this.cardDao.getUser().getPhases();
		for (Integer phaseNo : phases.keySet()) {
			Phase phase = phases.get(phaseNo);
			if (phase.getUuid() == null) {
				// One setUserPhases call saves the whole map, so the loop stops at the first phase
				// without a uuid; a "null" text uuid is reset and saved, but the loop goes on.
				this.cardDao.setUserPhases(phases, true, true);
				break;
			} else if (phase.getUuid().equalsIgnoreCase("null")) {
				phase.setUuid(null);
				this.cardDao.setUserPhases(phases, true, true);
			}
		}

		boolean result = pushPrioritizedItems();

		if (result) {
			this.cardDao.queueUnsyncedCards();

			List<Integer> cardsWithoutUuid = this.cardDao.getAllItemsWithoutUuid();
			for (Integer cardId : cardsWithoutUuid) {
				Card card;
				try {
					card = this.cardDao.getCard(cardId);
				} catch (DataAccessException ex) {
					// Skip cards that cannot be loaded.
					continue;
				}

				SyncQueueItem item = new SyncQueueItem();
				item.setObjectType(ObjectType.CARD);
				item.setOperationType(OperationType.UPDATE_CREATE);
				item.setObjectId(cardId);
				item.setUuid(card.getUuid());
				item.setDate(card.getContentModifiedOn() != null
						? card.getContentModifiedOn()
						: new Timestamp(new Date().getTime()));
				items.add(item);

				// A cdb id already sent in an earlier batch this session is cleared on any later
				// card carrying it. New cdb ids are added to pendingCdbIds only after their batch
				// succeeds.
				if (card.getCdbId() != null) {
					if (this.pendingCdbIds.contains(card.getCdbId())) {
						// This cdb id was already sent, clear it on the card.
						card.setCdbId(null);
						card.setGenerateContentModifiedOn(false);
						card.setGenerateStateModifiedOn(false);
						card.setInsertContentIntoSyncQueue(false);
						card.setInsertStateIntoSyncQueue(false);
						CardText question = this.cardDao.loadQuestion(card.getId());
						CardText answer = this.cardDao.loadAnswer(card.getId());
						this.cardDao.saveCard(card, question, answer, false);
					} else {
						cdbIds.add(card.getCdbId());
					}
				}

				this.onCardStateChanged(card);

				for (Tag tag : card.getTags()) {
					this.onCardTagLinked(card, tag);
				}

				// result holds the outcome of the latest batch sent.
				if (items.size() >= this.maxPutItems) {
					result = this.sendInitialBatch(items, cdbIds);
					items.clear();
					cdbIds.clear();
				}
			}

			if (items.size() > 0) {
				result = this.sendInitialBatch(items, cdbIds);
			}
		}

		return result;
	}

	/**
	 * Builds the commands in initial mode and posts them to initialsync/desktop. The reply is
	 * applied like downloaded content with storingDone true, so processCard skips media for these
	 * cards.
	 */
	private boolean sendInitialBatch(List<SyncQueueItem> items, Set<Integer> cdbIds) {
		CommandDTO dto = new CommandDTO();

		for (SyncQueueItem item : items) {
			item.getObjectType().addCommand(dto, this.cardDao, item, true);
		}

		JsonSerializer jsonSerializer = new JsonSerializer();

		SyncValidationUtil.validateCommands(dto, true, this.userDnsId);

		boolean result = requestSyncData("initialsync/desktop", "POST",
				jsonSerializer.serialize(dto), false, true, null);

		if (result) {
			this.pendingCdbIds.addAll(cdbIds);
		}

		return result;
	}

	/**
	 * Once at least 10 unsent entries exist (at least 1 when force), sends them as a zipped CSV
	 * upload and marks every entry synced after an empty 200 reply. Errors are logged, and the
	 * method returns true in every case.
	 */
	private boolean sendPracticeLogs(boolean force) {
		int notSentItemsCount = this.practiceLogService.getItemsToSyncCount();
		int maxBatch = force ? 1 : 10;
		if (notSentItemsCount >= maxBatch) {
			try {
				StringBuffer sb = this.practiceLogService.getCsv();
				String filename = generateClientId();

				String dir = ApplicationProperties.getAllUsersApplicationData();
				File file = new File(dir, filename + ".zip");
				// The archive goes into the all-users application data directory under a random
				// UUID name and is deleted after the request.
				ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file));
				zos.putNextEntry(new ZipEntry(filename + ".csv"));
				zos.write(sb.toString().getBytes("UTF-8"));
				zos.closeEntry();
				zos.close();

				// PRACTICELOG is an internal method name that executeHttpRequest turns into a
				// multipart POST of the file at this path.
				String response = requestWithRetry("practicelog", "PRACTICELOG", file.getAbsolutePath());

				if (response != null) {
					if (response.length() == 0) {
						this.practiceLogService.markAllSynced();
					}
				}

				file.delete();
			} catch (Exception ex) {
				LOG.error("ERROR sending practice logs.", ex);
			}
		}
		return true;
	}

	/**
	 * During closing, any thread other than a SyncThread may go on. The content-get thread may
	 * always go on. Any other thread must be the registered syncThread, or an InterruptedException
	 * is thrown without being declared; runSync catches it.
	 */
	private void checkInterrupted() {
		if (this.closing && !(Thread.currentThread() instanceof SyncThread)) {
			return;
		}
		if (!Thread.currentThread().equals(this.contentGetThread)) {
			if (this.syncThread == null) {
				throw rethrowUnchecked(new InterruptedException());
			} else if (!this.syncThread.equals(Thread.currentThread())) {
				throw rethrowUnchecked(new InterruptedException());
			}
		}
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call sites, so the checked exception escapes
		// without a throws clause; the declared return type lets callers write throw in front of
		// the call.
		throw (T) thrown;
	}

	/**
	 * Clears the shared set only once markChangedDaosDirty has asked for it.
	 */
	private void clearChangedDaosIfDirty() {
		if (this.changedDaosDirty) {
			this.changedDaos.clear();
			this.changedDaosDirty = false;
		}
	}

	/**
	 * Fetches path and applies the reply in four passes: clean/resubmit, then subjects, tags and
	 * phases, then cards, then states, links, partner links and deletes. ServerInfo sets the last
	 * sync date. ChunkInfo saves the chunk to resume from and recurses into the next chunk.
	 * Returns true for an empty reply or once a reply is applied, and false when the request
	 * failed or SSO auth is off.
	 */
	private boolean requestSyncData(String path, String method, String postData, boolean interruptingPhase, boolean storingDone, List<Integer> conflictCardIds) {
		this.checkInterrupted();
		String response = requestWithRetry(path, method, postData);
		if (response != null) {
			if (response.equals("")) {
				return true;
			} else {
				UserSetting userSetting = this.cardDao.getUser().getSetting();
				if (!userSetting.isSsoAuthOk()) {
					// Can't do anything if user is not correctly logged in.
					return false;
				}

				CommandDTO dto;
				ChunkInfo chunkInfo = null;
				ServerInfo serverInfo = null;
				this.subjectsChanged = false;
				this.tagsChanged = false;

				boolean localSyncEnabled = userSetting.isSyncEnabled();

				JsonSerializer jsonSerializer = new JsonSerializer();
				dto = jsonSerializer.deserialize(response);
				if (dto != null) {
					List<Command<Content>> commands = dto.getCommandList();
					// Chunk replies take their estimate from ChunkInfo instead.
					if (path.indexOf("chunk") == -1) {
						this.pendingRemoteCount = commands.size();
					}

					if (commands.size() > 1) {
						this.lastContentRequestTime = new Date().getTime();
					} else if (this.lastContentRequestTime == 0) {
						this.lastContentRequestTime = 1;
					}

					this.applyCleanAndResubmit(commands, localSyncEnabled, userSetting);
					this.applySubjectsTagsPhases(commands, localSyncEnabled);

					// During the initial download, all local card ids are loaded once and then
					// passed down the chunk recursion for duplicate matching.
					if (interruptingPhase && conflictCardIds == null) {
						conflictCardIds = this.cardDao.getCardIdsBySubject(QuerySet.ALL_SUBJECTS);
						this.cardDao.getSortContainers(Collections.singletonList(QuerySet.ALL_SUBJECTS));
						LoadingProgress.getInstance().refresh();
					}

					for (Command<Content> command : commands) {
						this.checkInterrupted();
						this.clearChangedDaosIfDirty();

						Content content = command.getContent();

						if (content instanceof ChunkInfo) {
							chunkInfo = (ChunkInfo) content;
							// For a reply of 500 commands at chunk 3 of 7, the estimate is 500 ×
							// (7 − 3 + 1) = 2500.
							this.pendingRemoteCount = commands.size() * (chunkInfo.getLastChunkNum() - chunkInfo.getCurentChunk() + 1);
							continue;
						}

						if (content instanceof ServerInfo) {
							serverInfo = (ServerInfo) content;
							continue;
						}

						if (content instanceof de.obviza.sync.domain.Card) {
							de.obviza.sync.domain.Card remoteCard = (de.obviza.sync.domain.Card) content;
							// Without the sync role, only cards owned by others are applied.
							if (localSyncEnabled || !remoteCard.getOwnerId().equals(this.userDnsId)) {
								if (interruptingPhase) {
									// A local card that matches by content but lacks the uuid
									// takes the remote uuid first, so processCard updates that
									// card instead of inserting a duplicate.
									if (this.cardDao.getCardIdByUuid(remoteCard.getId()) == null) {
										Card existingLocalCard = this.findMatchingCard(conflictCardIds, remoteCard);
										if (existingLocalCard != null) {
											existingLocalCard.setUuid(remoteCard.getId());
											existingLocalCard.setInsertContentIntoSyncQueue(false);
											existingLocalCard.setInsertStateIntoSyncQueue(false);
											existingLocalCard.setGenerateContentModifiedOn(false);
											existingLocalCard.setGenerateStateModifiedOn(false);
											CardText existingQuestion = this.cardDao.getQuestion(existingLocalCard.getId());
											CardText existingAnswer = this.cardDao.getAnswer(existingLocalCard.getId());
											this.cardDao.saveCard(existingLocalCard, existingQuestion, existingAnswer, false);
										}
									}
								}

								this.processCard(remoteCard, command.getOperationType(), storingDone);
							}
						}

					}

					this.applyCardsStatusesRefs(commands, localSyncEnabled);
				}

				if (serverInfo != null) {
					userSetting.setLastSyncDate(new Timestamp(serverInfo.getServerTime().getTime()));
					this.cardDao.getDatabaseContext().getUserSettingDao().update(userSetting);
				}

				// After a chunk, the reply is released and the thread pauses for one second before
				// the next request.
				if (chunkInfo != null) {
					dto = null;
					response = null;
					System.gc();
					try {
						Thread.sleep(1000);
					} catch (Exception ex) { /* ignore */ }

					// Last chunk: the initial sync is marked done, the server is asked to delete
					// the chunk data, and local data is cleaned, including hidden subjects and
					// tags.
					if (chunkInfo.getCurentChunk() == chunkInfo.getLastChunkNum()) {
						userSetting.setLastSyncChunk(null);
						userSetting.setInitialSyncDone(true);
						this.cardDao.getDatabaseContext().getUserSettingDao().update(userSetting);

						requestWithRetry("chunkdata/" + chunkInfo.getId() + "/" + chunkInfo.getCurentChunk(),
								"DELETE", (String) null);

						this.cardDao.cleanUpData();
						this.cardDao.deleteHiddenSubjects();
						this.cardDao.getDatabaseContext().getTagDao().deleteHiddenByUser(userSetting.getId());
					} else {
						// The next chunk, for example chunk 4 becoming "<id>/5", is saved before
						// it is requested, so an interrupted download resumes there.
						String lastChunk = chunkInfo.getId() + "/" + (chunkInfo.getCurentChunk() + 1);
						userSetting.setLastSyncChunk(lastChunk);
						this.cardDao.getDatabaseContext().getUserSettingDao().update(userSetting);

						this.requestSyncData("chunkdata/" + lastChunk, "GET", null,
								interruptingPhase, storingDone, conflictCardIds);
					}
				} else {
					// A full initcontent reply that carries server info but no chunk info
					// completes the initial sync in one step.
					if (path.indexOf("initcontent") > -1 && serverInfo != null) {
						// Download is done, chunk info not received --> download is completed
						userSetting.setLastSyncChunk(null);
						userSetting.setInitialSyncDone(true);
						this.cardDao.getDatabaseContext().getUserSettingDao().update(userSetting);
					}

					// For users without the sync role, hidden subjects and tags are deleted after
					// a reply that touched them.
					if (this.subjectsChanged && !localSyncEnabled) {
						this.cardDao.deleteHiddenSubjects();
					}

					if (this.tagsChanged && !localSyncEnabled) {
						this.cardDao.getDatabaseContext().getTagDao().deleteHiddenByUser(userSetting.getId());
					}
				}

				this.receivingData = false;
				this.pendingRemoteCount = 0;

				return true;
			}
		}
		return false;
	}

	/**
	 * Runs only for sync-role users. CleanAllContent wipes local data and marks every group as
	 * changed. ResubmitData deletes the server copy and queues local data again, then empties the
	 * command list so no other command in the reply is applied.
	 */
	private void applyCleanAndResubmit(List<Command<Content>> commands, boolean localSyncEnabled, UserSetting userSetting) {
		if (localSyncEnabled) {
			for (Command<Content> command : commands) {
				this.checkInterrupted();
				this.clearChangedDaosIfDirty();

				Content content = command.getContent();
				if (content instanceof CleanAllContent) {
					this.cardDao.clearAllData(false);

					this.changedDaos.add("subject");
					this.changedDaos.add("tag");
					this.changedDaos.add("phase");
					this.changedDaos.add("card");
				}

				if (content instanceof ResubmitData) {
					this.changedDaos.add("resubmit");

					// SSO auth is switched off for the resubmit and back on afterwards, whether or
					// not the remote deletion succeeded.
					userSetting.setSsoAuthOk(false);
					userSetting.setLastSyncDate(null);
					userSetting.setLastSyncChunk(null);
					userSetting.setInitialSyncDone(false);
					this.cardDao.getDatabaseContext().getUserSettingDao().update(userSetting);

					// When this runs on the sync thread, the cleared reference makes that thread's
					// next checkInterrupted throw, ending its pass after this reply.
					this.interruptSyncThread();
					this.clearChangedDaosIfDirty();

					boolean deleted = this.deleteRemoteData();
					if (deleted) {
						try {
							this.clearChangedDaosIfDirty();
							this.resubmitLocalData();
						} catch (Exception ex) {
							LOG.error("ERROR SYNC2.", ex);
						}
					}

					userSetting.setSsoAuthOk(true);
					this.cardDao.getDatabaseContext().getUserSettingDao().update(userSetting);

					// commands is the reply's own list, so clearing it empties every later pass
					// over it.
					commands.clear();
					this.clearChangedDaosIfDirty();

					break;
				}
			}
		}
	}

	/**
	 * Runs before the card pass so the subjects and tags that cards refer to exist. Subject and
	 * tag creates and updates apply for every user, phases only with the sync role; deletes wait
	 * for the last pass.
	 */
	private void applySubjectsTagsPhases(List<Command<Content>> commands, boolean localSyncEnabled) {
		for (Command<Content> command : commands) {
			this.checkInterrupted();
			this.clearChangedDaosIfDirty();

			Content content = command.getContent();

			if (content instanceof de.obviza.sync.domain.Subject &&
					!command.getOperationType().equals(OperationType.DELETE)) {
				this.applySubjectUpsert((de.obviza.sync.domain.Subject) content, localSyncEnabled);
			} else if (content instanceof de.obviza.sync.domain.Tag &&
					!command.getOperationType().equals(OperationType.DELETE)) {
				this.applyTagUpsert((de.obviza.sync.domain.Tag) content, localSyncEnabled);
			} else if (localSyncEnabled && content instanceof de.obviza.sync.domain.Phase) {
				this.applyPhase((de.obviza.sync.domain.Phase) content, command.getOperationType());
			}
		}
	}

	/**
	 * Last pass, after every card of the reply is stored: flip partners, states (sync role),
	 * card-tag links (all users), then subject and tag deletes (sync role).
	 */
	private void applyCardsStatusesRefs(List<Command<Content>> commands, boolean localSyncEnabled) {
		for (Command<Content> command : commands) {
			this.checkInterrupted();
			this.clearChangedDaosIfDirty();

			Content content = command.getContent();

			if (content instanceof de.obviza.sync.domain.Card) {
				de.obviza.sync.domain.Card remoteCard = (de.obviza.sync.domain.Card) content;
				if (localSyncEnabled || !remoteCard.getOwnerId().equals(this.userDnsId)) {
					if (remoteCard.getOtherCardId() != null) {
						this.applyFlippedCard(remoteCard, command.getOperationType());
					}
				}
			} else if (localSyncEnabled && content instanceof CardStatus) {
				this.applyCardStatus((CardStatus) content, command.getOperationType());
			} else if (content instanceof CardToTagRef) {
				this.applyCardTagRef((CardToTagRef) content, command.getOperationType());
			} else if (localSyncEnabled && content instanceof de.obviza.sync.domain.Subject &&
					command.getOperationType().equals(OperationType.DELETE)) {
				this.applySubjectDelete((de.obviza.sync.domain.Subject) content, localSyncEnabled);
			} else if (localSyncEnabled && content instanceof de.obviza.sync.domain.Tag &&
					command.getOperationType().equals(OperationType.DELETE)) {
				this.applyRemoteTagDelete((de.obviza.sync.domain.Tag) content);
			}
		}
	}

	/*
	 * Http client methods
	 */

	private String requestWithRetry(String url, String method, String postData) {
		// Logs in first if no session is held, and retries exactly once after a new login on a
		// 401. Returns null on failure, "" for an empty 200 reply, otherwise the body.
		UserSetting userSetting = this.cardDao.getUser().getSetting();

		// If occasionally unauthorized do relogin using stored credentials.
		if (!this.isSsoLoggedIn()) {
			this.loginWithSavedCredentials(userSetting);
		}

		String response = executeHttpRequest(url, method, postData);

		if (response == null && this.lastErrorResponseCode == 401) {
			this.loginWithSavedCredentials(userSetting);
			response = executeHttpRequest(url, method, postData);
		}

		// Error code 1008 resets the initial-sync state, so the next runSync downloads everything
		// again.
		if (this.lastErrorCode == 1008) {
			userSetting.setInitialSyncDone(false);
			userSetting.setLastSyncChunk(null);
			this.cardDao.getDatabaseContext().getUserSettingDao().update(userSetting);
			this.lastErrorCode = 0;
		}

		return response;
	}

	/**
	 * Builds one request on a new client with a 10 s connect timeout and a 660 s read timeout. A
	 * 200 returns the body with every line ending in '\n' and doubles the batch size. Any other
	 * status returns null, reads error_code from the body, and halves the batch size for non-GET
	 * requests.
	 */
	private String executeHttpRequest(String url, String method, String postData) {
		String responseString = "";
		LOG.info(method + ": " + url);
		try {
			HttpRequestBase request = null;

			HttpHost host = HttpHost.create(System.getProperty("sync.url", "https://" + SYNC_HOST + ":" + SYNC_PORT));

			if (method.equals("GET")) {
				request = new HttpGet("/" + url);
				// Any GET marks data as being received; requestSyncData or stopSync reset the
				// flag.
				this.receivingData = true;
			} else if (method.equals("POST")) {
				request = new HttpPost("/" + url);
				StringEntity entity = new StringEntity(postData, "UTF-8");
				entity.setContentType("application/json");
				((HttpPost) request).setEntity(entity);
			} else if (method.equals("PUT")) {
				request = new HttpPut("/" + url);
				StringEntity entity = new StringEntity(postData, "UTF-8");
				entity.setContentType("application/json");
				((HttpPut) request).setEntity(entity);
			} else if (method.equals("DELETE")) {
				request = new HttpDelete("/" + url);
			} else if (method.equals("PRACTICELOG")) {
				request = new HttpPost("/" + url);
				File file = new File(postData);
				MultipartEntity entity = new MultipartEntity();
				FileBody fileBody = new FileBody(file, "application/zip");
				entity.addPart(file.getName(), fileBody);
				((HttpPost) request).setEntity(entity);
			}

			// The raw session id from the login page is the whole Authorization value.
			request.setHeader("Authorization", this.jossoSessionId);
			request.setHeader("clientId", this.syncClientId);
			request.setHeader("clientVersion", "DESKTOP#1.0");
			request.setHeader("Accept", "application/de.obviza.sync.Content+json");
			request.setHeader("X-Sync-API-Version", "2.0");
			request.setHeader("Accept-Charset", "UTF-8");

			HttpParams clientParams = new BasicHttpParams();
			// Values are in milliseconds; the read timeout of 660000 allows eleven minutes for
			// large content replies.
			clientParams.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 10000);
			clientParams.setIntParameter(HttpConnectionParams.SO_TIMEOUT, 660000);
			HttpClient httpclient = new CustomHttpClient(clientParams);

			try {
				HttpResponse response = httpclient.execute(host, request);
				lastErrorResponseCode = response.getStatusLine().getStatusCode();
				reasonPhrase = response.getStatusLine().getReasonPhrase();
				this.lastErrorCode = 0;
				org.apache.http.HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream instream = entity.getContent();
					try {
						BufferedReader reader = new BufferedReader(new InputStreamReader(instream, "UTF-8"));
						String line;
						while ((line = reader.readLine()) != null) {
							responseString += line + '\n';
						}
						reader.close();
					} finally {
						try {
							instream.close();
						} catch (Exception e) { /* ignore */ }
					}
				}
			} finally {
				try {
					httpclient.getConnectionManager().shutdown();
				} catch (Exception e) { /* ignore */ }
			}

			// A 401 is not logged here because requestWithRetry handles it with a new login.
			if (lastErrorResponseCode != 200) {
				// Decrease batch size on server error.
				if (lastErrorResponseCode != 401) {
					LOG.info("Response status code = " + lastErrorResponseCode);
					LOG.info("Response status body = " + reasonPhrase);
					LOG.info("Response body = " + responseString);
				}

				Gson gson = new Gson();
				ErrorData errorData = null;
				try {
					errorData = gson.fromJson(responseString, ErrorData.class);
				} catch (JsonSyntaxException e) { /* ignore */ }
				this.lastErrorCode = errorData != null ? errorData.getError_code() : 0;

				// GET failures leave the batch size alone, since only uploads are batched.
				if (!method.equals("GET")) {
					decreaseBatchSize();
				}
				responseString = null;
			} else {
				// Increase batch size only on successful response.
				increaseBatchSize();
			}
		} catch (IOException ex) {
			lastErrorResponseCode = 1000;
			return null;
		} catch (Exception ex) {
			LOG.error("Sync db request error.", ex);
			LOG.info("postData = " + postData);
			LOG.info("Response status code = " + lastErrorResponseCode);
			LOG.info("Response status body = " + reasonPhrase);
			LOG.info("Response body = " + responseString);
			if (!method.equals("GET")) {
				decreaseBatchSize();
				lastErrorResponseCode = 1002;
			}
			return null;
		}
		return responseString;
	}

	/*
	 * Threads definitions
	 */

	class SyncThread extends Thread {

		/**
		 * Thread that runs one runSync pass; runSync and checkInterrupted compare the current
		 * thread with the registered instance to tell the live pass from a replaced one.
		 */
		SyncService sync;

		public SyncThread(SyncService sync) {
			super();
			this.sync = sync;
		}

		@Override
		public void run() {
			try {
				this.sync.runSync();
			} catch (Exception ex) {
				LOG.error("Error in sync thread.", ex);
			}
		}
	}

	class SyncContentGetThread extends Thread {

		/**
		 * Background download of changes since the last sync: it resumes a saved chunk, else
		 * requests content/<last sync date in millis>. Apart from the registered syncThread, it is
		 * the only thread checkInterrupted always lets run.
		 */
		SyncService sync;
		UserSetting userSetting;

		public SyncContentGetThread(SyncService sync, UserSetting userSetting) {
			super();
			this.sync = sync;
			this.userSetting = userSetting;
		}

		@Override
		public void run() {
			try {
				boolean result = false;
				if (this.userSetting.getLastSyncChunk() != null) {
					result = sync.requestSyncData("chunkdata/" + this.userSetting.getLastSyncChunk(), "GET", null,
							false, false, null);
					if (!result) {
						this.userSetting.setLastSyncChunk(null);
						cardDao.getDatabaseContext().getUserSettingDao().update(this.userSetting);
					}
				}

				if (!result) {
					// A missing last sync date throws here, and the catch below logs it.
					long timestamp = this.userSetting.getLastSyncDate().getTime();
					sync.requestSyncData("content/" + timestamp, "GET", null, false, false, null);
				}
			} catch (Exception ex) {
				LOG.error("Error in sync content get thread.", ex);
			}
		}
	}
}
