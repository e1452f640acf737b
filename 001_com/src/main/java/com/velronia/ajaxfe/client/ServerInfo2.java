/*
 * Carries server and session settings from loadConfig to the client as a serializable bean. The
 * settings are the upload and base URLs, a session token, the user, server, root, context and
 * remote paths, and a version number. The class has only the implicit constructor, so every string
 * starts null and version starts at 0.0 until a setter runs. The accessors store and return values
 * unchanged, with no validation.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class ServerInfo2 implements Serializable{
   private String uploadUrl;
   private String baseUrl;
   private String sessionToken;
   /**
    * Held as a double, so a reader compares it as a number; it is 0.0 until set.
    */
   private double version;
   private String userName;   
   private String rootPath;
   private String contextPath;
   private String serverName;
   private String remotePath;

   public String getUploadUrl() {
      return uploadUrl;
   }

   public String getBaseUrl() {
      return baseUrl;
   }

   public String getSessionToken() {
      return sessionToken;
   }

   public String getServerName() {
      return serverName;
   }

   public String getRootPath() {
      return rootPath;
   }

   public String getUserName() {
      return userName;
   }

   public String getContextPath() {
      return contextPath;
   }

   public void setUploadUrl(String uploadUrl) {
      this.uploadUrl = uploadUrl;
   }

   public void setBaseUrl(String baseUrl) {
      this.baseUrl = baseUrl;
   }

   public void setSessionToken(String sessionToken) {
      this.sessionToken = sessionToken;
   }

   public void setServerName(String serverName) {
      this.serverName = serverName;
   }

   public void setContextPath(String contextPath) {
      this.contextPath = contextPath;
   }

   public void setUserName(String userName) {
      this.userName = userName;
   }

   public void setRootPath(String rootPath) {
      this.rootPath = rootPath;
   }

   public double getVersion() {
      return this.version;
   }

   public void setVersion(double version) {
      this.version = version;
   }

   public String getRemotePath() {
      return remotePath;
   }

   public void setRemotePath(String remotePath) {
      this.remotePath = remotePath;
   }

}
