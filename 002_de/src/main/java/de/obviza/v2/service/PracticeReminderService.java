package de.obviza.v2.service;

import de.obviza.util.DateTimeUtils;
import de.obviza.util.io.IoUtils;
import de.obviza.v2.config.ApplicationProperties;
import de.obviza.v2.model.QuerySet;
import de.obviza.v2.model.user.User;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.persistence.dao.UserDaoImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages reminder.txt in the all-users data folder. Its first line holds the on/off flag, and
 * further lines hold the due counts per user and day.
 */
public class PracticeReminderService
{

    private static final File reminderFile = new File( ApplicationProperties.getAllUsersApplicationData(), "reminder.txt" );
    /**
     * <p>
     * This is the amount of days that are written to the reminder file per user.
     * </p>
     */
    private static final int reminderDayCount = 50;

    private static final Logger logger = LoggerFactory.getLogger( PracticeReminderService.class );

    private UserDaoImpl userDao;

    public PracticeReminderService( UserDaoImpl userDaoImpl )
    {
        this.userDao = userDaoImpl;
    }

    /**
     * @return true if the directory of the reminder file exists, false otherwise.
     */
    private boolean isReminderInstalled()
    {
        // Only the parent folder is checked; the file itself may be absent.
        return reminderFile.getAbsoluteFile().getParentFile().exists();
    }

    public boolean isReminderEnabled()
    {
        // if reminder is not installed, return false
        if ( !isReminderInstalled() )
        {
            return false;
        }
        FileInputStream inputStream = null;
        try
        {
            inputStream = new FileInputStream( reminderFile );
            // Starts as '0', so an empty file, where read returns -1 and leaves the buffer
            // untouched, counts as disabled. Any other first byte counts as enabled.
            byte[] firstByte = { 48 };
            inputStream.read( firstByte );
            // first byte should be 0 or 1
            // 48 is the character code of '0'
            return !( firstByte[0] == 48 );
        }
        catch ( FileNotFoundException e )
        {
            // default behavior is reminder on, if file could not be found.
            return true;
        }
        catch ( IOException e )
        {
            // default behavior is reminder on, if read is not possible.
            return true;
        }
        finally
        {
            IoUtils.closeQuietly( inputStream );
        }
    }

    public void setReminderEnabled( boolean enable )
    {
        // no reminder is installed, return without writing reminder file
        if ( !isReminderInstalled() )
        {
            return;
        }
        try
        {
            int value = enable ? 1 : 0;
            String enabled = value + "\r\n";
            // Overwrites the whole file, so the day lines from writeReminderFile are dropped until
            // it runs again.
            FileUtils.writeByteArrayToFile( reminderFile, enabled.getBytes() );
        }
        catch ( Exception e )
        {
            logger.error( "error write reminder enabled flag", e );
        }
    }

    /**
     * Rewrites the file with flag 1 and, for each user, reminderDayCount lines of
     * "date;name;due;suspended" starting today.
     */
    public void writeReminderFile()
    {
        // if reminder is not enabled, return without writing reminder file
        if ( !isReminderEnabled() )
        {
            return;
        }

        try
        {
            StringBuilder sb = new StringBuilder();
            int value = 1;
            String enabled = value + "\r\n";
            sb.append( enabled );

            final SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd" );

            for ( Integer id : userDao.getAllUserIds() )
            {
                final User user = userDao.getUserById( id );
                final String userName = user.getName();

                Calendar cal = DateTimeUtils.today();

                int i = 0;
                final CardDaoImpl cardDao = CardDaoImpl.forUser( user );
                // Counted once per user, so the same value repeats on all 50 lines.
                final int suspendedCount = cardDao.countAllSuspendedCards();
                // Runs exactly 50 times, and the day advances after each line.
                while ( i++ < reminderDayCount )
                {
                    int dueCount = cardDao.getDueCount( QuerySet.ALL_SUBJECTS, cal );
                    sb.append( sdf.format( cal.getTime() ) + ";" + userName + ";" + dueCount + ";" + suspendedCount + "\r\n" );
                    cal.add( Calendar.DATE, 1 );
                }
            }
            FileUtils.writeStringToFile( reminderFile, sb.toString() );
        }
        catch ( Exception e )
        {
            logger.error( "error write reminder data", e );
        }
    }
}
