/*
 * Stand-in for the host's "Geocoder" plug-in (it cannot be had): it searches its own small tables
 * in the map database (GC_COUNTRY, GC_CITY, GC_STREET, GC_HOUSE_NUMBER and GC_LINK, made by the
 * viewer stand-in's seed SQL).
 */
package com.navteq.RDFViewerGeocoder;

import com.navteq.RDF_Viewer.Plugin;
import com.navteq.RDF_Viewer.RDFViewerComponent;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;

public class Controller implements Plugin
{
    private RDFViewerComponent m_ptrRdfViewerComponent;

    public void init1( String strPluginName, Element config, Properties ptrUserSessionState )
    {
    }

    public void init2( RDFViewerComponent mainComponent )
    {
        m_ptrRdfViewerComponent = mainComponent;
    }

    public void shutdown()
    {
    }

    public void convertToPersistanceObjects()
    {
    }

    private PreparedStatement prepare( String strSql, Object... params ) throws SQLException
    {
        PreparedStatement ptrStmt = m_ptrRdfViewerComponent.getMap().prepareForAnyDB( strSql );
        for ( int i = 0; i < params.length; i++ )
        {
            ptrStmt.setObject( i + 1, params[i] );
        }
        return ptrStmt;
    }

    /**
     * Countries whose ISO code or name is the given text, ignoring case.
     */
    public List<Country> searchCountry( String strCountry ) throws SQLException
    {
        List<Country> listCountry = new ArrayList<Country>();
        PreparedStatement ptrStmt = prepare( "select COUNTRY_ID, ISO_COUNTRY_CODE from GC_COUNTRY"
                + " where upper(ISO_COUNTRY_CODE) = upper(?) or upper(NAME) = upper(?)", strCountry.trim(), strCountry.trim() );
        ResultSet rs = ptrStmt.executeQuery();
        while ( rs.next() )
        {
            Country ptrCountry = new Country();
            ptrCountry.m_iId = rs.getInt( 1 );
            ptrCountry.isoCountryCode = rs.getString( 2 );
            listCountry.add( ptrCountry );
        }
        ptrStmt.close();
        return listCountry;
    }

    /**
     * Cities of the country whose name is the given text, or starts with it for a prefix search,
     * ignoring case.
     */
    public List<City> searchCity( Country ptrCountry, String strCity, boolean bPrefixSearch ) throws SQLException
    {
        List<City> listCity = new ArrayList<City>();
        PreparedStatement ptrStmt = prepare( "select CITY_ID, NAME from GC_CITY where COUNTRY_ID = ?"
                + " and upper(NAME) like upper(?)", ptrCountry.m_iId, strCity.trim() + (bPrefixSearch ? "%" : "") );
        ResultSet rs = ptrStmt.executeQuery();
        while ( rs.next() )
        {
            City ptrCity = new City();
            ptrCity.m_iId = rs.getInt( 1 );
            ptrCity.m_strName = rs.getString( 2 );
            ptrCity.country = ptrCountry;
            listCity.add( ptrCity );
        }
        ptrStmt.close();
        return listCity;
    }

    /**
     * Streets of the city whose name is the given text, ignoring case.
     */
    public List<Street> searchStreet( City ptrCity, String strStreet )
    {
        List<Street> listStreet = new ArrayList<Street>();
        try
        {
            PreparedStatement ptrStmt = prepare( "select STREET_ID, NAME from GC_STREET"
                    + " where CITY_ID = ? and upper(NAME) = upper(?)", ptrCity.m_iId, strStreet.trim() );
            ResultSet rs = ptrStmt.executeQuery();
            while ( rs.next() )
            {
                Street ptrStreet = new Street();
                ptrStreet.m_iId = rs.getInt( 1 );
                ptrStreet.name = rs.getString( 2 );
                listStreet.add( ptrStreet );
            }
            ptrStmt.close();
        }
        catch ( SQLException e )
        {
            throw new IllegalStateException( e );
        }
        return listStreet;
    }

    /**
     * Loads the point addresses and house number ranges of the street.
     */
    public void fillStreetWithHouseNumber( Street ptrStreet ) throws SQLException
    {
        PreparedStatement ptrStmt = prepare( "select LINK_ID, POINT_ADDRESS, FIRST_NUMBER, LAST_NUMBER, LAT, LON"
                + " from GC_HOUSE_NUMBER where STREET_ID = ?", ptrStreet.m_iId );
        ResultSet rs = ptrStmt.executeQuery();
        ptrStreet.m_listHouseNumbers.clear();
        while ( rs.next() )
        {
            HouseNumber ptrHouseNumber = new HouseNumber();
            ptrHouseNumber.m_listLinkIds.add( rs.getInt( 1 ) );
            ptrHouseNumber.m_bIsPointAddress = rs.getInt( 2 ) == 1;
            ptrHouseNumber.m_strFirstNumber = rs.getString( 3 );
            ptrHouseNumber.m_strLastNumber = rs.getString( 4 );
            if ( ptrHouseNumber.m_bIsPointAddress )
            {
                ptrHouseNumber.m_iaLatLon = new int[] { rs.getInt( 5 ), rs.getInt( 6 ) };
            }
            ptrStreet.m_listHouseNumbers.add( ptrHouseNumber );
        }
        ptrStmt.close();
    }

    /**
     * The position of a house number: a point address itself, or for a range a new entry at the
     * number's share of the way along the range's link.
     */
    public HouseNumber getLatLonForGivenHouseNumber( HouseNumber ptrHouseNumber, String strHouseNumber ) throws SQLException
    {
        if ( ptrHouseNumber.m_bIsPointAddress )
        {
            return ptrHouseNumber;
        }
        int iFirst = HouseNumber.toNumber( ptrHouseNumber.m_strFirstNumber );
        int iLast = HouseNumber.toNumber( ptrHouseNumber.m_strLastNumber );
        double dShare = (iLast == iFirst) ? 0 : (HouseNumber.toNumber( strHouseNumber ) - iFirst) / (double) (iLast - iFirst);

        HouseNumber ptrResult = new HouseNumber();
        ptrResult.m_strFirstNumber = strHouseNumber.trim();
        ptrResult.m_strLastNumber = strHouseNumber.trim();
        ptrResult.m_listLinkIds.addAll( ptrHouseNumber.m_listLinkIds );
        PreparedStatement ptrStmt = prepare( "select REF_LAT, REF_LON, NONREF_LAT, NONREF_LON from GC_LINK where LINK_ID = ?",
                ptrHouseNumber.m_listLinkIds.get( 0 ) );
        ResultSet rs = ptrStmt.executeQuery();
        if ( rs.next() )
        {
            ptrResult.m_iaLatLon = new int[] {
                    (int) Math.round( rs.getInt( 1 ) + dShare * (rs.getInt( 3 ) - rs.getInt( 1 )) ),
                    (int) Math.round( rs.getInt( 2 ) + dShare * (rs.getInt( 4 ) - rs.getInt( 2 )) ) };
        }
        ptrStmt.close();
        return ptrResult;
    }
}
