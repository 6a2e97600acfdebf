/*
 * Stand-in for a street of the host's "Geocoder" plug-in (com.navteq.RDFViewerGeocoder.Controller).
 */
package com.navteq.RDFViewerGeocoder;

import java.util.ArrayList;
import java.util.List;

public class Street
{
    int m_iId;

    public String name;

    /** Filled by Controller.fillStreetWithHouseNumber */
    List<HouseNumber> m_listHouseNumbers = new ArrayList<HouseNumber>();

    public List<HouseNumber> getHouseNumbers()
    {
        return m_listHouseNumbers;
    }
}
