/*
 * Fills the whole panel with a vertical gradient from color1 at the top to color2 at the bottom.
 * It is drawn after the normal background, so it covers that background. setColors replaces both
 * colors but does not call repaint, so the new colors show on the next repaint.
 */
package com.velronia.commons.gui.panel;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/**
 * GradientPanel is used to set the background pearance to a gradient
 */
public class GradientPanel extends JPanel {

	private Color color1 = new Color( 0xFEFFCD ) ;
	private Color color2 = new Color( 0xFFDCAF ) ; 
	
	/**
	 * Constructor
	 */
    public GradientPanel() {
        super();
    	}
	
    /**
     * 
     * @param color1
     * @param color2
     */
    public void setColors( Color color1 , Color color2 ) {
    	this.color1 = color1 ;
    	this.color2 = color2 ;
    	}

    
    @Override
    protected void paintComponent( Graphics g ) {
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
     
        int w = getWidth();
        int h = getHeight();
     
        // Paint the background
        GradientPaint gp = new GradientPaint( 0, 0 , color1 , 0 , h , color2 ) ;
        g2d.setPaint( gp ) ;
        g2d.fillRect( 0 , 0 , w , h) ;
        }
	
    } // End of GradientPanel
