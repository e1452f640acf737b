package com.velronia.commons.util.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The entry paths come from a hidden number format; the key is one whose hash code still makes a path of the
 * map's three folder levels.
 */
public class FileQueueTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsOnAfterPollingTheCurrentEntry() throws Exception {
		FileQueue<String, String> queue = new FileQueue<String, String>(tmp.newFolder("queue"));
		queue.put("mail", "a");
		queue.put("mail", "b");
		queue.put("mail", "c");

		assertEquals("a", queue.get("mail"));
		assertEquals("a", queue.poll());
		assertEquals("b", queue.readFirst());
		assertEquals("c", queue.readFirst());
		assertNull(queue.readFirst());
	}
}
