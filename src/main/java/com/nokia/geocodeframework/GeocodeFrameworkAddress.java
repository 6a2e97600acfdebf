/*
 * Holds one address as plain text fields: an id, a free search text, and structured parts from
 * country down to house number and postal code. The constructor sets every field to an empty
 * string, so a fresh instance returns "" from each getter rather than null. Each setter stores its
 * argument unchecked, so null or untrimmed text passes straight through.
 */
package com.nokia.geocodeframework;

public class GeocodeFrameworkAddress
{

    private String m_strId;

    private String m_strSearchText;

    private String m_strCountry;

    private String m_strState;

    private String m_strCounty;

    private String m_strCity;

    private String m_strDistrict;

    private String m_strStreet;

    /**
     * Kept as text, so values are never parsed and no numeric range applies.
     */
    private String m_strHouseNumber;

    private String m_strPostalCode;

    /**
     * Constructor.
     */
    public GeocodeFrameworkAddress()
    {
        // The setters only assign, so the order of these calls does not matter.
        setId( "" );
        setSearchText( "" );
        setCountry( "" );
        setCity( "" );
        setState( "" );
        setCounty( "" );
        setDistrict( "" );
        setStreet( "" );
        setHouseNumber( "" );
        setPostalCode( "" );
    }

    public String getId()
    {
        return m_strId;
    }

    /**
     * Passing null here replaces the constructor's empty default, and getId then returns null.
     */
    public void setId( String strId )
    {
        m_strId = strId;
    }

    public String getSearchText()
    {
        return m_strSearchText;
    }

    public void setSearchText( String strSearchText )
    {
        m_strSearchText = strSearchText;
    }

    public String getCountry()
    {
        return m_strCountry;
    }

    public void setCountry( String strCountry )
    {
        m_strCountry = strCountry;
    }

    public String getState()
    {
        return m_strState;
    }

    public void setState( String strState )
    {
        m_strState = strState;
    }

    public String getCounty()
    {
        return m_strCounty;
    }

    public void setCounty( String strCounty )
    {
        m_strCounty = strCounty;
    }

    public String getCity()
    {
        return m_strCity;
    }

    public void setCity( String strCity )
    {
        m_strCity = strCity;
    }

    public String getDistrict()
    {
        return m_strDistrict;
    }

    public void setDistrict( String strDistrict )
    {
        m_strDistrict = strDistrict;
    }

    public String getStreet()
    {
        return m_strStreet;
    }

    public void setStreet( String strStreet )
    {
        m_strStreet = strStreet;
    }

    public String getHouseNumber()
    {
        return m_strHouseNumber;
    }

    public void setHouseNumber( String strHouseNumber )
    {
        m_strHouseNumber = strHouseNumber;
    }

    public String getPostalCode()
    {
        return m_strPostalCode;
    }

    /**
     * Like the other setters, this does no normalising or validation.
     */
    public void setPostalCode( String strPostalCode )
    {
        m_strPostalCode = strPostalCode;
    }

}
