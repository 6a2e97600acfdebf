/*
 * Holds one geocoding result as plain fields: an id, display and navigation coordinate pairs,
 * match quality values, address parts, and link and side-of-street values. The constructor gives
 * every String field "" and both int fields -1, so a new object returns no nulls from its getters.
 * Accessors read and write the fields directly, and toString reports only the id and the display
 * coordinates.
 */
package com.nokia.geocodeframework;

public class GeocodeFrameworkResult 
{
  private String m_strId;
  /**
   * Coordinates are kept as text with no parsing or range check, so callers must convert them
   * before doing any arithmetic.
   */
  private String m_strLatDisplayCoord_WGS84;
  private String m_strLonDisplayCoord_WGS84;
  private String m_strLatNavigationCoord_WGS84;
  private String m_strLonNavigationCoord_WGS84;
  /**
   * Relevance, match level, location type and match type are also stored as text, so ordering by
   * relevance needs a numeric parse first.
   */
  private String m_strRelevance;
  private String m_strMatchLevel;
  private String m_strLocationType;
  private String m_strMatchType;
  private String m_strCountry;
  private String m_strState;
  private String m_strCounty;
  private String m_strCity;
  private String m_strDistrict;
  private String m_strStreet;
  private String m_strHouseNumber;
  private String m_strPostalCode;
  
  /**
   * Of all the fields, only this one and linkId are ints; -1 is the value a new object holds
   * before a setter runs.
   */
  private int    gCLinkID;
  private String m_strGCSideOfStreet;
  private int    linkId;
  private String m_strDistance;
  private String m_strSideOfStreet;
  private String m_strRVGvsGC;
  
  /**
   * Sets every field through its setter, so a new result reads "" or -1 everywhere rather than
   * null or 0.
   */
  public GeocodeFrameworkResult()
  {
    super();
    
    setId("");
    setLatDisplayCoord_WGS84("");
    setLonDisplayCoord_WGS84("");
    setLatNavigationCoord_WGS84("");
    setLonNavigationCoord_WGS84("");
    setRelevance("");
    setMatchLevel("");
    setLocationType("");
    setMatchType("");
    setCountry("");
    setState("");
    setCounty("");
    setCity("");
    setDistrict("");
    setStreet("");
    setHouseNumber("");
    setPostalCode("");

    // Using -1 instead of 0 lets a caller tell a link id that was never set from a real id of 0.
    setGCLinkID(-1);
    setGCSideOfStreet("");
    setLinkId(-1);
    setDistance("");
    setSideOfStreet("");
    setRVGvsGC("");
  }

  /**
   * With id 7, display lat 52.5 and lon 13.4 this gives "Result: \n Id: 7\n Display  Lat:52.5
   * Display-Lon13.4", with no separator before the longitude. The navigation coordinates and
   * address parts are not included.
   */
  @Override
  public String toString()
  {
    return "Result: \n Id: " + m_strId + 
           "\n Display  Lat:" + m_strLatDisplayCoord_WGS84 + " Display-Lon" + m_strLonDisplayCoord_WGS84; 
  }

  public String getId()
  {
    return m_strId;
  }

  /**
   * Stores the reference as given, with no null or format check. After setId(null), getId returns
   * null despite the constructor's empty default.
   */
  public void setId(String strId)
  {
    m_strId = strId;
  }

  public String getLatDisplayCoord_WGS84()
  {
    return m_strLatDisplayCoord_WGS84;
  }

  public void setLatDisplayCoord_WGS84(String strlatDisplayCoord_WGS84)
  {
    m_strLatDisplayCoord_WGS84 = strlatDisplayCoord_WGS84;
  }

  public String getLonDisplayCoord_WGS84()
  {
    return m_strLonDisplayCoord_WGS84;
  }

  public void setLonDisplayCoord_WGS84(String strlonDisplayCoord_WGS84)
  {
    m_strLonDisplayCoord_WGS84 = strlonDisplayCoord_WGS84;
  }

  public String getLatNavigationCoord_WGS84()
  {
    return m_strLatNavigationCoord_WGS84;
  }

  public void setLatNavigationCoord_WGS84(String strlatNavigationCoord_WGS84)
  {
    m_strLatNavigationCoord_WGS84 = strlatNavigationCoord_WGS84;
  }

  public String getLonNavigationCoord_WGS84()
  {
    return m_strLonNavigationCoord_WGS84;
  }

  public void setLonNavigationCoord_WGS84(String strlonNavigationCoord_WGS84)
  {
    m_strLonNavigationCoord_WGS84 = strlonNavigationCoord_WGS84;
  }

  public String getRelevance()
  {
    return m_strRelevance;
  }

  public void setRelevance(String strRelevance)
  {
    m_strRelevance = strRelevance;
  }

  public String getMatchLevel()
  {
    return m_strMatchLevel;
  }

  public void setMatchLevel(String strMatchLevel)
  {
    m_strMatchLevel = strMatchLevel;
  }

  public String getLocationType()
  {
    return m_strLocationType;
  }

  public void setLocationType(String strLocationType)
  {
    m_strLocationType = strLocationType;
  }

  public String getMatchType()
  {
    return m_strMatchType;
  }

  public void setMatchType(String strMatchType)
  {
    m_strMatchType = strMatchType;
  }  

  public String getCountry()
  {
    return m_strCountry;
  }

  public void setCountry(String strCountry)
  {
    m_strCountry = strCountry;
  }

  public String getState()
  {
    return m_strState;
  }

  public void setState(String strState)
  {
    m_strState = strState;
  }

  public String getCounty()
  {
    return m_strCounty;
  }

  public void setCounty(String strCounty)
  {
    m_strCounty = strCounty;
  }

  public String getCity()
  {
    return m_strCity;
  }

  public void setCity(String strCity)
  {
    m_strCity = strCity;
  }

  public String getDistrict()
  {
    return m_strDistrict;
  }

  public void setDistrict(String strDistrict)
  {
    m_strDistrict = strDistrict;
  }

  public String getStreet()
  {
    return m_strStreet;
  }

  public void setStreet(String strStreet)
  {
    m_strStreet = strStreet;
  }

  public String getHouseNumber()
  {
    return m_strHouseNumber;
  }

  public void setHouseNumber(String strHouseNumber)
  {
    m_strHouseNumber = strHouseNumber;
  }

  public String getPostalCode()
  {
    return m_strPostalCode;
  }

  public void setPostalCode(String strPostalCode)
  {
    m_strPostalCode = strPostalCode;
  }

  public int getGCLinkID()
  {
    return gCLinkID;
  }

  /**
   * The parameter shadows the field, so the assignment needs this. to reach the field.
   */
  public void setGCLinkID(int gCLinkID)
  {
    this.gCLinkID = gCLinkID;
  }

  public String getGCSideOfStreet()
  {
    return m_strGCSideOfStreet;
  }

  public void setGCSideOfStreet(String strGCSideOfStreet)
  {
    m_strGCSideOfStreet = strGCSideOfStreet;
  }

  public int getLinkId()
  {
    return linkId;
  }

  /**
   * As in setGCLinkID, this. separates the field from the parameter of the same name. The two ids
   * are independent and nothing keeps them equal.
   */
  public void setLinkId(int linkId)
  {
    this.linkId = linkId;
  }

  public String getDistance()
  {
    return m_strDistance;
  }

  public void setDistance(String strDistance)
  {
    m_strDistance = strDistance;
  }

  public String getSideOfStreet()
  {
    return m_strSideOfStreet;
  }

  public void setSideOfStreet(String strSideOfStreet)
  {
    m_strSideOfStreet = strSideOfStreet;
  }

  public String getRVGvsGC()
  {
    return m_strRVGvsGC;
  }

  /**
   * Stored as given, like the other String setters. No field is derived from another, so changing
   * one value never updates a related one.
   */
  public void setRVGvsGC(String strRVGvsGC)
  {
    m_strRVGvsGC = strRVGvsGC;
  }


}
