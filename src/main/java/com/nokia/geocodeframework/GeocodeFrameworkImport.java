package com.nokia.geocodeframework;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * Abstract Class to import files.
 * Works with the structure of table 'GeocodeFrameworkAddress' 
 */
public abstract class GeocodeFrameworkImport {

	/////////////////////////
	// Member

    /** Name for choosing this importer */
	private String m_strImporterName;
	
	/** Reference to the controller */
	protected GeocodeFrameworkController m_ptrController					= null;
	
	/** Reference to the Model */
	protected GeocodeFrameworkModel m_ptrModel							= null;
	
	/** Table name to import data */
	protected String m_strImportedTableName;
	
	
	/////////////////////////
	//Constructor
	public GeocodeFrameworkImport(){
		// This placeholder is shown until a subclass calls setImporterName. The table name stays
		// null until saveImportedDataToTable builds one.
		m_strImporterName = "Name not set";
		m_strImportedTableName = null;
	}
	
	/////////////////////////
	//Display name
	public String getImporterName(){
		return m_strImporterName;
	}
	
	protected void setImporterName(String strName){
		m_strImporterName = strName;
	}
	
	/////////////////////////
	//Description of the header the import file needs
	public abstract String getNeededFileHeader();
	
	
	/////////////////////////
	//Controller Reference
	public void setController(GeocodeFrameworkController ptrController){
		m_ptrController = ptrController;
	}
	
	/////////////////////////
	//Model Reference
	public void setModel(GeocodeFrameworkModel ptrModel){
		m_ptrModel = ptrModel;
	}
	
	/////////////////////////
	public abstract boolean importFile() throws Exception;
	

	
	/////////////////////////
	/**
	 * Helpermethode
	 * Save data (in GeocodeFrameworkAddress) to a new table named after the import file
	 * @return true if the data was saved successfully
	 */
	protected boolean saveImportedDataToTable(List<GeocodeFrameworkAddress> listAddresses){
		//The table name is derived from the file name of the import file (without path and extension)
		boolean bRet = false;
		
		// setController and setModel must have been called, because both references are used
		// without a null check.
		m_ptrController.logWithTime("Start with saving imported data to table");
		
		// Example: C:\data\my_addresses.txt becomes my_addresses.txt, then my_addresses, then
		// myaddresses, and finally MYADDRESSES_<millis>. bRet turns true only if a path separator or a
		// dot was found or the name was truncated. Otherwise no table is created and false is
		// returned.
		String strTableName = m_ptrModel.getImportFilePath();
		int iIndexOfSlash = Math.max(strTableName.lastIndexOf("\\"), strTableName.lastIndexOf("/"));
		if(iIndexOfSlash != -1 && iIndexOfSlash < strTableName.length()){
			strTableName = strTableName.substring(iIndexOfSlash + 1, strTableName.length());
			bRet = true;
		}
		iIndexOfSlash = strTableName.lastIndexOf(".");
		if(iIndexOfSlash != -1 && iIndexOfSlash < strTableName.length()){
			strTableName = strTableName.substring(0, iIndexOfSlash);
			bRet = true;
		}
		
		// Truncate the file name to 16 characters
		if(strTableName.length() > 16){
			// Truncation happens before the character filter, so the base that is kept can end up
			// shorter than 16. With a 13 digit millisecond value the final name is at most 16 + 1
			// + 13 = 30 characters.
			strTableName = strTableName.substring(0, 16);
			bRet = true;
		}
		
		// Remove underscores, an underscore separates the name from the time stamp
		strTableName = strTableName.replace("_","");
		// Keep only letters and digits, the name is put into the SQL statements
		strTableName = strTableName.replaceAll("[^\\p{L}\\p{N}]", "");
		// A table name must begin with a letter: 2024addresses becomes T2024addresses
		if(!strTableName.matches("\\p{L}.*")){
			strTableName = "T" + strTableName.substring(0, Math.min(strTableName.length(), 15));
		}
		
		if(bRet){
			// Append the current time to make the table name unique
			strTableName += "_" + System.currentTimeMillis();
			// We stick to upper case Oracle conventions
			strTableName = strTableName.toUpperCase();
			// The name is stored before the create runs, so the getter returns it even when
			// creation fails.
			setImportedTableName(strTableName);

			String strCreateTable = null;
			// Create table with the fields of GeocodeFrameworkAddress
			try {
				strCreateTable = "create table " + strTableName +
						" ("
						+ "RECID varchar2(10)"
						+ " , COUNTRY varchar2(100)"
						+ " , STATE varchar2(100)"
						+ " , COUNTY varchar2(100)"
						+ " , CITY varchar2(100)"
						+ " , DISTRICT varchar2(100)"
						+ " , POSTAL_CODE varchar2(20)"
						+ " , STREET varchar2(100)"
						+ " , HOUSE_NUMBER varchar2(20)"
						+ " , FREE_TEXT varchar2(400)"
						+ ")";

				// The table name is concatenated into the DDL and the INSERT, so only letters,
				// digits and the added underscore may reach this point.
				try (PreparedStatement ptrPrepStmt = m_ptrController.getMainComponent().getMap().prepareForAnyDB(strCreateTable)) {
					ptrPrepStmt.executeUpdate();
				}
				
			} catch (SQLException e) {
				// A failed create also skips the insert below.
				bRet = false;
				m_ptrController.logWithTime("Error: Executing SQL statement for creating import table: " + e.getMessage());
				m_ptrController.logWithTime("Error Query: " + strCreateTable, true);
				e.printStackTrace();
			}
		}
		
		// A null or empty list still leaves the created table in place, and the method returns
		// true.
		if (bRet && listAddresses != null && listAddresses.size() > 0){
			PreparedStatement ptrPreparedStmt = null;
			try {
				// Batch insert of the addresses
				String strInsertStatement = 
						"INSERT INTO " + strTableName + " ("
						+ " RECID"
						+ " , COUNTRY"
						+ " , STATE"
						+ " , COUNTY"
						+ " , CITY"
						+ " , DISTRICT"
						+ " , POSTAL_CODE"
						+ " , STREET"
						+ " , HOUSE_NUMBER"
						+ " , FREE_TEXT"
						+ ") values ("
						+ " ?"
						+ ", ?"
						+ ", ?"
						+ ", ?"
						+ ", ?"
						+ ", ?"
						+ ", ?"
						+ ", ?"
						+ ", ?"
						+ ", ?"
						+ " )";
				
				// Parameter indexes 1 to 10 follow the column order of the INSERT. FREE_TEXT is
				// filled from the search text.
				ptrPreparedStmt = m_ptrController.getMainComponent().getMap().getDatabaseConnection().prepareCall(strInsertStatement);
				
				///////////////////
				int iImportedCount = 0;
				GeocodeFrameworkAddress ptrImportedAddress = null;
				for(iImportedCount = 0; iImportedCount < listAddresses.size() ; iImportedCount++){
					ptrImportedAddress = listAddresses.get(iImportedCount);
					ptrPreparedStmt.clearParameters();
					ptrPreparedStmt.setString(1, ptrImportedAddress.getId());
					ptrPreparedStmt.setString(2, ptrImportedAddress.getCountry());
					ptrPreparedStmt.setString(3, ptrImportedAddress.getState());
					ptrPreparedStmt.setString(4, ptrImportedAddress.getCounty());
					ptrPreparedStmt.setString(5, ptrImportedAddress.getCity());
					ptrPreparedStmt.setString(6, ptrImportedAddress.getDistrict());
					ptrPreparedStmt.setString(7, ptrImportedAddress.getPostalCode());
					ptrPreparedStmt.setString(8, ptrImportedAddress.getStreet());
					ptrPreparedStmt.setString(9, ptrImportedAddress.getHouseNumber());
					ptrPreparedStmt.setString(10, ptrImportedAddress.getSearchText());
					ptrPreparedStmt.addBatch();
					// Flushes at index 1000, 2000 and so on. The first batch carries 1001 rows
					// (indexes 0 to 1000) and later ones carry 1000. The remainder goes out at the
					// final executeBatch.
					if(iImportedCount > 0 && iImportedCount % 1000 == 0){
						ptrPreparedStmt.executeBatch();
						m_ptrController.logWithTime("Inserted " + (iImportedCount + 1) + " / " + listAddresses.size() + " address infos.");
					}
				}
				m_ptrController.logWithTime("Inserted " + iImportedCount + " / " + listAddresses.size() + " address infos.");
				ptrPreparedStmt.executeBatch();
				// The commit runs only after the last batch. After an exception the statement is
				// closed and the inserted rows are rolled back, while the table already exists.
				m_ptrController.getMainComponent().getMap().commit();
				ptrPreparedStmt.close();
			}
			catch (Exception e) {
				m_ptrController.logWithTime("Adding address info in DB failed: " + e.getMessage());
				bRet = false;
				try {
					if(ptrPreparedStmt != null) ptrPreparedStmt.close();
					m_ptrController.getMainComponent().getMap().getDatabaseConnection().rollback();
				} catch (SQLException e2) {
					e2.printStackTrace();
				}
			}
		}
		
		if(bRet){
			m_ptrController.logWithTime("Successfully imported file to table: " + getImportedTableName());
		}
		
		return bRet;
	}
	
	/****************************
	 * @param strImportedTableName the strImportedTableName to set
	 */
	public void setImportedTableName(String strImportedTableName) {
		this.m_strImportedTableName = strImportedTableName;
	}

	/****************************
	 * @return the strImportedTableName
	 */
	public String getImportedTableName() {
		return m_strImportedTableName;
	}
	////////
}
