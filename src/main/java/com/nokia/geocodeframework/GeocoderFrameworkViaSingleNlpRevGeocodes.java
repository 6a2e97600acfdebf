/*
 * Reverse-geocodes each geocoded address by sending its display coordinates to a JSON web service
 * and comparing the returned address with the one produced by geocoding. startReverseGeocoding
 * walks the model's result list in order and builds each URL from getRequestBeginPart, a prox
 * parameter and getRequestEndPart. It records that URL on the controller as the last request
 * before calling processThisRequest. processResponse then takes the first value of each field from
 * the reply and writes link id, distance, side of street and a comparison text onto the same
 * result object. The map version from replies is kept in this instance and copied into static
 * controller fields.
 */
package com.nokia.geocodeframework;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class GeocoderFrameworkViaSingleNlpRevGeocodes {

	/**
	 * Base URL from the system property revgeocode.url. "reversegeocode.json?" is appended to it
	 * directly, so a configured value needs its trailing slash.
	 */
	private String m_strUrlStart;
	
	/**
	 * Last MapVersion read from any reply. It is not reset between calls, so a reply without one
	 * reuses the previous value.
	 */
	private String  versionNo = "";
	private String mapVersion = "";

	private GeocodeFrameworkController m_ptrController;
	private GeocodeFrameworkModel m_ptrModel;

	public GeocoderFrameworkViaSingleNlpRevGeocodes(
			GeocodeFrameworkController ptrController,
			GeocodeFrameworkModel ptrModel) {

		m_strUrlStart = System.getProperty("revgeocode.url", "http://geo.nlp.nokia.com/search/6.2/");

		m_ptrController = ptrController;
		m_ptrModel = ptrModel;
	}

	public boolean startReverseGeocoding()
			throws UnsupportedEncodingException {

		m_ptrController.logWithTime("Start with ReverseGeocoding");

		int iTotalGeocodingCount = m_ptrModel.getParsedAddresses().size();
		int iProcessedCount = 0;
		long lCurrDuration = 0;
		int iCount = 0;
		int iAddresses = m_ptrModel.getGeocodedAddressList().size();

		// Loops by index over the geocoded list, while progress is measured against the parsed
		// address count.
		while (iAddresses > iCount) {

			// Cancellation is checked before each record and stops the run with false. Results
			// already written stay on their records.
			if (m_ptrController.getCancelGeocoding())
				return false;

			GeocodeFrameworkResult ptrAddresse = m_ptrModel
					.getGeocodedAddressList().get(iCount);

			// Records without display coordinates are skipped before timing starts. They add
			// neither to the duration nor to the processed count, and they bypass the progress
			// check below.
			if (ptrAddresse.getLatDisplayCoord_WGS84().isEmpty()
					|| ptrAddresse.getLonDisplayCoord_WGS84().isEmpty()) {
				m_ptrController
						.logWithTime("Error during reverse geocoding processing id "
								+ ptrAddresse.getId());
				m_ptrController
						.logWithTime("Error message: Lat/Long values for this id are not available. No RevGeo possible.");
				iCount++;
				continue;
			}

			long lStartTime = System.currentTimeMillis();
			String strRequest;

			// Building of the request parts: Begin and End
			// Start part: reversegeocode.json?token=&app_id=
			// Finally there is: &mode=retrieveAddresses&maxresults=1&gen=2

			String strProx = "";

			// prox carries latitude, longitude and the fixed value 100, separated by commas; only
			// the two coordinates are URL-encoded.
			strProx = "&prox=" + URLEncoder.encode(ptrAddresse.getLatDisplayCoord_WGS84(), "UTF-8");
			strProx = strProx + "," + URLEncoder.encode(ptrAddresse.getLonDisplayCoord_WGS84(), "UTF-8") + ",100";

			String strRequestBegin = getRequestBeginPart();
			String strRequestEnd = getRequestEndPart(ptrAddresse);

			strRequest = strRequestBegin + strProx + strRequestEnd;

			// Save the start data to the record
			m_ptrController.setLastSendRequest(strRequest);
			m_ptrController.setLastUsedRequestId(ptrAddresse.getId());

			JsonNode ptrJsonNode = null;

			// Log the first request as an example
			if (iCount == 0) {
				m_ptrController.logWithTime("Example Request:");
				m_ptrController.logWithTime(strRequest);
				m_ptrController.logWithTime("Request: " + strRequest, true);
			}

			try {
				ptrJsonNode = processThisRequest(strRequest);
			} catch (Exception e) {
				ptrJsonNode = null;

				m_ptrController
						.logWithTime("Error during reverse geocoding processing id "
								+ m_ptrController.getLastUsedRequestId());
				m_ptrController.logWithTime("Error message: " + e.getMessage(),
						true);
				m_ptrController.logWithTime(
						"3 Last request used: "
								+ m_ptrController.getLastSendRequest(), true);
			}

			// A failed or non-200 request leaves ptrJsonNode null, and a response that cannot be
			// processed is logged. The record is still counted and left without reverse-geocoding
			// data.
			try {
				// Only a parsed reply counts as processed, and the progress figures and end-time
				// estimate are based on that count.
				if (ptrJsonNode != null) {
					// Processing the response:
					processResponse(ptrJsonNode, ptrAddresse);
					iProcessedCount++;
				}
			} catch (Exception e) {
				m_ptrController
						.logWithTime("Error processing geocoding processing id "
								+ m_ptrController.getLastUsedRequestId());
				m_ptrController.logWithTime("Error message: " + e.getMessage(),
						true);
				m_ptrController.logWithTime(
						"5 Last request used: "
								+ m_ptrController.getLastSendRequest(), true);
			}
			iCount++;

			long lEndTime = System.currentTimeMillis();
			// Time is summed for every attempted record, including failed requests, but is divided
			// only by the number of successful ones.
			lCurrDuration = lCurrDuration + (lEndTime - lStartTime);

			// Progress is logged once after the hundredth record and again when the counter
			// reaches the total.
			if (iTotalGeocodingCount == iCount || iCount == 100) {
				// Print out the current progress:
				m_ptrController.logWithTime((int) (((double) iProcessedCount / iTotalGeocodingCount) * 100)
						+ " % done. Processed geocode " + iProcessedCount
						+ "/" + iTotalGeocodingCount);

				// The estimated end time
				if (iProcessedCount > 0) {
					// The estimate multiplies the remaining count by the average time per
					// processed record. With total 500, processed 100 and 20000 ms spent, each
					// record averages 200 ms, so 400 × 200 ms puts the end 80 seconds from now.
					Date ptrDate = new Date(
							System.currentTimeMillis()
									+ (iTotalGeocodingCount - iProcessedCount)
									* (lCurrDuration / iProcessedCount));

					SimpleDateFormat ptrDateFormatter = new SimpleDateFormat(
							"dd.MM. HH:mm");
					m_ptrController.logWithTime("Estimated end time: "
							+ ptrDateFormatter.format(ptrDate));
				}
			}

		}

		return true;
	} // startReverseGeocoding

	private String getRequestEndPart(GeocodeFrameworkResult ptrAddresse)
			throws UnsupportedEncodingException {
		String strRequestEnd = "";

		strRequestEnd = strRequestEnd + "&mode=retrieveAddresses";
		strRequestEnd = strRequestEnd + "&maxresults=1";
		strRequestEnd = strRequestEnd + "&gen=2";
		strRequestEnd = strRequestEnd
				+ "&requestid="
				+ URLEncoder.encode(ptrAddresse.getId(), "UTF-8");

		return strRequestEnd;
	} // getRequestEndPart

	/**
	 * The token is appended without URL encoding, and app_id is added only when the controller's
	 * app id is not empty.
	 */
	private String getRequestBeginPart() {
		String strRequestBegin = m_strUrlStart
				+ "reversegeocode.json?"
				+ "token="
				+ m_ptrController.getToken()
				+ (!m_ptrController.getAppIdToken().equals("") ? "&app_id="
						+ m_ptrController.getAppIdToken()
						: "");

		return strRequestBegin;
	} // getRequestBeginPart

	/**
	 * Uses a fresh HttpClient per call. Requests are retried up to three times, but not once they
	 * have been fully sent, and reads time out after 30000 ms. Server time is recorded even for a
	 * failed status. A non-200 status returns null, and a body that does not parse throws to the
	 * caller. The connection is released on both paths.
	 */
	private JsonNode processThisRequest(final String strRequest)
			throws HttpException, IOException, InterruptedException {
		HttpClient httpClient = new HttpClient();
		GetMethod ptrMethod = new GetMethod(strRequest);
		HttpMethodParams ptrParams = ptrMethod.getParams();
		ptrParams.setParameter(HttpMethodParams.RETRY_HANDLER,
				new DefaultHttpMethodRetryHandler(3, false));
		ptrParams.setParameter(HttpMethodParams.SO_TIMEOUT, new Integer(30000));
		long lStartTime = System.currentTimeMillis();
		int iStatusCode = httpClient.executeMethod(ptrMethod);
		long lEndTime = System.currentTimeMillis();
		long lDuration = (lEndTime - lStartTime);

		m_ptrController.addServerDurationTime(lDuration);

		if (iStatusCode != HttpStatus.SC_OK) {
			m_ptrController.logWithTime("Reverse Geocoding Request Failed: Status " + iStatusCode + " - " + ptrMethod.getStatusLine(), true);
			m_ptrController.logWithTime(strRequest, true);
			ptrMethod.releaseConnection();
			return null;
		}

		ObjectMapper ptrObjectMapper = new ObjectMapper();
		try {
			return ptrObjectMapper.readTree(ptrMethod
					.getResponseBodyAsStream());
		} finally {
			ptrMethod.releaseConnection();
		}
	} // processThisRequest


	private void processResponse(JsonNode ptrRootNode, GeocodeFrameworkResult ptrAddress) {

		if (m_ptrController.getCancelGeocoding()) {
			return;
		}

		if (ptrRootNode != null) {

			int linkId = -1;
			String strDistance = "";
			String strSideOfStreet = "";
			String strCountry = "";
			String strState = "";
			String strCounty = "";
			String strCity = "";
			String strDistrict = "";
			String strStreet = "";
			String strHouseNumber = "";
			String strPostalCode = "";
			String strRVGvsGC = "";
			
			m_ptrController.logWithTime("Response: " + ptrRootNode.toString(),true);
			
			// findValue and findValuesAsText search the whole subtree, and only the first match of
			// each is used. Fields not found stay empty, and linkId stays -1.
			JsonNode ptrMapReferenceNode = ptrRootNode.findValue("MapReference");	
			if (ptrMapReferenceNode != null) {
				List<String> linkIdStrings=ptrMapReferenceNode.findValuesAsText("ReferenceId");
				
				 List<Integer> linkIdInts = new ArrayList<Integer>();
				 for (String linkIdString : linkIdStrings) {
				     // A ReferenceId that is not an integer throws NumberFormatException, which
				     // the caller catches. The record is then left without any of the values set
				     // below.
				     linkIdInts.add(Integer.parseInt(linkIdString));
				 }
				 
				 List<String> listSideOfStreet = ptrMapReferenceNode.findValuesAsText("SideOfStreet");
				 List<String> listMapVersion = ptrMapReferenceNode.findValuesAsText("MapVersion");

				 
				 if (!linkIdInts.isEmpty()) {
				    linkId = linkIdInts.get(0);
				 }
				 
			     if ((listSideOfStreet != null) && (listSideOfStreet.size() > 0)) {
			    	 strSideOfStreet =  listSideOfStreet.get(0);
			     }
			     
			     if ((listMapVersion != null) && (listMapVersion.size() > 0)) {
			    	  versionNo = listMapVersion.get(0);
			    	}
			}
			
			JsonNode ptrResultNode = ptrRootNode.findValue("Result");
			
			if (ptrResultNode != null) {
			    List<String> listDistance = ptrResultNode.findValuesAsText("Distance");
			    
			    if ((listDistance != null) && (listDistance.size() > 0)) {
			    	strDistance =  listDistance.get(0);
			    }
			}

			JsonNode ptrAddressNode = ptrRootNode.findValue("Address");	
			if (ptrAddressNode != null) {
				
				 List<String> listCountry = ptrAddressNode.findValuesAsText("Country");
				 if ((listCountry != null) && (listCountry.size() > 0)) {
					 strCountry =  listCountry.get(0);
				 }

				 List<String> listCounty = ptrAddressNode.findValuesAsText("County");
				 if ((listCounty != null) && (listCounty.size() > 0)) {
					 strCounty =  listCounty.get(0);
				 }

				 List<String> listState = ptrAddressNode.findValuesAsText("State");
				 if ((listState != null) && (listState.size() > 0)) {
					 strState =  listState.get(0);
				 }

				 List<String> listCity = ptrAddressNode.findValuesAsText("City");
				 if ((listCity != null) && (listCity.size() > 0)) {
					 strCity =  listCity.get(0);
				 }

				 List<String> listDistrict = ptrAddressNode.findValuesAsText("District");
				 if ((listDistrict != null) && (listDistrict.size() > 0)) {
					 
					 strDistrict =  listDistrict.get(0); 
				 }

				 List<String> listStreet = ptrAddressNode.findValuesAsText("Street");
				 if ((listStreet != null) && (listStreet.size() > 0)) {
					 strStreet =  listStreet.get(0);
				 }

				 List<String> listPostalCode = ptrAddressNode.findValuesAsText("PostalCode");
				 if ((listPostalCode != null) && (listPostalCode.size() > 0)) {
					 strPostalCode =  listPostalCode.get(0);					 
				 }
				 
				 List<String> listHouseNumber = ptrAddressNode.findValuesAsText("HouseNumber");
				 if ((listHouseNumber != null) && (listHouseNumber.size() > 0)) {
					 strHouseNumber =  listHouseNumber.get(0);					 
				 }
			}
			
			// The ladder names the last level that agreed, checking county, city, district, postal
			// code, street and house number in turn; country is not part of it. If county and city
			// agree but district differs, the label is "Match to city level.".
			if (ptrAddress.getCounty().contentEquals(strCounty)) {
				if (ptrAddress.getCity().contentEquals(strCity)) {
					if (ptrAddress.getDistrict().contentEquals(strDistrict)) {
						if (ptrAddress.getPostalCode().contentEquals(strPostalCode)) {
							if (ptrAddress.getStreet().contentEquals(strStreet)) {
								if (ptrAddress.getHouseNumber().contentEquals(strHouseNumber)) {
									strRVGvsGC = "Match 100% !!!!";
								} else {
									strRVGvsGC = "Match to street level. Differences: ";
								}
							} else {
								strRVGvsGC = "Match to postal code level. Differences: ";
							}
						} else {
							strRVGvsGC = "Match to district level. Differences: ";
						}
					} else {
						strRVGvsGC = "Match to city level. Differences: ";
					}
				} else {
					strRVGvsGC = "Match to county level. Differences: ";
				}
			} else {
				strRVGvsGC = "Match to country level. Differences: ";
			} // if

			// Each differing field is appended with the value from the reply. If only the city
			// differs and the reply says Potsdam, the text becomes "Match to county level.
			// Differences: City: Potsdam;".
			if (!ptrAddress.getCountry().contentEquals(strCountry)) {
				strRVGvsGC = strRVGvsGC + "Country: " + strCountry + ";";
			}
			
			if (!ptrAddress.getCounty().contentEquals(strCounty)) {
				strRVGvsGC = strRVGvsGC + "County: " + strCounty + ";";
			}
			
			if (!ptrAddress.getCity().contentEquals(strCity)) {
				strRVGvsGC = strRVGvsGC + "City: " + strCity + ";";
			}
			
			if (!ptrAddress.getDistrict().contentEquals(strDistrict)) {
				strRVGvsGC = strRVGvsGC + "District: " + strDistrict + ";";
			}
			
			if (!ptrAddress.getPostalCode().contentEquals(strPostalCode)) {
				strRVGvsGC = strRVGvsGC + "PostalCode: " + strPostalCode + ";";
			}
			
			if (!ptrAddress.getStreet().contentEquals(strStreet)) {
				strRVGvsGC = strRVGvsGC + "Street: " + strStreet + ";";
			}
			
			if (!ptrAddress.getHouseNumber().contentEquals(strHouseNumber)) {
				strRVGvsGC = strRVGvsGC + "HouseNumber: " + strHouseNumber + ";";
			}

			// With no MapReference in the reply, linkId is -1, so any positive geocoded link id is
			// reported as "LinkID: -1;".
			if (ptrAddress.getGCLinkID() != linkId) {
				strRVGvsGC = strRVGvsGC + "LinkID: " + linkId + ";";
			}
			
			if (!ptrAddress.getGCSideOfStreet().contentEquals(strSideOfStreet)) {
				strRVGvsGC = strRVGvsGC + "SideOfStreet: " + strSideOfStreet + ";";
			}
		
			System.out.println("strRVGvsGC: " + strRVGvsGC);
			
			
			// Only these four fields of the result are overwritten; the geocoded address parts
			// stay as they were.
			ptrAddress.setLinkId(linkId);
			ptrAddress.setDistance(strDistance);
			ptrAddress.setSideOfStreet(strSideOfStreet);
			ptrAddress.setRVGvsGC(strRVGvsGC);
		} // if != null
			
			// Derive the map version label from the reported map version
			if (this.versionNo != null && this.versionNo.trim().length() > 5){
				GeocodeFrameworkController.versionNo=versionNo;
				String q = this.versionNo.substring(1, 2);
				String yy = this.versionNo.substring(5);
				mapVersion = "WORLD " + yy + " 0" + q + " 00";

				GeocodeFrameworkController.mapVersion=mapVersion;
			}

	} // processResponse

}
