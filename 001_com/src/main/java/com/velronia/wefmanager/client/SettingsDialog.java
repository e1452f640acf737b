/*
 * Collects backup settings in a modal dialog and turns them into a BackupSettings object. The
 * constructor sizes the window, then buildLayout puts an icon panel, an absolutely positioned form
 * and an OK/Cancel button row into contentPanel. Callers may prefill the comment through
 * setComment and then call showDialog, which blocks until the dialog is hidden. Only the OK
 * handler sets confirmed, so showDialog returns a filled object after OK and null after Cancel or
 * closing the window.
 */
package com.velronia.wefmanager.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

import unnamed.StringDecoder;

public class SettingsDialog extends JDialog {

	/**
	 * Set true only by the OK button; showDialog reads it once the modal dialog is hidden to
	 * decide between returning settings and returning null.
	 */
	protected boolean confirmed;
	private JTextField nameField;
	private JTextField sourceField;
	private JPasswordField passwordField;
	private JTextField commentField;
	private JButton okButton;
	private JComboBox<String> typeCombo;
	private JComboBox<RetentionOption> retentionCombo;
	private JCheckBox checkBox;
	private static final int WIDTH = 500;
	private static final int HEIGHT = 400;
	private JTextField destinationField;

	/**
	 * Inner spacing used inside the titled border that createGroupPanel builds for TITLED_STYLE.
	 */
	private EmptyBorder padding = new EmptyBorder(5, 5, 5, 5);
	private Border framedBorder = new CompoundBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED),
			new EmptyBorder(5, 5, 5, 5));
	/**
	 * Style codes for createGroupPanel: PLAIN_STYLE gives a lowered bevel frame, TITLED_STYLE a
	 * titled border, and any other value leaves the panel without a border.
	 */
	private static final int PLAIN_STYLE = 1;
	private static final int TITLED_STYLE = 2;
	private JPanel contentPanel = new JPanel();
	private Component relativeTo;
	private boolean editMode;
	private JTextArea notesArea;

	/**
	 * Both buttons only hide the dialog, which ends the blocking setVisible(true) call in
	 * showDialog; the fixed 85x27 preferred size gives them equal widths.
	 */
	private JPanel createButtonPanel() {
		JPanel buttonPanel = new JPanel();
		okButton = new JButton(StringDecoder.decode(""));
		okButton.setIcon(IconCache.getInstance().getIcon(StringDecoder.decode("")));
		okButton.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				// Must be set before hiding, because hiding is what lets showDialog continue and
				// read this flag.
				confirmed = true;
				setVisible(false);
			}});
		JButton cancelButton = new JButton(StringDecoder.decode(""));
		cancelButton.setIcon(IconCache.getInstance().getIcon(StringDecoder.decode("")));
		cancelButton.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				// Leaves confirmed false, so showDialog returns null.
				setVisible(false);
			}});
		cancelButton.setPreferredSize(new Dimension(85, 27));
		okButton.setPreferredSize(new Dimension(85, 27));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		return buttonPanel;
	}

	public SettingsDialog(Window win, Component relativeTo, boolean editMode) {
		super(win);
		confirmed = false;
		this.editMode = editMode;
		// Modality makes setVisible(true) in showDialog block until one of the buttons hides the
		// dialog.
		setModal(true);
		this.relativeTo = relativeTo;
		contentPanel.setLayout(new BorderLayout());
		getContentPane().add(contentPanel);
		contentPanel.setPreferredSize(new Dimension(WIDTH, HEIGHT));
		this.setTitle(StringDecoder.decode(""));
		// Packs from the 500x400 preferred size set on contentPanel just above; the form is built
		// afterwards, so the window size comes from these constants rather than from the form's
		// contents.
		pack();
		setLocationRelativeTo(this.relativeTo);
		// Closing the window skips both button handlers, so confirmed stays false and showDialog
		// returns null.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		buildLayout();
	}

	private void buildLayout() {
		JPanel formPanel = createFormPanel();

		JPanel buttonPanel = createButtonPanel();
		// The three panels go into contentPanel's BorderLayout under decoded constraint strings
		// that pick their regions.
		contentPanel.add(createIconPanel(), StringDecoder.decode(""));
		contentPanel.add(formPanel, StringDecoder.decode(""));
		contentPanel.add(buttonPanel, StringDecoder.decode(""));
	}

	private JPanel createIconPanel() {
		JPanel iconPanel = new JPanel();
		JLabel iconLabel;
		// editMode picks between two label texts and icons; nothing else in the dialog depends on
		// it.
		if(editMode) {
			iconLabel = new JLabel(StringDecoder.decode(""));
			iconLabel.setIcon(IconCache.getInstance().getIcon(StringDecoder.decode("")));
		} else {
			iconLabel = new JLabel(StringDecoder.decode(""));
			iconLabel.setIcon(IconCache.getInstance().getIcon(StringDecoder.decode("")));
		}
		iconPanel.add(iconLabel);
		return iconPanel;
	}

	private JPanel createGroupPanel(int style, String title) {
		JPanel groupPanel = new JPanel();
		groupPanel.setLayout(new BoxLayout(groupPanel, BoxLayout.X_AXIS));
		groupPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		groupPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		if (style == PLAIN_STYLE)
			groupPanel.setBorder(framedBorder);
		else if (style == TITLED_STYLE)
			groupPanel.setBorder(new CompoundBorder(new TitledBorder(null, title, TitledBorder.LEFT, TitledBorder.TOP), padding));
		return groupPanel;
	}

	/**
	 * Builds every input field and stores it in the instance fields that showDialog reads, so it
	 * must run before showDialog; the constructor calls it through buildLayout.
	 */
	private JPanel createFormPanel() {
		JPanel formPanel;
		formPanel = createGroupPanel(TITLED_STYLE, "");
		// Replaces the BoxLayout set by createGroupPanel, so each child is placed only by its
		// setBounds call below while the titled border stays.
		formPanel.setLayout(null);

		JLabel nameLabel = new JLabel(StringDecoder.decode(""));
		JLabel typeLabel = new JLabel(StringDecoder.decode(""));
		JLabel retentionLabel = new JLabel(StringDecoder.decode(""));
		JLabel compressLabel = new JLabel(StringDecoder.decode(""));
		JLabel destLabel = new JLabel(StringDecoder.decode(""));
		JLabel sourceLabel = new JLabel(StringDecoder.decode(""));
		JLabel passLabel = new JLabel(StringDecoder.decode(""));
		JLabel commentLabel = new JLabel(StringDecoder.decode(""));
		JLabel notslLabel = new JLabel(StringDecoder.decode(""));

		// typeCombo has exactly two entries; showDialog maps index 0 to setFirstType(true) and the
		// other entry to false.
		String[] backupTypeComboValues = new String[] {StringDecoder.decode(""), StringDecoder.decode("")};
		typeCombo = new JComboBox<>(backupTypeComboValues);
		retentionCombo = new JComboBox<>();

		nameField = new JTextField();
		destinationField = new JTextField();

		sourceField = new JTextField();
		passwordField = new JPasswordField();
		commentField = new JTextField();
		notesArea = new JTextArea();
		checkBox = new JCheckBox(StringDecoder.decode(""));
		retentionCombo.addItem(new RetentionOption(StringDecoder.decode(""), 1));
		retentionCombo.addItem(new RetentionOption(StringDecoder.decode(""), 2));
		retentionCombo.addItem(new RetentionOption(StringDecoder.decode(""), 3));
		retentionCombo.addItem(new RetentionOption(StringDecoder.decode(""), 4));
		retentionCombo.addItem(new RetentionOption(StringDecoder.decode(""), 5));
		retentionCombo.addItem(new RetentionOption(StringDecoder.decode(""), 6));
		retentionCombo.addItem(new RetentionOption(StringDecoder.decode(""), 7));
		retentionCombo.addItem(new RetentionOption(StringDecoder.decode(""), 14));
		retentionCombo.addItem(new RetentionOption(StringDecoder.decode(""), 30));
		retentionCombo.addItem(new RetentionOption(StringDecoder.decode(""), 60));
		retentionCombo.addItem(new RetentionOption(StringDecoder.decode(""), 180));
		retentionCombo.addItem(new RetentionOption(StringDecoder.decode(""), 365));
		// The -1 entry is passed unchanged to setRetentionDays like the other day counts.
		retentionCombo.addItem(new RetentionOption(StringDecoder.decode(""), -1));
		// Index 6 is the seventh entry added, so the default retention is the 7-day option.
		retentionCombo.setSelectedIndex(6);
		int x1, x2, y, h, labelWidth, fieldWidth, intercellSpacing;
		x1 = 10;
		labelWidth = 130;
		// Fields start at x2 = 10 + 130 + 10 = 150, leaving a 10-pixel gap after each 130-pixel
		// label.
		x2 = x1 + labelWidth + 10;
		y = 10;
		h = 23;
		// Each row is 25 pixels below the last with 23-pixel-high controls, giving rows at y = 10,
		// 35, 60, 85, 110, 135, 160, 185 and 210.
		intercellSpacing = 25;
		fieldWidth = 150;

		typeLabel.setBounds(x1, y, labelWidth, h);
		typeCombo.setBounds(x2, y, fieldWidth, h);
		y += intercellSpacing;
		retentionLabel.setBounds(x1, y, labelWidth, h);
		retentionCombo.setBounds(x2, y, fieldWidth, h);
		y += intercellSpacing;
		compressLabel.setBounds(x1, y, labelWidth, h);
		checkBox.setBounds(x2, y, fieldWidth, h);
		y += intercellSpacing;
		nameLabel.setBounds(x1, y, labelWidth, h);
		nameField.setBounds(x2, y, fieldWidth, h);
		y += intercellSpacing;
		destLabel.setBounds(x1, y, labelWidth, h);
		// Path-like fields are 130 pixels wider than the rest: 280 pixels, ending at x = 430.
		destinationField.setBounds(x2, y, fieldWidth + 130, h);
		y += intercellSpacing;
		sourceLabel.setBounds(x1, y, labelWidth, h);
		sourceField.setBounds(x2, y, fieldWidth + 130, h);
		y += intercellSpacing;
		passLabel.setBounds(x1, y, labelWidth, h);
		passwordField.setBounds(x2, y, fieldWidth, h);
		y += intercellSpacing;
		commentLabel.setBounds(x1, y, labelWidth, h);
		commentField.setBounds(x2, y, fieldWidth + 130, h);

		y += intercellSpacing;
		notslLabel.setBounds(x1, y, labelWidth, h);
		notesArea.setFont(notslLabel.getFont());
		JScrollPane notesScroll = new JScrollPane(notesArea);
		// The notes area is three rows high (23 + 52 = 75), spanning y = 210 to 285 inside a form
		// 330 pixels tall.
		notesScroll.setBounds(x2, y, fieldWidth + 130, h + 52);

		formPanel.add(typeLabel);
		formPanel.add(typeCombo);
		formPanel.add(retentionLabel);
		formPanel.add(retentionCombo);
		formPanel.add(compressLabel);
		formPanel.add(checkBox);
		formPanel.add(nameLabel);
		formPanel.add(nameField);
		formPanel.add(destLabel);
		formPanel.add(destinationField);
		formPanel.add(sourceLabel);
		formPanel.add(sourceField);
		formPanel.add(passLabel);
		formPanel.add(passwordField);
		formPanel.add(commentLabel);
		formPanel.add(commentField);
		formPanel.add(notslLabel);
		formPanel.add(notesScroll);
		// Compression starts out ticked for every new dialog.
		this.checkBox.setSelected(true);
		// The bounds are 480x330, the content size minus margins.
		formPanel.setBounds(10, 10, WIDTH - 20, HEIGHT - 70);
		return formPanel;
	}

	// Shows the modal dialog; returns null when it was cancelled.
	public BackupSettings showDialog() {
		// Blocks here until the OK or Cancel button hides the dialog or the window is closed.
		setVisible(true);

		if (confirmed) {
			BackupSettings fa = new BackupSettings();

			fa.setSource(sourceField.getText());
			fa.setNotes(notesArea.getText());
			fa.setDestination(destinationField.getText());
			fa.setName(nameField.getText());
			// The cast holds because retentionCombo only ever holds RetentionOption items, and one
			// is always selected since the constructor selects index 6.
			fa.setRetentionDays(((RetentionOption) retentionCombo.getSelectedItem()).days);
			fa.setFirstType(typeCombo.getSelectedIndex() == 0);
			fa.setComment(commentField.getText());
			fa.setCompress(checkBox.isSelected());

			// The char[] from the password field is copied into a String for BackupSettings.
			fa.setPassword(new String(passwordField.getPassword()));
			return fa;
		}

		return null;
	}

	/**
	 * To appear in the dialog this must be called before showDialog, which blocks while the dialog
	 * is open; the field exists from the constructor onward.
	 */
	public void setComment(String comment) {
		this.commentField.setText(comment);
	}

}
