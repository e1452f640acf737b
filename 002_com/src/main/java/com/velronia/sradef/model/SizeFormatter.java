package com.velronia.sradef.model;

import com.velronia.commons.util.FileUtil2;

/**
 * Static helpers for size-to-string conversions.
 */
public class SizeFormatter {

    /**
     * Formats a byte count as text.
     */
    public static String formatSize(long bytes) {
        return FileUtil2.formatSize(bytes);
    }

    /**
     * Formats a byte count as compact text.
     */
    public static String formatCompact(long bytes) {
        return FileUtil2.formatSize(bytes);
    }
}
