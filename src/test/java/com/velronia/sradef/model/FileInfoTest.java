/*
 * Writes a small PNG to a temporary folder and checks the dimensions and size that FileInfo reads
 * from it.
 */
package com.velronia.sradef.model;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The image list of the site-sync web service (ImageList): size and dimensions of each uploaded image. */
public class FileInfoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsTheImageDimensions() throws Exception {
		File png = tmp.newFile("logo.png");
		// A 7 by 5 image has different width and height, so swapped values would be caught.
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
		FileInfo info = new FileInfo(png.getPath());
		assertEquals(7, info.getWidth());
		assertEquals(5, info.getHeight());
		// The reported size equals the file's length on disk.
		assertEquals(png.length(), info.getFileSize());
		FileInfo missing = new FileInfo(new File(tmp.getRoot(), "gone.png").getPath());
		// For a missing file, both dimensions are FileInfo.NOT_FOUND.
		assertEquals(FileInfo.NOT_FOUND, missing.getWidth());
		assertEquals(FileInfo.NOT_FOUND, missing.getHeight());
	}
}
