/*
 * Writes the inputs and a build file into a temporary folder and runs the target through Ant's own
 * Project and ProjectHelper. CopyTask is thus set up from XML attributes and nested elements, as
 * in a real build. The copies are then read back as UTF-8.
 */
package com.velronia.xmldom.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Ant copy task, run from a build file: the copies hold the parameters' values. */
public class CopyTaskTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void copiesAFileSetWithNestedParameters() throws Exception {
		write("in/a.xml", "<a href=\"http://${host}:${port}/\"/>");
		write("in/sub/b.txt", "${host}");
		// flatten drops the sub folder, so in/sub/b.txt lands as out/b.txt.
		run("<vcopy destDir=\"out\" flatten=\"true\"><fileset dir=\"in\"/>"
				+ "<parameter name=\"host\" value=\"h2\"/><parameter name=\"port\" value=\"8080\"/></vcopy>");

		// host=h2 and port=8080 replace both placeholders inside the attribute value.
		assertEquals("<a href=\"http://h2:8080/\"/>", read("out/a.xml"));
		assertEquals("h2", read("out/b.txt"));
	}

	@Test
	public void failsOnANameNoPropertyHoldsAndDropsThatCopy() throws Exception {
		// Only host is given below, so ${name} cannot be resolved.
		write("in/c.txt", "${name}");
		try {
			run("<vcopy srcFile=\"in/c.txt\" destDir=\"out\" failOnError=\"true\">"
					+ "<parameter name=\"host\" value=\"h2\"/></vcopy>");
			fail();
		} catch (BuildException expected) {
		}
		// The failed copy must leave no partial output behind.
		assertFalse(new File(tmp.getRoot(), "out/c.txt").exists());
	}

	private void run(String task) throws Exception {
		File build = write("build.xml", "<project default=\"copy\">"
				+ "<taskdef name=\"vcopy\" classname=\"com.velronia.xmldom.ant.CopyTask\"/>"
				+ "<target name=\"copy\">" + task + "</target></project>");
		Project project = new Project();
		// init loads Ant's built-in task and type definitions, such as fileset, which the build
		// file needs.
		project.init();
		ProjectHelper.configureProject(project, build);
		// Relative paths such as in and out then resolve against the temporary folder.
		project.setBaseDir(tmp.getRoot());
		project.executeTarget(project.getDefaultTarget());
	}

	private File write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), StandardCharsets.UTF_8);
	}
}
