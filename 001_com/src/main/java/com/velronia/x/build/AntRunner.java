package com.velronia.x.build;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

import com.velronia.core.exception.ProcessingException;

import unnamed.StringDecoder;

public class AntRunner {

	/**
	 * Run an Ant build file
	 * 
	 * @param buildFile
	 * @param target
	 * @throws BuildException
	 * @throws ProcessingException
	 */
	public void runBuild(String buildFile, BuildListener listener, String target) throws BuildException, ProcessingException {

		Project p = new Project();

		// Check file existence
		File buildFileFile;
		if ( (buildFileFile = new File(buildFile)).exists() == false) {
			throw new ProcessingException(StringDecoder.decode("") + buildFile + StringDecoder.decode(""));
		}
		
		// Pass the build file location as a user property
		p.setUserProperty(StringDecoder.decode(""), buildFileFile.getAbsolutePath());
		
		// Initialize
		p.init();
		
		// Prepare for executation
		ProjectHelper helper = ProjectHelper.getProjectHelper();
		p.addReference(StringDecoder.decode(""), helper);
		helper.parse(p, buildFileFile);

		// Add listener
		if (listener != null){
			p.addBuildListener(listener);
		}
		
		// Run target
		if (target == null || target.trim().length() == 0) {
			p.executeTarget(p.getDefaultTarget());		
		} else {
			p.executeTarget(target);
		}
	}
}
