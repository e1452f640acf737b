/*
 * A modal Swing dialog that shows a transfer's state in a path field, a column of statistic
 * labels, a checkbox and a progress bar, and passes the user's choice to a StatusListener. The
 * constructor fixes the content size and calls buildLayout last, so every label exists before it
 * is placed. showModal fills the count and checkbox, starts a countdown thread that calls confirm
 * after about five seconds unless the dialog has been confirmed or hidden, and then blocks in
 * setVisible. startUpdates runs a second thread that every 500 ms hands the shared TransferStats
 * to updateStatusSafely, which moves the work onto the event dispatch thread. The aborted and
 * stopped flags are shared between these threads and the button handlers.
 */
package com.velronia.wefmanager.client;

import com.velronia.util.FileUtils;
import com.velronia.logging.Logger2;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

import unnamed.StringDecoder;

public class ProgressDialog extends JDialog {

	private static final String EMPTY_HINT = "";

	private static final String EMPTY_LABEL = "";

	private static final String EMPTY_TOOLTIP = "";

	private static final String EMPTY_TEXT = "";

	private static final int MODE_PLAIN = 1;

	private static final int MODE_TITLED = 2;

	private static final int PREFERRED_WIDTH = 450;

	private static final int PREFERRED_HEIGHT = 360;

	private JLabel countLabel;

	private JLabel detailLabel;

	private JLabel bytesLabel;

	private JLabel filesLabel;

	private JLabel sizeLabel;

	private JLabel timeLabel;

	private EmptyBorder emptyBorder;

	private JLabel statusIcon;

	private Border border;

	private JPanel contentPanel;

	private JLabel messageLabel;

	private JCheckBox checkBox;

	private JTextField pathField;

	private JProgressBar progressBar;

	private Component parentComponent;

	/**
	 * Chooses the title, the confirm text, whether the path can be edited and the chooser shown,
	 * and whether a countdown runs at all.
	 */
	private boolean saveMode;

	private JButton confirmButton = new JButton("");
	private JButton cancelButton = new JButton(StringDecoder.decode(""));

	private StatusListener listener;

	/**
	 * True until confirm runs. The countdown confirms by itself only while this is still true and
	 * the dialog is visible, and cancel sets it back to true.
	 */
	private boolean aborted;

	/**
	 * Set by requestStop and read by the update thread from startUpdates, which ends on its next
	 * pass once this is true.
	 */
	boolean stopped = false;

	public ProgressDialog(Window owner, Component parent, StatusListener listener, boolean saveMode, String password) {
		super(owner);

		setModal(true);
		this.parentComponent = parent;
		this.saveMode = saveMode;
		this.listener = listener;

		emptyBorder = new EmptyBorder(5, 5, 5, 5);
		border = new CompoundBorder(new SoftBevelBorder(BevelBorder.LOWERED), new EmptyBorder(5, 5, 5, 5));
		progressBar = new JProgressBar();
		sizeLabel = new JLabel(StringDecoder.decode(""));
		filesLabel = new JLabel(StringDecoder.decode(""));
		timeLabel = new JLabel(StringDecoder.decode(""));
		countLabel = new JLabel("");
		bytesLabel = new JLabel(StringDecoder.decode(""));
		detailLabel = new JLabel(StringDecoder.decode(""));
		checkBox = new JCheckBox(StringDecoder.decode(""));
		messageLabel = new JLabel(StringDecoder.decode(""));
		// Starts true so that the countdown treats the dialog as not yet confirmed.
		aborted = true;
		getContentPane().add(contentPanel = new JPanel());
		contentPanel.setLayout(new BorderLayout());
		// pack runs before buildLayout adds any children, so the dialog is sized from this fixed
		// 450x360 preferred size, and setLocationRelativeTo centres that packed size.
		contentPanel.setPreferredSize(new Dimension(PREFERRED_WIDTH, PREFERRED_HEIGHT));
		if (saveMode) {
			setTitle(StringDecoder.decode(""));
		} else {
			setTitle(StringDecoder.decode(""));
		}
		pack();

		setLocationRelativeTo(parentComponent);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		buildLayout();
	}

	/**
	 * Takes the icon from IconCache. If the icon is missing or the lookup throws, it logs at level
	 * 30000 and the button keeps no icon, so a missing image never stops the dialog being built.
	 */
	private void setButtonIcon(AbstractButton button, String iconName) {
		try {
			ImageIcon icon = IconCache.getInstance().getIcon(iconName);
			if (icon == null) {
				Logger2.log(30000, this, StringDecoder.decode("") + iconName + StringDecoder.decode(""));
			} else {
				button.setIcon(icon);
			}
		} catch (Exception e) {
			Logger2.log(30000, this, StringDecoder.decode("") + iconName + StringDecoder.decode("") + e.getMessage());
		}
	}

	/**
	 * Runs at once on the event dispatch thread and queues with invokeLater from any other thread,
	 * so the countdown thread can change the label.
	 */
	private void setMessageSafely(String text) {
		Runnable runnable = new Runnable() {
			public void run() {
				messageLabel.setText(text);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}

	/**
	 * The same hand-off as setMessageSafely, used by the update thread so that updateProgress
	 * always touches components on the event dispatch thread.
	 */
	public void updateStatusSafely(final TransferStats stats) {
		Runnable runnable = new Runnable() {
			public void run() {
				updateProgress(stats);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}

	/**
	 * MODE_PLAIN reuses the one shared border instance, and MODE_TITLED wraps a new titled border
	 * around 5-pixel padding. Any other type leaves the panel with no border.
	 */
	private JPanel createPanel(int type, String title) {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setAlignmentY(Component.TOP_ALIGNMENT);
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);

		switch (type) {
		case MODE_PLAIN:
			panel.setBorder(border);
			break;
		case MODE_TITLED:
			panel.setBorder(new CompoundBorder(new TitledBorder(null, title, TitledBorder.LEFT, TitledBorder.TOP), emptyBorder));
			break;
		}
		return panel;
	}

	/**
	 * Stop all updates.
	 */
	public void requestStop() {
		stopped = true;
	}

	/**
	 * pathField is created in buildLayout, which the constructor calls, so this works on any
	 * constructed dialog.
	 */
	public void setPath(String path) {
		this.pathField.setText(path);
	}

	/**
	 * Allows user to choose a file.
	 */
	private void chooseFile() {
		// Opens the chooser at the stored directory. On cancel the result is null and nothing
		// changes. A chosen file is saved to SettingsStore, so the next chooser and the next
		// dialog's path field start there.
		File selectedFile = FileUtils.chooseFile(parentComponent, SettingsStore.getInstance().getDir().getAbsolutePath(), EMPTY_TEXT, true, 2);
		if (selectedFile != null) {
			SettingsStore.getInstance().setDir(selectedFile);
			pathField.setText(selectedFile.getAbsolutePath());
		}
	}

	/**
	 * Creates the dialog.
	 */
	private void buildLayout() {
		JPanel tempPanel1 = new JPanel();
		JPanel actionPanel = new JPanel();

		// A null layout means the inner panel is placed only by its setBounds.
		tempPanel1.setLayout(null);

		{
			JPanel tempPanel4 = new JPanel();

			tempPanel4.setLayout(new BorderLayout());
			tempPanel4.add(messageLabel, StringDecoder.decode(""));
			tempPanel4.add(actionPanel, StringDecoder.decode(""));

			contentPanel.add(tempPanel1, StringDecoder.decode(""));
			contentPanel.add(tempPanel4, StringDecoder.decode(""));

			JPanel tempPanel5 = createPanel(MODE_TITLED, "");
			// Insets the titled panel 10 pixels, giving 430 by 290 inside the 450 by 360 content.
			tempPanel5.setBounds(10, 10, PREFERRED_WIDTH - 20, PREFERRED_HEIGHT - 70);
			tempPanel5.setLayout(null);
			tempPanel1.add(tempPanel5);

			// Rows are 23 pixels apart from a top of 10, so row n sits at y = 10 + 23n. For
			// example, row 3 (count) is at 79 and row 8 (detail) at 194.
			int top = 10;
			int position = 23;

			JLabel label0 = new JLabel(saveMode ? StringDecoder.decode("") : StringDecoder.decode(""));
			label0.setBounds(10, top + position * 0, 340, 25);

			pathField = new JTextField(SettingsStore.getInstance().getDir().getAbsolutePath());
			pathField.setBounds(10, top + position * 1, 340, 25);
			// The path can be typed only in save mode, and the chooser button is shown only in
			// that mode too.
			pathField.setEditable(saveMode);

			JButton chooseFileImage = new JButton();
			setButtonIcon(chooseFileImage, StringDecoder.decode(""));

			chooseFileImage.setBounds(355, top + position * 1, 25, 25);
			chooseFileImage.setToolTipText(StringDecoder.decode(""));
			chooseFileImage.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					chooseFile();
				}
			});

			// Without the image resource the status label falls back to text, so statusIcon is
			// never null for setIconVisible.
			URL iconURL = getClass().getResource(StringDecoder.decode(""));
			if (iconURL != null) {
				statusIcon = new JLabel(new ImageIcon(iconURL));
			} else {
				statusIcon = new JLabel(StringDecoder.decode(""));
			}

			statusIcon.setBounds(385, top + position * 1, 25, 25);

			JLabel label1 = new JLabel(StringDecoder.decode(""));
			JLabel label2 = new JLabel(StringDecoder.decode(""));
			JLabel label3 = new JLabel(StringDecoder.decode(""));
			JLabel label4 = new JLabel(StringDecoder.decode(""));
			JLabel label5 = new JLabel(StringDecoder.decode(""));
			JLabel label6 = new JLabel(StringDecoder.decode(""));

			label1.setBounds(10, top + position * 3, 140, 25);
			label2.setBounds(10, top + position * 4, 140, 25);
			label3.setBounds(10, top + position * 5, 140, 25);
			label4.setBounds(10, top + position * 6, 140, 25);
			label5.setBounds(10, top + position * 7, 140, 25);
			label6.setBounds(10, top + position * 8, 140, 25);

			countLabel.setBounds(155, top + position * 3, 140, 25);
			sizeLabel.setBounds(155, top + position * 4, 410, 25);
			bytesLabel.setBounds(155, top + position * 5, 410, 25);
			filesLabel.setBounds(155, top + position * 6, 410, 25);
			timeLabel.setBounds(155, top + position * 7, 410, 25);
			detailLabel.setBounds(155, top + position * 8, 410, 25);
			checkBox.setBounds(155, top + position * 9, 270, 25);

			// Row 10 plus 10 pixels gives y = 250. The width of 410 leaves 20 pixels on each side
			// inside the inner panel.
			progressBar.setBounds(10, top + position * 10 + 10, PREFERRED_WIDTH - 40, 25);
			// With a maximum of 100, updateProgress can pass percent values straight through.
			progressBar.setMaximum(100);

			tempPanel5.add(label0);
			tempPanel5.add(pathField);
			tempPanel5.add(chooseFileImage);
			tempPanel5.add(statusIcon);

			tempPanel5.add(label1);
			tempPanel5.add(label2);
			tempPanel5.add(label3);
			tempPanel5.add(label4);
			tempPanel5.add(label5);
			tempPanel5.add(label6);

			tempPanel5.add(countLabel);
			tempPanel5.add(sizeLabel);
			tempPanel5.add(bytesLabel);
			tempPanel5.add(filesLabel);
			tempPanel5.add(timeLabel);
			tempPanel5.add(detailLabel);
			tempPanel5.add(checkBox);
			tempPanel5.add(progressBar);

			chooseFileImage.setVisible(saveMode);
		}

		confirmButton.setText(getConfirmText());
		confirmButton.setPreferredSize(new Dimension(100, 25));
		cancelButton.setPreferredSize(new Dimension(100, 25));

		setButtonIcon(confirmButton, StringDecoder.decode(""));
		setButtonIcon(cancelButton, StringDecoder.decode(""));

		// Hiding the dialog returns the blocked setVisible call in showModal. It also ends the
		// update loop, which runs only while the dialog is visible.
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				aborted = true;
				setVisible(false);
			}
		});

		confirmButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				confirm();
			}
		});
		actionPanel.add(confirmButton);
		actionPanel.add(cancelButton);
	}

	/**
	 * Clearing stopped first keeps an earlier requestStop from ending the new loop at once. The
	 * thread leaves at once if the dialog is not yet visible, and interrupts are ignored, so the
	 * loop goes on.
	 */
	public void startUpdates(final TransferStats stats) {
		stopped = false;

		Runnable runnable = new Runnable() {
			public void run() {
				while (isVisible()) {
					if (stopped == true) {
						return; // Stop requested.
					}
					updateStatusSafely(stats);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * Confirm.
	 */
	private void confirm() {
		// Cleared first so that a countdown still running will not confirm a second time.
		aborted = false;

		// When the button text equals EMPTY_TEXT, the listener is asked to refresh. Otherwise the
		// choice is handed over and cancel is disabled.
		if (confirmButton.getText().equals(EMPTY_TEXT) || confirmButton.getText().equals(EMPTY_TEXT)) {
			listener.refresh();
			confirmButton.setText(EMPTY_TEXT);

		} else {
			if (saveMode) {
				// Save mode passes the typed path with the checkbox state. The other mode passes
				// only the checkbox state.
				listener.showMessage(pathField.getText(), checkBox.isSelected());
			} else {
				listener.setBusy(checkBox.isSelected());
			}
			cancelButton.setEnabled(false);
			confirmButton.setText("");
		}
	}

	/**
	 * Start countdown of auto launch.
	 */
	private void startCountdown() {
		// Only the non-save mode has an automatic countdown.
		if (saveMode) {
			return;
		}
		Runnable runnable = new Runnable() {
			public void run() {
				// Five one-second steps show 5, 4, 3, 2 and 1. The last step (i == 4) uses its own
				// message.
				for (int i = 0; i < 5; i++) {
					if (i == 4) {
						setMessageSafely(StringDecoder.decode("") + (5 - i) + StringDecoder.decode(""));
					} else {
						setMessageSafely(StringDecoder.decode("") + (5 - i) + StringDecoder.decode(""));
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
				// After about five seconds the dialog confirms by itself only if it is still
				// showing and the user has not confirmed. A hidden but unconfirmed dialog is only
				// logged, and so is one already confirmed.
				if (isVisible() && aborted == true) {
					setMessageSafely(StringDecoder.decode(""));
					confirm();
					setMessageSafely(StringDecoder.decode(""));
				} else if (aborted == true) {
					Logger2.log(10000, this, StringDecoder.decode(""));
				} else {
					Logger2.log(10000, this, StringDecoder.decode(""));
					return;
				}
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * Any positive argument shows the icon, and zero or a negative value hides it.
	 */
	public void setIconVisible(int path) {
		statusIcon.setVisible(path > 0 ? true : false);
	}

	/**
	 * Show the dialog.
	 */
	public void showModal(int count, boolean file) {
		countLabel.setText("" + count);
		// The file flag both checks and enables the box, so when it is false the box is cleared
		// and cannot be changed.
		checkBox.setSelected(file);
		checkBox.setEnabled(file);

		setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
		// The countdown starts before setVisible because setVisible blocks on this modal dialog
		// until it is hidden.
		startCountdown();
		setVisible(true);
	}

	private String getConfirmText() {
		if (saveMode) {
			return "";
		} else {
			return "";
		}
	}

	public void updateProgress(TransferStats stats) {
		countLabel.setText(stats.getName() + StringDecoder.decode("") + stats.getStatus());

		// Status 1 shows single values. Any other status shows pairs, such as the size with the
		// current size, or the total count with the done count.
		if (stats.getStatus() == 1) {
			sizeLabel.setText(FileUtils.formatSize(stats.getSize()) + StringDecoder.decode(""));
			filesLabel.setText(FileUtils.formatNumber(stats.getTotalCount()));
			timeLabel.setText(FileUtils.formatNumber(stats.getFileCount()));
			bytesLabel.setText(FileUtils.formatSize(stats.getTotalSize()) + StringDecoder.decode(""));
			detailLabel.setText(stats.getMessage());
		} else {
			sizeLabel.setText(FileUtils.formatSize(stats.getSize()) + "" + FileUtils.formatSize(stats.getCurrentSize()) + StringDecoder.decode(""));
			filesLabel.setText(FileUtils.formatNumber(stats.getTotalCount()) + "" + FileUtils.formatNumber(stats.getDoneCount()));
			timeLabel.setText(FileUtils.formatNumber(stats.getFileCount()));
			bytesLabel.setText(FileUtils.formatSize(stats.getTotalSize()) + "" + FileUtils.formatSize(stats.getElapsed()) + StringDecoder.decode(""));
			detailLabel.setText(stats.getMessage());
		}

		// A percent outside 0 to 100, for example 120, is logged at level 40000 with the current
		// size and elapsed value, and the bar keeps its last value.
		if (stats.getPercent() < 0 || stats.getPercent() > 100) {
			Logger2.log(40000, this, StringDecoder.decode("") + stats.getPercent() + StringDecoder.decode("") + stats.getCurrentSize() + StringDecoder.decode("") + stats.getElapsed());
			return;
		}
		progressBar.setValue(stats.getPercent());
	}
}
