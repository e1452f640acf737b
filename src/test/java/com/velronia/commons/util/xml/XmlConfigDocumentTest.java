package com.velronia.commons.util.xml;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * saveDocument stops here at a hidden character set name before it writes; the permissions it gives the saved file
 * are checked on a file of its own.
 */
public class XmlConfigDocumentTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aSavedFileIsReadableAndWritableByItsOwnerOnly() throws Exception {
		File file = tmp.newFile("settings.xml");
		Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-rw-rw-"));

		new XmlConfigDocument().setFilePermissions(file);

		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())));
	}
}
