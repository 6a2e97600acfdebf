/*
 * Stand-in for the host map viewer (the host program cannot be had): a window with the
 * plug-ins' registered panels beside the map view, the map database, message boxes and the
 * plug-ins by name. Its main is the start: it opens the database, loads the seed SQL of the
 * stand-ins, registers the Geocoder stand-in and loads the geocoding plug-in.
 */
package com.navteq.RDF_Viewer;

import com.navteq.RDFViewerGeocoder.Controller;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RDFViewerComponent extends JFrame
{
    private static final long serialVersionUID = 1L;

    /** The setting that gives the map database's JDBC URL */
    public static final String DB_URL_PROPERTY = "rdfviewer.db.url";

    public static final String DEFAULT_DB_URL = "jdbc:h2:mem:;MODE=Oracle";

    public static final String GEOCODING_PLUGIN = "com.nokia.geocodeframework.GeocodeFrameworkController";

    private MapComponent m_ptrMapComponent = new MapComponent();

    private MapDatabase m_ptrMap;

    private JTabbedPane m_ptrPluginTabs = new JTabbedPane();

    private Map<String, Plugin> m_mapPlugins = new HashMap<String, Plugin>();

    public RDFViewerComponent( MapDatabase ptrMap )
    {
        super( "RDF Viewer" );
        m_ptrMap = ptrMap;
        getContentPane().add( new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, m_ptrPluginTabs, m_ptrMapComponent ) );
        setSize( 1100, 750 );
        setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
    }

    public MapComponent getMapComponent()
    {
        return m_ptrMapComponent;
    }

    public MapDatabase getMap()
    {
        return m_ptrMap;
    }

    public void showInfoMessageBox( String strText )
    {
        JOptionPane.showMessageDialog( this, strText, "Information", JOptionPane.INFORMATION_MESSAGE );
    }

    public void showErrorMessageBox( String strText, Throwable e )
    {
        JOptionPane.showMessageDialog( this, strText + (e != null ? "\n" + e.getMessage() : ""), "Error",
                JOptionPane.ERROR_MESSAGE );
    }

    public void pluginWindowRegister( JComponent ptrWindow, String strTitle )
    {
        m_ptrPluginTabs.addTab( strTitle, ptrWindow );
    }

    public Plugin getPluginByName( String strName )
    {
        return m_mapPlugins.get( strName );
    }

    private void loadPlugin( Plugin ptrPlugin, String strName, Properties ptrUserSessionState ) throws Exception
    {
        ptrPlugin.init1( strName, null, ptrUserSessionState );
        ptrPlugin.init2( this );
        m_mapPlugins.put( strName, ptrPlugin );
    }

    /**
     * Runs each ';'-terminated statement of a resource on the map database.
     */
    private void runSqlResource( String strResource ) throws Exception
    {
        BufferedReader ptrReader = new BufferedReader( new InputStreamReader(
                RDFViewerComponent.class.getResourceAsStream( strResource ), "UTF-8" ) );
        StringBuilder ptrStatement = new StringBuilder();
        String strLine;
        while ( (strLine = ptrReader.readLine()) != null )
        {
            if ( strLine.trim().startsWith( "--" ) )
            {
                continue;
            }
            ptrStatement.append( strLine ).append( '\n' );
            if ( strLine.trim().endsWith( ";" ) )
            {
                String strSql = ptrStatement.toString().trim();
                m_ptrMap.sqlUpdate( strSql.substring( 0, strSql.length() - 1 ) );
                ptrStatement.setLength( 0 );
            }
        }
        ptrReader.close();
        m_ptrMap.commit();
    }

    /**
     * Opens the map database, loads the seed SQL, registers the Geocoder stand-in, loads the
     * plug-in of the given class and shows the window.
     */
    public static RDFViewerComponent start( String strPluginClass, Properties ptrUserSessionState ) throws Exception
    {
        if ( !Logger.getRootLogger().getAllAppenders().hasMoreElements() )
        {
            BasicConfigurator.configure();
            // the HTTP library's DEBUG wire log would show the token and app id unmasked
            Logger.getRootLogger().setLevel( Level.INFO );
        }
        RDFViewerComponent ptrViewer = new RDFViewerComponent(
                new MapDatabase( System.getProperty( DB_URL_PROPERTY, DEFAULT_DB_URL ) ) );
        ptrViewer.runSqlResource( "seed.sql" );
        ptrViewer.loadPlugin( new Controller(), "Geocoder", ptrUserSessionState );
        ptrViewer.loadPlugin( (Plugin) Class.forName( strPluginClass ).getDeclaredConstructor().newInstance(),
                strPluginClass, ptrUserSessionState );
        ptrViewer.setVisible( true );
        return ptrViewer;
    }

    public static void main( String[] args ) throws Exception
    {
        start( GEOCODING_PLUGIN, new Properties() );
    }
}
