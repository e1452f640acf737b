package com.velronia.commons.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommentServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aNoteIsKeptPerFileAndUploadCommentsAreAddedToIt() throws Exception {
		File data = tmp.newFolder("data");
		File report = tmp.newFile("report.txt");
		File other = tmp.newFile("other.txt");

		assertNull(CommentService.getInstance().loadNote(data, report));
		CommentService.getInstance().addNote(data, report, "first version", "Ann");
		CommentService.getInstance().addComment(data, report, "sent by a link", "guest");

		FileUploadBase note = CommentService.getInstance().loadNote(data, report);
		assertEquals("first version\nsent by a link", note.getNote());
		assertEquals("guest", note.getAuthor());
		assertNull(CommentService.getInstance().loadNote(data, other));
	}
}
