/*
 * Orders recycle-bin artifacts by the last name component of their full path, ignoring case, so
 * "b.txt" sorts after "A.txt".
 */
package com.velronia.wefmanager.recycler;

import java.io.File;
import java.util.Comparator;

public class NameAscendingComparator implements Comparator<RbArtifact> {

	@Override
	public int compare(RbArtifact o1, RbArtifact o2) {
		return new File(o1.fullPath).getName().compareToIgnoreCase(new File(o2.fullPath).getName());
	}
}
