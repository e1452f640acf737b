package com.velronia.ajaxfu.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.FormElement;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DragDropEventBase;
import com.google.gwt.event.dom.client.DragLeaveEvent;
import com.google.gwt.event.dom.client.DragLeaveHandler;
import com.google.gwt.event.dom.client.DragOverEvent;
import com.google.gwt.event.dom.client.DragOverHandler;
import com.google.gwt.event.dom.client.DropEvent;
import com.google.gwt.event.dom.client.DropHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FileUpload;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

import org.moxieapps.gwt.uploader.client.Uploader;
import org.moxieapps.gwt.uploader.client.events.FileDialogCompleteEvent;
import org.moxieapps.gwt.uploader.client.events.FileDialogCompleteHandler;
import org.moxieapps.gwt.uploader.client.events.FileQueueErrorEvent;
import org.moxieapps.gwt.uploader.client.events.FileQueueErrorHandler;
import org.moxieapps.gwt.uploader.client.events.UploadCompleteEvent;
import org.moxieapps.gwt.uploader.client.events.UploadCompleteHandler;
import org.moxieapps.gwt.uploader.client.events.UploadErrorEvent;
import org.moxieapps.gwt.uploader.client.events.UploadErrorHandler;
import org.moxieapps.gwt.uploader.client.events.UploadStartEvent;
import org.moxieapps.gwt.uploader.client.events.UploadStartHandler;

import unnamed.StringDecoder;

/**
 * GWT entry point for the file upload form
 */
public class AjaxFileUpload implements EntryPoint, UploadAbortHandler
{
   protected static final String COMMUNICATION_ERROR = "";

   final AjaxFileUploadServiceAsync rpcService = (AjaxFileUploadServiceAsync) GWT.create(AjaxFileUploadService.class);
   FileUploadStatusWindow statusWindow = null;
   ConfigParamHolder config = new ConfigParamHolder();
   private FormPanel formPanel;
   private Label dropLabel;
   private Uploader uploader = new Uploader();
   private List<String> uploadedFileNames = new ArrayList<String>();

   @Override
   public void onModuleLoad()
   {
      loadConfigAndBuild();
   }

   // This method is called from onModuleLoad() so that the configuration
   // options can be retrieved from the server
   private void loadConfigAndBuild()
   {
      // Get config parameters from the servlet, then build the widget
      rpcService.getConfigParameters(new AsyncCallback<ConfigParamHolder>()
      {

         @Override
         public void onSuccess(ConfigParamHolder result)
         {
            config = result;
            Widget w = buildWidget();
            RootPanel panel = RootPanel.get(StringDecoder.decode(""));
            panel.add(w);
         }

         @Override
         public void onFailure(Throwable caught)
         {
            if (caught instanceof AFEException)
               showError("", caught.getMessage());
            else
               showError("", caught.getMessage());
         }

      });

   }

   // This method is called once the configuration options have been
   // received. This method builds the form for upload. The form created depends
   // upon whether
   // the configuration is set for dragging-and-dropping the files for upload.
   private Widget buildWidget()
   {
      if (config.isAllowDragDropFileUpload())
         return buildDragDropWidget();
      else
         return buildFormWidget();
   }

   // This method is called by buildFormWidget() when no configuration is
   // present to load the configuration parameters
   // from server and set the action attribute of the form
   private void loadConfigForFormAction()
   {
      rpcService.getConfigParameters(new AsyncCallback<ConfigParamHolder>()
      {

         @Override
         public void onSuccess(ConfigParamHolder result)
         {
            config = result;
            formPanel.setAction(config.getUploadUrl());
         }

         @Override
         public void onFailure(Throwable caught)
         {
            if (caught instanceof AFEException)
               showError("", caught.getMessage());
            else
               showError("", caught.getMessage());
         }
      });

   }

   // Show modal error window
   private void showError(String caption, String message)
   {
      if (caption == null || caption.trim().length() == 0)
      {
         Window.alert(message);
         return;
      }

      Window.alert(caption + StringDecoder.decode("") + message);

   }

   // Method to build files-selection and upload form when drag-and-drop
   // feature is set
   // to false
   private Widget buildFormWidget()
   {

      formPanel = new FormPanel();
      formPanel.setEncoding("");
      formPanel.setMethod(StringDecoder.decode(""));

      // Clear the "accept-charset" attribute of the form
      try
      {
         FormElement formElem = FormElement.as(formPanel.getElement());
         formElem.setAcceptCharset("");
      }
      catch (Throwable th)
      {
      }

      // Create a panel to hold all of the form widgets.
      VerticalPanel p = new VerticalPanel();

      final FileUpload fileUpload = new FileUpload();
      final TextArea commentArea = new TextArea();
      Button button = new Button(StringDecoder.decode(""), new ClickHandler()
      {
         public void onClick(ClickEvent event)
         {
            List<String> names = new ArrayList<String>();
            names.add(fileUpload.getFilename());
            sendFileComments(names, commentArea.getText(), true);
         }
      });

      // Set the tooltip of the button.
      button.setTitle(StringDecoder.decode(""));

      // Set the name of the widget
      fileUpload.setName(StringDecoder.decode(""));

      // Set styles to give the widget the look and feel of a button
      fileUpload.setStyleName(StringDecoder.decode(""));
      button.setStyleName(StringDecoder.decode(""));

      p.add(new HTML(StringDecoder.decode("")));
      p.add(fileUpload);

      p.add(new HTML(StringDecoder.decode("")));
      p.add(button);

      p.add(new HTML(StringDecoder.decode("")));
      commentArea.setCharacterWidth(40);
      commentArea.setVisibleLines(5);
      p.add(commentArea);

      formPanel.addSubmitHandler(new FormPanel.SubmitHandler()
      {

         @Override
         public void onSubmit(FormPanel.SubmitEvent event)
         {
            if (fileUpload.getFilename().length() == 0)
            {
               Window.alert(StringDecoder.decode(""));
               event.cancel();
               return;
            }

            displayUploadStatusWindow();

         }
      });

      formPanel.addSubmitCompleteHandler(new FormPanel.SubmitCompleteHandler()
      {

         @Override
         public void onSubmitComplete(com.google.gwt.user.client.ui.FormPanel.SubmitCompleteEvent event)
         {
            statusWindow.hide();
            if (config.getSuccessUrl() != null && config.getSuccessUrl().length() > 0)
               Window.open(config.getSuccessUrl(), StringDecoder.decode(""), "");

         }
      });
      formPanel.setWidget(p);

      if (config == null)
         loadConfigForFormAction();
      else
         formPanel.setAction(config.getUploadUrl());

      return formPanel;
   }

   // Send comments for the file specified. This file should match to one of the
   // files previous received for uploads and should be on the upload queue
   protected void sendFileComments(List<String> fileNames, String comment, final boolean submitAfter)
   {
      rpcService.setFileComment(fileNames, comment, new AsyncCallback<Void>()
      {

         @Override
         public void onFailure(Throwable caught)
         {
         }

         @Override
         public void onSuccess(Void result)
         {
            if (!submitAfter)
               return;

            try
            {
               formPanel.submit();
            }
            catch (Exception ex)
            {
               Window.alert(StringDecoder.decode(""));
               statusWindow.hide();
            }

         }
      });
   }

   // This method is called when the form is deemed for drag-and-drop
   private Widget buildDragDropWidget()
   {

      VerticalPanel panel = new VerticalPanel();
      final TextArea commentArea = new TextArea();

      // Prepare a label where the dragging can be done and set the style for it
      if (DragDropEventBase.isSupported())
      {
         dropLabel = new Label(config.getDndUploadLabelMessage());
         dropLabel.setStyleName(config.getLandingAreaStyleName());
      }
      else
      {
         dropLabel = new Label(config.getDndUploadWhenNotSupported());
         dropLabel.setStyleName(StringDecoder.decode(""));
      }

      uploader.setUploadURL(config.getUploadUrl()).setButtonImageURL(GWT.getModuleBaseURL() + StringDecoder.decode(""))
            .setButtonWidth(61).setButtonHeight(22).setButtonCursor(Uploader.Cursor.HAND)
            .setButtonAction(Uploader.ButtonAction.SELECT_FILES);

      // Following are the various handles to intercept file upload events
      uploader.setUploadStartHandler(new UploadStartHandler()
      {

         @Override
         public boolean onUploadStart(UploadStartEvent arg0)
         {
            List<String> fileNamesToComments = new ArrayList<String>();
            fileNamesToComments.add(arg0.getFile().getName());
            sendFileComments(fileNamesToComments, commentArea.getText(), false);
            uploadedFileNames.add(arg0.getFile().getName());

            displayUploadStatusWindow();
            return true;
         }
      });

      uploader.setUploadCompleteHandler(new UploadCompleteHandler()
      {

         @Override
         public boolean onUploadComplete(UploadCompleteEvent arg0)
         {
            List<String> fileNamesToComments = new ArrayList<String>();
            fileNamesToComments.add(arg0.getFile().getName());
            uploader.startUpload();

            if (uploader.getStats().getFilesQueued() == 0)
            {
               statusWindow.hide();
               if (config.getSuccessUrl() != null && config.getSuccessUrl().length() > 0)
                  Window.open(config.getSuccessUrl(), StringDecoder.decode(""), "");
            }

            return true;
         }
      });

      uploader.setFileQueueErrorHandler(new FileQueueErrorHandler()
      {

         @Override
         public boolean onFileQueueError(FileQueueErrorEvent arg0)
         {
            Window.alert(StringDecoder.decode("") + arg0.getFile().getName() + StringDecoder.decode("")
                  + arg0.getErrorCode().toString() + StringDecoder.decode("") + arg0.getMessage());
            return true;
         }
      });

      uploader.setUploadErrorHandler(new UploadErrorHandler()
      {

         @Override
         public boolean onUploadError(UploadErrorEvent arg0)
         {
            Window.alert(StringDecoder.decode("") + arg0.getFile().getName() + StringDecoder.decode("")
                  + arg0.getErrorCode().toString() + StringDecoder.decode("") + arg0.getMessage());
            return true;
         }
      });

      uploader.setFileDialogCompleteHandler(new FileDialogCompleteHandler()
      {

         public boolean onFileDialogComplete(FileDialogCompleteEvent fileDialogCompleteEvent)
         {
            if (fileDialogCompleteEvent.getTotalFilesInQueue() > 0 && uploader.getStats().getUploadsInProgress() <= 0)
            {
               uploader.startUpload();
               return true;
            }
            return true;
         }
      });

      // Add a style to the label which highlights the landing area when a file
      // is dragged over it.
      dropLabel.addDropHandler(new DropHandler()
      {

         @Override
         public void onDrop(DropEvent event)
         {
            event.preventDefault();
            uploader.addFilesToQueue(Uploader.getDroppedFiles(event.getNativeEvent()));
            dropLabel.removeStyleName(config.getLandingAreaStyleName() + StringDecoder.decode(""));
         }
      });

      dropLabel.addDragOverHandler(new DragOverHandler()
      {

         @Override
         public void onDragOver(DragOverEvent event)
         {
            dropLabel.addStyleName(config.getLandingAreaStyleName() + StringDecoder.decode(""));
         }
      });

      dropLabel.addDragLeaveHandler(new DragLeaveHandler()
      {

         @Override
         public void onDragLeave(DragLeaveEvent event)
         {
            dropLabel.removeStyleName(config.getLandingAreaStyleName() + StringDecoder.decode(""));
         }
      });

      if (config.isAllowComments())
      {
         commentArea.setCharacterWidth(40);
         commentArea.setVisibleLines(3);
         panel.setSpacing(5);
         panel.add(new HTML(config.getLabelForUserComments()));
         panel.add(commentArea);
      }

      panel.add(dropLabel);
      panel.add(uploader);

      return panel;
   }

   // Ask the server to abort the uploads
   @Override
   public void abortUploads(String msg)
   {
      rpcService.abortUploads(StringDecoder.decode(""), StringDecoder.decode(""), msg, new AsyncCallback<Void>()
      {

         @Override
         public void onFailure(Throwable caught)
         {
         }

         @Override
         public void onSuccess(Void result)
         {
         }
      });

   }

   // Display the status indicating to the user the current status of the file upload
   // Status of the file upload will be fetched from the server in a frequent interval
   protected void displayUploadStatusWindow()
   {
      if (statusWindow == null)
         statusWindow = new FileUploadStatusWindow(this);

      // Put all info on the label and show the window
      statusWindow.setRunning(true);
      statusWindow.setFileNameText(StringDecoder.decode(""));
      statusWindow.setPopupPositionAndShow(new PopupPanel.PositionCallback()
      {
         public void setPosition(int offsetWidth, int offsetHeight)
         {
            // Position the popup in the center of the window.
            int left = (Window.getClientWidth() - offsetWidth) / 2;
            int top = (Window.getClientHeight() - offsetHeight) / 2;
            statusWindow.setPopupPosition(left, top);
         }
      });

      // Poll the server for the upload status every second
      StatusPollTimer timer = new StatusPollTimer(this);
      timer.scheduleRepeating(1000);
   }
}
