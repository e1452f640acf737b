/*
 * Runs a modal dialog that collects a server URL, a user ID, a password and a checkbox, and checks
 * them with a CredentialValidator. The constructor loads images and sizes the window. doModal then
 * builds the controls and fills them from a ServerUrl holder. It blocks until the dialog is
 * hidden. Pressing OK or Enter calls handleOkayPressed, which copies the fields into the holder
 * through viewToModel and asks the validator. On acceptance the dialog closes and doModal returns
 * true; on rejection the offending fields turn pink and show an error icon.
 */
package com.velronia.wefmanager.client;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FileUtil2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

import unnamed.StringDecoder;

public class AuthenticationDialog extends JDialog {
	private JPanel mainPanel = new JPanel();
	private JTextField txtServerUrl;
	private JTextField txtUserID;
	private JPasswordField txtPassword;
	private EmptyBorder emptyBorder = new EmptyBorder(5,5,5,5);
	private static final int THREED_BORDER = 1;
	private static final int TITLED_BORDER = 2;
	/**
	 * Model shared by doModal, which reads it into the fields, and viewToModel, which writes the
	 * fields back into it.
	 */
	private ServerUrl holder;
	private CredentialValidator validator;
	private JLabel lblIncorrectUrl;
	private JLabel lblIncorrectUid;
	private JLabel lblIncorrectPwd;
	private JCheckBox chkRememberCredentials;
	private ImageIcon incorrectPng;
	private JButton btnOkay;
	/**
	 * Set to true only when the validator accepts the input, and returned by doModal once the
	 * dialog is hidden.
	 */
	private boolean okPressed;

	/**
	 * Used for panels built with THREED_BORDER by createHorizontalPanel.
	 */
	private Border loweredBorder = new CompoundBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED), new EmptyBorder(5,5,5,5));

	/**
	 * Each image is looked up at two resource paths, and the second is tried only when the first
	 * is missing. If neither is found, incorrectPng stays null, the error labels get no icon, and
	 * the window icon is left unchanged.
	 */
	private void loadImages() {
		URL aUrl = null;
        if ((aUrl = getClass().getResource(StringDecoder.decode(""))) != null) {
			incorrectPng = new ImageIcon(aUrl);
        } else if ((aUrl = getClass().getResource(StringDecoder.decode(""))) != null) {
            incorrectPng = new ImageIcon(aUrl);
        }

        // The short-circuit || leaves aUrl holding whichever lookup succeeded first.
        if ((aUrl = getClass().getResource(StringDecoder.decode(""))) != null
                || (aUrl = getClass().getResource(StringDecoder.decode(""))) != null) {
			setIconImage(new ImageIcon(aUrl).getImage());
		}
	}

	/**
	 * Returns false after showing an error if the URL text cannot be parsed, and nothing is
	 * written to the holder in that case. Otherwise the user ID goes to setSessionToken, the
	 * password to setHostName and the checkbox to setSecure. doModal reads those same properties
	 * back, so both sides must keep this mapping.
	 */
	private boolean viewToModel() {
		String strUrl = txtServerUrl.getText();
		try {
			if (!strUrl.endsWith("")) {
				strUrl = strUrl + "";
			}
			holder.setBaseUrl(new URL(strUrl));
		} catch (MalformedURLException ex) {
			FileUtils.showErrorMessage(this.getParent(), StringDecoder.decode("") + ex.getMessage());
			return false;
		}
		holder.setSessionToken(txtUserID.getText());
		holder.setHostName(new String (txtPassword.getPassword()));
		holder.setSecure(chkRememberCredentials.isSelected());
		return true;
	}

	/**
	 * Builds the form with absolute positioning. Row n sits at y = 25 * n, so the URL, user ID,
	 * password and checkbox rows land at y = 25, 50, 75 and 100.
	 */
	private void createControls() {
		JPanel panel1 = new JPanel();
		JPanel panel2 = new JPanel();
		panel1.setSize(420, 180);
		panel2.setSize(420, 70);

		// With a null layout, only the setBounds calls below decide where the children appear.
		panel1.setLayout(null);

		mainPanel.add(panel1, StringDecoder.decode(""));
		mainPanel.add(panel2, StringDecoder.decode(""));

		JPanel panel3 = createHorizontalPanel(TITLED_BORDER, StringDecoder.decode(""));
		panel3.setBounds(10, 10, 410, 135);
		panel3.setLayout(null);
		panel1.add(panel3);

		JLabel lblServerUrl = new JLabel();
		lblServerUrl.setText(StringDecoder.decode(""));

        JLabel lbluserId = new JLabel();
        lbluserId.setText(StringDecoder.decode(""));

        JLabel lblPassword = new JLabel();
        lblPassword.setText(StringDecoder.decode(""));

        int iTextStartX = 10;
        int iTextStartY = 0;
        int iOneLineOffset = 25;
        lblServerUrl.setBounds(iTextStartX, iTextStartY + (iOneLineOffset * 1), 140, 20);
		lbluserId.setBounds(iTextStartX, iTextStartY + (iOneLineOffset * 2), 140, 20);
		lblPassword.setBounds(iTextStartX, iTextStartY + (iOneLineOffset * 3), 140, 20);

        txtServerUrl = new JTextField();
		txtUserID = new JTextField();
		txtPassword = new JPasswordField();
		lblIncorrectUrl = new JLabel(StringDecoder.decode(""));
		lblIncorrectUid = new JLabel(StringDecoder.decode(""));
		lblIncorrectPwd = new JLabel(StringDecoder.decode(""));
		chkRememberCredentials = new JCheckBox();
		chkRememberCredentials.setText(StringDecoder.decode(""));

		// Input column starts at 10 + 130 = 140.
		int x1 = iTextStartX + 130;
		txtServerUrl.setBounds(x1, iTextStartY + (iOneLineOffset * 1), 230, 20);
		// Error icons sit at 140 + 230 + 5 = 375 on every row, even where the field is only 155
		// wide, so the three icons line up in one column.
		lblIncorrectUrl.setBounds(x1 + 230 + 5, iTextStartY + (iOneLineOffset * 1), 18, 18);

		txtUserID.setBounds(x1, iTextStartY + (iOneLineOffset * 2), 155, 20);
		lblIncorrectUid.setBounds(x1 + 230 + 5, iTextStartY + (iOneLineOffset * 2), 18, 18);

		txtPassword.setBounds(x1, iTextStartY + (iOneLineOffset * 3), 155, 20);
		lblIncorrectPwd.setBounds(x1 + 230 + 5, iTextStartY + (iOneLineOffset * 3), 18, 18);

		chkRememberCredentials.setBounds(x1, iTextStartY + (iOneLineOffset * 4), 155, 20);

		panel3.add(lblServerUrl);
		panel3.add(lbluserId);
		panel3.add(lblPassword);
		panel3.add(txtServerUrl);
		panel3.add(txtUserID);
		panel3.add(txtPassword);
		panel3.add(lblIncorrectUrl);
		panel3.add(lblIncorrectUid);
		panel3.add(lblIncorrectPwd);
		panel3.add(chkRememberCredentials);

		// Icons are attached only when loadImages found the image; the labels then have no icon
		// and still show their text.
		if (incorrectPng != null) {
			lblIncorrectUrl.setIcon(incorrectPng);
			lblIncorrectUid.setIcon(incorrectPng);
			lblIncorrectPwd.setIcon(incorrectPng);
		}
		// Hidden until changeControlColor reports an error.
		lblIncorrectUrl.setVisible(false);
		lblIncorrectUid.setVisible(false);
		lblIncorrectPwd.setVisible(false);


		panel2.setBorder(new BevelBorder(BevelBorder.RAISED));
		btnOkay = new JButton();
		JButton btnCancel = new JButton();
        btnOkay.setText(StringDecoder.decode(""));
        btnCancel.setText(StringDecoder.decode(""));
        btnOkay.setPreferredSize(new Dimension(120, 30));
		btnCancel.setPreferredSize(new Dimension(120, 30));

		// Every key release re-checks whether OK may be enabled, and a released Enter key submits
		// the form as if OK were clicked.
		txtServerUrl.addKeyListener(new KeyListener() {
				public void keyTyped(KeyEvent ke) {
				}

				public void keyReleased(KeyEvent ke) {
					enableOkayIfNecessary();
					if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
						handleOkayPressed();
					}
				}

				public void keyPressed(KeyEvent ke) {
				}
			});

			// On focus, the control's error colouring is cleared, all three error icons are
			// hidden, and a text field's whole content is selected so typing replaces it.
			FocusListener focusListener = new FocusListener() {
				public void focusGained(FocusEvent fe) {
					changeControlColor((JComponent) fe.getSource(), false);
					if (fe.getSource() instanceof JTextField) {
						JTextField txtCtrl = (JTextField) fe.getSource();
						txtCtrl.setSelectionStart(0);
						txtCtrl.setSelectionEnd(txtCtrl.getText().length());
					}
				}

				public void focusLost(FocusEvent fe) {
				}
			};

			txtUserID.addKeyListener(new KeyListener() {
				public void keyPressed(KeyEvent ke) {
				}

				public void keyTyped(KeyEvent ke) {
				}

				public void keyReleased(KeyEvent ke) {
					enableOkayIfNecessary();
					if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
						handleOkayPressed();

					}
				}
			});

			txtPassword.addKeyListener(new KeyListener() {
				public void keyTyped(KeyEvent ke) {
				}

				public void keyPressed(KeyEvent ke) {
				}

				public void keyReleased(KeyEvent ke) {
					enableOkayIfNecessary();
					if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
						handleOkayPressed();
					}
				}
			});

			txtServerUrl.addFocusListener(focusListener);
			txtUserID.addFocusListener(focusListener);
			txtPassword.addFocusListener(focusListener);

            assignIcon(btnOkay, StringDecoder.decode(""));
            assignIcon(btnCancel, StringDecoder.decode(""));

			panel2.add(btnOkay);
			panel2.add(btnCancel);

			// Cancel only hides the dialog and leaves okPressed false, so doModal returns false.
			btnCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ee) {
					setVisible(false);
				}
			});

			btnOkay.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					handleOkayPressed();
				}
			});
	}

	/**
	 * Loads the icon through the system class loader; any exception is swallowed, leaving the
	 * button without an icon.
	 */
	private void assignIcon(AbstractButton btn, String strIconFilePath) {
		try {
			btn.setIcon(new ImageIcon(ClassLoader.getSystemResource(strIconFilePath)));
		} catch (Exception ex) {
		}
	}

	/**
	 * The wait cursor is turned off after every branch. Validator result 3 sets okPressed and
	 * hides the dialog, which lets doModal return. Result 0 marks the URL field, and result 1
	 * marks both the user ID and password fields. Any other result leaves the dialog open and
	 * unchanged.
	 */
	private void handleOkayPressed() {
		FileUtil2.setWaitCursor(this, true);
		if (viewToModel()) {
			int iResult = validator.validateCredentials((Credentials) holder);
			// 3: accepted, 0: server address rejected, 1: user credentials rejected
			if (iResult == 3) {
				okPressed = true;
				setVisible(false);
			} else if (iResult == 0) {
				changeControlColor(this.txtServerUrl, true);
			} else if (iResult == 1) {
				changeControlColor(this.txtUserID, true);
				changeControlColor(this.txtPassword, true);
			}
		}
		FileUtil2.setWaitCursor(this, false);
	}

	/**
	 * OK is enabled only when all three fields are non-empty; for example, an empty password keeps
	 * it disabled.
	 */
	private void enableOkayIfNecessary() {
		btnOkay.setEnabled(txtServerUrl.getText().length() > 0 && txtUserID.getText().length() > 0 && txtPassword.getPassword().length > 0);
	}

	/**
	 * In error mode the control turns pink and the icons are set by which control it is. The user
	 * ID and the password both show the two credential icons, and only the URL field shows the URL
	 * icon. Result 1 marks the user ID and then the password, and both calls leave the same two
	 * icons visible. Outside error mode the control turns white and all icons are hidden.
	 */
	private void changeControlColor(JComponent txtControl, boolean error) {
		if (error) {
			txtControl.setBackground(Color.pink);
			lblIncorrectPwd.setVisible(txtControl.equals(txtPassword) || txtControl.equals(txtUserID));
			lblIncorrectUid.setVisible(txtControl.equals(txtPassword) || txtControl.equals(txtUserID));
			lblIncorrectUrl.setVisible(txtControl.equals(txtServerUrl));
		} else {
			txtControl.setBackground(Color.white);
			lblIncorrectPwd.setVisible(false);
			lblIncorrectUid.setVisible(false);
			lblIncorrectUrl.setVisible(false);
		}
	}

	/**
	 * The dialog is modal because of the true passed to super. loadImages runs here, before
	 * createControls, because the controls use incorrectPng. The window is packed to mainPanel's
	 * 430 x 200 preferred size before any controls exist. Closing the window disposes it without
	 * setting okPressed.
	 */
	public AuthenticationDialog(JFrame owner, CredentialValidator validator) {
		super(owner, true);
		okPressed = false;
		loadImages();

		this.validator = validator;
		mainPanel.setLayout(new BorderLayout());
		getContentPane().add(mainPanel);
		mainPanel.setPreferredSize(new Dimension(430, 200));

		setTitle(StringDecoder.decode(""));
		pack();
		setLocationRelativeTo(owner);
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	/**
	 * Controls are built on each call, then filled from the holder and checked for OK enablement.
	 * Because the dialog is modal, setVisible(true) blocks until OK succeeds, Cancel is pressed or
	 * the window closes.
	 */
	public boolean doModal(ServerUrl holder) {
		this.holder = holder;
		createControls();
		txtServerUrl.setText(this.holder.getBaseUrlString(false));
		txtUserID.setText(this.holder.getSessionToken());
		txtPassword.setText(this.holder.getHostName());
		this.chkRememberCredentials.setSelected(holder.isSecure());
		enableOkayIfNecessary();
		setVisible(true);
		return okPressed;
	}

	/**
	 * Creates a left- and top-aligned horizontal box panel. Its border is chosen by iBorderType,
	 * and any value other than the two constants leaves it without a border. The title argument is
	 * used only for TITLED_BORDER.
	 */
	private JPanel createHorizontalPanel(int iBorderType, String strBorderTitleIfTitledBorder) {
		JPanel panelToReturn = new JPanel();
		panelToReturn.setLayout(new BoxLayout(panelToReturn, BoxLayout.X_AXIS));

		panelToReturn.setAlignmentY(Component.TOP_ALIGNMENT);
		panelToReturn.setAlignmentX(Component.LEFT_ALIGNMENT);

		if (iBorderType == THREED_BORDER) {
			panelToReturn.setBorder(loweredBorder);
		} else if (iBorderType == TITLED_BORDER) {
			panelToReturn.setBorder(new CompoundBorder(new TitledBorder(null, strBorderTitleIfTitledBorder, TitledBorder.LEFT,
					TitledBorder.TOP), emptyBorder));
		}
		return panelToReturn;
	}
}
