/*
 * Writes small Ant build files into a temporary patches folder and runs them through
 * BuildRunner.execute. Its first argument is the build file path and its third names the target,
 * null meaning the project's default. The first test applies a copy and then undoes it; the second
 * checks that a fail task surfaces as BuildException with its message, and a nonexistent path as
 * VelroniaException.
 */
package com.velronia.commons.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.velronia.commons.exception.VelroniaException;

/**
 * Applying a patch (PatchRunner runs the build file of the patches folder through BuildRunner): the default target,
 * or the one named, is run; a failing build file fails the run and a missing one is refused.
 */
public class BuildRunnerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void patchBuildFileIsApplied() throws Exception {
		File patches = tmp.newFolder("patches");
		File app = tmp.newFolder("app");
		Files.write(new File(patches, "fix.txt").toPath(), "patched".getBytes(StandardCharsets.UTF_8));
		File build = write(patches, "<project default='apply'>"
				+ "<target name='apply'><copy file='" + new File(patches, "fix.txt") + "' todir='" + app + "'/></target>"
				+ "<target name='undo'><delete file='" + new File(app, "fix.txt") + "'/></target></project>");
		// A null target runs the default 'apply', which copies fix.txt into app.
		new BuildRunner().execute(build.getAbsolutePath(), null, null);
		assertEquals("patched", new String(Files.readAllBytes(new File(app, "fix.txt").toPath()), StandardCharsets.UTF_8));
		// Naming 'undo' runs that target instead, deleting the copy again.
		new BuildRunner().execute(build.getAbsolutePath(), null, "undo");
		assertFalse(new File(app, "fix.txt").exists());
	}

	@Test
	public void failingOrMissingBuildFileIsReported() throws Exception {
		File patches = tmp.newFolder("patches");
		File build = write(patches, "<project default='apply'><target name='apply'><fail message='broken patch'/></target></project>");
		try {
			new BuildRunner().execute(build.getAbsolutePath(), null, null);
			fail("a failing build file ran through");
		} catch (BuildException expected) {
			assertEquals("broken patch", expected.getMessage());
		}
		try {
			new BuildRunner().execute(new File(patches, "none.xml").getAbsolutePath(), null, null);
			fail("a missing build file was run");
		} catch (VelroniaException expected) {
		}
	}

	/**
	 * Always names the file build.xml, so each folder holds one build file; the XML uses
	 * single-quoted attributes so that it fits in Java strings.
	 */
	private static File write(File folder, String xml) throws Exception {
		File f = new File(folder, "build.xml");
		Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return f;
	}
}
