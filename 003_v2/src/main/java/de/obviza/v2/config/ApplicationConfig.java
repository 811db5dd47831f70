/*
 * Turns an XML settings file into one shared settings object. The constructor stores itself as the
 * static instance and parses the file with JDOM, with external entities turned off. It reads the
 * root's server attribute, then passes the root element to six readers in turn: database, factory
 * phases, cache, date, options and mail. Each reader overwrites field defaults only when its
 * element exists. getInstance builds the object on first use from the path Configuration resolves
 * for application.xml, and two accessors combine the date letters and separator into
 * database-specific patterns.
 */
package de.obviza.v2.config;

import de.obviza.v2.common.Configuration;
import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.model.Phase;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class ApplicationConfig {
    public static final String configFileName = "application.xml";

    /**
     * Assigned as the first step of the constructor, so the most recently started construction is
     * what getInstance hands out.
     */
    private static ApplicationConfig instance;
    private Edition edition;
    /**
     * readDatabaseSettings recomputes the three database flags from databaseType. At most one of
     * them is true, and none is when the type is null or unrecognised.
     */
    private boolean server, hsql, mysql, h2;
    private String databaseUrl, databaseUserName, databasePassword;
    private String databaseDriverClass;
    private String databaseType = "h2";
    private int databaseMaxConnections = 20;
    private Map<Integer, Phase> defaultPhases = new HashMap<Integer, Phase>();
    /**
     * 64 MiB expressed in bytes (67108864); replaced when the cache element carries a size.
     */
    private long cacheSize = 64 * 1024 * 1024;
    /**
     * One letter per date part, in display order, drawn from d, m and Y. The format getters read
     * exactly the first three characters.
     */
    private String dateFormat = "mdY";
    private String dateSeparator = "/";
    private boolean importFromOtherUser = false;
    private String smtpHost = "localhost", smtpPort = "25", mailFrom = "support@vocabtrainer.example";

    public ApplicationConfig(String fileName) {
        instance = this;

        File file = new File(fileName);

        if (!file.exists()) {
            throw new ApplicationException("Couldn't find config file " + fileName);
        }

        SAXBuilder jdomsb = new SAXBuilder();
        // external entities are not resolved
        jdomsb.setFeature("http://xml.org/sax/features/external-general-entities", false);
        jdomsb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document configFile;
        try {
            configFile = jdomsb.build(file);
        } catch (JDOMException e) {
            throw new ApplicationException("Couldn't read config file " + fileName, e);
        } catch (IOException e) {
            throw new ApplicationException("Couldn't read config file " + fileName, e);
        }

        Element rootElement = configFile.getRootElement();
        // Only the exact value "true" turns server mode on. This must run before
        // readDatabaseSettings, whose MySQL check reads it.
        server = rootElement.getAttributeValue("server") != null && rootElement.getAttributeValue("server").equals("true");
        readDatabaseSettings(rootElement);
        readFactoryPhases(rootElement);
        readCacheSize(rootElement);
        readDateSettings(rootElement);
        readOptions(rootElement);
        readMailSettings(rootElement);
    }

    public static ApplicationConfig getInstance() {
        if (instance == null) {
            String fileName = Configuration.getConfigFilePath(configFileName);
            instance = new ApplicationConfig(fileName);
        }

        return instance;
    }

    /**
     * With a database element present, every attribute is copied as is, so a missing one becomes
     * null. A missing or non-numeric maxConnections makes Integer.parseInt throw
     * NumberFormatException. Without the element the defaults stay (type h2, 20 connections). The
     * type match ignores case.
     */
    private void readDatabaseSettings(Element root) {
        Element dbTag = root.getChild("database");
        if (dbTag != null) {
            databaseUrl = dbTag.getAttributeValue("ConnectURI");
            databaseUserName = dbTag.getAttributeValue("Username");
            databasePassword = dbTag.getAttributeValue("Password");
            databaseDriverClass = dbTag.getAttributeValue("DriverClass");
            databaseType = dbTag.getAttributeValue("Type");
            databaseMaxConnections = Integer.parseInt(dbTag.getAttributeValue("maxConnections"));
        }
        hsql = "hsql".equalsIgnoreCase(databaseType);
        h2 = "h2".equalsIgnoreCase(databaseType);
        mysql = "mysql".equalsIgnoreCase(databaseType);
        if (!server && mysql) {
            throw new ApplicationException("Configuration error:" + "MySQL DB can only be used for server mode");
        }
    }

    /**
     * Phases are numbered from 1 in document order: durations 1, 3 and 7 give {1: Phase(1), 2:
     * Phase(3), 3: Phase(7)}. A missing or non-numeric duration makes Integer.valueOf throw.
     */
    private void readFactoryPhases(Element root) {
        // read factory phases
        List<Element> phases = root.getChildren("factoryphase");

        int i = 1;
        for (Element phase : phases) {
            String interval = phase.getAttributeValue("duration");
            defaultPhases.put(i++, new Phase(Integer.valueOf(interval)));
        }
    }

    /**
     * Size is given in megabytes and converted to bytes in long arithmetic: size="128" gives 128 ×
     * 1024 × 1024 = 134217728.
     */
    private void readCacheSize(Element root) {
        Element cacheTag = root.getChild("cache");
        if (cacheTag != null && cacheTag.getAttributeValue("size") != null) {
            cacheSize = Long.parseLong(cacheTag.getAttributeValue("size")) * 1024 * 1024;
        }
    }

    private void readDateSettings(Element root) {
        Element dateTag = root.getChild("date");
        if (dateTag != null) {
            dateFormat = dateTag.getAttributeValue("format");
            dateSeparator = dateTag.getAttributeValue("separator");
        }
    }

    private void readOptions(Element root) {
        Element optionTag = root.getChild("option");
        if (optionTag != null) {
            importFromOtherUser = Boolean.parseBoolean(optionTag.getAttributeValue("importFromOtherUser"));
        }
    }

    private void readMailSettings(Element root) {
        Element mailTag = root.getChild("mail");
        if (mailTag != null) {
            smtpHost = mailTag.getAttributeValue("smtpServer");
            smtpPort = mailTag.getAttributeValue("smtpPort");
            mailFrom = mailTag.getAttributeValue("mailFrom");
        }
    }

    public Edition getEdition() {
        return edition;
    }

    public void setEdition(Edition edition) {
        this.edition = edition;
    }

    public boolean isServer() {
        return server;
    }

    public String getDatabaseUrl() {
        return databaseUrl;
    }

    public String getDatabasePassword() {
        return databasePassword;
    }

    public String getDatabaseUserName() {
        return databaseUserName;
    }

    public String getDatabaseDriverClass() {
        return databaseDriverClass;
    }

    public String getDatabaseType() {
        return databaseType;
    }

    public boolean isH2() {
        return h2;
    }

    public void setH2(boolean h2) {
        this.h2 = h2;
    }

    public boolean isHsql() {
        return hsql;
    }

    public void setHsql(boolean hsql) {
        this.hsql = hsql;
    }

    public boolean isMysql() {
        return mysql;
    }

    public int getDatabaseMaxConnections() {
        return databaseMaxConnections;
    }

    /**
     * Returns the live map, so a caller's changes are seen by every other user of this config.
     */
    public Map<Integer, Phase> getDefaultPhases() {
        return defaultPhases;
    }

    public long getCacheSize() {
        return cacheSize;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public String getDateSeparator() {
        return dateSeparator;
    }

    /**
     * Builds letter-separator-letter-separator-letter and then widens each letter: "mdY" with "/"
     * becomes "m/d/Y", then "MM/dd/yyyy". The replacements match single case-sensitive letters, so
     * a separator containing d, m or Y would be widened too.
     */
    public String getH2DateFormat() {
        return (dateFormat.charAt(0) + dateSeparator + dateFormat.charAt(1) + dateSeparator + dateFormat.charAt(2)).replaceAll("d", "dd")
                .replaceAll("m", "MM").replaceAll("Y", "yyyy");
    }

    /**
     * Prefixes each letter with %: "mdY" with "/" gives "%m/%d/%Y".
     */
    public String getMysqlDateFormat() {
        return "%" + dateFormat.charAt(0) + dateSeparator + "%" + dateFormat.charAt(1) + dateSeparator + "%" + dateFormat.charAt(2);
    }

    public boolean isImportFromOtherUser() {
        return importFromOtherUser;
    }

    public String getMailFrom() {
        return mailFrom;
    }

    public String getSmtpPort() {
        return smtpPort;
    }

    public String getSmtpHost() {
        return smtpHost;
    }
}
