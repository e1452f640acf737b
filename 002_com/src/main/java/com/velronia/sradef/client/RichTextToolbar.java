/*
 * Builds a two-row formatting toolbar for a RichTextArea and wires every control to one shared
 * ToolbarListener. That listener dispatches clicks, list changes and key releases by comparing the
 * sender against the toolbar's widget fields. Buttons and lists are created only for the
 * formatters the editor returns, so the fields for an absent formatter stay null. The constructor
 * starts two asynchronous GET requests under serverUrl: one fills the preset options shown in the
 * link dialog, and the other fills linkRecords for the image insert dialog. The link dialog
 * applies a link at once and gives the pre-link HTML to LinkOkListener and LinkCancelListener.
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
import com.google.gwt.user.client.ui.RichTextArea.BasicFormatter;
import com.google.gwt.user.client.ui.RichTextArea.ExtendedFormatter;
import com.google.gwt.user.client.ui.RichTextArea.FontSize;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.ToggleButton;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.xml.client.Document;
import com.google.gwt.xml.client.Element;
import com.google.gwt.xml.client.NodeList;
import com.google.gwt.xml.client.XMLParser;

import java.util.ArrayList;

import unnamed.LookupStrings;

public class RichTextToolbar extends Composite {

  /**
   * Filled by loadEntries and read by showLinkDialog without a null check. It stays null until the
   * constructor assigns it, which must happen before requestEntries can deliver a reply.
   */
  private ArrayList<PresetOption> options = null;

  // Name/value pair shown in the link dialog's preset list.
  private class PresetOption
  {
      private String name;
      private String value;
      private String getName(){ return name; }
      private String getValue(){ return value; }
      private void setName(String _name){ name = _name; }
      private void setValue(String _value){ value = _value; }
  }

  /**
   * A single instance serves every control and the editor. Each handler picks its action by
   * reference comparison of sender with the toolbar's fields, so a widget registered here that
   * matches no field does nothing.
   */
  class ToolbarListener implements ClickListener, ChangeListener, KeyboardListener
  {
    /**
     * The link listeners also reach the editor and serverUrl through this back-reference, as
     * owner.toolbar.
     */
    final RichTextToolbar toolbar;

      @Override
      public void onClick(Widget sender) {
        if (sender == toolbar.boldToggle) {
          toolbar.basicFormatter.toggleBold();
        } else if (sender == toolbar.italicToggle) {
          toolbar.basicFormatter.toggleItalic();
        } else if (sender == toolbar.underlineToggle) {
          toolbar.basicFormatter.toggleUnderline();
        } else if (sender == toolbar.subscriptToggle) {
          toolbar.basicFormatter.toggleSubscript();
        } else if (sender == toolbar.superscriptToggle) {
          toolbar.basicFormatter.toggleSuperscript();
        } else if (sender == toolbar.strikethroughToggle) {
          toolbar.extendedFormatter.toggleStrikethrough();
        } else if (sender == toolbar.rightIndentButton) {
          toolbar.extendedFormatter.rightIndent();
        } else if (sender == toolbar.leftIndentButton) {
          toolbar.extendedFormatter.leftIndent();
        } else if (sender == toolbar.justifyLeftButton) {
          toolbar.basicFormatter.setJustification(RichTextArea.Justification.LEFT);
        } else if (sender == toolbar.justifyCenterButton) {
          toolbar.basicFormatter.setJustification(RichTextArea.Justification.CENTER);
        } else if (sender == toolbar.justifyRightButton) {
          toolbar.basicFormatter.setJustification(RichTextArea.Justification.RIGHT);
        } else if (sender == toolbar.insertLinkButton) {
          insertLinkRecords();
        } else if (sender == toolbar.createLinkButton) {
          showLinkDialog();
        } else if (sender == toolbar.removeLinkButton) {
          toolbar.extendedFormatter.removeLink();
        } else if (sender == toolbar.hrButton) {
          toolbar.extendedFormatter.insertHorizontalRule();
        } else if (sender == toolbar.orderedListButton) {
          toolbar.extendedFormatter.insertOrderedList();
        } else if (sender == toolbar.unorderedListButton) {
          toolbar.extendedFormatter.insertUnorderedList();
        } else if (sender == toolbar.removeFormatButton) {
          toolbar.extendedFormatter.removeFormat();
        } else if (sender == toolbar.editor) {
          toolbar.updateToggleStates();
        }
      }

      @Override
      public void onChange(Widget sender) {
        // Each list applies the selected item's value and then resets to index 0, so the caption
        // shows again and picking the same entry later counts as a new selection.
        if (sender == toolbar.backColorList) {
          toolbar.basicFormatter.setBackColor(
              toolbar.backColorList.getValue(toolbar.backColorList.getSelectedIndex()));
          toolbar.backColorList.setSelectedIndex(0);
        } else if (sender == toolbar.foreColorList) {
          toolbar.basicFormatter.setForeColor(
              toolbar.foreColorList.getValue(toolbar.foreColorList.getSelectedIndex()));
          toolbar.foreColorList.setSelectedIndex(0);
        } else if (sender == toolbar.fontNameList) {
          toolbar.basicFormatter.setFontName(
              toolbar.fontNameList.getValue(toolbar.fontNameList.getSelectedIndex()));
          toolbar.fontNameList.setSelectedIndex(0);
        } else if (sender == toolbar.fontSizeList) {
          // Item 0 of the size list is its caption, so selected index i maps to fontSizes[i - 1];
          // for example, index 4 gives fontSizes[3], which is MEDIUM.
          toolbar.basicFormatter.setFontSize(
              fontSizes[toolbar.fontSizeList.getSelectedIndex() - 1]);
          toolbar.fontSizeList.setSelectedIndex(0);
        }
      }

      @Override
      public void onKeyDown(Widget sender, char keyCode, int modifiers) {
      }

      @Override
      public void onKeyPress(Widget sender, char keyCode, int modifiers) {
      }

      @Override
      public void onKeyUp(Widget sender, char keyCode, int modifiers) {
        // This runs on key up, after the keystroke has moved the caret or changed the text, so
        // keyboard navigation is reflected in the toggle buttons.
        if (sender == toolbar.editor) {
          toolbar.updateToggleStates();
        }
      }

      private void showLinkDialog() {
	 // Captured before createLink, so that LinkCancelListener, and LinkOkListener when its guard
	 // fails, can put the editor back to its content from before the link.
	 String originalHtml = toolbar.editor.getHTML();
        // The link is applied to the current selection right away; the buttons below then either
        // post the linked HTML or restore originalHtml.
        toolbar.extendedFormatter.createLink(LookupStrings.decode(""));
        // The dialog does not auto-hide and is modal, so it stays open until one of its two
        // buttons hides it.
        final DialogBox dialog = new DialogBox(false, true);
        dialog.ensureDebugId(LookupStrings.decode(""));
        dialog.setText(LookupStrings.decode(""));
        final VerticalPanel body = new VerticalPanel();
        body.setSpacing(4);
        dialog.setWidget(body);
        HTML infoBox = new HTML(LookupStrings.decode(""));
        body.add(infoBox);
        body.setCellHorizontalAlignment(
            infoBox,
            HasHorizontalAlignment.ALIGN_CENTER);

        HorizontalPanel url_panel = new HorizontalPanel();
        HTML urlPrefix = new HTML(LookupStrings.decode(""));
        url_panel.add(urlPrefix);
        TextBox urlText = new TextBox();
        urlText.setWidth(LookupStrings.decode(""));
        url_panel.add(urlText);

        final TextBox urlText2 = urlText;

        // preset
        final ListBox presetUrls = new ListBox(false);
        // LinkPresetListener and LinkOkListener receive this same box, so picking a preset fills
        // the field that OK later reads.
        presetUrls.addChangeListener(new LinkPresetListener(this, urlText2, presetUrls));

        // show preset urls
        HorizontalPanel preset_panel = new HorizontalPanel();
        HTML presetPrefix = new HTML(LookupStrings.decode(""));
        preset_panel.add(presetPrefix);
        preset_panel.add(presetUrls);
        body.add(preset_panel);


        HorizontalPanel p = new HorizontalPanel();
        ListBox lb = new ListBox(false);
        lb.addItem(LookupStrings.decode(""), LookupStrings.decode(""));
        final CheckBox cbNewWindow = new CheckBox(LookupStrings.decode(""));
        lb.addItem(LookupStrings.decode(""), LookupStrings.decode(""));

        // This entry is added ahead of the loaded options. Because options is filled
        // asynchronously by loadEntries, a dialog opened before that reply arrives shows only this
        // entry.
        presetUrls.addItem(LookupStrings.decode(""), "");
        for(int s=0;s<toolbar.options.size();++s)
        {
          PresetOption nv = toolbar.options.get(s);
          String value = nv.getName();
          // The preset name is the shown text; the value is what LinkPresetListener copies into
          // the URL box.
          presetUrls.addItem(value, nv.getValue());
        }

        body.add(url_panel);
        p.add(cbNewWindow);
        body.add(p);

        // OK receives the URL box, the new-window check box, the pre-link HTML and the dialog, so
        // it can either post the result or restore the old content.
        Button ok = new Button("", new LinkOkListener(this, urlText2, cbNewWindow, originalHtml, dialog));
        Button cancel = new Button(LookupStrings.decode(""), new LinkCancelListener(this,originalHtml, dialog));

        HorizontalPanel buttonPanel = new HorizontalPanel();
        buttonPanel.add(ok);
        HTMLPanel spacer = new HTMLPanel(LookupStrings.decode(""));
        buttonPanel.add(spacer);
        buttonPanel.add(cancel);
        body.add(buttonPanel);

        dialog.center();
        dialog.setAnimationEnabled(true);
        dialog.show();
      }

    /**
     * linkRecords is filled by the asynchronous content request, so it can still be empty if that
     * reply has not yet arrived when the button is pressed.
     */
    private void insertLinkRecords() {
        ImageInsertDialog d = new ImageInsertDialog(toolbar.linkRecords);
        d.openFor( toolbar.editor, toolbar.serverUrl);
    }

    private ToolbarListener(RichTextToolbar toolbar)
    {
      this.toolbar = toolbar;
    }
  }

  /**
   * The order must match items 1 to 7 of createFontSizeList, because onChange indexes this array
   * by list position minus one.
   */
  private static final FontSize[] fontSizes = new FontSize[] {
      FontSize.XX_SMALL, FontSize.X_SMALL, FontSize.SMALL, FontSize.MEDIUM,
      FontSize.LARGE, FontSize.X_LARGE, FontSize.XX_LARGE
  };
  /**
   * GWT.create generates the implementations of the ImageBundle and Constants interfaces at
   * compile time.
   */
  private ToolbarImages images = (ToolbarImages) GWT.create(ToolbarImages.class);
  private ToolbarStrings strings = (ToolbarStrings) GWT.create(ToolbarStrings.class);
  /**
   * Created during field initialization, before the constructor body assigns editor and the
   * formatters. That is harmless, because the listener only stores this reference and reads the
   * fields when events arrive.
   */
  private ToolbarListener listener = new ToolbarListener(this);
  private VerticalPanel toolbarPanel = new VerticalPanel();
  private HorizontalPanel formatRow = new HorizontalPanel();
  private HorizontalPanel listRow = new HorizontalPanel();
  /**
   * Package-visible because LinkOkListener and LinkCancelListener read and replace its HTML.
   */
  RichTextArea editor;
  /**
   * The toggle and push button fields stay null when their formatter is null. Dispatch compares
   * them by reference, and updateToggleStates checks the formatter before touching them.
   */
  private ToggleButton boldToggle;
  private ToggleButton italicToggle;
  private ToggleButton underlineToggle;
  private ToggleButton subscriptToggle;
  private ToggleButton superscriptToggle;
  private ToggleButton strikethroughToggle;
  private PushButton justifyLeftButton;
  private PushButton justifyCenterButton;
  private PushButton justifyRightButton;
  private PushButton rightIndentButton;
  private PushButton leftIndentButton;
  private PushButton insertLinkButton;
  private PushButton createLinkButton;
  private PushButton removeLinkButton;
  private PushButton hrButton;
  private PushButton orderedListButton;
  private PushButton unorderedListButton;
  private PushButton removeFormatButton;

  private ListBox backColorList;
  private ListBox foreColorList;
  private ListBox fontSizeList;
  private ListBox fontNameList;
  /**
   * Filled by parseEntries and handed to ImageInsertDialog; 20 is only the initial capacity.
   */
  private ArrayList<ImageItem> linkRecords = new ArrayList<ImageItem>(20);

  /**
   * Either formatter can be null, so the constructor and updateToggleStates test each one before
   * use.
   */
  private BasicFormatter basicFormatter;
  private ExtendedFormatter extendedFormatter;

  /**
   * This is the base for both GET requests and the link POST. It is package-visible for
   * LinkOkListener, and the constructor replaces the default.
   */
  String serverUrl = "";


  public RichTextToolbar(RichTextArea editor, String serverUrl)
  {
      // Initialize members.
      this.editor = editor;
      // The formatters are fetched before any control is built, because the null checks below
      // decide which buttons and lists exist.
      this.basicFormatter = editor.getBasicFormatter();
      this.extendedFormatter = editor.getExtendedFormatter();

      // Create the toolbar panels.
      toolbarPanel.add(formatRow);
      toolbarPanel.add(listRow);
      formatRow.setWidth(LookupStrings.decode(""));
      listRow.setWidth(LookupStrings.decode(""));

      // Initialize the widget.
      initWidget(toolbarPanel);
      // setStyleName acts on the element that initWidget has just installed, so these calls must
      // stay after it.
      setStyleName(LookupStrings.decode(""));
      editor.addStyleName(LookupStrings.decode(""));

      // Add the buttons to the first panel.
      if (basicFormatter != null) {
          // Each assignment inside add keeps the widget in a field, which ToolbarListener needs
          // for its reference comparisons.
          formatRow.add(boldToggle = createToggleButton(images.boldImage(), strings.boldTitle()));
          formatRow.add(italicToggle = createToggleButton(images.italicImage(),strings.italicTitle()));
          formatRow.add(underlineToggle = createToggleButton(images.underlineImage(), strings.underlineTitle()));
          formatRow.add(subscriptToggle = createToggleButton(images.subscriptImage(),strings.subscriptTitle()));
          formatRow.add(superscriptToggle = createToggleButton(images.superscriptImage(),strings.superscriptTitle()));
          formatRow.add(justifyLeftButton = createPushButton(images.justifyLeftImage(), strings.justifyLeftTitle()));
          formatRow.add(justifyCenterButton = createPushButton(images.justifyCenterImage(),
                  strings.justifyCenterTitle()));
          formatRow.add(justifyRightButton = createPushButton(images.justifyRightImage(),
                  strings.justifyRightTitle()));
      }
      if (extendedFormatter != null) {
          formatRow.add(strikethroughToggle = createToggleButton(images.strikethroughImage(), strings.strikethroughTitle()));
          formatRow.add(rightIndentButton = createPushButton(images.rightIndentImage(),strings.indentTitle()));
          formatRow.add(leftIndentButton = createPushButton(images.leftIndentImage(),strings.outdentTitle()));
          formatRow.add(hrButton = createPushButton(images.hrImage(), strings.hrTitle()));
          formatRow.add(orderedListButton = createPushButton(images.orderedListImage(), strings.orderedListTitle()));
          formatRow.add(unorderedListButton = createPushButton(images.unorderedListImage(), strings.unorderedListTitle()));
          formatRow.add(insertLinkButton = createPushButton(images.insertLinkImage(), strings.insertLinkTitle()));
          formatRow.add(createLinkButton = createPushButton(images.createLinkImage(), strings.createLinkTitle()));
          formatRow.add(removeLinkButton = createPushButton(images.removeLinkImage(), strings.removeLinkTitle()));
          formatRow.add(removeFormatButton = createPushButton(images.removeFormatImage(),
                  strings.removeFormatTitle()));
      }

      // Add the select lists to the second panel.
      if (basicFormatter != null) {
          listRow.add(backColorList = createColorList(LookupStrings.decode("")));
          listRow.add(foreColorList = createColorList(LookupStrings.decode("")));
          listRow.add(fontNameList = createFormatList());
          listRow.add(fontSizeList = createFontSizeList());
          // The editor drives updateToggleStates only when a basic formatter exists. With only an
          // extended formatter present, the strikethrough toggle is never synced from the caret.
          editor.addKeyboardListener(listener);
          editor.addClickListener(listener);
      }

      // Assigned after the widgets but before the two requests, which read it when building their
      // URLs.
      this.serverUrl = serverUrl;
      // Must exist before requestEntries runs, since loadEntries appends to it when the reply
      // arrives.
      options = new ArrayList<PresetOption>();
      // Both requests are asynchronous and independent, so their replies can arrive in either
      // order.
      requestEntries();
      requestContent();
  }

  /**
   * Sends a GET to a path under serverUrl and routes the reply to loadContent, which parses it
   * into linkRecords. A RequestException thrown while sending is alerted together with the URL,
   * while failures reported later go to onContentError.
   */
  private void requestContent() {

      if(serverUrl == "")
          return;

      RequestBuilder bld = new RequestBuilder(RequestBuilder.GET, URL.encode(serverUrl+LookupStrings.decode("")));
      // The built URL is kept only so that the send-failure alert can show it.
      String str = bld.getUrl();
      
      try
      {
          bld.sendRequest(null, new RequestCallback() {
              @Override
              public void onError(Request request, Throwable exception)
              {
                  onContentError(request, exception);
              }
              @Override
              public void onResponseReceived(Request request, Response response)
              {
                  loadContent(request, response);
              }
          });
      }
      catch(RequestException requestException)
      {
          Window.alert(LookupStrings.decode("") + str + LookupStrings.decode("") + requestException.getMessage() );
          System.out.println(LookupStrings.decode("") + requestException.getMessage() );
      }
  }

  /**
   * Only a 200 reply is parsed, and other statuses are ignored without notice. Any exception from
   * parseEntries is alerted together with the raw response text, and records added before the
   * failure stay in linkRecords.
   */
  public void loadContent(Request request, Response response)
  {
      String text = LookupStrings.decode("");
      try
      {
          if (200 == response.getStatusCode())
          { 
              text = response.getText();

              parseEntries(text);
          }
      }
      catch (Exception ex)
      {
        Window.alert(LookupStrings.decode("") + text + LookupStrings.decode("") + ex.getMessage());
      }
  }

  public void onContentError(Request request, Throwable exception)
  {
      Window.alert(exception.getMessage());
  }

  /**
   * Item 0 is the caption; items 1 to 6 carry the color value that onChange passes to setBackColor
   * or setForeColor. Both color lists are built from this same set of items.
   */
  private ListBox createColorList(String caption) {
    ListBox lb = new ListBox();
    lb.addChangeListener(listener);
    lb.setVisibleItemCount(1);
    lb.addItem(caption);
    lb.addItem(strings.firstColorLabel(), LookupStrings.decode(""));
    lb.addItem(strings.secondColorLabel(), LookupStrings.decode(""));
    lb.addItem(strings.thirdColorLabel(), LookupStrings.decode(""));
    lb.addItem(strings.fourthColorLabel(), LookupStrings.decode(""));
    lb.addItem(strings.fifthColorLabel(), LookupStrings.decode(""));
    lb.addItem(strings.sixthColorLabel(), LookupStrings.decode(""));
    return lb;
  }

  /**
   * These items carry no values, because onChange picks the size by list position.
   */
  private ListBox createFontSizeList() {
    ListBox lb = new ListBox();
    lb.addChangeListener(listener);
    lb.setVisibleItemCount(1);
    lb.addItem(strings.fontSizesLabel());
    lb.addItem(strings.fontSizeXXSmallLabel());
    lb.addItem(strings.fontSizeXSmallLabel());
    lb.addItem(strings.fontSizeSmallLabel());
    lb.addItem(strings.fontSizeMediumLabel());
    lb.addItem(strings.fontSizeLargeLabel());
    lb.addItem(strings.fontSizeXLargeLabel());
    lb.addItem(strings.fontSizeXXLargeLabel());
    return lb;
  }

  /**
   * Each item's value is what onChange passes to setFontName, and item 0 acts as the caption.
   */
  private ListBox createFormatList() {
    ListBox lb = new ListBox();
    lb.addChangeListener(listener);
    lb.setVisibleItemCount(1);
    lb.addItem(strings.fontsLabel(), "");
    lb.addItem(strings.fontNormalLabel(), "");
    lb.addItem(LookupStrings.decode(""), LookupStrings.decode(""));
    lb.addItem(LookupStrings.decode(""), LookupStrings.decode(""));
    lb.addItem(LookupStrings.decode(""), LookupStrings.decode(""));
    lb.addItem(LookupStrings.decode(""), LookupStrings.decode(""));
    lb.addItem(LookupStrings.decode(""), LookupStrings.decode(""));
    lb.addItem(LookupStrings.decode(""), LookupStrings.decode(""));
    return lb;
  }

  /**
   * Every push button is registered with the shared listener, and the tip becomes its hover title.
   */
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
   * Only reflects the formatter's report for the current selection in each toggle's pressed state;
   * no formatter toggle method is called here.
   */
  private void updateToggleStates() {
    if (basicFormatter != null) {
      boldToggle.setDown(basicFormatter.isBold());
      italicToggle.setDown(basicFormatter.isItalic());
      underlineToggle.setDown(basicFormatter.isUnderlined());
      subscriptToggle.setDown(basicFormatter.isSubscript());
      superscriptToggle.setDown(basicFormatter.isSuperscript());
    }
    if (extendedFormatter != null) {
      strikethroughToggle.setDown(extendedFormatter.isStrikethrough());
    }
  }

  /**
   * Mirrors requestContent, but routes the reply to loadEntries and onLoadError, so it fills
   * options instead of linkRecords.
   */
  private void requestEntries() {

    if(serverUrl == "")
        return;
    
    RequestBuilder bld = new RequestBuilder(RequestBuilder.GET, URL.encode(serverUrl+LookupStrings.decode("")));
    String str = bld.getUrl();

    try
    {
        bld.sendRequest(null, new RequestCallback() {
            @Override
            public void onError(Request request, Throwable exception)
            {
                onLoadError(request, exception);
            }
            @Override
            public void onResponseReceived(Request request, Response response)
            {
                loadEntries(request, response);
            }
        });
    }
    catch(RequestException requestException)
    {
        Window.alert(LookupStrings.decode("") + str + LookupStrings.decode("") + requestException.getMessage() );
        System.out.println(LookupStrings.decode("") + requestException.getMessage() );
    }
  }

  /**
   * Only a 200 reply is read. Any exception, including malformed XML or a missing child node, is
   * alerted with the response text, and options added before the failure are kept.
   */
  public void loadEntries(Request request, Response response)
  {
      String text = LookupStrings.decode("");
      try
      {
          if (200 == response.getStatusCode())
          {
              text = response.getText();

              Document responseDom = XMLParser.parse(text);
              NodeList nodes = responseDom.getElementsByTagName(LookupStrings.decode(""));

              for (int count = 0; count < nodes.getLength(); ++count)
              {
                  Element fieldElementDom = (Element) nodes.item(count);

                  // The name and value come from the text of the second and fourth child nodes, so
                  // the exact node layout of the XML, including any whitespace text nodes between
                  // elements, decides which children are read.
                  String name = fieldElementDom.getChildNodes().item(1).
                      getChildNodes().item(0).getNodeValue();

                  String value = fieldElementDom.getChildNodes().item(3).
                      getChildNodes().item(0).getNodeValue();


                  PresetOption nv = new PresetOption();
                  nv.setName(name);
                  nv.setValue(value);
                  options.add(nv);
              }
          } // 200
      }
      catch (Exception ex)
      {
        Window.alert(LookupStrings.decode("") + text + LookupStrings.decode("") + ex.getMessage());
      }
  }

  /**
   * Each matched element must contain the child elements read into url, width, height and index,
   * and each must hold a text node. A missing one raises a NullPointerException, and a non-integer
   * raises a NumberFormatException. Either ends the loop and reaches the alert in loadContent,
   * with earlier records kept.
   */
  private void parseEntries(String response){

      Document responseDom = XMLParser.parse(response);
      NodeList nodes = responseDom.getElementsByTagName("");

      for (int count = 0; count < nodes.getLength(); ++count)
      {
          Element linkNode = (Element) nodes.item(count);

          String url = linkNode.getElementsByTagName(LookupStrings.decode("")).item(0).getFirstChild().getNodeValue();

          String width = linkNode.getElementsByTagName("").item(0).getFirstChild().getNodeValue();

          String height = linkNode.getElementsByTagName(LookupStrings.decode("")).item(0).getFirstChild().getNodeValue();

          String index = linkNode.getElementsByTagName(LookupStrings.decode("")).item(0).getFirstChild().getNodeValue();

          ImageItem imageItem = new ImageItem();

          imageItem.setUrl(url);
          imageItem.setIndex(Integer.parseInt(index));
          imageItem.setHeight(Integer.parseInt(width));
          imageItem.setWidth(Integer.parseInt(height));

          linkRecords.add(imageItem);
        }
    }

    public void onLoadError(Request request, Throwable exception)
    {
        Window.alert(exception.getMessage());
    }
}
