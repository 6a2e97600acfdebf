/*
 * Names the processing modes a GeocodeFrameworkProcessMode reports through getModeType.
 */
package com.nokia.geocodeframework;

public enum GeocodeFrameworkProcessType{
	BATCH_GEOCODE_MODE_SINGLE_GEOCODES,
    BATCH_GEOCODE_MODE_PLACES,
    BATCH_GEOCODE_MODE_BATCH_GEOCODE,
    BATCH_GEOCODE_MODE_RDF,
    BATCH_GEOCODE_MODE_SINGLE_REVERSEGEOCODES
}
