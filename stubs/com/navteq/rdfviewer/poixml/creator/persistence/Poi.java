/*
 * Stand-in for a POI of the POI XML writer library's persistence model (the library cannot be
 * had), written by Simple XML.
 */
package com.navteq.rdfviewer.poixml.creator.persistence;

import com.navteq.rdfviewer.poixml.creator.InputPoi;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root( name = "POI" )
public class Poi
{
    @Attribute( name = "languageCode" )
    private String m_strLanguageCode;

    @Element( name = "Location" )
    private InputPoi m_ptrLocation;

    public Poi( InputPoi ptrLocation, String strLanguageCode )
    {
        m_ptrLocation = ptrLocation;
        m_strLanguageCode = strLanguageCode;
    }
}
