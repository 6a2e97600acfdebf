/*
 * Geocodes queued structured addresses against an RDF database through the "Geocoder" plugin,
 * narrowing from country to city, street and house number. startGeocoding takes the first parsed
 * address from the model and runs each lookup stage only when the stage before it found
 * candidates. It turns each matched street and house-number pair into a result, stores results not
 * already present in the model's geocoded list, then dequeues the address. Before the loop,
 * retrieveRDFBuildVersion reads the RDF version table once and writes version strings to static
 * fields of GeocodeFrameworkController.
 */
package com.nokia.geocodeframework;

import com.navteq.RDFViewerGeocoder.City;
import com.navteq.RDFViewerGeocoder.Controller;
import com.navteq.RDFViewerGeocoder.Country;
import com.navteq.RDFViewerGeocoder.HouseNumber;
import com.navteq.RDFViewerGeocoder.Street;

import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class GeocodeFrameworkViaRdf extends GeocodeFrameworkProcessMode {

	/**
	 * Geocoder plugin handle, looked up again on every startGeocoding call.
	 */
	private Controller m_ptrGeocoder;
	/**
	 * Version query, prepared on the first retrieveRDFBuildVersion call that succeeds in preparing
	 * it and reused after that.
	 */
	private PreparedStatement ps;
	private String versionNo = "";
	/**
	 * Built from the covered data region and the release date; see retrieveRDFBuildVersion for the
	 * format.
	 */
	private String mapVersion = "";

	public GeocodeFrameworkViaRdf() {
		setModeName("Batch Geocoding via RDF");
	}

	/**
	 * Drains the parsed-address queue from its head and returns true only when it is empty. Every
	 * early false return leaves the current address at the head, because removal happens only at
	 * the end of an iteration.
	 */
	@Override
	public boolean startGeocoding() throws UnsupportedEncodingException {

		m_ptrController.logWithTime("Start with Geocoding");

		/*
		 * Get handle for geocoder
		 */
		m_ptrGeocoder = (Controller)m_ptrController.getMainComponent().getPluginByName("Geocoder");

		// Without the plugin no lookup is possible, so the queue is left untouched.
		if(m_ptrGeocoder==null) {
			m_ptrController.logWithTime("Geocoder Plugin not found. Error!");
			return false;
		}
		
		// Runs once per call, before any address is processed.
		retrieveRDFBuildVersion();

		while(m_ptrModel.getParsedAddresses().size() > 0) {

			// Cancellation is polled here and inside every candidate loop below, so a long address
			// can be stopped part way through.
			if(m_ptrController.getCancelGeocoding()) {
				return false;
			}

			// The address is always taken from index 0. The loop advances only through the
			// remove(0) at the end, so every other path out of an iteration must return.
			GeocodeFrameworkAddress ptrAddressToProcess = m_ptrModel.getParsedAddresses().get(0);

			/*
			 * Free text search is not supported, only structured address input
			 */
			if((ptrAddressToProcess.getSearchText()!=null) && (!ptrAddressToProcess.getSearchText().isEmpty())) {
				// A non-empty search text stops the whole batch, not just this address.
				m_ptrController.logWithTime("Geocoding via RDf needs defined address input.");
				return false;
			}

			boolean bRet = false;

			List<Country> listCountry = null;


			try {
				// With no country given, listCountry stays null. Every later stage is then skipped
				// and the address ends as NO_MATCH.
				if((ptrAddressToProcess.getCountry()!=null) && (!ptrAddressToProcess.getCountry().isEmpty())) {
					listCountry = m_ptrGeocoder.searchCountry(ptrAddressToProcess.getCountry());
				}
			} catch(SQLException e) {
				m_ptrController.logWithTime("SQL Exception saerching for country. "+e.getMessage());
				bRet = false;
			}


			if((listCountry!=null) && (listCountry.size()>0)) {
				bRet = true;
			} else {
				bRet = false;
			}

			/*
			 * Search for city names
			 */
			HashMap<Country, List<City> > hashCombinedCountryCity = new HashMap<Country, List<City>>();

			try {
				// Each country is queried separately and kept only if it has cities, so every map
				// value is a non-empty list. An empty city field leaves the map empty, which also
				// blocks the street search.
				if((bRet==true) && (listCountry!=null) && (ptrAddressToProcess.getCity()!=null) && (!ptrAddressToProcess.getCity().isEmpty()) ) {

					for(Country ptrCountry: listCountry) {
						if(m_ptrController.getCancelGeocoding()) {
							return false;
						}
						List<City> listCity = m_ptrGeocoder.searchCity(ptrCountry, ptrAddressToProcess.getCity(), false);
						if((listCity!=null) && (listCity.size()>0)) {
							hashCombinedCountryCity.put(ptrCountry, listCity);
						}
					}

				}
			} catch(SQLException e) {
				m_ptrController.logWithTime("SQL Exception saerching for city. "+e.getMessage());
				bRet = false;
			}

			// bRet is taken from the map alone, so cities found before an SQL exception are still
			// searched.
			if(hashCombinedCountryCity.size()>0) {
				bRet = true;
			} else {
				bRet = false;
			}

			/*
			 * Search for streets
			 */
			HashMap<City, List<Street> > hashCombinedCityStreet = new HashMap<City, List<Street>>();

			// Streets are searched in every city of every matched country, and only cities with at
			// least one street are kept.
			if((bRet==true) && (ptrAddressToProcess.getStreet()!=null) && (!ptrAddressToProcess.getStreet().isEmpty())) {

				Set<Country> setCountry = hashCombinedCountryCity.keySet();

				for(Country ptrCountry: setCountry) {
					List<City> listCityTmp = hashCombinedCountryCity.get(ptrCountry);

					for(City ptrCity: listCityTmp) {

						if(m_ptrController.getCancelGeocoding()) {
							return false;
						}

						List<Street> listStreet = m_ptrGeocoder.searchStreet(ptrCity, ptrAddressToProcess.getStreet());
						if((listStreet!=null) && (listStreet.size()>0)) {
							hashCombinedCityStreet.put(ptrCity, listStreet);
						}
					}
				}
			}

			if(hashCombinedCityStreet.size()>0) {
				bRet = true;
			} else {
				bRet = false;
			}


			/*
			 * Load the housenumbers of all found streets
			 */
			if(bRet==true) {

				// House numbers are loaded into each Street object in place. A failure on any
				// street sets bRet false, which skips the house-number matching below for all
				// streets.
				Set<City> setCity = hashCombinedCityStreet.keySet();

				for(City ptrCity: setCity) {
					List<Street> listStreetTmp = hashCombinedCityStreet.get(ptrCity);

					for(Street ptrStreet: listStreetTmp) {

						if(m_ptrController.getCancelGeocoding()) {
							return false;
						}

						try {
							m_ptrGeocoder.fillStreetWithHouseNumber(ptrStreet);
						} catch(Exception e) {
							m_ptrController.logWithTime("Error searching for housenumber for street "+ptrStreet.name);
							bRet = false;
						}
					}
				}
			}


			// Holds at most one house-number entry per street, the first range that contains the
			// requested number.
			HashMap<Street, HouseNumber > hashCombinedStreetHousenumber = new HashMap<Street, HouseNumber>();


			try {
				// An empty house number leaves this map empty, so the address ends as NO_MATCH
				// even when streets were found.
				if((bRet==true) && (ptrAddressToProcess.getHouseNumber()!=null) && (!ptrAddressToProcess.getHouseNumber().isEmpty())) {

					Set<City> setCity = hashCombinedCityStreet.keySet();

					for(City ptrCity: setCity) {
						List<Street> listStreetTmp = hashCombinedCityStreet.get(ptrCity);

						for(Street ptrStreet: listStreetTmp) {

							boolean bHouseNumberFound = false;
							List<HouseNumber> listHouseNumbers = ptrStreet.getHouseNumbers();

							for (HouseNumber ptrHouseNumber : listHouseNumbers) {

								if(m_ptrController.getCancelGeocoding()) {
									return false;
								}


								// After the first match the flag blocks further matches, but the
								// loop keeps iterating and polling for cancellation. The object
								// returned by getLatLonForGivenHouseNumber, not the range itself,
								// is what gets stored.
								if (ptrHouseNumber.containsHouseNumber(ptrAddressToProcess.getHouseNumber()) && bHouseNumberFound == false) {
									ptrHouseNumber = m_ptrGeocoder.getLatLonForGivenHouseNumber(ptrHouseNumber, ptrAddressToProcess.getHouseNumber());
									hashCombinedStreetHousenumber.put(ptrStreet,  ptrHouseNumber);
									bHouseNumberFound = true;
								}
							}
						}
					}
				}
			} catch(SQLException e) {
				m_ptrController.logWithTime("SQL Exception searching for Lat/Lon for housenumber. "+e.getMessage());
				bRet=false;
			}

			boolean bMatchingResult = false;
			List<GeocodeFrameworkResult> listResult = new ArrayList<GeocodeFrameworkResult>();

			// Each street with a matched house number becomes one result. Its city is found again
			// by searching the street lists.
			Set<Street> setStreet = hashCombinedStreetHousenumber.keySet();
			for(Street ptrStreet: setStreet) {


				HouseNumber ptrResultHouseNumber = hashCombinedStreetHousenumber.get(ptrStreet);

				Street ptrResultStreet = ptrStreet;
				City ptrResultCity = null;

				Set<City> setCity = hashCombinedCityStreet.keySet();
				for(City ptrCity: setCity) {
					List<Street> listStreets = hashCombinedCityStreet.get(ptrCity);

					for(Street ptrStreetInCity: listStreets) {
						// Streets are compared by identity. The break only leaves the inner loop,
						// so if one street object sits under several cities, the last one iterated
						// wins.
						if(ptrStreetInCity==ptrResultStreet) {
							ptrResultCity=ptrCity;
							break;
						}
					}
				}

				if((ptrResultHouseNumber!=null) && (ptrResultStreet!=null) && (ptrResultCity!=null)) {

					GeocodeFrameworkResult ptrAddressResultInfo = new GeocodeFrameworkResult();

					System.out.println("Coord: "+ptrResultHouseNumber.getLatLon().toString());
					ptrAddressResultInfo.setId(ptrAddressToProcess.getId());
					// The stored integer coordinates are divided by 100000 to give degrees; for
					// example, 5212345 becomes "52.12345". Display and navigation coordinates get
					// the same values.
					ptrAddressResultInfo.setLatDisplayCoord_WGS84(Double.toString(ptrResultHouseNumber.getLatLon()[0]/100000.));
					ptrAddressResultInfo.setLonDisplayCoord_WGS84(Double.toString(ptrResultHouseNumber.getLatLon()[1]/100000.));
					ptrAddressResultInfo.setLatNavigationCoord_WGS84(Double.toString(ptrResultHouseNumber.getLatLon()[0] / 100000.));
					ptrAddressResultInfo.setLonNavigationCoord_WGS84(Double.toString(ptrResultHouseNumber.getLatLon()[1]/100000.));
					ptrAddressResultInfo.setCountry(ptrResultCity.country.isoCountryCode);
					ptrAddressResultInfo.setCity(ptrResultCity.getOneName());
					ptrAddressResultInfo.setStreet(ptrResultStreet.name);
					// The house number is only filled for point addresses; interpolated matches
					// leave it unset.
					if(ptrResultHouseNumber.getIsPointAddress())
						ptrAddressResultInfo.setHouseNumber(ptrResultHouseNumber.getPointHNumber());

					// Only the first link id is reported. The cast implies that getLinkIds returns
					// an untyped list.
					ptrAddressResultInfo.setGCLinkID((Integer)ptrResultHouseNumber.getLinkIds().get(0));

					ptrAddressResultInfo.setLocationType("houseNumber");

					ptrAddressResultInfo.setMatchLevel(ptrResultHouseNumber.getIsPointAddress() ? "pointAddress" : "");
					ptrAddressResultInfo.setMatchType("point");
					ptrAddressResultInfo.setRelevance("1.0");

					listResult.add(ptrAddressResultInfo);
					bMatchingResult=true;
				}
			}

			// A NO_MATCH result carries only the id and the match type.
			if(bMatchingResult==false) {
				GeocodeFrameworkResult ptrAddressResultInfo = new GeocodeFrameworkResult();
				ptrAddressResultInfo.setId(ptrAddressToProcess.getId());
				ptrAddressResultInfo.setMatchType("NO_MATCH");
				listResult.add(ptrAddressResultInfo);
			}

			// A result is added unless an entry with the same id, coordinates, location type,
			// match level, match type and relevance (ignoring case) is already stored.
			for(GeocodeFrameworkResult ptrResultInList: listResult) {
				boolean bAlreadyInFinalList = false;
				for(GeocodeFrameworkResult ptrResultInFinalList: m_ptrModel.getGeocodedAddressList()) {
					if((ptrResultInList.getId().equalsIgnoreCase(ptrResultInFinalList.getId())) &&
							(ptrResultInList.getLatDisplayCoord_WGS84().equalsIgnoreCase(ptrResultInFinalList.getLatDisplayCoord_WGS84())) &&
							(ptrResultInList.getLonDisplayCoord_WGS84().equalsIgnoreCase(ptrResultInFinalList.getLonDisplayCoord_WGS84())) &&
							(ptrResultInList.getLatNavigationCoord_WGS84().equalsIgnoreCase(ptrResultInFinalList.getLatNavigationCoord_WGS84())) &&
							(ptrResultInList.getLonNavigationCoord_WGS84().equalsIgnoreCase(ptrResultInFinalList.getLonNavigationCoord_WGS84())) &&
							(ptrResultInList.getLocationType().equalsIgnoreCase(ptrResultInFinalList.getLocationType())) &&
							(ptrResultInList.getMatchLevel().equalsIgnoreCase(ptrResultInFinalList.getMatchLevel())) &&
							(ptrResultInList.getMatchType().equalsIgnoreCase(ptrResultInFinalList.getMatchType())) &&
							(ptrResultInList.getRelevance().equalsIgnoreCase(ptrResultInFinalList.getRelevance()))) {
						bAlreadyInFinalList=true;
						break;
					}
				}
				if(bAlreadyInFinalList==false) {
					m_ptrModel.addGeocodedAddressNode(ptrResultInList);
				}
			}

			// Dequeued only after its results are stored.
			m_ptrModel.getParsedAddresses().remove(0);

		}

		return true;

	}

	/**
	 * This mode reads from the database, so any URL passed in is ignored.
	 */
	@Override
	public void setUrl(String strUrl) {

	}

	@Override
	public String getUrl() {
		return null;
	}

	@Override
	public GeocodeFrameworkProcessType getModeType() {
		return GeocodeFrameworkProcessType.BATCH_GEOCODE_MODE_RDF;
	}
	
	/**
	 * Every row overwrites the fields, so the last row read wins. For region "EU" and release date
	 * "A314", q is "3", yy is "14", and mapVersion becomes "EU 14 03 00".
	 */
	private void retrieveRDFBuildVersion() {
		String sql = "select COVERED_DATA_REGION, DATA_RELEASE_DATE  from RDF_VERSION_INFO";
		// If preparation fails, the method returns and the version fields keep their earlier
		// values, empty at first.
		if(ps == null){
			try {
				ps =m_ptrController.getMainComponent().getMap().prepareForAnyDB(sql );
			} catch (SQLException e) {
				e.printStackTrace();
				return;
			}
		}
		ResultSet rSet = null;
		try {
			rSet = ps.executeQuery();
			while (rSet.next()) {
	
				String coveredDataRegion = rSet.getString(1);
				String dataReleaseDate = rSet.getString(2);
				versionNo = dataReleaseDate;
				String q = dataReleaseDate.substring(1, 2);
				String yy = dataReleaseDate.substring(2);
	
				mapVersion = coveredDataRegion + " " + yy + " 0" + q + " 00";
				GeocodeFrameworkController.versionNo = versionNo;
				GeocodeFrameworkController.mapVersion = mapVersion;
			}
			// The result set is closed only when no exception occurs before this line.
			rSet.close();
			
		} catch (SQLException e) {
			// SQL errors are printed and not rethrown, so geocoding goes ahead without version
			// information.
			e.printStackTrace();
		}
	}

}
