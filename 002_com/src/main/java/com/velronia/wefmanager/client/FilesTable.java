/*
 * Shows files and folders in a four-column sortable table and passes files dropped onto it from
 * the desktop to a FileDropListener. The name column holds ConnectionInfo objects rather than
 * text. Their URL is the row's name, their port field also serves as the bit set read and written
 * by the flag methods, and their enabled flag is set by setModifiedFlag. The size and type columns
 * are read back as text: the size is parsed into a number and the type is compared with "Folder".
 * Drops run through the DropTargetListener methods and end in drop, which calls the listener once
 * per file.
 */
package com.velronia.wefmanager.client;

import com.velronia.commons.gui.FileDropListener;
import com.velronia.commons.gui.table.CustomTable;
import com.velronia.commons.util.BitUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class FilesTable extends CustomTable implements 
	DropTargetListener,
	DragGestureListener {

	/**
	 * Created as a field initializer, so this table is registered as its own drop target, with
	 * itself as listener, before the constructor body runs.
	 */
	protected DropTarget dropTarget = new DropTarget( this, this );
	protected FileDropListener acceptor;		// Receives the files dropped onto this table. 
	
	/**
	 * These column indexes must match the order in which the constructor adds the column names,
	 * because every getter here reads cells by them.
	 */
	public static final int FILE_NAME_COL			= 0;
	public static final String FILE_NAME_NAME 		= "File/Folder";
	public static final int FILE_SIZE_COL			= 1;	
	public static final String FILE_SIZE_NAME 		= "Size (bytes)";
	public static final int FILE_LMD_COL 			= 2;	
	public static final String FILE_LMD_NAME 		= "Last modified on"; 
	public static final int FILE_TYPE_COL			= 3;	
	public static final String FILE_TYPE_NAME 		= "Type";

	protected DragSource dragSource = DragSource.getDefaultDragSource();
	private static final long serialVersionUID = 1L;
	
	/**
	 * Returns Url (name) of the given row
	 */
	public String getFileName(int row) {
		// The name cell must hold a ConnectionInfo or null for this cast; a null cell gives an
		// empty string.
		ConnectionInfo ci = (ConnectionInfo) getValueAt(row, FILE_NAME_COL);
		if (ci == null) {
			return "";			
		} else {
			return ci.getUrl();
		}		
	}

	/**
	 * Returns true if the specified url is locked by a different user.
	 */	
	public boolean isLockedByADifferentUser(String url) {
		// Scans every row and stops at the first match; rows whose name cell is not a
		// ConnectionInfo are skipped.
		int rc = getRowCount();
		for (int i=0; i<rc; i++) {
			Object o = getValueAt(i, FILE_NAME_COL);
			if ((o instanceof ConnectionInfo)) {
				ConnectionInfo ci = (ConnectionInfo) o;
				// Bit value 2 of the port field marks a lock by another user, and the URL
				// comparison ignores case. Example: port 3 gives 3 & 2 = 2, so true; port 5 gives
				// 0, so the scan goes on.
				if (url.equalsIgnoreCase(ci.getUrl()) && (ci.getPort() & 2) == 2) {
					return true;
				}			
			}
		}
		return false;
	}
	
	
	
	/**
	 * Sets or clears the given flag bits on the entry of the given row.
	 * @param value - True to set, false to clear
	 */
	public void addRemoveFlag(int row, int whichFlag, boolean value) {
		int port = value ? 1 : 0;
		Object o = getValueAt(row, FILE_NAME_COL);
		if (o instanceof ConnectionInfo) {
			ConnectionInfo ci = (ConnectionInfo)o; 
			// The current flags come from the entry's port field and the result is stored back
			// into the same object, so getFlags sees the change; rows without a ConnectionInfo are
			// left as they are.
			port = ci.getPort();
			if (value) {
				port = BitUtils.setBits(port, whichFlag);
			} else {
				port = BitUtils.clearBits(port, whichFlag);
			}
			((ConnectionInfo)o).setPort(port);
		}
	}
	
	/**
	 * Reads the port field of the row's ConnectionInfo as its flag bits, or 0 when the name cell
	 * holds anything else.
	 */
	public int getFlags(int row) {
		Object o = getValueAt(row, FILE_NAME_COL);
		if (o instanceof ConnectionInfo) {
			return ((ConnectionInfo)o).getPort();
		} else { 
			return 0;
		}
	}	
	
	/**
	 * Sets the enabled flag of the entry in the given row.
	 */
	public void setModifiedFlag(int row, boolean flag) {
		// Only a non-null cell is changed, and the cast requires a ConnectionInfo or null.
		ConnectionInfo ci = (ConnectionInfo)getValueAt(row, FILE_NAME_COL);
		if (ci != null) {
			ci.setEnabled(flag);
		}
	}
	
	
	/**
	 * Returns the size shown in the given row, using the number in parentheses when present.
	 * Returns 0 for an empty cell and -1 if the value cannot be parsed.
	 */
	public long getFileSize(int row) {
		String value = (String)getValueAt(row, FILE_SIZE_COL);
		if ((value == null) || value.equalsIgnoreCase(StringDecoder.decode("")) || value.equals("")) {
			return 0;
		} else {       
			Long fileSize;
			try{
				// A size written as "1 KB (1,024)" has ndx 5, so the text between '(' and the
				// final character, "1,024", is parsed, giving 1024 in a locale that groups digits
				// with commas. A '(' at index 0 is not stripped. NumberFormat stops at the first
				// character it cannot read, so only text with no leading number reaches the catch.
				int ndx = value.indexOf('(');
				if (ndx > 0) {
					value = value.substring(ndx + 1, value.length() - 1);
				}
				fileSize = NumberFormat.getInstance().parse(value).longValue();
				return fileSize.longValue();
			} catch (ParseException pe) {
				// The failure is logged with code 40000 and -1 is returned, which callers can tell
				// apart from the 0 of an empty cell.
				LoggingFW.log(40000, this, StringDecoder.decode("")+value);
			}
			return -1;                                               
		}       
	}
	
		
	public FilesTable(FileDropListener listener) {
		super( new ArrayList(5) );
		setRowHeight(getRowHeight() + 10);  // Increase row height
		
		// Names are added in the order of the *_COL constants, so the indexes used by the getters
		// line up with these columns.
		model.addColumn(FILE_NAME_NAME);
		model.addColumn(FILE_SIZE_NAME);
		model.addColumn(FILE_LMD_NAME);
		model.addColumn(FILE_TYPE_NAME);
		int[] widths = { 160, 120, 120, 50, 0 };
		setColunmWidth(widths, false);
		setRenderer(new FileTableRenderer());
		setSortable();
		// drop calls this listener for every file, so it must be set to a non-null value.
		this.acceptor = listener;			
		// Registers this table to recognise copy or move drag gestures, which are reported to
		// dragGestureRecognized.
		dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);		
	}
	
	
	
	public void dragGestureRecognized(DragGestureEvent dge) {
	}	
	
	
	public void dragEnter(DropTargetDragEvent dtde) {
		// Accepting copy or move on entry marks the table as a valid target while the drag is over
		// it.
		dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE); 
	}

	public void dragExit(DropTargetEvent dte) {
	}

	public void dragOver(DropTargetDragEvent dtde) {
	}

	@SuppressWarnings("unchecked")
	public void drop(DropTargetDropEvent dtde) {
		try {
			Transferable tr = dtde.getTransferable();
			// Only file lists are taken; any other content falls through to rejectDrop.
			if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);				
				List<File> fileList = (List<File>) tr.getTransferData(DataFlavor.javaFileListFlavor);				
				Iterator<File> iterator = fileList.iterator();
				int loop = 1;
				while (iterator.hasNext()) {
					// The listener gets each file with the total count and a 1-based position, in
					// list order: for three files the calls pass (3,1), (3,2) and (3,3).
					acceptor.fileDroppedFromExplorer(this, iterator.next(), fileList.size(), loop++);
				}			
				// Reports success and returns, so the rejectDrop below runs only for unsupported
				// content.
				dtde.getDropTargetContext().dropComplete(true);
				return;
			}
			dtde.rejectDrop();
		} catch (IOException io) {   
			io.printStackTrace();
			dtde.rejectDrop();
		} catch (UnsupportedFlavorException ufe) {
			ufe.printStackTrace();
			dtde.rejectDrop();
		} 
	}

	public void dropActionChanged(DropTargetDragEvent dtde) {
	}

	
	public boolean isFolder(int row) {
		Object o = getValueAt(row, FILE_TYPE_COL);
		// The match is exact and case-sensitive on the cell's toString, and a null cell counts as
		// not a folder.
		if (o != null && o.toString().equals("Folder")) {
			return true;
		}
		return false;
	}
	
	
}
