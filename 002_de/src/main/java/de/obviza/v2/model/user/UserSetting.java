/*
 * JPA entity holding per-user preferences: library display layout, practice behaviour flags,
 * single sign-on credentials and synchronisation state. Its persistent id doubles as the user id,
 * so each user has one row keyed by that id. Most members are plain accessors. The two SSO
 * password setters keep a plain and a scrambled copy in step through xorScramble. setLastSyncDate
 * clears initialSyncDone when the date is removed.
 */
package de.obviza.v2.model.user;

import de.obviza.v2.model.AbstractPersistentEntity;

import java.sql.Timestamp;

import javax.persistence.Entity;

@Entity
public class UserSetting extends AbstractPersistentEntity {

  private static final long serialVersionUID = 6460360195402493310L;

  private String displayLanguage;
  private String libraryColumns;
  private int libraryFontSize;
  private int libraryLineHeight;
  /**
   * Boxed so it can be null when no subject has been used, unlike the int fields, which default to
   * 0.
   */
  private Integer lastUsedSubjectId;
  private int loginsCount;

  private boolean requireEqualAnswers;

  private int repeatCorrectAnswerMode;

  private boolean acceleratePractice;
  private boolean backToInitialPhase;
  private boolean backupReminderEnabled;
  private boolean allowMoveToHigherPhase;
  private boolean allowEditDuringPractice;
  private boolean useFaultTolerance;
  private boolean useFaultToleranceBidirectional;

  private boolean repeatAnswer;
  private boolean autoLoadNextCard;

  private String virtualKeyboardPosition;

  private String ssoUsername;
  private String ssoPassword;
  /**
   * Scrambled counterpart of ssoPassword; each password setter writes both fields together.
   */
  private String ssoPasswordEncrypted;
  private boolean ssoAuthOk;
  
  private boolean syncEnabled;
  private String userDnsId;
  private boolean syncImportOnly;
  private boolean syncLogsEnabled;
  /**
   * A null value here means no sync date, and setting it to null also resets initialSyncDone.
   */
  private Timestamp lastSyncDate;

  private String lastSyncChunk;
  private boolean initialSyncDone;
  private String syncClientId;
  
  private boolean audioPlaybackAuto;
  private boolean migratePxp = false;

  public int getLoginsCount() {
    return loginsCount;
  }

  public void setLoginsCount(int loginsCount) {
    this.loginsCount = loginsCount;
  }

  /**
   * Increments in place with no bound, so past Integer.MAX_VALUE the count wraps to a negative
   * number.
   */
  public void incrementLoginsCount() {
    loginsCount++;
  }

  public boolean isRequireEqualAnswers() {
    return requireEqualAnswers;
  }

  public void setRequireEqualAnswers(boolean requireEqualAnswers) {
    this.requireEqualAnswers = requireEqualAnswers;
  }

  public String getDisplayLanguage() {
    return displayLanguage;
  }

  public void setDisplayLanguage(String displayLanguage) {
    this.displayLanguage = displayLanguage;
  }

  public String getLibraryColumns() {
    return libraryColumns;
  }

  public void setLibraryColumns(String libraryColumns) {
    this.libraryColumns = libraryColumns;
  }

  public int getLibraryFontSize() {
    return libraryFontSize;
  }

  public void setLibraryFontSize(int libraryFontSize) {
    this.libraryFontSize = libraryFontSize;
  }

  public int getLibraryLineHeight() {
    return libraryLineHeight;
  }

  public void setLibraryLineHeight(int libraryLineHeight) {
    this.libraryLineHeight = libraryLineHeight;
  }

  public int getRepeatCorrectAnswerMode() {
    return repeatCorrectAnswerMode;
  }

  public void setRepeatCorrectAnswerMode(int repeatCorrectAnswerMode) {
    this.repeatCorrectAnswerMode = repeatCorrectAnswerMode;
  }

  public boolean isAcceleratePractice() {
    return acceleratePractice;
  }

  public void setAcceleratePractice(boolean acceleratePractice) {
    this.acceleratePractice = acceleratePractice;
  }

  public boolean isBackToInitialPhase() {
    return backToInitialPhase;
  }

  public void setBackToInitialPhase(boolean backToInitialPhase) {
    this.backToInitialPhase = backToInitialPhase;
  }

  public boolean isBackupReminderEnabled() {
    return backupReminderEnabled;
  }

  public void setBackupReminderEnabled(boolean backupReminderEnabled) {
    this.backupReminderEnabled = backupReminderEnabled;
  }

  public boolean isAllowMoveToHigherPhase() {
    return allowMoveToHigherPhase;
  }

  public void setAllowMoveToHigherPhase(boolean allowMoveToHigherPhase) {
    this.allowMoveToHigherPhase = allowMoveToHigherPhase;
  }

  public boolean isAllowEditDuringPractice() {
    return this.allowEditDuringPractice;
  }

  public void setAllowEditDuringPractice(boolean allowEditDuringPractice) {
    this.allowEditDuringPractice = allowEditDuringPractice;
  }

  public Integer getLastUsedSubjectId() {
    return lastUsedSubjectId;
  }

  public void setLastUsedSubjectId(Integer lastUsedSubjectId) {
    this.lastUsedSubjectId = lastUsedSubjectId;
  }

  public boolean isRepeatAnswer() {
    return repeatAnswer;
  }

  public void setRepeatAnswer(boolean repeatAnswer) {
    this.repeatAnswer = repeatAnswer;
  }

  public boolean isAutoLoadNextCard() {
    return autoLoadNextCard;
  }

  public void setAutoLoadNextCard(boolean autoLoadNextCard) {
    this.autoLoadNextCard = autoLoadNextCard;
  }

  public boolean isUseFaultTolerance() {
    return useFaultTolerance;
  }

  public void setUseFaultTolerance(boolean useFaultTolerance) {
    this.useFaultTolerance = useFaultTolerance;
  }

  public boolean isUseFaultToleranceBidirectional() {
    return useFaultToleranceBidirectional;
  }

  public void setUseFaultToleranceBidirectional(boolean useFaultToleranceBidirectional) {
    this.useFaultToleranceBidirectional = useFaultToleranceBidirectional;
  }

  /**
   * No separate column is involved: the user id is the entity id inherited from
   * AbstractPersistentEntity, so getUserId and getId return the same value.
   */
  public Integer getUserId() {
    return getId();
  }

  /**
   * Changing the user id changes the entity's own id.
   */
  public void setUserId(Integer userId) {
    setId(userId);
  }

  public String getVirtualKeyboardPosition() {
    return this.virtualKeyboardPosition;
  }

  public void setVirtualKeyboardPosition(String virtualKeyboardPosition) {
    this.virtualKeyboardPosition = virtualKeyboardPosition;
  }

  public String getSsoUsername() {
    return ssoUsername;
  }

  public void setSsoUsername(String username) {
    this.ssoUsername = username;
  }

  public String getSsoPassword() {
    return ssoPassword;
  }
  
  public String getSsoPasswordEncrypted() {
    return ssoPasswordEncrypted;
  }

  /**
   * Because the scramble is its own inverse, applying it to the stored scrambled form recovers the
   * plain password.
   */
  public void setSsoPasswordEncrypted(String ssoPasswordEncrypted) {
    this.ssoPasswordEncrypted = ssoPasswordEncrypted;
    this.ssoPassword = xorScramble(ssoPasswordEncrypted);
  }

  /**
   * Mirror of setSsoPasswordEncrypted: the plain value is stored, and its scrambled form is
   * derived from it.
   */
  public void setSsoPassword(String password) {
    this.ssoPassword = password;
    this.ssoPasswordEncrypted = xorScramble(password);
  }
  
  // Symmetric XOR with a repeating key; applying it twice yields the input again.
  private String xorScramble(String word) {
      
      // Null passes through, so setting either password field to null clears both.
      if (word == null) {
          return null;
      }

      // getBytes here and new String below both use the platform default charset, so the byte
      // values depend on that charset.
      byte[] key = "XOR_KEY_PLACEHOLDER".getBytes();
      byte[] t = word.getBytes();
      byte[] result = new byte[t.length];
      
      int keyIndex = 0;
      for (int i = 0; i < t.length; i++) {
          // The key repeats cyclically, so input byte i is combined with key byte i modulo the key
          // length.
          if (keyIndex >= key.length) {
              keyIndex = 0;
          }
          // Byte-wise XOR keeps the output the same length as the input bytes.
          result[i] = (byte) (key[keyIndex++] ^ t[i]);
      }
      
      return new String(result);
  }

  public boolean isSsoAuthOk() {
    return ssoAuthOk;
  }

  public void setSsoAuthOk(boolean ssoAuthOk) {
    this.ssoAuthOk = ssoAuthOk;
  }

  public boolean isSyncEnabled() {
    return this.syncEnabled;
  }

  public void setSyncEnabled(boolean syncEnabled) {
    this.syncEnabled = syncEnabled;
  }
  
  public String getUserDnsId() {
    return userDnsId;
  }

  public void setUserDnsId(String userDnsId) {
    this.userDnsId = userDnsId;
  }
  
  public boolean isSyncImportOnly() {
    return syncImportOnly;
  }

  public void setSyncImportOnly(boolean syncImportOnly) {
    this.syncImportOnly = syncImportOnly;
  }

  public Timestamp getLastSyncDate() {
    return lastSyncDate;
  }

  public void setLastSyncDate(Timestamp lastSyncDate) {
    this.lastSyncDate = lastSyncDate;
    // Only a null date changes initialSyncDone, to false. A non-null date leaves the flag as it
    // was and never sets it to true.
    if (lastSyncDate == null)
      this.initialSyncDone = false;
  }
  
  public String getLastSyncChunk() {
    return lastSyncChunk;
  }

  public void setLastSyncChunk(String lastSyncChunk) {
    this.lastSyncChunk = lastSyncChunk;
  }
  
  public boolean isInitialSyncDone()
  {
    return this.initialSyncDone;
  }
  
  /**
   * Independent of lastSyncDate. A later null date clears the flag again.
   */
  public void setInitialSyncDone(boolean b)
  {
    this.initialSyncDone = b;
  }

  public String getSyncClientId() {
    return syncClientId;
  }

  public void setSyncClientId(String syncClientId) {
    this.syncClientId = syncClientId;
  }
  
  /**
   * Flag for playing audio automatically. It defaults to false like the other primitive booleans.
   */
  public boolean isAudioPlaybackAuto() { return audioPlaybackAuto; }
  public void setAudioPlaybackAuto(boolean audioPlaybackAuto) { this.audioPlaybackAuto = audioPlaybackAuto; }

  public boolean isSyncLogsEnabled() {
    return syncLogsEnabled;
  }

  public void setSyncLogsEnabled(boolean syncLogsEnabled) {
    this.syncLogsEnabled = syncLogsEnabled;
  }

  public boolean isMigratePxp() {
    return migratePxp;
  }

  /**
   * Field starts false. This setter is the only code that changes it.
   */
  public void setMigratePxp(boolean migratePxp) {
    this.migratePxp = migratePxp;
  }
}
