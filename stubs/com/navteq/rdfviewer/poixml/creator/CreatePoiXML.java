/*
 * Stand-in for the POI XML writer library's converter (the library cannot be had).
 */
package com.navteq.rdfviewer.poixml.creator;

import com.navteq.rdfviewer.poixml.creator.persistence.Poi;

import java.util.ArrayList;
import java.util.List;

public class CreatePoiXML
{
    /**
     * One Poi per InputPoi, in the same order.
     */
    public static List<Poi> convertInputPois2Pois( List<InputPoi> listInputPois )
    {
        List<Poi> listPois = new ArrayList<Poi>();
        for ( InputPoi ptrInputPoi : listInputPois )
        {
            listPois.add( new Poi( ptrInputPoi, InputPoi.DEFAULT_LANGUAGE_CODE ) );
        }
        return listPois;
    }
}
