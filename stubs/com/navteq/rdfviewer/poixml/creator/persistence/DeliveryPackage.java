/*
 * Stand-in for the delivery package of the POI XML writer library's persistence model (the
 * library cannot be had): the file's header and its POIs, written by Simple XML.
 */
package com.navteq.rdfviewer.poixml.creator.persistence;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root( name = "DeliveryPackage" )
public class DeliveryPackage
{
    @Attribute( name = "xmlns:saxon", required = false )
    private String m_strNamespaceSaxon;

    @Attribute( name = "xmlns:xsi", required = false )
    private String m_strNamespaceXsi;

    @Element( name = "Category", required = false )
    private String m_strCategory;

    @Element( name = "CategoryCodeDesc", required = false )
    private String m_strCategoryCodeDesc;

    @Element( name = "CountryCodeDesc", required = false )
    private String m_strCountryCodeDesc;

    @Element( name = "LanguageCodeDesc", required = false )
    private String m_strLanguageCodeDesc;

    @Element( name = "SupplierCodeDesc", required = false )
    private String m_strSupplierCodeDesc;

    @Element( name = "CharSet", required = false )
    private String m_strCharSet;

    @Element( name = "Coverage", required = false )
    private String m_strCoverage;

    @Element( name = "CreationTime", required = false )
    private String m_strCreationTime;

    @Element( name = "MapVersion", required = false )
    private String m_strMapVersion;

    @Element( name = "UpdateType", required = false )
    private String m_strUpdateType;

    @Element( name = "VersionNo", required = false )
    private String m_strVersionNo;

    @Element( name = "XYType", required = false )
    private String m_strXyType;

    @ElementList( name = "POIs", required = false )
    private List<Poi> m_listPois;

    public void setNamespaceSaxon( String strNamespaceSaxon )
    {
        m_strNamespaceSaxon = strNamespaceSaxon;
    }

    public void setNamespaceXsi( String strNamespaceXsi )
    {
        m_strNamespaceXsi = strNamespaceXsi;
    }

    public void setCategory( String strCategory )
    {
        m_strCategory = strCategory;
    }

    public void setCategoryCodeDesc( String strCategoryCodeDesc )
    {
        m_strCategoryCodeDesc = strCategoryCodeDesc;
    }

    public void setCountryCodeDesc( String strCountryCodeDesc )
    {
        m_strCountryCodeDesc = strCountryCodeDesc;
    }

    public void setLanguageCodeDesc( String strLanguageCodeDesc )
    {
        m_strLanguageCodeDesc = strLanguageCodeDesc;
    }

    public void setSupplierCodeDesc( String strSupplierCodeDesc )
    {
        m_strSupplierCodeDesc = strSupplierCodeDesc;
    }

    public void setCharSet( String strCharSet )
    {
        m_strCharSet = strCharSet;
    }

    public void setCoverage( String strCoverage )
    {
        m_strCoverage = strCoverage;
    }

    public void setCreationTime( String strCreationTime )
    {
        m_strCreationTime = strCreationTime;
    }

    public void setMapVersion( String strMapVersion )
    {
        m_strMapVersion = strMapVersion;
    }

    public void setUpdateType( String strUpdateType )
    {
        m_strUpdateType = strUpdateType;
    }

    public void setVersionNo( String strVersionNo )
    {
        m_strVersionNo = strVersionNo;
    }

    public void setXyType( String strXyType )
    {
        m_strXyType = strXyType;
    }

    public void setPois( List<Poi> listPois )
    {
        m_listPois = listPois;
    }
}
