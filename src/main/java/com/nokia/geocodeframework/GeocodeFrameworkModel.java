package com.nokia.geocodeframework;

import java.util.ArrayList;
import java.util.List;

/**
 * Model of MVC pattern
 * Handles data
 */
public class GeocodeFrameworkModel {

	///////////////////////
	// Member

	/** Name of source table */
	private String m_strSourceTableName;
	/** Name of table to save geocoded data */
	private String m_strTargetTableName;
	/** Path of file to import */
	private String m_strFilePath;
	/** List of GeocodeFrameworkAddresses (Parsed data of a table/file) */
	private List<GeocodeFrameworkAddress> m_listParsedAddresses;
	/** List of GeocodedAddress Nodes */
	private List<GeocodeFrameworkResult> m_listGeocodedAddresses;
	/** Stop signal */
	private boolean m_bShouldStop;

  /**
   * The geocoded list is created here and never replaced, so it is never null. The parsed list
   * stays null until setParsedAddresses is called.
   */
  public GeocodeFrameworkModel() throws Exception {
    setStop(false);
    m_listGeocodedAddresses = new ArrayList<GeocodeFrameworkResult>();
  }
  

	//////////////////////////
	//Table of imported file
	public void setSourceTableName(String strTableName){
		m_strSourceTableName = strTableName;
	}
	public String getSourceTableName(){
		return m_strSourceTableName;
	}

	//Table to store geocoded data
	public void setTargetTableName(String strTableName){
		m_strTargetTableName = strTableName;
	}
	public String getTargetTableName(){
		return m_strTargetTableName;
	}
	
	//Path of file to import
	public void setImportFilePath(String strFilePath){
		m_strFilePath = strFilePath;
	}
	public String getImportFilePath(){
		return m_strFilePath;
	}
	
	//////////////////////////
	public void setParsedAddresses(List<GeocodeFrameworkAddress> listParsedAddresses){
		// Stores the caller's list itself, so clearParsedAddresses also empties that list.
		m_listParsedAddresses = listParsedAddresses;
	}
	public List<GeocodeFrameworkAddress> getParsedAddresses(){
		return m_listParsedAddresses;
	}
	public void clearParsedAddresses(){
		if(m_listParsedAddresses != null){
			m_listParsedAddresses.clear();
		}
	}
	//////////////////////////
	public void addGeocodedAddressNode(GeocodeFrameworkResult ptrGeocodedAddressInfo){
		m_listGeocodedAddresses.add(ptrGeocodedAddressInfo);
	}
	public List<GeocodeFrameworkResult> getGeocodedAddressList(){
	  // Returns the live list, not a copy, so callers see later additions and clears.
	  synchronized (m_listGeocodedAddresses) {
      return m_listGeocodedAddresses;
    }
	}
	public void clearGeocodedAddresses(){
		if(m_listGeocodedAddresses != null){
			m_listGeocodedAddresses.clear();
		}
	}
	//////////////////////////
	public void setStop(boolean bShouldStop) {
	    // While this is true, the map renderer draws no geocoded points.
	    m_bShouldStop = bShouldStop;
	}
	public boolean getCancelGeocoding() {
		return m_bShouldStop;
	}
	/////////////////////////
}
