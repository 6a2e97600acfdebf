/*
 * Stand-in for a country of the host's "Geocoder" plug-in (com.navteq.RDFViewerGeocoder.Controller).
 */
package com.navteq.RDFViewerGeocoder;

public class Country
{
    int m_iId;

    public String isoCountryCode;
}
