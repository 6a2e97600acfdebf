/*
 * Stand-in for the host viewer's plug-in interface (the host program cannot be had). Only the
 * members that the plug-ins call or implement.
 */
package com.navteq.RDF_Viewer;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * A plug-in of the viewer: the host calls init1, then init2 with its main component.
 */
public interface Plugin
{
    public void init1( String strPluginName, Element config, Properties ptrUserSessionState ) throws Exception;

    public void init2( RDFViewerComponent mainComponent ) throws Exception;

    public void shutdown();

    public void convertToPersistanceObjects();
}
