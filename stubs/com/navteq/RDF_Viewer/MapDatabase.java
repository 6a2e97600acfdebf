/*
 * Stand-in for the host viewer's map database access (the host program cannot be had): one JDBC
 * connection, opened by the viewer stand-in on H2 in Oracle mode unless a setting names another.
 */
package com.navteq.RDF_Viewer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MapDatabase
{
    private Connection m_ptrConnection;

    /** Upper case table name to its upper case column names, as readTablesAndForeignKeys found them */
    private Map<String, Set<String>> m_mapTableColumns = new HashMap<String, Set<String>>();

    public MapDatabase( String strJdbcUrl ) throws SQLException
    {
        m_ptrConnection = DriverManager.getConnection( strJdbcUrl );
        m_ptrConnection.setAutoCommit( false );
    }

    public Connection getDatabaseConnection()
    {
        return m_ptrConnection;
    }

    public PreparedStatement prepareForAnyDB( String strSql ) throws SQLException
    {
        return m_ptrConnection.prepareStatement( strSql );
    }

    public void sqlUpdate( String strSql ) throws SQLException
    {
        Statement ptrStmt = m_ptrConnection.createStatement();
        try
        {
            ptrStmt.executeUpdate( strSql );
        }
        finally
        {
            ptrStmt.close();
        }
    }

    public void commit() throws SQLException
    {
        m_ptrConnection.commit();
    }

    /**
     * Reads the columns of every table of the current schema.
     */
    public void readTablesAndForeignKeys() throws SQLException
    {
        Map<String, Set<String>> mapTableColumns = new HashMap<String, Set<String>>();
        ResultSet rs = m_ptrConnection.getMetaData().getColumns( null, m_ptrConnection.getSchema(), null, null );
        while ( rs.next() )
        {
            mapTableColumns.computeIfAbsent( rs.getString( "TABLE_NAME" ).toUpperCase(), k -> new HashSet<String>() )
                    .add( rs.getString( "COLUMN_NAME" ).toUpperCase() );
        }
        rs.close();
        m_mapTableColumns = mapTableColumns;
    }

    public boolean tableColumnExists( String strTable, String strColumn )
    {
        Set<String> setColumns = m_mapTableColumns.get( strTable.trim().toUpperCase() );
        return setColumns != null && setColumns.contains( strColumn.toUpperCase() );
    }
}
