/*
 * Stand-in for the host's map renderer interface (the renderer cannot be had): an element that
 * the map view asks to paint itself.
 */
package com.navteq.rdf_psf_lite.renderer;

public interface MDWorkflowElement
{
    public void render( MDContext ptrDrawContext ) throws Exception;
}
