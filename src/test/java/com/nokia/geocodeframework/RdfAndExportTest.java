/*
 * Runs geocoding mode 2, for which the panel disables the key and URL fields, on a small address
 * file and checks what it leaves behind. That means the result table's rows, the yellow points the
 * map draws for them, and the POI XML export written from them. runRdfOnAddresses feeds one
 * matched address twice, one house number that lies inside a link's range, and one address that
 * matches nothing. A last test shows that free text input ends the run without a result table.
 * setUp and tearDown give every test its own viewer.
 */
package com.nokia.geocodeframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * Geocoding through the host's "Geocoder" plug-in, the points on the map and
 * the POI XML export.
 */
public class RdfAndExportTest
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

    /** Imports the lines, chooses the RDF mode and runs it */
    private void runRdf( String... straLines ) throws Exception
    {
        // Uses the import mode selected at the time, so the free text test selects mode 1 first.
        m_ptrFixture.importFile( m_ptrFolder.getRoot(), "addresses.txt", straLines );
        // The token goes in before the select, because selecting mode 2 disables the key field; no
        // URL is entered, since mode 2 disables that field too.
        m_ptrFixture.enter( m_ptrFixture.keyField(), "tok-rdf" );
        m_ptrFixture.select( m_ptrFixture.geocodeModeBox(), 2 );
        m_ptrFixture.runGeocoding();
    }

    private void runRdfOnAddresses() throws Exception
    {
        // the first address twice: its repeat result is not stored again
        runRdf( "recID|country|city|street|housenumber", "1|DEU|Berlin|Invalidenstrasse|120",
                "1|DEU|Berlin|Invalidenstrasse|120", "2|Germany|Berlin|Friedrichstrasse|51", "3|DEU|Berlin|Unter den Linden|1" );
    }

    @Test
    public void rdfRunWritesPointAddressRangeAndNoMatchRows() throws Exception
    {
        runRdfOnAddresses();
        String strTable = m_ptrFixture.controller().getModel().getTargetTableName();
        // The result table's name has two underscores before its 13 digits, where the imported
        // table's name has one.
        assertTrue( strTable, strTable.matches( "ADDRESSES__\\d{13}" ) );
        List<List<String>> listRows = m_ptrFixture.query( "select RECID, DISPLAY_LAT, DISPLAY_LON, MATCH_LEVEL, MATCH_TYPE,"
                + " COUNTRY, CITY, STREET, HOUSE_NUMBER, GC_LINK_ID from " + strTable + " order by RECID" );
        // Four input lines give three rows because the repeat of id 1 adds none; id 2, given with
        // country Germany, is stored as DEU.
        assertEquals( 3, listRows.size() );
        assertEquals( Arrays.asList( "1", "5252990", "1337890", "pointAddress", "point", "DEU", "Berlin", "Invalidenstrasse",
                "120", "53465101" ), listRows.get( 0 ) );
        // house number 51 halfway along the range 1 to 101 of its link
        assertEquals( Arrays.asList( "2", "5251350", "1338950", null, "point", "DEU", "Berlin", "Friedrichstrasse", null,
                "53465102" ), listRows.get( 1 ) );
        // Id 3 matches nothing and keeps only its id, with NO_MATCH as MATCH_TYPE.
        assertEquals( Arrays.asList( "3", null, null, null, "NO_MATCH", null, null, null, null, null ), listRows.get( 2 ) );
    }

    @Test
    public void mapShowsYellowPointsAtTheResults() throws Exception
    {
        runRdfOnAddresses();
        JComponent ptrMap = m_ptrFixture.m_ptrViewer.getMapComponent();
        // An RGB image the size of the map, painted on the event thread.
        BufferedImage ptrImage = new BufferedImage( ptrMap.getWidth(), ptrMap.getHeight(), BufferedImage.TYPE_INT_RGB );
        ViewerFixture.onEdt( () -> ptrMap.paint( ptrImage.getGraphics() ) );
        // the map fits both points with a margin of a tenth: the west and north one near the top
        // left corner, the other near the bottom right
        int iW = ptrMap.getWidth() - 1;
        int iH = ptrMap.getHeight() - 1;
        // A margin of a tenth of the points' span on each side makes the view 1.2 spans wide, so
        // the points fall at 0.1 / 1.2 = 1/12 and 1.1 / 1.2 = 11/12 of width and height; masking
        // with 0xFFFFFF keeps only the color.
        assertEquals( 0xFFFF00, ptrImage.getRGB( Math.round( iW / 12f ), Math.round( iH / 12f ) ) & 0xFFFFFF );
        assertEquals( 0xFFFF00, ptrImage.getRGB( Math.round( iW * 11 / 12f ), Math.round( iH * 11 / 12f ) ) & 0xFFFFFF );
        // The middle, between the two points, shows the background color 0x404040.
        assertEquals( 0x404040, ptrImage.getRGB( iW / 2, iH / 2 ) & 0xFFFFFF );
    }

    @Test
    public void exportWritesOnePoiPerResultRow() throws Exception
    {
        runRdfOnAddresses();
        // a canceled export leaves no rows behind for the next one
        m_ptrFixture.clickLater( "Start Exporting of the Result to POI XML" );
        m_ptrFixture.cancelFile();
        File ptrXml = new File( m_ptrFolder.getRoot(), "pois.xml" );
        m_ptrFixture.clickLater( "Start Exporting of the Result to POI XML" );
        // Approving writes the XML and then shows a message, which closeMessage reads and closes.
        m_ptrFixture.approveFile( ptrXml );
        assertEquals( "File: " + ptrXml.getAbsolutePath() + " has been generated.", ViewerFixture.closeMessage() );
        Document ptrDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( ptrXml );
        // One POI per result row, the NO_MATCH row included, which makes three.
        assertEquals( 3, ptrDoc.getElementsByTagName( "POI" ).getLength() );
        assertEquals( "EU 14 03 00", ptrDoc.getElementsByTagName( "MapVersion" ).item( 0 ).getTextContent() );
        // The first POI's latitude is row 1's DISPLAY_LAT 5252990 divided by 100000.
        assertEquals( "52.5299", ptrDoc.getElementsByTagName( "Latitude" ).item( 0 ).getTextContent() );
        // The second POI belongs to id 2's row.
        assertEquals( "Friedrichstrasse", ptrDoc.getElementsByTagName( "StreetName" ).item( 1 ).getTextContent() );
        // a file that cannot be written is told to the user
        m_ptrFixture.clickLater( "Start Exporting of the Result to POI XML" );
        // The chosen path lies under pois.xml, which is a file, so the export cannot write there.
        m_ptrFixture.approveFile( new File( ptrXml, "pois.xml" ) );
        assertTrue( ViewerFixture.closeMessage().startsWith( "File: " + ptrXml.getAbsolutePath() + "/pois.xml could not be generated." ) );
    }

    @Test
    public void freeTextInputStopsTheRdfRun() throws Exception
    {
        m_ptrFixture.select( m_ptrFixture.importModeBox(), 1 );
        runRdf( "recID|searchText", "1|Invalidenstrasse 120 Berlin" );
        // Mode 2 refuses free text input, and the run ends with an error.
        assertTrue( m_ptrFixture.log().contains( "Geocoding via RDf needs defined address input." ) );
        assertTrue( m_ptrFixture.log().contains( "Error happened during geocoding." ) );
        assertNull( m_ptrFixture.controller().getModel().getTargetTableName() );
        // the export of no result table is logged, and its save dialog still opens
        m_ptrFixture.clickLater( "Start Exporting of the Result to POI XML" );
        // The save dialog still opens, and its message is closed without being read.
        m_ptrFixture.approveFile( new File( m_ptrFolder.getRoot(), "none.xml" ) );
        ViewerFixture.closeMessage();
        // Reading the result table fails because the model holds no table name.
        assertTrue( m_ptrFixture.log().contains( "Error: Executing SQL statement for reading result table" ) );
    }
}
