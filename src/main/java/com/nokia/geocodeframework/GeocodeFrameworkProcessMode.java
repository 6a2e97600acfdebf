package com.nokia.geocodeframework;

import java.io.UnsupportedEncodingException;

/**
 * Abstract Class for types of modes to process batch geocoding
 * For example with files, single address input, reverse geocoding, ...
 */
public abstract class GeocodeFrameworkProcessMode {
	
	///////////////////
	//Member
	
	/** Name to choose in GUI */
	private String m_strModeName;
	
	/** Reference to the controller */
	protected GeocodeFrameworkController m_ptrController					= null;
	
	/** Reference to the Model */
	protected GeocodeFrameworkModel m_ptrModel								= null;
	
	
	//////////////////////////////
	//Constructor
	public GeocodeFrameworkProcessMode(){
		// This placeholder is shown until a subclass calls setModeName.
		m_strModeName = "Name not set";
	}
	
	//////////////////////////////
	//Display name
	public String getModeName(){
		return m_strModeName;
	}
	protected void setModeName(String strModeName){
		m_strModeName = strModeName;
	}
	
	//////////////////////////////
	//Controller Reference
	public void setController(GeocodeFrameworkController ptrController){
		// The controller and model fields stay null until these setters run.
		m_ptrController = ptrController;
	}
	
	//////////////////////////////
	//Model Reference
	public void setModel(GeocodeFrameworkModel ptrModel){
		m_ptrModel = ptrModel;
	}
	
	/////////////////////////////
	//Geocode
	public abstract boolean startGeocoding() throws UnsupportedEncodingException;
	
	//////////////////////////////
	//URL
	public abstract void setUrl(String strUrl);
	public abstract String getUrl();
	
	//////////////////////////////
	//Mode Type
	public abstract GeocodeFrameworkProcessType getModeType();
	
	//////////////////////////////

	
}
