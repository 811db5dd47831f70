/*
 * Helpers around cards: they rewrite image file references in card text into "cardpicture?id="
 * URLs and pull image ids back out, test cards against a query set's phase, tag and flip criteria,
 * serialize a card, build its swapped copy and compute a randomized due score. Most methods are
 * static and use no shared state. updateCardIds, loadProviderId and saveProvider use the
 * DataSource given to the constructor, through query from SimpleJdbcTemplate or through a direct
 * connection. The URL format written by buildPictureUrl is the same one that parsePictureId and
 * extractImageIds read.
 */
package de.obviza.v2.service;

import de.obviza.application.gui.loadingprogress.LoadingProgress;
import de.obviza.util.sql.JdbcUtils;
import de.obviza.v2.model.ContentProvider;
import de.obviza.v2.model.Phase;
import de.obviza.v2.model.QuerySetCriteria;
import de.obviza.v2.model.card.Card;
import de.obviza.v2.model.card.CardMediaBean;
import de.obviza.v2.model.card.CardText;
import de.obviza.v2.model.card.Tag;
import de.obviza.v2.model.media.ImageContainer;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.persistence.dao.SimpleJdbcTemplate;
import de.obviza.v2.util.CardDateHelper;
import de.obviza.v2.util.TagUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardService extends SimpleJdbcTemplate
{
    private static final Logger logger = LoggerFactory.getLogger( CardService.class );

    /**
     * Shared by buildPictureUrl, parsePictureId and extractImageIds, so changing it changes both
     * the URLs that are written and the ones that are recognized.
     */
    private static final String pictureUrlPrefix = "cardpicture?id=";

    /**
     * Passed as the last argument to CardDateHelper.computeDueFactor in computeDueScore.
     */
    private static final int maxInterval = 100000000; // use only Integer range

    public CardService( DataSource dataSource )
    {
        super( dataSource );
    }
    
    /**
     * For each image id, loads the image, trims its path to the part starting at the media/images
     * directory with forward slashes, and replaces that path in the text with a picture URL. For
     * example, "C:\data\media\images\a.png" on Windows becomes "media/images/a.png". Returns true
     * as soon as the card has any image id, even if no image has a path. A path without that
     * directory part makes indexOf return -1, and substring then throws.
     */
    public static boolean attachImages( CardText val, Card card, CardDaoImpl cardDao )
    {
        // Locate the image directory part of the stored path
        String dirPrefix = "media" + File.separatorChar + "images" + File.separatorChar;
        boolean imageFound = false;
        for ( Integer id : card.getImageIds() )
        {
            ImageContainer image = cardDao.getImage( id );
            imageFound = true;
            if ( image.getPath() != null )
            {
                String singlePath =
                        image.getPath().substring( image.getPath().indexOf( dirPrefix ) ).replace( File.separatorChar, '/' );
                replaceImageReference( val, singlePath, image.getId() );
            }
        }
        return imageFound;
    }
    
    public static void replaceImageReference( CardText cardText, String fileName, Integer id )
    {
        String replacePart = buildPictureUrl( id );
        // String.replace swaps every occurrence. The text must not be null, while a null example
        // is skipped.
        cardText.setText( cardText.getText().replace( fileName, replacePart ) );
        String example = cardText.getExample();
        if ( example != null )
        {
            cardText.setExample( example.replace( fileName, replacePart ) );
        }
    }

    /**
     * The ampersand is HTML-escaped for card text, so id 42 gives "cardpicture?id=42&amp;size=s".
     */
    public static String buildPictureUrl( Integer id )
    {
        return pictureUrlPrefix + id + "&amp;size=s";
    }

    /**
     * Returns 0 when the prefix is absent. A non-numeric id throws NumberFormatException.
     */
    public static int parsePictureId( String url )
    {
        int startIndex = url.indexOf( pictureUrlPrefix );
        String id;
        if ( startIndex > -1 )
        {
            // The first "&" in the URL ends the id, so "cardpicture?id=42&amp;size=s" yields 42
            // whether the ampersand is escaped or not.
            int endIndex = url.indexOf( "&" );
            if ( endIndex > -1 )
            {
                id = url.substring( startIndex + pictureUrlPrefix.length(), endIndex );
            }
            else
            {
                id = url.substring( startIndex + pictureUrlPrefix.length() );
            }
            return Integer.parseInt( id );
        }
        else
        {
            return 0;
        }
    }
    
    /**
     * Clears the id of every given card, then reads all rows of card_<cdb> and gives each given
     * card the cardId of a matching row. cdb is concatenated directly into the table name. An
     * empty list returns right after the reset, without any query.
     */
    public void updateCardIds( String cdb, List<Card> cards, LoadingProgress status )
    {
        for ( Card card : cards )
        {
            card.setId( null );
        }

        if ( cards.isEmpty() )
        {
            return;
        }

        ResultSet rs = null;
        try
        {
            // First count the number of cards
            rs = query( "SELECT COUNT(*) AS Cnt FROM card_" + cdb, null );
            // If the count query returns no row, the maximum step of the progress bar is left as
            // it was.
            if ( rs.next() )
            {
                status.setLoadingStageMaxStep( rs.getInt( "Cnt" ) );
            }
            // Closed here because rs is reused for the second query and the finally block only
            // closes the last one.
            JdbcUtils.close( rs );

            int index = 0;
            status.setLoadingStageStep( index );

            // now read the data
            rs =
                    query( "SELECT cardId, subjectId, question, question_transcription, question_example, answer, answer_transcription, answer_example, cdbid, uuid FROM card_" + cdb, null );
            while ( rs.next() )
            {
                Card card = new Card();
                card.setQuestion( new CardText( rs.getString( "question" ), rs.getString( "question_transcription" ), rs.getString( "question_example" ) ) );
                card.setAnswer( new CardText( rs.getString( "answer" ), rs.getString( "answer_transcription" ), rs.getString( "answer_example" ) ) );
                card.setId( rs.getInt( "cardId" ) );
                card.setSubjectId( rs.getInt( "subjectId" ) );
                card.setCdbId( rs.getInt( "cdbid" ) );
                card.setUuid( rs.getString( "uuid" ) );
                for ( Card c : cards )
                {
                    // When both cdbIds are set, a match overwrites any id already assigned, so the
                    // last matching row wins. Otherwise a card only takes an id while it has none,
                    // so the first matching row wins.
                    if ( c.getCdbId() != null && card.getCdbId() != null && c.isDuplicateOf( card ) )
                    {
                        c.setId( card.getId() );
                    }
                    else if ( c.getId() == null && c.isDuplicateOf( card ) )
                    {
                        c.setId( card.getId() );
                    }
                }

                // The post-increment reports the old value. With 3 rows the steps go 0 (initial),
                // 0, 1, 2, so the bar stops one short of the maximum of 3.
                status.setLoadingStageStep( index++ );
            }
        }
        catch ( SQLException e )
        {
            // Unlike the DAO methods that only log errors, this one turns SQL errors into an
            // unchecked exception.
            throw new RuntimeException( "Cards import status could not be updated.", e );
        }
        finally
        {
            JdbcUtils.close( rs );
        }
    }
    
    /**
     * Load system id for the provider, return false if provider is new
     */
    public boolean loadProviderId( ContentProvider provider )
    {
        boolean found = false;
        ResultSet rs = null;
        try
        {
            rs =
                    query( "SELECT id FROM content_provider WHERE key = ?",
                            new String[]{provider.getKey()} );
            // Only the first row is used; the id is left untouched when no row matches.
            if ( rs.next() )
            {
                provider.setId( rs.getLong( "id" ) );
                found = true;
            }
        }
        catch ( SQLException e )
        {
            throw new RuntimeException( "Subject could could not be read.", e );
        }
        finally
        {
            JdbcUtils.close( rs );
        }

        return found;
    }

    /**
     * Inserts the key and stores the generated primary key on the provider. If the driver returns
     * no generated key, the provider's id stays unchanged.
     */
    public void saveProvider( ContentProvider provider )
    {
        Connection c = null;
        PreparedStatement ps = null;

        try
        {
            c = dataSource.getConnection();
            String sql = "INSERT INTO content_provider (key) VALUES(?)";
            ps = c.prepareStatement( sql, Statement.RETURN_GENERATED_KEYS );
            ps.setString( 1, provider.getKey() );
            ps.executeUpdate();

            ResultSet generatedKeys = ps.getGeneratedKeys();
            if ( generatedKeys.next() )
            {
                provider.setId( generatedKeys.getLong( 1 ) );
            }
            JdbcUtils.close( generatedKeys );
        }
        catch ( SQLException e )
        {
            throw new RuntimeException( "Provider could not be saved.", e );
        }
        finally
        {
            JdbcUtils.close( c, ps );
        }
    }
    
    /**
     * A card at phase 0 under a normal set matches only if the criteria are also marked as
     * activation or storage.
     */
    public static boolean matchesPhaseCriteria( Card card, QuerySetCriteria criteria )
    {
        Map<Integer, Phase> phases = criteria.getPhaseDurations();
        final int phase = card.clampPhaseNo( phases );
        // By operator precedence this means: due in its phase for normal sets (phase 0 never
        // matches), created within the activation time span for special sets, and any card at all
        // for activation or storage sets.
        return ( !criteria.isSpecial() && phase > 0 ) && card.isDue(
                phases, phase ) ||
        ( criteria.isSpecial() && card.isCreatedWithin( criteria.getInterval() ) ||
        ( criteria.isActivation() ) ||
        ( criteria.isStorage() ) );
    }

    /**
     * A null or empty tag criterion accepts every card; otherwise the card's own matchesTags
     * decides.
     */
    public static boolean matchesTags( Card card, QuerySetCriteria criteria )
    {
        Collection<Tag> tagsToMatch = criteria.getTags();
        return tagsToMatch == null ||
               tagsToMatch.size() == 0 ||
               card.matchesTags( tagsToMatch );
    }

    /**
     * Amounts to: either the criteria are not flipped, or the card is flipped.
     */
    public static boolean matchesFlipped( Card card, QuerySetCriteria criteria )
    {
        return ( criteria.isFlipped() && card.isFlipped() ) || ( !criteria.isFlipped() );
    }
    
    /**
     * Writes newline-separated fields in a fixed order: id, subjectId, tags, phase, flipped,
     * provider, swappable. Then comes a brace block with the question HTML and, optionally, the
     * answer HTML, and last the media's string form. A reader of this text depends on the line
     * positions.
     */
    public static String serialize( Card card, boolean includeAnswer )
    {
        StringBuilder result = new StringBuilder();
        result.append( card.getId() ).append( '\n' )
        .append( card.getSubjectId() ).append( '\n' )
        .append( TagUtils.toTagsString( card.getTags() ) ).append( '\n' )
        .append( card.getPhaseNo() ).append( '\n' )
        .append( card.isFlipped() ).append( '\n' )
        .append( card.getProvider() != null ? card.getProvider() : ( card.isProtected() ? "protected" : "" ) )
                        .append( '\n' )
        .append( card.isSwappable() ).append( '\n' )
        .append( "{question:\"" ).append( card.getQuestion().toHtml( true ) );
        if ( includeAnswer )
        {
            result.append( "\",\n" )
            .append( "answer:\"" ).append( card.getAnswer().toHtml( true ) );
        }
        result.append( "\"}\n" );
        result.append( card.getMedia() );
        result.append( '\n' );
        return result.toString();
    }
    
    /**
     * Returns null for a card that cannot be swapped. Otherwise it builds a card with question and
     * answer exchanged, the flipped flag inverted, the same tags, dates and image ids, and a deep
     * copy of the media. The cdbId is negated, so 17 becomes -17, and the provider data are
     * copied.
     */
    public static Card createSwappedCopy( Card card )
    {
        if ( card.isSwappable() )
        {
            Timestamp createDate = card.getCreateDate();
            java.sql.Timestamp lastQueryDate = card.getLastQueryDate();
            CardMediaBean mediaBean =
                    new CardMediaBean( card.getImageIds(), null, null );
            Integer cdbId = card.getCdbId();
            Integer phaseNo = card.getPhaseNo();
            // A positive phase restarts at 1 in the copy, for example phase 4 becomes 1, while
            // phase 0 stays 0.
            if(phaseNo.intValue() > 0)
            	phaseNo =1;
            Card result = new Card( card.getSubjectId(),
                    card.getAnswer(),
                    card.getQuestion(),
                    !card.isFlipped(),
                    card,
                    card.getTags(),
                    createDate,
                    lastQueryDate,
                    phaseNo,
                    mediaBean,
                    card.getMedia().deepCopy(),
                    cdbId != null ? Integer.valueOf( cdbId * -1 ) : null,
                    true,
                    null,
                    null,
                    null
            );
            result.setProviderId( card.getProviderId() );
            result.setProvider( card.getProvider() );
            return result;
        }
        else
        {
            return null;
        }
    }
    
    /**
     * @return a random value in [1, 2) if the helper value is at least 1, a random value in [0, 1)
     *         if it is between 0 and 1, otherwise the negative helper value
     */
    public static double computeDueScore( final Card card, Map<Integer, Phase> phases, long query_date )
    {
        // Starting at 0 means a card whose phase is missing from the map falls into the middle
        // case and gets a random value in [0, 1).
        double result = 0;
        java.util.Date nextQuery = null;
        Phase phase = phases.get( card.getPhaseNo() );
        if ( phase != null )
        {
            result = CardDateHelper.computeDueFactor(card, phase.getDuration(), query_date, maxInterval);
        }
        // For example, a factor of 2.5 becomes a random value in [1, 2), 0.3 becomes one in [0,
        // 1), and -4 stays -4. So order holds between bands but is random within a band.
        if(result >= 1d)
        {
            result = 1d + Math.random();
        }
        else if(result >= 0d)
        {
            result = Math.random();
        }
        return result;
    }

    /**
     * Searches the text, transcription and example joined by spaces. The first of the three
     * reference formats that yields any id is used, so "cardpicture?id=42&amp;size=s" gives [42]
     * and the other formats are not searched.
     */
    public static List<Integer> extractImageIds( CardText val )
    {
        String s = val.getText();
        if ( s == null )
        {
            // can this realy be null????
            s = "";
        }
        
        if ( val.getTranscription() != null )
        {
            s += " ";
            s += val.getTranscription();
        }

        if ( val.getExample() != null )
        {
            s += " ";
            s += val.getExample();
        }
        
        // Shorter texts are not searched for picture references.
        if ( s.length() < 15 )
        {
            // Collections.emptyList is immutable, so callers must not add to the list returned
            // here.
            return Collections.emptyList();
        }

        List<Integer> list = extractIds( s, pictureUrlPrefix, "&" );
        // Fall back to images from html src attributes
        if ( list.isEmpty() )
        {
            list = extractIds( s, "src=\"media/images/", "\"" );
        }
        // Fall back to p6item picture tags
        if ( list.isEmpty() )
        {
            list = extractIds( s, "<p6item:picture itemid=\"", "\"/>" );
        }

        return list;
    }

    /**
     *
     * @param source
     * @param idPrefix
     * @param endTag
     * @return the ids found up to the first unparsable one, never null
     */
    private static List<Integer> extractIds( String source, String idPrefix, String endTag )
    {
        // Each found id is appended in order of position, and duplicates are kept.
        final List<Integer> result = new Vector<Integer>();
        int fromIndex = 0;
        do
        {
            fromIndex = source.indexOf( idPrefix, fromIndex );
            if ( fromIndex >= 0 )
            {
                final int endIndex = source.indexOf( endTag, fromIndex + idPrefix.length() );
                // A prefix without a following end tag ends the search, and ids found so far are
                // still returned.
                if ( endIndex == -1 )
                {
                    break;
                }
                final String idString = source.substring( fromIndex + idPrefix.length(), endIndex );
                Integer id = null;
                try
                {
                    id = Integer.valueOf( idString );
                }
                catch ( NumberFormatException e )
                {
                    logger.error( "Couldn't parse id. IGNORED.", e );
                }
                if ( id == null )
                {
                    // Stops at the first unparsable id. For example, "cardpicture?id=3&
                    // cardpicture?id=x7&" yields [3].
                    break;
                }
                result.add( id );
                // The search resumes at the end tag. Once indexOf returns -1, fromIndex becomes
                // negative and the loop ends.
                fromIndex = endIndex;
            }
        }
        while ( fromIndex >= 0 );

        return result;
    }
}
