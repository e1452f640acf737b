/*
 * Builds a one-line status bar with a bold main label on the left and a nested panel holding two
 * more labels, one of them with an etched border, all placed by BorderLayout constraints. Each
 * text setter updates one label, and setText is the same as setMessage. Only setMessageOnRHS moves
 * its update onto the event dispatch thread when called from another thread; the other setters
 * change their label on the calling thread.
 */
package com.velronia.commons.gui.panel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

import unnamed.StringDecoder;

public class PanelledStatusBar extends JPanel {
    private BorderLayout borderLayout1 = new BorderLayout();
    private JLabel lblRightTwo;
    private JPanel jPanel1;
    private BorderLayout borderLayout2;
    private JLabel lblRightOne;
    private JLabel lblMainOnLeft;

    /**
     * Constructor
     */
    public PanelledStatusBar() {
        lblMainOnLeft = new JLabel();
        lblRightTwo = new JLabel();
        jPanel1 = new JPanel();
        borderLayout2 = new BorderLayout();
        lblRightOne = new JLabel();

        
        setPreferredSize( new Dimension( 10 , 20 ) ) ;
        // Any exception from jbInit is printed and swallowed, so construction still finishes but
        // the bar may be only partly laid out.
        try {
            jbInit();
        	}
        catch (Exception e) {
            e.printStackTrace();
        	}
        
        }

    
    private void jbInit() throws Exception {
        lblMainOnLeft.setText(StringDecoder.decode(""));
        // Style 1 is Font.BOLD, at 10 points.
        lblMainOnLeft.setFont(new Font(StringDecoder.decode(""), 1, 10));
        setLayout( borderLayout1 ) ;
        lblRightTwo.setPreferredSize( new Dimension( 70, 10 ) ) ;
        jPanel1.setLayout( borderLayout2 ) ;
        // The nested panel asks for 180 by 14 to hold both right-hand labels, of which lblRightTwo
        // asks for 70 pixels of width.
        jPanel1.setPreferredSize( new Dimension( 180, 14 ) ) ;
        lblRightOne.setFont( new Font( StringDecoder.decode(""), 1, 10 ) ) ;
        lblRightOne.setText( StringDecoder.decode("") ) ;
        
        add( lblMainOnLeft, StringDecoder.decode("") ) ;
        add( jPanel1, StringDecoder.decode("") ) ;
        jPanel1.add( lblRightTwo, StringDecoder.decode("") ) ;
        jPanel1.add( lblRightOne, StringDecoder.decode("") ) ;
        lblRightOne.setBorder( new EtchedBorder() ) ;
        }

    public void setText( String s ) {
        setMessage( s ) ;
    	}
    

    public void setMessage( String s ) {
        lblMainOnLeft.setText( s ) ;
    	}
    
    
    /**
     * s is final so the anonymous Runnable can capture it. On the event dispatch thread the update
     * runs at once; otherwise invokeLater queues it, so this method can be called from any thread.
     */
    public void setMessageOnRHS( final String s ) {
    	
    	Runnable runnable = new Runnable() {
			@Override
			public void run() {
		        lblRightOne.setText( s ) ;
				}
    		} ;
    		
		if( SwingUtilities.isEventDispatchThread() ) 
			runnable.run() ;
		else
			SwingUtilities.invokeLater( runnable ) ;
		
		} // End of setMessageOnRHS

    
    public void setMessageOnRightMost( String s ) {
        lblRightTwo.setText( s ) ;
    	}
    
    } // End of PanelledStatusBar
