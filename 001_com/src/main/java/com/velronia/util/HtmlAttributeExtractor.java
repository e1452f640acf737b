package com.velronia.util;

import com.velronia.core.exceptions.ProcessingException;
import com.velronia.logging.Logger2;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Parses an HTML document and returns the values of all attributes that match the given tag and attribute name.
 */
public class HtmlAttributeExtractor {

	public static void main(String[] args) {

		final String html = StringDecoder.decode("");

		HtmlAttributeExtractor ht = new HtmlAttributeExtractor();
		try {
			List<String> r = ht.extractAttributes(html, StringDecoder.decode(""), StringDecoder.decode(""));
			if (r == null) {
				System.out.println(StringDecoder.decode(""));
			} else {
				System.out.println(FileUtils.listToString(r));
			}

			r = ht.extractAttributes(html + "\r\n" + html, StringDecoder.decode(""), StringDecoder.decode(""));
			if (r == null) {
				System.out.println(StringDecoder.decode(""));
			} else {
				System.out.println(FileUtils.listToString(r));
			}

		} catch (ProcessingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * <p>
	 * Finds all occurrences of tagName in htmlData and then extracts all corresponding attributName in each of these tags. Function does not check for corresponding end tag.
	 * </p>
	 *
	 * <pre>
	 * String htmlData = ...;
	 * HtmlAttributeExtractor ht = new HtmlAttributeExtractor();
	 * List<String> attributes = ht.extractAttributes(htmlData, "a", "href");
	 * </pre>
	 *
	 * attributes would contain the values of the href attribute of every "a" tag.
	 *
	 *
	 * @param htmlData
	 *            The HTML document to parse
	 * @param tagName
	 *            The tag name in which the attribute is to be searched
	 * @param attributeName
	 *            The attribute to search for
	 * @return list of matching attribute
	 * @throws ProcessingException
	 *             If there was an error reading the parsing the document
	 */
	public List<String> extractAttributes(String htmlData, String tagName, String attributeName) throws ProcessingException {
		final ParserDelegator delegator = new ParserDelegator();
		final StringReader reader = new StringReader(htmlData);

		var callback = new HTMLEditorKit.ParserCallback() {
			List<String> values = new ArrayList<String>(10);
			String wantedTag = tagName;
			String wantedAttribute = attributeName;

			private void handleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
				String name = t.toString();
				if (!name.equalsIgnoreCase(wantedTag)) {
					return;
				}

				int total = a.getAttributeCount();
				if (total <= 0) {
					return;
				}

				Enumeration<?> names = a.getAttributeNames();
				while (names.hasMoreElements()) {
					Object o = names.nextElement();
					if (o instanceof HTML.Attribute) {
						HTML.Attribute ha = (HTML.Attribute) o;
						String attribName = ha.toString();
						if (attribName.equalsIgnoreCase(wantedAttribute)) {
							String value = a.getAttribute(ha).toString();
							values.add(value);
						}
					}
				}
			}

			@Override
			public void handleStartTag(javax.swing.text.html.HTML.Tag t, MutableAttributeSet a, int pos) {
				this.handleTag(t, a, pos);
			}

			@Override
			public void handleSimpleTag(javax.swing.text.html.HTML.Tag t, MutableAttributeSet a, int pos) {
				this.handleTag(t, a, pos);
			}
		};

		try {
			delegator.parse(reader, callback, false);

			return callback.values;

		} catch (IOException e) {
			throw new ProcessingException(e.getMessage(), e);
		} catch (Throwable e) {
			Logger2.log(30000, this, StringDecoder.decode("") + tagName + StringDecoder.decode("") + attributeName + StringDecoder.decode("") + htmlData);
		}

		return new ArrayList<String>(1);
	}
}
