/*
 * Shows a short message in an undecorated, always-on-top dialog centred on a parent container.
 * Built with hideOnClick, it stays non-modal and read-only, and a click hides it; otherwise it is
 * modal with OK and Cancel buttons, and showMessageModal returns the edited text. Hiding always
 * goes through showMessage with blank text, which runs the change on the event thread.
 */
package com.velronia.wefmanager.client;

import com.velronia.commons.util.FileUtil2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

import unnamed.StringDecoder;

/**
 * Creates a floating window that shows a short message. It can hide itself after a given number of seconds
 * or when clicked, or be shown modally so the user can edit the text.
 * 
 */
public class TipWindow extends JDialog {
	private JPanel mainPanel = new JPanel();
	private JTextPane lblMessage = new JTextPane();
	private Container papa;
	
	public void showMessage(String text) {

		Runnable showMsgRunnable = new Runnable() {
			public void run() {
				// Null or blank text hides the window, so showMessage("") serves as the hide call
				// for the click handler and the auto-hide thread.
				if (text == null || text.trim().length() == 0 ) setVisible(false);
				else {
					lblMessage.setText(text);
					setVisible(true);
				}
			}
		};
		
		FileUtil2.centerOnParent(this, papa);
		
		// Swing components must be changed on the event dispatch thread, so calls from other
		// threads, such as the auto-hide thread, are queued rather than run directly.
		if (SwingUtilities.isEventDispatchThread()) showMsgRunnable.run();
		else SwingUtilities.invokeLater(showMsgRunnable);
	}
	
	private void addBottomPanel() {
		JPanel bottomPanel = new JPanel();
		
		JButton btnOK = new JButton(StringDecoder.decode(""));
		btnOK.setPreferredSize(new Dimension(75, 25));
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				modifiedText = lblMessage.getText();
				setVisible(false);
			}
		});

		JButton btnCancel = new JButton(StringDecoder.decode(""));
		btnCancel.setPreferredSize(new Dimension(75, 25));
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				modifiedText = null;
				setVisible(false);
			}
		});

		bottomPanel.add(btnOK);
		bottomPanel.add(btnCancel);
		mainPanel.add(bottomPanel, StringDecoder.decode(""));
	}
	
	/**
	 * OK sets this to the pane's text and Cancel sets it to null; it is read after the modal
	 * dialog closes.
	 */
	private String modifiedText = null;
	/**
	 * Shows the tip window to be edited, and returns the edited content
	 * @param text is the original text
	 * @return the edited content if user made edits. If user chooses to cancel, null is returned.
	 */
	public String showMessageModal(String text) {
		lblMessage.setText(text);
		FileUtil2.centerOnParent(this, papa);
		// In modal mode this call blocks until OK or Cancel hides the dialog, so the next line
		// sees the user's choice.
		setVisible(true);
		return modifiedText;
	}
	
	private void startThreadToAutoHide(final int seconds) {
		Runnable thisRunner = new Runnable() {
			public void run() {
				FileUtil2.sleep(seconds);
				showMessage("");
			}
		};
		
		Thread t = new Thread(thisRunner);
		t.start();
	}
	
	public TipWindow(Container papa, boolean hideOnClick, int secondsToHide) {
		super();
		
		setModal(false);
		setUndecorated(true);
		this.papa = papa;
		
		mainPanel.setPreferredSize(new Dimension(400,225));
		mainPanel.setBorder(new EtchedBorder(EtchedBorder.RAISED));
		mainPanel.setLayout(new BorderLayout());
		
		lblMessage.setContentType("");
		lblMessage.setText("");
		lblMessage.setBackground(new Color(255,255,231));
		
		JScrollPane sp = new JScrollPane(lblMessage);
		mainPanel.add(sp, StringDecoder.decode(""));
		
		// The countdown starts at construction, not when the message is first shown.
		if (secondsToHide > 0) startThreadToAutoHide(secondsToHide);
		
		if (hideOnClick) {
			lblMessage.setEditable(false);
			lblMessage.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					showMessage("");
				}			
			});
		} else {
			setModal(true);
			addBottomPanel();
		}
		getContentPane().add(mainPanel);
		
		// setAlwaysOnTop may throw on some platforms; the failure is printed and the window is
		// still built.
		try {
	        setAlwaysOnTop(true);
		} catch (Exception e) {
			System.out.println(StringDecoder.decode("")+e.getMessage());
		}
        pack();
	}
}
