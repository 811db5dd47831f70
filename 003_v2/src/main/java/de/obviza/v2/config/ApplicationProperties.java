/*
 * Gathers application-wide static state: version strings from a resource bundle, the shared data,
 * config and backup directories, and the update-check URL. Static fields initialize in textual
 * order, so the bundle is loaded before the version strings that read it. The static block then
 * calls initialize: initDirectories chooses paths from the OS and the data-dir system properties,
 * createDataDirectories creates them, and setupMacOsReminder prepares macOS. The edition field is
 * assigned from outside and is needed by the URL and logging methods; it is still null while the
 * static block runs.
 */
package de.obviza.v2.config;

import de.obviza.util.prefs.RegistryFactory;
import de.obviza.v2.helper.LocaleHelper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Properties of application.
 */
public final class ApplicationProperties {
    public static final Logger log = LoggerFactory.getLogger(ApplicationProperties.class);

    /**
     * loadBundle returns null when the bundle is missing. getBundleString then yields null for
     * version, buildNumber and buildTime instead of failing class initialization.
     */
    public static final ResourceBundle bundle = loadBundle("phase-6");

    public static final String version = getBundleString("app.version");
    public static final String buildNumber = getBundleString("app.buildNumber");
    public static final String defaultDataDirectory = SystemUtils.USER_HOME + File.separatorChar + ".phase-6";

    /**
     * Public and unset here. getUrlVersionParameters and logSystemInfo dereference it, so it must
     * be assigned before they are called.
     */
    public static Edition edition;
    private final static ApplicationProperties instance = new ApplicationProperties();
    private static final String buildTime = getBundleString("app.buildTime");
    /**
     * Both are filled in by initDirectories. configDirectory stays null on Windows 95/98/ME and on
     * an unrecognised OS.
     */
    private static String allUsersApplicationData, configDirectory;
    private static File backupDirectory;

    private String minCompatibleVersion;

    static {
        // Runs once at class initialization, after every static field above has its value. Because
        // edition is null at this point, the compendio branch of initDirectories only applies if
        // initialize is called again after edition is set.
        initialize();
    }

    private ApplicationProperties() {}

    public static ApplicationProperties getInstance() {
        return instance;
    }

    public String getVersion() {
        return version;
    }

    public static String getAllUsersApplicationData() {
        return allUsersApplicationData;
    }

    public static File getBackupDirectory() {
        return backupDirectory;
    }

    public static File getUpdateConfigFile() {
        return new File(getAllUsersApplicationData(), "update.txt");
    }

    /** Query parameter for web update. */
    public String getUrlVersionParameters() {
        // Output has the form "v=…&e=desktop&jvi=…". Every value except jvi and hl passes through
        // urlEncode, so an OS name "Mac OS X" becomes "Mac+OS+X". The language code from
        // LocaleHelper is appended unencoded.
        Edition edition = ApplicationProperties.edition;
        final String v = version;

        StringBuilder sb = new StringBuilder("");
        sb.append("v=");
        sb.append(urlEncode(v));
        sb.append("&e=");
        sb.append(urlEncode(edition.getName()));
        sb.append("&jvi=");
        sb.append(SystemUtils.JAVA_VERSION_INT);
        sb.append("&osa=");
        sb.append(urlEncode(SystemUtils.OS_ARCH));
        sb.append("&osn=");
        sb.append(urlEncode(SystemUtils.OS_NAME));
        sb.append("&osv=");
        sb.append(urlEncode(SystemUtils.OS_VERSION));
        sb.append("&hl=");
        sb.append(LocaleHelper.getSupportedLocale(Locale.getDefault()).getLanguage());

        return sb.toString();
    }

    /** Download URL for web update. */
    public String getUpdateUrl() {
        final String path = "/download/";

        // The host can be replaced with the update.url system property. The result is host +
        // "/download/?" + the version parameters.
        StringBuilder sb = new StringBuilder(System.getProperty("update.url", "http://updates.example"));
        sb.append(path);
        sb.append("?" + getUrlVersionParameters());
        return sb.toString();
    }

    /**
     * Order matters: createDataDirectories uses backupDirectory, which only initDirectories
     * assigns. On macOS, setupMacOsReminder runs here and also inside initDirectories, so its
     * chmod and registration steps run twice.
     */
    public static void initialize() {
        initDirectories();
        createDataDirectories();
        setupMacOsReminder();
    }

    public String getDisplayBuildInfo() {
        // Gives "#<build number> - <build time>", with "null" in either place when the bundle was
        // missing.
        return MessageFormat.format("#{0} - {1}", buildNumber, buildTime);
    }

    /**
     * @return String for development versions, null for release
     */
    public String getDisplayBuildInfoIfDevelopment() {
        // Only versions containing "SNAPSHOT" count as development builds.
        if (version.contains("SNAPSHOT")) { return getDisplayBuildInfo(); }
        return null;
    }

    public String getMinCompatibleVersion() {
        return minCompatibleVersion;
    }

    public void setMinCompatibleVersion(String minCompatibleVersion) {
        this.minCompatibleVersion = minCompatibleVersion;
    }

    public static void logSystemInfo() {
        log.info(MessageFormat.format("phase-6-{0}-{1} (Build {2})", edition.getFullName(), version, instance.getDisplayBuildInfo()));
        // Java runtime version
        log.info(MessageFormat.format("Java: {0}", SystemUtils.JAVA_VERSION, System.getProperty("java.version")));
        log.info(MessageFormat.format("OS: {0} {1} ({2}), Locale: {3}", SystemUtils.OS_NAME, SystemUtils.OS_VERSION, SystemUtils.OS_ARCH,
                Locale.getDefault()));
    }

    /**
     * phase6.data.dir wins. Otherwise the older phase6.dir is used with a warning. The result then
     * feeds the per-OS choice of allUsersApplicationData and configDirectory.
     */
    private static void initDirectories() {
        // The data directory can be overridden with the "phase6.data.dir" system property.
        String alternativeDir = System.getProperty("phase6.data.dir");
        if (alternativeDir == null) {
            alternativeDir = System.getProperty("phase6.dir");
            if (alternativeDir != null) {
                log.warn("phase6.dir is deprecated (2010-01-27), phase6.data.dir should be used instead.");
            }
        }

        // True for anything that is not a Windows NT-family system. NT-family systems are matched
        // by flag or by OS name and version prefix (5.2, 6.1 to 6.3, 10.x) and go to
        // initWindowsDataDirectories.
        if (!SystemUtils.IS_OS_WINDOWS_NT && !SystemUtils.IS_OS_WINDOWS_2000 && !SystemUtils.IS_OS_WINDOWS_XP && !isOsVersion("Windows", "5.2")
                && !SystemUtils.IS_OS_WINDOWS_VISTA && !isOsVersion("Windows", "6.1") && !isOsVersion("Windows", "6.2")
                && !isOsVersion("Windows", "6.3") && !isOsVersion("Windows", "10.")) {
            if (!SystemUtils.IS_OS_WINDOWS_95 && !SystemUtils.IS_OS_WINDOWS_98 && !SystemUtils.IS_OS_WINDOWS_ME) {
                // On macOS, shared data goes in a system-wide folder or the override, created one
                // level deep with mkdir.
                if (SystemUtils.IS_OS_MAC_OSX) {
                    if (alternativeDir == null) {
                        allUsersApplicationData = "/Library/Application Support/Phase6";
                    } else {
                        allUsersApplicationData = alternativeDir;
                    }

                    File appDataFile = new File(allUsersApplicationData);
                    if (!appDataFile.exists()) {
                        appDataFile.mkdir();
                    }
                    setupMacOsReminder();
                    // The config directory is the shared path appended to the user's home. With
                    // home "/Users/x" and no override, it is "/Users/x/Library/Application
                    // Support/Phase6".
                    configDirectory = SystemUtils.USER_HOME + allUsersApplicationData;

                } else if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_UNIX) {
                    if (alternativeDir == null) {
                        allUsersApplicationData = "/usr/local/phase6";
                    } else {
                        allUsersApplicationData = alternativeDir;
                    }

                    // On Linux and Unix, per-user config always lives in defaultDataDirectory
                    // under the home directory, whatever the override.
                    configDirectory = defaultDataDirectory;
                } else {
                    // Any other OS requires the override; without it the process exits with status
                    // 1.
                    allUsersApplicationData = alternativeDir;

                    if (alternativeDir != null) {
                        log.info("Could not determine system automatically. Using -Dphase6.data.dir={}", alternativeDir);
                    } else {
                        log.error("Not supported OS: " + SystemUtils.OS_NAME + " v" + SystemUtils.OS_VERSION);
                        System.exit(1);
                    }
                }
            } else {
                try {
                    // On Windows 95/98/ME, the shared path comes from ALLUSERSPROFILE as printed
                    // by the shell's set command. configDirectory is left unassigned.
                    Properties prop = getEnvironmentProperties();
                    allUsersApplicationData = prop.getProperty("ALLUSERSPROFILE") + "\\Application Data\\Phase6";
                } catch (IOException e) {
                    log.error("Couldn't get System Properties", e);
                }
                log.info("Windows 95/98/ME are not supported.");
            }
        } else {
            initWindowsDataDirectories(alternativeDir);
        }

        // The compendio edition keeps shared data in the per-user config directory instead.
        if (edition != null && edition.getName().equals(Edition.compendioName)) {
            allUsersApplicationData = configDirectory;
        }

        // If allUsersApplicationData is still null, File(null, "backup") resolves to a relative
        // "backup" path.
        backupDirectory = new File(allUsersApplicationData, "backup");
    }

    /**
     * Initializes the Windows common application data and config directories.
     */
    private static void initWindowsDataDirectories(String alternativeDir) {
        // Without an override, shared data goes under the machine-wide Common AppData folder from
        // the registry (or ~/.phase-6 if that value is missing), and any VirtualStore copy is moved
        // aside. With an override, that path is used as is.
        if (alternativeDir == null) {
            final String key = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders";
            final String name = "Common AppData";
            String commonAppData = RegistryFactory.getWindowsRegistry().readLocalMachineString(key, name);
            if (commonAppData == null) {
                log.warn("Registry root key value missing: \"" + key + "\" \"" + name + "\"");
                log.debug("In the directory with phase-6.exe create text file \"phase-6.l4j.ini\" and add to it: -Dphase6.data.dir=\"C:\\ProgramData\\Phase6\"");
            }
            allUsersApplicationData = commonAppData == null ? defaultDataDirectory : commonAppData + File.separatorChar + "Phase6";
            // Only done when the registry path is used, not with an override.
            renameVirtualStoreDirectory();
        } else {
            allUsersApplicationData = alternativeDir;
        }

        final String key = "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders";
        final String name = "AppData";
        // Per-user config goes under the current user's AppData folder from the registry, or
        // defaultDataDirectory when that value is missing.
        String appData = RegistryFactory.getWindowsRegistry().readCurrentUserString(key, name);
        if (appData == null) {
            configDirectory = defaultDataDirectory;
        } else {
            configDirectory = appData + File.separatorChar + "Phase6";
        }
    }

    /**
     * Runs command.com /c set and parses its NAME=value lines with Properties.load. The finally
     * block closes the stream and destroys the process even if loading fails.
     */
    private static Properties getEnvironmentProperties() throws IOException {
        Properties allProperties = new Properties();
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("command.com /c set");
            allProperties.load(process.getInputStream());
        } finally {
            if (process != null) {
                process.getInputStream().close();
                process.destroy();
            }
        }
        return allProperties;
    }

    /**
     * Matches both values by prefix, so "10." covers "10.0". Returns false when either system
     * property is unavailable.
     */
    private static boolean isOsVersion(String name, String version) {
        if (SystemUtils.OS_NAME == null || SystemUtils.OS_VERSION == null) { return false; }
        return SystemUtils.OS_NAME.startsWith(name) && SystemUtils.OS_VERSION.startsWith(version);
    }

    /**
     * A missing bundle is swallowed and returned as null, so class initialization continues.
     */
    private static ResourceBundle loadBundle(String name) {
        ResourceBundle bundle = null;
        try {
            bundle = ResourceBundle.getBundle("phase-6");
        } catch (MissingResourceException e) { // NOPMD
            // ignored
        }
        return bundle;
    }

    /**
     * Returns null only when no bundle was loaded. A key absent from a loaded bundle makes
     * getString throw MissingResourceException.
     */
    private static String getBundleString(String key) {
        String value = null;
        if (bundle != null) {
            value = (String) bundle.getString(key);
        }
        return value;
    }

    /**
     * Moves the per-user VirtualStore copy of the shared folder aside. It is renamed to a sibling
     * whose name ends in "-virtual-backup-" plus a yyyyMMdd-HHmmss timestamp, where Locale.US
     * keeps the digits ASCII. A failed rename is only logged.
     */
    private static void renameVirtualStoreDirectory() {
        String userHome = SystemUtils.USER_HOME;
        File virtualAppdataDir = new File(userHome + "\\AppData\\Local\\VirtualStore\\ProgramData", "Phase6");
        if (virtualAppdataDir.exists()) {
            File backupDir = new File(virtualAppdataDir.getPath() + "-virtual-backup-"
                    + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Calendar.getInstance().getTime()));
            if (!virtualAppdataDir.renameTo(backupDir)) {
                log.warn("Could not rename: {}", virtualAppdataDir.getPath());
            } else {
                log.info("Successfully renamed: {}", virtualAppdataDir.getPath());
            }
        }
    }

    /**
     * Creates the shared directory with mkdirs, then creates backup with a single mkdir, which
     * works because its parent now exists. Failures are logged, not thrown. It relies on
     * initDirectories having set backupDirectory whenever allUsersApplicationData is set.
     */
    private static void createDataDirectories() {
        if (allUsersApplicationData != null) {
            File allUserAppDataDir = new File(allUsersApplicationData);
            if (!allUserAppDataDir.exists() && !allUserAppDataDir.mkdirs()) {
                log.info("Couldn't create common application data directory : {}", allUsersApplicationData);
            }

            if (!backupDirectory.exists()) {
                backupDirectory.mkdir();
            }
        }

        if (configDirectory != null) {
            File appDataDir = new File(configDirectory);
            if (!appDataDir.exists()) {
                if (!appDataDir.mkdirs()) {
                    log.info("Couldn't create config dir: {}.", configDirectory);
                }
            }
        }
    }

    @SuppressWarnings("unused")
    private static void createDatabaseDirectory() {
        File dataDir = new File(allUsersApplicationData, "database");
        if (!dataDir.exists()) {
            if (!dataDir.mkdirs()) {
                log.info("Couldn't create configugration directory " + allUsersApplicationData + File.separatorChar + "database");
            }
        }
    }

    /**
     * Acts only on macOS. It makes the shared data tree accessible to all users, registers the
     * bundled reminder app with Launch Services and touches it. If the user has no LaunchAgents
     * plist yet, it also installs and loads the bundled one. Each external command is awaited
     * before the next, and a failure is logged or dropped by the outer catch without stopping the
     * application.
     */
    public static void setupMacOsReminder() {
        if (!SystemUtils.IS_OS_WINDOWS_NT && !SystemUtils.IS_OS_WINDOWS_2000 && !SystemUtils.IS_OS_WINDOWS_XP) {
            if (SystemUtils.IS_OS_MAC_OSX) {
                try {
                    String path = null;

                    try {
                        Runtime runtime = Runtime.getRuntime();
                        // Grants every user read and write across the whole shared data tree, and
                        // execute only on its directories and on files that are executable already.
                        Process chmod = runtime.exec(new String[] { "chmod", "-R", "a+rwX", allUsersApplicationData });
                        chmod.waitFor();
                    } catch (InterruptedException e) {
                        log.error("Couldn't chmod database dir: {}.", allUsersApplicationData, e);
                    }

                } catch (IOException e) {
                    log.error("Cannot determine install path of application.", e);
                }
                try {
                    String reminderAppName = "de.obviza.reminder.agent";
                    String reminderPlistName = reminderAppName + ".plist";
                    String path = "/System/Library/Frameworks/CoreServices.framework/Versions/A/Frameworks/LaunchServices.framework/Versions/A/Support/lsregister";

                    // These paths start with ".", so they resolve against the working directory.
                    // The bundled app is found only when the process starts in the directory that
                    // contains the reminder folder.
                    File bundledAgent = new File("." + File.separator + "reminder/phase-6-reminder.app/Contents/Resources" + File.separator
                            + reminderPlistName);
                    File sourceApp = new File("." + File.separator + "reminder/phase-6-reminder.app");

                    File agent = new File(SystemUtils.USER_HOME + File.separator + "Library" + File.separator + "LaunchAgents"
                            + File.separator + reminderPlistName);
                    File agentnoext = new File(SystemUtils.USER_HOME + File.separator + "Library" + File.separator + "LaunchAgents"
                            + File.separator + reminderAppName);

                    if (sourceApp.exists()) {
                        Process setupApp = null;
                        Runtime runtime = Runtime.getRuntime();
                        try {
                            setupApp = runtime.exec(new String[] { path, "-r", sourceApp.getAbsolutePath() });
                            setupApp.waitFor();
                        } catch (Exception e) {
                            log.warn("Couldn't add phase-6-reminder.app to Launch Services DB.");
                        }

                        try {
                            setupApp = runtime.exec(new String[] { "touch", sourceApp.getAbsolutePath() });
                            setupApp.waitFor();
                        } catch (Exception e) {
                            log.warn("Couldn't touch phase-6-reminder.app found in " + sourceApp.getAbsolutePath() + ".");
                        }
                    }

                    // Installation happens once per user: an existing plist in
                    // ~/Library/LaunchAgents skips copying and loading.
                    if (!agent.exists()) {
                        if (bundledAgent.exists()) {
                            Process copy = null;
                            Process launchdLoad = null;
                            Runtime runtime = Runtime.getRuntime();
                            try {
                                copy = runtime.exec(new String[] { "cp", bundledAgent.getAbsolutePath(), agent.getAbsolutePath() });
                                copy.waitFor();
                            } catch (Exception e) {
                                log.error("Couldn't copy reminder file.", e);
                            }
                            // RunAtLoad is set to false before launchctl load, so loading does not
                            // start the agent now, then back to true so it starts at later logins.
                            // defaults is given the path without .plist because it adds that
                            // extension itself. plutil rewrites the file as XML after each
                            // defaults write.
                            try {
                                launchdLoad = runtime.exec(new String[] { "defaults", "write", agentnoext.getAbsolutePath(), "RunAtLoad",
                                        "-bool", "false" });
                                launchdLoad.waitFor();
                                launchdLoad = runtime.exec(new String[] { "plutil", "-convert", "xml1", agent.getAbsolutePath() });
                                launchdLoad.waitFor();
                                launchdLoad = runtime.exec(new String[] { "launchctl", "load", agent.getAbsolutePath() });
                                launchdLoad.waitFor();
                                launchdLoad = runtime.exec(new String[] { "defaults", "write", agentnoext.getAbsolutePath(), "RunAtLoad",
                                        "-bool", "true" });
                                launchdLoad.waitFor();
                                launchdLoad = runtime.exec(new String[] { "plutil", "-convert", "xml1", agent.getAbsolutePath() });
                                launchdLoad.waitFor();
                            } catch (Exception e1) {
                                log.error("Launchd couldn't load reminder file.", e1);
                            }
                        } else {
                            log.error("Reminder file doesn't exists: " + bundledAgent.getAbsolutePath());
                        }
                    }
                } catch (Exception e) {}
            }
        }
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the catch only satisfies the checked
     * exception. Spaces become "+".
     */
    private static String urlEncode(String string) {
        try {
            return URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
