/*
 * Shows a modal dialog with a message, a list box filled from an option array, and two buttons
 * that both close it after notifying a ChoiceListener. The first button sends the caller's index
 * and the text selected in the list through onChoiceText. The second sends only the index through
 * onChoice and ignores the list. The constructor stores the listener before building the widgets,
 * and buildUi must run before setWidget because buildUi is what creates the layout panel.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.VerticalPanel;

import unnamed.StringDecoder;

public class ChoiceDialog2  extends DialogBox{

   private ListBox       optionList;
   private HTML		       messageHtml;
   private DockPanel     layout;
   /**
    * Both buttons call this without a null check, so it must be non-null before either button is
    * clicked.
    */
   private ChoiceListener handler;
   
   // ------------------------------------------------------------------
   private void buildUi(String dialogMessage, final String[] options, final int index, final int index2) {
      layout = new DockPanel();
      messageHtml = new HTML(dialogMessage);
      optionList = new ListBox();
      
      Button option1   = new Button( StringDecoder.decode(""));
      Button option2   = new Button( StringDecoder.decode(""));

      for (String value : options) {
         optionList.addItem(value);
      }

      option1.addClickHandler( new ClickHandler() {
         public void onClick(ClickEvent event) {
            chooseOption(index);
         }
      });
      option2.addClickHandler( new ClickHandler() {
         public void onClick(ClickEvent event) {
            // Uses only the constructor's index; the list selection is never read on this path.
            handler.onChoice( index );
            hide();
         }
      });

      VerticalPanel messagePanel = new VerticalPanel();
      messagePanel.setStyleName(StringDecoder.decode(""));
      
      messageHtml.setStyleName(StringDecoder.decode(""));
      optionList.setStyleName(StringDecoder.decode(""));
      
      option1.setStyleName(StringDecoder.decode(""));
      option2.setStyleName(StringDecoder.decode(""));
      messagePanel.add(messageHtml);
      messagePanel.add(optionList);
      
      FlowPanel fp = new FlowPanel();
      fp.add(option1);
      fp.add(option2);

      layout.add(messagePanel,DockPanel.NORTH);
      layout.add(fp, DockPanel.SOUTH);
   }

   // ------------------------------------------------------------------
   public ChoiceDialog2(ChoiceListener handler, final int index, String dialogTitle, String dialogMessage, final String[] options, final int index2) {
      // The dialog does not auto-hide and is modal, so only the two buttons close it.
      super(false,true);
      this.handler = handler;
      this.setText( dialogTitle);
      buildUi( dialogMessage, options, index, index2 );      

      setWidget(layout);
   }

   // ------------------------------------------------------------------
   private void chooseOption(int index) {
      // Reads the selection when the button is clicked, not when the dialog is built, then hides
      // the dialog.
      String text = optionList.getSelectedItemText();
      handler.onChoiceText(index, text);
      hide();
   }

};
