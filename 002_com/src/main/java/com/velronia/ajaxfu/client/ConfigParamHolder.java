/*
 * Serializable holder for upload settings supplied by the server: comment and drag-and-drop
 * options, labels, style names, success and failure URLs, server time and CSRF values. Almost
 * every member is a plain accessor. getUploadUrl holds the logic: whenever a CSRF parameter name
 * is set, it appends a freshly randomized token built by getCsrfToken, so repeated calls can
 * return different URLs. allowComments starts true and the drag-and-drop flag starts false.
 */
package com.velronia.ajaxfu.client;

import com.google.gwt.user.client.Random;

import java.io.Serializable;

import unnamed.StringDecoder;

public class ConfigParamHolder implements Serializable
{
   // Following two parameters hold the name of the hidden field and the value
   // which should be provided along with each requets. This is done to do away
   // with
   // XSRF issues.
   private String csrfParamForUpload;
   private String csrfToken;

   // Following parameters are for comments
   private String labelForUserComments;
   /**
    * Starts true, so comments stay enabled until setAllowComments turns them off.
    */
   private boolean allowComments = true;

   // Following parameters are for drag-and-drop upload
   private boolean allowDragDropFileUpload;
   private String landingAreaStyleName;
   private String dndUploadLabelMessage;
   private String dndUploadWhenNotSupported;

   private String successUrl;
   private String failureUrl;

   private String uploadUrl;
   private long serverTime;

   public ConfigParamHolder()
   {
   }

   public void setUploadUrl(String uploadUrl)
   {
      this.uploadUrl = uploadUrl;
   }

   public void setCsrfParamForUpload(String csrfParam)
   {
      this.csrfParamForUpload = csrfParam;
   }

   public boolean isAllowComments()
   {
      return allowComments;
   }

   public void setFailureUrl(String failureUrl)
   {
      this.failureUrl = failureUrl;
   }

   public void setDndUploadWhenNotSupported(String dndUploadWhenNotSupported)
   {
      this.dndUploadWhenNotSupported = dndUploadWhenNotSupported;
   }

   public boolean isAllowDragDropFileUpload()
   {
      return allowDragDropFileUpload;
   }

   public void setDndUploadLabelMessage(String dndUploadLabelMessage)
   {
      this.dndUploadLabelMessage = dndUploadLabelMessage;
   }

   public void setAllowDragDropFileUpload(boolean allowDragDropFileUpload)
   {
      this.allowDragDropFileUpload = allowDragDropFileUpload;
   }

   /**
    * Builds a randomized token string that carries the CSRF token
    */
   private String getCsrfToken()
   {
      StringBuffer buf = new StringBuffer();
      String chars = StringDecoder.decode("");
      char[] dict = chars.toCharArray();

      // The random non-negative int is widened to long before multiplying by 4931, so the product
      // cannot overflow; for example, an int of 2 gives 9862.
      long rand = Random.nextInt(Integer.MAX_VALUE) * 4931L;

      // Twenty characters drawn at random from the decoded dictionary form the random start of the
      // buffer.
      for (int i = 0; i < 20; i++)
      {
         buf.append(dict[Random.nextInt(dict.length - 1)]);
      }

      // A null token is stored back as empty, so after the first call the field is never null.
      if (csrfToken == null)
         csrfToken = "";

      buf.append(StringDecoder.decode("")).append(csrfToken);
      // Joins rand, the buffer (random characters, separator and token), the buffer's hashCode
      // times 4999 computed as a long, and the bare token; nothing is cached, so each call yields
      // a new string.
      return rand + "" + buf.toString() + "" + buf.toString().hashCode() * 4999L + "" + csrfToken;
   }

   public String getCsrfParamForUpload()
   {
      return csrfParamForUpload;
   }

   public String getDndUploadWhenNotSupported()
   {
      return dndUploadWhenNotSupported;
   }

   public String getSuccessUrl()
   {
      return successUrl;
   }

   public long getServerTime()
   {
      return serverTime;
   }

   public void setAllowComments(boolean allowComments)
   {
      this.allowComments = allowComments;
   }

   public void setLandingAreaStyleName(String landingAreaStyleName)
   {
      this.landingAreaStyleName = landingAreaStyleName;
   }

   public String getLandingAreaStyleName()
   {
      return landingAreaStyleName;
   }

   public void setCsrfToken(String csrfToken)
   {
      this.csrfToken = csrfToken;
   }

   public void setLabelForUserComments(String labelForUserComments)
   {
      this.labelForUserComments = labelForUserComments;
   }

   public String getLabelForUserComments()
   {
      // A missing label falls back to a decoded default string instead of returning null.
      if (labelForUserComments == null)
         return StringDecoder.decode("");
      return labelForUserComments;
   }

   public String getDndUploadLabelMessage()
   {
      return dndUploadLabelMessage;
   }

   public void setSuccessUrl(String successUrl)
   {
      this.successUrl = successUrl;
   }

   public String getUploadUrl()
   {
      // With no CSRF parameter name, the bare URL is returned; otherwise a decoded separator and a
      // newly generated token are appended.
      if (csrfParamForUpload == null || csrfParamForUpload.isEmpty())
         return uploadUrl;
      return uploadUrl + StringDecoder.decode("") + getCsrfToken();
   }

   public void setServerTime(long serverTime)
   {
      this.serverTime = serverTime;
   }

   public String getFailureUrl()
   {
      return failureUrl;
   }
}
