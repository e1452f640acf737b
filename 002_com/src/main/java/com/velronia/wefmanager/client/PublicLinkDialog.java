/*
 * Modal form that collects link type, expiry, a notify flag, recipient fields, a password, a
 * subject and comments, and turns them into a ConnectionSettings when OK is pressed. The
 * constructor places a top banner, a center form positioned by absolute bounds and an OK/Cancel
 * bar in a BorderLayout panel. doModal blocks while the dialog is shown. The buttons only set
 * okayPressed and hide the dialog, and doModal then reads the controls.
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

@SuppressWarnings("serial")
public class PublicLinkDialog extends JDialog {

	private JTextField txtSubject, txtEndUserName, txtCCEmail;
	private JPasswordField txtPassword;
	private JTextArea txtComments;
	/**
	 * Border selectors for createHorizontalPanel; any other value gives a panel with no border.
	 */
	private static final int TITLED_BORDER=2; 
	private EmptyBorder emptyBorder=new EmptyBorder( 5, 5, 5, 5 );
	private JPanel mainPanel = new JPanel();
	/**
	 * Fixed preferred size of the content panel; the center form's bounds are derived from these
	 * values.
	 */
	private static final int PANEL_HEIGHT=400;
	private static final int PANEL_WIDTH=500;
	private JTextField txtEndUserEmail;
	private JComboBox<String> cmbLinkType;
	private JCheckBox chkNotify;
	private JComboBox<ExpirationOption> cmbExpiration;
	
	/**
	 * Set only by the OK button and never cleared, so doModal treats any other way of hiding the
	 * dialog, Cancel or closing the window, as a cancel.
	 */
	protected boolean okayPressed=false;

	/**
	 * Chooses the banner text and icon in createTopLevelPanel.
	 */
	private boolean isUpload;
	private Border loweredBorder=new CompoundBorder( new SoftBevelBorder(SoftBevelBorder.LOWERED), new EmptyBorder( 5, 5, 5, 5 ));
	/**
	 * Used only to place the dialog relative to it.
	 */
	private Component papa;
	private static final int THREED_BORDER=1;
	
	
	// Create border that contains text
	private JPanel createHorizontalPanel(int type, String txt){
		
		// Builds a horizontal box panel aligned left and top. THREED_BORDER gives it a lowered
		// bevel with 5 px padding, and TITLED_BORDER a title of txt at the top left with 5 px
		// padding.
		JPanel panel1 = new JPanel();
        panel1.setLayout(new BoxLayout(panel1, BoxLayout.X_AXIS));
        panel1.setAlignmentY(0f);
        panel1.setAlignmentX(0f);
        
        if ( type == THREED_BORDER ){  
            panel1.setBorder(loweredBorder);        	
        	
        }else if ( type == TITLED_BORDER ){
            TitledBorder titledBorder=new TitledBorder(null, txt, TitledBorder.LEFT, TitledBorder.TOP);
            panel1.setBorder(new CompoundBorder(titledBorder, emptyBorder));
        }
	        
        return panel1;
	}	
	
	/**
	 * Writes into the subject field, which createControls creates during construction; call this
	 * before doModal to prefill the field.
	 */
	public void setSubject( String subject){
		txtSubject.setText(subject);
	}
	
	/**
	 * Because the dialog is modal, setVisible(true) returns only once the dialog is hidden or
	 * disposed. The method then returns null unless OK was pressed, and otherwise copies every
	 * control into a new ConnectionSettings.
	 */
	public ConnectionSettings doModal(){
		this.setVisible(true);
		if ( this.okayPressed == true ){
			ConnectionSettings cs = new ConnectionSettings();
			cs.setServerUrl(this.txtCCEmail.getText());
			cs.setProxyUser(this.txtComments.getText());
			cs.setProxyPassword(this.txtEndUserEmail.getText());
			cs.setUserId(this.txtEndUserName.getText());
			// The selected option's day count is passed to setPort; the default selection gives 7.
			cs.setPort( ((ExpirationOption) this.cmbExpiration.getSelectedItem()).days );
			// Remember-credentials is true only when the first link type entry is selected.
			cs.setRememberCredentials( this.cmbLinkType.getSelectedIndex() == 0 );
			cs.setProxyHost(this.txtSubject.getText());
			cs.setUseProxy(this.chkNotify.isSelected());
			// getPassword returns a char array, which is turned into a String here.
			cs.setPassword( new String(this.txtPassword.getPassword()));
			return cs;
		}
		return null;
		
	}
	
	public PublicLinkDialog ( Window w, Component papa, boolean isUpload){
		super(w);
		this.isUpload = isUpload;
		setModal(true);
		this.papa = papa;
		mainPanel.setLayout( new BorderLayout() );
		getContentPane().add( mainPanel ); 
		// pack uses this preferred size, so the dialog gets 500x400 of content plus its
		// decorations.
		mainPanel.setPreferredSize(new Dimension(PANEL_WIDTH,PANEL_HEIGHT));
		setTitle( StringDecoder.decode(""));
		pack();
		setLocationRelativeTo(papa);
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		createControls();
	}
	
	/**
	 * With the layout set to null, each control keeps the bounds given below. Labels sit at x 10
	 * with width 130, and inputs sit at x 150 with width 150 or 280.
	 */
	private JPanel createCenterPanel(){
		JPanel panel1 = createHorizontalPanel(TITLED_BORDER, "");
		panel1.setLayout(null);

		
		// lable on the left column
		JLabel lblLinkType = new JLabel( StringDecoder.decode(""));
		JLabel lblExportExpiresIn = new JLabel( StringDecoder.decode(""));
		JLabel lblEndUserName = new JLabel( StringDecoder.decode(""));
		JLabel lblEndUserEmail = new JLabel( StringDecoder.decode(""));
		JLabel lblCCEmail = new JLabel( StringDecoder.decode(""));
		JLabel lblPassword = new JLabel( StringDecoder.decode(""));
		JLabel lblSubject = new JLabel( StringDecoder.decode(""));
		JLabel lblComment = new JLabel( StringDecoder.decode(""));
		JLabel lblNotify = new JLabel( StringDecoder.decode(""));
		
		
		String cmbLinkTypeChoices[] = { StringDecoder.decode(""),
										StringDecoder.decode("")
										};
		this.cmbLinkType = new JComboBox<>( cmbLinkTypeChoices);
		
		this.cmbExpiration = new JComboBox<>();
		
		this.txtEndUserName = new JTextField();
		this.txtEndUserEmail = new JTextField();
		this.txtCCEmail = new JTextField();
		this.txtPassword = new JPasswordField();
		this.txtSubject = new JTextField();
		this.txtComments = new JTextArea();
		this.chkNotify = new JCheckBox( StringDecoder.decode(""));
		
		// Day counts rise from 1 to 365; the last entry carries -1, which is passed on unchanged.
		cmbExpiration.addItem( new ExpirationOption(this, StringDecoder.decode(""), 1));
		cmbExpiration.addItem( new ExpirationOption(this, StringDecoder.decode(""), 2));
		cmbExpiration.addItem( new ExpirationOption(this, StringDecoder.decode(""), 3));
		cmbExpiration.addItem( new ExpirationOption(this, StringDecoder.decode(""), 4));
		cmbExpiration.addItem( new ExpirationOption(this, StringDecoder.decode(""), 5));
		cmbExpiration.addItem( new ExpirationOption(this, StringDecoder.decode(""), 6));	
		cmbExpiration.addItem( new ExpirationOption(this, StringDecoder.decode(""), 7));	
		cmbExpiration.addItem( new ExpirationOption(this, StringDecoder.decode(""), 14));
		cmbExpiration.addItem( new ExpirationOption(this, StringDecoder.decode(""), 30));
		cmbExpiration.addItem( new ExpirationOption(this, StringDecoder.decode(""), 60));
		cmbExpiration.addItem( new ExpirationOption(this, StringDecoder.decode(""), 180));
		cmbExpiration.addItem( new ExpirationOption(this, StringDecoder.decode(""), 365));
		cmbExpiration.addItem( new ExpirationOption(this, StringDecoder.decode(""), -1));
		
		// Default to the seventh option (7 days)
		cmbExpiration.setSelectedIndex(6);
		
		// Rows are y2 = 25 apart, starting at y1 = 10, so row n sits at n*25+10. For example, the
		// password row (n=6) is at y 160, and the comment area starts at 210 and is 75 high,
		// ending at 285.
		int y1 = 10, y2 = 25; 
		lblLinkType.setBounds(10, 0*y2 + y1, 130, 23);			cmbLinkType.setBounds(150, 0*y2 + y1, 150, 23);
		lblExportExpiresIn.setBounds(10, 1*y2 + y1, 130, 23); 	cmbExpiration.setBounds(150, 1*y2 + y1, 150, 23);
		lblNotify.setBounds( 10, 2*y2 + y1, 130,23); 			chkNotify.setBounds( 150, 2*y2 + y1, 150, 23);
		lblEndUserName.setBounds( 10, 3*y2 + y1, 130,23);		this.txtEndUserName.setBounds(150, 3*y2 + y1, 150, 23);
		lblEndUserEmail.setBounds( 10, 4*y2 + y1, 130,23);		this.txtEndUserEmail.setBounds(150, 4*y2 + y1, 280, 23);
		lblCCEmail.setBounds(10, 5*y2 + y1, 130,23);			this.txtCCEmail.setBounds(150, 5*y2 + y1, 280, 23);
		lblPassword.setBounds( 10, 6*y2 + y1, 130,23);			this.txtPassword.setBounds(150, 6*y2 + y1, 150, 23);
		lblSubject.setBounds( 10, 7*y2 + y1, 130,23);			this.txtSubject.setBounds( 150, 7*y2 + y1, 280, 23);
		lblComment.setBounds( 10, 8*y2 + y1, 130,23);			this.txtComments.setFont(lblComment.getFont());
		// The text area is wrapped for scrolling, so the scroll pane, not the text area, gets the
		// bounds and is added to the panel.
		JScrollPane sp = new JScrollPane( this.txtComments );
		sp.setBounds(150, 8*y2 + y1, 280, 75);					
		
		
		panel1.add(lblLinkType); 		panel1.add(this.cmbLinkType);
		panel1.add(lblExportExpiresIn);	panel1.add(this.cmbExpiration);
		panel1.add(lblNotify);			panel1.add(this.chkNotify);
		panel1.add(lblEndUserName);		panel1.add(this.txtEndUserName);
		panel1.add(lblEndUserEmail);	panel1.add(this.txtEndUserEmail); 
		panel1.add(lblCCEmail);			panel1.add(this.txtCCEmail);	
		panel1.add(lblPassword);		panel1.add(this.txtPassword);
		panel1.add(lblSubject);			panel1.add(this.txtSubject);
		panel1.add(lblComment);			panel1.add(sp);
		
		// Notify starts checked, so useProxy comes out true unless the user clears it.
		this.chkNotify.setSelected(true);
		// Gives x and y of 10, a width of 500-20 = 480 and a height of 400-70 = 330.
		panel1.setBounds(y1, y1, PANEL_WIDTH - 2*y1, PANEL_HEIGHT - y1*7);
		
		return panel1;
	}

	
	/**
	 * Banner label whose text and icon, taken from IconCache, depend on isUpload.
	 */
	private JPanel createTopLevelPanel() {
		JPanel p = new JPanel();		
		JLabel lbl;
		if ( isUpload == true ){		
			lbl = new JLabel( StringDecoder.decode(""));
			lbl.setIcon(IconCache.getInstance().getIcon( StringDecoder.decode("")));
		}else{
			lbl = new JLabel( StringDecoder.decode(""));
			lbl.setIcon(IconCache.getInstance().getIcon( StringDecoder.decode("")));
		}
		p.add( lbl);
		return p;
	}

	private JButton btnOkay;
	
	private JPanel createBottomPanel(){
		JPanel p = new JPanel();
		
		btnOkay = new JButton( StringDecoder.decode(""));
		btnOkay.setIcon(IconCache.getInstance().getIcon( StringDecoder.decode("")));
		// OK records the choice before hiding, so the blocked doModal call sees okayPressed true
		// once setVisible returns.
		btnOkay.addActionListener( 
				new ActionListener(){
					public void actionPerformed(ActionEvent e) {
						PublicLinkDialog.this.okayPressed = true;
						PublicLinkDialog.this.setVisible(false);
					}
				}
		);
		
		JButton btnCancel = new JButton(StringDecoder.decode(""));
		btnCancel.setIcon(IconCache.getInstance().getIcon( StringDecoder.decode("")));
		// Cancel only hides the dialog; okayPressed stays false and doModal returns null.
		btnCancel.addActionListener( 
				new ActionListener(){
					public void actionPerformed(ActionEvent e) {
						PublicLinkDialog.this.setVisible(false);
					}
				}
		);
		
		// Both buttons get the same 85x27 preferred size.
		btnCancel.setPreferredSize(new Dimension(85, 27));
		btnOkay.setPreferredSize(new Dimension(85, 27));
		
		p.add( btnOkay );
		p.add( btnCancel );
		return p;
	}
	
	/**
	 * Builds the center and bottom panels first, which creates every field doModal reads, then
	 * adds banner, form and buttons to mainPanel under their region constraints.
	 */
	private void createControls(){
		JPanel centerPanel = createCenterPanel();
		JPanel bottomPanel = createBottomPanel();
		
		mainPanel.add ( createTopLevelPanel(), StringDecoder.decode("") );
		mainPanel.add( centerPanel, StringDecoder.decode(""));
		mainPanel.add( bottomPanel, StringDecoder.decode(""));
	}
	
}
