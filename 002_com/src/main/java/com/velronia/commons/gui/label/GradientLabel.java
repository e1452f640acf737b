/*
 * Paints a label whose background is a diagonal gradient from leftColor to rightColor over its
 * visible area, then a solid leftColor strip along the bottom edge, and only then lets JLabel draw
 * the white text on top. The colors can be set or swapped at any time; paint reads them on each
 * call, so a change shows on the next repaint.
 */
package com.velronia.commons.gui.label;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;

import javax.swing.JLabel;

public class GradientLabel extends JLabel {
	Color leftColor = new Color( 0 , 0 , 128) ;
	/**
	 * Taken from the background once at construction, so a later setBackground does not change it.
	 */
	Color rightColor = getBackground() ;
	
	@Override
	public void paint( Graphics g ) {
		Graphics2D g2d = (Graphics2D)g ;
		Rectangle r = getVisibleRect() ;
		Paint p = g2d.getPaint() ;
		g2d.setPaint( new GradientPaint( r.x , r.y, leftColor, (int)r.getWidth(), (int)r.getHeight(), rightColor ) ) ;
		g2d.fill( r ) ;
		// Restoring the saved paint keeps the gradient from carrying over into later drawing with
		// this Graphics.
		g2d.setPaint( p ) ;
		
		// paint one more bar
		Rectangle r1 = new Rectangle( r.x , (int)r.getHeight()  - 2 , (int)r.getWidth() , (int)r.getHeight() ) ;
		g.setColor( leftColor ) ;
		g2d.fill( r1 ) ;
		
		super.paint( g ) ;
	}

	/**
	 * Constructor
	 */
	  public GradientLabel() {
		  setForeground( Color.WHITE ) ;
		  setVerticalTextPosition( TOP ) ;
	  	}


	  public void setLeftColor( Color c ) {
		  leftColor = c ;
	  	}


	  public void setRightColor( Color c ) {
		  rightColor = c ;
	  	}


	  public void swapColors() {
		  Color t = leftColor ;
		  leftColor = rightColor ;
		  rightColor = t ;
	  	}
	
}
