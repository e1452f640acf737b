/*
 * Keeps an ordered list of labelled folders plus a cache of FileNode summaries keyed by folder.
 * refresh rebuilds the summaries through load on a background thread, and the query methods read
 * the cache. Methods that take a position look up the folder at that index. findEntry instead
 * matches a file against the registered folders' absolute paths. A folder has no cache entry until
 * it is loaded: the findEntry-based queries then give a fallback digest or zero, while
 * listEntryRows and listNames need the entry to be present.
 */
package com.velronia.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class FileRegistry {
    /**
     * Pairs a display label with the folder it names; entries keep the order of the add calls.
     */
    static class FileEntry {
        String label;
        File file;

        FileEntry(String label, File file) {
            this.label = label;
            this.file = file;
        }
    }

    List<FileEntry> entries;

    /**
     * Hashtable methods are synchronized, so puts from the refresh thread and gets from readers do
     * not interleave inside the map; keys are registered folders, not files inside them.
     */
    Hashtable<File, FileNode> cache = new Hashtable<File, FileNode>();

    /**
     * Hex-encodes the digest bytes of the enclosing folder's summary, or returns a decoded
     * fallback string when no loaded folder matches.
     */
    public String getDigest(File file) {
        FileNode node = findEntry(file);
        if (node == null) {
            return StringDecoder.decode("");
        }
        return FileUtil.toHex(node.getDigestBytes());
    }

    public int size() {
        return entries.size();
    }

    public void add(String label, File file) {
        entries.add(new FileEntry(label, file));
    }

    /**
     * Turns each direct child of the folder at entryPos into a string row via describe, then sorts
     * the rows by column 4 parsed as a long. For example, rows holding 300 and 100 come out 300
     * first, and a non-numeric column 4 makes the sort throw NumberFormatException.
     */
    public List<String[]> listEntryRows(int entryPos, String filter) {
        FileEntry entry = entries.get(entryPos);
        FileNode node = cache.get(entry.file);
        List<String[]> result = new ArrayList<>();
        if (node.children == null) {
            return result; // no children at the loaded root node
        }
        for (Iterator<File> iterator = node.children.keySet().iterator(); iterator.hasNext();) {
            File file = iterator.next();
            FileNode sub = node.children.get(file);
            result.add(sub.describe(file));
        }

        // newest first by the value in column 4
        Collections.sort(result, new Comparator<String[]>() {
            @Override
            public int compare(String[] left, String[] right) {
                long timeLeft = Long.parseLong(left[4]);
                long timeRight = Long.parseLong(right[4]);
                // The arguments are swapped to sort in descending order, and Long.compare avoids
                // the overflow that subtracting two longs could cause.
                return Long.compare(timeRight, timeLeft);
            }
        });
        return result;
    }

    /**
     * Reads the line count from the enclosing folder's summary, or returns 0 when no loaded folder
     * matches.
     */
    public int getLineCount(File file) {
        FileNode node = findEntry(file);
        if (node == null) {
            return 0;
        } else {
            return node.lineCount;
        }
    }

    /**
     * Replaces any earlier cache entry for the folder, so old results stay visible until the new
     * summary is stored.
     */
    protected void load(File file) {
        FileNode node = FileUtils2.summarize(file, null, true);
        cache.put(file, node);
    }

    public int getSize(File file) {
        FileNode node = findEntry(file);
        if (node == null) {
            return 0;
        } else {
            return node.size;
        }
    }

    /**
     * Returns at once; the folders are then reloaded one after another on a new thread, in
     * registration order.
     */
    public void refresh() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (Iterator<FileEntry> iterator = entries.iterator(); iterator.hasNext();) {
                    FileEntry me = iterator.next();
                    load(me.file);
                }
            }
        };
        new Thread(runnable).start();
    }

    public FileRegistry() {
        this.entries = new ArrayList<FileEntry>();
    }

    /**
     * Returns the folder's child file names in sorted order; the folder at entryPos must already
     * be loaded.
     */
    public List<String> listNames(final int entryPos) {
        FileEntry zEntry = entries.get(entryPos);
        FileNode node = cache.get(zEntry.file);
        return namesOf(node);
    }

    /**
     * entryPos must lie in 0..size()-1, or List.get throws IndexOutOfBoundsException.
     */
    public File getFile(int entryPos) {
        FileEntry entry = entries.get(entryPos);
        return entry.file;
    }

    public String getLabel(int entryPos) {
        FileEntry entry = entries.get(entryPos);
        return entry.label;
    }

    /**
     * Sorts in String natural order, so upper-case names come before lower-case ones.
     */
    private List<String> namesOf(FileNode node) {
        List<String> result = new ArrayList<>();
        for (Iterator<File> iterator = node.children.keySet().iterator(); iterator.hasNext();) {
            File key = iterator.next();
            result.add(key.getName());
        }
        Collections.sort(result);
        return result;
    }

    /**
     * Checks folders in registration order and returns the cache entry of the first folder whose
     * absolute path is a prefix of the file's path. A file under two registered folders resolves
     * to the one added first. Returns null both when nothing matches and when the matching folder
     * is not yet loaded.
     */
    public FileNode findEntry(File file) {
        for (Iterator<FileEntry> iterator = entries.iterator(); iterator.hasNext();) {
            // the registered folder itself or any file below it
            FileEntry entry = iterator.next();
            if (entry.file.equals(file) || file.getAbsolutePath().startsWith(entry.file.getAbsolutePath())) {
                return cache.get(entry.file);
            }
        }
        return null;
    }
}
