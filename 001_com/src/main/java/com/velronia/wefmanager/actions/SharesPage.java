/*
 * Serves the share management page: handleRequest checks the license level, then picks one of
 * three actions from a request parameter or falls back to listing shares. Each action works
 * through the CifsManager singleton and ends in loadShares, which puts the wrapped share list and
 * platform-specific attributes on the request and redirects to the view for the running operating
 * system.
 */
package com.velronia.wefmanager.actions;

import com.velronia.cifs.CifsManager;
import com.velronia.cifs.MountHolder;
import com.velronia.cifs.MountResult;
import com.velronia.util.FileUtils;
import com.velronia.util.OperatingSystem;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.branding.CopyWrapper;
import com.velronia.wefmanager.branding.LicenseLimits;

import unnamed.SyBaseServlet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SharesPage extends BaseDiagnosticServlet {


	private void loadShares() {
		// Each MountHolder is wrapped in a CopyWrapper in a new list, so the view receives
		// wrappers; an empty share list yields an empty attribute list.
		List l = CifsManager.getInstance().getShares();
		List retain = new ArrayList();
		Iterator itr = l.iterator();
		while( itr.hasNext()) {
			MountHolder mh = (MountHolder) itr.next();
			retain.add(new CopyWrapper(mh));
		}
		request.setAttribute(SyBaseServlet.decode(""), retain);
		// Only Windows also gets a drive list; an operating system matching none of the three
		// checks gets an error page and no redirect.
		if(OperatingSystem.isWindows()) {
			request.setAttribute(SyBaseServlet.decode(""), "windows");
			request.setAttribute(SyBaseServlet.decode(""), CifsManager.getInstance().getDriveList());
			redirectTo(SyBaseServlet.decode(""));
		}else if(OperatingSystem.isLinux()) {
			request.setAttribute(SyBaseServlet.decode(""), SyBaseServlet.decode(""));
			redirectTo(SyBaseServlet.decode(""));
		}else if(OperatingSystem.isMac()) {
			request.setAttribute(SyBaseServlet.decode(""), "mac");
			redirectTo(SyBaseServlet.decode(""));
		}else {
			showError(SyBaseServlet.decode(""), SyBaseServlet.decode(""));
		}
	}


	private void selectShare() {
		String sel = request.getParameter(SyBaseServlet.decode(""));
		// A missing selection is not an error: the page is simply relisted.
		if(sel == null) {
			loadShares();
			return;
		}
		// A failed selection is only logged; the list is reloaded either way, so the user sees no
		// error message for it.
		if(!CifsManager.getInstance().select(sel, true)) {
			LoggingFW.log(40000, this, SyBaseServlet.decode("") + sel);
		}
		loadShares();
	}


	@Override
	public boolean handleRequest() {
		this.storeString(SyBaseServlet.decode(""));
		this.storeTable(new String[][] {
			  {"Home", SyBaseServlet.decode("")}
			, {SyBaseServlet.decode(""), this.response.encodeURL(SyBaseServlet.decode(""))}
			, {SyBaseServlet.decode(""), ""}
			
		});

		// shares require license level 3 or higher
		int limit = LicenseLimits.getInstance().getLevel();
		// Levels below 3 redirect away before the action parameter is read, so no share can be
		// added, selected or inspected.
		if( limit < 3 ) {
			this.redirectTo(SyBaseServlet.decode(""));
			return true;
		}
		
		// An absent or unrecognised action falls through to a plain listing.
		String action = request.getParameter(SyBaseServlet.decode(""));
		if( action != null && action.equals(SyBaseServlet.decode(""))) {
			addShare();
		}else if( action != null && action.equals(SyBaseServlet.decode(""))) {
			selectShare();
		}else if( action != null && action.equals(SyBaseServlet.decode(""))) {
			showShareInfo();
		}else {
			loadShares();
		}
		return true;
	}
	
	
	private void addShare() {
		String friendlyName = request.getParameter("friendlyName");
		String hostName = request.getParameter("hostName");
		String userID = request.getParameter("userID");
		String pwd = request.getParameter("password");
		String fstype = request.getParameter("fileSystemType");
		String options = request.getParameter("mountOptions");
		String mountPoint = request.getParameter("mountToPath");
		
		MountHolder mh = CifsManager.getInstance().addMount(friendlyName, hostName, userID, pwd, mountPoint);
		// Type and options are set only when the form sent them; otherwise the holder keeps its
		// existing values.
		if( fstype != null ) {
			mh.setFileSystemType(fstype);
		}
		if( options != null ) {
			mh.setMountOptions(options);
		}
		
        // The mount call may fill these buffers; on failure their contents are joined into the
        // errorMsg attribute.
        StringBuffer retval = new StringBuffer();
        StringBuffer resolution = new StringBuffer();
        StringBuffer exception = new StringBuffer();
        // 0 means the share was mounted; status 1 marks success, 2 failure
        int stat = CifsManager.getInstance().mount(friendlyName, retval, resolution, exception);
        if( stat == 0) {
        	mh.setStatus(1);
        }else {
        	request.setAttribute("errorMsg", SyBaseServlet.decode("") + retval.toString() + SyBaseServlet.decode("") + resolution.toString() + SyBaseServlet.decode("") + exception.toString() );
        	mh.setStatus(2);
        }
        this.loadShares();
	}


	private void showShareInfo() {
		String disc = request.getParameter(SyBaseServlet.decode(""));
		// An index below zero skips the lookup and just relists; for example a parameter of 2
		// selects the third entry of the share list.
		int i = FileUtils.parseInt(disc, -1);
		if( i >= 0 ) {
			MountHolder ch = (MountHolder) CifsManager.getInstance().getShares().get(i);
			MountResult result = CifsManager.getInstance().getResult(ch);
			// Error and details are copied only when non-empty, so an empty result leaves those
			// attributes unset.
			if( result.getError() != null && result.getError().length() > 0 ) {
				request.setAttribute("errorMsg", result.getError() );
			}
			if( result.getDetails() != null && result.getDetails().length()  > 0) {
				request.setAttribute(SyBaseServlet.decode(""), result.getDetails());
			}
		}
		loadShares();
	}
}
