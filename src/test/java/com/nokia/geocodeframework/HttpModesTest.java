/*
 * Runs the plug-in's HTTP geocoding modes end to end through ViewerFixture. Each test imports a
 * pipe-separated address file, enters a token and an app id, picks a geocoding mode and its URL,
 * presses start and reads the result table back with SQL. Mode 0 is pointed at the search path and
 * mode 1 at the places path of the shared local services server. Some tests instead use a one-off
 * server from ViewerFixture.answer, which replays given statuses so retries and unreadable answers
 * can be exercised. setUp and tearDown give every test its own viewer, so its log holds only that
 * test's output.
 */
package com.nokia.geocodeframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The HTTP modes against the location services stand-in, reverse
 * geocoding, cancelling and the log.
 */
public class HttpModesTest
{
    /**
     * Gives each test an empty directory for its input file, removed after the test.
     */
    @Rule
    public TemporaryFolder m_ptrFolder = new TemporaryFolder();

    /**
     * Built anew in setUp; one test replaces it mid-test, and tearDown closes whichever one is
     * current.
     */
    private ViewerFixture m_ptrFixture;

    @Before
    public void setUp() throws Exception
    {
        m_ptrFixture = new ViewerFixture();
    }

    @After
    public void tearDown() throws Exception
    {
        // Detaches the fixture's log appender and disposes the viewer, while the shared services
        // server keeps running for the next test.
        m_ptrFixture.close();
    }

    /** Imports the lines with the chosen import mode, then runs the geocoding mode on the URL */
    private String run( int iMode, String strUrl, String... straLines ) throws Exception
    {
        // The import uses whatever import mode is selected at the time, so tests that need free
        // text select import mode 1 before calling this.
        m_ptrFixture.importFile( m_ptrFolder.getRoot(), "addresses.txt", straLines );
        // Both keys are set before the start, because runGeocoding fails with an AssertionError
        // while the start button is disabled, and the panel enables it only with a token, an app
        // id and a file or table.
        m_ptrFixture.enter( m_ptrFixture.keyField(), "tok-http" );
        m_ptrFixture.enter( m_ptrFixture.appIdField(), "app-http" );
        m_ptrFixture.select( m_ptrFixture.geocodeModeBox(), iMode );
        // Selecting a mode loads that mode's URL into the URL field, so the test's URL must be
        // entered after the select or it would be replaced.
        m_ptrFixture.enter( m_ptrFixture.urlField(), strUrl );
        m_ptrFixture.runGeocoding();
        // Null when the run produced no result table, as after a cancel.
        return m_ptrFixture.controller().getModel().getTargetTableName();
    }

    @Test
    public void singleGeocodeRunWritesResultsSkipsUnknownAddressAndMasksKeys() throws Exception
    {
        // the whole output as the start configured the root logger, the HTTP library's included
        StringWriter ptrRootLog = new StringWriter();
        // The %m%n layout writes only each message and a line break, so the checks below see
        // request URLs exactly as logged.
        WriterAppender ptrRootAppender = new WriterAppender( new PatternLayout( "%m%n" ), ptrRootLog );
        Logger.getRootLogger().addAppender( ptrRootAppender );
        String strTable;
        try
        {
            strTable = run( 0, ViewerFixture.url( "/search/6.2/" ), "recID|country|city|postalcode|street|housenumber",
                    "1|DEU|Berlin|10115|Invalidenstrasse|117", "2|FRA|Paris||Rue de Rivoli|2", "9|DEU|Berlin||Nowhere Lane|1" );
        }
        finally
        {
            // Removed in finally so that a failing run leaves no appender on the root logger for
            // later tests.
            Logger.getRootLogger().removeAppender( ptrRootAppender );
        }
        // every statement of the import, the read and the write is closed again
        assertEquals( 0, ViewerFixture.openStatements() );
        // Values come back as strings, with SQL NULL as null, and sorting by RECID puts ids 1, 2
        // and 9 at indexes 0, 1 and 2.
        List<List<String>> listRows = m_ptrFixture.query( "select RECID, DISPLAY_LAT, DISPLAY_LON, LAT, LON, RELEVANCE,"
                + " MATCH_LEVEL, MATCH_TYPE, STREET, HOUSE_NUMBER, GC_LINK_ID, GC_SIDE_OF_STREET from " + strTable + " order by RECID" );
        assertEquals( Arrays.asList( "1", "5253061", "1338491", "5253061", "1338491", "100", "houseNumber", "pointAddress",
                "Invalidenstrasse", "117", "53465101", "left" ), listRows.get( 0 ) );
        // Only RECID and the two display coordinates are checked for the Paris row, which has no
        // postal code in its input.
        assertEquals( Arrays.asList( "2", "4886060", "233650" ), listRows.get( 1 ).subList( 0, 3 ) );
        // not found twice, then kept with its id only
        assertEquals( Arrays.asList( "9", null, null, null, null, null, null, null, null, null, null, null ), listRows.get( 2 ) );
        assertTrue( m_ptrFixture.log().contains( "Skip geocoding with id 9" ) );
        // The trailing line break makes sure the message ends right after the id.
        assertTrue( m_ptrFixture.log().contains( "Error during reverse geocoding processing id 9\n" ) );

        String strLog = m_ptrFixture.log();
        // The logged request URL shows *** for the token and ### for the app id, followed by the
        // first row's country as a query parameter.
        assertTrue( strLog.contains( "/search/6.2/geocode.json?token=***&app_id=###&country=DEU" ) );
        assertTrue( ptrRootLog.toString().contains( "token=***&app_id=###" ) );
        // Neither entered key, tok-http nor app-http, may appear anywhere in the root logger's
        // output.
        assertFalse( ptrRootLog.toString().contains( "tok-http" ) || ptrRootLog.toString().contains( "app-http" ) );
        for ( String strLine : strLog.split( "\n" ) )
        {
            // Each line the controller logged must begin with a time as two-digit hours, minutes
            // and seconds, then a colon and a space.
            assertTrue( strLine, strLine.matches( "\\d\\d:\\d\\d:\\d\\d: .*" ) );
        }
    }

    @Test
    public void reverseGeocodingFillsLinkDistanceSideAndComparison() throws Exception
    {
        // Import mode 1 expects the recID|searchText header.
        m_ptrFixture.select( m_ptrFixture.importModeBox(), 1 );
        String strTable = run( 0, ViewerFixture.url( "/search/6.2/" ), "recID|searchText",
                "1|Invalidenstrasse 117 10115 Berlin" );
        // The mode 0 run also fills the reverse geocoding columns through revgeocode.url, which
        // ViewerFixture points at the same search path: link id, distance, side of street and the
        // comparison text.
        assertEquals( List.of( List.of( "53465101", "0", "left", "Match 100% !!!!" ) ), m_ptrFixture.query(
                "select RG_LINK_ID, DISTANCE, RG_SIDE_OF_STREET, RVG_GC_MATCH from " + strTable ) );
    }

    @Test
    public void placesRunWritesThePlacesFound() throws Exception
    {
        m_ptrFixture.select( m_ptrFixture.importModeBox(), 1 );
        // Mode 1 on the places path, with each searchText line as one query; coordinates are
        // stored scaled by 100000, as in the geocode results.
        String strTable = run( 1, ViewerFixture.url( "/places/v1/discover/search/" ), "recID|searchText",
                "1|Naturkundemuseum Berlin", "2|Berlin Alexanderplatz" );
        // the rating 4.5 scaled by 100
        assertEquals( List.of( List.of( "1", "5253055", "1338530", "450", "unkown", "museum", "urn:nlp-types:place" ),
                List.of( "2", "5252003", "1340489", "0", "Address", "city-town-village", "urn:nlp-types:place" ) ),
                m_ptrFixture.query( "select RECID, LAT, LON, RELEVANCE, MATCH_LEVEL, LOCATION_TYPE, MATCH_TYPE from "
                        + strTable + " order by RECID" ) );
    }

    /** Runs the mode on a server that fails every first try and answers every second with the JSON */
    private List<List<String>> runOnFailingEveryFirstTry( int iMode, String strJson, String... straLines ) throws Exception
    {
        // Statuses 500 and 200 alternate per request, so with one try at a time each address's
        // first try fails and its second try gets the JSON.
        HttpServer ptrServer = ViewerFixture.answer( strJson, 500, 200 );
        try
        {
            // The server's context is "/", so whatever path the mode appends still reaches the
            // handler.
            String strTable = run( iMode, "http://127.0.0.1:" + ptrServer.getAddress().getPort() + "/", straLines );
            // No skip in the log means every address got through on its retry.
            assertFalse( m_ptrFixture.log().contains( "Skip geocoding" ) );
            // Within one RECID, nulls last puts the result that has a position before the one
            // without, and the callers' loops rely on that order.
            return m_ptrFixture.query( "select RECID, DISPLAY_LAT, RELEVANCE, LOCATION_TYPE, STREET from " + strTable
                    + " order by RECID, DISPLAY_LAT nulls last" );
        }
        finally
        {
            // Stopped in finally, so a failed assertion does not leave the port bound.
            ptrServer.stop( 0 );
        }
    }

    @Test
    public void singleGeocodesRetryEachAddressAndLaterResultsTakeNoValueOfEarlierOnes() throws Exception
    {
        // Two results: a full house-number match, and a bare city result with relevance 0.5 and no
        // position or street.
        String strJson = "{\"Response\":{\"View\":[{\"Result\":[{\"Relevance\":0.87,\"MatchLevel\":\"houseNumber\","
                + "\"Location\":{\"LocationType\":\"point\",\"DisplayPosition\":{\"Latitude\":52.53061,\"Longitude\":13.38491},"
                + "\"Address\":{\"City\":\"Berlin\",\"Street\":\"Invalidenstrasse\"}}},"
                + "{\"Relevance\":0.5,\"MatchLevel\":\"city\",\"Location\":{\"Address\":{\"City\":\"Berlin\"}}}]}]}}";
        // Latitude 52.53061 is stored scaled by 100000 as 5253061, and relevance 0.87 scaled by
        // 100 as 87.
        List<String> listFirst = Arrays.asList( "5253061", "87", "point", "Invalidenstrasse" );
        // The second result keeps its own relevance, 0.5 as 50, and has nulls where the first
        // result's position, type and street would otherwise carry over.
        List<String> listSecond = Arrays.asList( null, "50", null, null );
        List<List<String>> listRows = runOnFailingEveryFirstTry( 0, strJson, "recID|city", "1|Berlin", "2|Berlin" );
        // Four rows: i 0 and 1 belong to RECID 1 and i 2 and 3 to RECID 2, with even i being each
        // address's first result.
        for ( int i = 0; i < 4; i++ )
        {
            assertEquals( i < 2 ? "1" : "2", listRows.get( i ).get( 0 ) );
            assertEquals( i % 2 == 0 ? listFirst : listSecond, listRows.get( i ).subList( 1, 5 ) );
        }
    }

    @Test
    public void placesRetryEachAddressAndLaterItemsTakeNoValueOfEarlierOnes() throws Exception
    {
        // The first item has a position, a rating of 4.5 and a category, while the second has only
        // a title.
        String strJson = "{\"results\":{\"items\":[{\"position\":[52.53055,13.3853],\"averageRating\":4.5,"
                + "\"category\":{\"id\":\"museum\"},\"type\":\"urn:nlp-types:place\"},{\"title\":\"Berlin\"}]}}";
        // The places mode reads free text, so import mode 1 is selected first.
        m_ptrFixture.select( m_ptrFixture.importModeBox(), 1 );
        List<List<String>> listRows = runOnFailingEveryFirstTry( 1, strJson, "recID|searchText", "1|Museum", "2|Museum" );
        for ( int i = 0; i < 4; i++ )
        {
            assertEquals( i < 2 ? "1" : "2", listRows.get( i ).get( 0 ) );
            // Even rows carry the first item (52.53055 as 5253055, rating 450 and category museum
            // as LOCATION_TYPE), and odd rows are null in these columns because a title fills none
            // of them.
            assertEquals( i % 2 == 0 ? Arrays.asList( "5253055", "450", "museum" ) : Arrays.asList( null, null, null ),
                    listRows.get( i ).subList( 1, 4 ) );
        }
    }

    @Test
    public void reverseGeocodingGoesOnAfterAnAnswerItCannotRead() throws Exception
    {
        // Every request to this server gets status 200 with a result holding only a map reference,
        // and from it no reverse geocoding column gets a value.
        HttpServer ptrServer = ViewerFixture.answer(
                "{\"Response\":{\"View\":[{\"Result\":[{\"Location\":{\"MapReference\":{\"ReferenceId\":\"L1\"}}}]}]}}", 200 );
        // Only reverse geocoding is sent here; the geocode requests still go to the shared
        // server's search path.
        System.setProperty( "revgeocode.url", "http://127.0.0.1:" + ptrServer.getAddress().getPort() + "/" );
        try
        {
            // The viewer is closed and started again after the property is set, so the plug-in is
            // loaded anew with this URL already in place.
            m_ptrFixture.close();
            m_ptrFixture = new ViewerFixture();
            String strTable = run( 0, ViewerFixture.url( "/search/6.2/" ), "recID|city|street|housenumber",
                    "1|Berlin|Invalidenstrasse|117", "2|Paris|Rue de Rivoli|2" );
            // The error is logged for id 1, and the run still goes on to id 2.
            assertTrue( m_ptrFixture.log().contains( "Error processing geocoding processing id 1" ) );
            // Both rows keep their geocode position while RG_LINK_ID stays null.
            assertEquals( List.of( Arrays.asList( "1", "5253061", null ), Arrays.asList( "2", "4886060", null ) ),
                    m_ptrFixture.query( "select RECID, DISPLAY_LAT, RG_LINK_ID from " + strTable + " order by RECID" ) );
        }
        finally
        {
            // Restores the shared server's search path, since ViewerFixture sets it only when the
            // shared server is first started.
            System.setProperty( "revgeocode.url", ViewerFixture.url( "/search/6.2/" ) );
            ptrServer.stop( 0 );
        }
    }

    @Test
    public void cancelStopsTheRun() throws Exception
    {
        // presses the start button, which reads "Cancel" now, once the first request went out
        AppenderSkeleton ptrCanceller = new AppenderSkeleton()
        {
            // Runs on the thread that logs, for each controller message; only a message ending in
            // "Example Request:" triggers the click.
            protected void append( LoggingEvent ptrEvent )
            {
                if ( String.valueOf( ptrEvent.getMessage() ).endsWith( "Example Request:" ) )
                {
                    try
                    {
                        // invokeAndWait holds the logging thread until the click has run on the
                        // event thread, so the cancel is in place before that thread goes on.
                        SwingUtilities.invokeAndWait( () -> m_ptrFixture.button( "Cancel" ).doClick() );
                    }
                    catch ( Exception e )
                    {
                        // append cannot throw checked exceptions, so an interrupt or an invocation
                        // failure is wrapped.
                        throw new IllegalStateException( e );
                    }
                }
            }

            // No layout is needed, because only the raw message is read.
            public boolean requiresLayout()
            {
                return false;
            }

            public void close()
            {
            }
        };
        // Attached next to the fixture's own appender and detached in finally, so later tests'
        // runs are not canceled.
        Logger.getLogger( GeocodeFrameworkController.class ).addAppender( ptrCanceller );
        try
        {
            run( 0, ViewerFixture.url( "/search/6.2/" ), "recID|city|street|housenumber", "1|Berlin|Invalidenstrasse|117",
                    "2|Paris|Rue de Rivoli|2" );
        }
        finally
        {
            Logger.getLogger( GeocodeFrameworkController.class ).removeAppender( ptrCanceller );
        }
        // After the cancel, no result table is recorded and the start button shows its start text
        // again.
        assertTrue( m_ptrFixture.log().contains( "Calculation canceled on user request." ) );
        assertNull( m_ptrFixture.controller().getModel().getTargetTableName() );
        // button() throws unless a button with the start text exists, so the lookup itself checks
        // that the label came back.
        assertEquals( "Start Geocoding (could take a while)", m_ptrFixture.button( "Start Geocoding (could take a while)" ).getText() );
    }

    @Test
    public void failedStatusCountsAsFailedTry() throws Exception
    {
        // The 6.1 path makes the shared server answer with status 404.
        String strTable = run( 0, ViewerFixture.url( "/search/6.1/" ), "recID|city", "1|Berlin" );
        assertTrue( m_ptrFixture.log().contains( "Geocoding Request Failed: Status 404" ) );
        // A failed status counts as a failed try, so once its tries are used up the address is
        // skipped.
        assertTrue( m_ptrFixture.log().contains( "Skip geocoding with id 1" ) );
        // The skipped row keeps its id and has no coordinates.
        assertEquals( List.of( Arrays.asList( "1", null ) ), m_ptrFixture.query( "select RECID, LAT from " + strTable ) );
    }
}
