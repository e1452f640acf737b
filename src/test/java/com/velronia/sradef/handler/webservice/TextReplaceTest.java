package com.velronia.sradef.handler.webservice;

import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

/** TextReplace's XML answer carries the replaced text as text, its markup characters escaped. */
public class TextReplaceTest {

	@Test
	public void xmlAnswerEscapesTheText() {
		StringWriter answer = new StringWriter();
		PrintWriter out = new PrintWriter(answer);
		new TextReplace().displayAnswerInXml(out, "Fish & <b>Chips</b>");
		out.flush();
		assertTrue(answer.toString(), answer.toString().contains("Fish &amp; &lt;b&gt;Chips&lt;/b&gt;"));
	}
}
