/*
 * Stand-in for a house number entry of the host's "Geocoder" plug-in
 * (com.navteq.RDFViewerGeocoder.Controller): a point address or a range of numbers along a link.
 */
package com.navteq.RDFViewerGeocoder;

import java.util.ArrayList;
import java.util.List;

public class HouseNumber
{
    boolean m_bIsPointAddress;

    String m_strFirstNumber;

    String m_strLastNumber;

    /** lat, lon scaled by 100000; for a range set by Controller.getLatLonForGivenHouseNumber */
    int[] m_iaLatLon;

    List<Integer> m_listLinkIds = new ArrayList<Integer>();

    /**
     * The leading digits of a house number as a number, -1 when it has none.
     */
    static int toNumber( String strHouseNumber )
    {
        String strDigits = strHouseNumber.trim().replaceAll( "^(\\d*).*$", "$1" );
        return strDigits.isEmpty() ? -1 : Integer.parseInt( strDigits );
    }

    public boolean containsHouseNumber( String strHouseNumber )
    {
        if ( m_bIsPointAddress )
        {
            return m_strFirstNumber.equalsIgnoreCase( strHouseNumber.trim() );
        }
        int iNumber = toNumber( strHouseNumber );
        return iNumber >= toNumber( m_strFirstNumber ) && iNumber <= toNumber( m_strLastNumber );
    }

    public int[] getLatLon()
    {
        return m_iaLatLon;
    }

    public boolean getIsPointAddress()
    {
        return m_bIsPointAddress;
    }

    public String getPointHNumber()
    {
        return m_bIsPointAddress ? m_strFirstNumber : null;
    }

    public List<Integer> getLinkIds()
    {
        return m_listLinkIds;
    }
}
