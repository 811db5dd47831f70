/*
 * Reads and writes rows of the usersettings table, one row per user keyed by userId, through a
 * DataSource that must be set with setDataSource before any query runs. findAll and findByUser map
 * each row through fillFromResultSet, which also fills in defaults for a missing display language
 * and last used subject. getOrCreate first calls findByUser; if no row comes back, it inserts a
 * row holding only the userId and reads it again. Every method opens its own connection and closes
 * it in finally. SQL errors are logged and swallowed, so callers get an empty or partial list, an
 * unfilled setting or their own argument back instead of an exception.
 */
package de.obviza.v2.persistence.dao;

import de.obviza.util.sql.JdbcUtils;
import de.obviza.v2.config.LocalConfig;
import de.obviza.v2.model.user.User;
import de.obviza.v2.model.user.UserSetting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserSettingDaoImpl
{

    private static final Logger logger = LoggerFactory.getLogger( UserSettingDaoImpl.class );

    /**
     * Read only through getDataSource(); while it is still null, every query method fails when it
     * calls getConnection on it.
     */
    DataSource dataSource;

    public DataSource getDataSource()
    {
        return dataSource;
    }

    public void setDataSource( DataSource dataSource )
    {
        this.dataSource = dataSource;
    }

    /**
     * Loads the setting objects of all users.
     */
    public List<UserSetting> findAll( )
    {

        // Rows mapped before a failure stay in this list, so a failing query can return a partial
        // list rather than an empty one.
        final List<UserSetting> uSettings = new ArrayList<UserSetting>();
        Connection con = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        String query =
                "SELECT * FROM usersettings";
        
        try
        {

            con = getDataSource().getConnection();
            statement = con.prepareStatement( query );
            rs = statement.executeQuery();

            while ( rs.next() )
            {
                final UserSetting setup = new UserSetting();
                // The userId is read here because fillFromResultSet uses it as both the setting's
                // id and its userId.
                final int userId = rs.getInt( "userId" );

                fillFromResultSet( setup, userId, rs );
                uSettings.add( setup );
            }
        }
        catch ( SQLException e )
        {
            // The error is logged and not rethrown, so the caller cannot tell a failed read from
            // an empty table.
            logger.error( e.getMessage(), e );
        }
        finally
        {
            JdbcUtils.close( con, statement, rs );
        }

        return uSettings;
    }

    public UserSetting getOrCreate( User user )
    {
        // findByUser returns a setting whose id is set only when a row exists, because only
        // fillFromResultSet assigns the id.
        UserSetting setting = findByUser( user );
        if ( setting.getId() == null )
        {
        	Connection con = null;
            PreparedStatement statement = null;
            try
            {
                // Only create setting if needed
                con = getDataSource().getConnection();
                // Only userId is given, so the other columns of the new row are left to whatever
                // the table supplies for them.
                statement = con.prepareStatement( "INSERT INTO usersettings (userId) VALUES (?)" );
                statement.setLong( 1, user.getId() );
                statement.execute();
            }
            catch ( SQLException e )
            {
                // If the insert fails, the reload below still finds no row, and the caller
                // receives a setting whose id is null.
                logger.error( e.getMessage(), e );
            }
            finally
            {
                JdbcUtils.close( con, statement );
            }
            // Now load again
            setting = findByUser( user );
        }
        return setting;
    }

    /**
     * Always returns a new object; it is filled only when a row matches, and otherwise, including
     * after a logged SQL error, its id is never set.
     */
    private UserSetting findByUser( User user )
    {

        final UserSetting setting = new UserSetting();
        Connection con = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        String query =
                "SELECT * FROM usersettings WHERE userId = ?";

        try
        {
            con = getDataSource().getConnection();
            statement = con.prepareStatement( query );
            statement.setLong( 1, user.getId() );
            rs = statement.executeQuery();

            // Only the first matching row is used; any further rows for the same userId are
            // ignored.
            if ( rs.next() )
            {
                fillFromResultSet( setting, user.getId(), rs );
            }
        }
        catch ( SQLException e )
        {
            logger.error( e.getMessage(), e );
        }
        finally
        {
            JdbcUtils.close( con, statement, rs );
        }

        return setting;
    }

    /**
     * Copies each column into the matching setter. A missing column throws SQLException, which
     * ends up in the caller's catch and is logged there.
     */
    private void fillFromResultSet( UserSetting setting, Integer userId, ResultSet rs )
            throws SQLException
    {
        String displayLang = rs.getString( "display_language" );
        setting.setDisplayLanguage( displayLang );
        setting.setLibraryColumns( rs.getString( "library_columns" ) );
        setting.setLibraryFontSize( rs.getInt( "library_font_size" ) );
        setting.setLibraryLineHeight( rs.getInt( "library_line_height" ) );
        setting.setRequireEqualAnswers( rs.getBoolean( "require_equal_answers" ) );
        setting.setRepeatCorrectAnswerMode( rs.getInt( "repeat_correct_answer_mode" ) );
        setting.setAcceleratePractice( rs.getBoolean( "accelerate_practice" ) );
        setting.setBackToInitialPhase( rs.getBoolean( "back_to_initial_phase" ) );
        setting.setBackupReminderEnabled( rs.getBoolean( "backup_reminder_enabled" ) );
        setting.setAllowMoveToHigherPhase( rs.getBoolean( "allow_move_to_higher_phase" ) );
        setting.setAllowEditDuringPractice( rs.getBoolean( "allow_edit_during_practice" ) );
        setting.setUseFaultTolerance( rs.getBoolean( "use_fault_tolerance" ) );
        setting.setUseFaultToleranceBidirectional( rs.getBoolean( "use_fault_tolerance_bidirectional" ) );
        setting.setLastUsedSubjectId( rs.getInt( "lastsubjectused" ) );
        // getInt returns 0 for SQL NULL, so wasNull is needed to tell them apart: NULL becomes -1,
        // while a stored 0 stays 0.
        if ( rs.wasNull() )
        {
            setting.setLastUsedSubjectId( -1 );
        }
        setting.setVirtualKeyboardPosition( rs.getString( "virtual_keyboard_position" ) );
        setting.setSsoUsername( rs.getString( "sso_username" ) );
        setting.setSsoPasswordEncrypted( rs.getString( "sso_password" ) );
        setting.setSsoAuthOk( rs.getBoolean( "sso_auth_ok" ) );
        setting.setSyncEnabled( rs.getBoolean( "sync_enabled" ) );
        setting.setUserDnsId( rs.getString( "user_dns_id" ) );
        setting.setSyncImportOnly( rs.getBoolean( "sync_import_only" ) );
        setting.setLastSyncDate( rs.getTimestamp( "last_sync_date" ) );
        setting.setLastSyncChunk( rs.getString( "last_sync_chunk" ) );
        setting.setInitialSyncDone( rs.getBoolean( "initial_sync_done" ) );
        setting.setSyncClientId( rs.getString( "sync_client_id" ) );
        setting.setAudioPlaybackAuto( rs.getBoolean( "audio_playback_auto" ) );
        setting.setSyncLogsEnabled( rs.getBoolean( "sync_logs_enabled" ) );

        // The id is set to the userId, so a setting's id always equals its user's id, and a
        // non-null id marks a row read from the table.
        setting.setId( userId );
        setting.setUserId( userId );

        // use the current system locale if the display language is missing
        if (displayLang == null || displayLang.equals( "" ) || displayLang.equals( "null" ))
        {
            // Covers null, empty and the literal text "null". Locale.getLanguage gives the ISO
            // code, so a German system locale yields "de".
            setting.setDisplayLanguage( LocalConfig.getInstance().getLocale().getLanguage() );
        }
        // nullcheck for last used subject
        if ( setting.getLastUsedSubjectId() == null )
        {
            setting.setLastUsedSubjectId( -1 );
        }
    }

    /**
     * Writes all 27 setting columns to the row whose userId matches and returns the argument
     * unchanged. If no row matches, nothing is written and no error is reported.
     */
    public UserSetting update( UserSetting setting )
    {
        Connection con = null;
        PreparedStatement statement = null;
        StringBuffer query =
                new StringBuffer().append( "UPDATE usersettings " ).append(
                        "SET display_language = ?, library_columns = ?, library_font_size = ?, library_line_height = ?, " )
                        .append( "require_equal_answers = ?, repeat_correct_answer_mode = ?, accelerate_practice = ?, back_to_initial_phase = ?, " )
                        .append( "backup_reminder_enabled = ?, allow_move_to_higher_phase = ?, allow_edit_during_practice = ?, " )
                        .append( "use_fault_tolerance = ?, use_fault_tolerance_bidirectional = ?, virtual_keyboard_position = ?, " )
                        .append( "sso_username = ?, sso_password = ?, sso_auth_ok = ?, sync_enabled = ?, user_dns_id = ?, " )
                        .append( "sync_import_only = ?, last_sync_date = ?, lastsubjectused = ?, last_sync_chunk = ?, initial_sync_done = ?, " )
                        .append( "sync_client_id = ?, audio_playback_auto = ?, sync_logs_enabled = ? " )
                        .append( "WHERE userId = ?" );

        try
        {
            con = getDataSource().getConnection();
            // The parameter indices must follow the order of the SET list, for example
            // lastsubjectused is the 22nd column and is set at index 22. Adding a column means
            // renumbering every index after it, including the WHERE parameter.
            statement = con.prepareStatement( query.toString() );
            // query part set
            statement.setString( 1, setting.getDisplayLanguage() );
            statement.setString( 2, setting.getLibraryColumns() );
            statement.setInt( 3, setting.getLibraryFontSize() );
            statement.setInt( 4, setting.getLibraryLineHeight() );
            statement.setBoolean( 5, setting.isRequireEqualAnswers() );
            statement.setInt( 6, setting.getRepeatCorrectAnswerMode() );
            statement.setBoolean( 7, setting.isAcceleratePractice() );
            statement.setBoolean( 8, setting.isBackToInitialPhase() );
            statement.setBoolean( 9, setting.isBackupReminderEnabled() );
            statement.setBoolean( 10, setting.isAllowMoveToHigherPhase() );
            statement.setBoolean( 11, setting.isAllowEditDuringPractice() );
            statement.setBoolean( 12, setting.isUseFaultTolerance() );
            statement.setBoolean( 13, setting.isUseFaultToleranceBidirectional() );
            statement.setString( 14, setting.getVirtualKeyboardPosition() );
            statement.setString( 15, setting.getSsoUsername() );
            statement.setString( 16, setting.getSsoPasswordEncrypted() );
            statement.setBoolean( 17, setting.isSsoAuthOk() );
            statement.setBoolean( 18, setting.isSyncEnabled() );
            statement.setString( 19, setting.getUserDnsId() );
            statement.setBoolean( 20, setting.isSyncImportOnly() );
            statement.setTimestamp( 21, setting.getLastSyncDate() );
            // A subject id that was NULL on reading arrives here as -1, so after the first update
            // the row stores -1 instead of NULL.
            statement.setInt( 22, setting.getLastUsedSubjectId() );
            statement.setString( 23, setting.getLastSyncChunk() );
            statement.setBoolean( 24, setting.isInitialSyncDone() );
            statement.setString( 25, setting.getSyncClientId() );
            statement.setBoolean( 26, setting.isAudioPlaybackAuto() );
            statement.setBoolean( 27, setting.isSyncLogsEnabled() );
            // where part set
            statement.setLong( 28, setting.getUserId() );
            statement.executeUpdate();
        }
        catch ( SQLException e )
        {
            logger.error( e.getMessage(), e );
        }
        finally
        {
            JdbcUtils.close( con, statement );
        }

        return setting;
    }
    
    /**
     * Clears sso_auth_ok on every row whose user_dns_id matches, which can affect several users at
     * once. Under SQL comparison rules a null dnsId matches no row.
     */
    public void resetSsoAuthByDnsId( String dnsId )
    {
        Connection con = null;
        PreparedStatement statement = null;
        StringBuffer query =
                new StringBuffer().append( "UPDATE usersettings " ).append( "SET sso_auth_ok = 0 " ).append( "WHERE user_dns_id = ?" );

        try
        {
            con = getDataSource().getConnection();
            statement = con.prepareStatement( query.toString() );
            statement.setString( 1, dnsId );
            statement.execute();
        }
        catch ( SQLException e )
        {
            logger.error( e.getMessage(), e );
        }
        finally
        {
            JdbcUtils.close( con, statement );
        }
    }
    
    /**
     *  Only updates require equal answers, allow move to higher phase
     *  and allow edit during practice.
     */
    public Collection<UserSetting> updateAll( Collection<UserSetting> settings )
    {
        Connection con = null;
        PreparedStatement statement = null;
        String sql =
                "UPDATE usersettings " +
                        "SET require_equal_answers = ?, allow_move_to_higher_phase = ?, allow_edit_during_practice = ? " +
                        "WHERE userId = ?";

        try
        {
            con = getDataSource().getConnection();
            statement = con.prepareStatement( sql );
            for ( UserSetting userSetting : settings )
            {
                statement.setBoolean( 1, userSetting.isRequireEqualAnswers() );
                statement.setBoolean( 2, userSetting.isAllowMoveToHigherPhase() );
                statement.setBoolean( 3, userSetting.isAllowEditDuringPractice() );
                statement.setLong( 4, userSetting.getUserId() );
                statement.addBatch();
            }
            statement.executeBatch();
        }
        catch ( SQLException e )
        {
            logger.error( e.getMessage(), e );
        }
        finally
        {
            JdbcUtils.close( con, statement );
        }

        return settings;
    }

	/**
	 * The statement has no WHERE clause, so it sets all three practice flags to false for every
	 * user's row.
	 */
	public void resetPracticeFlags() {
		Connection con = null;
		PreparedStatement statement = null;

		String sql = "UPDATE usersettings "
				+ "SET require_equal_answers = ?, allow_move_to_higher_phase = ?, allow_edit_during_practice = ?";

		try {
			con = getDataSource().getConnection();
			statement = con.prepareStatement(sql);
			statement.setBoolean(1, false);
			statement.setBoolean(2, false);
			statement.setBoolean(3, false);
			statement.execute();
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			JdbcUtils.close(con, statement);
		}
	}
}
