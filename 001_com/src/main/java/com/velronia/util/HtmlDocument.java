/*
 * Wraps a jsoup document parsed once from an HTML string and offers reads of it (whole HTML, body
 * text, body inner HTML, outer HTML of every tag of one name) and in-place edits (removing or
 * emptying tags, dropping attributes and nodes, rewriting attribute values). Every method works on
 * the same Document, so edits made earlier show up in later reads. Most methods catch any
 * Throwable, log it, and the read methods also dump the raw source through saveToFile. rebase sets
 * the rebased flag, which getCleanBodyHtml reads, so rebase must run first for that branch to
 * apply.
 */
package com.velronia.util;

import com.velronia.logging.Logger2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

import unnamed.SYS;

public class HtmlDocument
{
    /**
     * Stays null if the constructor's parse threw; each later access then fails, and the try
     * blocks turn that into a log entry.
     */
    protected Document document;
    protected String source;
    /**
     * True only once Jsoup.parse has returned; false means document is null.
     */
    protected boolean parsed;
    /**
     * Set only by rebase, and only when normalizing the directory changed it.
     */
    protected boolean rebased = false;
    private static final String EMPTY = "";
    
    /**
     * Any parse exception is swallowed here, so construction never fails; callers must check
     * parsed or expect null results later.
     */
    public HtmlDocument(String html) {
        try {
            source = html;  // kept so it can be written out in case of error
            document = Jsoup.parse(html);
            this.parsed = true;
        } 
        catch (Exception e) {
            this.parsed = false;
        }
    }
    
    public String getHtml() {
        try {
            return document.outerHtml();
        }
        catch (Throwable t) {
            Logger2.log(30000, this, 
                    new StringBuilder(SYS.decode("")).append(t.getMessage())
                        .append(SYS.decode("")).append(t.getClass().getName()).toString());
            // Callers get null on failure, not an exception.
            saveToFile();
            return null;
        }
    }

    public String getBodyText() {
        try {
            return document.body().text();
        }
        catch (Throwable t) {
            Logger2.log(30000, this, 
                    new StringBuilder(SYS.decode("")).append(t.getMessage())
                        .append(SYS.decode("")).append(t.getClass().getName()).toString());
            saveToFile();
            // On failure the raw, unparsed source is returned, so the caller still gets text, but
            // with its markup in it.
            return source;
        }
    }

    public String getCleanBodyHtml() {
        try {
            // Inner HTML of the body, so the body tag itself is left out.
            String html = document.body().html();
            Jsoup.clean(html, Whitelist.basicWithImages());            
            // This replacement applies only after a rebase that actually changed the directory.
            if (rebased) {
                html = FU.replace(html, EMPTY, SYS.decode(""));
            }
            return html;
        }
        catch (Throwable t) {
            Logger2.log(30000, this, 
                    new StringBuilder(SYS.decode("")).append(t.getMessage())
                        .append(SYS.decode("")).append(t.getClass().getName()).toString());
            saveToFile();
            return null;
        }
    }

    public List<String> getTagHtmlList() {
        try {
            List<String> list = new ArrayList<String>();
            // Outer HTML of each matching element in document order; an empty list when none
            // match.
            Elements tags = document.getElementsByTag(SYS.decode(""));
            for (Element l : tags) {
                list.add(l.outerHtml());
            }
            return list;
        }
        catch (Throwable t) {
            Logger2.log(30000, this, 
                    new StringBuilder(SYS.decode("")).append(t.getMessage())
                        .append(SYS.decode("")).append(t.getClass().getName()).toString());
            saveToFile();
            return null;
        }
    }

    public void stripAttributes() {
        // No try block here: if document is null the exception reaches the caller.
        for (Element e : document.getAllElements()) {
            if (e.hasAttr(EMPTY)) e.removeAttr(EMPTY);
        }
    }

    /**
     * Five passes, each fetching a fresh element list for one tag name, so elements already
     * detached with an ancestor in an earlier pass are not met again. Failures are logged at level
     * 40000 with the full source but not dumped to a file.
     */
    public void removeTags() {
        try {
            Elements tags = document.getElementsByTag(SYS.decode(""));
            for (Element e : tags) {
                e.remove();
            }            
            tags = document.getElementsByTag(SYS.decode(""));
            for (Element e : tags) {
                e.remove();
            }            
            tags = document.getElementsByTag(SYS.decode(""));
            for (Element e : tags) {
                e.remove();
            }            
            tags = document.getElementsByTag(SYS.decode(""));
            for (Element e : tags) {
                e.remove();
            }            
            tags = document.getElementsByTag(SYS.decode(""));
            for (Element e : tags) {
                e.remove();
            }            
        } 
        catch (Throwable t) {
            Logger2.log(40000, this, 
                    new StringBuilder(SYS.decode("")).append(source).append(SYS.decode(""))
                    .append(t.getMessage()).append(SYS.decode("")).append(t.getClass().getName()).toString());
        }
    }

    public void clearTagContents() {
        try {
            Elements tags = document.getElementsByTag(SYS.decode(""));
            for (Element e : tags) {
                // Empties the children but keeps the element and its attributes.
                e.html("");
            }
        } 
        catch (Throwable t) {
            Logger2.log(30000, this, 
                    new StringBuilder(SYS.decode("")).append(t.getMessage())
                        .append(SYS.decode("")).append(t.getClass().getName()).toString());
            saveToFile();
        }
    }

    public void stripMarkup() {
        // Starts the walk at the document root, so every node of the tree is checked.
        removeNamedNodes(document);
    }

    public void rebase(String directory) {
        try {
            String normalized = FU.replace(directory, SYS.decode(""), EMPTY);
            // Only a changed directory marks the document as rebased; an unchanged one still
            // rewrites attributes below.
            if (!normalized.equals(directory)) {
                // the directory was changed, so remember that the document is rebased
                rebased = true;
                directory = normalized;
            }
            Elements tags = document.getElementsByTag(SYS.decode(""));
            for (Element l : tags) {
                String value = l.attr(SYS.decode(""));
                if (value == null) continue;
                // The prefix test ignores case; the matching prefix is cut off and the directory
                // put in its place, e.g. a value of prefix plus "img/a.png" becomes directory plus
                // "img/a.png".
                if (value.toLowerCase().startsWith(SYS.decode(""))) {
                    String rest = value.substring(SYS.decode("").length());
                    l.attr(SYS.decode(""), directory + rest);
                }
            }
        }        
        catch (Throwable t) {
            Logger2.log(40000, this, 
                    new StringBuilder(SYS.decode("")).append(source).append(SYS.decode(""))
                    .append(t.getMessage()).toString());
        }
    }

    public void rewriteLinks(String context) {
        try {
            // point matching values at the context and keep the original value in other attributes
            Elements tags = document.getElementsByTag(SYS.decode(""));
            for (Element l : tags) {
                String value = l.attr(SYS.decode(""));
                if (value == null) continue;
                if (value.toLowerCase().startsWith(SYS.decode("")) || 
                        value.toLowerCase().startsWith(SYS.decode("")) ) {
                    // The attribute now points at the context, and the value it had is kept in two
                    // other attributes.
                    l.attr(SYS.decode(""), context);
                    l.attr(SYS.decode(""), value);
                    l.attr(SYS.decode(""), value);
                }
            }

            // remove in all tags so we don't miss any
            tags = document.getAllElements();
            for (Element l : tags) {
                String value = l.attr(SYS.decode(""));
                if (value == null) continue;
                // This continue ends the whole iteration, so an element whose first attribute is
                // empty also skips the second check below.
                if (value.isEmpty()) continue;
                if (value.toLowerCase().indexOf(SYS.decode("")) >= 0
                        || value.toLowerCase().indexOf(SYS.decode("")) >= 0) {
                    l.removeAttr(SYS.decode(""));
                }

                value = l.attr(SYS.decode(""));
                if (value == null) continue;
                if (value.isEmpty()) continue;
                if (value.toLowerCase().indexOf(SYS.decode("")) >= 0
                        || value.toLowerCase().indexOf(SYS.decode("")) >= 0) {
                    l.removeAttr(SYS.decode(""));
                }
            }

            // remove in all tags so we don't miss any
            for (Element l : tags) {
                String value = l.attr(SYS.decode(""));
                if (value == null) continue;
                if (value.isEmpty()) continue;
                if (value.toLowerCase().indexOf(SYS.decode("")) >= 0
                        || value.toLowerCase().indexOf(SYS.decode("")) >= 0) {
                    l.removeAttr(SYS.decode(""));
                }
            }

        } 
        catch (Throwable t) {
            // Logged at level 40000 with the source; nothing is written to a file here.
            Logger2.log(40000, this, 
                    new StringBuilder(SYS.decode("")).append(source).append(SYS.decode(""))
                    .append(t.getMessage()).append(SYS.decode("")).append(t.getClass().getName()).toString());
        }
    }

    protected void saveToFile() {
        File f = new File(TempFileManager.getInstance().getTempDir(), SYS.decode(""));
        // Writes the source as it was given, not the possibly edited document.
        FU.writeFile(f, source);
    }

    private void removeNamedNodes(Node n) {
        int i =0;
        // The child count is read again on each pass, since removals shrink it.
        while (i < n.childNodeSize()) {
            Node child = n.childNode(i);
            if (child.nodeName().equals(SYS.decode(""))) {
                // the next child moves into this index
                child.remove();
            }
            else {
                // The index advances only when the child is kept; a removed child's subtree is
                // never visited. Recursion depth equals the tree depth.
                i++;
                removeNamedNodes(child);
            }
        }
    }
}
