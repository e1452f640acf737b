/*
 * About dialog for the performance viewer. The constructor builds the layout at once, and closing
 * it by OK or by the window's close control disposes of it. Nested panels hold an icon loaded as a
 * resource next to MainFrame, four text labels in a single column, and the OK button.
 */
package com.velronia.commons.util.logging.perfmon;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import unnamed.StringDecoder;

public class MainFrame_AboutBox extends JDialog implements ActionListener {
	public MainFrame_AboutBox(Frame _frame) {
		super(_frame);
		// Enabling window events lets processWindowEvent receive the closing event even though no
		// WindowListener is added.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			// Any exception while building, such as a missing icon resource, is printed, and the
			// dialog is kept as far as it was built.
			buildLayout();
		} catch (Exception _e) {
			_e.printStackTrace();
		}
	}

	void dismiss() {
		dispose();
	}

	@Override
	public void actionPerformed(ActionEvent _e) {
		// Only the OK button is registered with this listener, but the source is still checked
		// before dismissing.
		if (_e.getSource() == okButton) {
			dismiss();
		}
	}
	@Override
	protected void processWindowEvent(WindowEvent _e) {
		// The dialog is disposed on closing, before the superclass handles the same event.
		if (_e.getID() == WindowEvent.WINDOW_CLOSING) {
			dismiss();
		}
		// The superclass still receives every window event, including the closing one.
		super.processWindowEvent(_e);
	}

	// Variable declarations
	JPanel contentPanel = new JPanel();
	/**
	 * These panels and layouts are fields so that buildLayout can wire them after construction;
	 * none is replaced afterwards.
	 */
	JPanel bottomPanel = new JPanel();
	JPanel buttonPanel = new JPanel();
	JPanel logoPanel = new JPanel();
	JPanel textPanel = new JPanel();
	JButton okButton = new JButton();
	JLabel iconLabel = new JLabel();
	JLabel titleLabel = new JLabel();
	JLabel subtitleLabel = new JLabel();
	JLabel copyrightLabel = new JLabel();
	JLabel descriptionLabel = new JLabel();
	ImageIcon logoIcon = new ImageIcon();
	BorderLayout contentLayout = new BorderLayout();
	BorderLayout bottomLayout = new BorderLayout();
	FlowLayout buttonLayout = new FlowLayout();
	/**
	 * Set to four rows and one column in buildLayout, one row per text label.
	 */
	GridLayout textLayout = new GridLayout();
	String titleText = "Common Classes Framework";
	String subtitleText = "";
	String copyrightText = "Copyright (c) 2003";
	String descriptionText = "Common classes used in different projects";

	// Build dialog
	private void buildLayout() throws Exception {

		// The icon is resolved relative to MainFrame's package through getResource.
		logoIcon = new ImageIcon(
				MainFrame.class
						.getResource(StringDecoder.decode("")));
		iconLabel.setIcon(logoIcon);

		this.setTitle(StringDecoder.decode(""));
		contentPanel.setLayout(contentLayout);
		bottomPanel.setLayout(bottomLayout);
		buttonPanel.setLayout(buttonLayout);
		// The same FlowLayout instance lays out both the logo panel and the button panel.
		logoPanel.setLayout(buttonLayout);
		logoPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		textLayout.setRows(4);
		textLayout.setColumns(1);
		titleLabel.setText(titleText);
		subtitleLabel.setText(subtitleText);
		copyrightLabel.setText(copyrightText);
		descriptionLabel.setText(descriptionText);
		textPanel.setLayout(textLayout);
		// The 60-pixel left inset moves the text away from the logo beside it.
		textPanel.setBorder(BorderFactory.createEmptyBorder(10, 60, 10, 10));
		okButton.setText(StringDecoder.decode(""));
		// The dialog itself handles the click, which is checked in actionPerformed.
		okButton.addActionListener(this);

		logoPanel.add(iconLabel, null);
		bottomPanel.add(logoPanel, StringDecoder.decode(""));
		// The content panel is added before it is filled; Swing lets components be added to it
		// later.
		getContentPane().add(contentPanel, null);
		textPanel.add(titleLabel, null);
		textPanel.add(subtitleLabel, null);
		textPanel.add(copyrightLabel, null);
		textPanel.add(descriptionLabel, null);
		bottomPanel.add(textPanel, StringDecoder.decode(""));
		buttonPanel.add(okButton, null);
		contentPanel.add(buttonPanel, StringDecoder.decode(""));
		contentPanel.add(bottomPanel, StringDecoder.decode(""));

		// The dialog is left resizable, and no size or pack call is made here.
		this.setResizable(true);
	}
}
