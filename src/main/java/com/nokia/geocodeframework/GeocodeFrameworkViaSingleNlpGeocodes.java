/*
 * Geocodes a queue of parsed addresses one HTTP GET at a time against a JSON geocoding service and
 * stores each answer in the model. startGeocoding takes the head of the model's parsed-address
 * list and builds the URL from getRequestBeginPart, the search parameters and getRequestEndPart.
 * processThisRequest fetches and parses the body, and processResponse turns it into result
 * objects. An address leaves the list only after results are stored or after its second failed
 * try, so the list shrinks until it is empty or the controller's cancel flag stops the loop. The
 * controller is shared state throughout: it supplies tokens and the cancel flag, and it receives
 * logs, the last request and its id, server durations and static map-version strings.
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

public class GeocodeFrameworkViaSingleNlpGeocodes extends GeocodeFrameworkProcessMode
{
	/**
	 * Base URL that the request path is appended to directly, so it must end with a slash.
	 */
	private String m_strUrlStart="";
    /**
     * Last MapVersion text read from any response; as a field it keeps its value across addresses,
     * so a response without MapVersion leaves the previous value in place.
     */
    private String versionNo = "";
    /**
     * Label built from versionNo in processResponse and copied to the controller.
     */
    private String mapVersion = "";

	public GeocodeFrameworkViaSingleNlpGeocodes() 
	{
		super();
		setModeName("Batch Geocoding via single geocode calls");
		
		// Default endpoint; setUrl can replace it before geocoding starts.
		m_strUrlStart="http://geocoder.example/search/6.2/";
	}
	
	/**
	 * Processes addresses until the parsed list is empty and then returns true, or returns false
	 * on cancellation with the unprocessed addresses still queued. Only UTF-8 encoding failures
	 * escape; request and parsing errors are logged and count as a failed try.
	 */
	public boolean startGeocoding() throws UnsupportedEncodingException
	{
		m_ptrController.logWithTime("Start with Geocoding");
		
			// Total taken once before the loop and used as the fixed denominator for the progress
			// and end-time estimates.
			int iTotalGeocodingCount = m_ptrModel.getParsedAddresses().size();
		int iProcessedCount=0;
		// Sum of every iteration's time, failed tries included, so the average per finished
		// address also covers retries.
		long lCurrDuration=0;
		int iCount=0;
		int iRetryCount=0;
		while(m_ptrModel.getParsedAddresses().size()>0)
		{
			if (m_ptrController.getCancelGeocoding()) return false;
			
			long lStartTime=System.currentTimeMillis();
				
			// Always works on the head of the list; the head is removed only on success or skip,
			// so a failing address is tried again on the next pass.
			GeocodeFrameworkAddress ptrAddressToProcess=m_ptrModel.getParsedAddresses().get(0);
			
			// preparing URL
			String strsearchText="";
			
			// Free text wins: structured fields are sent only when the search text is null or
			// empty, and each non-empty field becomes its own encoded parameter starting with an
			// ampersand, because the begin part already holds the question mark and token. For
			// example, city São Paulo becomes &city=S%C3%A3o+Paulo.
			if((ptrAddressToProcess.getSearchText()==null) || (ptrAddressToProcess.getSearchText().isEmpty())) {
				
				if((ptrAddressToProcess.getCountry()!=null) && (!ptrAddressToProcess.getCountry().isEmpty())) strsearchText+="&country="+URLEncoder.encode(ptrAddressToProcess.getCountry(),"UTF-8");
				if((ptrAddressToProcess.getState()!=null) && (!ptrAddressToProcess.getState().isEmpty())) strsearchText+="&state="+URLEncoder.encode(ptrAddressToProcess.getState(),"UTF-8");
				if((ptrAddressToProcess.getCounty()!=null) && (!ptrAddressToProcess.getCounty().isEmpty())) strsearchText+="&county="+URLEncoder.encode(ptrAddressToProcess.getCounty(),"UTF-8");
				if((ptrAddressToProcess.getCity()!=null) && (!ptrAddressToProcess.getCity().isEmpty())) strsearchText+="&city="+URLEncoder.encode(ptrAddressToProcess.getCity(),"UTF-8");
				if((ptrAddressToProcess.getDistrict()!=null) && (!ptrAddressToProcess.getDistrict().isEmpty())) strsearchText+="&district="+URLEncoder.encode(ptrAddressToProcess.getDistrict(),"UTF-8");
				if((ptrAddressToProcess.getStreet()!=null) && (!ptrAddressToProcess.getStreet().isEmpty())) strsearchText+="&street="+URLEncoder.encode(ptrAddressToProcess.getStreet(),"UTF-8");
				if((ptrAddressToProcess.getHouseNumber()!=null) && (!ptrAddressToProcess.getHouseNumber().isEmpty())) strsearchText+="&housenumber="+URLEncoder.encode(ptrAddressToProcess.getHouseNumber(),"UTF-8");
				if((ptrAddressToProcess.getPostalCode()!=null) && (!ptrAddressToProcess.getPostalCode().isEmpty())) strsearchText+="&postalcode="+URLEncoder.encode(ptrAddressToProcess.getPostalCode(),"UTF-8");
			}
			else
			{
				strsearchText="&searchtext="+URLEncoder.encode(ptrAddressToProcess.getSearchText(),"UTF-8");
			}
		
			String strRequestBegin=getRequestBeginPart();
			String strRequestEnd=getRequestEndPart(ptrAddressToProcess);
			String strRequest=strRequestBegin+strsearchText+strRequestEnd;
			
	        m_ptrController.setLastSendRequest(strRequest);
			m_ptrController.setLastUsedRequestId(ptrAddressToProcess.getId());
			
			JsonNode ptrJsonNode=null;
			List<GeocodeFrameworkResult> listResultInfo=null;
			
			// Prints one full example request per run, then clears the flag so it appears only
			// once.
			if(m_ptrController.getIsNewRun()) {
				m_ptrController.logWithTime("Example Request:");
				m_ptrController.logWithTime(strRequest);
				m_ptrController.setNewRun(false);
			}
			m_ptrController.logWithTime("Request: "+strRequest, true);
			// An exception here leaves ptrJsonNode null, which skips response processing and
			// counts as a failed try; a non-200 status also yields null, without throwing.
			try {
				ptrJsonNode=processThisRequest(strRequest);
                						
			} catch(Exception e) {			
				ptrJsonNode=null;
				m_ptrController.logWithTime("Error during geocoding processing id " + m_ptrController.getLastUsedRequestId());
				m_ptrController.logWithTime("Error message: " + e.getMessage(), true);
				m_ptrController.logWithTime("3 Last request used: " + m_ptrController.getLastSendRequest(), true);

			}	
			
			try {
				if (ptrJsonNode!=null) {
					listResultInfo=processResponse(ptrJsonNode,ptrAddressToProcess.getId());
					// Not logged when cancelled, because processResponse returns null on cancel
					// and that is not an empty answer.
					if (((listResultInfo==null) || (listResultInfo.size()==0)) && (!m_ptrController.getCancelGeocoding())) {
						m_ptrController.logWithTime("Result for id " + m_ptrController.getLastUsedRequestId() + " is empty.");
						m_ptrController.logWithTime("4 Last request used: " + m_ptrController.getLastSendRequest(), true);
					}
				}
			}
			catch(Exception e) {
				m_ptrController.logWithTime("Error processing geocoding processing id " + m_ptrController.getLastUsedRequestId());
				m_ptrController.logWithTime("Error message: " + e.getMessage(), true);
				m_ptrController.logWithTime("5 Last request used: " + m_ptrController.getLastSendRequest(), true);
			}
			
			// A non-empty list means success; processResponse also returns one bare result
			// carrying only the id when the response has no Result node, so such an address is
			// removed without a retry.
			if ((listResultInfo!=null) && (listResultInfo.size()>0)) {
				for (GeocodeFrameworkResult ptrAddressResultInfo : listResultInfo) {
					m_ptrModel.addGeocodedAddressNode(ptrAddressResultInfo);
				}
				
				// remove from parsed Addresses
				iCount++; iProcessedCount++;
				m_ptrModel.getParsedAddresses().remove(0);
				iRetryCount=0;
			}
			else {
				// A null node means the request itself failed and was already logged, so only
				// parsed responses that produced no results get this message.
				if (ptrJsonNode!=null) {
					m_ptrController.logWithTime("Error processing response of geocoded address with id "+m_ptrController.getLastUsedRequestId());
				}
				iRetryCount++;
				// The retry counter is reset when an address is done or skipped, so an address is
				// dropped after its second failed try.
				if (iRetryCount==2) {
					m_ptrController.logWithTime("Skip geocoding with id "+m_ptrController.getLastUsedRequestId());
					// A placeholder holding only the id keeps an output entry for every input
					// address, even when the address is given up.
					GeocodeFrameworkResult ptrEmptyResult=new GeocodeFrameworkResult();
					ptrEmptyResult.setId(ptrAddressToProcess.getId());
					m_ptrModel.addGeocodedAddressNode(ptrEmptyResult);
					
					iCount++; iProcessedCount++;
					m_ptrModel.getParsedAddresses().remove(0);
					iRetryCount=0;
				}
			}
			
	
			long lEndTime=System.currentTimeMillis();
			long lDuration=lEndTime-lStartTime;
			lCurrDuration+=lDuration;
			
			// Progress is logged after each 100 finished addresses, and when a run of at most 100
			// finishes, since iCount restarts at 0 after each log.
			if (iTotalGeocodingCount==iCount || iCount==100)
			{
				// The integer percent truncates; 250 of 1000 gives 25.
				m_ptrController.logWithTime((int)(((double)iProcessedCount/(double)iTotalGeocodingCount)*100)+" % done. Processed geocode "+iProcessedCount+"/"+iTotalGeocodingCount);
				if (iProcessedCount>0)
				{
					// Remaining count times the mean time per finished address: with 1000 total,
					// 250 done and 50000 ms spent, 750 × 200 ms puts the end 150 seconds from now.
					Date ptrDate=new Date(System.currentTimeMillis()+(iTotalGeocodingCount-iProcessedCount)*(lCurrDuration/iProcessedCount));
					SimpleDateFormat ptrDateFormatter=new SimpleDateFormat("dd.MM. HH:mm");
					m_ptrController.logWithTime("Estimated end time: "+ptrDateFormatter.format(ptrDate));
				}
				
				iCount=0;
			}
		}
		
		return true;
	}
	
	/**
	 * Fixed service options plus the address id as a URL-encoded requestid, appended after the
	 * search parameters.
	 */
	private String getRequestEndPart(GeocodeFrameworkAddress ptrAddressToProcess) throws UnsupportedEncodingException 
	{
		String strRequestEnd="";
		
		strRequestEnd+="&verboseMode=0";
		strRequestEnd+="&responseattributes=none";
		strRequestEnd+="&locationattributes=mr";
		strRequestEnd+="&gen=2";
		strRequestEnd+="&requestid="+URLEncoder.encode(ptrAddressToProcess.getId(),"UTF-8");
		
		return strRequestEnd;
	}

	private String getRequestBeginPart() 
	{
		// The app_id parameter is added only when the controller's app id is not empty; the token
		// is appended without encoding.
		String strRequestBegin=m_strUrlStart+"geocode.json?token="+m_ptrController.getToken()+(!m_ptrController.getAppIdToken().equals("")?"&app_id="+m_ptrController.getAppIdToken():"");
		
		return strRequestBegin;
	}

	/**
	 * Returns the parsed JSON body for a 200 answer and null for any other status; I/O, protocol
	 * and JSON errors propagate to startGeocoding.
	 */
	private JsonNode processThisRequest(String strRequest) throws HttpException,IOException
	{
		HttpClient httpClient = new HttpClient();
		
		GetMethod ptrMethod=new GetMethod(strRequest);
		HttpMethodParams ptrParams=ptrMethod.getParams();
		
		// Up to 3 automatic retries for recoverable I/O errors, but none once the request was
		// fully sent (false), plus a 30000 ms socket read timeout.
		ptrParams.setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3,false));
		ptrParams.setParameter(HttpMethodParams.SO_TIMEOUT, new Integer(30000)); 
		
		// Only executeMethod is timed; body parsing happens afterward and is not part of the
		// recorded server duration.
		long lStartTime=System.currentTimeMillis();
		int iStatusCode=httpClient.executeMethod(ptrMethod);
		long lEndTime=System.currentTimeMillis();
		
		long lDuration=lEndTime-lStartTime;
		m_ptrController.addServerDurationTime(lDuration);
		
		if (iStatusCode!=HttpStatus.SC_OK)
		{
			m_ptrController.logWithTime("Geocoding Request Failed: Status "+iStatusCode+" - "+ ptrMethod.getStatusLine(), true);
			m_ptrController.logWithTime(strRequest, true);
			// The connection is released on this error path and, through finally, after reading
			// the body, even when parsing throws.
			ptrMethod.releaseConnection();
			return null;
		}
		ObjectMapper ptrObjectMapper=new ObjectMapper();
		
		JsonNode ptrRoot;
		try {
			ptrRoot=ptrObjectMapper.readTree(ptrMethod.getResponseBodyAsStream());
		} finally {
			ptrMethod.releaseConnection();
		}
	
		return ptrRoot;
	}
	
	/**
	 * Maps each entry of the first Result node to one result with the given id. It returns null
	 * whenever cancelled, an empty list for an empty Result array, and one id-only result when no
	 * Result node exists.
	 */
	private List<GeocodeFrameworkResult> processResponse(JsonNode ptrRootNode, String strID) 
	{
		List<GeocodeFrameworkResult> listResultInfo=new ArrayList<GeocodeFrameworkResult>();
		
		if (m_ptrController.getCancelGeocoding()) return null;
		
		if (ptrRootNode!=null) {

			m_ptrController.logWithTime("Response: "+ptrRootNode.toString(),true);
			
			// findValue searches the whole tree depth-first and returns the first field named
			// Result.
			JsonNode ptrResultArrayNode=ptrRootNode.findValue("Result");
			if (ptrResultArrayNode!=null) {
				for (int i=0; i<ptrResultArrayNode.size(); i++) {
					JsonNode ptrResultNode=ptrResultArrayNode.get(i);

					// These values are declared for each result, so a result lacking a field leaves it
					// empty.
					String strRelevance="";
					String strMatchLevel="";
					String strMatchType="";
					String strLocationType="";
					String strLatDisplayCoord_WGS84="";
					String strLonDisplayCoord_WGS84="";
					String strLatNavigationCoord_WGS84="";
					String strLonNavigationCoord_WGS84="";
					
					String strCountry="";
					String strState="";
					String strCounty="";
					String strCity="";
					String strDistrict="";
					String strStreet="";
					String strHouseNumber="";
					String strPostalCode="";

					int gCLinkID = -1;
					String strGCSideOfStreet = "";
					
					// findValuesAsText gathers every matching field at any depth below the node,
					// so the first one in document order is used.
					List<String> listRelevance=ptrResultNode.findValuesAsText("Relevance");
					List<String> listMatchLevel=ptrResultNode.findValuesAsText("MatchLevel");
					if((listRelevance!=null) && (listRelevance.size()>0)) strRelevance=listRelevance.get(0);
					if((listMatchLevel!=null) && (listMatchLevel.size()>0)) strMatchLevel=listMatchLevel.get(0);
					
					// Cancellation is checked between sections so a long response stops early; the
					// partial list is dropped by returning null.
					if (m_ptrController.getCancelGeocoding()) return null;
					
					List<String> listMatchType=ptrResultNode.findValuesAsText("MatchType");
					if((listMatchType!=null) && (listMatchType.size()>0)) strMatchType=listMatchType.get(0);
					
					if (m_ptrController.getCancelGeocoding()) return null;
					
					// A result without Location gets a missing node, whose fields are all absent.
					JsonNode ptrLocationNode=ptrResultNode.findPath("Location");
					if (ptrLocationNode!=null) {
						List<String> listLocationType=ptrLocationNode.findValuesAsText("LocationType");
						if ((listLocationType!=null) && (listLocationType.size()>0)) strLocationType=listLocationType.get(0);
					}
					
					if (m_ptrController.getCancelGeocoding()) return null;
					
					JsonNode ptrDisplayPositionNode=ptrLocationNode.findValue("DisplayPosition");
					if (ptrDisplayPositionNode!=null) {
						List<String> listLatitude=ptrDisplayPositionNode.findValuesAsText("Latitude");
						List<String> listLongitude=ptrDisplayPositionNode.findValuesAsText("Longitude");
						if ((listLatitude!=null) && (listLatitude.size()>0) && (listLongitude!=null) && (listLongitude.size()>0)) {
							strLatDisplayCoord_WGS84=listLatitude.get(0);
							strLonDisplayCoord_WGS84=listLongitude.get(0);
						}
					}
					
					JsonNode ptrNavigationPositionNode=ptrLocationNode.findValue("NavigationPosition");
					if (ptrNavigationPositionNode!=null) {
						List<String> listLatitude=ptrNavigationPositionNode.findValuesAsText("Latitude");
						List<String> listLongitude=ptrNavigationPositionNode.findValuesAsText("Longitude");
						if ((listLatitude!=null) && (listLatitude.size()>0) && (listLongitude!=null) && (listLongitude.size()>0)) {
							strLatNavigationCoord_WGS84=listLatitude.get(0);
							strLonNavigationCoord_WGS84=listLongitude.get(0);
						}
					}
					
					
					// Field names match exactly, so County and Country are read separately.
					JsonNode ptrAddressNode=ptrLocationNode.findValue("Address");
					if (ptrAddressNode!=null){
						List<String> listCountry=ptrAddressNode.findValuesAsText("Country");
						if((listCountry!=null) && (listCountry.size()>0)) strCountry=listCountry.get(0);
						
						List<String> listCounty=ptrAddressNode.findValuesAsText("County");
						if((listCounty!=null) && (listCounty.size()>0)) strCounty=listCounty.get(0);
						
						List<String> listState=ptrAddressNode.findValuesAsText("State");
						if((listState!=null) && (listState.size()>0)) strState=listState.get(0);
						
						List<String> listCity=ptrAddressNode.findValuesAsText("City");
						if((listCity!=null) && (listCity.size()>0)) strCity=listCity.get(0);
						
						List<String> listDistrict=ptrAddressNode.findValuesAsText("District");
						if((listDistrict!=null) && (listDistrict.size()>0)) strDistrict=listDistrict.get(0);
						
						List<String> listStreet=ptrAddressNode.findValuesAsText("Street");
						if((listStreet!=null) && (listStreet.size()>0)) strStreet=listStreet.get(0);
						
						List<String> listPostalCode=ptrAddressNode.findValuesAsText("PostalCode");
						if((listPostalCode!=null) && (listPostalCode.size()>0)) strPostalCode=listPostalCode.get(0);
						
						List<String> listHouseNumber=ptrAddressNode.findValuesAsText("HouseNumber");
						if((listHouseNumber!=null) && (listHouseNumber.size()>0)) strHouseNumber=listHouseNumber.get(0);
					}

					// Every ReferenceId under MapReference is parsed as an int; a non-numeric
					// value throws NumberFormatException, which startGeocoding catches and counts
					// as a failed try.
					JsonNode ptrMapReferenceNode = ptrLocationNode.findValue("MapReference");
					if (ptrMapReferenceNode != null) {
						List<String> linkIdStrings = ptrMapReferenceNode.findValuesAsText("ReferenceId");
						List<Integer> listLinkId=new ArrayList<Integer>();
						for (String linkIdString: linkIdStrings){
							listLinkId.add(Integer.parseInt(linkIdString));
						}
						ptrMapReferenceNode.findValuesAsText("ReferenceId");
						List<String> listSideOfStreet = ptrMapReferenceNode.findValuesAsText("SideOfStreet");
						List<String> listMapVersion = ptrMapReferenceNode.findValuesAsText("MapVersion");
						
						 // The link id stays -1 and the side of street stays empty when these are
						 // absent.
						 if (!listLinkId.isEmpty()) gCLinkID = listLinkId.get(0);
						 if (listSideOfStreet != null && listSideOfStreet.size() > 0) strGCSideOfStreet = listSideOfStreet.get(0);
						 // Writes the shared field, so the last result in the response carrying
						 // MapVersion wins.
						 if (listMapVersion != null && listMapVersion.size() > 0) versionNo = listMapVersion.get(0);
				}
		
					GeocodeFrameworkResult ptrResultInfo=new GeocodeFrameworkResult();
					ptrResultInfo.setId(strID);
					ptrResultInfo.setRelevance(strRelevance);
					ptrResultInfo.setMatchLevel(strMatchLevel);
					ptrResultInfo.setLocationType(strLocationType);
					ptrResultInfo.setMatchType(strMatchType);
					ptrResultInfo.setLatDisplayCoord_WGS84(strLatDisplayCoord_WGS84);
					ptrResultInfo.setLonDisplayCoord_WGS84(strLonDisplayCoord_WGS84);
					ptrResultInfo.setLatNavigationCoord_WGS84(strLatNavigationCoord_WGS84);
					ptrResultInfo.setLonNavigationCoord_WGS84(strLonNavigationCoord_WGS84);
					
					ptrResultInfo.setCountry(strCountry);
					ptrResultInfo.setCounty(strCounty);
					ptrResultInfo.setState(strState);
					ptrResultInfo.setCity(strCity);
					ptrResultInfo.setDistrict(strDistrict);
					ptrResultInfo.setStreet(strStreet);
					ptrResultInfo.setPostalCode(strPostalCode);
					ptrResultInfo.setHouseNumber(strHouseNumber);
					
			        ptrResultInfo.setGCLinkID(gCLinkID);
					ptrResultInfo.setGCSideOfStreet(strGCSideOfStreet);
					
					listResultInfo.add(ptrResultInfo);
				}
				
				// Runs once per response after all results are built; the trimmed length must
				// exceed five because substring(5) is taken from the untrimmed value.
				if (versionNo != null && versionNo.trim().length() > 5) {
					// Static controller fields, so every reader of the controller sees the latest
					// values.
					GeocodeFrameworkController.versionNo = versionNo;
					
					// q is the single character at index 1 and yy everything from index 5; for a
					// value abcdefg the label is WORLD fg 0b 00.
					String q = versionNo.substring(1, 2);
					String yy = versionNo.substring(5);
					
					mapVersion = "WORLD " + yy + " " + "0" + q + " " + "00";
					GeocodeFrameworkController.mapVersion = mapVersion;
				}
				
			}
			else {
				GeocodeFrameworkResult ptrResultInfo=new GeocodeFrameworkResult();
				ptrResultInfo.setId(strID);
				
				listResultInfo.add(ptrResultInfo);
			}
		}
	
		return listResultInfo;
	}

	/**
	 * Takes effect on the next request, because getRequestBeginPart reads the field each time.
	 */
	public void setUrl(String strUrl) 
	{
		m_strUrlStart=strUrl;
	}
	
	public String getUrl()
	{
		return m_strUrlStart;
	}
	
	public GeocodeFrameworkProcessType getModeType()
	{
		return GeocodeFrameworkProcessType.BATCH_GEOCODE_MODE_SINGLE_GEOCODES;
	}
}
