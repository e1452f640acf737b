/*
 * Presents a recycle-bin artifact for display. getPath rebuilds its location relative to the root
 * it was deleted from, which is either the deleting user's home or a named shared folder. The
 * other getters format the artifact's deletion date and sizes.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.FileUtils;
import com.velronia.wefmanager.recycler.RbArtifact;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import unnamed.StringDecoder;

public class RbArtifactBean {

	private RbArtifact artifact;

	public boolean isFolder() {
		return artifact.isFolder();
	}

	public RbArtifactBean(RbArtifact ra) {
		this.artifact = ra;
	}

	public String getPath() { 

		Path root = null;

		if ( artifact.getMountingPoint().equals("") ) {
			// Tap user home to get root of this file
			UserHolder uh = UserManager.getInstance().fetchUserByLogin(artifact.getDeletedBy());
			if ( uh == null ) {
				// Here, and for an unknown folder below, a fixed fallback text is returned instead
				// of a relative path.
				return StringDecoder.decode("");
			}
			root = Paths.get(uh.getHomePath());
		} else { 
			// Tap folder directly to get the root
			FolderHolder fh = UserManager.getInstance().getFolderByName(artifact.getMountingPoint());
			if ( fh == null ) {
				return StringDecoder.decode("");
			}
			root = Paths.get(fh.getPath());
		}


		// Here, we get the full absolute path of the file 
		String fileAbsolutePath = artifact.getFullPath();
		if ( artifact.isFolder() ) { 
			// This is a folder... trim the last folder component from it 
			File folder = new File(fileAbsolutePath);
			// Replaces the last path component with the recorded folder name: full path
			// "/home/u1/docs/x" with folder name "y" becomes "/home/u1/docs/y", and with root
			// "/home/u1" the result is "docs/y".
			fileAbsolutePath = folder.getParentFile().getAbsolutePath() + FileUtils.fileSeparator + artifact.getFolderName();
		}

		Path relativePath = root.relativize(Paths.get(fileAbsolutePath));
		return relativePath.toString();
	}

	public String getDeleteDate() {
		long dt = artifact.getDeletionDate();
		return FileUtils.formatDate(dt);
	}

	public String getUserWhoDeleted() {
		return artifact.getDeletedBy();
	}

	public String getArtifactKey() {
		return artifact.getKeyValue();
	}

	public String getSize() {
		File file = new File(artifact.getRecycledFilePath());
		long length = file.length();
		// Pairs the recorded original size with the current on-disk size of the recycled copy;
		// File.length gives 0 when that copy is missing.
		return FileUtil2.formatSize(artifact.getFileSize()) + StringDecoder.decode("") + FileUtil2.formatSize(length);
	}
}
