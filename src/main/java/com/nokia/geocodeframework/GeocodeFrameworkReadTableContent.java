/*
 * Loads the address records to geocode from the source table named in the model and stores them in
 * the model as one list. The method first asks the map for table metadata and checks which of ten
 * optional address columns exist. It then selects RECID plus only those columns and copies each
 * row into a GeocodeFrameworkAddress. The controller supplies the model, the map that prepares
 * statements, and the log, and no work happens without it.
 */
package com.nokia.geocodeframework;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * GeocodeFrameworkReadTableContent
 * <br>
 * Read Geocoding Data (Address information) from a database table.
 * <br>
 * Source: the source table name set in the model.
 **/
public class GeocodeFrameworkReadTableContent 
{
  /**
   * A null value makes readTableContent return false without logging anything.
   */
  private GeocodeFrameworkController m_ptrController;

  public GeocodeFrameworkReadTableContent(GeocodeFrameworkController ptrController)
  {
    m_ptrController = ptrController;
  }
  
  /**
   * Returns true only when the select ran and the list was stored in the model. A blank table name
   * or an SQLException gives false, while any other exception, including one thrown when the
   * statement is closed, propagates to the caller.
   */
  public boolean readTableContent() throws Exception
  {
    // default return value
    boolean bRet = false;
    
    // check if controller available
    if(m_ptrController == null)
      return bRet;

    m_ptrController.logWithTime("Start getting address information from table.");
    // Counts only rows turned into addresses and is logged on every path past the null check, so
    // after an SQL error it shows how many rows were read before the failure.
    int iAddressCount = 0;    
    List<GeocodeFrameworkAddress> listAddressesToGeocode = new ArrayList<GeocodeFrameworkAddress>();

    // A null, empty or whitespace-only name skips all database work; for example "  " trims to
    // length 0.
    if((m_ptrController.getModel().getSourceTableName() != null) && (m_ptrController.getModel().getSourceTableName().trim().length() > 0))
    {
      String strSelectStatement = "";
      PreparedStatement readStmt = null;
      
      // read table and column info from map
      m_ptrController.getMainComponent().getMap().readTablesAndForeignKeys();
      // check if columns exist
      boolean bIsoExists = m_ptrController.getMainComponent().getMap().tableColumnExists(m_ptrController.getModel().getSourceTableName(), "ISO_COUNTRY_CODE");
      // A column that is absent drops out of the select below and its setter is never called.
      boolean bCountryExists = m_ptrController.getMainComponent().getMap().tableColumnExists(m_ptrController.getModel().getSourceTableName(), "COUNTRY");
      boolean bStateExists = m_ptrController.getMainComponent().getMap().tableColumnExists(m_ptrController.getModel().getSourceTableName(), "STATE");
      boolean bCountyExists = m_ptrController.getMainComponent().getMap().tableColumnExists(m_ptrController.getModel().getSourceTableName(), "COUNTY");
      boolean bCityExists = m_ptrController.getMainComponent().getMap().tableColumnExists(m_ptrController.getModel().getSourceTableName(), "CITY");
      boolean bDistrictExists = m_ptrController.getMainComponent().getMap().tableColumnExists(m_ptrController.getModel().getSourceTableName(), "DISTRICT");
      boolean bPostalCodeExists = m_ptrController.getMainComponent().getMap().tableColumnExists(m_ptrController.getModel().getSourceTableName(), "POSTAL_CODE");
      boolean bStreetExists = m_ptrController.getMainComponent().getMap().tableColumnExists(m_ptrController.getModel().getSourceTableName(), "STREET");
      boolean bHouseNumberExists = m_ptrController.getMainComponent().getMap().tableColumnExists(m_ptrController.getModel().getSourceTableName(), "HOUSE_NUMBER");
      boolean bFreeSearchTextExists = m_ptrController.getMainComponent().getMap().tableColumnExists(m_ptrController.getModel().getSourceTableName(), "FREE_TEXT");
      
      try 
      {       
        // RECID has no existence check, so a table without it fails in executeQuery. With only
        // CITY and STREET present the text is "select t.RECID ,t.CITY ,t.STREET from ADDRESSES t
        // ".
        strSelectStatement = "select t.RECID" + (bIsoExists ? " ,t.ISO_COUNTRY_CODE": "") + 
                             (bCountryExists ? " ,t.COUNTRY": "") + 
                             (bStateExists ? " ,t.STATE": "") + 
                             (bCountyExists ? " ,t.COUNTY": "") + 
                             (bCityExists ? " ,t.CITY": "") + 
                             (bDistrictExists ? " ,t.DISTRICT": "") + 
                             (bPostalCodeExists ? " ,t.POSTAL_CODE": "") + 
                             (bStreetExists ? " ,t.STREET": "") +  
                             (bHouseNumberExists ? " ,t.HOUSE_NUMBER": "") +  
                             (bFreeSearchTextExists ? " ,t.FREE_TEXT": "")  +
                            " from " + m_ptrController.getModel().getSourceTableName() + " t ";

        readStmt = m_ptrController.getMainComponent().getMap().prepareForAnyDB(strSelectStatement);

        ResultSet rs = readStmt.executeQuery();

        // get next record
        while (rs.next()) 
        {
          // check if minimum information for geocoding is available
          if(bIsoExists || bStateExists || bCountyExists || bCityExists || bDistrictExists || bPostalCodeExists || bStreetExists || bHouseNumberExists || bFreeSearchTextExists)
          {
            // The test above depends only on column flags, so either every row becomes an address
            // or none does. COUNTRY is not part of it, so a table with just RECID and COUNTRY
            // yields an empty list and still returns true.
            GeocodeFrameworkAddress ptrAddress = new GeocodeFrameworkAddress();
            
            ptrAddress.setId(rs.getString("RECID"));
            
            if(bIsoExists)
              ptrAddress.setCountry(rs.getString("ISO_COUNTRY_CODE"));
            // Runs after the ISO code, so when both columns exist COUNTRY overwrites the country.
            if(bCountryExists)
              ptrAddress.setCountry(rs.getString("COUNTRY"));
            if(bStateExists)
              ptrAddress.setState(rs.getString("STATE"));
            if(bCountyExists)
              ptrAddress.setCounty(rs.getString("COUNTY"));
            if(bCityExists)
              ptrAddress.setCity(rs.getString("CITY"));
            if(bDistrictExists)
              ptrAddress.setDistrict(rs.getString("DISTRICT"));
            if(bPostalCodeExists)
              ptrAddress.setPostalCode(rs.getString("POSTAL_CODE"));
            if(bStreetExists)
              ptrAddress.setStreet(rs.getString("STREET"));
            if(bHouseNumberExists)
              ptrAddress.setHouseNumber(rs.getString("HOUSE_NUMBER"));
            // A progress line follows when the count is a multiple of 1000, for example at 1000
            // and 2000 but not for a final 2500.
            if(bFreeSearchTextExists)
              ptrAddress.setSearchText(rs.getString("FREE_TEXT"));
            
            // increment address count
            iAddressCount++;
            
            // log info each 1000 records
            if((iAddressCount % 1000) == 0)
              m_ptrController.logWithTime("Fetched " + iAddressCount + " Addresses.");

            // add address to list for geocoding
            listAddressesToGeocode.add(ptrAddress);
          }
        }
        
        // cleanup result set
        rs.close();

        // set fetched addresses into model list
        m_ptrController.getModel().setParsedAddresses(listAddressesToGeocode);  
        
        // set return value to true on normal process end
        bRet = true;
      } 
      catch (SQLException e)
      {
        // setParsedAddresses was skipped, so the model keeps whatever list it held before.
        bRet = false;
        m_ptrController.logWithTime("Error: Executing SQL statement for getting address infos: " + e.getMessage());
        m_ptrController.logWithTime("Error Query: " + strSelectStatement, true );
        e.printStackTrace();     
      }        
      finally
      {
        // closing the statement also closes a result set left open by an error
        if(readStmt != null)
          readStmt.close();
      }
    }
    else
    {
      m_ptrController.logWithTime("Error: Input table name not valid.");
    }
    
    m_ptrController.logWithTime("Got " + iAddressCount + " Addresses for Geocoding.");
    return bRet;
  }
}
