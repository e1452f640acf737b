/*
 * A modal Swing dialog that shows the progress of one file transfer and passes start and abort
 * requests to a TransferListener. The constructor sizes, titles and centres the window, then
 * createControls builds an absolutely positioned panel of captions, a path field, a
 * partial-transfer checkbox, a progress bar and two buttons. doModal fills in the file count,
 * starts the upload auto-start countdown and then blocks in setVisible. A single button switches
 * between starting a transfer and aborting it. TransferStats reach the labels through
 * updateTransferParameters, called either by the caller or by the half-second polling thread
 * started in enableUpdateTime.
 */
package com.velronia.wefmanager.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.FileUtils;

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

/**
 * Displays a dialog window to monitor progress of files being uploaded or 
 * downloaded.
 */
public class DownloadUploadDialog  extends JDialog 
{
	private static final int PANEL_WIDTH = 450;
	/**
	 * The height follows from the width: 450 - 90 gives a preferred size of 450 by 360 for
	 * mainPanel.
	 */
	private static final int PANEL_HEIGHT = PANEL_WIDTH - 90;
	/**
	 * Style codes read by createHorizontalPanel; any other value gives a panel with no border.
	 */
	private static final int THREED_BORDER=1;
	private static final int TITLED_BORDER=2;

	/**
	 * Captions that beginDownload compares against the button's current text; that text is the
	 * only record of whether a transfer has been started.
	 */
	private static final String LBL_DOWNLOAD = "";
	private static final String LBL_UPLOAD = "";
	private static final String LBL_ABORTING = "";
	private static final String LBL_ABORT = "";

	/**
	 * One shared instance serves every THREED_BORDER panel.
	 */
	private Border loweredBorder = new CompoundBorder (new SoftBevelBorder (BevelBorder.LOWERED), new EmptyBorder(5,5,5,5)); 
	private JPanel mainPanel = new JPanel();
	private JLabel acceleratedImg;
	private JButton btnClose = new JButton (StringDecoder.decode(""));
	private JButton btnDownload = new JButton( ""); //$NON-NLS-1$
	private JLabel txtFileSize = new JLabel( StringDecoder.decode(""));
	private JLabel txtTimeElapsed = new JLabel(StringDecoder.decode(""));
	private JLabel txtTimeRemaining = new JLabel(StringDecoder.decode(""));
	private JLabel txtTotalFiles = new JLabel( ""); //$NON-NLS-1$
	private JLabel txtTransferred = new JLabel( StringDecoder.decode(""));
	private JLabel txtTransferSpeed = new JLabel( StringDecoder.decode(""));
	private JCheckBox chkPartial = new JCheckBox(StringDecoder.decode(""));
	private JTextField txtDownloadPath;
	private JLabel txtStatus=new JLabel( StringDecoder.decode(""));	
	private EmptyBorder emptyBorder = new EmptyBorder (5,5,5,5); 
	private boolean isDownload;
	private JProgressBar pgbMain = new JProgressBar();
	/**
	 * Used to centre the dialog and as the parent of the directory chooser.
	 */
	private Component papa;
	private TransferListener agent;
	/**
	 * Read by the polling thread on each cycle; enableUpdateTime resets it and stopUpdate sets it.
	 */
	boolean stopUpdating=false;
	
	/**
	 * The countdown thread must be started before setVisible, because setVisible on a modal dialog
	 * does not return until the dialog closes. The one flag both ticks and enables the partial
	 * checkbox, so a disabled option is also unticked.
	 */
	public void doModal ( int totalFiles, boolean enablePartialOption ) {
		txtTotalFiles.setText("" + totalFiles); //$NON-NLS-1$
		chkPartial.setSelected(enablePartialOption);
		chkPartial.setEnabled(enablePartialOption);
		setModalityType (Dialog.ModalityType.DOCUMENT_MODAL);
		this.startUploadAfter5Seconds();
		setVisible ( true );
	}

	/**
	 * Each call starts a new thread that pushes the same stats object to the labels every 500 ms,
	 * so the stats object should reflect live values. The loop ends once the dialog is hidden or
	 * stopUpdate is called. If the dialog is not yet visible, the thread exits at once.
	 */
	public void enableUpdateTime (final TransferStats stats) {
		stopUpdating=false;
		Runnable r = new Runnable(){
			public void run() {
				while ( isVisible() ) {
					if ( stopUpdating ) return;
					updateTransferParameters(stats);
					// An interrupt is ignored and polling simply continues.
					try { Thread.sleep ( 500 ); } catch ( InterruptedException ie ) {} 
				}
			}
		};
		new Thread ( r ).start();
	}

	/**
	 * THREED_BORDER returns early with the shared lowered border. TITLED_BORDER wraps the caption
	 * border around 5-pixel padding.
	 */
	private JPanel createHorizontalPanel ( int style, String caption ) {
		JPanel panel = new JPanel();
		panel.setLayout ( new BoxLayout ( panel, BoxLayout.X_AXIS ));
		panel.setAlignmentY ( Component.TOP_ALIGNMENT );
		panel.setAlignmentX ( Component.LEFT_ALIGNMENT );
		if ( style == THREED_BORDER ) {
			panel.setBorder ( loweredBorder );
			return panel;
		} else if ( style == TITLED_BORDER ) {
			panel.setBorder ( new CompoundBorder (
				new TitledBorder (null, caption,TitledBorder.LEFT, TitledBorder.TOP ), emptyBorder ));
		}
		return (panel);
	}

	/**
	 * A missing icon or any exception is only logged at level 30000, so the button is left without
	 * an icon and no exception reaches the caller.
	 */
	private void assignIcon ( AbstractButton component, String iconFile ) {
		try {
			IconCache cache = IconCache.getInstance();
			ImageIcon icon;
			if ( (icon = cache.getIcon ( iconFile )) != null ) {
				component.setIcon ( icon );
			} else {
				LoggingFW.log ( 30000, this, StringDecoder.decode("")+iconFile+StringDecoder.decode(""));
			}
		} catch ( Exception e ) {
			LoggingFW.log ( 30000, this, StringDecoder.decode("")+iconFile+StringDecoder.decode("")+e.getMessage());
		}
	}

	/**
	 * Runs at once on the event dispatch thread; otherwise it is queued there, so background
	 * threads may call it.
	 */
	private void updateStatus ( final String text ) {
		Runnable r = new Runnable() {
			public void run () {
				txtStatus.setText(text);
			}};

		if ( SwingUtilities.isEventDispatchThread() ) 			r.run();				
		else  SwingUtilities.invokeLater(r);  
	}

	/**
	 * The field exists only after createControls has run, which the constructor does, so this
	 * works on any constructed dialog.
	 */
	public void setUploadPath ( String path ) {
		txtDownloadPath.setText(path);
	}

	/**
	 * All controls use a null layout with fixed bounds. Row n sits at TOP_PADDING + ROW_HEIGHT *
	 * n; for example, row 3 is at 10 + 69 = 79 pixels.
	 */
	private void createControls () {		
		final int ROW_HEIGHT=23;
		final int TOP_PADDING = 10;
		
		JPanel panel = new JPanel();
		JPanel buttonPanel = new JPanel();
		panel.setLayout(null);

		JPanel statusPanel = new JPanel();
		statusPanel.setLayout ( new BorderLayout() );

		statusPanel.add (this.txtStatus, StringDecoder.decode(""));
		statusPanel.add(buttonPanel, StringDecoder.decode(""));
		
		mainPanel.add(panel, StringDecoder.decode(""));
		mainPanel.add ( statusPanel, StringDecoder.decode(""));

		JPanel leftPanel = createHorizontalPanel ( TITLED_BORDER, "" ); //$NON-NLS-1$
		leftPanel.setBounds(10,TOP_PADDING, PANEL_WIDTH-20, 290);
		leftPanel.setLayout(null);
		panel.add ( leftPanel );

		// Create Panel labels and values 
		JLabel downloadPathLabel = new JLabel( isDownload ? StringDecoder.decode("") : StringDecoder.decode("") ); //$NON-NLS-1$ //$NON-NLS-2$
			downloadPathLabel.setBounds(10,TOP_PADDING+ROW_HEIGHT*0, PANEL_WIDTH-110,25);
		// Starts at the current data directory. The user can edit it only for downloads, because
		// uploads do not use the path.
		txtDownloadPath = new JTextField( DataDirectory.getInstance().getDataDir().getAbsolutePath());
			txtDownloadPath.setBounds(10,TOP_PADDING+ROW_HEIGHT*1, PANEL_WIDTH-110,25);
			txtDownloadPath.setEditable(this.isDownload);
		JButton btnBrowse = new JButton();
			assignIcon ( btnBrowse, StringDecoder.decode("") );
			btnBrowse.setBounds(PANEL_WIDTH-95,TOP_PADDING+ROW_HEIGHT*1,25,25);
			btnBrowse.setToolTipText ( StringDecoder.decode("") );
			btnBrowse.addActionListener ( new ActionListener() {
				public void actionPerformed ( ActionEvent ae ) {
					browseForDownloadPath();
				}});
		// Falls back to a text label when the image resource cannot be found.
		URL accelIconUrl=null;
		if ( (accelIconUrl = getClass().getResource (StringDecoder.decode("") ))!= null) {
			acceleratedImg = new JLabel(new ImageIcon (accelIconUrl));
		} else {
			acceleratedImg = new JLabel ( StringDecoder.decode("") );
		}
			acceleratedImg.setBounds(PANEL_WIDTH-65, TOP_PADDING+ROW_HEIGHT*1, 25, 25);
		// Labels on the left
		JLabel totalFilesLabel = new JLabel(StringDecoder.decode(""));
		JLabel fileSizeLabel = new JLabel( StringDecoder.decode(""));
		JLabel transferredLabel = new JLabel(StringDecoder.decode(""));
		JLabel timeElapsedLabel = new JLabel(StringDecoder.decode(""));
		JLabel timeRemainingLabel = new JLabel(StringDecoder.decode(""));
		JLabel transferSpeedLabel = new JLabel(StringDecoder.decode(""));
		
		totalFilesLabel.setBounds(10,TOP_PADDING+ROW_HEIGHT*3,140,25);
		fileSizeLabel.setBounds(10,TOP_PADDING+ROW_HEIGHT*4,140,25);
		transferredLabel.setBounds(10,TOP_PADDING+ROW_HEIGHT*5,140,25);
		timeElapsedLabel.setBounds(10,TOP_PADDING+ROW_HEIGHT*6,140,25);
		timeRemainingLabel.setBounds(10,TOP_PADDING+ROW_HEIGHT*7,140,25);
		transferSpeedLabel.setBounds(10,TOP_PADDING+ROW_HEIGHT*8,140,25);

		//Values on the right 
		txtTotalFiles.setBounds(155,TOP_PADDING+ROW_HEIGHT*3,140,25);
		txtFileSize.setBounds(155,TOP_PADDING+ROW_HEIGHT*4, 410, 25);
		txtTransferred.setBounds(155,TOP_PADDING+ROW_HEIGHT*5,410,25);
		txtTimeElapsed.setBounds(155,TOP_PADDING+ROW_HEIGHT*6,410,25);
		txtTimeRemaining.setBounds(155,TOP_PADDING+ROW_HEIGHT*7,410,25);
		txtTransferSpeed.setBounds(155,TOP_PADDING+ROW_HEIGHT*8,410,25);
		
		chkPartial.setBounds ( 155, TOP_PADDING+ROW_HEIGHT*9,270, 25 );
		// The progress bar sits 10 pixels below row 10, at 10 + 230 + 10 = 250. Its maximum of 100
		// matches the percent range that updateTransferParametersMT accepts.
		pgbMain.setBounds (10, TOP_PADDING+ROW_HEIGHT*10+10, 410, 25);
			pgbMain.setMaximum(100);

		leftPanel.add(downloadPathLabel);
		leftPanel.add(txtDownloadPath);
		leftPanel.add(btnBrowse);
		leftPanel.add(acceleratedImg);
		leftPanel.add(totalFilesLabel);
		leftPanel.add(fileSizeLabel);
		leftPanel.add(transferredLabel);
		leftPanel.add(timeElapsedLabel);
		leftPanel.add(timeRemainingLabel);
		leftPanel.add(transferSpeedLabel);
		leftPanel.add(txtTotalFiles);
		leftPanel.add(txtFileSize);
 		leftPanel.add(txtTransferred);
		leftPanel.add(txtTimeElapsed);
		leftPanel.add(txtTimeRemaining);
		leftPanel.add(txtTransferSpeed);
		leftPanel.add(chkPartial );
		
		leftPanel.add(pgbMain);
		
		// Choosing a directory only applies to downloads, so the button is hidden for uploads.
		btnBrowse.setVisible(this.isDownload);
		
		this.btnDownload.setText( getButtonText() );
	 	btnDownload.setPreferredSize ( new Dimension (100,25));
	 	btnClose.setPreferredSize ( new Dimension (100,25));
	
		assignIcon ( this.btnDownload, StringDecoder.decode("") );
		assignIcon ( this.btnClose, StringDecoder.decode("") );
				
		// Closing sets the auto-start flag back to true and hides the dialog. Hiding makes both
		// the polling loop and the countdown see isVisible as false.
		btnClose.addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					allowAutoStartUpload=true;
					setVisible ( false );
				}
			});
		
		btnDownload.addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					beginDownload();
				}
			});

		buttonPanel.add ( btnDownload );
	 	buttonPanel.add ( btnClose );
	}
	
	/**
	 * Any positive port shows the accelerated indicator; zero or a negative port hides it.
	 */
	public void setProtocol ( int tcpPort ) {
		acceleratedImg.setVisible((tcpPort > 0));
	}
	
	/**
	 * A null result means the chooser was cancelled and nothing changes. A chosen directory is
	 * stored in DataDirectory as well as shown in the field.
	 */
	private void browseForDownloadPath () {
		File f = FileUtils.chooseFile ( this.papa, DataDirectory.getInstance().getDataDir().getAbsolutePath(), "", true, 2);
		if ( f != null ) {
			DataDirectory.getInstance().setDataDir(f);
			txtDownloadPath.setText (f.getAbsolutePath());	
		}
	}

	/**
	 * Touches Swing components directly, so it must run on the event dispatch thread.
	 * updateTransferParameters arranges that.
	 */
	public void updateTransferParametersMT ( TransferStats stats ) {
		txtTotalFiles.setText(""+stats.getId()+StringDecoder.decode("")+stats.getStatus());
		// Status 1 shows single values. Any other status shows the current figure followed by an
		// overall figure, for example the current size followed by the total size.
		if ( stats.getStatus() == 1 ) {
			txtFileSize.setText(FileUtil2.formatSize(stats.getSize()) + StringDecoder.decode(""));				
			txtTimeElapsed.setText(FileUtil2.formatTime(stats.getTimeSinceReset()));
			txtTimeRemaining.setText(FileUtil2.formatTime(stats.getEstimatedRemaining()));
			txtTransferred.setText(FileUtil2.formatSize(stats.getBytesSent())+StringDecoder.decode(""));
			txtTransferSpeed.setText(stats.getSpeedText());
		} else {
			txtFileSize.setText(FileUtil2.formatSize(stats.getSize()) + "" + FileUtil2.formatSize(stats.getTotal())+ StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
			txtTimeElapsed.setText(FileUtil2.formatTime(stats.getTimeSinceReset()) + "" + FileUtil2.formatTime(stats.getElapsedTime())); //$NON-NLS-1$
			txtTimeRemaining.setText(FileUtil2.formatTime(stats.getEstimatedRemaining()));
			txtTransferred.setText(FileUtil2.formatSize(stats.getBytesSent())+ "" + FileUtil2.formatSize(stats.getBytesDone())+StringDecoder.decode("")); //$NON-NLS-1$
			txtTransferSpeed.setText(stats.getSpeedText());
		}
		// A percent outside 0..100 leaves the bar unchanged and is logged together with the total
		// and the bytes done.
		if ( stats.getPercent() >= 0 && stats.getPercent()<=100 ) {
			pgbMain.setValue(stats.getPercent());
		} else {
			LoggingFW.log ( 40000, this, StringDecoder.decode("")+stats.getPercent() +StringDecoder.decode("")+stats.getTotal()+StringDecoder.decode("")+stats.getBytesDone());
		}		
	}
	
	/**
	 * Either runs inline on the event dispatch thread or queues the update there, so the polling
	 * thread can call it.
	 */
	public void updateTransferParameters ( final TransferStats stats ) {
		Runnable r = new Runnable() {
				public void run() {
					updateTransferParametersMT(stats);
				}
			};
		if ( SwingUtilities.isEventDispatchThread() ) r.run();
		else SwingUtilities.invokeLater(r);
	}

	/**
	 * Does nothing for downloads. For uploads, a background thread shows a countdown from 5 to 1,
	 * one second per step; the final step (i == 4, showing 1) uses its own message. After about
	 * five seconds the upload starts only if the dialog is still visible and no manual start or
	 * close has cleared allowAutoStartUpload. Otherwise the reason is logged.
	 */
	private void startUploadAfter5Seconds () {
		if ( this.isDownload ) return;
		Runnable r = new Runnable(){
				public void run () {
					for ( int i = 0; i < 5; ++i ) {
						if ( i==4) {
							updateStatus(StringDecoder.decode("")+(5-i)+StringDecoder.decode(""));
						} else {
							updateStatus(StringDecoder.decode("")+(5-i)+StringDecoder.decode(""));
						}
						try { Thread.sleep(1000);} catch ( InterruptedException ie ) {}
					}
					if ( isVisible() && allowAutoStartUpload ) {
						updateStatus(StringDecoder.decode(""));
						beginDownload();
						updateStatus(StringDecoder.decode(""));
					} else {
						if ( allowAutoStartUpload)
							LoggingFW.log ( 10000, this, StringDecoder.decode("")); //$NON-NLS-1$
						else
							LoggingFW.log ( 10000, this, StringDecoder.decode("")); //$NON-NLS-1$
					}
				}};
			new Thread ( r ).start();
	}
	public void stopUpdate () {
		stopUpdating=true;
	}
	private String getButtonText () {
		return isDownload ? LBL_DOWNLOAD : LBL_UPLOAD;
	}
	/**
	 * Clearing the flag first stops the countdown from starting a second transfer after a manual
	 * start. If the button does not show an abort caption, the transfer is started through the
	 * agent, Close is disabled and the button switches to the abort caption. Otherwise the
	 * transfer is aborted and the button shows the aborting caption.
	 */
	private void beginDownload() {
		allowAutoStartUpload=false;
		if ( !btnDownload.getText().equals(LBL_ABORT) && !btnDownload.getText().equals(LBL_ABORTING) ) {
			if ( this.isDownload )
				agent.beginDownload(txtDownloadPath.getText(), this.chkPartial.isSelected() );
			else {
				agent.beginUpload ( this.chkPartial.isSelected() );
			}
			this.btnClose.setEnabled( false );
			btnDownload.setText(LBL_ABORT);
		} else {
			agent.abortTransfer();
			btnDownload.setText(LBL_ABORTING);
		}
	}

	/**
	 * pack and setLocationRelativeTo run before createControls, so centring uses the 450 by 360
	 * preferred size of mainPanel. doModal later replaces the plain modality set here with
	 * document modality.
	 */
	public DownloadUploadDialog (Window parent, Component p, TransferListener transferAgent, boolean isDownload, String title ) {
		super(parent);
		this.setModal(true);
		this.papa = p;
		this.isDownload = isDownload;
		this.agent = transferAgent;
		mainPanel.setLayout ( new BorderLayout());
		this.getContentPane().add ( mainPanel );
		this.mainPanel.setPreferredSize(new Dimension(PANEL_WIDTH,PANEL_HEIGHT));
		if ( isDownload )
			this.setTitle(StringDecoder.decode("")); //$NON-NLS-1$
		else 
			this.setTitle(StringDecoder.decode("")); //$NON-NLS-1$
		this.pack();
		this.setLocationRelativeTo(papa);
		setDefaultCloseOperation ( JDialog.DISPOSE_ON_CLOSE );
		createControls();
	}

	/**
	 * Starts true. beginDownload clears it and the Close button sets it again; the countdown
	 * thread reads it.
	 */
	private boolean allowAutoStartUpload=true;
}
