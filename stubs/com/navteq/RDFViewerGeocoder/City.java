/*
 * Stand-in for a city of the host's "Geocoder" plug-in (com.navteq.RDFViewerGeocoder.Controller).
 */
package com.navteq.RDFViewerGeocoder;

public class City
{
    int m_iId;

    public Country country;

    String m_strName;

    public String getOneName()
    {
        return m_strName;
    }
}
