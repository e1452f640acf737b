/*
 * Wraps one HTML string parsed with jsoup, keeping the raw input in source and the parsed tree in
 * document, and offers in-place edits (removing tags or nodes, clearing tag contents, rewriting or
 * dropping attributes) followed by output as full HTML, whitelisted body HTML, plain text or
 * per-tag fragments. If parsing throws in the constructor, valid is false and document stays null,
 * so later calls fail. Most public methods catch Throwable and log it through LoggingFW, and the
 * output methods also call backupSource. rewriteUrls may set contentModified, which changes what a
 * later getCleanHtml returns, so it must run first for that to take effect.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

import unnamed.StringDecoder;

/**
 * The <code>HtmlDocument</code> represents collection of various methods that deal with
 * HTML documents. Various methods are exported that help facilitate common
 * actions executed against any HTML document.
 */
public class HtmlDocument 
{
	/**
	 * Raw constructor input; edits touch only document, so this stays the unedited text that
	 * backupSource writes and getText falls back to.
	 */
	protected String						source;
	protected boolean						valid;
	protected Document document;
	/**
	 * Set only by rewriteUrls, when stripping text from the root actually changed it; getCleanHtml
	 * reads it to decide on an extra replacement.
	 */
	protected boolean contentModified					= false;

	/** A dummy identifier to represent a blank key */
	private final static String	blankKey									= "";
		
	// ---------------------------------------------------------------------------------------------
	//													P U B L I C    M E T H O D S
	// ---------------------------------------------------------------------------------------------

	/**
	 * Remove the attribute named by <code>blankKey</code> from every element.
	 */
	public void removeEmptyAttributes() 
	{
		// getAllElements includes the document node itself, so attributes on the root are checked
		// too.
		Elements all = document.getAllElements();
		for (Iterator iter=all.iterator(); iter.hasNext();) 
		{
			Element e = (Element) iter.next();
			if (e.hasAttr(blankKey)) 
			{
				e.removeAttr(blankKey);			
			}
		}
	}

	public void rewriteUrls(String root)
	{
		try
		{
			// If the replace removed anything, the flag is raised and the stripped root is used
			// for every rewrite below.
			String originalRoot = FileUtil2.replace(root, StringDecoder.decode(""), "");
			if (!originalRoot.equals(root)) 
			{
				contentModified = true;
				root = originalRoot;
			}
			
			Elements elements = document.getElementsByTag(StringDecoder.decode(""));
			for (Iterator iter=elements.iterator(); iter.hasNext();) 
			{
				Element e = (Element) iter.next();
				
				String value = e.attr(StringDecoder.decode("")); 
				if (value == null)	continue;
				
				// The prefix test runs on a lowercased copy, but substring cuts the original
				// value, so the remainder keeps its case; for a value of length 12 and a matching
				// prefix of length 5, rem is the last 7 characters and the new value is root
				// followed by them.
				if (value.toLowerCase().startsWith(StringDecoder.decode("")))
				{
					String rem = value.substring(StringDecoder.decode("").length());
					String newValue = root + rem;
					e.attr(StringDecoder.decode(""),  newValue);
				}
			}
		}
		catch (Throwable t)
		{
			// Errors are logged with source and swallowed; elements already rewritten before the
			// failure stay rewritten.
			LoggingFW.log(40000, this, StringDecoder.decode("") + source + StringDecoder.decode("") + t.getMessage());
		}
	}

	/**
	 * Ident the HTML document and convert into a structured document
	 * @return indented HTML document
	 */
	public String toHtml()
	{
		try
		{
			// outerHtml renders the whole tree, head included, not just the body.
			return document.outerHtml();
			
		}
		catch (Throwable t)
		{
			LoggingFW.log(30000, this, StringDecoder.decode("") + t.getMessage() + StringDecoder.decode("") + t.getClass().getName());
			// After the backup, control falls through to return null, so callers must handle a
			// null result.
			backupSource();
		}
		return null;
	}
	
	/**
	 * Remove contents of all elements with a given tag.
	 */
	public void clearTagContents() 
	{
		try
		{
			Elements elements = document.getElementsByTag(StringDecoder.decode(""));
			for (Iterator iter=elements.iterator(); iter.hasNext();) 
			{
				Element e = (Element) iter.next();
				// Only the inner content is replaced; the matched elements and their attributes
				// remain in the tree.
				e.html(blankKey);
			}					
		}
		catch (Throwable t)
		{
			LoggingFW.log(30000, this, StringDecoder.decode("") + t.getMessage() + StringDecoder.decode("") + t.getClass().getName());
			backupSource();
		}
	}	
	
	protected void backupSource()
	{
		// Writes the unedited constructor input, not the current tree; the local named source
		// shadows the field, hence this.source below.
		File tmpDir = new File(TempFileManager.getInstance().getTempDir());
		File source = new File(tmpDir, StringDecoder.decode(""));
		FileUtils.writeText(source, this.source);
	}

	/**
	 * Convert the body of this <code>HtmlDocument</code> into HTML cleaned
	 * with jsoup's basic-with-images whitelist.
	 * 
	 * @return "clean" HTML code or <code>null</code> in case of an error.
	 */
	public String getCleanHtml()
	{
		try 
		{
			String cleanHtml;
			// Only the body's inner HTML is cleaned, so anything in head is dropped from the
			// result.
			String body = document.body().html();
			cleanHtml = Jsoup.clean(body, Whitelist.basicWithImages());

			if (contentModified)
			{
				// Applied only after rewriteUrls changed the root, so the cleaned output reflects
				// that change.
				cleanHtml = FileUtil2.replace(cleanHtml, "", StringDecoder.decode(""));
			}
			return cleanHtml;
		}
		catch (Throwable t)
		{
			LoggingFW.log(30000, this, StringDecoder.decode("") + t.getMessage() + StringDecoder.decode("") + t.getClass().getName());
			backupSource();
		}
		return null;
	}

	
	public void sanitizeAttributes(String newPath) 
	{
		try
		{
			Elements tagged = document.getElementsByTag(StringDecoder.decode(""));
			for (Iterator iter=tagged.iterator(); iter.hasNext();) 
			{
				Element e = (Element) iter.next();
				String value = e.attr(StringDecoder.decode(""));
				if (value == null)	continue;
				// On a match, the first attribute is set to newPath before the original value is
				// copied into the other two, so the value read above is not lost.
				if (value.toLowerCase().startsWith(StringDecoder.decode("")) || value.toLowerCase().startsWith(StringDecoder.decode("")))
				{
					e.attr(StringDecoder.decode(""), newPath);
					e.attr(StringDecoder.decode(""), value);
					e.attr(StringDecoder.decode(""), value);
				}			
			}	
			
			Elements all = document.getAllElements();
			for (Iterator iter=all.iterator(); iter.hasNext();) 
			{
				Element e = (Element) iter.next();

				// Drop attributes whose values contain unwanted text
				String value = e.attr(StringDecoder.decode("")); 
				// The continue skips the rest of this element, so an element whose first checked
				// attribute is missing or empty is never checked for the second.
				if (value == null || value.isEmpty()) 	continue;
				if (value.toLowerCase().indexOf(StringDecoder.decode("")) >=0 || value.toLowerCase().indexOf(StringDecoder.decode("")) >=0) e.removeAttr(StringDecoder.decode(""));

				value = e.attr(StringDecoder.decode("")); 
				if (value == null || value.isEmpty()) 	continue;
				if (value.toLowerCase().indexOf(StringDecoder.decode("")) >=0 || value.toLowerCase().indexOf(StringDecoder.decode("")) >=0) e.removeAttr(StringDecoder.decode(""));
			}
			
			// Reuses the list from the previous pass; only attributes were removed, so its
			// elements are still attached.
			for (Iterator iter=all.iterator(); iter.hasNext();) 
			{
				Element e = (Element) iter.next();

				String value = e.attr(StringDecoder.decode("")); 
				if (value == null || value.isEmpty()) 	continue;
				if (value.toLowerCase().indexOf(StringDecoder.decode("")) >=0 || value.toLowerCase().indexOf(StringDecoder.decode("")) >=0) e.removeAttr(StringDecoder.decode(""));
			}		
			
		}
		catch (Throwable t)
		{
			LoggingFW.log(40000, this, 
						StringDecoder.decode("") 
					+ source
					+ StringDecoder.decode("") 
					+ t.getMessage()
					+ StringDecoder.decode("") 
					+ t.getClass().getName());
		}
		
	}
	
	/**
	 * Removes all elements of several tag names from the document.
	 */
	public void removeUnwantedTags() 
	{
		try
		{
			// Removing an element also removes its descendants, so each later query sees only what
			// earlier groups left in the tree.
			Elements firstGroup = document.getElementsByTag(StringDecoder.decode(""));
			for (Iterator iter=firstGroup.iterator(); iter.hasNext();) 
			{
				Element e = (Element) iter.next();
				e.remove();					
			}		
		
			Elements secondGroup = document.getElementsByTag(StringDecoder.decode(""));
			for (Iterator iter=secondGroup.iterator(); iter.hasNext();) 
			{
				Element e = (Element) iter.next();
				e.remove();						
			}	
		
			Elements thirdGroup = document.getElementsByTag(StringDecoder.decode(""));
			for (Iterator iter=thirdGroup.iterator(); iter.hasNext();) 
			{
				Element e = (Element) iter.next();
				e.remove();						
			}	
			
			Elements fourthGroup = document.getElementsByTag(StringDecoder.decode(""));
			for (Iterator iter=fourthGroup.iterator(); iter.hasNext();) 
			{
				Element e = (Element) iter.next();
				e.remove();						
			}	
			
			Elements fifthGroup = document.getElementsByTag(StringDecoder.decode(""));
			for (Iterator iter=fifthGroup.iterator(); iter.hasNext();) 
			{
				Element e = (Element) iter.next();
				e.remove();						
			}				
		}
		catch (Throwable t)
		{
			LoggingFW.log(40000, this, 
					StringDecoder.decode("") 
					+ source
					+ StringDecoder.decode("") 
					+ t.getMessage()
					+ StringDecoder.decode("") 
					+ t.getClass().getName());
		}
	}

	// ---------------------------------------------------------------------------------------------
	//												C O N S T R U C T O R S
	// ---------------------------------------------------------------------------------------------

	/**
	 * Constructs an <code>HtmlDocument</code> instance.
	 * @param content Raw HTML content to be wrapped by the constructed
	 *        <code>HtmlDocument</code>.
	 */
	public HtmlDocument(String content)
	{
		try
		{
			source = content;
			document = Jsoup.parse(content);
			valid = true;
		}
		catch (Exception x)
		{
			valid = false;
		}
	}


	/**
	 * The counter advances only when a child is kept; after a removal the next sibling shifts into
	 * the same index. For children a, X, b with X matching: a is kept and i becomes 1, X is
	 * removed leaving a, b, then b is checked at index 1 and i becomes 2, ending the loop.
	 */
	private void removeNodesRecursively(Node node)
	{
		for (int i = 0, index = i; i < node.childNodeSize(); index = i)
		{
			Node n = node.childNode(index);
			String tag = n.nodeName();
			if (tag.equals(StringDecoder.decode("")))
			{
				n.remove();
			}
			else
			{
				removeNodesRecursively(n);
				i = index + 1;
			}			
		}
	}
	

	/**
	 * Returns content of this <code>HtmlDocument</code> instance without HTML
	 * tags.
	 */
	public String getText()
	{
		try
		{
			// Returns the body's text with tags stripped; head content is not included.
			return document.body().text();
		}
		catch (Throwable t)
		{
			LoggingFW.log(30000, this, StringDecoder.decode("") + t.getMessage() + StringDecoder.decode("") + t.getClass().getName());
		}
		// Reached only after an exception, so the raw source, tags included, is returned instead
		// of text.
		backupSource();
		return source;
	}

	public List<String> getElementsHtml()
	{
		try
		{
			List<String> list = new ArrayList<String>();
			// Fragments are added in document order; the list is empty when no element matches and
			// null only after an exception.
			Elements elements = document.getElementsByTag(StringDecoder.decode(""));
			for (Iterator iter=elements.iterator(); iter.hasNext();) 
			{
				Element e = (Element) iter.next();
				String html = e.outerHtml(); 
				list.add(html);
			}
			return list;
		}
		catch (Throwable t)
		{
			LoggingFW.log(30000, this, StringDecoder.decode("") + t.getMessage() + StringDecoder.decode("") + t.getClass().getName());
			backupSource();
		}
		return null;
	}

	
	public void stripUnwantedNodes()
	{
		// Starts at the document root, so head and body are both walked; there is no catch here,
		// so exceptions reach the caller.
		removeNodesRecursively(document);
	}

	

	
} // class HtmlDocument
