package com.velronia.wefmanager.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.Platform;
import com.velronia.commons.cifs.CifsManager;
import com.velronia.commons.cifs.CifsMapping;
import com.velronia.commons.cifs.MountResult;
import com.velronia.wefmanager.bean.CifsInfoHolderBean;
import com.velronia.wefmanager.bean.LicBean;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * This class contains all the screen handlers that deal with mounting a 
 * directory that is shared on Windows/Samba. End user makes a request. System
 * do related processing and returns the outcome.
 * 
 */
public class CifsMounts extends SynaManHandler {

   /**
    * Lists all the existing mounts
    */
   private void listMounts() {
      List<CifsMapping> mapps = CifsManager.requireInstance().getMappings();
      List<CifsInfoHolderBean> mappsList = new ArrayList<CifsInfoHolderBean>();
      for (CifsMapping m : mapps)
         mappsList.add(new CifsInfoHolderBean(m));
      request.setAttribute(StringDecoder.decode(""), mappsList);
      
      if (Platform.isOsCheckOne()) {
         request.setAttribute(StringDecoder.decode(""), "windows");
         request.setAttribute(StringDecoder.decode(""), CifsManager.requireInstance().getFreeDriveLetters());
         dispatchToJsp(StringDecoder.decode(""));
      } else if (Platform.isOsCheckTwo()) {
         request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
         dispatchToJsp(StringDecoder.decode(""));
      } else if (Platform.isOsCheckFour()) {
         request.setAttribute(StringDecoder.decode(""), "mac");
         dispatchToJsp(StringDecoder.decode(""));
      } else {
         displayError(StringDecoder.decode(""), StringDecoder.decode(""));
      }
   }

   /**
    * Mounts the selected mapping and presents its output along with the list
    * of mounts
    */
   private void showMountStatus() {
      int idx = FileUtils.parseIntOrDefault(request.getParameter(StringDecoder.decode("")), -1);
      CifsMapping map = null;
      MountResult mr = null;
      if (idx >=0) {
         map = CifsManager.requireInstance().getMappings().get(idx);
         mr = CifsManager.requireInstance().mountMapping(map);
         if (mr.getStderr() != null && mr.getStderr().length() > 0) {
            request.setAttribute("errorMsg", mr.getStderr());
         }
         if (mr.getStdout() != null && mr.getStdout().length() > 0) {
            request.setAttribute(StringDecoder.decode(""), mr.getStdout());
         }
      }
      
      listMounts();
   }
   
   /**
    * Handles different request. I.e. it processes the "mount" screen and takes
    * appropriate action
    */
   @Override
   public boolean handle() {
      setDeeperPageTitle(StringDecoder.decode(""));
	   setBreadcrumbs(new String[][] {{"Home", "app"}, {
         StringDecoder.decode(""), response.encodeURL(StringDecoder.decode(""))}, { StringDecoder.decode(""), "" }});

      // Lower license types get a separate page
      if (LicBean.getInstance().getLicType() < 3) {
         dispatchToJsp(StringDecoder.decode(""));
         return true;
      }

      // Check to see if the user is submitting the form
      String tmpAction = request.getParameter(StringDecoder.decode(""));
         if (tmpAction != null && tmpAction.equals(StringDecoder.decode(""))) {
         addMount(); // Add the mount, and call listMounts()
      } else if (tmpAction != null && tmpAction.equals(StringDecoder.decode(""))) {
         // Remove the mount, and call listMounts()
         unmountShare();
      } else if (tmpAction != null && tmpAction.equals(StringDecoder.decode(""))) {
         // Mount the map and show the status
         this.showMountStatus();
      } else {
         listMounts();
      }
      return true;
   }

   /**
    * Adds a new mount
    */
   private void addMount() {
      // Retrieve all the parameters from the screen
      String friendlyName = request.getParameter("friendlyName");
      String hostName = request.getParameter("hostName");
      String userID = request.getParameter("userID");
      String password = request.getParameter("password");
      String fstype = request.getParameter("fileSystemType");
      String mountOptions = request.getParameter("mountOptions");
      String mountToPath = request.getParameter("mountToPath");

      CifsManager cm = CifsManager.requireInstance();
      CifsMapping map = cm.addMapping(friendlyName, hostName, userID, password, mountToPath);
      if (fstype != null)
         map.setFileSystemType(fstype);
      if (mountOptions != null)
         map.setMountOptions(mountOptions);
      
      // Now when the parameters have been set, mount the share
      StringBuffer stdout = new StringBuffer();
      StringBuffer stderr = new StringBuffer();
      StringBuffer tid = new StringBuffer();
      if (cm.executeMount(friendlyName, stdout, stderr, tid) == 0) {
         map.setState(1); // State: Mounted
      } else {
         request.setAttribute("errorMsg", StringDecoder.decode("") + stdout.toString() + StringDecoder.decode("") + stderr.toString() + StringDecoder.decode("") + tid.toString());
         map.setState(2); // State: Error
      }
      listMounts();
   }

   /**
    * Initiates the removal of a share
    */
   private void unmountShare() {
      String name2remove = request.getParameter(StringDecoder.decode(""));
      if (name2remove == null) {
         listMounts();
         return;
      }

      if (!CifsManager.requireInstance().removeMapping(name2remove, true)) {
         LoggingFW.log(40000, this, StringDecoder.decode("") + name2remove);
      }
      listMounts();
   }
}
