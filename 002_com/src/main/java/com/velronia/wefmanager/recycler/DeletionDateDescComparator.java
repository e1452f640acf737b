package com.velronia.wefmanager.recycler;

import java.util.Comparator;

public class DeletionDateDescComparator implements Comparator<RbArtifact> {

	@Override
	public int compare(RbArtifact o1, RbArtifact o2) {
		return Long.compare(o2.deletionDate, o1.deletionDate); // Note the switching of the argument.
	}
}
