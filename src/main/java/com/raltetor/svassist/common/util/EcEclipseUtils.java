package com.raltetor.svassist.common.util;

import java.io.File;
import java.net.URI;

/**
 * File-system helpers.
 */
public final class EcEclipseUtils {

	private EcEclipseUtils() {
	}

	/** The local file path of a "file:" URI, "" when there is no URI. */
	public static String getFilePath(URI uri) {
		return uri == null ? "" : new File(uri).getPath();
	}

	/** The separator between a folder and its entries ("/" or "\"). */
	public static String getPathSeparator() {
		return File.separator;
	}

	/** True if a file or folder exists at the path. */
	public static boolean isFileExist(String path) {
		return new File(path).exists();
	}

	/** Every run of whitespace (blanks, tabs, line breaks) replaced by one blank. */
	public static String removeDuplicateWhitespace(String text) {
		return text.replaceAll("\\s+", " ");
	}
}
