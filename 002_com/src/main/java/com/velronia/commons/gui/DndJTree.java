/*
 * JTree that accepts files dragged onto it from outside the application and reports each one to a
 * FileDropListener. It registers itself as its own drop target when the field is initialised, and
 * accepts copy or move on drag enter. A drop carrying a Java file list is accepted, each file is
 * passed to the listener with the list size and a running index, and any other data is rejected.
 */
package com.velronia.commons.gui;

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
import java.util.Iterator;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

public class DndJTree extends JTree implements DropTargetListener, DragGestureListener {

	/**
	 * The tree itself is the drop listener, so drop and the drag callbacks below receive every
	 * drop event for this component.
	 */
	DropTarget dropTarget = new DropTarget(this, this);
	DragSource dragSource = DragSource.getDefaultDragSource();
	FileDropListener acceptor;

	@Override
	public void drop(DropTargetDropEvent event) {
		
		try {
			Transferable tr = event.getTransferable();
			if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
				List<File> fileList = (List<File>) tr.getTransferData(DataFlavor.javaFileListFlavor);
				// 1-based counter, so for three files the listener sees 1, 2 and 3 with a total of
				// 3.
				int count=1;
				for (Iterator<File> iterator = fileList.iterator(); iterator.hasNext();) {
					File file = iterator.next();
					acceptor.fileDroppedFromExplorer(this, file, fileList.size(), count++);
				}
				event.getDropTargetContext().dropComplete(true);
			} else {
				event.rejectDrop();
			}
		} catch (IOException e) {
			// A failure while reading the transfer data rejects the drop instead of propagating,
			// so the listener may already have received some files.
			e.printStackTrace();
			event.rejectDrop();
		} catch (UnsupportedFlavorException e) {
			e.printStackTrace();
			event.rejectDrop();
		}
	}

	/**
	 * A drag gesture recognizer is registered in the constructor, but this handler is empty, so
	 * dragging out of the tree starts nothing.
	 */
	@Override
	public void dragGestureRecognized(DragGestureEvent arg0) {}
	@Override
	public void dragEnter(DropTargetDragEvent event) { event.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE); }
	@Override
	public void dragExit(DropTargetEvent arg0) {}
	@Override
	public void dragOver(DropTargetDragEvent arg0) {}
	@Override
	public void dropActionChanged(DropTargetDragEvent arg0) {}

	public DndJTree(TreeModel treeModel, FileDropListener acceptor) {
		super(treeModel);
		this.acceptor = acceptor;
		dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
	}
}
