/*
 * Reads a UTF-8 file whose columns are separated by '|' from the model's import path, turns each
 * data line into a GeocodeFrameworkAddress and passes the list to saveImportedDataToTable. The
 * header line decides which column fills which address field. A file without 'recID' as its first
 * column, or without any known field column, is rejected before any data line is read.
 * setController and setModel must be called before importFile; without them it returns false and
 * logs nothing.
 */
package com.nokia.geocodeframework;

import com.navteq.RDF_Viewer.util.AddressUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Import file where the first line has the field names.
 * Delimiter is |
 * Possible header: recID|country|...
 */
public class GeocodeFrameworkImportDefinedFields extends GeocodeFrameworkImport{

	
	///////////////////////////////
	//Constructor
	public GeocodeFrameworkImportDefinedFields(){
		super();
		setImporterName("Import file with defined fields as header");
	}
	
	///////////////////////////////
	//Import
	@Override
	public boolean importFile() throws Exception {
		boolean bRet = false;

		// Without a controller or model nothing is read and false is returned.
		if(m_ptrController != null && m_ptrModel != null){
			m_ptrController.logWithTime("Start importing choosen file.");
			//Unicode file reader
			if(m_ptrModel.getImportFilePath() != null && m_ptrModel.getImportFilePath().length() > 0){
				
				List<GeocodeFrameworkAddress> listAddressesToGeocode = new ArrayList<GeocodeFrameworkAddress>();

				InputStreamReader ptrInputStreamReader = new InputStreamReader(new FileInputStream(m_ptrModel.getImportFilePath()), "UTF-8");
				BufferedReader ptrReader = new BufferedReader(ptrInputStreamReader);
				String strLine = null;
				String[] straLineSplitted = null;
				String strTmp;
				
				//Header
				int iCountryPosition = -1;
				int iStatePosition = -1;
				int iCountyPosition = -1;
				int iCityPosition = -1;
				int iDistrictPosition = -1;
				int iPostalCodePosition = -1;
				int iStreetPosition = -1;
				int iStreetHouseNrPosition = -1;
				int iHouseNumberPosition = -1;
				
				int iCurrLine = 0;
				while( (strLine = ptrReader.readLine()) != null){
					if(iCurrLine == 0){
						//get rid of leading unicode/utf8 chars
						int iRecIdIndex = strLine.indexOf("recID");
						if(iRecIdIndex != -1){
							strLine = strLine.substring(iRecIdIndex, strLine.length());
						}
					}
					// String.split drops trailing empty strings, so "7|Berlin||" yields two
					// elements, and a field whose column is missing stays unset.
					straLineSplitted = strLine.split("\\|");
					//Set position of header
					if(iCurrLine == 0){
						// Header names match case-insensitively but untrimmed, so " city" is not
						// recognised. Unknown names are ignored, and for a name given twice the
						// later column wins.
						for(int i = 0 ;i < straLineSplitted.length ; i++){
							strTmp = straLineSplitted[i];
							if(strTmp.equalsIgnoreCase("country")){
								iCountryPosition = i;
							} else if(strTmp.equalsIgnoreCase("state")){
								iStatePosition = i;
							} else if(strTmp.equalsIgnoreCase("county")){
								iCountyPosition = i;
							} else if(strTmp.equalsIgnoreCase("city")){
								iCityPosition = i;
							} else if(strTmp.equalsIgnoreCase("district")){
								iDistrictPosition = i;
							} else if(strTmp.equalsIgnoreCase("postalcode")){
								iPostalCodePosition = i;
							} else if(strTmp.equalsIgnoreCase("street")){
								iStreetPosition = i;
							} else if(strTmp.equalsIgnoreCase("street_hnr")){
								iStreetHouseNrPosition = i;
							} else if(strTmp.equalsIgnoreCase("housenumber")){
								iHouseNumberPosition = i;
							}
						}//End for Header
						
						// recID is checked after trim. The log names the expected header, and the
						// reader is closed before returning false.
						if(straLineSplitted[0].trim().equalsIgnoreCase("recID") == false){
							m_ptrController.logWithTime("Wrong input file format: First column must be 'recID'\n" + getNeededFileHeader());
							ptrReader.close();
							return bRet;
						}
						
						
						if(iCountryPosition == -1 
								&& iStatePosition == -1
								&& iCountyPosition == -1
								&& iCityPosition == -1
								&& iDistrictPosition == -1
								&& iPostalCodePosition == -1
								&& iStreetPosition == -1
								&& iStreetHouseNrPosition == -1
								&& iHouseNumberPosition == - 1){
							m_ptrController.logWithTime("Wrong input file format. At least one of the optional fields must be present.\n" + getNeededFileHeader());
							ptrReader.close();
							return bRet;
						}
						iCurrLine++;
						continue;
					}
					
					//Structure for GeocodeFrameworkAddress
					GeocodeFrameworkAddress ptrAddress = new GeocodeFrameworkAddress();
					String strTextToSet;
					boolean bStreetHouseNrSplittNeeded = false;
					// Column 0 is always the id. When both 'street' and 'street_hnr' are present,
					// both write the street, and the one in the later column overwrites the other.
					for(int i = 0; i < straLineSplitted.length ; i++){
						strTextToSet = straLineSplitted[i].trim();
						if(i == 0){
							ptrAddress.setId(strTextToSet);
						} else if(i == iCountryPosition){
							ptrAddress.setCountry(strTextToSet);
						} else if(i == iStatePosition){
							ptrAddress.setState(strTextToSet);
						} else if(i == iCountyPosition){
							ptrAddress.setCounty(strTextToSet);
						} else if(i == iCityPosition){
							ptrAddress.setCity(strTextToSet);
						} else if(i ==iDistrictPosition ){
							ptrAddress.setDistrict(strTextToSet);
						} else if(i == iPostalCodePosition){
							ptrAddress.setPostalCode(strTextToSet);
						} else if(i == iStreetPosition){
							ptrAddress.setStreet(strTextToSet);
						} else if(i == iStreetHouseNrPosition){
							bStreetHouseNrSplittNeeded = true;
							// try to split street housenumber column
							ptrAddress.setStreet(strTextToSet);
						} else if(i == iHouseNumberPosition){
							ptrAddress.setHouseNumber(strTextToSet);
						}
						
					}
					
					if(bStreetHouseNrSplittNeeded){
						// With two parts the combined text becomes street and house number, and
						// this overrides any 'housenumber' column. With one part only the street
						// is replaced. With null or any other length the combined text stays as
						// the street.
						String[] straStreetHouseNumber = AddressUtil.splitStreetAndHouseNumber(ptrAddress.getStreet());
						if(straStreetHouseNumber != null){
							if(straStreetHouseNumber.length == 2){
								ptrAddress.setStreet(straStreetHouseNumber[0]);
								ptrAddress.setHouseNumber(straStreetHouseNumber[1]);
							} else if(straStreetHouseNumber.length == 1){
								ptrAddress.setStreet(straStreetHouseNumber[0]);
							}
						}
					}
					listAddressesToGeocode.add(ptrAddress);
				}
				
				ptrInputStreamReader.close();
				ptrReader.close();
				
				// The import succeeds only if the table was created and the rows were inserted.
				// The table name comes from the file name.
				bRet = saveImportedDataToTable(listAddressesToGeocode);
				
			} else {
				m_ptrController.logWithTime("No Source file set.");
			}
		}

		return bRet;
	}

	
	

	///////////////////////////////
	@Override
	public String getNeededFileHeader() {
		// This text is appended to every format error logged by importFile.
		return "The defined fields import needs a file with following header: \r\n" + 
				"recID|\r\n" +
				"and at least one of following optional fields (random order): \r\n" +
				"country|state|county|city|district|postalcode|street|street_hnr|housenumber\r\n" +
				"Columns separated by '|'.";
	}
	///////////////////////////////

	
	
	

	
	
}
