/*
 * Serves a page template kept as a file in the server home directory, refetching it when it is
 * missing or more than a day old, and fills its placeholders before writing it to the response.
 * process either redirects, when a request parameter holds one fixed value, or calls
 * writeCachedPage. writeCachedPage uses getCacheFile and refreshCacheFile, then builds a token
 * table from the base URL, the brand title and, for users with a folder in the account cache, an
 * applet payload carrying a fresh token. A page file that cannot be read ends in a not-found
 * response.
 */
package com.velronia.wefmanager.actions;

import com.velronia.sradef.config.ServerConfig;
import com.velronia.util.FileUtils;
import com.velronia.util.common.RequestUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.wefmanager.cache.AccountManager;
import com.velronia.wefmanager.client.AppletSettings;
import com.velronia.wefmanager.branding.BrandSettings;
import com.velronia.wefmanager.license2.TokenStore;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

public class CachedPageAction extends BaseDiagnosticServlet {

   private static final String EMPTY = ""; //$NON-NLS-1$

   
   /**
    * Attempts to return from a possibly previously cached file
    */
   private void writeCachedPage() {
      File f = getCacheFile();
      // The file is refreshed when absent or when its modification time is more than
      // TimeUnit.DAYS.toMillis(1), that is 86,400,000 ms, in the past; for example a file written
      // 25 hours ago is refetched, and one written 23 hours ago is served as is.
      if ( !f.exists() ||  f.lastModified() < System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1) ) {
         refreshCacheFile(f);
      }
      // Checked again because a failed or empty fetch does not create the file.
      if ( !f.exists() ) {
         LoggingFW.log( 40000, this, StringDecoder.decode("") + f + StringDecoder.decode("") ); //$NON-NLS-1$ //$NON-NLS-2$
         sendNotFound();
         return;
      }
      String title = BrandSettings.getInstance().getExplorerTitle();
      if(title == null || title.isEmpty()){
         title = StringDecoder.decode(""); //$NON-NLS-1$
      }
      Hashtable table = new Hashtable(); 
      table.put(StringDecoder.decode(""), buildRequestBaseUrl());  //$NON-NLS-1$
      table.put(StringDecoder.decode(""), title);      //$NON-NLS-1$
      try {
         String user = dispatcher.getUser();
         // Users without a folder in the account cache get a fixed placeholder value instead of an
         // applet payload, so no token is created for them.
         if ( AccountManager.getCache().findFolder(user) == null ) {
            table.put(StringDecoder.decode(""), StringDecoder.decode(""));  //$NON-NLS-1$
         } else {
            AppletSettings as = new AppletSettings();
            try {
               // The token is bound to the user and to this request's client address; the
               // timestamp is the current time in milliseconds as text.
               String token = TokenStore.getInstance().createToken(dispatcher.getUser(), RequestUtils.getClientAddress(request));
               as.setUrl(new URL(buildRequestBaseUrl()));
               as.setToken(token);
               as.setTimestamp("" + System.currentTimeMillis()); //$NON-NLS-1$
               table.put(StringDecoder.decode(""), as.buildPayload());  //$NON-NLS-1$
            } catch (MalformedURLException e) {
               LoggingFW.log( 40000, this, StringDecoder.decode("") + buildRequestBaseUrl() +  StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
               // A malformed base URL falls back to a fixed placeholder value so the page still
               // renders.
               table.put(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$
           }
         }

         // The file is read on every request, even when it was not refreshed; an IOException here
         // goes to the outer catch, which logs it and sends not found.
         String s = FileUtils.readFileToString(f);
         s = FileUtils.replaceTokens(s, table, StringDecoder.decode("")); //$NON-NLS-1$

         response.setHeader("", StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
         response.setContentType(StringDecoder.decode("") ); //$NON-NLS-1$
         response.setHeader(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
         response.setHeader(StringDecoder.decode(""), ""); //$NON-NLS-1$ //$NON-NLS-2$         
         try {
            ServletOutputStream os = response.getOutputStream();
            // getBytes uses the platform default charset; a write failure is only logged, because
            // the headers have already been set by this point.
            os.write(s.getBytes());
            os.flush();
         } catch (IOException e) {
            LoggingFW.log( 40000, this, StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$
         }

      } catch (IOException e) {
         LoggingFW.log( 40000, this, StringDecoder.decode("") + f + StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
         sendNotFound();
      } 

   }

   private void refreshCacheFile(File f) {
      try {
         String s = FileUtils.fetchWithTimeout(StringDecoder.decode(""), 4000);
         // The fetch is given a timeout argument of 4000; a null or empty result leaves any
         // existing file untouched, so an old copy keeps being served until a fetch succeeds.
         if ( s == null || s.isEmpty() ){
            return;
         }
         FileUtils.writeString(f, s);
      } catch (VelroniaException e) {
         LoggingFW.log( 40000, this, StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$
      } 
   }

   /**
    * The same file in the server home directory is returned on every call, so all requests and
    * users share one cached copy.
    */
   private File getCacheFile() {
      return new File(ServerConfig.getInstance().getHomeDirPath(), "");
   }

   @Override
   public boolean process() {
      String a = request.getParameter(StringDecoder.decode("")); //$NON-NLS-1$
      // Only one exact parameter value redirects; a missing or different value serves the page,
      // and true is returned in both cases.
      if ( a != null && a.equals(StringDecoder.decode("")) ) { //$NON-NLS-1$
         redirectTo(StringDecoder.decode("")); //$NON-NLS-1$
      } else {
         writeCachedPage();
      }
      return true;
   }
   
}
