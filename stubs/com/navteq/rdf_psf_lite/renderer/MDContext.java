/*
 * Stand-in for the host's map render context (the renderer cannot be had): it projects WGS84
 * positions onto the map view's graphics for the rectangle that the map shows.
 */
package com.navteq.rdf_psf_lite.renderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

public class MDContext
{
    private Graphics2D m_ptrGraphics;

    private int m_iWidth;

    private int m_iHeight;

    private double m_dMinLon, m_dMaxLon, m_dMinLat, m_dMaxLat;

    public MDContext( Graphics2D ptrGraphics, int iWidth, int iHeight, double dMinLon, double dMaxLon, double dMinLat,
            double dMaxLat )
    {
        m_ptrGraphics = ptrGraphics;
        m_iWidth = iWidth;
        m_iHeight = iHeight;
        m_dMinLon = dMinLon;
        m_dMaxLon = dMaxLon;
        m_dMinLat = dMinLat;
        m_dMaxLat = dMaxLat;
    }

    /**
     * Draws a point at the given position with the given stroke.
     * 
     * @param iLevel not used by this stand-in
     * @param iMaxScale not used by this stand-in
     */
    public void renderPoint( double dLat, double dLon, int iLevel, Color ptrColor, Stroke ptrStroke, int iMaxScale )
    {
        int iX = (int) Math.round( (dLon - m_dMinLon) / (m_dMaxLon - m_dMinLon) * (m_iWidth - 1) );
        int iY = (int) Math.round( (m_dMaxLat - dLat) / (m_dMaxLat - m_dMinLat) * (m_iHeight - 1) );
        m_ptrGraphics.setColor( ptrColor );
        m_ptrGraphics.setStroke( ptrStroke );
        m_ptrGraphics.drawLine( iX, iY, iX, iY );
    }
}
