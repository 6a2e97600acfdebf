package com.nokia.geocodeframework;

import com.navteq.RDF_Viewer.Plugin;
import com.navteq.RDF_Viewer.RDFViewerComponent;
import com.navteq.rdfviewer.poixml.creator.CreatePoiXML;
import com.navteq.rdfviewer.poixml.creator.InputPoi;
import com.navteq.rdfviewer.poixml.creator.persistence.DeliveryPackage;
import com.navteq.rdfviewer.poixml.creator.persistence.Poi;

import java.io.File;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Element;

/**
 * The framework controller for the location service interactions and access
 */
public class GeocodeFrameworkController extends Thread implements Plugin
{

    /**
     * The main rdfviewer component
     */
    private RDFViewerComponent m_ptrRdfViewerComponent;

    /**
     * The user session state properties
     */
    Properties m_ptrUserSessionState;

    /**
     * Created in init2 and handed to every import mode, geocoding mode, the map renderer and the
     * reverse geocoder, so they all share one model. Methods that use it must not run before
     * init2.
     */
    private GeocodeFrameworkModel m_ptrModel;

    private String m_strPluginName;

    private String m_strToken;

    private String m_strAppIdToken;

    private String m_strAppCode;

    private JScrollPane m_ptrConfigScrollPane;

    private GeocodeFrameworkConfigPanel m_ptrConfigPanel;

    private List<GeocodeFrameworkImport> m_listWithImportModes;

    private GeocodeFrameworkImport m_ptrCurrentActiveImport;

    private List<GeocodeFrameworkProcessMode> m_listWithGeocodingModes;

    private GeocodeFrameworkProcessMode m_ptrCurrentActiveGeocodingMode;

    private GeocoderFrameworkViaSingleNlpRevGeocodes m_ptrCurrentActiveReverseGeocodingMode;
    /**
     * Rows from retrieveDatabaseRecords are appended here. The list is emptied by
     * generatePoiXML, whether the dialog is canceled or the write succeeds or fails.
     */
    public List<InputPoi> frameworkResults = new ArrayList<InputPoi>();

    private boolean m_bNewRun;

    // accumulated server time in milliseconds
    private long m_lCurrDuration;

    /**
     * Set in init1 and read in init2, so init1 must run first.
     */
    private String m_strUserSessionPropertyKeyToken;

    private String m_strUserSessionPropertyKeyAppId;

    private String m_strLastRequestSend;

    private String m_strLastUsedId;

    /**
     * Used as the divisor for the average response time. A value of 0 makes the logs print
     * "unknown" instead of dividing.
     */
    private int m_iCountAddresses;

    private Logger m_ptrLogger;

    private String lastPoiXMLFile;


    /** Here using a default id */
    private String categoryId = "";

    /** The namespace saxon */
    private String namespaceSaxon = "http://saxon.sf.net/";

    /** The namespace for xsi */
    private String namespaceXsi =  "http://www.w3.org/2001/XMLSchema-instance";

    /** The definition of category */
    private String categoryDefinitionPath = "../DEFINITIONS/category.xml";

    /** The definition of country */
    private String countryDefinitionPath = "../DEFINITIONS/country.xml";

    /** The definition of language */
    private String languageDefinitionPath = "../DEFINITIONS/language.xml";

    /** The supplier code definition */
    private String supplierDefinitionPath = "../DEFINITIONS/supplier.xml";

    /** The character set */
    private String charSet = "UTF-8";

    /** The coverage information */
    private String coverage = "";

    /** The creation time format */
    private String creationDate = "yyyy-MM-dd'T'HH:mm:ss";

    /** The navteq map version */
    public static String mapVersion = "";

    /** The update type */
    private String updateType = "BulkUpdate";

    /** The version no. */
    public static String versionNo = "";

    /** The coordinate map datum */
    private String xyType = "WGS84, ddd.ddddd";

    /** The product type */
    public static String productType = "";
    
    public String defaultLanguage = InputPoi.DEFAULT_LANGUAGE_CODE;

    /**
     * The controller init method; make and prepare plugin components
     * 
     * @param strPluginName the fully qualified class name of the plugin.
     * @param config the plugin configuration information.
     * @param ptrUserSessionState the place where the plugin can store properties across multiple execution of the
     *            plugin.
     * @throws Exception throws all errors that occur if loading fails
     */
    public void init1(String strPluginName, Element config, Properties ptrUserSessionState) throws Exception
    {
        m_strPluginName = strPluginName;
        m_strToken = "";
        m_strAppIdToken = "";
        m_strAppCode = "";
        m_strLastRequestSend = "";
        m_strLastUsedId = "";
        m_bNewRun = true;

        // These keys name the session properties that keep the token and app id across plugin
        // runs. Changing a key loses the values stored under the old one.
        m_strUserSessionPropertyKeyToken = "batchGeocodingToken";
        m_strUserSessionPropertyKeyAppId = "batchGeocodingAppId";

        m_ptrUserSessionState = ptrUserSessionState;

        // register all information
        m_listWithImportModes = new ArrayList<GeocodeFrameworkImport>();
        // The list order is the order getImportMode returns. No import is active until
        // setCurrentActiveImport is called.
        m_listWithImportModes.add( new GeocodeFrameworkImportDefinedFields() );
        m_listWithImportModes.add( new GeocodeFrameworkImportFreeSearchText() );
        m_ptrCurrentActiveImport = null;

        // startWorking calls the active geocoding mode directly, so setCurrentActiveGeocodingMode
        // must be called before a run.
        m_listWithGeocodingModes = new ArrayList<GeocodeFrameworkProcessMode>();
        m_listWithGeocodingModes.add( new GeocodeFrameworkViaSingleNlpGeocodes() );
        m_listWithGeocodingModes.add( new GeocodeFrameworkViaPlaces() );
        m_listWithGeocodingModes.add( new GeocodeFrameworkViaRdf() );
        m_ptrCurrentActiveGeocodingMode = null;

        clearServerDurationTime();

        m_ptrLogger = Logger.getLogger( this.getClass() );
        // Setting the level to ALL keeps the debug-level calls from logWithTime from being dropped
        // at the logger level.
        m_ptrLogger.setLevel( Level.ALL );
    }

    /**
     * The very important step; create model and view and connect them.
     * 
     * @param mainComponent the main component of the RDF viewer
     * @throws Exception
     */
    public void init2( RDFViewerComponent mainComponent ) throws Exception
    {
        m_ptrRdfViewerComponent = mainComponent;
        // A missing property comes back as null. It is mapped to "" because logWithTime calls
        // getToken().equals(...) on every log line.
        String strToken = m_ptrUserSessionState.getProperty( m_strUserSessionPropertyKeyToken );
        if ( strToken == null )
        {
            strToken = "";
        }
        // setToken also writes the value back into the session state.
        setToken( strToken );

        String strAppId = m_ptrUserSessionState.getProperty( m_strUserSessionPropertyKeyAppId );
        if ( strAppId == null )
        {
            strAppId = "";
        }
        setAppIdToken( strAppId );

        // add the model as a new variable
        m_ptrModel = new GeocodeFrameworkModel();

        // add controller and model for all the modes
        if ( m_listWithImportModes != null )
        {
            // Every mode gets the same controller and model instance.
            for ( GeocodeFrameworkImport ptrAlg : m_listWithImportModes )
            {
                ptrAlg.setController( this );
                ptrAlg.setModel( m_ptrModel );
            }
        }

        // add controller and model for all the modes
        if ( m_listWithGeocodingModes != null )
        {
            for ( GeocodeFrameworkProcessMode ptrMode : m_listWithGeocodingModes )
            {
                ptrMode.setController( this );
                ptrMode.setModel( m_ptrModel );
            }
        }

        // add the view as an additional observer of the model
        new GeocodeFrameworkMapRenderer( m_ptrRdfViewerComponent, m_ptrModel );

        // register the default reverse geocoding mode
        setCurrentActiveReverseGeocodingMode( (new GeocoderFrameworkViaSingleNlpRevGeocodes( this, m_ptrModel )) );

        // create and register the panel with our configuration details
        m_ptrConfigPanel = new GeocodeFrameworkConfigPanel( this );
        m_ptrConfigScrollPane = new JScrollPane( m_ptrConfigPanel );

        // Register the config panel
        m_ptrConfigScrollPane.setName( m_strPluginName );
        // The scroll pane carries the plugin name set just above and is registered under the "Live
        // Services" title.
        mainComponent.pluginWindowRegister( m_ptrConfigScrollPane, "Live Services" );

    }

    /**
     * The plugin is being shutdown since either the user quit the application, removed the plugin from the plugins
     * list or disabled the plugin.
     */
    @Override
    public void shutdown()
    {
    }

    /**
     * Returns the main rdfviewer component
     * 
     * @return the main rdfviewer component
     */
    public RDFViewerComponent getMainComponent()
    {
        return m_ptrRdfViewerComponent;
    }

    /**
     * Displays an error
     * 
     * @param text The error message
     * @param e The execption that occured
     */
    public void showMessageBox( String text, Throwable e )
    {
        m_ptrRdfViewerComponent.showErrorMessageBox( text, e );
    }

    /**
     * Calls the mapcomponent to just redraw the map
     */
    public void redraw()
    {
        m_ptrRdfViewerComponent.getMapComponent().repaint();
    }

    /**
     * Sets the source table name for import and triggers removal of old results
     * 
     * @param strSourceTableName the source table name
     */
    public void setSourceTableName( String strSourceTableName )
    {
        // clear old found addresses
        m_ptrModel.clearParsedAddresses();
        m_ptrModel.clearGeocodedAddresses();

        // Old results are cleared even when the name is null or blank. In that case the model
        // keeps the previously set table name.
        if ( (strSourceTableName != null) && (strSourceTableName.trim().length() > 0) )
        {
            m_ptrModel.setSourceTableName( strSourceTableName );
        }
        logWithTime( "Table choosen: " + strSourceTableName );
    }

    /**
     * Sets the file path for import and triggers removal of old results
     * 
     * @param strFilePath the file path
     */
    public void setImportFilePath( String strFilePath )
    {
        // clear old found addresses
        m_ptrModel.clearParsedAddresses();
        m_ptrModel.clearGeocodedAddresses();

        // Same rule as for table names: results are always cleared, but a blank path leaves the
        // previous path in the model.
        if ( (strFilePath != null) && (strFilePath.trim().length() > 0) )
        {
            m_ptrModel.setImportFilePath( strFilePath );
        }
        logWithTime( "File for import choosen: " + strFilePath );
    }

    /**
     * Perform the batch geocoding using all the components. This will contain all main workflow tasks. This method just
     * delegates to other finer grained tasks. It cannot be excluded that perform geocoding is split in further sub
     * tasks.
     */
    public void startWorking()
    {
        // bRet gates every step. Once a step fails or throws, all later steps are skipped, but the
        // map redraw and the closing messages still run.
        boolean bRet = true;

        // delete old results
        clearPreviousResults();

        // step 1: parse all addresses
        try
        {
            if ( bRet )
            {
                GeocodeFrameworkReadTableContent ptrReadTable = new GeocodeFrameworkReadTableContent( this );
                bRet = ptrReadTable.readTableContent();
                if ( bRet )
                {
                    logWithTime( "Parsing successfully done." );
                }
                else
                {
                    logWithTime( "Error parsing table: " + m_ptrModel.getSourceTableName() );
                }
            }
        }
        catch ( Exception e )
        {
            bRet = false;
            logWithTime( "Error parsing table: " + m_ptrModel.getSourceTableName() );
            logWithTime( "Error message: " + e.getMessage(), true );
        }

        // step 2: geocode all addresses
        try
        {
            if ( bRet )
            {
                // The count is reset to 0 first, so a null parsed list yields 0 and the average is
                // logged as "unknown".
                setCountAddresses( 0 );
                if ( m_ptrModel.getParsedAddresses() != null )
                {
                    setCountAddresses( m_ptrModel.getParsedAddresses().size() );
                }
                // If no geocoding mode was selected, this throws, and the catch below logs it as a
                // geocoding error.
                bRet = m_ptrCurrentActiveGeocodingMode.startGeocoding();
                if ( bRet )
                {
                    // Integer division truncates. For example, 12,750 ms over 50 addresses logs
                    // "12 seconds" and "255 ms".
                    logWithTime( "Geocoding successfully done. Total Server Time: "
                            + (m_lCurrDuration / 1000)
                            + " seconds."
                            + " Avg Response Time: "
                            + ((getCountAddresses() == 0) ? "unknown" : (m_lCurrDuration / getCountAddresses())) + " ms" );
                }
                else
                {
                    // A false result while the cancel flag is set is a user cancel, not an error.
                    // The cancel notice is logged at the end instead.
                    if ( !m_ptrModel.getCancelGeocoding() )
                    {
                        logWithTime( "Error happened during geocoding." );
                    }
                }
            }
        }
        catch ( Exception e )
        {
            bRet = false;
            logWithTime( "Error during geocoding." );
        }

        // step 3.5: add the linkIds from reverse geocoding
        try
        {
            if ( bRet )
            {
                // The duration counter is not reset after geocoding, so this log reports the
                // running total that already includes the geocoding step's server time.
                bRet = m_ptrCurrentActiveReverseGeocodingMode.startReverseGeocoding();
                if ( bRet )
                {
                    logWithTime( "Reverse Geocoding successfully done. Total Server Time: "
                            + (m_lCurrDuration / 1000)
                            + " seconds."
                            + " Avg Response Time: "
                            + ((getCountAddresses() == 0) ? "unknown" : (m_lCurrDuration / getCountAddresses())) + " ms" );
                }
                else
                {
                    if ( !m_ptrModel.getCancelGeocoding() )
                    {
                        logWithTime( "Error happened during reverse geocoding." );
                    }
                }
            }
        }
        catch ( Exception e )
        {
            bRet = false;
            logWithTime( "Error during reverse geocoding for retrieving the LinkID." + e );
        }

        // step 3: write all geocoded results to database
        try
        {
            if ( bRet )
            {
                // The write step decides the target table name. clearPreviousResults set it to
                // null at the start of the run, and it is read afterwards for the log and by
                // retrieveDatabaseRecords.
                GeocodeFrameworkWriteGeocodedAddressesToTable ptrWriteTable = new GeocodeFrameworkWriteGeocodedAddressesToTable( this );
                bRet = ptrWriteTable.writeTableContent();

                if ( bRet )
                {
                    logWithTime( "Saving successfully done to table " + m_ptrModel.getTargetTableName() );
                }
                else
                {
                    logWithTime( "Error saving geocoded addresses." );
                }
            }
        }
        catch ( Exception e )
        {
            bRet = false;
            logWithTime( "Error during saving geocoding results." );
        }

        // try to display all found points if output is written out
        List<GeocodeFrameworkResult> listAddresses = m_ptrModel.getGeocodedAddressList();
        // The map is refitted only when every step succeeded and at least one result exists.
        if ( (bRet) && (listAddresses != null) && (listAddresses.size() > 0) )
        {
            // Calc bounding box of all available points to display then in
            // map render component
            double dMaxLat = -180;
            double dMinLat = 180;
            double dMaxLon = -180;
            double dMinLon = 180;

            for ( GeocodeFrameworkResult ptrAddress : listAddresses )
            {
                String strLat = ptrAddress.getLatDisplayCoord_WGS84();
                String strLon = ptrAddress.getLonDisplayCoord_WGS84();
                // Results with a null or blank latitude or longitude are left out of the bounding
                // box.
                if ( (strLat != null) && (strLat.trim().length() > 0) && (strLon != null)
                        && (strLon.trim().length() > 0) )
                {
                    double dLat = Double.valueOf( strLat );
                    double dLon = Double.valueOf( strLon );

                    if ( dLat > dMaxLat )
                    {
                        dMaxLat = dLat;
                    }

                    if ( dLat < dMinLat )
                    {
                        dMinLat = dLat;
                    }

                    if ( dLon > dMaxLon )
                    {
                        dMaxLon = dLon;
                    }

                    if ( dLon < dMinLon )
                    {
                        dMinLon = dLon;
                    }
                }
            }
            m_ptrRdfViewerComponent.getMapComponent().setMapRectangleWgs( dMinLon, dMaxLon, dMinLat, dMaxLat, true );
        }

        // redraw map with all the updated map elements
        redraw();

        // message for the user
        if ( (!bRet) && (!m_ptrModel.getCancelGeocoding()) )
        {
            logWithTime( "Please be aware that errors happened during geocoding. Please check logging text here." );
        }

        if ( m_ptrModel.getCancelGeocoding() )
        {
            logWithTime( "Calculation canceled on user request." );
        }
    }

    /**
     * Clears all old results
     */
    private void clearPreviousResults()
    {
        // The stop flag is reset first so a stop requested in an earlier run does not carry into
        // this one.
        m_ptrModel.setStop( false );
        m_ptrModel.clearParsedAddresses();
        m_ptrModel.clearGeocodedAddresses();
        // Nulled so a table name from an earlier run is not reported or read back if this run's
        // write step does not set a new one.
        m_ptrModel.setTargetTableName( null );
        m_strLastRequestSend = "";
        clearServerDurationTime();

        setNewRun( true );
        redraw();
    }

    /**
     * Write log text to the plugin's logger with a HH:mm:ss as time prefix
     * 
     * @param strLogString the text to log
     */
    public void logWithTime( String strLogString )
    {
        logWithTime( strLogString, false );
    }

    /**
     * Write log text to the plugin's logger with a HH:mm:ss as time prefix; tokens are masked
     * 
     * @param strLogString the text to log
     * @param bDebug if true log at debug level; else at info level
     */
    public void logWithTime( String strLogString, boolean bDebug )
    {
        Date ptrDate = new Date( System.currentTimeMillis() );
        // SimpleDateFormat is not thread-safe. A fresh instance per call keeps the worker thread
        // and UI-thread callers apart. The pattern prints only the time of day.
        SimpleDateFormat ptrDateFormatter = new SimpleDateFormat( "HH:mm:ss" );
        String strTime = ptrDateFormatter.format( ptrDate );

        if ( strLogString != null )
        {
            // The token and app id are masked so they never reach the log, for example inside
            // logged request URLs. The empty check is needed because String.replace with an empty
            // target inserts the replacement at every position: "ab" would become "***a***b***".
            if ( !getToken().equals( "" ) )
            {
                strLogString = strLogString.replace( getToken(), "***" );
            }
            if ( !getAppIdToken().equals( "" ) )
            {
                strLogString = strLogString.replace( getAppIdToken(), "###" );
            }

            if ( bDebug )
            {
                getLogger().debug( strTime + ": " + strLogString );
            }
            else
            {
                getLogger().info( strTime + ": " + strLogString );
            }
        }
        else
        {
            // Null text still produces a timestamped line, so the call never throws on null input.
            getLogger().info( strTime + ": " + "Error in LogText" );
        }
    }

    /**
     * Sets the security token which will be used for runs
     * 
     * @param strToken the security token which will be used for runs
     */
    public void setToken( String strToken )
    {
        // Null is normalised to "" so getToken never returns null, which logWithTime relies on.
        // Properties.setProperty also rejects a null value.
        if ( strToken == null )
        {
            strToken = "";
        }
        m_strToken = strToken;
        // Written to the session state immediately so the token survives later executions of the
        // plugin.
        m_ptrUserSessionState.setProperty( m_strUserSessionPropertyKeyToken, m_strToken );
    }

    /**
     * Returns the currently set security token which will be used for runs
     * 
     * @return the currently set security token which will be used for runs
     */
    public String getToken()
    {
        return m_strToken;
    }

    /**
     * Sets the appid security token which will be used for runs
     * 
     * @param strToken the appid security token which will be used for runs
     */
    public void setAppIdToken( String strToken )
    {
        if ( strToken == null )
        {
            strToken = "";
        }
        m_strAppIdToken = strToken;
        m_ptrUserSessionState.setProperty( m_strUserSessionPropertyKeyAppId, m_strAppIdToken );
    }

    /**
     * Returns the currently set appid security token which will be used for runs
     * 
     * @return the currently set the appid security token which will be used for runs
     */
    public String getAppIdToken()
    {
        return m_strAppIdToken;
    }

    /**
     * Runs the batch geocoding inside a thread, this way the UI stays accessible while the geocoding is currently
     * running.
     */
    @Override
    public void run()
    {
        // make start hook for config panel
        m_ptrConfigPanel.setStartWorking();

        // start the working steps
        startWorking();

        // make end hook for config panel
        m_ptrConfigPanel.setEndWorking();
    }

    /**
     * Returns all available import modes
     * 
     * @return all available import modes
     */
    public List<GeocodeFrameworkImport> getImportMode()
    {
        return m_listWithImportModes;
    }

    /**
     * Return current active import
     * 
     * @return current active import
     */
    public GeocodeFrameworkImport getCurrentActiveImport()
    {
        return m_ptrCurrentActiveImport;
    }

    /**
     * Set current active import
     * 
     */
    public void setCurrentActiveImport( GeocodeFrameworkImport ptrCurrImport )
    {
        m_ptrCurrentActiveImport = ptrCurrImport;
    }

    /**
     * Returns all available geocoding modes
     * 
     * @return all available geocoding modes
     */
    public List<GeocodeFrameworkProcessMode> getGeocodingModeList()
    {
        return m_listWithGeocodingModes;
    }

    /**
     * Return current active geocoding mode
     * 
     * @return current active geocoding mode
     */
    public GeocodeFrameworkProcessMode getCurrentActiveGeocodingMode()
    {
        return m_ptrCurrentActiveGeocodingMode;
    }
    
    /**
     * Return current active reverse geocoding mode
     * 
     * @return current active reverse geocoding mode
     */
    public GeocoderFrameworkViaSingleNlpRevGeocodes getCurrentActiveRevGeocodingMode()
    {
        return m_ptrCurrentActiveReverseGeocodingMode;
    }

    /**
     * Set current active geocoding mode
     * 
     */
    public void setCurrentActiveGeocodingMode( GeocodeFrameworkProcessMode ptrCurrentActiveMode )
    {
        m_ptrCurrentActiveGeocodingMode = ptrCurrentActiveMode;
    }

    /**
     * Set current active reverse geocoding mode
     * 
     */
    public void setCurrentActiveReverseGeocodingMode( GeocoderFrameworkViaSingleNlpRevGeocodes revCode )
    {
        m_ptrCurrentActiveReverseGeocodingMode = revCode;
    }

    /**
     * Setter for the stop value
     */
    public void setStop()
    {
        // This only raises the flag in the model; the running thread is not interrupted here.
        // clearPreviousResults lowers the flag again at the start of the next run.
        m_ptrModel.setStop( true );
    }

    /**
     * Return the stop geocoding status
     * 
     * @return true when geocoding should be canceled
     */
    public boolean getCancelGeocoding()
    {
        return m_ptrModel.getCancelGeocoding();
    }

    /**
     * Set the last URL send to Server
     * 
     * @param strRequest last URL send
     */
    public void setLastSendRequest( String strRequest )
    {
        m_strLastRequestSend = strRequest;
    }

    /**
     * Return the last URL send
     * 
     * @return last send URL
     */
    public String getLastSendRequest()
    {
        return m_strLastRequestSend;
    }

    /**
     * Set last id when from the last geocoding run
     * 
     */
    public void setLastUsedRequestId( String strId )
    {
        m_strLastUsedId = strId;
    }

    /**
     * Return last id when from the last geocoding run
     * 
     * @return last used request id
     */
    public String getLastUsedRequestId()
    {
        return m_strLastUsedId;
    }

    /**
     * Check if it is a new geocoding run
     * 
     * @return true when new run
     */
    public boolean getIsNewRun()
    {
        return m_bNewRun;
    }

    /**
     * Set the new run status
     */
    public void setNewRun( boolean bNewRun )
    {
        m_bNewRun = bNewRun;
    }

    /**
     * Returns the plugin's logger
     * 
     * @return plugin's logger
     */
    public Logger getLogger()
    {
        return m_ptrLogger;
    }

    /**
     * Sets the time duration which was needed to run completed; used to add time durations for multiple server
     * interactions
     * 
     * @param lDuration duration in milliseconds to add internal counter
     */
    public void addServerDurationTime( long lDuration )
    {
        // Accumulates across all server calls of a run. Only clearServerDurationTime resets it,
        // which happens in init1 and at the start of each run.
        m_lCurrDuration = m_lCurrDuration + lDuration;
    }

    /**
     * Clears the counter of processing time that elapsed during calculation.
     */
    private void clearServerDurationTime()
    {
        // The address count is reset together with the duration, so the average reads "unknown"
        // until setCountAddresses is called.
        m_lCurrDuration = 0;
        m_iCountAddresses = 0;
    }

    public GeocodeFrameworkModel getModel()
    {
        return m_ptrModel;
    }

    public void setCountAddresses( int iCount )
    {
        m_iCountAddresses = iCount;
    }

    public int getCountAddresses()
    {
        return m_iCountAddresses;
    }
    
    //Retrieve InputPoi data from result database
    public void retrieveDatabaseRecords()
    {
        String geocodedTableResult = m_ptrModel.getTargetTableName();
        logWithTime( "Name of the database: " + geocodedTableResult);
        PreparedStatement ps = null;
    	String sql = "select * from "+geocodedTableResult;     
    	if (ps == null)
        {
            try
            {
                ps = getMainComponent().getMap().prepareForAnyDB( sql );
            }
            catch ( SQLException e )
            {
                logWithTime( "Error: Executing SQL statement for reading result table: " + e.getMessage() );
                e.printStackTrace();
                return;
            }
        }
    	ResultSet rSet = null;
    	try
		{
    		rSet = ps.executeQuery();
			while (rSet.next())
			{
				InputPoi frameworkResult = new InputPoi();
		
				if(rSet.getString( 2 ) != null && rSet.getString( 3 ) != null) 
				{
					
					// Stored coordinates are integers scaled by 100000. For example, "5234567"
					// becomes 52.34567.
					frameworkResult.setGeoPositionLatitude( Double.parseDouble(rSet.getString( 2 )) / 100000);
					frameworkResult.setGeoPositionLongitude( Double.parseDouble(rSet.getString( 3 ))  / 100000);
				}
				else
				{
					// A row missing either coordinate gets 0.0 for both.
					frameworkResult.setGeoPositionLatitude( 0.0 );
					frameworkResult.setGeoPositionLongitude( 0.0 );
				}
				// Columns are read by position, so the mapping follows the target table's column
				// order. Reordering that table shifts every field below.
				frameworkResult.setMatchLevel( rSet.getString( 7 ) );
				frameworkResult.setCountryCode( rSet.getString( 10 ) );
				frameworkResult.setPlaceLevel3( rSet.getString( 11 ) );
				frameworkResult.setPlaceLevel2( rSet.getString( 12 ) );
				frameworkResult.setPlaceLevel4( rSet.getString( 13 ) );
				frameworkResult.setPlaceLevel5( rSet.getString( 14 ) );
				frameworkResult.setStreetName( rSet.getString( 15 ) );
				frameworkResult.setHouseNr( rSet.getString( 16 ) );
				frameworkResult.setPostalCode( rSet.getString( 17 ) );
				frameworkResult.setLinkId( rSet.getString( 18 ) );
				frameworkResult.setSideOfStreet( rSet.getString( 19 ) );							
				// Rows are appended, not replaced. Calling this twice before generating XML puts
				// each row in the list twice.
				frameworkResults.add(frameworkResult );
			}
			rSet.close();
		} 
    	catch (SQLException e)
		{
			e.printStackTrace();
		}	
    	finally
		{
			// closing the statement also closes a result set left open by an error
			try
			{
				ps.close();
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
    }


	//Display a file chooser
	public void generatePoiXML() {
		// The dialog opens at the last saved path. On the first call that path is null, and the
		// chooser uses its default directory.
		JFileChooser fchoose = new JFileChooser(lastPoiXMLFile);	
		
		int res = fchoose.showSaveDialog(getMainComponent());
		switch (res) {
			case JFileChooser.APPROVE_OPTION:
				// The chosen path is remembered for the next dialog.
				lastPoiXMLFile = fchoose.getSelectedFile().getAbsolutePath();	
				if(lastPoiXMLFile != null && (!lastPoiXMLFile.endsWith(".xml") && !lastPoiXMLFile.endsWith(".XML")))
				{
					lastPoiXMLFile = lastPoiXMLFile + ".xml";
				}	
				writePoiToXML(lastPoiXMLFile);
				System.out.println( "." );
			default:
				// a canceled dialog drops the rows too, so the next export reads them only once
				frameworkResults.clear();
				break;
		}
	}

	//Initialise the framework and write to POI XML using the retrieved database records      
	private void writePoiToXML(String lastPoiXMLFile) {
		Serializer serializer = new Persister();
		DeliveryPackage deliveryPackage = generateDefaultDeliveryPackage();
		
		List<Poi> pois = CreatePoiXML.convertInputPois2Pois(frameworkResults);
		java.util.Date dt = new java.util.Date();
	 	SimpleDateFormat df = new SimpleDateFormat(creationDate);
	    // This replaces the pattern string that generateDefaultDeliveryPackage put into the
	    // creation time with the current time formatted by that pattern.
	    deliveryPackage.setCreationTime(df.format(dt));
	    deliveryPackage.setPois(pois);
	    File result = new File( lastPoiXMLFile );
        try
        {
            // The package is serialised with the Simple XML Persister. The results list is emptied
            // after success and after failure, so the next export needs a fresh
            // retrieveDatabaseRecords.
            serializer.write(deliveryPackage, result);
            JOptionPane.showMessageDialog(this.getMainComponent(), "File: " + lastPoiXMLFile + " has been generated."); 
            System.out.println( "File: " + lastPoiXMLFile + " has been generated." );
            frameworkResults.clear();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            showMessageBox( "File: " + lastPoiXMLFile + " could not be generated.", e );
            frameworkResults.clear();
        }
       
		
	}
	//Generate the delivery package for xml file
	
	private DeliveryPackage generateDefaultDeliveryPackage() {
 		// Header values come from this controller's fields. mapVersion and versionNo are static,
 		// so they are shared by every controller instance.
 		DeliveryPackage deliveryPackage = new DeliveryPackage();
 		deliveryPackage.setNamespaceSaxon( namespaceSaxon );
 		deliveryPackage.setNamespaceXsi( namespaceXsi );
 		deliveryPackage.setCategory( categoryId );
		deliveryPackage.setCategoryCodeDesc( categoryDefinitionPath );
		deliveryPackage.setCountryCodeDesc( countryDefinitionPath );
		deliveryPackage.setLanguageCodeDesc( languageDefinitionPath );
		deliveryPackage.setSupplierCodeDesc( supplierDefinitionPath );
		deliveryPackage.setCharSet( charSet );
		deliveryPackage.setCoverage( coverage );
		deliveryPackage.setCreationTime( creationDate );
		deliveryPackage.setMapVersion( mapVersion );
		deliveryPackage.setUpdateType( updateType );
		deliveryPackage.setVersionNo( versionNo );
		deliveryPackage.setUpdateType( updateType );
		deliveryPackage.setXyType( xyType );	
		return deliveryPackage;
	}
	@Override
	public void convertToPersistanceObjects() {
	}
}
