/*
 * Composite that builds a formatting toolbar and a row of drop-down lists for a given
 * RichTextArea, and routes every button click, list change and editor key or click event through
 * one shared ToolbarListener. Buttons exist only for the formatters the area reports, and the same
 * null checks guard later use of them. When a source URL is given, the constructor also starts two
 * asynchronous GET requests: one fills the template list shown in the link dialog, the other fills
 * the settings list handed to ImageDialog. The link dialog hands its submit, cancel and
 * template-choice work to LinkSubmitListener, DialogCancelListener and SelectionTextListener,
 * which reach the editor and URL through the listener's outer field.
 */
package com.velronia.sradef.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ChangeListener;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.KeyboardListener;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.RichTextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.ToggleButton;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.xml.client.Document;
import com.google.gwt.xml.client.Element;
import com.google.gwt.xml.client.NodeList;
import com.google.gwt.xml.client.XMLParser;

import java.util.ArrayList;

import unnamed.StringDecoder;

public class EditorWidget extends Composite {

  /**
   * Single listener for every toolbar widget and for the editor; it works out which one fired by
   * comparing the sender with the stored button and list fields.
   */
  class ToolbarListener implements ClickListener, ChangeListener, KeyboardListener {

    /**
     * Exposes the enclosing widget to the dialog listener classes, which read editor and sourceUrl
     * through it.
     */
    final EditorWidget outer = EditorWidget.this;

    private void showLinkDialog() {

      // Snapshot taken before createLink changes the selection; cancel and a blank submit put it
      // back with setHTML, which undoes that link.
      final String html = editor.getHTML();
      extFormatter.createLink(StringDecoder.decode(""));

      // Not auto-hidden and modal, so the dialog closes only through its buttons' listeners.
      final DialogBox dialog = new DialogBox(false, true);
      dialog.ensureDebugId(StringDecoder.decode(""));
      dialog.setText(StringDecoder.decode(""));

      VerticalPanel verticalpanel = new VerticalPanel();
      verticalpanel.setSpacing(4);
      dialog.setWidget(verticalpanel);
      
      HTML captionHtml;
      captionHtml = new HTML(StringDecoder.decode(""));
      verticalpanel.add(captionHtml);
      verticalpanel.setCellHorizontalAlignment(captionHtml, HasHorizontalAlignment.ALIGN_CENTER);

      HorizontalPanel urlRow = new HorizontalPanel();
      urlRow.add(new HTML(StringDecoder.decode("")));
      final TextBox urlBox = new TextBox();
      final TextBox urlField = urlBox;
      urlBox.setWidth(StringDecoder.decode(""));
      urlRow.add(urlBox);

      ListBox templateBox = new ListBox(false);
      // Choosing a template copies its value into urlField; urlField and urlBox refer to the same
      // TextBox.
      templateBox.addChangeListener(new SelectionTextListener(this, urlField, templateBox));
      HorizontalPanel templateRow = new HorizontalPanel();
      templateRow.add(new HTML(StringDecoder.decode("")));
      templateRow.add(templateBox);
      verticalpanel.add(templateRow);
      HorizontalPanel optionsRow = new HorizontalPanel();
      ListBox targetBox = new ListBox(false);
      targetBox.addItem(StringDecoder.decode(""), StringDecoder.decode(""));

      final CheckBox newWindowBox = new CheckBox(StringDecoder.decode(""));
      targetBox.addItem(StringDecoder.decode(""), StringDecoder.decode(""));

      templateBox.addItem(StringDecoder.decode(""), "");
      // Reads the templates loaded so far; loading is asynchronous, so a dialog opened before
      // onEntriesLoaded has run lists only the first item.
      for (int i = 0; i < templates.size(); i++) {
        TemplateEntry t = (TemplateEntry)templates.get(i);
        templateBox.addItem(t.getText(), t.getValue());
      }

      verticalpanel.add(urlRow);
      optionsRow.add(newWindowBox);
      verticalpanel.add(optionsRow);
      // The submit listener also gets the pre-link snapshot, for the case of a blank URL.
      Button submitButton = new Button("", new LinkSubmitListener(this, urlField, newWindowBox, html, dialog));

      Button buttonInsert = submitButton;
      Button cancelButton = new Button(StringDecoder.decode(""), new DialogCancelListener(this, html, dialog));

      Button buttonCancel = cancelButton;
      HorizontalPanel buttonRow = new HorizontalPanel();
      buttonRow.add(buttonInsert);
      buttonRow.add(new HTMLPanel(StringDecoder.decode("")));
      buttonRow.add(buttonCancel);
      verticalpanel.add(buttonRow);
      dialog.center();
      dialog.setAnimationEnabled(true);
      dialog.show();
    }

    private void showSourceDialog() {
      // Builds a new ImageDialog each time from the settings filled in by parseEntries and the
      // same source URL; like templates, entries may still be empty if loadSource has not
      // completed.
      new ImageDialog(entries).open(editor, sourceUrl);
    }

    // ChangeListener
    public void onChange(Widget sender) {

      // Each list acts as a one-shot menu: the chosen value is applied, then the selection goes
      // back to index 0, so picking the same entry again still fires a change.
      if (sender == backColorBox) {
        formatter.setBackColor(backColorBox.getValue(backColorBox.getSelectedIndex()));
        backColorBox.setSelectedIndex(0);

      } else if (sender == foreColorBox) {
        formatter.setForeColor(foreColorBox.getValue(foreColorBox.getSelectedIndex()));
        foreColorBox.setSelectedIndex(0);

      } else if (sender == fontNameBox) {
        formatter.setFontName(fontNameBox.getValue(fontNameBox.getSelectedIndex()));
        fontNameBox.setSelectedIndex(0);

      } else if (sender == fontSizeBox) {
        // Index 0 is the prompt item, so list index n maps to fontSizes[n - 1]; for example the
        // fifth item (index 4, sizeMedium) selects fontSizes[3], which is MEDIUM.
        formatter.setFontSize(fontSizes[fontSizeBox.getSelectedIndex() - 1]);
        fontSizeBox.setSelectedIndex(0);
      }

    }

    // ClickListener
    public void onClick(Widget sender) {

      // Buttons are compared by reference; a button whose formatter is null stays null and so
      // never matches a sender.
      if (sender == boldButton) {
        formatter.toggleBold();
      } else if (sender == italicButton) {
        formatter.toggleItalic();
      } else if (sender == underlineButton) {
        formatter.toggleUnderline();
      } else if (sender == subscriptButton) {
        formatter.toggleSubscript();
      } else if (sender == superscriptButton) {
        formatter.toggleSuperscript();
      } else if (sender == strikethroughButton) {
        extFormatter.toggleStrikethrough();
      } else if (sender == rightIndentButton) {
        extFormatter.rightIndent();
      } else if (sender == leftIndentButton) {
        extFormatter.leftIndent();
      } else if (sender == leftJustifyButton) {
        formatter.setJustification(RichTextArea.Justification.LEFT);
      } else if (sender == centerJustifyButton) {
        formatter.setJustification(RichTextArea.Justification.CENTER);
      } else if (sender == rightJustifyButton) {
        formatter.setJustification(RichTextArea.Justification.RIGHT);
      } else if (sender == insertLinkButton) {
        showSourceDialog();
      } else if (sender == linkButton) {
        showLinkDialog();
      } else if (sender == removeLinkButton) {
        extFormatter.removeLink();
      } else if (sender == hruleButton) {
        extFormatter.insertHorizontalRule();
      } else if (sender == orderedListButton) {
        extFormatter.insertOrderedList();
      } else if (sender == unorderedListButton) {
        extFormatter.insertUnorderedList();
      } else if (sender == removeFormatButton) {
        extFormatter.removeFormat();
      }

      // A click inside the editor can move the caret, so the toggle buttons are re-synced with the
      // formatting found at the new position.
      if (sender == editor) {

        refreshToolbarState();
      }
    }

    // KeyboardListener
    public void onKeyDown(Widget sender, char keyCode, int modifiers) {
    }

    public void onKeyPress(Widget sender, char keyCode, int modifiers) {
    }

    /**
     * Runs after each key release in the editor, so the toggles follow the formatting at the caret
     * as the user types or moves it.
     */
    public void onKeyUp(Widget sender, char keyCode, int modifiers) {

      if (sender == editor) {
        refreshToolbarState();
      }
    }

  }

  /** A template's title and link, shown in the link dialog. */
  private class TemplateEntry {
    /**
     * Link copied into the URL box when this entry is chosen; text is the label shown in the
     * template list.
     */
    private String value;
    private String text;

    private void setValue(String value) {
      this.value = value;
    }

    private String getText() {
      return text;
    }

    private String getValue() {
      return value;
    }

    private void setText(String text) {
      this.text = text;
    }
  }

  public EditorWidget(RichTextArea editor, String sourceUrl) {
    // Deferred binding supplies the image bundle and the localized strings; both have to exist
    // before any button or list is built.
    images = (EditorImages)GWT.create(EditorImages.class);

    strings = (EditorStrings)GWT.create(EditorStrings.class);

    // Created before the create helpers run, since each helper registers this listener on its
    // widget.
    listener = new ToolbarListener();

    rootPanel = new VerticalPanel();

    toolbarRow = new HorizontalPanel();

    fontRow = new HorizontalPanel();

    this.editor = editor;

    // Either formatter may be null if the area does not support it; the button groups below and
    // refreshToolbarState check each one separately.
    formatter = editor.getBasicFormatter();
    extFormatter = editor.getExtendedFormatter();

    rootPanel.add(toolbarRow);
    rootPanel.add(fontRow);
    toolbarRow.setWidth(StringDecoder.decode(""));
    fontRow.setWidth(StringDecoder.decode(""));

    // setStyleName acts on the wrapped widget, so it comes after initWidget.
    initWidget(rootPanel);
    setStyleName(StringDecoder.decode(""));
    editor.addStyleName(StringDecoder.decode(""));

    if (formatter != null) {

      toolbarRow.add(boldButton = createToggleButton(images.boldIcon(), strings.bold()));
      toolbarRow.add(italicButton = createToggleButton(images.italicIcon(), strings.italic()));
      toolbarRow.add(underlineButton = createToggleButton(images.underlineIcon(), strings.underline()));
      toolbarRow.add(subscriptButton = createToggleButton(images.subscriptIcon(), strings.subscript()));
      toolbarRow.add(superscriptButton = createToggleButton(images.superscriptIcon(), strings.superscript()));
      toolbarRow.add(leftJustifyButton = createPushButton(images.leftJustifyIcon(), strings.justifyLeft()));
      toolbarRow.add(centerJustifyButton = createPushButton(images.centerIcon(), strings.justifyCenter()));
      toolbarRow.add(rightJustifyButton = createPushButton(images.rightJustifyIcon(), strings.justifyRight()));
    }

    if (extFormatter != null) {

      toolbarRow.add(strikethroughButton = createToggleButton(images.strikethroughIcon(),
          strings.strikethrough()));
      toolbarRow.add(rightIndentButton = createPushButton(images.rightIndentIcon(), strings.rightIndent()));
      toolbarRow.add(leftIndentButton = createPushButton(images.leftIndentIcon(), strings.leftIndent()));
      toolbarRow.add(hruleButton = createPushButton(images.hruleIcon(), strings.hrule()));
      toolbarRow.add(orderedListButton = createPushButton(images.orderedListIcon(), strings.orderedList()));
      toolbarRow.add(unorderedListButton = createPushButton(images.unorderedListIcon(), strings.unorderedList()));
      toolbarRow.add(insertLinkButton = createPushButton(images.insertLinkIcon(), strings.insertLink()));
      toolbarRow.add(linkButton = createPushButton(images.linkIcon(), strings.link()));
      toolbarRow.add(removeLinkButton = createPushButton(images.removeLinkIcon(), strings.removeLink()));
      toolbarRow.add(removeFormatButton = createPushButton(images.removeFormatIcon(), strings.removeFormat()));

    }

    // The drop-down row and the editor's key and click listeners depend only on the basic
    // formatter; without it, toolbar state is never refreshed.
    if (formatter != null) {

      // Both colour lists reuse createFontNameBox and differ only in their title item.
      fontRow.add(backColorBox = createFontNameBox(StringDecoder.decode("")));
      fontRow.add(foreColorBox = createFontNameBox(StringDecoder.decode("")));
      fontRow.add(fontNameBox = createHeadingBox());
      fontRow.add(fontSizeBox = createFontSizeBox());
      editor.addKeyboardListener(listener);
      editor.addClickListener(listener);
    }
    // sourceUrl and templates are set before the two loaders run, because the loaders read
    // sourceUrl and onEntriesLoaded appends to templates.
    this.sourceUrl = sourceUrl;
    templates = new ArrayList<TemplateEntry>();
    loadEntries();
    loadSource();
  }

  private PushButton createPushButton(AbstractImagePrototype img, String tip) {
    PushButton pb = new PushButton(img.createImage());
    pb.addClickListener(listener);
    pb.setTitle(tip);
    return pb;
  }

  private ToggleButton createToggleButton(AbstractImagePrototype img, String tip) {
    ToggleButton tb = new ToggleButton(img.createImage());
    tb.addClickListener(listener);
    tb.setTitle(tip);
    return tb;
  }

  /**
   * Item 0 is the title that onChange resets to after each pick; the six entries after it pair a
   * localized label with the value passed straight to the formatter.
   */
  private ListBox createFontNameBox(String title) {
    ListBox lb = new ListBox();
    lb.addChangeListener(listener);
    lb.setVisibleItemCount(1);

    lb.addItem(title);
    lb.addItem(strings.fontFamily1(), StringDecoder.decode(""));
    lb.addItem(strings.fontFamily2(), StringDecoder.decode(""));
    lb.addItem(strings.fontFamily3(), StringDecoder.decode(""));
    lb.addItem(strings.fontFamily4(), StringDecoder.decode(""));
    lb.addItem(strings.fontFamily5(), StringDecoder.decode(""));
    lb.addItem(strings.fontFamily6(), StringDecoder.decode(""));
    return lb;
  }

  /**
   * A prompt followed by seven sizes, in the same order as fontSizes, so the offset by one in
   * onChange lines them up.
   */
  private ListBox createFontSizeBox() {
    ListBox lb = new ListBox();
    lb.addChangeListener(listener);
    lb.setVisibleItemCount(1);

    lb.addItem(strings.fontSizePrompt());
    lb.addItem(strings.sizeXxSmall());
    lb.addItem(strings.sizeXSmall());
    lb.addItem(strings.sizeSmall());
    lb.addItem(strings.sizeMedium());
    lb.addItem(strings.sizeLarge());
    lb.addItem(strings.sizeXLarge());
    lb.addItem(strings.sizeXxLarge());
    return lb;
  }

  /**
   * Built for fontNameBox, so the value of whichever entry is picked is passed to setFontName.
   */
  private ListBox createHeadingBox() {
    ListBox lb = new ListBox();
    lb.addChangeListener(listener);
    lb.setVisibleItemCount(1);

    lb.addItem(strings.headingNormal(), "");
    lb.addItem(strings.headingNone(), "");
    lb.addItem(StringDecoder.decode(""), StringDecoder.decode(""));
    lb.addItem(StringDecoder.decode(""), StringDecoder.decode(""));
    lb.addItem(StringDecoder.decode(""), StringDecoder.decode(""));
    lb.addItem(StringDecoder.decode(""), StringDecoder.decode(""));
    lb.addItem(StringDecoder.decode(""), StringDecoder.decode(""));
    lb.addItem(StringDecoder.decode(""), StringDecoder.decode(""));

    return lb;
  }

  /**
   * Sets each toggle button's down state from what the formatter reports at the current selection;
   * push buttons carry no state and are left alone.
   */
  private void refreshToolbarState() {

    if (formatter != null) {
      boldButton.setDown(formatter.isBold());
      italicButton.setDown(formatter.isItalic());
      underlineButton.setDown(formatter.isUnderlined());
      subscriptButton.setDown(formatter.isSubscript());
      superscriptButton.setDown(formatter.isSuperscript());
    }

    if (extFormatter != null) {

      strikethroughButton.setDown(extFormatter.isStrikethrough());
    }

  }

  private HorizontalPanel toolbarRow;
  private HorizontalPanel fontRow;
  private VerticalPanel rootPanel;
  private EditorImages images;
  private EditorStrings strings;
  private ToolbarListener listener;
  /**
   * Package-private so the dialog listeners can read and replace the editor's HTML through
   * ToolbarListener.outer.
   */
  RichTextArea editor;
  private RichTextArea.BasicFormatter formatter;
  private RichTextArea.ExtendedFormatter extFormatter;
  private ToggleButton boldButton;
  private PushButton linkButton;
  private PushButton unorderedListButton;
  private PushButton rightIndentButton;
  private ToggleButton strikethroughButton;
  private ListBox fontSizeBox;
  private ListBox fontNameBox;
  private PushButton insertLinkButton;
  private PushButton orderedListButton;
  private PushButton removeLinkButton;
  private PushButton removeFormatButton;
  private PushButton hruleButton;
  private ToggleButton superscriptButton;
  private ToggleButton subscriptButton;
  private ToggleButton underlineButton;
  private ToggleButton italicButton;
  private ListBox foreColorBox;
  private ListBox backColorBox;
  private PushButton leftIndentButton;
  private PushButton rightJustifyButton;
  private PushButton centerJustifyButton;
  private PushButton leftJustifyButton;
  /**
   * Settings parsed by parseEntries from the source response and passed to ImageDialog; filled
   * asynchronously after construction.
   */
  private ArrayList<ClientSettings> entries = new ArrayList<ClientSettings>(20);
  /**
   * Base for both GET requests and for the link POST; package-private so LinkSubmitListener can
   * read it.
   */
  String sourceUrl = "";
  private ArrayList<TemplateEntry> templates = null;

  /**
   * Seven sizes in the order of the size list's items after its prompt.
   */
  private static final RichTextArea.FontSize fontSizes[] = new RichTextArea.FontSize[] {
    RichTextArea.FontSize.XX_SMALL, RichTextArea.FontSize.X_SMALL,
      RichTextArea.FontSize.SMALL, RichTextArea.FontSize.MEDIUM,
      RichTextArea.FontSize.LARGE, RichTextArea.FontSize.X_LARGE, RichTextArea.FontSize.XX_LARGE};

  /**
   * Starts an asynchronous GET for the template list; the result arrives in onEntriesLoaded or
   * onEntriesError.
   */
  private void loadEntries(){
    if (sourceUrl == "") return;
    RequestBuilder reqBuilder = new RequestBuilder(RequestBuilder.GET, URL.encode(sourceUrl + StringDecoder.decode("")));
    // Kept only to name the URL in the alert if sending fails.
    String requestString = reqBuilder.getUrl();
    try{
      reqBuilder.sendRequest(null, new RequestCallback(){
        public void onError(Request req, Throwable error){
          onEntriesError(req, error);
        }
        public void onResponseReceived(Request req, Response res){
          onEntriesLoaded(req, res);
        }
      });
    }catch(RequestException e){
      // sendRequest throws RequestException when the request cannot be started; the user sees an
      // alert and the message is also printed.
      Window.alert(StringDecoder.decode("") + requestString + StringDecoder.decode("") + e.getMessage());
      System.out.println(StringDecoder.decode("") + e.getMessage());
    }
  }
  
  public void onEntriesError(Request req, Throwable error){
    Window.alert(error.getMessage());
  }
  
  public void onEntriesLoaded(Request req, Response res){
    String entriesXml = StringDecoder.decode("");
    try{
      // Non-200 replies are ignored silently, so templates stays as it was.
      if (200 != res.getStatusCode()){
        return;
      }
      entriesXml = res.getText();
      Document doc = XMLParser.parse(entriesXml);
      NodeList entryNodes = doc.getElementsByTagName(StringDecoder.decode(""));
      for (int i = 0; i < entryNodes.getLength(); i++){
        Element entryNode = (Element)entryNodes.item(i);
        // Title and url come from child nodes 1 and 3 of each matching element and their first
        // child's value; any other layout ends in an exception, which the catch turns into an
        // alert showing the received XML.
        String title = entryNode.getChildNodes().item(1).getChildNodes().item(0).getNodeValue();
        String url = entryNode.getChildNodes().item(3).getChildNodes().item(0).getNodeValue();
        TemplateEntry te = new TemplateEntry();
        te.setText(title);
        te.setValue(url);
        templates.add(te);
      }
    }catch(Exception e){
      Window.alert(StringDecoder.decode("") + entriesXml + StringDecoder.decode("") + e.getMessage());
    }
  }
  
  /**
   * Same request pattern as loadEntries, but the reply feeds parseEntries and the entries list.
   */
  private void loadSource(){
    if (sourceUrl == "") return;
    RequestBuilder reqBuilder = new RequestBuilder(RequestBuilder.GET, URL.encode(sourceUrl + StringDecoder.decode("")));
    String requestString = reqBuilder.getUrl();
    try{
      reqBuilder.sendRequest(null, new RequestCallback(){
        public void onResponseReceived(Request req, Response res){
          onSourceLoaded(req, res);
        }
        public void onError(Request req, Throwable error){
          onSourceError(req, error);
        }
      });
    }catch(RequestException e){
      Window.alert(StringDecoder.decode("") + requestString + StringDecoder.decode("") + e.getMessage());
      System.out.println(StringDecoder.decode("") + e.getMessage());
    }
  }
  
  public void onSourceError(Request req, Throwable error){
    Window.alert(error.getMessage());
  }
  
  public void onSourceLoaded(Request req, Response res){
    String srcXml = StringDecoder.decode("");
    try{
      // Non-200 replies leave entries untouched; any parse failure, including a failed
      // Integer.parseInt, ends in an alert showing the received text.
      if (200 != res.getStatusCode()){
        return;
      }
      srcXml = res.getText();
      parseEntries(srcXml);
    }catch(Exception e){
      Window.alert(StringDecoder.decode("") + srcXml + StringDecoder.decode("") + e.getMessage());
    }
  }
  
  /**
   * For each matching element, reads four child elements by tag name and takes the text of the
   * first one; a missing element or text node throws, and onSourceLoaded catches it.
   */
  private void parseEntries(String entriesXml){
    Document doc = XMLParser.parse(entriesXml);
    NodeList entryNodes = doc.getElementsByTagName("");
    for (int i = 0; i < entryNodes.getLength(); i++){
      Element entryNode = (Element)entryNodes.item(i);
      String token = entryNode.getElementsByTagName(StringDecoder.decode("")).item(0).getFirstChild().getNodeValue();
      String offset = entryNode.getElementsByTagName("").item(0).getFirstChild().getNodeValue();
      String limit = entryNode.getElementsByTagName(StringDecoder.decode("")).item(0).getFirstChild().getNodeValue();
      String retryCount = entryNode.getElementsByTagName(StringDecoder.decode("")).item(0).getFirstChild().getNodeValue();
      ClientSettings cs = new ClientSettings();
      cs.setToken(token);
      // parseInt throws NumberFormatException on non-numeric text; settings parsed before the
      // failing element stay in the list.
      cs.setRetryCount(Integer.parseInt(retryCount));
      cs.setOffset(Integer.parseInt(offset));
      cs.setLimit(Integer.parseInt(limit));
      entries.add(cs);
    }
  }
}
