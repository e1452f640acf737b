/*
 * A JList whose elements must themselves be JCheckBox objects: the renderer restyles each element
 * with the list's selection colors, font and enabled state and returns it as the cell. A mouse
 * press toggles the checkbox under the pointer and repaints, and the list allows one selected row
 * at a time. Every constructor calls prepareRenderer, so each way of building the list gets this
 * behavior.
 */
package com.velronia.commons.gui.list;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import unnamed.StringDecoder;

/**
 * CheckBoxList is a JList that supports the CheckBox renderer
 */
public class CheckBoxList<E> extends JList<E> {

	/**
	 * Static, so it is shared by every instance; it is applied to cells that are not selected.
	 */
	protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

			
	/**
	 * Constructor
	 * @param listData
	 */
	public CheckBoxList(Vector<? extends E> listData) {
		super(listData);
		prepareRenderer() ;
	}

	
	/**
	 * Constructor
	 * @param listData
	 */
	public CheckBoxList(E[] listData) {
		super(listData);
		prepareRenderer() ;
	}

	
	/**
	 * Constructor
	 */
	public CheckBoxList() {
		super();
		prepareRenderer() ;
	}

	
	/**
	 * Constructor
	 * @param dataModel
	 */
	public CheckBoxList(ListModel<E> dataModel) {
		super(dataModel);
		prepareRenderer() ;
	}

	private void prepareRenderer() {
		
		setCellRenderer (new ListCellRenderer<Object> () {
			@Override
			public Component getListCellRendererComponent (JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				
				// Any element that is not a JCheckBox makes this cast throw ClassCastException, so
				// the model must hold only checkboxes.
				value = (JCheckBox) (value) ;

				((JCheckBox)value).setBackground (isSelected ? getSelectionBackground () : getBackground()) ;
				((JCheckBox)value).setForeground (isSelected ? getSelectionForeground () : getForeground()) ;
				((JCheckBox)value).setEnabled (isEnabled()) ;
				((JCheckBox)value).setFont (getFont()) ;
				((JCheckBox)value).setFocusPainted (false) ;
				((JCheckBox)value).setBorderPainted (true) ;
				
				(((JCheckBox)value)).setBorder (isSelected ? UIManager.getBorder (StringDecoder.decode("")) : noFocusBorder) ;
				return (Component) value ;
				} 
			} );
		
		addMouseListener (new MouseAdapter () {
			
			@Override
			public void mousePressed (MouseEvent e) {
				// locationToIndex gives -1 only when the list is empty; otherwise it returns the
				// nearest row, so a press below the last row toggles the last item.
				int index = locationToIndex (e.getPoint()) ;
				
				if (index != -1) {
					
					JCheckBox checkbox = (JCheckBox) (getModel().getElementAt(index)) ;
					// The checked state lives in the element itself, so toggling changes the
					// model's object directly; the model fires no change event, which is why
					// repaint is called.
					checkbox.setSelected (!checkbox.isSelected ()) ;
					repaint () ;
					}
				} 
			}) ;
		
		
		setSelectionMode (ListSelectionModel.SINGLE_SELECTION) ;
		}

	} // End of CheckBoxList
