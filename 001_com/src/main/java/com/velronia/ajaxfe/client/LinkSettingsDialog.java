/*
 * Modal-style form for configuring a link to a file or folder, laid out as an 11-row, two-column
 * grid with labels on the left and inputs on the right. The constructor creates the widgets that
 * buildForm relies on, then buildForm fills the grid, wires the buttons and prefills text boxes
 * from the static saved* values. Pressing OK checks the password requirement, passes every field
 * to the SearchListener through submitSearch, copies the name, title, URL and path back into the
 * static fields, and closes the dialog. Because those fields are static, the last values submitted
 * are shared by every later instance and reappear when it opens.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;

import unnamed.StringDecoder;

public class LinkSettingsDialog extends DialogBox {

    private Button                 okButton;
    ListBox                        optionList;
    private Button                 cancelButton;
    /**
     * Static so the values survive across dialog instances; they are written only on a successful
     * OK click and read when the next form is built.
     */
    public static String           savedUrl;
    public static String           savedPath;
    TextBox                        nameBox;
    TextBox                        titleBox;
    /**
     * Each ROW_* constant is a grid row index; together they cover 0 through 10, matching the 11
     * rows allocated in buildForm.
     */
    private final static int       ROW_URL       = 6;
    CheckBox                       rememberBox;
    ListBox                        visibilityList = new ListBox();
    private final static int       ROW_TITLE     = 5;
    TextArea                       messageBox;
    private Grid                   formGrid;
    TextBox                        urlBox;
    private final static int       ROW_PASSWORD  = 7;
    private final static int       ROW_NAME      = 4;
    public static String           savedName;
    private final static int       ROW_MESSAGE   = 9;
    public static String           savedTitle;
    /**
     * Read by the OK handler at click time; it is set in the constructor before buildForm, so the
     * handler sees the caller's value.
     */
    boolean                        requirePassword;
    private final static int       ROW_SCOPE     = 1;
    TextBox                        pathBox;
    /**
     * Receives every submitted field through submitSearch; it is the only way the entered values
     * leave the dialog.
     */
    SearchListener                 handler;
    private final static int       ROW_REMEMBER  = 3;
    PasswordTextBox                passwordBox;
    private final static int       ROW_PATH      = 8;
    private final static int       ROW_OPTION    = 2;
    private final static int       ROW_IMAGE     = 0;
    private final static int       ROW_BUTTONS   = 10;

    /**
     * folder picks the caption, header text and icon; optionPick is the initial index into the
     * option list; remember sets the checkbox.
     */
    public LinkSettingsDialog(SearchListener h, final boolean folder, final String filePath, int optionPick, final boolean remember, boolean requirePassword) {

        // These three widgets must exist before buildForm runs, because buildForm styles them and
        // places them in the grid; the remaining inputs are created inside buildForm itself.
        optionList = new ListBox();
        pathBox = new TextBox();
        messageBox = new TextArea();
        handler = h;
        this.requirePassword = requirePassword;
        if (folder)
            setText(StringDecoder.decode(""));
        else
            setText(StringDecoder.decode(""));

        buildForm(folder, optionPick, remember);
        // Runs after buildForm, so filePath overrides any savedPath prefilled there, and the path
        // box always opens showing the caller's path.
        pathBox.setText(filePath);
        setWidget(formGrid);
    }

    private void buildForm(final boolean folder, int optionPick, final boolean remember) {
        // Eleven rows by two columns, one row per ROW_* constant.
        formGrid = new Grid(11, 2);
        formGrid.setStyleName(StringDecoder.decode(""));

        okButton = new Button(StringDecoder.decode(""));
        cancelButton = new Button(StringDecoder.decode(""));
        okButton.setStyleName(StringDecoder.decode(""));
        cancelButton.setStyleName(StringDecoder.decode(""));

        // The handler reads titleBox, nameBox and the other inputs only when clicked, after
        // buildForm has created them, so creating them later in the method is fine.
        okButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                if (titleBox.getText() == null || titleBox.getText().length() == 0) {
                    titleBox.setText("");
                }

                if (nameBox.getText() == null || nameBox.getText().length() == 0) {
                    nameBox.setText("");
                }

                // When a password is required and the box is empty, only an alert is shown;
                // nothing is submitted and the dialog stays open for correction.
                if (requirePassword && passwordBox.getText().length() == 0) {
                    Window.alert(StringDecoder.decode(""));
                } else {
                    // The option's value string is parsed as an int; the first visibility entry
                    // (index 0) maps to true and any other to false.
                    handler.submitSearch(folder, Integer.parseInt(optionList.getValue(optionList.getSelectedIndex())), visibilityList.getSelectedIndex() == 0 ? true : false,
                            nameBox.getText(), titleBox.getText(), urlBox.getText(), pathBox.getText(), messageBox.getText(), passwordBox.getText(), rememberBox.getValue());
                    // Saved only after submitSearch returns, so a cancelled dialog leaves the
                    // previous saved values untouched.
                    savedTitle = titleBox.getText();
                    savedName = nameBox.getText();
                    savedUrl = urlBox.getText();
                    savedPath = pathBox.getText();
                    hide();
                }
            }
        });

        cancelButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                hide();
            }
        });

        messageBox.setVisibleLines(3);
        messageBox.setWidth(StringDecoder.decode(""));
        pathBox.setWidth(StringDecoder.decode(""));

        // The header HTML is h1, then a middle part chosen by folder, then h2.
        HTML si = new HTML();
        String h1 = StringDecoder.decode("");
        String h2 = StringDecoder.decode("");
        if (folder) {
            si.setHTML(h1 + StringDecoder.decode("") + h2);
        } else {
            si.setHTML(h1 + StringDecoder.decode("") + h2);
        }

        final Image image = new Image();
        if (folder) {
            image.setUrl(StringDecoder.decode(""));
            image.setTitle(StringDecoder.decode(""));
        } else {
            image.setUrl(StringDecoder.decode(""));
            image.setTitle(StringDecoder.decode(""));
        }
        image.addStyleName(StringDecoder.decode(""));
        formGrid.setWidget(ROW_IMAGE, 0, image);
        formGrid.setWidget(ROW_IMAGE, 1, si);

        formGrid.setWidget(ROW_SCOPE, 0, new Label(StringDecoder.decode("")));
        visibilityList.addItem(StringDecoder.decode(""));
        visibilityList.addItem(StringDecoder.decode(""));

        // Thirteen entries are added; optionPick must be a valid index among them when passed to
        // setSelectedIndex below.
        optionList.addItem(StringDecoder.decode(""), "");
        optionList.addItem(StringDecoder.decode(""), StringDecoder.decode(""));
        optionList.addItem(StringDecoder.decode(""), StringDecoder.decode(""));
        optionList.addItem(StringDecoder.decode(""), StringDecoder.decode(""));
        optionList.addItem(StringDecoder.decode(""), StringDecoder.decode(""));
        optionList.addItem(StringDecoder.decode(""), StringDecoder.decode(""));
        optionList.addItem(StringDecoder.decode(""), StringDecoder.decode(""));
        optionList.addItem(StringDecoder.decode(""), StringDecoder.decode(""));
        optionList.addItem(StringDecoder.decode(""), StringDecoder.decode(""));
        optionList.addItem(StringDecoder.decode(""), StringDecoder.decode(""));
        optionList.addItem(StringDecoder.decode(""), StringDecoder.decode(""));
        optionList.addItem(StringDecoder.decode(""), StringDecoder.decode(""));
        optionList.addItem(StringDecoder.decode(""), StringDecoder.decode(""));

        // Initialize the Options box.
        optionList.setSelectedIndex(optionPick);
        // The visibility list shares row ROW_SCOPE with its label set earlier in column 0.
        formGrid.setWidget(ROW_SCOPE, 1, visibilityList);
        formGrid.setWidget(ROW_OPTION, 0, new Label(StringDecoder.decode("")));
        formGrid.setWidget(ROW_OPTION, 1, optionList);
        formGrid.setWidget(ROW_REMEMBER, 0, new Label(StringDecoder.decode("")));
        // rememberBox, nameBox, titleBox, urlBox and passwordBox are created inline here, so the
        // setTitle calls below must come after these lines.
        formGrid.setWidget(ROW_REMEMBER, 1, rememberBox = new CheckBox(StringDecoder.decode("")));
        formGrid.setWidget(ROW_NAME, 0, new Label(StringDecoder.decode("")));
        formGrid.setWidget(ROW_NAME, 1, nameBox = new TextBox());
        formGrid.setWidget(ROW_TITLE, 0, new Label(StringDecoder.decode("")));
        formGrid.setWidget(ROW_TITLE, 1, titleBox = new TextBox());
        formGrid.setWidget(ROW_URL, 0, new Label(StringDecoder.decode("")));
        formGrid.setWidget(ROW_URL, 1, urlBox = new TextBox());
        formGrid.setWidget(ROW_PASSWORD, 0, new Label(StringDecoder.decode("")));
        formGrid.setWidget(ROW_PASSWORD, 1, passwordBox = new PasswordTextBox());
        formGrid.setWidget(ROW_PATH, 0, new Label(StringDecoder.decode("")));
        formGrid.setWidget(ROW_PATH, 1, pathBox);
        formGrid.setWidget(ROW_MESSAGE, 0, new Label(StringDecoder.decode("")));
        formGrid.setWidget(ROW_MESSAGE, 1, messageBox);
        formGrid.setWidget(ROW_BUTTONS, 0, okButton);
        formGrid.setWidget(ROW_BUTTONS, 1, cancelButton);

        visibilityList.setTitle(StringDecoder.decode(""));
        optionList.setTitle(StringDecoder.decode(""));
        nameBox.setTitle(StringDecoder.decode(""));
        titleBox.setTitle(StringDecoder.decode(""));
        urlBox.setTitle(StringDecoder.decode(""));
        pathBox.setTitle(StringDecoder.decode(""));
        messageBox.setTitle(StringDecoder.decode(""));
        rememberBox.setTitle(StringDecoder.decode(""));
        passwordBox.setTitle(StringDecoder.decode(""));

        // Each saved value is applied only when non-null, so before the first successful submit
        // the boxes stay empty.
        if (savedTitle != null) {
            titleBox.setText(savedTitle);
        }
        if (savedName != null) {
            nameBox.setText(savedName);
        }
        if (savedUrl != null) {
            urlBox.setText(savedUrl);
        }
        if (savedPath != null) {
            pathBox.setText(savedPath);
        }
        // Passing false sets the checkbox without firing a value-change event.
        rememberBox.setValue(remember, false);

    }

}
