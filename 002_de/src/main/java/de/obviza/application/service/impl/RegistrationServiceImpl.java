/*
 * Decides whether this installation is registered or still in its trial period, and stores that
 * result in an encrypted file shared by all users. activate normalizes a code, looks it up in a
 * blacklist and whitelist held in an embedded H2 database, and otherwise checks its format, its
 * product prefix, a chain of digit checks and two checksum letters. isRegistered reads the file
 * back, checks the stored code and machine id, repeats the database and prefix checks, and updates
 * the trial days that getEvaluationDaysLeft returns. saveRegistration writes the file from both
 * paths and uses the installTimeMillis field, so isRegistered should run first.
 */
package de.obviza.application.service.impl;

import de.obviza.application.service.RegistrationService;
import de.obviza.crypt.CipherFactory;
import de.obviza.util.DateTimeUtils;
import de.obviza.util.prefs.RegistryFactory;
import de.obviza.v2.common.Configuration;
import de.obviza.v2.config.ApplicationProperties;
import de.obviza.v2.persistence.dao.DatabaseContext;
import de.obviza.v2.util.V1CryptUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegistrationServiceImpl implements RegistrationService
{
    public static final Logger logger = LoggerFactory.getLogger(RegistrationServiceImpl.class);
    
    /**
     * The file lives in the all-users application data folder, so every account on the machine
     * shares one registration state.
     */
    private static final File registrationFile = new File(ApplicationProperties.getAllUsersApplicationData(), ".p6l");

    /**
     * Used as the default days left when the file can't be read as the current format, and as the
     * upper bound on evaluationDaysLeft.
     */
    private static final int evaluationDays = 14;

    // major part of the registration file format version
    private static final int formatVersion = 2;

    // minor part of the registration file format version
    private static final int minimumVersion = 1;

    /**
     * The pattern text is decrypted once at class load and rewritten by the replace steps before
     * it is compiled. A normalized code must match it in full before any digit check in activate
     * runs.
     */
    private static final Pattern codePattern = Pattern.compile(V1CryptUtils.decrypt("2AK7UPM83MWU6NFPEDU7MNFCWEQ4EF9UMKUKLPG9EQ7FNPA7Y73GBH99AN4XZG865VUWE9H2CPNRGQWARQMC8FK7HKBT6VQH995SFUYLAZBJ8QUYX56UCX677AT9QCVTNPEWABN5BZHE2SQA9EGGA9MS8432HNCFNERA7BQUE3M7CPBBXF8H4DVLS4LLV2NV3YXKYT").replace(" U", "{U")
                .replace("r ", "r}").replaceAll("  ([dp])", "\\\\$1").replaceAll(" (\\d) ", "{$1}"));

    /**
     * matches() needs the whole two-letter prefix to equal one of the alternatives, so "CD" passes
     * and "CDX" does not.
     */
    private final Pattern productCodePattern = Pattern.compile("CD|MA|WA|CA|EA|TA|MB|WB|CB|EB|TB|MJ|WJ|CJ|EJ|TJ|KA|KB|KC|KD");

    private final Pattern specialEditionCodePattern = Pattern.compile("VC");

    /**
     * Upper-cases the code and drops quotes, dashes and spaces, so " ab-12 'c " becomes "AB12C". A
     * null code gives "" rather than null.
     */
    private String normalizeCode(String code)
    {
        return (code == null) ? "" : code.trim().toUpperCase().replace("'", "").replace("-", "").replace(" ", "");
    }

    /**
     * Shared by the lookup methods; openDatabase sets it and closeDatabase closes it around each
     * group of lookups.
     */
    private java.sql.Connection connection;

    /**
     * Opens a read-only style H2 URL that points into a zip archive in the application's lib
     * folder. Any failure, including a missing driver, is logged and reported as false.
     */
    private boolean openDatabase()
    {
        try
        {
            Class.forName("org.h2.Driver");
            final String libFolder = Configuration.getDirectory("lib");
            String zipfilepath = libFolder + (File.separator) + "spring-pcd-3.0.1.RELEASE.jar";
            connection = DriverManager.getConnection("jdbc:h2:zip:" + zipfilepath + "!/codes;user=cc;password=<db-password>");

            return true;
        }
        catch (Exception e)
        {
            logger.error("Error open db", e);
            return false;
        }
    }

    private void closeDatabase()
    {
        try
        {
            // closeDatabase is also called after a failed open, where no usable connection may
            // exist; any error here is logged and swallowed.
            connection.close();
        }
        catch (Exception e)
        {
            logger.error("Error close db", e);
        }
    }

    /**
     * Returns true when at least one row has this code. The table name is put straight into the
     * SQL, and callers pass only the fixed names "whitelist" and "blacklist".
     */
    private boolean existsInTable(String table, String code) throws SQLException
    {

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            stmt = connection.prepareStatement("SELECT * FROM " + table + " WHERE code = ?");
            stmt.setString(1, code);
            rs = stmt.executeQuery();
            return rs.next();
        }
        finally
        {
            // rs or stmt can still be null if preparing or executing failed; each close is tried
            // separately and its error ignored, so the first close failing does not skip the
            // second.
            try
            {
                rs.close();
            }
            catch (Exception e)
            {
                // ignore
            }
            try
            {
                stmt.close();
            }
            catch (Exception e)
            {
                // ignore
            }
        }
    }

    /**
     * A lookup error counts as not whitelisted, so the code then has to pass the format checks.
     */
    private boolean isWhitelisted(String code)
    {
        try
        {
            return existsInTable("whitelist", code);
        }
        catch (Exception e)
        {
            logger.error("Error select db", e);
            return false;
        }
    }

    /**
     * A lookup error counts as blacklisted, so a failed query rejects the code instead of letting
     * it through.
     */
    private boolean isBlacklisted(String code)
    {
        try
        {
            return existsInTable("blacklist", code);
        }
        catch (Exception e)
        {
            logger.error("Error select db", e);
            return true;
        }
    }

    @Override
    public boolean activate(String code)
    {

        if (StringUtils.isBlank(code))
            return false;

        final String normalizedCode = normalizeCode(code);

        // The blacklist is checked before the whitelist, so a code in both tables is rejected. The
        // database is closed before saving so the file write does not hold the connection open.
        if (openDatabase())
        {
            if (this.isBlacklisted(normalizedCode))
            {
                closeDatabase();
                return false;
            }
            if (this.isWhitelisted(normalizedCode))
            {
                closeDatabase();
                // A whitelisted code is saved and accepted without the pattern, prefix or checksum
                // checks below.
                saveRegistration(true, normalizedCode);
                return true;
            }
            closeDatabase();
        }
        else
        {
            // If the database can't be opened, activation fails outright, even for a code that
            // would pass the format checks.
            closeDatabase();
            return false;
        }

        // After a non-listed code matches the pattern, the fixed positions read below are parsed
        // with Integer.parseInt, so they must hold digits.
        if (!codePattern.matcher(normalizedCode).matches())
            return false;

        // The allowed prefixes depend on the running edition; see matchesProductPrefix.
        String prefix = getCodePrefix(normalizedCode);
        if (!matchesProductPrefix(prefix))
            return false;

        // 1. check: the number at positions 3 and 4 is not smaller than 10

        String encoded12_15 = normalizedCode.substring(4, 8);
        // The two-digit number at indexes 2 and 3 must be at least 10, so "AB09..." is rejected.
        int y11 = Integer.parseInt(normalizedCode.substring(2, 4));
        if (y11 < 10)
        {
            return false;
        }

        // 2. check: that number modulo 9 matches the digit at position 6

        int l12 = modulo(y11, 9);
        // Example: for y11 = 23, 23 % 9 = 5, so index 5 must be '5'; for y11 = 27 the remainder is
        // 0 and modulo turns it into 1, so index 5 must be '1'. l13 is the digit at index 6.
        int l12b = Integer.parseInt(encoded12_15.substring(1, 2));
        int l13 = Integer.parseInt(encoded12_15.substring(2, 3));

        if (l12 != l12b)
            return false;

        // 3. check: the digits at positions 6 and 7 modulo 3 match the digit at position 11

        String encoded16_19 = normalizedCode.substring(8, 12);
        // The digits at indexes 5 and 6 are joined into one number, for example 5 and 3 give 53,
        // and 53 % 3 = 2 must equal the digit at index 10. h17b is the digit at index 11.
        int bb = Integer.parseInt(String.valueOf(l12) + String.valueOf(l13));
        bb = modulo(bb, 3);
        int db = Integer.parseInt(encoded16_19.substring(2, 3));
        int h17b = Integer.parseInt(encoded16_19.substring(3, 4));

        if (bb != db)
            return false;

        // 4. check: the digits at positions 11 and 12 modulo 4 match the digit at position 13

        String encoded20_23 = normalizedCode.substring(12, 16);
        // Indexes 10 and 11 are joined the same way, for example 2 and 7 give 27, and 27 % 4 = 3
        // must equal the digit at index 12. l21 is the digit at index 13.
        bb = Integer.parseInt(String.valueOf(db) + String.valueOf(h17b));
        bb = modulo(bb, 4);
        int l20 = Integer.parseInt(encoded20_23.substring(0, 1));
        int l21 = Integer.parseInt(encoded20_23.substring(1, 2));

        if (bb != l20)
            return false;

        // 5. check: the digits at positions 13 and 14 modulo 5 match the digit at position 18

        String encoded24_27 = normalizedCode.substring(16, 20);
        // Indexes 12 and 13 are joined, for example 3 and 4 give 34, and 34 % 5 = 4 must equal the
        // digit at index 17. A multiple of 5 such as 35 needs '1', because modulo never returns 0.
        bb = Integer.parseInt(String.valueOf(l20) + String.valueOf(l21));
        bb = modulo(bb, 5);
        int adfc21 = Integer.parseInt(encoded24_27.substring(1, 2));

        if (bb != adfc21)
            return false;

        // The last check compares the letters at indexes 16 and 19 with the ones computed from all
        // other characters.
        if (!verifyChecksum(normalizedCode))
            return false;

        // Saves the code with the current installTimeMillis field and this machine's id.
        saveRegistration(true, normalizedCode);
        return true;
    }

    private String getCodePrefix(String code)
    {
        return code.substring(0, 2);
    }

    private boolean matchesProductPrefix(String prefix)
    {
        // A special-edition build accepts only the special-edition prefix, and every other build
        // accepts only the product prefixes, so neither accepts the other's codes.
        return ApplicationProperties.edition.isCompendio() ? //
                specialEditionCodePattern.matcher(prefix).matches() : //
                productCodePattern.matcher(prefix).matches();
    }

    /**
     * Indexes 16 and 19 hold the checksum letters; they are left out of the sum and then compared
     * with the letters computed from it.
     */
    private boolean verifyChecksum(String code)
    {
        // positions of the checksum letters, skipped when summing
        final int z1_9_upcase = 16;
        final int xyz_upcase = 19;

        // checksum is generated by summing up all code chars (digits by their value), multiplied by their 1-based position
        int sum = 0;
        char codeCharAtIndex;
        for (int i = 0; i < code.length(); i++)
        {
            if (i != z1_9_upcase && i != xyz_upcase)
            {
                codeCharAtIndex = code.charAt(i);
                if (Character.isDigit(codeCharAtIndex))
                {
                    // A digit counts by its numeric value, for example '7' counts as 7, while any
                    // other character counts by its char code, so 'A' counts as 65.
                    codeCharAtIndex = (char) Integer.parseInt(String.valueOf(codeCharAtIndex));
                }
                sum += codeCharAtIndex * (i + 1);
            }
        }

        char z1_9_calcUpcase;
        char xyz_calcUpcase;

        String sumStr = String.valueOf(sum);
        // The decimal sum is split into two halves, the first one shorter when the length is odd.
        // For example, 12345 gives "12" and "345"; 12 % 26 = 12 gives 'L', and 345 % 26 = 7 gives
        // 'G'.
        int l = sumStr.length() / 2;
        z1_9_calcUpcase = checksumLetter(sumStr.substring(0, l));
        xyz_calcUpcase = checksumLetter(sumStr.substring(l));

        // vergleich mit chars
        if (z1_9_calcUpcase == code.charAt(z1_9_upcase) && xyz_calcUpcase == code.charAt(xyz_upcase))
            return true;

        return false;
    }

    private char checksumLetter(String s)
    {
        return replaceAmbiguousLetter(numberToLetter(Integer.parseInt(s)));
    }

    private char numberToLetter(int number)
    {
        // Adding 64 maps 1 to 'A' and 25 to 'Y'. A multiple of 26 becomes 1 through modulo, so 'Z'
        // is never produced.
        return (char) (modulo(number, 26) + 64); // 1 => A
    }

    private char replaceAmbiguousLetter(char letter)
    {
        // 'I' becomes 'J' and 'O' becomes 'P', so neither letter can appear as a checksum letter.
        if (letter == 'I' || letter == 'O') // replace I and O because they look like the digits 1 and 0
            return (char) (letter + 1); // I -> J and O -> P;
        else
            return letter;
    }

    /**
     * Returns 1 instead of 0 when a divides evenly, so 18 with b = 9 gives 1. The digit checks in
     * activate and the checksum letters both depend on this rule.
     */
    private int modulo(int a, int b)
    {
        int res = a % b;
        if (res == 0)
            res = 1;

        return res;
    }

    /**
     * evaluationDaysLeft changes only on the unactivated path of isRegistered and starts at 0.
     * installTimeMillis is loaded or set there and written by saveRegistration.
     */
    private long evaluationDaysLeft;
    private long installTimeMillis;

    @Override
    public boolean isRegistered()
    {
        boolean activated = false;
        final long nowMillis = DateTimeUtils.now().getTimeInMillis();
        String code = null;
        long daysLeft = evaluationDays;
        if (registrationFile.exists())
        {
            try
            {
                // The decrypted text has one field per line: the version as major.minor, the
                // activated flag, the install time in milliseconds, the code and the machine id.
                final InputStream in = new FileInputStream(registrationFile);
                final String data = CipherFactory.getCipherProvider().decrypt(in);
                in.close();
                final String[] lines = data.split("\n");
                // Only the major part is compared. A file whose major version is not 2 is treated
                // as not activated, and daysLeft stays at evaluationDays.
                int version = Integer.parseInt(lines[0].split("\\.")[0]);

                if (version == formatVersion)
                {
                    activated = Boolean.parseBoolean(lines[1]);
                    installTimeMillis = Long.parseLong(lines[2]);
                    // Both dates are cut to midnight, so daysLeft counts whole calendar days. A
                    // file installed three days ago gives 14 - 3 = 11.
                    final DateMidnight now = new DateTime(nowMillis).toDateMidnight();
                    final DateMidnight endTime = new LocalDateTime(installTimeMillis).toDateTime().toDateMidnight()
                            .plus(Days.days(evaluationDays));
                    daysLeft = Days.daysBetween(now, endTime).getDays();

                    if (activated)
                    {
                        // An activation needs a non-empty stored code. If the fourth line is
                        // missing or empty, the install is treated as not activated.
                        if (lines.length > 3)
                        {
                            code = normalizeCode(lines[3]);
                            if ("".equals(code))
                            {
                                code = null;
                                activated = false;
                            }
                        }
                        else
                        {
                            activated = false;
                        }

                        // if computerID not the same => deactivate
                        if (lines.length > 4 && !getComputerID().equals(lines[4]))
                        {
                            // A stored machine id that differs from the current one cancels the
                            // activation. A file without that line skips this check.
                            activated = false;
                        }
                    }
                }

            }
            catch (IOException ex)
            {
                // Any read, decrypt or parse failure reports the install as not registered and
                // leaves evaluationDaysLeft unchanged.
                return false;
            }
            catch (Throwable ex)
            {
                return false;
            }
        }
        else
        {
            // first run of installation
            installTimeMillis = nowMillis;
            // With no file, the install time is set to now and an unactivated entry with an empty
            // code is written, which starts the trial.
            saveRegistration(activated, code);
        }

        if (activated)
        {
            // code is non-empty here, because activated stays true only after a non-empty code was
            // read.
            final String prefix = this.getCodePrefix(code);
            if (openDatabase())
            {
                if (this.isBlacklisted(code))
                {
                    // The blacklist applies again on every check. A whitelisted code skips the
                    // prefix test, and any other code must still match the current edition's
                    // prefixes.
                    activated = false;
                }
                else if (!isWhitelisted(code))
                {
                    activated = matchesProductPrefix(prefix);
                }

            }
            else
            {
                // If the database can't be opened, the install is reported as not registered.
                activated = false;
            }
            closeDatabase();
        }
        else
        {
            try
            {
                // Trial days are also counted from the user data's install age. If that lookup
                // fails, the previous evaluationDaysLeft is kept.
                long createdOn = DatabaseContext.getInstance().getUserDao().getDaysAfterInstall();
                evaluationDaysLeft = evaluationDays - createdOn;
            }
            catch (Exception e)
            {
            }
            // Uses the smaller of the two counts. For example, 14 - 5 = 9 from the user data and
            // 11 from the file gives 9.
            if (daysLeft < evaluationDaysLeft)
                evaluationDaysLeft = daysLeft;
            // A count above the trial length is set to 0. For example, a user-data age of -3 gives
            // 17, and if daysLeft is 16, the smaller value 16 is still above 14, so the result is
            // 0.
            if (evaluationDaysLeft > evaluationDays)
                evaluationDaysLeft = 0;
        }

        return activated;
    }

    /**
     * Writes the same line format that isRegistered reads, always with version "2.1" and the
     * current machine id.
     */
    private void saveRegistration(boolean registered, String code)
    {
        StringBuilder sb = new StringBuilder();

        sb.append(formatVersion + "." + minimumVersion).append('\n').append(registered).append('\n').append(installTimeMillis).append('\n');
        sb.append((code == null) ? "" : code).append('\n').append(getComputerID()).append('\n');
        String data = null;
        try
        {
            data = CipherFactory.getCipherProvider().encrypt(sb.toString());
        }
        catch (Exception e)
        {
            // ignore
        }
        // An encryption or write failure leaves the existing file as it was, and the caller is not
        // told.
        if (data != null)
        {
            try
            {
                FileUtils.writeStringToFile(registrationFile, data, "UTF-8");
            }
            catch (IOException e)
            {
                // ignore
            }
        }
    }

    /**
     * Returns an id used to tie a registration to this machine.
     */
    private String getComputerID()
    {
        String id = "";
        
        if(SystemUtils.IS_OS_MAC)
        {
            try
            {
                // ioreg is read to its end only after waitFor. The first line that mentions
                // IOPlatformUUID is kept.
                String cmd = "ioreg -rd1 -c IOPlatformExpertDevice";
                Process pr = Runtime.getRuntime().exec(cmd);
                pr.waitFor();

                BufferedReader in = new BufferedReader(new InputStreamReader(pr.getInputStream()));
                String lineData;
                while ((lineData = in.readLine()) != null)
                {
                    if (lineData.indexOf("IOPlatformUUID") >= 0)
                    {
                        id += lineData;
                        break;
                    }
                }
                
                // Strips the key name, the equals sign and the quotes, leaving only the UUID
                // value.
                id = id.replaceAll("IOPlatformUUID", "").replaceAll("=|\"", "").trim();
            }
            catch (Exception ex)
            {
                logger.error("Error get CUID.", ex);

                // random fallback id
                id = String.valueOf(Math.random());
            }
        }
        else if (SystemUtils.IS_OS_WINDOWS)
        {
            // On Windows, the value stored in the registry as InstallDate is used as the id.
            id = RegistryFactory.getWindowsRegistry().readString("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion", "InstallDate");
            if (id == null || id.equals(""))
            {
                logger.warn("Installation date not found. Using workaround.");
                id = "1310545680";
            }
        }

        // An empty id, which is always the case on systems that are neither Mac nor Windows, is
        // replaced by a random number, so it changes with each call.
        if (id == null || id.equals(""))
        {
            logger.error("CUID is empty.");

            // random fallback id
            id = String.valueOf(Math.random());
        }

        return id;
    }

    @Override
    public long getEvaluationDaysLeft()
    {
        return this.evaluationDaysLeft;
    }

    @Override
    public String getRegistrationUrl()
    {
        return "http://www.vendor.example/opencms/shop/";
    }

    @Override
    public boolean isSpecialEditionCode(String code)
    {
        // For example, "vc-123" normalizes to "VC123" with prefix "VC" and returns true. null
        // gives "" and any code shorter than two characters returns false.
        String normalizedCode = normalizeCode(code);
        if (normalizedCode.length() < 2)
        {
            return false;
        }
        return specialEditionCodePattern.matcher(getCodePrefix(normalizedCode)).matches();
    }

}
