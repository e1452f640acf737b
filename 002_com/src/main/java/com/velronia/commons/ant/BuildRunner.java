/*
 * Loads an Ant build file into a fresh Ant Project and runs one of its targets, throwing
 * VelroniaException if the file does not exist. The project is initialised, parsed with the
 * registered ProjectHelper, given the optional listener, and then the named target runs, or the
 * project's default target when no name is given.
 */
package com.velronia.commons.ant;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

import unnamed.StringDecoder;

public class BuildRunner {
	public void execute(String buildFileFullPath, BuildListener listener, String targetTargetName) throws BuildException, VelroniaException {
		Project project = new Project();

		File buildFile = new File(buildFileFullPath);
		// A missing file fails here, before any Ant project setup is done.
		if (!buildFile.exists()) {
			throw new VelroniaException(StringDecoder.decode("") + buildFileFullPath + StringDecoder.decode(""));
		}
		project.setUserProperty(StringDecoder.decode(""), buildFile.getAbsolutePath());
		// Ant's Project.init loads the core task and type definitions, which parsing the build
		// file needs.
		project.init();
		ProjectHelper helper = ProjectHelper.getProjectHelper();
		project.addReference(StringDecoder.decode(""), helper);
		helper.parse(project, buildFile);
		// The listener is attached after parsing, so it only receives events from target
		// execution.
		if (listener != null) {
			project.addBuildListener(listener);
		}
		// A null or whitespace-only name runs the project's default target.
		if (targetTargetName == null || targetTargetName.trim().length() == 0) {
			project.executeTarget(project.getDefaultTarget());
		} else {
			project.executeTarget(targetTargetName);
		}
	}
}
