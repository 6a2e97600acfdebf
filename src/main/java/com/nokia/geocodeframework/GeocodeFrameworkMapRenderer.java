package com.nokia.geocodeframework;

import com.navteq.RDF_Viewer.RDFViewerComponent;
import com.navteq.rdf_psf_lite.renderer.MDContext;
import com.navteq.rdf_psf_lite.renderer.MDWorkflowElement;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.io.IOException;
import java.util.List;

/**
 *	This class is used to render the geocoded addresses
 *	as points on the map 
 */
public class GeocodeFrameworkMapRenderer implements MDWorkflowElement {
	
	private GeocodeFrameworkModel m_ptrModel;
	
	/**
	 * Pure yellow, drawn with a stroke of width 3.
	 */
	private static final Color BATCH_GEOCODED_ADDRESS = new Color(255,255,0);
	private static final Stroke BATCH_GEOCODED_STROKE = new BasicStroke(3);
	
    /**
     * The renderer registers itself with the map while it is being constructed, so creating it is
     * enough for render to be called.
     */
    public GeocodeFrameworkMapRenderer(final RDFViewerComponent ptrRdfViewerComponent, final GeocodeFrameworkModel ptrModel) throws IOException {
    	// Register as workflow element of the map
    	ptrRdfViewerComponent.getMapComponent().addWorkflowElement(this, 300);
        
        m_ptrModel = ptrModel;
    }
    
	// As the map updates, this method is called
	public void render(MDContext ptrDrawContext) throws Exception {
		List<GeocodeFrameworkResult> listAddresses = m_ptrModel.getGeocodedAddressList();
		// Nothing is drawn while the stop flag is set.
		if (listAddresses != null && listAddresses.size() > 0 && m_ptrModel.getCancelGeocoding() == false)
		{
			for(GeocodeFrameworkResult ptrAddress : listAddresses)
			{
				String strLat = ptrAddress.getLatDisplayCoord_WGS84();
				String strLon = ptrAddress.getLonDisplayCoord_WGS84();
				// Results without both coordinates are skipped. A non-numeric value makes
				// Double.valueOf throw out of render.
				if(strLat != null && strLat.trim().length() > 0
					&& strLon != null && strLon.trim().length() > 0){
					double dLat = Double.valueOf(strLat);
					double dLon = Double.valueOf(strLon);
					// Paint the address with color
			    	ptrDrawContext.renderPoint(dLat, dLon, 0, BATCH_GEOCODED_ADDRESS,
			    			BATCH_GEOCODED_STROKE, 2200);
				}
			}
		}
	}
}
