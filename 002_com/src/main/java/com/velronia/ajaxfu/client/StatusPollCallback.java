/*
 * Handles each status-poll reply for the timer, reaching the shared status window and
 * configuration through the timer's upload field. A null status means completion: the window is
 * hidden and the success URL opens if one is configured. A real status refreshes every field in
 * the window. An RPC failure hides the window and opens the failure URL if one is configured.
 */
package com.velronia.ajaxfu.client;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;

import unnamed.StringDecoder;

class StatusPollCallback implements AsyncCallback<UploadingFileStatus>
{
   
   final StatusPollTimer timer;
   
   StatusPollCallback(StatusPollTimer timer)
   {
      this.timer = timer;
   }
   
   @Override
   public void onSuccess(UploadingFileStatus result)
   {
      
      // Opening the success URL requires it to be both non-null and non-empty.
      if (result == null)
      {
         // This can happen when uploads are completed successfully
         timer.upload.statusWindow.hide();
         if (timer.upload.config.getSuccessUrl() != null && timer.upload.config.getSuccessUrl().length() > 0)
            Window.open(timer.upload.config.getSuccessUrl(), StringDecoder.decode(""), "");
      } else {
         String fileSize = result.getApproximateSize();
         timer.upload.statusWindow.setFileNameText(result.getFileName());
         timer.upload.statusWindow.setFileSizeText(fileSize);
         timer.upload.statusWindow.setTransferredText(result.getTransferredSoFar());
         // The percentage goes in twice: once as the server's formatted string, and once cast to
         // int for the numeric progress value.
         timer.upload.statusWindow.setPercentCompleteText(result.getPercentDoneString(), (int) result.getPercentDone(),
               result.getTimeElapsed(), result.getTimeRemaining(), result.getSpeed());
      }
   }
   
   @Override
   public void onFailure(Throwable caught)
   {
      // The window is hidden before any redirect, whether or not a failure URL exists.
      timer.upload.statusWindow.hide();
      
      // Go to failure URL if configured
      if (timer.upload.config.getFailureUrl() != null && timer.upload.config.getFailureUrl().length() > 0)
         Window.open(timer.upload.config.getFailureUrl(), StringDecoder.decode(""), "");

   }
}
