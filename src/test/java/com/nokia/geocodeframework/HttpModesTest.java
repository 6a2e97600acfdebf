package com.nokia.geocodeframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
 * Jobs 8, 9, 11, 12 and 15: the HTTP modes against the location services stand-in, reverse
 * geocoding, cancelling and the log.
 */
public class HttpModesTest
{
    @Rule
    public TemporaryFolder m_ptrFolder = new TemporaryFolder();

    private ViewerFixture m_ptrFixture;

    @Before
    public void setUp() throws Exception
    {
        m_ptrFixture = new ViewerFixture();
    }

    @After
    public void tearDown() throws Exception
    {
        m_ptrFixture.close();
    }

    /** Imports the lines with the chosen import mode, then runs the geocoding mode on the URL */
    private String run( int iMode, String strPath, String... straLines ) throws Exception
    {
        m_ptrFixture.importFile( m_ptrFolder.getRoot(), "addresses.txt", straLines );
        m_ptrFixture.enter( m_ptrFixture.keyField(), "tok-http" );
        m_ptrFixture.enter( m_ptrFixture.appIdField(), "app-http" );
        m_ptrFixture.select( m_ptrFixture.geocodeModeBox(), iMode );
        m_ptrFixture.enter( m_ptrFixture.urlField(), ViewerFixture.url( strPath ) );
        m_ptrFixture.runGeocoding();
        return m_ptrFixture.controller().getModel().getTargetTableName();
    }

    @Test
    public void singleGeocodeRunWritesResultsSkipsUnknownAddressAndMasksKeys() throws Exception
    {
        // the whole output as the start configured the root logger, the HTTP library's included
        StringWriter ptrRootLog = new StringWriter();
        WriterAppender ptrRootAppender = new WriterAppender( new PatternLayout( "%m%n" ), ptrRootLog );
        Logger.getRootLogger().addAppender( ptrRootAppender );
        String strTable;
        try
        {
            strTable = run( 0, "/search/6.2/", "recID|country|city|postalcode|street|housenumber",
                    "1|DEU|Berlin|10115|Invalidenstrasse|117", "2|FRA|Paris||Rue de Rivoli|2", "9|DEU|Berlin||Nowhere Lane|1" );
        }
        finally
        {
            Logger.getRootLogger().removeAppender( ptrRootAppender );
        }
        List<List<String>> listRows = m_ptrFixture.query( "select RECID, DISPLAY_LAT, DISPLAY_LON, LAT, LON, RELEVANCE,"
                + " MATCH_LEVEL, MATCH_TYPE, STREET, HOUSE_NUMBER, GC_LINK_ID, GC_SIDE_OF_STREET from " + strTable + " order by RECID" );
        assertEquals( Arrays.asList( "1", "5253061", "1338491", "5253061", "1338491", "1", "houseNumber", "pointAddress",
                "Invalidenstrasse", "117", "53465101", "left" ), listRows.get( 0 ) );
        assertEquals( Arrays.asList( "2", "4886060", "233650" ), listRows.get( 1 ).subList( 0, 3 ) );
        // not found twice, then kept with its id only
        assertEquals( Arrays.asList( "9", null, null, null, null, null, null, null, null, null, null, null ), listRows.get( 2 ) );
        assertTrue( m_ptrFixture.log().contains( "Skip geocoding with id 9" ) );
        assertTrue( m_ptrFixture.log().contains( "Error during reverse geocoding processing id 9\n" ) );

        String strLog = m_ptrFixture.log();
        assertTrue( strLog.contains( "/search/6.2/geocode.json?token=***&app_id=###&country=DEU" ) );
        assertTrue( ptrRootLog.toString().contains( "token=***&app_id=###" ) );
        assertFalse( ptrRootLog.toString().contains( "tok-http" ) || ptrRootLog.toString().contains( "app-http" ) );
        for ( String strLine : strLog.split( "\n" ) )
        {
            assertTrue( strLine, strLine.matches( "\\d\\d:\\d\\d:\\d\\d: .*" ) );
        }
    }

    @Test
    public void reverseGeocodingFillsLinkDistanceSideAndComparison() throws Exception
    {
        m_ptrFixture.select( m_ptrFixture.importModeBox(), 1 );
        String strTable = run( 0, "/search/6.2/", "recID|searchText", "1|Invalidenstrasse 117 10115 Berlin" );
        assertEquals( List.of( List.of( "53465101", "0", "left", "Match 100% !!!!" ) ), m_ptrFixture.query(
                "select RG_LINK_ID, DISTANCE, RG_SIDE_OF_STREET, RVG_GC_MATCH from " + strTable ) );
    }

    @Test
    public void placesRunWritesThePlacesFound() throws Exception
    {
        m_ptrFixture.select( m_ptrFixture.importModeBox(), 1 );
        String strTable = run( 1, "/places/v1/discover/search/", "recID|searchText", "1|Naturkundemuseum Berlin",
                "2|Berlin Alexanderplatz" );
        assertEquals( List.of( List.of( "1", "5253055", "1338530", "5", "unkown", "museum", "urn:nlp-types:place" ),
                List.of( "2", "5252003", "1340489", "0", "Address", "city-town-village", "urn:nlp-types:place" ) ),
                m_ptrFixture.query( "select RECID, LAT, LON, RELEVANCE, MATCH_LEVEL, LOCATION_TYPE, MATCH_TYPE from "
                        + strTable + " order by RECID" ) );
    }

    @Test
    public void cancelStopsTheRun() throws Exception
    {
        // presses the start button, which reads "Cancel" now, once the first request went out
        AppenderSkeleton ptrCanceller = new AppenderSkeleton()
        {
            protected void append( LoggingEvent ptrEvent )
            {
                if ( String.valueOf( ptrEvent.getMessage() ).endsWith( "Example Request:" ) )
                {
                    try
                    {
                        SwingUtilities.invokeAndWait( () -> m_ptrFixture.button( "Cancel" ).doClick() );
                    }
                    catch ( Exception e )
                    {
                        throw new IllegalStateException( e );
                    }
                }
            }

            public boolean requiresLayout()
            {
                return false;
            }

            public void close()
            {
            }
        };
        Logger.getLogger( GeocodeFrameworkController.class ).addAppender( ptrCanceller );
        try
        {
            run( 0, "/search/6.2/", "recID|city|street|housenumber", "1|Berlin|Invalidenstrasse|117", "2|Paris|Rue de Rivoli|2" );
        }
        finally
        {
            Logger.getLogger( GeocodeFrameworkController.class ).removeAppender( ptrCanceller );
        }
        assertTrue( m_ptrFixture.log().contains( "Calculation canceled on user request." ) );
        assertNull( m_ptrFixture.controller().getModel().getTargetTableName() );
        assertEquals( "Start Geocoding (could take a while)", m_ptrFixture.button( "Start Geocoding (could take a while)" ).getText() );
    }

    @Test
    public void failedStatusCountsAsFailedTry() throws Exception
    {
        String strTable = run( 0, "/search/6.1/", "recID|city", "1|Berlin" );
        assertTrue( m_ptrFixture.log().contains( "Geocoding Request Failed: Status 404" ) );
        assertTrue( m_ptrFixture.log().contains( "Skip geocoding with id 1" ) );
        assertEquals( List.of( Arrays.asList( "1", null ) ), m_ptrFixture.query( "select RECID, LAT from " + strTable ) );
    }
}
