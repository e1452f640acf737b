/*
 * Saves a settings form into the Settings store and forwards to a result page with a message
 * attribute. Each value is written with set; when set returns false, the key is created with
 * define and a type code, and setOrDefine does both in one call. Checkbox fields become true when
 * their parameter is present. Before storing, file locking is checked against the license level,
 * locking without overwrite forces the overwrite setting, and a launch checkbox toggles one bit of
 * a stored flags value. One save call at the end persists everything, and a StoreException is
 * logged and reported through a request attribute.
 */
package com.velronia.wefmanager.actions;

import com.velronia.sradef.config.Settings;
import com.velronia.util.BitMask;
import com.velronia.logging.Logger2;
import com.velronia.util.error.StoreException;
import com.velronia.wefmanager.branding.LicenseLimits;

import unnamed.StringDecoder;

public class SettingsSaveAction extends BaseDiagnosticServlet {

   @Override
   public boolean process() {

      try {

         // When set returns false the key is created with define; the same pattern repeats for
         // most keys below.
         if ( !Settings.getInstance().set( "publicIPForUrl", request.getParameter( "publicIPForUrl") ) ) {
            Settings.getInstance().define( "publicIPForUrl", request.getParameter( "publicIPForUrl"), (short) 1 );
         }
         if ( !Settings.getInstance().set( "privateIPForUrl", request.getParameter( "privateIPForUrl") ) ) {
            Settings.getInstance().define( "privateIPForUrl", request.getParameter( "privateIPForUrl"), (short) 1 );
         }

         // httpIP must be present: equalsIgnoreCase on null throws NullPointerException, which the
         // StoreException handler does not catch.
         String ip = request.getParameter("httpIP"); //$NON-NLS-1$
         String userHomeRoot = request.getParameter(StringDecoder.decode(""));  //$NON-NLS-1$
         boolean useSSLForPublicLinks = request.getParameter("useSSLForPublicLinks") != null;
         boolean enablePublicLinks = request.getParameter("enablePublicLinks") != null; 
         boolean useSSLForAppletComm = request.getParameter(StringDecoder.decode("")) != null; //$NON-NLS-1$
         boolean allowBrowserSwitching = request.getParameter("allowBrowserSwitching") != null;
         boolean enableNotes = request.getParameter("enableNotes") != null; 
         boolean allowSubDirs4PublicFolders = request.getParameter("allowSubDirs4PublicFolders") != null; 
         boolean overwriteIfExists = request.getParameter(StringDecoder.decode("")) != null; //$NON-NLS-1$
         boolean fileLockingEnabled = request.getParameter(StringDecoder.decode("")) != null;  //$NON-NLS-1$
         boolean autoRestart = request.getParameter("autoRestart") != null; 
         // Inverted: the setting is true when the upload parameter is absent, and it is stored
         // under disableDragDropUpload.
         boolean disablePublicUploads = (request.getParameter(StringDecoder.decode(""))==null); //$NON-NLS-1$
         boolean tryLaunch = request.getParameter(StringDecoder.decode("")) != null; //$NON-NLS-1$
         boolean showIntroVideo = request.getParameter("showIntroVideo") != null; 
         boolean enableBranding = request.getParameter(StringDecoder.decode("")) != null; //$NON-NLS-1$
         // A value matching one fixed text, ignoring case, is replaced before storing.
         if ( ip.equalsIgnoreCase(StringDecoder.decode("")) ) { //$NON-NLS-1$
            ip = ""; //$NON-NLS-1$
         }
         if ( !Settings.getInstance().set( "httpIP", ip ) ) { //$NON-NLS-1$
            Settings.getInstance().define( "httpIP", ip, (short) 1 ); //$NON-NLS-1$
         }
         if ( !Settings.getInstance().set( "useSSLForPublicLinks", "" + useSSLForPublicLinks ) ) { //$NON-NLS-1$
            Settings.getInstance().define( "useSSLForPublicLinks", "" + useSSLForPublicLinks, (short) 4 ); //$NON-NLS-1$
         }
         if ( !Settings.getInstance().set( "enablePublicLinks", "" + enablePublicLinks ) ) { //$NON-NLS-1$
            Settings.getInstance().define( "enablePublicLinks", "" + enablePublicLinks, (short) 4 ); //$NON-NLS-1$
         }
         if ( !Settings.getInstance().set( "allowBrowserSwitching", "" + allowBrowserSwitching ) ) {
            Settings.getInstance().define( "allowBrowserSwitching", "" + allowBrowserSwitching, (short) 4 );
         }
         
         if ( !Settings.getInstance().set( "enableNotes", "" + enableNotes ) ) {
            Settings.getInstance().define( "enableNotes", "" + enableNotes, (short) 4 );
         }

         if ( !Settings.getInstance().set( "disableDragDropUpload", "" + disablePublicUploads ) ) {
            Settings.getInstance().define( "disableDragDropUpload", "" + disablePublicUploads, (short) 4 );
         }

         if ( !Settings.getInstance().set( "allowSubDirs4PublicFolders", "" + allowSubDirs4PublicFolders ) ) {
            Settings.getInstance().define( "allowSubDirs4PublicFolders", "" + allowSubDirs4PublicFolders, (short) 4 );
         }

         
         
         Settings.getInstance().setOrDefine("", "" + useSSLForAppletComm, (short) 4);            //$NON-NLS-1$
         Settings.getInstance().setOrDefine(("autoRestart"), "" + autoRestart, (short) 4);            //$NON-NLS-1$
         Settings.getInstance().setOrDefine(("showIntroVideo"), "" + showIntroVideo, (short) 4);            //$NON-NLS-1$
         Settings.getInstance().setOrDefine(("acdHomeDir"), request.getParameter(StringDecoder.decode("")), (short) 2);        //$NON-NLS-1$
         
         String msg = StringDecoder.decode(""); //$NON-NLS-1$
         // Below license level 3 a requested file lock is refused: the setting is stored as false
         // and the message changes. Otherwise the requested value is stored, true or false.
         if ( LicenseLimits.getInstance().getLevel() < 3 && fileLockingEnabled ) {
            msg = StringDecoder.decode(""); //$NON-NLS-1$
            Settings.getInstance().setOrDefine("fileLockingEnabled", "false", (short) 4); //$NON-NLS-1$
         } else {
            if ( !Settings.getInstance().set( "fileLockingEnabled", "" + fileLockingEnabled ) ) {
               Settings.getInstance().define( "fileLockingEnabled", "" + fileLockingEnabled, (short) 4 );
            }            
         }

         // Written before the check below, so the later set can rely on the key already existing
         // and needs no define fallback.
         if ( !Settings.getInstance().set( "overwriteExistingFileWhenUploading", "" + overwriteIfExists ) ) { 
            Settings.getInstance().define( "overwriteExistingFileWhenUploading", "" + overwriteIfExists, (short) 4 );
         }          
         
         // The AutoUpdate key receives the value of the branding checkbox.
         Settings.getInstance().setOrDefine("AutoUpdate", "" + enableBranding, (short) 4);       //$NON-NLS-1$
         
         // Tests the requested locking flag, not the stored one, so it also runs when the license
         // check stored false. It then overrides the overwrite setting and replaces any earlier
         // message.
         if ( fileLockingEnabled && !overwriteIfExists ) {
            Settings.getInstance().set("overwriteExistingFileWhenUploading", StringDecoder.decode("")); //$NON-NLS-1$
            msg = StringDecoder.decode(""); //$NON-NLS-1$
         }

         // Bit 256 is set or cleared and all other bits are kept. For example, flags 5 becomes 261
         // when the box is checked, and 261 goes back to 5 when it is not; a missing value starts
         // from 0.
         long flags = Settings.getInstance().getLong( "flags", 0L );
         if ( tryLaunch ) {
            flags = BitMask.setLongBits( flags, 256L );
         } else {
            flags = BitMask.clearLongBits( flags, 256L );
         }
         
         Settings.getInstance().setOrDefine("flags", "" + flags, (short) 2 );

         
         
         // userHomeRoot is stored last, and then save persists all the changes above in one call.
         if ( !Settings.getInstance().set( "userHomeRoot", userHomeRoot ) ) { //$NON-NLS-1$
            Settings.getInstance().define( "userHomeRoot", userHomeRoot, (short) 1 );
         }
         Settings.getInstance().save();
         
         request.setAttribute(StringDecoder.decode(""), msg); //$NON-NLS-1$
         
      } catch (StoreException e) {
         // Logged with its stack trace, then reported to the page through a request attribute
         // whose text starts with a fixed prefix.
         Logger2.logException( 40000, this, e.getMessage(), e );
         request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
      }
      // Forwards in both the success and the failure case, so the result page always gets a
      // message attribute.
      dispatcher.forward(StringDecoder.decode(""), request, response); //$NON-NLS-1$ //$NON-NLS-2$
      return true;
   }

}
