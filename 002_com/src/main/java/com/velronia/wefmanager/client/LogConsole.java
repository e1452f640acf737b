/*
 * Builds one application log window around a read-only, word-wrapping text area, reached through
 * getInstance, which creates it on first use and returns the same frame after that. Text arrives
 * through addLog or, when a system property checked in the constructor has the expected value,
 * through System.out and System.err, which are redirected into the same text area. Closing the
 * window only hides it, so showMe can bring it back with its log kept.
 */
package com.velronia.wefmanager.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import unnamed.StringDecoder;

	@SuppressWarnings("serial")
	public class LogConsole extends JFrame  {

		JTextArea logHolder;
		private static LogConsole singleton = null;
		
		public void addLog(String msg) {
			logHolder.append(msg);
		}
		
		public void showMe() {
			setVisible(true);
		}

		/**
		 * Constructor - Builds the console window
		 */
		public LogConsole() {

			////////////////////////////////////////////
			// Create the GUI
			////////////////////////////////////////////
			setTitle(StringDecoder.decode(""));
			setSize(900, 450);
			setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

			logHolder = new JTextArea(10, 30);
			logHolder.setLineWrap(true);
			logHolder.setWrapStyleWord(true);
			logHolder.setEditable(false);
			logHolder.setBackground(new Color(255,255,240));
			JScrollPane scroller = new JScrollPane( logHolder );
			
    		// Add the console
    		JPanel panel = new JPanel();
    		panel.setLayout( new BorderLayout());
    		panel.add( scroller, StringDecoder.decode(""));
    		add( panel );    		
    		
    		setLocationRelativeTo(null);        
    		
			// Redirect the sys.out and sys.err to the UI
			if( System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals( StringDecoder.decode(""))) {
				// Each byte written is turned into one char and appended, then the caret moves to
				// the end so the view scrolls to the newest text.
				PrintStream printStream = new PrintStream(new OutputStream() {
					JTextArea textArea = logHolder;
					public void write(int b) throws IOException {
						textArea.append(String.valueOf((char) b));
						textArea.setCaretPosition( textArea.getDocument().getLength());
					}
				});	
				// Both streams are replaced for the whole JVM, so later prints from any class land
				// in this window.
				System.setOut( printStream );
				System.setErr( printStream );  			
			} else {
				logHolder.append(StringDecoder.decode(""));
			}
				
			// Set the icon for the console 
			java.net.URL url = getClass().getResource(StringDecoder.decode(""));
			// The second resource is tried only when the first is missing; if neither exists, the
			// frame keeps its default icon.
			if (url == null) {
				url = getClass().getResource(StringDecoder.decode(""));
			}
			if (url != null) {
				setIconImage((new ImageIcon(url)).getImage());	
			}			    		
		}	
		
		/**
		 * @return Application console
		 */
		public static LogConsole getInstance() {
			// The instance is built on the first call and reused by every later call.
			if (singleton == null) {
				singleton = new LogConsole();
			}
			return singleton;
		}
	}
