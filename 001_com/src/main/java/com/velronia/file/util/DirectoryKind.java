/*
 * Names the base directory itself and five kinds of directory below it.
 */
package com.velronia.file.util;

/**
 * The kinds of directory a {@link DirectoryResolver} finds below the base directory.
 */
public enum DirectoryKind {
	ROOT, DATA, CONFIG, LOGS, CACHE, TEMP
}
