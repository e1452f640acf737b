/*
 * Stores the administrator's additional settings from request parameters into AppConfig, then
 * saves the configuration and forwards with a message. Most keys are written with setConfigValue
 * and added with a type code when that returns false. A few keys use the typed setConfigValue with
 * no fallback. File locking is forced off below license type 3, and turning it on forces
 * overwriting of existing uploads. Any InvalidInputException skips the remaining writes and the
 * save, and turns the message into an error.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.BitUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.LicBean;

import unnamed.StringDecoder;

/**
 *	Saves the additional settings
 */
public class SaveAdditionalParams extends SynaManHandler {

    @Override
    public boolean handle(){
		try {

            // Both URL addresses are stored as given, with type code 1 when newly added.
            if(!AppConfig.getInstance().setConfigValue("publicIPForUrl", request.getParameter("publicIPForUrl"))) {
                AppConfig.getInstance().addConfigValue("publicIPForUrl", request.getParameter("publicIPForUrl"), (short) 1);
            }
            if(!AppConfig.getInstance().setConfigValue("privateIPForUrl", request.getParameter("privateIPForUrl"))) {
                AppConfig.getInstance().addConfigValue("privateIPForUrl", request.getParameter("privateIPForUrl"), (short) 1);
            }

            // Checkbox-style values are true exactly when their parameter is present, whatever its
            // content.
            String httpip = request.getParameter("httpIP");
            String root = request.getParameter(StringDecoder.decode(""));
            boolean useSSLForLinks = (request.getParameter("useSSLForPublicLinks") != null);
            boolean enableLinks = (request.getParameter("enablePublicLinks") != null);
            boolean isAllow = (request.getParameter(StringDecoder.decode("")) != null);
            boolean allowBroserSwitching = (request.getParameter("allowBrowserSwitching") != null);
            boolean enableNotes = (request.getParameter("enableNotes") != null);
            boolean allowSubDirs = (request.getParameter("allowSubDirs4PublicFolders") != null);
            boolean overwriteExistingFile = (request.getParameter(StringDecoder.decode("")) != null);
            boolean enableFileLocking = (request.getParameter(StringDecoder.decode("")) != null);
            boolean autoRestart =  (request.getParameter("autoRestart") != null);
            // Inverted: the stored disableDragDropUpload value is false when this parameter is
            // present and true when it is absent.
            boolean DragDrop =  !(request.getParameter(StringDecoder.decode("")) != null);
            boolean doAutoUpdate = (request.getParameter(StringDecoder.decode("")) != null);
            boolean isShowIntroVideo = (request.getParameter("showIntroVideo") != null);
            boolean isSearchWithinZip = (request.getParameter(StringDecoder.decode("")) != null);

            // An httpIP equal to the decoded value, ignoring case, is stored as an empty string.
            if (httpip.equalsIgnoreCase(StringDecoder.decode(""))) httpip = "";

            if (!AppConfig.getInstance().setConfigValue("httpIP", httpip)){
                AppConfig.getInstance().addConfigValue("httpIP", httpip, (short) 1);
            }


            if (!AppConfig.getInstance().setConfigValue("useSSLForPublicLinks", useSSLForLinks + ""))
                AppConfig.getInstance().addConfigValue(
                		"useSSLForPublicLinks",
                		useSSLForLinks + "",
                		(short) 4);

            if (!AppConfig.getInstance().setConfigValue("enablePublicLinks", enableLinks + "")){
                AppConfig.getInstance().addConfigValue("enablePublicLinks", enableLinks + "", (short) 4);
            }

            if (!AppConfig.getInstance().setConfigValue("allowBrowserSwitching", allowBroserSwitching + "")){
                AppConfig.getInstance().addConfigValue("allowBrowserSwitching", allowBroserSwitching + "", (short) 4);
            }

            if (!AppConfig.getInstance().setConfigValue("enableNotes", enableNotes + "")){
                AppConfig.getInstance().addConfigValue("enableNotes", enableNotes + "", (short) 4);
            }

            if (!AppConfig.getInstance().setConfigValue("disableDragDropUpload", DragDrop + "")){
                AppConfig.getInstance().addConfigValue("disableDragDropUpload", DragDrop + "", (short) 4);
            }

            if (!AppConfig.getInstance().setConfigValue("allowSubDirs4PublicFolders", allowSubDirs + "")){
                AppConfig.getInstance().addConfigValue("allowSubDirs4PublicFolders", allowSubDirs + "", (short) 4);
            }

            // These keys use the typed setConfigValue directly, with no add fallback.
            AppConfig.getInstance().setConfigValue("", isAllow + "", (short) 4);
            AppConfig.getInstance().setConfigValue("autoRestart", autoRestart + "", (short) 4);
            AppConfig.getInstance().setConfigValue("showIntroVideo", isShowIntroVideo + "", (short) 4);

            // Set the new ACD home directory

            AppConfig.getInstance().setConfigValue("acdHomeDir", request.getParameter(StringDecoder.decode("")) , (short) 2);

            // The message starts as a decoded default, and a later replacement below wins over an
            // earlier one.
            String info = StringDecoder.decode("");
            // File locking is only allowed from license type 3 on
            if (LicBean.getInstance().getLicType() < 3 && enableFileLocking){

            	info = StringDecoder.decode("");

                // Below license type 3 a requested lock is stored as false, but the local
                // enableFileLocking stays true.
                AppConfig.getInstance().setConfigValue("fileLockingEnabled", "false", (short) 4);
            }else {
            		if (!AppConfig.getInstance().setConfigValue("fileLockingEnabled", enableFileLocking + "")){
            			AppConfig.getInstance().addConfigValue("fileLockingEnabled", enableFileLocking + "", (short) 4);
            		}
            }

		        if (!AppConfig.getInstance().setConfigValue("overwriteExistingFileWhenUploading", overwriteExistingFile + "")){
                AppConfig.getInstance().addConfigValue("overwriteExistingFileWhenUploading", overwriteExistingFile + "", (short) 4);
            }

            AppConfig.getInstance().setConfigValue("AutoUpdate", doAutoUpdate + "", (short) 4);

            // File locking requires overwriting existing files
            if(enableFileLocking &&  !overwriteExistingFile){
            	//This is not allowed
            	AppConfig.getInstance().setConfigValue("overwriteExistingFileWhenUploading", StringDecoder.decode(""));

            	// This check uses the requested locking value. With license type 2, locking on and
            	// overwrite off, overwrite is still forced and this message replaces the license
            	// message.
            	info = StringDecoder.decode("");
            }

		        // Set isSearchWithinZipFiles
		        long flags = AppConfig.getInstance().getLongValue("flags", 0L);
		        // Only mask 256 of the stored flags, read as 0 when absent, is passed to setBits
		        // or clearBits. The result is written back with type code 2.
		        if (isSearchWithinZip)
	            	flags = BitUtils.setBits(flags, 256L);
	        	else
	        		flags = BitUtils.clearBits(flags, 256L);
	        	AppConfig.getInstance().setConfigValue("flags", flags + "", (short) 2);

            if (!AppConfig.getInstance().setConfigValue("userHomeRoot", root)) {
            	AppConfig.getInstance().addConfigValue("userHomeRoot", root, (short) 1);
            }

            // Written to storage only once, after every value has been set.
            AppConfig.getInstance().saveConfig();

            // Show the resulting message
            request.setAttribute(StringDecoder.decode(""), info);

		} catch (InvalidInputException e) {
			// A failure above skips the remaining writes and saveConfig, and the message becomes a
			// decoded prefix plus the exception text.
			LoggingFW.log(40000, this, e.getMessage(), e);
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
		}

		// Forwarding happens on success and failure alike, and handle always returns true.
		worker.forward(StringDecoder.decode(""), request, response);
		return true;
	}

}
