package com.velronia.wefmanager.recycler;

import java.util.Comparator;

public class FullPathDescComparator implements Comparator<RbArtifact> {

	@Override
	public int compare(RbArtifact o1, RbArtifact o2) {
		return o2.fullPath.compareTo(o1.fullPath); // Note the switching of the argument.
	}
}
