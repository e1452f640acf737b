/*
 * Manages email notifications on one folder. handle() requires a folder key, then, depending on
 * the action parameter, adds or updates an entry, removes one, or only lists them. Every change
 * edits the folder's notification list in place, persists it with UserManager.save() and
 * re-renders through showNotifications(). That method fetches the folder again and forwards to the
 * same JSP. A folder that cannot be found produces an error attribute rather than an exception.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.net.mail.MailUtil;
import com.velronia.wefmanager.bean.NotificationBean;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserManager;

import java.util.List;

import unnamed.StringDecoder;

/**
 * 	Handler for folder notifications
 */
public class FolderNotifications extends SynaManHandler{

	@Override
	public boolean handle() {
		String action = request.getParameter(StringDecoder.decode(""));
		String folderPk = request.getParameter(StringDecoder.decode(""));
		
		setDeeperPageTitle(StringDecoder.decode(""));
		setBreadcrumbs(new String[][] {
				{"", "app"}, 
				{StringDecoder.decode(""), response.encodeURL(StringDecoder.decode(""))}, 
				{StringDecoder.decode(""), StringDecoder.decode("")}, 
		}); 
		
		// This runs before super.handle(), so a request without the folder key gets an internal
		// server error without the parent handler running; breadcrumbs are already set by then.
		if(folderPk == null){
			displayInternalServerError();
			return true;
		}
				
		super.handle();
		
		if(action != null && action.equals(StringDecoder.decode(""))){
			addOrUpdateNotification(folderPk);
		} else if(action != null && action.equals(StringDecoder.decode(""))){
			removeNotification(folderPk);
		} else{
			showNotifications(folderPk);
		}
		return true;
	}
	
	/**
	 * 	Handles add/update from folder notification JSP
	 */
	private void addOrUpdateNotification(String folderPk){
		
		FolderHolder folder = UserManager.getInstance().fetchFolderByPk(folderPk, request);
		
		if(folder == null){
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showNotifications(folderPk);
			return;
		}
		
		String email = request.getParameter("");
		
		// Each flag is true when the parameter is present at all, whatever its value.
		boolean upload = request.getParameter(StringDecoder.decode("")) != null ? true:false;
		
		boolean download = request.getParameter(StringDecoder.decode("")) != null ? true:false;

		// Replacing null with an empty string means isValidEmail always receives a non-null
		// string.
		if(email == null){
			email = "";
		}
		
		if(!MailUtil.isValidEmail(email)){
			// The rejected address is echoed back in the error attribute, and the list is shown
			// unchanged.
			request.setAttribute(StringDecoder.decode(""), email + StringDecoder.decode(""));
			showNotifications(folderPk);
			return;
		}
		
		
		List<NotificationBean> currentList = folder.getNotifications();
		boolean alreadyPresent = false;
		// The match ignores case, so an address already stored in different letters is updated
		// rather than added twice; only the first match is changed.
		for(int n = 0; n < currentList.size(); n++){
			if(currentList.get(n).getEmail().equalsIgnoreCase(email)  ){
				alreadyPresent = true;
				currentList.get(n).setDownload(download);
				currentList.get(n).setUpload(upload);
				break;
			}
		}
		
		if(!alreadyPresent){
			// Now set the new notification
			NotificationBean newNotif = new NotificationBean();
			newNotif.setEmail(email.toLowerCase()); // We want this to be lower always
			newNotif.setDownload(download);
			newNotif.setUpload(upload);
			folder.getNotifications().add(newNotif);	
		}
		
		// This saves even when only the upload and download flags of an existing entry changed.
		UserManager.getInstance().save();
		showNotifications(folderPk);

	}
	
	/**
	 * 	Handles removal of an email address from the folder's notifications
	 */
	private void removeNotification(String folderPk){
		FolderHolder folder = UserManager.getInstance().fetchFolderByPk(folderPk, request);
		if(folder == null){
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showNotifications(folderPk);
			return;
		}
		String email = request.getParameter("");
		List<NotificationBean> notifList = folder.getNotifications();
		// Only the first match is removed, ignoring case. A null email matches nothing because
		// equalsIgnoreCase(null) returns false, but save still runs.
		for(int n = 0; n < notifList.size(); n++){
			if(notifList.get(n).getEmail().equalsIgnoreCase(email)  ){
				notifList.remove(n);
				break;
			}
		}
		UserManager.getInstance().save();
		showNotifications(folderPk);

	}
	
	/**
	 * Looks the folder up again rather than trusting the caller, so a missing folder sets the
	 * error attribute and the JSP is still forwarded.
	 */
	private void showNotifications(String folderPk){
		FolderHolder folder = UserManager.getInstance().fetchFolderByPk(folderPk, request);
		if(folder == null){
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		} else{
			request.setAttribute(StringDecoder.decode(""), folder.getNotifications());
		}
		dispatchToJsp(StringDecoder.decode(""));
	}
	
	
}
