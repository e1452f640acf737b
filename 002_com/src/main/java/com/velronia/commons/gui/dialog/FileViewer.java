/*
 * Dialog that shows text in a scrolling text area with one close button below. The close button
 * only hides the dialog, so the same instance can get new text through setDataText and be shown
 * again. The layout is packed and centred on the owner frame when the dialog is constructed.
 */
package com.velronia.commons.gui.dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import unnamed.StringDecoder;

public class FileViewer extends JDialog
{
	private JPanel mainPanel = new JPanel();
	private JTextArea txtMain = new JTextArea();
	private JButton btnClose = new JButton(StringDecoder.decode(""));
	
	public void setDataText(String text) { txtMain.setText(text); }
	public void setCloseButtonTitle(String closeTitle) { btnClose.setText(closeTitle); }
	
    public FileViewer(Frame frame, String title, boolean modal) {
        super(frame, title, modal);

        mainPanel.setLayout(new BorderLayout());  

	        JScrollPane js = new JScrollPane(txtMain);
	        JPanel bp = new JPanel();
	        bp.setPreferredSize(new Dimension(10, 30));
	        js.setPreferredSize(new Dimension(400, 300));
	        btnClose.addActionListener(new ActionListener() {
	
				@Override public void actionPerformed(ActionEvent e) { 
					// setVisible(false) keeps the dialog and its contents alive rather than
					// disposing them.
					FileViewer.this.setVisible(false); 
				} });
	        
	        mainPanel.add(js, StringDecoder.decode(""));
	        mainPanel.add(bp, StringDecoder.decode(""));
	        bp.add(btnClose);
	        this.add(mainPanel);
	        // pack must run after all components are added, so the preferred sizes set above
	        // determine the dialog size before it is centred.
	        this.pack();
	        this.setLocationRelativeTo(frame);
	 }
}
