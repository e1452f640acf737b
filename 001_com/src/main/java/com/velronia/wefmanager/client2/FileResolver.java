/*
 * Maps a transfer request (location, user, path) to a file inside a cached message entry's
 * directory. findFile and locateFile follow the same steps. They authorize the user through
 * findServer, take a message id from the path and check read or write access on the folder. They
 * then look up the cache entry and confine the resolved file to that entry's directory with
 * isWithin. findFile also requires the file to exist and serves hidden entries as a temporary
 * copy, while locateFile returns the target even if it is absent. Failures return null rather than
 * throwing.
 */
package com.velronia.wefmanager.client2;

import com.velronia.sradef.config.UserRegistry;
import com.velronia.sradef.resources.AccessCallback;
import com.velronia.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.actions.AttachmentHandler;
import com.velronia.wefmanager.cache.AccountManager;
import com.velronia.wefmanager.cache.CacheEntry2;
import com.velronia.wefmanager.cache.CacheFolder;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

public class FileResolver implements com.velronia.transfer.FileLocator {

   @Override
   public File findFile(final String location, final String user, final String path) {
      // 1. Extract user from location
      // 2. Authenticate the user. Ensure the accountId is associated with the user
      // 3. Lagalize the path
      // 4. Authorize user for the document
      // 5. Return the file

      final CacheFolder cf = findServer(location, user);
      if(cf==null){
         return null;
      }
      // The message id and the file name both come from the same path through CacheEntry2 helpers.
      // The id selects the entry, and the name selects the file inside its directory.
      final String messageId = CacheEntry2.baseName(path);

      if(cf.isAccessible(messageId, AccessCallback.READ)){
         final AccountManager am = AccountManager.getInstance();
         final CacheEntry2 ce = am.lookupEntry(messageId, cf);
         if(ce==null){
            return null;
         }
         final String fileName = CacheEntry2.extension(path);
         final File f = new File(ce.getPath(), fileName);
         // Rejects names that resolve outside the entry directory; for example, "../other/x"
         // canonicalizes to a sibling path without the base prefix.
         if(!isWithin(new File(ce.getPath(), "."), f)){
            return null;
         }
         if(!f.exists()){
            LoggingFW.log(40000, this, unnamed.D.k("") + path + unnamed.D.k("") + location + unnamed.D.k(""));
            return null;
         }
         // A hidden entry is never returned directly. The file is copied through AttachmentHandler
         // into a unique temp directory, and only the copy is marked for deletion at JVM exit.
         if(ce.isHidden()){
             final File tmpDir = TempFileManager.getInstance().createUniqueDir();
             final File newFile = new File(tmpDir, f.getName());

             final AttachmentHandler ah = new AttachmentHandler();
             ah.copyWithPermission(messageId, f, newFile);
             newFile.deleteOnExit();
             return newFile;
         }
         return f;
      }else{
         return null;
      }
   }

   @Override
   public File findFileById(final int type, final long messageId, final String path) {
      // Lookup by id is not supported; it logs and returns null.
      LoggingFW.log(40000, this, unnamed.D.k(""));
      return null;
   }

   /**
    * Canonical paths resolve ".." segments and links before the comparison. Appending the
    * separator stops /data/ab from counting as inside /data/a. An IOException counts as outside.
    */
   public static boolean isWithin(final File base, final File f){
      try {
         final String b = base.getCanonicalPath();
         final String p = f.getCanonicalPath();
         return p.equals(b) || p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
      } catch (final IOException e) {
         return false;
      }
   }

   private CacheFolder findServer(final String url, final String userName){
      // An authorize result of zero or less is a refusal, so no folder is looked up.
      if(UserRegistry.getInstance().authorize(url, userName, (HttpServletRequest) null) <=0){
    	  return null;
      }
      return AccountManager.getInstance().getFolder(url);
   }

   @Override
   public File locateFile(String location, final String user, final String fileToBeGenerated) { 
      // 1. Extract user from location
      // 2. Authenticate the user. Ensure the accountId is associated with the user
      // 3. Lagalize the path
      // 4. Authorize user for the document
      // 5. Return the path to the folder where files could be generated. 

      final CacheFolder cf = findServer(location, user);
      if(cf==null){
         return null;
      }
      final String messageId = CacheEntry2.baseName(fileToBeGenerated);

      // Requires write access, unlike the read check in findFile.
      if(cf.isAccessible(messageId, AccessCallback.WRITE)){
         final AccountManager am = AccountManager.getInstance();
         final CacheEntry2 ce = am.lookupEntry(messageId, cf);
         if(ce==null){
            return null;
         }
         final String fileName = CacheEntry2.extension(fileToBeGenerated);
         final File f = new File(ce.getPath(), fileName);
         if(!isWithin(new File(ce.getPath(), "."), f)){
            return null;
         }
         // FileResolver will return the file, even if the file does not currently exist.
         return f;

      }else{
         return null;
      }

   }

}
