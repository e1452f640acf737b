/*
 * Lets the user pick one entry of an ItemGroup. A grid lists each ChoiceItem's index, label and
 * description, a list box offers the same indexes, and a password field appears when the group is
 * expanded. The constructor stores its collaborators and calls buildUi, which creates the list box
 * before buildGrid fills it, then installs the layout. On submit, the password is checked through
 * verifyPassword when needed, and the flow ends in submitChoice. submitChoice passes the group
 * name, the chosen index and the password to the MessageHandler, then hides the dialog.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import unnamed.StringDecoder;

public class ItemPickerDialog extends DialogBox {

   private String        path;
   private String        sessionId;
   /**
    * Its getIndex() is used as the item count, so getCells() must hold at least that many entries.
    */
   private ItemGroup     listing;
   private FileManagerServiceAsync service;
   private DockPanel     layout;
   private MessageHandler reporter;
   private ListBox       optionBox;
   /**
    * Null unless the group is expanded; focusPassword and submit both test for that.
    */
   private PasswordTextBox passwordBox;
   /**
    * Column positions shared by the header row and every item row.
    */
   private int indexColumn = 0;
   private int descriptionColumn = 2;
   private int labelColumn = 1;
   /**
    * buildGrid stores the table here and also returns it into buildUi's local variable of the same
    * name.
    */
   private ActionTable grid;

   // ------------------------------------------------------------------
   private void buildUi() {
      layout = new DockPanel();
      layout.setStyleName(StringDecoder.decode(""));

      // The heading text ends with the item count.
      HTML h = new HTML(StringDecoder.decode("") + listing.getIndex());
      h.setStyleName(StringDecoder.decode(""));
      HorizontalPanel hp;
      Button cancelButton = new Button(StringDecoder.decode(""));
      cancelButton.setStyleName(StringDecoder.decode(""));
      cancelButton.addClickHandler(new  ClickHandler() {
         public void onClick(ClickEvent event) {
            hide();
         }
      });
      Button submitButton = new Button("");
      submitButton.setStyleName(StringDecoder.decode(""));
      submitButton.addClickHandler(new ClickHandler() {
         public void onClick(ClickEvent event) {
            submit();
         }
      });
      VerticalPanel subPanel = new VerticalPanel();
      subPanel.setStyleName(StringDecoder.decode(""));
      subPanel.add(h);
      // The password row exists only for expanded groups, which matches the check in submit.
      if(listing.isExpanded()) {
         hp = new HorizontalPanel();
         hp.setStyleName(StringDecoder.decode(""));
         HTML l = new HTML(StringDecoder.decode(""));
         hp.add(l);
         passwordBox = new PasswordTextBox();
         hp.add(passwordBox);
         subPanel.add(hp);
      }
      optionBox = new ListBox();
      optionBox.setStyleName(StringDecoder.decode(""));
      hp = new HorizontalPanel();
      hp.setStyleName(StringDecoder.decode(""));
      hp.add(cancelButton);
      hp.add(submitButton);
      hp.add(optionBox);
      cancelButton.setTitle(StringDecoder.decode(""));
      // Must come after optionBox is created, because buildGrid adds one list entry per item.
      Widget grid = buildGrid();

      ScrollPanel scrollPanel = new ScrollPanel();
      scrollPanel.setStyleName(StringDecoder.decode(""));
      scrollPanel.add(grid);

      layout.add(subPanel, DockPanel.NORTH);
      layout.add(scrollPanel, DockPanel.CENTER);
      layout.add(hp, DockPanel.SOUTH);
   }

   // ------------------------------------------------------------------
   public void focusPassword() {
      if (passwordBox != null) {
         passwordBox.setFocus(true);
      }
   }

   // ------------------------------------------------------------------
   private void submitChoice(final int selected, final String password) {
      // Runs only after any needed password check has succeeded.
      reporter.handleCodedMessage(listing.getName(), selected, password);
      hide();
   }

   // ------------------------------------------------------------------
   // Checks the password on the server if the item requires one, then
   // submits the choice. A failed check is reported to the user.
   private void submit() {
      // Make sure password specified, if applicable.

      if (passwordBox != null && passwordBox.getText().isEmpty() ) {
         // An empty password stops here, before any selection parsing or server call.
         reporter.handleMessage(StringDecoder.decode(""),StringDecoder.decode(""));
         return;
      }

      // Find the item the user has selected.
      int x = Integer.MAX_VALUE;

      // Position 0 maps straight to Integer.MAX_VALUE. Other positions parse the entry's value,
      // which addItem(label) sets to the label text, so "3" gives 3. A non-numeric label, or -1
      // when nothing is selected (getValue throws), falls back to Integer.MAX_VALUE.
      if(optionBox.getSelectedIndex() == 0)  {
         x = Integer.MAX_VALUE;
      } else {
         try {
            x = Integer.parseInt(optionBox.getValue(optionBox.getSelectedIndex()));
         }catch(Exception e) {
            x = Integer.MAX_VALUE;
         }
      }
      // A final copy, so the callback below can use it.
      final int selected = x;

      // passwordBox is non-null here, since buildUi creates it under the same condition.
      if( listing.isExpanded() ) {
         // Validate password if needed.
         service.verifyPassword(path, sessionId, listing.getName(), passwordBox.getText(), new AsyncCallback<Boolean>() {
            // A failure shows the server message and leaves the dialog open for another try.
            public void onFailure(Throwable caught) {
               reporter.handleMessage(StringDecoder.decode(""), caught.getMessage());
            }
            public void onSuccess(Boolean result) {
               // Only a true result submits, using the typed password; false shows an error and
               // keeps the dialog open.
               if( result == true ) {
                  submitChoice(selected, passwordBox.getText());
               } else {
                  reporter.handleMessage(StringDecoder.decode(""),StringDecoder.decode(""));
               }
            }
         });
      } else {
         // Groups without a password submit at once, with a decoded constant in place of the
         // password.
         submitChoice(selected,StringDecoder.decode(""));
      }
   }

   // ------------------------------------------------------------------
   public ItemPickerDialog( ItemGroup grp, MessageHandler reporter, FileManagerServiceAsync service, String path, String sessionId) {
      // The dialog does not auto-hide and is modal, so only cancel or a successful submit closes
      // it.
      super(false,true);
      this.reporter = reporter;
      this.listing  = grp;
      this.path = path;
      this.sessionId = sessionId;
      this.service = service;
      setText(StringDecoder.decode("") + grp.getName());

      buildUi();
      setWidget(layout);
   }

   // ------------------------------------------------------------------
   private Widget buildGrid() {
      // Row 0 is the header, so item x goes on row x + 1.
      grid = new ActionTable();
      grid.getCellFormatter().setWidth(0,indexColumn,StringDecoder.decode(""));
      grid.getCellFormatter().setWidth(0,labelColumn,StringDecoder.decode(""));
      grid.getCellFormatter().setWidth(0,descriptionColumn,StringDecoder.decode(""));
      Label l = new Label(StringDecoder.decode(""));
      l.setStyleName(StringDecoder.decode(""));
      Label l1 = new Label("");
      l1.setStyleName(StringDecoder.decode(""));
      Label l2 = new Label(StringDecoder.decode(""));
      l2.setStyleName(StringDecoder.decode(""));
      grid.setWidget(0, indexColumn, l);
      grid.setWidget(0, labelColumn, l1);
      grid.setWidget(0, descriptionColumn, l2);
      grid.setCellPadding(0);
      grid.setStyleName(StringDecoder.decode(""));
      grid.setHeight(StringDecoder.decode(""));

      // Upper bound used by the padding loop below.
      int actionsCount = 16;

      ChoiceItem[] cells  = listing.getCells();
      String label;
      for( int x = 0; x < listing.getIndex();x++) {
         ChoiceItem cell = cells[x];
         // An index of Integer.MAX_VALUE shows decoded text instead of a number. The same label
         // goes into optionBox, so a list position equals the grid row minus one.
         label =cell.getIndex() == Integer.MAX_VALUE ? StringDecoder.decode("") : cell.getIndex()+"";
         optionBox.addItem( label);
         grid.setWidget(x+1,indexColumn,new Label(label));
         grid.setWidget(x+1,labelColumn,new Label(cell.getLabel()));
         grid.setWidget(x+1,descriptionColumn,new Label(cell.getDescription()));
      }

      // Fill the remaining rows with placeholder cells.
      for(int x = listing.getIndex(); x < actionsCount - listing.getIndex(); x++) {
         // Padding runs from the item count up to 16 minus that count. With 5 items, x goes from 5
         // to 10 and fills rows 6 to 11. With 8 or more items the loop does not run.
         grid.setWidget(x+1,indexColumn,new HTML(StringDecoder.decode("")));
         grid.setWidget(x+1,labelColumn,new HTML(StringDecoder.decode("")));
         grid.setWidget(x+1,descriptionColumn,new HTML(StringDecoder.decode("")));
      }

      return grid;
   }

}
