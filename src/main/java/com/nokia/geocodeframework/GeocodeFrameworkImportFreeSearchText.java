/*
 * Reads a UTF-8 file whose columns are separated by '|' and whose header must be exactly 'recID'
 * then 'searchText'. It turns each data line into an address holding only an id and a free search
 * text, and saves the list through saveImportedDataToTable. setController and setModel must be
 * called first. An unset or empty import path returns false without a log message.
 */
package com.nokia.geocodeframework;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Import file where the first line has the field names.
 * Delimiter is |
 * Possible header: recID|searchText
 */
public class GeocodeFrameworkImportFreeSearchText extends GeocodeFrameworkImport{

	
	///////////////////////////////
	//Constructor
	public GeocodeFrameworkImportFreeSearchText(){
		super();
		setImporterName("Import file with free search text as header");
	}
	
	///////////////////////////////
	//Import
	@Override
	public boolean importFile() throws Exception {
		boolean bRet = false;

		if(m_ptrController != null && m_ptrModel != null){
			m_ptrController.logWithTime("Start importing chosen file.");
			//Unicode file reader
			if(m_ptrModel.getImportFilePath() != null && m_ptrModel.getImportFilePath().length() > 0){
				
				List<GeocodeFrameworkAddress> listAddressesToGeocode = new ArrayList<GeocodeFrameworkAddress>();

				InputStreamReader ptrInputStreamReader = new InputStreamReader(new FileInputStream(m_ptrModel.getImportFilePath()), "UTF-8");
				BufferedReader ptrReader = new BufferedReader(ptrInputStreamReader);
				String strLine = null;
				String[] straLineSplitted = null;
				
				int iCurrLine = 0;
				while( (strLine = ptrReader.readLine()) != null){
					if(iCurrLine == 0){
						//get rid of leading unicode/utf8 chars
						int iRecIdIndex = strLine.indexOf("recID");
						if(iRecIdIndex != -1){
							strLine = strLine.substring(iRecIdIndex, strLine.length());
						}
					}
					straLineSplitted = strLine.split("\\|");
					//Test header
					if(iCurrLine == 0){
						// Both header names are trimmed and compared case-insensitively, so "recID
						// | searchText" is accepted. Any further header columns are ignored.
						if(straLineSplitted[0].trim().equalsIgnoreCase("recID") && straLineSplitted[1].trim().equalsIgnoreCase("searchText")){
							iCurrLine++;
							continue;
						} else {
							m_ptrController.logWithTime("Wrong input file format.\n" + getNeededFileHeader());
							ptrReader.close();
							return bRet;
						}
					}
					
					//Structure for GeocodeFrameworkAddress
					GeocodeFrameworkAddress ptrAddress = new GeocodeFrameworkAddress();
					// Only the first two columns are used. The search text ends up in the
					// FREE_TEXT column of the created table.
					ptrAddress.setId(straLineSplitted[0].trim());
					ptrAddress.setSearchText(straLineSplitted[1].trim());
					listAddressesToGeocode.add(ptrAddress);
					
					
					// The counter only tells the header apart from the data lines.
					iCurrLine++;
				}
				
				ptrInputStreamReader.close();
				ptrReader.close();
				
				// False is returned if the table creation or the batch insert fails.
				bRet = saveImportedDataToTable(listAddressesToGeocode);
			}
		}
		return bRet;
	}

	
	

	///////////////////////////////
	@Override
	public String getNeededFileHeader() {
		return "The freesearch import needs a file with following header: \r\n" + 
				"recID | searchText\r\n" +
				"Columns separated by '|'.";
	}
	///////////////////////////////

	
	
	

	
	
}
