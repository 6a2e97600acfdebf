/*
 * Checks the plug-in's panel without running any geocoding. It covers how the viewer loads the
 * panel with keys from the session, how address files become tables and how those tables are
 * named, and which headers are refused. It also covers when the start button is enabled and how
 * the geocoding mode box drives the URL and key fields. Every test builds its own ViewerFixture,
 * some with session properties, and tearDown closes it. Components are reached through
 * ViewerFixture by type and order, or by button text, and modal dialogs are opened with clickLater
 * and then answered through the fixture.
 */
package com.nokia.geocodeframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loading the plug-in and the panel's import, key and mode fields.
 */
public class PanelJobsTest
{
    @Rule
    public TemporaryFolder m_ptrFolder = new TemporaryFolder();

    /**
     * There is no setUp: each test assigns the fixture itself, and tearDown would throw a
     * NullPointerException for a test that did not.
     */
    private ViewerFixture m_ptrFixture;

    @After
    public void tearDown() throws Exception
    {
        m_ptrFixture.close();
    }

    @Test
    public void loadingShowsPanelWithRestoredKeysAndRegistersRenderer() throws Exception
    {
        // Session properties are given as name and value pairs, and the stored token and app id
        // must come back in the two password fields.
        m_ptrFixture = new ViewerFixture( "batchGeocodingToken", "tok123", "batchGeocodingAppId", "app456" );
        JTabbedPane ptrTabs = m_ptrFixture.all( JTabbedPane.class ).get( 0 );
        assertEquals( "Live Services", ptrTabs.getTitleAt( 0 ) );
        // The config panel is the view of the scroll pane in the first tab.
        assertTrue( ((JScrollPane) ptrTabs.getComponentAt( 0 )).getViewport().getView() instanceof GeocodeFrameworkConfigPanel );
        assertEquals( "tok123", new String( m_ptrFixture.keyField().getPassword() ) );
        assertEquals( "app456", new String( m_ptrFixture.appIdField().getPassword() ) );
        // The plug-in's map renderer is the first workflow element of the viewer's map component.
        assertTrue( m_ptrFixture.m_ptrViewer.getMapComponent().getWorkflowElements().get( 0 ) instanceof GeocodeFrameworkMapRenderer );
    }

    @Test
    public void fileFormatButtonShowsTheChosenImportModesHeader() throws Exception
    {
        m_ptrFixture = new ViewerFixture();
        // The button opens a modal message, so it is clicked later, and closeMessage waits for the
        // dialog and returns its text.
        m_ptrFixture.clickLater( "File Format needed" );
        // In import mode 0 the shown text contains recID| directly followed by a CRLF line break.
        assertTrue( ViewerFixture.closeMessage().contains( "recID|\r\n" ) );
        m_ptrFixture.select( m_ptrFixture.importModeBox(), 1 );
        m_ptrFixture.clickLater( "File Format needed" );
        // Import mode 1 shows the free text header.
        assertTrue( ViewerFixture.closeMessage().contains( "recID | searchText" ) );
    }

    @Test
    public void folderButtonPutsChosenFileIntoFieldAndModel() throws Exception
    {
        m_ptrFixture = new ViewerFixture();
        File ptrFile = m_ptrFolder.newFile( "addresses.txt" );
        // The empty text finds the folder button, which button() tells apart from other empty-text
        // buttons by its icon.
        m_ptrFixture.clickLater( "" );
        m_ptrFixture.approveFile( ptrFile );
        assertEquals( ptrFile.getAbsolutePath(), m_ptrFixture.sourceField().getText() );
        // The chosen path goes into the source field and into the model.
        assertEquals( ptrFile.getAbsolutePath(), m_ptrFixture.controller().getModel().getImportFilePath() );
    }

    @Test
    public void definedFieldsImportMakesTableAndSplitsStreetWithHouseNumber() throws Exception
    {
        m_ptrFixture = new ViewerFixture();
        // The header starts with a byte order mark, and the street_hnr column holds street and
        // house number in one text.
        m_ptrFixture.importFile( m_ptrFolder.getRoot(), "addresses.txt", "\uFEFFrecID|country|city|postalcode|street_hnr",
                "1|DEU|Berlin|10115|Invalidenstrasse 117", "2|DEU|Hamburg||5 Jungfernstieg", "3|FRA|Paris||Rue de Rivoli" );
        String strTable = m_ptrFixture.tableField().getText();
        // The table is named after the file in upper case, then an underscore and 13 digits.
        assertTrue( strTable, strTable.matches( "ADDRESSES_\\d{13}" ) );
        List<List<String>> listRows = m_ptrFixture.query( "select RECID, COUNTRY, CITY, POSTAL_CODE, STREET, HOUSE_NUMBER from "
                + strTable + " order by RECID" );
        // "Invalidenstrasse 117" is split with the number after the street, and "5 Jungfernstieg"
        // with the number in front.
        assertEquals( List.of( "1", "DEU", "Berlin", "10115", "Invalidenstrasse", "117" ), listRows.get( 0 ) );
        assertEquals( "Jungfernstieg", listRows.get( 1 ).get( 4 ) );
        assertEquals( "5", listRows.get( 1 ).get( 5 ) );
        // Oracle stores an empty text as null
        assertEquals( Arrays.asList( "3", "FRA", "Paris", null, "Rue de Rivoli", null ), listRows.get( 2 ) );
    }

    @Test
    public void freeSearchTextImportFillsFreeText() throws Exception
    {
        m_ptrFixture = new ViewerFixture();
        m_ptrFixture.select( m_ptrFixture.importModeBox(), 1 );
        m_ptrFixture.importFile( m_ptrFolder.getRoot(), "my_long_customer_list.v2.txt", "recID|searchText",
                "7|Invalidenstrasse 117 Berlin" );
        // Traced: my_long_customer_list.v2.txt cut to 16 characters is my_long_customer, which
        // without underscores is mylongcustomer and in upper case MYLONGCUSTOMER.
        String strTable = m_ptrFixture.tableField().getText();
        // path and extension dropped, cut to 16 characters, underscores removed
        assertTrue( strTable, strTable.matches( "MYLONGCUSTOMER_\\d{13}" ) );
        assertEquals( List.of( List.of( "7", "Invalidenstrasse 117 Berlin" ) ),
                m_ptrFixture.query( "select RECID, FREE_TEXT from " + strTable ) );
        // a path typed into the field; a name that begins with a digit gets a letter in front
        File ptrTyped = new File( m_ptrFolder.getRoot(), "2024_list.txt" );
        java.nio.file.Files.write( ptrTyped.toPath(), List.of( "recID|searchText", "8|Berlin" ) );
        // Enter makes the panel take the typed path, so Import file reads this file instead of the
        // one chosen before.
        m_ptrFixture.enter( m_ptrFixture.sourceField(), ptrTyped.getAbsolutePath() );
        m_ptrFixture.click( "Import file" );
        strTable = m_ptrFixture.tableField().getText();
        // 2024_list becomes 2024list once the underscore goes, and since it starts with a digit it
        // becomes T2024LIST.
        assertTrue( strTable, strTable.matches( "T2024LIST_\\d{13}" ) );
        assertEquals( List.of( List.of( "8", "Berlin" ) ), m_ptrFixture.query( "select RECID, FREE_TEXT from " + strTable ) );
    }

    @Test
    public void wrongHeadersAreLoggedAndMakeNoTable() throws Exception
    {
        m_ptrFixture = new ViewerFixture();
        // The first header column is id, not recID.
        m_ptrFixture.importFile( m_ptrFolder.getRoot(), "noid.txt", "id|city", "1|Berlin" );
        assertTrue( m_ptrFixture.log().contains( "Wrong input file format: First column must be 'recID'" ) );
        // recID is present, but town is none of the optional fields.
        m_ptrFixture.importFile( m_ptrFolder.getRoot(), "nofield.txt", "recID|town", "1|Berlin" );
        assertTrue( m_ptrFixture.log().contains( "At least one of the optional fields must be present." ) );
        m_ptrFixture.select( m_ptrFixture.importModeBox(), 1 );
        // Import mode 1 needs a searchText column, which this header lacks.
        m_ptrFixture.importFile( m_ptrFolder.getRoot(), "notext.txt", "recID|city", "1|Berlin" );
        // The line break pins the message's end right after the period.
        assertTrue( m_ptrFixture.log().contains( "Wrong input file format.\n" ) );
        assertEquals( "", m_ptrFixture.tableField().getText() );
        // All three file names start with no, so finding no table name beginning with NO shows
        // that none of the imports made a table.
        assertEquals( List.of( List.of( "0" ) ), m_ptrFixture.query(
                "select count(*) from INFORMATION_SCHEMA.TABLES where TABLE_NAME like 'NO%'" ) );
    }

    @Test
    public void keysGoToSessionAndEnableStartWithFileOrTableName() throws Exception
    {
        m_ptrFixture = new ViewerFixture();
        // Start needs a token, an app id, and a table name or a chosen file.
        javax.swing.AbstractButton ptrStart = m_ptrFixture.button( "Start Geocoding (could take a while)" );
        m_ptrFixture.enter( m_ptrFixture.tableField(), "ADDRESSES_1" );
        assertFalse( ptrStart.isEnabled() );
        m_ptrFixture.enter( m_ptrFixture.keyField(), "tok123" );
        m_ptrFixture.enter( m_ptrFixture.appIdField(), "app456" );
        assertTrue( ptrStart.isEnabled() );
        // Entered keys are written into the viewer's session under the same names the loading test
        // restores them from.
        assertEquals( "tok123", m_ptrFixture.m_ptrSession.getProperty( "batchGeocodingToken" ) );
        assertEquals( "app456", m_ptrFixture.m_ptrSession.getProperty( "batchGeocodingAppId" ) );
        // A blank table name counts as none.
        m_ptrFixture.enter( m_ptrFixture.tableField(), " " );
        assertFalse( ptrStart.isEnabled() );
        m_ptrFixture.clickLater( "" );
        // A chosen file is enough without a table name.
        m_ptrFixture.approveFile( m_ptrFolder.newFile( "addresses.txt" ) );
        assertTrue( ptrStart.isEnabled() );
        m_ptrFixture.enter( m_ptrFixture.keyField(), "" );
        assertFalse( ptrStart.isEnabled() );
    }

    @Test
    public void modeBoxShowsEachModesUrlAndRdfModeGreysOutKeysAndUrl() throws Exception
    {
        m_ptrFixture = new ViewerFixture();
        // The controller's mode objects, whose URLs the URL field edits.
        List<GeocodeFrameworkProcessMode> listModes = m_ptrFixture.controller().getGeocodingModeList();
        m_ptrFixture.select( m_ptrFixture.geocodeModeBox(), 1 );
        assertEquals( listModes.get( 1 ).getUrl(), m_ptrFixture.urlField().getText() );
        // Entering a URL while mode 1 is selected stores it in mode 1's object, so switching away
        // and back shows the edited URL.
        m_ptrFixture.enter( m_ptrFixture.urlField(), "http://127.0.0.1:1/places/" );
        m_ptrFixture.select( m_ptrFixture.geocodeModeBox(), 0 );
        // Mode 0 still shows its own configured URL.
        assertEquals( "http://geocoder.example/search/6.2/", m_ptrFixture.urlField().getText() );
        m_ptrFixture.select( m_ptrFixture.geocodeModeBox(), 1 );
        assertEquals( "http://127.0.0.1:1/places/", m_ptrFixture.urlField().getText() );
        assertEquals( "http://127.0.0.1:1/places/", listModes.get( 1 ).getUrl() );
        assertTrue( m_ptrFixture.keyField().isEnabled() && m_ptrFixture.urlField().isEnabled() );
        // Mode 2 disables the token, app id and URL fields.
        m_ptrFixture.select( m_ptrFixture.geocodeModeBox(), 2 );
        assertFalse( m_ptrFixture.keyField().isEnabled() );
        assertFalse( m_ptrFixture.appIdField().isEnabled() );
        assertFalse( m_ptrFixture.urlField().isEnabled() );
    }
}
