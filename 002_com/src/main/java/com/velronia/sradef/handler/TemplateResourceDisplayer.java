/*
 * Sends a file from under the templates directory to the browser, choosing one of three kinds by a
 * target parameter and an id parameter. Each request is checked for missing values and for a
 * resolved path that leaves the templates tree before the inherited FileDownload logic serves it.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.FileUtil2;

import java.io.File;
import java.io.IOException;

import unnamed.M;

/**
 * This class does the work of downloading template resources to the user's browser
 */
public class TemplateResourceDisplayer extends FileDownload {
	
	@Override
	public boolean handle () {
		
		// Determine the target; it could be the thumbnail, can be the full sized image or a resource
		String target = request.getParameter(M.B(""));
		String tempId = request.getParameter(M.B(""));
		
		if (target == null || target.trim().length() == 0) {
			displayError(M.B(""), M.B(""));
			return true;
		}

		if (tempId == null || tempId.trim().length() == 0) {
			displayError(M.B(""), M.B(""));
			return true;
		}

		File fileToServe = null;

		if (target.equals(M.B(""))) {
			fileToServe = new File ("templates" + FileUtil2.SEPARATOR + tempId + FileUtil2.SEPARATOR + "TemplateImageTB.jpg");
		} else if (target.equals(M.B(""))) {
			fileToServe = new File ("templates" + FileUtil2.SEPARATOR + tempId + FileUtil2.SEPARATOR + "TemplateImage.jpg");
		} else if (target.equals(M.B(""))) {

			String resourceName = request.getParameter(M.B(""));
			if (resourceName == null || resourceName.trim().length() == 0) {
				displayError(M.B(""), M.B(""));
				return true;
			}

			// Here the id parameter names the file and resourceName the template folder, so the
			// file must also stay inside that template's resources folder.
			fileToServe = new File ("templates" + FileUtil2.SEPARATOR + resourceName + FileUtil2.SEPARATOR + "resources/" + tempId);
			if (! isInside(new File ("templates" + FileUtil2.SEPARATOR + resourceName + FileUtil2.SEPARATOR + "resources"), fileToServe)) {
				displayError(M.B(""), M.B(""));
				return true;
			}
		} else {	
			displayError(M.B(""), M.B(""));
			return true;
		}

		if (! isInside(new File ("templates"), fileToServe)) {
			displayError(M.B(""), M.B(""));
			return true;
		}

		serveFile(fileToServe, false);
		
		return true;
	}

	/**
	 * Compares canonical paths, which resolve .. and links, and adds a trailing separator so a
	 * sibling such as templatesX is not taken as inside templates; a failure to resolve counts as
	 * outside.
	 */
	private static boolean isInside (File baseDir, File file) {
		try {
			String base = baseDir.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
