/*
 * Manages shared folders and their recycle bins from a single request handler. handle picks an
 * operation by comparing the action parameter with fixed values. Each operation reads form
 * parameters, reads or changes folders held by the UserManager singleton, calls save where it
 * changed them, and then renders a page, usually through showFolderList. The recycle-bin listing
 * keeps the selected folder id in the session, so a reload or a delete that arrives without the id
 * can show the same folder again.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.bean.RbArtifactBean;
import com.velronia.wefmanager.recycler.RecycleBinManager;
import com.velronia.wefmanager.recycler.RbArtifact;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.ActionLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class ManageFolders extends SynaManHandler {

    @Override
    public boolean handle() {
        // The base handler's setup runs before any page title, breadcrumbs or attributes are set
        // here.
        super.handle();
        String action = request.getParameter(StringDecoder.decode(""));
        setDeeperPageTitle(StringDecoder.decode(""));
        setBreadcrumbs(new String[][]{{"", "app"}, 
                                      {StringDecoder.decode(""), StringDecoder.decode("")}});

        // The action is compared in a fixed order; a null or unmatched action shows the folder
        // list.
        if (action != null && action.equals(StringDecoder.decode(""))) {
            addFolder();
        } else if (action != null && action.equals(StringDecoder.decode(""))) {
            removeFolder2();
        } else if (action != null && action.equals(StringDecoder.decode(""))) {
            encryptFolder();
        } else if (action != null && action.equals(StringDecoder.decode(""))) {
            showFolderDetails();
        } else if (action != null && action.equals(StringDecoder.decode(""))) {
            updateFolder();
        } else if (action != null && action.equals(StringDecoder.decode(""))) {
            showRecycledArtifacts();
        } else if (action != null && action.equals(StringDecoder.decode(""))) {
            deleteRecycledArtifact();
        } else if (action != null && action.equals(StringDecoder.decode(""))) {
            computeFolderDiskUsage();
        } else {
            showFolderList();
        }
        return true;
    }

    /**
     * Adds a shared folder, or overwrites the settings of an existing folder with the same trimmed
     * name. If the path does not exist, the directory is created on disk first.
     */
    private void addFolder() {
        // Obtain form values
        String folderName = request.getParameter("");
        String folderPath = request.getParameter(StringDecoder.decode(""));
        // Encryption is on only when the parameter is present and equals the given literal,
        // whereas the public read and write flags below depend only on whether their parameters
        // are present.
        boolean epEnabled = (request.getParameter("") != null && request.getParameter("").equals(""));
        boolean excludedRecycleBin = (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(""));

        // FolderName can't be blank
        if (folderName == null || folderName.trim().length() == 0) {
            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
            showFolderList();
            return;
        }

        // FolderPath can't be blank
        if (folderPath == null || folderPath.trim().length() == 0) {
            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
            showFolderList();
            return;
        }

        // Sanity
        folderName = folderName.trim();
        folderPath = folderPath.trim();

        // Does a folder with the same name already exist? In such a case we will overwrite.
        FolderHolder folderHolder = UserManager.getInstance().getFolderByName(folderName);

        // Does the folder exist?
        File f = new File(folderPath);
        String msg = "";
        // mkdirs also creates missing parent directories; it returns false when nothing was
        // created, and here that aborts the whole add.
        if (!f.exists()) {
            // No. We need to create the folder. Log this action.
            LoggingFW.log(20000, this, StringDecoder.decode("") + folderName + StringDecoder.decode("") + folderPath);
            boolean isCreated = f.mkdirs(); // This call will create the folder and all parent folders as well.

            // If we are unable to create the folder, return
            if (!isCreated) {
                LoggingFW.log(40000, this, StringDecoder.decode("") + folderPath);
                request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + folderPath + StringDecoder.decode(""));
                showFolderList();
                return;
            }

            // This note says the directory was created; it stays empty when the path already
            // existed.
            msg = StringDecoder.decode("") + folderPath + StringDecoder.decode("");
        }

        // Add
        if (folderHolder == null) {
            UserManager.getInstance().addSharedFolder(folderName, folderPath, request.getParameter("") != null, request.getParameter("") != null, epEnabled, excludedRecycleBin);
        } else {
            folderHolder.setPath(folderPath);
            folderHolder.setPublicRead(request.getParameter("") != null);
            folderHolder.setPublicWrite(request.getParameter("") != null);
            folderHolder.setEncrypted(epEnabled);
            // The value in excludedRecycleBin is passed straight to the recycling-bin setter, the
            // same as in the addSharedFolder call above.
            folderHolder.setRecyclingBinEnabled(excludedRecycleBin);
        }
        // The success message, with the creation note appended, is set only when save reports
        // success; the list is shown either way.
        if (UserManager.getInstance().save()) {
            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + msg);
        }
        showFolderList();
    }

    /**
     * Applies the edit form to an existing folder found by its original name, then recomputes its
     * disk usage and saves.
     */
    private void updateFolder() {
        // Obtain form values
        String origFolderName = request.getParameter(StringDecoder.decode(""));
        String folderPath = request.getParameter(StringDecoder.decode(""));
        String folderQuota = request.getParameter(StringDecoder.decode(""));
        // Unlike in addFolder, these flags are true whenever their parameters are present,
        // whatever their values.
        boolean epEnabled = request.getParameter(StringDecoder.decode("")) != null;
        boolean excludedRecycleBin = request.getParameter(StringDecoder.decode("")) != null;

        // Locate the folder object
        FolderHolder folderHolder = UserManager.getInstance().getFolderByName(origFolderName);
        if (folderHolder == null) {
            showFolderList();
            return;
        }

        // Path (if changed)
        folderHolder.setPath(folderPath);

        // Encrypt Flag, Enable/Disable Recycle Bin
        folderHolder.setEncrypted(epEnabled);
        folderHolder.setRecyclingBinEnabled(excludedRecycleBin);

        // Section 1: Allow user to remove the quota
        if( null == folderQuota  || folderQuota.length() <= 0 || FileUtil2.toLongOrZero(folderQuota) <= 0 ) {
            folderHolder.setQuota(null);
        }
        // Section 2: Allow user to update the quota
        else {
            // A positive quota is stored only when isEe() is true. Otherwise an error attribute is
            // set and the previous quota stays, while the path and flags set above are still
            // saved.
            if( isEe()) {
                folderHolder.setQuota(folderQuota);
            }
            else {
                request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
            }
        }

        // Recalculate disk usage for this folder
        folderHolder.computeDiskUsageIfNecessary(true);

        // Save
        UserManager.getInstance().save();
        showFolderList();
    }

    /**
     * Removes a folder by name and saves; a blank name only sets an error attribute and shows the
     * list.
     */
    private void removeFolder2() {
        String folderName = request.getParameter(StringDecoder.decode(""));

        if (folderName == null || folderName.trim().length() == 0) {
            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
            showFolderList();
            return;
        }

        // Removed it
        UserManager.getInstance().removeFolder(folderName);
        UserManager.getInstance().save();
        showFolderList();
    }																							

    /**
     * Submits an ActionLog job over the folder's directory, but only for a folder already flagged
     * as encrypted; for any other folder the list is shown with no message.
     */
    private void encryptFolder() {
        String folderName = request.getParameter(StringDecoder.decode(""));

        if (folderName == null) {
            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
        } else {
            // Locate the folder object
            FolderHolder folderHolder = UserManager.getInstance().getFolderByName(folderName);
            if (folderHolder.isEncrypted()) {
                new ActionLog(true).submitAsync(new File(folderHolder.getPath()), true);
                request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + AppConfig.getInstance().getStringValue("") + StringDecoder.decode(""));
            }
        }
        showFolderList();
    }

    /**
     * The common end of most actions. It puts the folder collection and fixed page attributes in
     * the request, adds optional attributes based on license level, an AppConfig flag and a system
     * property, and then dispatches to the list JSP.
     */
    private void showFolderList() {
        request.setAttribute(StringDecoder.decode(""), UserManager.getInstance().getFolders());
        request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
        request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
        if (LicBean.getInstance().isEntOrHigher()) {
            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
        }
        if( AppConfig.getInstance().getBooleanValue("")) {
            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
        }
        // License types 3 and above get this attribute; showRecycledArtifacts uses the same
        // threshold to allow the recycle-bin view.
        if( LicBean.getInstance().getLicType() >= 3 )
        	request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
            
        // An unset property falls back to the second argument; any value that differs from the
        // compared constant sets the attribute to an empty string.
        String optVal = System.getProperty("", StringDecoder.decode(""));
        if( optVal.equals(StringDecoder.decode(""))) {
            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
        } else {
            request.setAttribute(StringDecoder.decode(""), "");
        }
        dispatchToJsp(StringDecoder.decode(""));
    }

    /**
     * Fills the edit form for one folder; an unknown name falls back to the folder list.
     */
    private void showFolderDetails() {
        String folderName = request.getParameter(StringDecoder.decode(""));

        FolderHolder folderHolder = UserManager.getInstance().getFolderByName(folderName);

        if (null == folderHolder) {
            showFolderList();
            return;
        }

        request.setAttribute(StringDecoder.decode(""), folderName);
        request.setAttribute(StringDecoder.decode(""), folderHolder.getPath());
        // A null quota is shown as an empty string, which updateFolder reads back as a request to
        // clear the quota.
        request.setAttribute(StringDecoder.decode(""), null == folderHolder.getQuota() ? "" : folderHolder.getQuota());
        // Each boolean flag becomes either a marker string or an empty string for the form.
        request.setAttribute(StringDecoder.decode(""), folderHolder.isEncrypted() ? StringDecoder.decode("") : "");
        request.setAttribute(StringDecoder.decode(""), folderHolder.isRecyclingBinEnabled() ? StringDecoder.decode("") : "");
        dispatchToJsp(StringDecoder.decode(""));
    }

    /**
     * Lists one folder's recycled artifacts. The folder id comes from the request or, failing
     * that, from the session value stored by an earlier call.
     */
    private void showRecycledArtifacts() {
        // ==== Get folder name
        String folderPathVar = StringDecoder.decode("");
        String folderId = request.getParameter(StringDecoder.decode(""));
        // If folder id is missing, it means user just has just refreshed the page, so get from session
        if( null == folderId )
            folderId = (String) request.getSession().getAttribute(folderPathVar);
        
        // If folder id is still missing, no folder is set
        if( null == folderId ) {
            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
            showFolderList();
            return;
        }
        
        // ==== Get license
        if( LicBean.getInstance().getLicType() < 3 ) {
            dispatchToJsp(StringDecoder.decode(""));
            return;
        }
        
        // Set the header target title based on selected folder
        setDeeperPageTitle(StringDecoder.decode("") + folderId + StringDecoder.decode(""));
        setBreadcrumbs(new String[][]{{"", "app"}, 
                                      {StringDecoder.decode(""), response.encodeURL(StringDecoder.decode(""))}, 
                                      {StringDecoder.decode(""), StringDecoder.decode("")} });
        
        // Build the data object
        String sortFlag = request.getParameter(StringDecoder.decode(""));
        // The sort parameter is passed as is, so parseSortingOrder decides how a null or unknown
        // flag is handled.
        RecycleBinManager.ArtifactSortingOrder sortingOrder = RecycleBinManager.getInstance().parseSortingOrder(sortFlag);
        java.util.List<RbArtifact> myRecycledArtifaces = RecycleBinManager.getInstance().listArtifacts(sortingOrder, folderId);

        // Wrap each artifact in a bean for the view
        java.util.List<RbArtifactBean> myRecycledArtifaceBeans = new ArrayList<RbArtifactBean>();
        for (RbArtifact artifact : myRecycledArtifaces) {
            RbArtifactBean artifactBean = new RbArtifactBean(artifact);
            myRecycledArtifaceBeans.add(artifactBean);
        }
        
        // Store data objects in request: 1. list of recycled artifacts
        request.setAttribute(StringDecoder.decode(""), myRecycledArtifaceBeans);

        // Saving the id after a successful listing lets a refresh, or deleteRecycledArtifact, show
        // the same folder again without sending the folder id.
        request.getSession().setAttribute(folderPathVar, folderId); // Store recycled artifacts folder id in session
        dispatchToJsp(StringDecoder.decode(""));
    }

    /**
     * Deletes one recycled artifact by id and shows the bin again; the folder shown comes from the
     * request or from the session value set by showRecycledArtifacts.
     */
    private void deleteRecycledArtifact() {
        // 1. Get info on artifact
        String id = request.getParameter(StringDecoder.decode(""));
        
        // 2. Inquire with recycle bin manager
        RbArtifact myArtifact = RecycleBinManager.getInstance().getArtifact(id);

        // Delete the artifact
        RecycleBinManager.getInstance().deleteArtifact(myArtifact);

        // Display list of recycled artifaces for a given folder
        showRecycledArtifacts();
    }

    /**
     * Compute disk usage of a given folder
     */
    private void computeFolderDiskUsage() {
        String folderName = request.getParameter(StringDecoder.decode(""));
        FolderHolder folderHolder = UserManager.getInstance().getFolderByName(folderName);
        if( null != folderHolder ) {
            // Passes false, unlike updateFolder, and reports either success or an unknown folder
            // through a request attribute before showing the list.
            folderHolder.computeDiskUsageIfNecessary(false);
            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
        } else {
            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
        }
        showFolderList();
    }
}
