/*
 * Stand-in for the host viewer's map view (the host program and its renderer cannot be had): it
 * shows a WGS84 rectangle and paints by asking each registered workflow element to render.
 */
package com.navteq.RDF_Viewer;

import com.navteq.rdf_psf_lite.renderer.MDContext;
import com.navteq.rdf_psf_lite.renderer.MDWorkflowElement;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;

public class MapComponent extends JComponent
{
    private static final long serialVersionUID = 1L;

    /** Elements with their level; lower levels are painted first */
    private List<Object[]> m_listWorkflowElements = new ArrayList<Object[]>();

    private double m_dMinLon = -180, m_dMaxLon = 180, m_dMinLat = -90, m_dMaxLat = 90;

    public void addWorkflowElement( MDWorkflowElement ptrElement, int iLevel )
    {
        m_listWorkflowElements.add( new Object[] { ptrElement, iLevel } );
        m_listWorkflowElements.sort( Comparator.comparing( a -> (Integer) a[1] ) );
    }

    public List<MDWorkflowElement> getWorkflowElements()
    {
        List<MDWorkflowElement> listElements = new ArrayList<MDWorkflowElement>();
        for ( Object[] ptrEntry : m_listWorkflowElements )
        {
            listElements.add( (MDWorkflowElement) ptrEntry[0] );
        }
        return listElements;
    }

    /**
     * Shows the given rectangle, widened by a tenth on each side so that points on its border and
     * a single point stay visible.
     */
    public void setMapRectangleWgs( double dMinLon, double dMaxLon, double dMinLat, double dMaxLat, boolean bRepaint )
    {
        double dMarginLon = Math.max( (dMaxLon - dMinLon) / 10, 0.001 );
        double dMarginLat = Math.max( (dMaxLat - dMinLat) / 10, 0.001 );
        m_dMinLon = dMinLon - dMarginLon;
        m_dMaxLon = dMaxLon + dMarginLon;
        m_dMinLat = dMinLat - dMarginLat;
        m_dMaxLat = dMaxLat + dMarginLat;
        if ( bRepaint )
        {
            repaint();
        }
    }

    @Override
    protected void paintComponent( Graphics g )
    {
        g.setColor( Color.DARK_GRAY );
        g.fillRect( 0, 0, getWidth(), getHeight() );
        MDContext ptrContext = new MDContext( (Graphics2D) g, getWidth(), getHeight(), m_dMinLon, m_dMaxLon, m_dMinLat,
                m_dMaxLat );
        for ( MDWorkflowElement ptrElement : getWorkflowElements() )
        {
            try
            {
                ptrElement.render( ptrContext );
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
        }
    }
}
