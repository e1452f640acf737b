/*
 * Checks the order Template's natural ordering gives when Collections.sort runs on it. The list
 * starts with the unnumbered folder first, and the sort must move it to the end.
 */
package com.velronia.sradef.template;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The template lists (DisplayExistingTemplate, TemplateDesignerHome): the newest number of a category first, unnumbered folders last. */
public class TemplateTest {

	/**
	 * Builds a Template whose directory is the named folder under a relative templates directory.
	 */
	private static Template template(String folder) {
		Template template = new Template();
		template.setDirectory(new File("templates", folder));
		return template;
	}

	@Test
	public void newestNumberFirst() {
		Template two = template("business_2"), ten = template("business_10"), plain = template("plain");
		List<Template> list = new ArrayList<>(Arrays.asList(plain, two, ten));
		// Uses Template's own compareTo, with no comparator, so the expected order comes from that
		// method alone.
		Collections.sort(list);
		assertEquals(Arrays.asList(ten, two, plain), list);
	}
}
