/*
 * Geocodes queued addresses one at a time against a places search endpoint and stores the results
 * in the model. startGeocoding reads the head of the model's parsed-address list and builds a GET
 * URL from getRequestBeginPart, the encoded search text and getRequestEndPart. processThisRequest
 * sends that URL and parses the JSON reply, and processResponse turns the reply into result
 * objects. The head address is removed only after a non-empty result or a second failed attempt.
 * The controller is shared state throughout: it supplies the tokens and the cancel flag, and it
 * records the last request, its id and the server durations.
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

public class GeocodeFrameworkViaPlaces  extends GeocodeFrameworkProcessMode{
	/** Base url of the places search api */
	private String m_strUrlStart;

	public GeocodeFrameworkViaPlaces() {
		setModeName("Geocoding via single places api calls");
		// Default endpoint, which setUrl can replace; getRequestBeginPart appends "?app_code="
		// directly, so the value must end where the query string begins.
		m_strUrlStart = "http://places.nlp.nokia.com/places/v1/discover/search/";
	}


	@Override
	public boolean startGeocoding() throws UnsupportedEncodingException {		
		//Get Elements for Geocoding Loop					
		
		m_ptrController.logWithTime("Start with Place Search");	
		long lCurrDuration=0;
		int iCount=0;
		int iRetryCount=0;
		
		// Captured once before the loop and used as the fixed denominator for the percentage and
		// the end-time estimate.
		int iTotalGeocodingCount=m_ptrModel.getParsedAddresses().size();
		int iProcessedCount=0;

		// The size is re-read on every pass because the head is removed inside the loop; only
		// cancellation leaves early, returning false.
		while (m_ptrModel.getParsedAddresses().size()>0){
			if (m_ptrController.getCancelGeocoding()) return false;

			long lStartTime=System.currentTimeMillis();						
			GeocodeFrameworkAddress ptrAddressToProcess=m_ptrModel.getParsedAddresses().get(0);
				
			String strsearchText	="";
			strsearchText	+= "&q=" + URLEncoder.encode(ptrAddressToProcess.getSearchText(), "UTF-8");

			//Request erstellen
			String strRequestBegin=getRequestBeginPart();
			String strRequestEnd=getRequestEndPart(ptrAddressToProcess);
			// The request is the begin part, then "&q=" with the search text, then the end part,
			// e.g.
			// base?app_code=T&app_id=A&q=Berlin&Accept=application/json&X-Map-Viewport=-180,-90,180,90&requestid=7.
			String strRequest=strRequestBegin+strsearchText.replace(" ", "+").replace("ß", "ss").replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("Ä", "Ae").replace("Ö", "Oe").replace("Ü", "Ue")+strRequestEnd;
			m_ptrController.setLastSendRequest(strRequest);
			m_ptrController.setLastUsedRequestId(ptrAddressToProcess.getId());
													
			JsonNode ptrJsonNode = null;
			List<GeocodeFrameworkResult> listResultInfo = null;

			// Only the first request of a run is logged as an example, because the flag is cleared
			// right after.
			if (m_ptrController.getIsNewRun()) 
			{				
				 m_ptrController.logWithTime("Example Request:");
				 m_ptrController.logWithTime(hideAppCode(strRequest));
				 m_ptrController.setNewRun(false);
			} 
			 m_ptrController.logWithTime("Request: "+hideAppCode(strRequest),true);		
			
			// Any failure to send or parse leaves the node null, which the code below counts as a
			// failed attempt for this address.
			try {
				ptrJsonNode = processThisRequest(strRequest);
			} catch (Exception ex) {
				ptrJsonNode = null;
				m_ptrController.logWithTime("Error during geocoding processing id "+m_ptrController.getLastUsedRequestId());
				m_ptrController.logWithTime("Error message: "+ex.getMessage(),true);
				m_ptrController.logWithTime("3 Last request used: "+hideAppCode(m_ptrController.getLastSendRequest()),true);
			}
			
			try {
				if (ptrJsonNode != null) {
					listResultInfo = processResponse(ptrJsonNode, ptrAddressToProcess.getId());
					if (listResultInfo == null || listResultInfo.size()==0) {										
						// processResponse also returns null on cancellation, so the empty-result
						// message is suppressed in that case.
						if (!m_ptrController.getCancelGeocoding()) {
							m_ptrController.logWithTime("Result for id " +m_ptrController.getLastUsedRequestId()+ " is empty.");
							m_ptrController.logWithTime("4 Last request used: "+hideAppCode(m_ptrController.getLastSendRequest()),true);
						}
					}
				}
			} catch (Exception ex) {
				m_ptrController.logWithTime("Error processing geocoding processing id "+m_ptrController.getLastUsedRequestId());
				m_ptrController.logWithTime("Error message: "+ex.getMessage(),true);
				m_ptrController.logWithTime("5 Last request used: "+hideAppCode(m_ptrController.getLastSendRequest()),true);
			}
        
			// Success path: every result is added, the address leaves the queue and the retry
			// counter is reset for the next address.
			if (listResultInfo!=null && listResultInfo.size()>0) {				
				for(GeocodeFrameworkResult ptrAddressResultInfo:listResultInfo){
					m_ptrModel.addGeocodedAddressNode(ptrAddressResultInfo);
				}
				iCount++;
				iProcessedCount++;
				m_ptrModel.getParsedAddresses().remove(0);
				iRetryCount=0;
			} else {
				if (ptrJsonNode!=null) m_ptrController.logWithTime("Error processing response of geocoded address with id "+m_ptrController.getLastUsedRequestId());
				iRetryCount++;
				// Two attempts per address: the first failure sets the counter to 1 and keeps the
				// address at the head for a resend. The second failure stores an empty result
				// carrying only the id and removes the address, so each address yields at least
				// one result entry.
				if (iRetryCount==2) {			 
					m_ptrController.logWithTime("Skip geocoding with id "+ m_ptrController.getLastUsedRequestId());
					GeocodeFrameworkResult ptrEmptyResult=new GeocodeFrameworkResult();
					ptrEmptyResult.setId(ptrAddressToProcess.getId());
					m_ptrModel.addGeocodedAddressNode(ptrEmptyResult);
					iCount++;
					iProcessedCount++;
					m_ptrModel.getParsedAddresses().remove(0);
					iRetryCount=0;
				}
			}
			long lEndTime=System.currentTimeMillis();
			lCurrDuration=lCurrDuration+(lEndTime-lStartTime);
			// iCount is reset after 100 addresses, so progress is logged after each block of 100;
			// the total-count test can only match when 100 or fewer addresses were queued.
			if ((iTotalGeocodingCount==iCount || iCount==100)) {							 
				 m_ptrController.logWithTime(((int)(((double)iProcessedCount/(double)iTotalGeocodingCount)*100)) +" % done. " + "Processed geocode "+iProcessedCount+"/"+iTotalGeocodingCount);
				 //Estimate geocoding end time
				if (iProcessedCount>0) {
					// Remaining count times average duration; e.g. 1000 total, 100 processed in
					// 50000 ms gives 500 ms each, so 900 remaining adds 450000 ms to now.
					Date ptrDate= new Date(System.currentTimeMillis()+((iTotalGeocodingCount-iProcessedCount)*(lCurrDuration/iProcessedCount)));
					SimpleDateFormat ptrDateFormatter=new SimpleDateFormat("dd.MM. HH:mm");
					m_ptrController.logWithTime("Estimated end time: " + ptrDateFormatter.format(ptrDate));
				}
				iCount=0;
			}
		}		
		return true;
	}		

	// Masks the app code in a request before it is written to the log
	private String hideAppCode(String strRequest) {
		if (strRequest == null) return null;
		// Matches the exact text that getRequestBeginPart inserts, since the token is placed there
		// unencoded.
		String strAppCode="app_code="+m_ptrController.getToken();
		return strRequest.replace(strAppCode, "app_code=***");
	}

	private String getRequestEndPart(GeocodeFrameworkAddress ptrAddressToProcess) throws UnsupportedEncodingException {
		String strRequestEnd="";
								
		strRequestEnd+="&Accept=application/json";
		strRequestEnd+="&X-Map-Viewport=-180,-90,180,90";
		// The id is URL-encoded here, while the token and app id in the begin part are not.
		strRequestEnd+="&requestid=" + URLEncoder.encode(ptrAddressToProcess.getId(), "UTF-8");
		return strRequestEnd;
	}

	private String getRequestBeginPart()
	{
		String strRequestBegin=m_strUrlStart+"?app_code="+m_ptrController.getToken()+"&app_id="+m_ptrController.getAppIdToken();
		return strRequestBegin;
	}
	
	private JsonNode processThisRequest(String strRequest) throws HttpException, IOException, InterruptedException
	{
		HttpClient httpClient=new HttpClient();
		
		GetMethod ptrMethod=new GetMethod(strRequest);		
														
		HttpMethodParams ptrParams=ptrMethod.getParams();					
		// Allows up to three retries on recoverable I/O errors, without retrying a request that
		// was already sent; SO_TIMEOUT limits each socket read to 30 seconds.
		ptrParams.setParameter(HttpMethodParams.RETRY_HANDLER,new DefaultHttpMethodRetryHandler(3,false));		
        ptrParams.setParameter(HttpMethodParams.SO_TIMEOUT, new Integer(30000));
        
        long lStartTime=System.currentTimeMillis();
        int iStatusCode=httpClient.executeMethod(ptrMethod);        
        long lEndTime=System.currentTimeMillis();        
        long lDuration=lEndTime-lStartTime;
        // The time covers executeMethod only, including any retries by the handler, and is added
        // to the controller's server-time total.
        m_ptrController.addServerDurationTime(lDuration);        
        			
		// A non-200 status returns null, which the caller treats as a failed attempt; the
		// connection is released on both paths.
		if (iStatusCode!=HttpStatus.SC_OK) {		
			m_ptrController.logWithTime("Geocoding Request Failed: Status "+iStatusCode+" - "+ ptrMethod.getStatusLine(),true);
			m_ptrController.logWithTime(hideAppCode(strRequest),true);
			ptrMethod.releaseConnection();
			return null;		
		} else {			
			ObjectMapper ptrObjectMapper=new ObjectMapper();
			try {
				// The body stream is read completely into the tree before the finally block
				// releases the connection.
				return ptrObjectMapper.readTree(ptrMethod.getResponseBodyAsStream());
			} finally {
				ptrMethod.releaseConnection();
			}				
		}		
	}		
	
	private  List<GeocodeFrameworkResult> processResponse(JsonNode ptrRootNode,String strID) {
		
		List<GeocodeFrameworkResult> listResultInfo=new ArrayList<GeocodeFrameworkResult>();
		
		// Cancellation is checked here and between fields of each item, returning null so that no
		// partial list is stored.
		if (m_ptrController.getCancelGeocoding() == true)
		{
			return null;
		}
		
		if (ptrRootNode!=null)
		{
			m_ptrController.logWithTime("Response: "+ptrRootNode.toString(),true);
					
			//Get result items from the API response
			JsonNode ptrResultArrayNode=ptrRootNode.findValue("items");		
		
			if (ptrResultArrayNode != null)
			{
			   // Each item becomes one result; an empty array yields an empty list, which the
			   // caller counts as a failure.
			   for(int i = 0; i < ptrResultArrayNode.size(); i++) {
				   JsonNode ptrResultNode=ptrResultArrayNode.get(i);
					//Get Location Information, declared for each item so a later item takes no value of an
					//earlier one
					String strRating="";
					String strMatchType="";
					String strLocationType="";
					String strLatDisplayCoord_WGS84="";
					String strLonDisplayCoord_WGS84="";
					String strLatNavigationCoord_WGS84="";
					String strLonNavigationCoord_WGS84="";

				   //Get Rating
					List<String> listRating = ptrResultNode.findValuesAsText("averageRating");
					if (listRating!=null && listRating.size()>0) {
						strRating=listRating.get(0);
					}
					
					if (m_ptrController.getCancelGeocoding() == true)
					{
						return null;
					}
							
					//Get Match Type
					List<String> listMatchType = ptrResultNode.findValuesAsText("type");
					if (listMatchType!=null && listMatchType.size()>0) {
						strMatchType=listMatchType.get(0);
					}
					
					if (m_ptrController.getCancelGeocoding() == true)
					{
						return null;
					}
					
					// The location type is the first "id" found beneath the item's "category"
					// node, or stays empty if there is no category.
					JsonNode ptrLocationNode=ptrResultNode.findValue("category");
					
					if (ptrLocationNode!=null)
					{
						//Get Location Type
						List<String> listLocationType = ptrLocationNode.findValuesAsText("id");
						if (listLocationType!=null && listLocationType.size()>0) {
							strLocationType=listLocationType.get(0);
						}
					}
					
					if (m_ptrController.getCancelGeocoding() == true)
					{
						return null;
					}
					
					
					JsonNode ptrDisplayPositionNode=ptrResultNode.findValue("position");
					
					if (ptrDisplayPositionNode!=null)
					{
						// The position array is read as latitude at index 0 and longitude at index
						// 1; the navigation coordinates copy the display ones.
						strLatDisplayCoord_WGS84=ptrDisplayPositionNode.get(0).getValueAsText();
						strLonDisplayCoord_WGS84=ptrDisplayPositionNode.get(1).getValueAsText();  
						strLatNavigationCoord_WGS84=strLatDisplayCoord_WGS84;
						strLonNavigationCoord_WGS84=strLonDisplayCoord_WGS84;
					}
					// Create Address Result 
					GeocodeFrameworkResult ptrResultInfo=new GeocodeFrameworkResult();
					ptrResultInfo.setId(strID);
					ptrResultInfo.setRelevance(strRating);
					// Only the category id "city-town-village" maps to the match level "Address";
					// every other id, including empty, gets the string as written.
					ptrResultInfo.setMatchLevel("city-town-village".equals(strLocationType) ? "Address" : "unkown");
					ptrResultInfo.setLocationType(strLocationType);
					ptrResultInfo.setMatchType(strMatchType);
					ptrResultInfo.setLatDisplayCoord_WGS84(strLatDisplayCoord_WGS84);
					ptrResultInfo.setLonDisplayCoord_WGS84(strLonDisplayCoord_WGS84);
		
					// Navigation Coordinates
					ptrResultInfo.setLatNavigationCoord_WGS84(strLatNavigationCoord_WGS84);
					ptrResultInfo.setLonNavigationCoord_WGS84(strLonNavigationCoord_WGS84);
					
					listResultInfo.add(ptrResultInfo);					
					
				}
			}
			else{
				//Create Empty Address Result 
				GeocodeFrameworkResult ptrResultInfo=new GeocodeFrameworkResult();
				ptrResultInfo.setId(strID);
				listResultInfo.add(ptrResultInfo);	
			}		    
		}
		
		
		return listResultInfo;
	}

	@Override
	public void setUrl(String strUrl) {
		m_strUrlStart=strUrl;		
	}

	@Override
	public String getUrl() {
		return m_strUrlStart;
	}

	@Override
	public GeocodeFrameworkProcessType getModeType() {		
		return GeocodeFrameworkProcessType.BATCH_GEOCODE_MODE_PLACES;
	}
	
}
