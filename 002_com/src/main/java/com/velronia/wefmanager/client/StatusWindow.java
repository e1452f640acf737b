/*
 * Undecorated, non-modal, always-on-top bar that shows a one-line bold status message near its
 * parent container. showMessage with a null or blank message hides the bar instead. Visibility
 * changes run on the Swing event thread, directly when the caller is already on it and queued
 * otherwise.
 */
package com.velronia.wefmanager.client;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FileUtil2;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

import unnamed.StringDecoder;

public class StatusWindow extends JDialog{
	private JLabel lblMessage = new JLabel();
	private Container papa;
	private JPanel mainPanel = new JPanel();

	public void showMessage(final String message){
		
		Runnable run = new Runnable(){
			public void run(){
				if  ( message == null || message.trim().length() == 0 ) {
					setVisible(false);
				}else{
					lblMessage.setText(message);
					setVisible(true);
				}
			}
		};
		
		// Centering happens on the calling thread before the visibility update runs.
		FileUtils.centerOn(this, this.papa);

		if ( SwingUtilities.isEventDispatchThread() ){
			run.run();
		}else{
			SwingUtilities.invokeLater( run ); 
		}
	}
	
	public StatusWindow(final Container papa) {
		super();
		setModal(false);
		setUndecorated(true);
		this.papa = papa;
		getContentPane().add(mainPanel);
		// Bar size is fixed at 450x30 inside a lowered etched border.
		mainPanel.setPreferredSize(new Dimension ( 450,30 ) );
		mainPanel.setBorder( new EtchedBorder(EtchedBorder.LOWERED) );
		
		lblMessage.setText(StringDecoder.decode(""));
		Font f = this.lblMessage.getFont();
		this.lblMessage.setFont(new Font ( f.getName(), Font.BOLD, f.getSize() ) );
		mainPanel.add(lblMessage);
		
		// If setting always-on-top fails, the error is only logged, and the window is still packed
		// and usable.
		try{ 
			setAlwaysOnTop(true);
		}catch (Exception e){
			System.out.println( StringDecoder.decode("") + e.getMessage());
		}
		pack();
	}
}
