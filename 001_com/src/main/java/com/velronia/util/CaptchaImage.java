package com.velronia.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * Generates CAPTCHA images on the fly and returns it.
 */
public class CaptchaImage{

	/** Text that will be shown b/w image */
	private String text ;

	/**
	 * Sets the text
	 * @param text
	 */
	public void setText( String text){
		this.text = text;
	}

	/**
	 * Pick a font from collection of available fonts randomly
	 * @return Font 
	 */
	public Font pickFont(){
		Vector<Font> v = new Vector<Font>(10);
		v.add(  new Font(StringDecoder.decode(""), 1, 20));
		v.add(  new Font(StringDecoder.decode(""), 1, 16));
		v.add(  new Font(StringDecoder.decode(""), 1, 16));
		v.add(  new Font(StringDecoder.decode(""), 1, 16));
		v.add(  new Font(StringDecoder.decode(""), 3, 18));
		v.add(  new Font(StringDecoder.decode(""), 1, 20));
		v.add(  new Font(StringDecoder.decode(""), 2, 16));
		v.add(  new Font(StringDecoder.decode(""), 1, 18));
		v.add(  new Font(StringDecoder.decode(""), 3, 18));
		v.add(  new Font(StringDecoder.decode(""), 2, 20));
		return (Font)v.get( (int)Math.round((Math.random() * (double)(v.size()-1))));
	}

	/**
	 * Writes the string at the specified coordinates on the graphics object at specified angle  
	 * @param text Text that will be drawn at specified coordinates
	 * @param gr	Graphics object
	 * @param x Starting x location for the drawing
	 * @param y	Starting y location for the drawing
	 * @param angle Angle at which the text needs to be drawn
	 */
	private void drawRotated(String text, Graphics2D gr, float x, float y, double angle) {  
		AffineTransform origXform = gr.getTransform();  
		//center of rotation is the starting point of the text  
		gr.transform(AffineTransform.getRotateInstance(angle, x, y));  
		gr.drawString(text,x,y);  
		gr.setTransform(origXform);  
	}

	/**
	 * Returns random digit from 0 to 9 
	 * @return
	 */
	public String randomDigit(){
		return String.valueOf(Math.round( Math.random()*9d));
	}
	
	/**
	 * Creates and returns an image with random digits (0 to 9)
	 * @return Image
	 */
	public BufferedImage createImage(){
		BufferedImage theImage = new BufferedImage( 100, 30, BufferedImage.TYPE_INT_RGB);
		StringBuffer sb = new StringBuffer( 10);
		Graphics2D g = theImage.createGraphics();
		
		g.setColor( Color.white);
		g.fillRect( 0, 0, 100, 30);		
		g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		for (int i=1; i< 5; i++){
			drawNoise( g);
		}
		int x =0, y=20, pos=0, len =0; 
		String ch ="";
		for (int i=1;i<=5;i++){
			ch = randomDigit();
			g.setColor( Color.black);
			g.setFont( pickFont());
			len = g.getFontMetrics().stringWidth(ch);
			pos = (int)Math.round( Math.random() *(double)1);
			if ( pos ==1){
				drawRotated( ch, g,  x + 10  -len/2, y, Math.toRadians( -randomAngle()));
			}else {
				g.drawString(ch, x, y);
			}
			sb.append( ch);
			x += 20;
		}
		this.text = sb.toString();
		return theImage;
	}

	/**
	 * Draws noise (to make it less readable) on the image
	 * @param g
	 */
	public void drawNoise( Graphics2D g){
		int howMany = 10;  
		int[] x = new int[ howMany];
		int[] y = new int[ howMany];
		for( int i=0; i< x.length; i++){
			x[ i] = (int)Math.round( Math.random()*100d);
			y[ i] = (int)Math.round( Math.random()*30d);
		}
		g.setStroke(new BasicStroke(1));
		g.setColor(Color.lightGray);  
		g.drawPolyline(x, y, howMany);
	}

	/**
	 * Return a angle in degrees between 0 and 30 
	 * @return Random angle between 0 and 30 
	 */
	public int randomAngle(){
		return (int)Math.abs( Math.round( Math.random()*30D));
	}

	/**
	 * Returns the text that was drawn on the image
	 * @return
	 */
	public String getText(){
		return text;
	}
}
