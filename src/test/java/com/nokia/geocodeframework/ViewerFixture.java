/*
 * Starts the viewer with the geocoding plug-in on the event thread and works its panel from the
 * test thread as a user would: typing with Enter, choosing in combo boxes, clicking buttons and
 * answering modal dialogs. Some state is static and shared by all fixtures. This includes the
 * local services server, started by the first fixture and reused for the rest of the JVM, and the
 * list of statements that TrackingDriver records for openStatements. The static initializer routes
 * the viewer's database URL through TrackingDriver before any viewer connects. Each fixture
 * attaches its own appender to the controller logger, so log() holds only what was logged while it
 * was open, and close removes the appender and disposes the viewer.
 */
package com.nokia.geocodeframework;

import com.navteq.RDF_Viewer.RDFViewerComponent;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import locationservices.LocationServicesStub;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

/**
 * Starts the viewer stand-in with the plug-in as its main does and works its panel as a user
 * would; the location services stand-in runs on a free port of 127.0.0.1 for the whole test run.
 */
class ViewerFixture implements AutoCloseable
{
    /**
     * Set by the first fixture and never stopped here; url() reads its port, so url() only works
     * once a fixture has been built.
     */
    static HttpServer m_ptrServer;

    /** The statements that the map database's connection made since the viewer started */
    static List<Statement> s_listStatements = new ArrayList<Statement>();

    /**
     * Runs once, when the class loads and before any viewer connects: it registers the driver and
     * gives the viewer's database URL the tracked prefix, so the viewer's connection is made
     * through TrackingDriver.
     */
    static
    {
        try
        {
            DriverManager.registerDriver( new TrackingDriver() );
        }
        catch ( SQLException e )
        {
            throw new IllegalStateException( e );
        }
        System.setProperty( RDFViewerComponent.DB_URL_PROPERTY, TrackingDriver.PREFIX + RDFViewerComponent.DEFAULT_DB_URL );
    }

    RDFViewerComponent m_ptrViewer;

    /**
     * Handed to the viewer at start, and the panel writes the entered token and app id into it.
     */
    Properties m_ptrSession = new Properties();

    StringWriter m_ptrLog = new StringWriter();

    /**
     * Writes only the message and a line break, so tests can search the log line by line.
     */
    WriterAppender m_ptrAppender = new WriterAppender( new PatternLayout( "%m%n" ), m_ptrLog );

    ViewerFixture( String... straSession ) throws Exception
    {
        // Only the first fixture starts the server, and later ones reuse it and its port.
        if ( m_ptrServer == null )
        {
            // Port 0 lets the system choose a free port, and the server's data is read from the
            // addresses.txt resource next to LocationServicesStub.
            m_ptrServer = LocationServicesStub.start( 0, LocationServicesStub.class.getResourceAsStream( "addresses.txt" ) );
            // Reverse geocoding goes to the same server's search path unless a test changes the
            // property.
            System.setProperty( "revgeocode.url", url( "/search/6.2/" ) );
        }
        // Arguments come as name and value pairs, and an odd count throws
        // ArrayIndexOutOfBoundsException.
        for ( int i = 0; i < straSession.length; i += 2 )
        {
            m_ptrSession.setProperty( straSession[i], straSession[i + 1] );
        }
        // Attached before the viewer starts, so messages from loading the plug-in are captured
        // too.
        Logger.getLogger( GeocodeFrameworkController.class ).addAppender( m_ptrAppender );
        // Cleared here so that openStatements counts only the statements of the viewer started
        // below.
        s_listStatements.clear();
        onEdt( () -> m_ptrViewer = RDFViewerComponent.start( RDFViewerComponent.GEOCODING_PLUGIN, m_ptrSession ) );
    }

    /**
     * A server on a free port of 127.0.0.1 that answers every request with the JSON, giving the
     * statuses in turn.
     */
    static HttpServer answer( String strJson, int... iaStatus ) throws Exception
    {
        HttpServer ptrServer = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        // A one-element array, because the handler lambda cannot change a local variable.
        int[] iaRequests = new int[1];
        ptrServer.createContext( "/", ptrExchange -> {
            byte[] baBody = strJson.getBytes( "UTF-8" );
            // Request n gets iaStatus[n % length], so with 500, 200 the requests 0, 1, 2, 3 get
            // 500, 200, 500, 200, each with the same body.
            ptrExchange.sendResponseHeaders( iaStatus[iaRequests[0]++ % iaStatus.length], baBody.length );
            ptrExchange.getResponseBody().write( baBody );
            // Closing the exchange ends the response.
            ptrExchange.close();
        } );
        ptrServer.start();
        return ptrServer;
    }

    /** The statements of the map database that are not closed */
    static int openStatements() throws SQLException
    {
        int iOpen = 0;
        for ( Statement ptrStatement : s_listStatements )
        {
            iOpen += ptrStatement.isClosed() ? 0 : 1;
        }
        return iOpen;
    }

    /**
     * The JDBC driver of "jdbc:tracked:" and an H2 URL: H2's connection, keeping the statements it
     * makes in s_listStatements.
     */
    static class TrackingDriver implements Driver
    {
        static final String PREFIX = "jdbc:tracked:";

        public Connection connect( String strUrl, Properties ptrInfo ) throws SQLException
        {
            // Returns null for other URLs, as the JDBC driver contract asks, so DriverManager goes
            // on to the next driver.
            if ( !acceptsURL( strUrl ) )
            {
                return null;
            }
            // The rest of the URL after the prefix is opened through DriverManager by whichever
            // driver accepts it.
            Connection ptrConnection = DriverManager.getConnection( strUrl.substring( PREFIX.length() ) );
            // Every call on the returned connection is forwarded, and any Statement it returns,
            // prepared ones included, is recorded before being handed out.
            return (Connection) Proxy.newProxyInstance( TrackingDriver.class.getClassLoader(), new Class<?>[] { Connection.class },
                    ( ptrProxy, ptrMethod, oaArgs ) -> {
                        try
                        {
                            Object ptrResult = ptrMethod.invoke( ptrConnection, oaArgs );
                            if ( ptrResult instanceof Statement )
                            {
                                s_listStatements.add( (Statement) ptrResult );
                            }
                            return ptrResult;
                        }
                        catch ( InvocationTargetException e )
                        {
                            // Rethrows the real exception, such as an SQLException, instead of the
                            // reflection wrapper.
                            throw e.getCause();
                        }
                    } );
        }

        public boolean acceptsURL( String strUrl )
        {
            return strUrl.startsWith( PREFIX );
        }

        public DriverPropertyInfo[] getPropertyInfo( String strUrl, Properties ptrInfo )
        {
            return new DriverPropertyInfo[0];
        }

        public int getMajorVersion()
        {
            return 1;
        }

        public int getMinorVersion()
        {
            return 0;
        }

        public boolean jdbcCompliant()
        {
            return false;
        }

        public java.util.logging.Logger getParentLogger()
        {
            return null;
        }
    }

    static String url( String strPath )
    {
        return "http://127.0.0.1:" + m_ptrServer.getAddress().getPort() + strPath;
    }

    /**
     * Like Runnable, but may throw checked exceptions.
     */
    interface Action
    {
        void run() throws Exception;
    }

    /**
     * Runs the action on the event thread and waits for it. An Exception thrown there is rethrown
     * on the caller's thread, while an Error such as button()'s AssertionError comes out of
     * invokeAndWait as an InvocationTargetException. It must not be called on the event thread,
     * where invokeAndWait throws an Error.
     */
    static void onEdt( Action ptrAction ) throws Exception
    {
        Exception[] eaThrown = new Exception[1];
        SwingUtilities.invokeAndWait( () -> {
            try
            {
                ptrAction.run();
            }
            catch ( Exception e )
            {
                eaThrown[0] = e;
            }
        } );
        if ( eaThrown[0] != null )
        {
            throw eaThrown[0];
        }
    }

    GeocodeFrameworkController controller()
    {
        return (GeocodeFrameworkController) m_ptrViewer.getPluginByName( RDFViewerComponent.GEOCODING_PLUGIN );
    }

    String log()
    {
        return m_ptrLog.toString();
    }

    /** The panel's components of a type, in the panel's order */
    <T extends Component> List<T> all( Class<T> ptrType )
    {
        List<T> listFound = new ArrayList<T>();
        // Searches depth first from the viewer component, parents before children, so the indexes
        // the getters below use depend on the order in which the panel adds its components.
        collect( m_ptrViewer, ptrType, listFound );
        return listFound;
    }

    private static <T extends Component> void collect( Component ptrComponent, Class<T> ptrType, List<T> listFound )
    {
        // JPasswordField extends JTextField, so password fields are left out when plain text
        // fields are asked for, which keeps the text field indexes apart from the key fields.
        if ( ptrType.isInstance( ptrComponent ) && (ptrType != JTextField.class || !(ptrComponent instanceof JPasswordField)) )
        {
            listFound.add( ptrType.cast( ptrComponent ) );
        }
        if ( ptrComponent instanceof Container )
        {
            for ( Component ptrChild : ((Container) ptrComponent).getComponents() )
            {
                collect( ptrChild, ptrType, listFound );
            }
        }
    }

    AbstractButton button( String strText )
    {
        // The first button in component order with this text wins.
        for ( AbstractButton ptrButton : all( AbstractButton.class ) )
        {
            // the folder button shows an icon and no text
            if ( strText.equals( ptrButton.getText() ) && (!strText.isEmpty() || ptrButton.getIcon() != null) )
            {
                return ptrButton;
            }
        }
        // Thrown rather than returning null, so a missing button fails the test with its text.
        throw new AssertionError( "no button " + strText );
    }

    JTextField sourceField()
    {
        // Plain text fields in panel order: file path, table name, then URL.
        return all( JTextField.class ).get( 0 );
    }

    JTextField tableField()
    {
        return all( JTextField.class ).get( 1 );
    }

    JTextField urlField()
    {
        return all( JTextField.class ).get( 2 );
    }

    JPasswordField keyField()
    {
        // Password fields in order: token, then app id.
        return all( JPasswordField.class ).get( 0 );
    }

    JPasswordField appIdField()
    {
        return all( JPasswordField.class ).get( 1 );
    }

    JComboBox<?> importModeBox()
    {
        // Combo boxes in order: import mode, then geocoding mode.
        return all( JComboBox.class ).get( 0 );
    }

    JComboBox<?> geocodeModeBox()
    {
        return all( JComboBox.class ).get( 1 );
    }

    /** Types into a field and presses enter */
    void enter( JTextField ptrField, String strText ) throws Exception
    {
        onEdt( () -> {
            ptrField.setText( strText );
            // postActionEvent fires the field's action listeners as Enter would, and both steps
            // run in one event-thread task.
            ptrField.postActionEvent();
        } );
    }

    void select( JComboBox<?> ptrBox, int iIndex ) throws Exception
    {
        // setSelectedIndex fires the box's listeners as a user choice would.
        onEdt( () -> ptrBox.setSelectedIndex( iIndex ) );
    }

    void click( String strText ) throws Exception
    {
        // Returns once the button's handler has returned.
        onEdt( () -> button( strText ).doClick() );
    }

    /** Clicks a button that opens a modal dialog */
    void clickLater( String strText )
    {
        // doClick on a button that opens a modal dialog blocks until the dialog closes, so it is
        // queued instead, and the caller answers the dialog through waitForDialog.
        SwingUtilities.invokeLater( () -> button( strText ).doClick() );
    }

    static JDialog waitForDialog() throws Exception
    {
        // Polls up to 200 times at 50 ms, 10 seconds in all, and returns the first showing
        // JDialog.
        for ( int i = 0; i < 200; i++ )
        {
            for ( Window ptrWindow : Window.getWindows() )
            {
                if ( ptrWindow instanceof JDialog && ptrWindow.isShowing() )
                {
                    return (JDialog) ptrWindow;
                }
            }
            Thread.sleep( 50 );
        }
        throw new AssertionError( "no dialog opened" );
    }

    /** Reads the open message box and presses OK */
    static String closeMessage() throws Exception
    {
        JDialog ptrDialog = waitForDialog();
        // The option pane is the dialog's first content component.
        JOptionPane ptrPane = (JOptionPane) ptrDialog.getContentPane().getComponent( 0 );
        // Setting the value closes the dialog, as pressing OK would.
        onEdt( () -> ptrPane.setValue( JOptionPane.OK_OPTION ) );
        // An empty task waits until the events queued before it have run.
        onEdt( () -> {} );
        return String.valueOf( ptrPane.getMessage() );
    }

    /** Chooses the file in the open file dialog */
    void approveFile( File ptrFile ) throws Exception
    {
        JDialog ptrDialog = waitForDialog();
        JFileChooser ptrChooser = (JFileChooser) ptrDialog.getContentPane().getComponent( 0 );
        onEdt( () -> {
            // Approving closes the dialog with the approve option, as the chooser's own button
            // would.
            ptrChooser.setSelectedFile( ptrFile );
            ptrChooser.approveSelection();
        } );
        onEdt( () -> {} ); // lets the button's handler finish after its dialog closed
    }

    /** Cancels the open file dialog */
    void cancelFile() throws Exception
    {
        JFileChooser ptrChooser = (JFileChooser) waitForDialog().getContentPane().getComponent( 0 );
        // Cancels as the Cancel button would, then waits for the handler.
        onEdt( () -> ptrChooser.cancelSelection() );
        onEdt( () -> {} );
    }

    /** Writes the lines to a file, chooses it with the folder button and imports it */
    void importFile( File ptrFolder, String strName, String... straLines ) throws Exception
    {
        File ptrFile = new File( ptrFolder, strName );
        // Files.write writes UTF-8 with a line separator after each line.
        Files.write( ptrFile.toPath(), List.of( straLines ) );
        // The folder button opens the file chooser, the file is approved in it, and only then is
        // Import file pressed.
        clickLater( "" );
        approveFile( ptrFile );
        click( "Import file" );
    }

    /** Presses the start button and waits for the run to end */
    void runGeocoding() throws Exception
    {
        // doClick does nothing on a disabled button, so without this check the run would never
        // start and only the wait below would show it.
        if ( !button( "Start Geocoding (could take a while)" ).isEnabled() )
        {
            throw new AssertionError( "start button disabled" );
        }
        click( "Start Geocoding (could take a while)" );
        // The run is taken as over once the export button is enabled; after 600 polls of 50 ms, 30
        // seconds in all, the loop gives up without failing.
        for ( int i = 0; i < 600 && !button( "Start Exporting of the Result to POI XML" ).isEnabled(); i++ )
        {
            Thread.sleep( 50 );
        }
    }

    /** The rows of a query, each value as a string */
    List<List<String>> query( String strSql ) throws Exception
    {
        List<List<String>> listRows = new ArrayList<List<String>>();
        // Runs on the map's database, and getString gives each column as text and SQL NULL as
        // null.
        java.sql.ResultSet rs = m_ptrViewer.getMap().prepareForAnyDB( strSql ).executeQuery();
        while ( rs.next() )
        {
            List<String> listRow = new ArrayList<String>();
            for ( int i = 1; i <= rs.getMetaData().getColumnCount(); i++ )
            {
                listRow.add( rs.getString( i ) );
            }
            listRows.add( listRow );
        }
        return listRows;
    }

    @Override
    public void close() throws Exception
    {
        // The appender is removed first, and the shared server keeps running for later fixtures.
        Logger.getLogger( GeocodeFrameworkController.class ).removeAppender( m_ptrAppender );
        onEdt( () -> m_ptrViewer.dispose() );
    }
}
