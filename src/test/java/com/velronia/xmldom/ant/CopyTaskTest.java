package com.velronia.xmldom.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Parameter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Ant copy task puts the parameters' values in place of their references. */
public class CopyTaskTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void copiesWithPropertiesAndDropsTheOutputOfAFailedCopy() throws Exception {
		File src = tmp.newFile("in.xml");
		Files.write(src.toPath(), "<a href=\"${host}/x\"/>".getBytes(StandardCharsets.UTF_8));
		File dest = new File(tmp.getRoot(), "out/in.xml");

		CopyTask task = newTask(src, dest);
		Parameter p = new Parameter();
		p.setName("host");
		p.setValue("http://localhost");
		task.addParameter(p);
		task.execute();
		assertEquals("<a href=\"http://localhost/x\"/>", new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8));

		dest.delete();
		newTask(src, dest).execute();
		assertFalse(dest.exists());
	}

	private CopyTask newTask(File src, File dest) {
		CopyTask task = new CopyTask();
		task.setProject(new Project());
		task.init();
		task.setSrcFile(src);
		task.setDestFile(dest);
		return task;
	}
}
