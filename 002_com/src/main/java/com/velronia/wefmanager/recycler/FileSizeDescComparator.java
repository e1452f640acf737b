package com.velronia.wefmanager.recycler;

import java.util.Comparator;

public class FileSizeDescComparator implements Comparator<RbArtifact> {

	@Override
	public int compare(RbArtifact o1, RbArtifact o2) {
		return Long.compare(o2.fileSize, o1.fileSize); // Note the switching of the argument.
	}
}
