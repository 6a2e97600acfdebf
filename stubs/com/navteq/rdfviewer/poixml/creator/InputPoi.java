/*
 * Stand-in for a POI of the POI XML writer library (the library cannot be had): one geocoded
 * result row, written by Simple XML as the location of a persistence.Poi.
 */
package com.navteq.rdfviewer.poixml.creator;

import org.simpleframework.xml.Element;

public class InputPoi
{
    public static final String DEFAULT_LANGUAGE_CODE = "ENG";

    @Element( name = "Latitude" )
    private double m_dGeoPositionLatitude;

    @Element( name = "Longitude" )
    private double m_dGeoPositionLongitude;

    @Element( name = "MatchLevel", required = false )
    private String m_strMatchLevel;

    @Element( name = "CountryCode", required = false )
    private String m_strCountryCode;

    @Element( name = "PlaceLevel2", required = false )
    private String m_strPlaceLevel2;

    @Element( name = "PlaceLevel3", required = false )
    private String m_strPlaceLevel3;

    @Element( name = "PlaceLevel4", required = false )
    private String m_strPlaceLevel4;

    @Element( name = "PlaceLevel5", required = false )
    private String m_strPlaceLevel5;

    @Element( name = "StreetName", required = false )
    private String m_strStreetName;

    @Element( name = "HouseNumber", required = false )
    private String m_strHouseNr;

    @Element( name = "PostalCode", required = false )
    private String m_strPostalCode;

    @Element( name = "LinkId", required = false )
    private String m_strLinkId;

    @Element( name = "SideOfStreet", required = false )
    private String m_strSideOfStreet;

    public void setGeoPositionLatitude( double dLatitude )
    {
        m_dGeoPositionLatitude = dLatitude;
    }

    public void setGeoPositionLongitude( double dLongitude )
    {
        m_dGeoPositionLongitude = dLongitude;
    }

    public void setMatchLevel( String strMatchLevel )
    {
        m_strMatchLevel = strMatchLevel;
    }

    public void setCountryCode( String strCountryCode )
    {
        m_strCountryCode = strCountryCode;
    }

    public void setPlaceLevel2( String strPlaceLevel )
    {
        m_strPlaceLevel2 = strPlaceLevel;
    }

    public void setPlaceLevel3( String strPlaceLevel )
    {
        m_strPlaceLevel3 = strPlaceLevel;
    }

    public void setPlaceLevel4( String strPlaceLevel )
    {
        m_strPlaceLevel4 = strPlaceLevel;
    }

    public void setPlaceLevel5( String strPlaceLevel )
    {
        m_strPlaceLevel5 = strPlaceLevel;
    }

    public void setStreetName( String strStreetName )
    {
        m_strStreetName = strStreetName;
    }

    public void setHouseNr( String strHouseNr )
    {
        m_strHouseNr = strHouseNr;
    }

    public void setPostalCode( String strPostalCode )
    {
        m_strPostalCode = strPostalCode;
    }

    public void setLinkId( String strLinkId )
    {
        m_strLinkId = strLinkId;
    }

    public void setSideOfStreet( String strSideOfStreet )
    {
        m_strSideOfStreet = strSideOfStreet;
    }
}
