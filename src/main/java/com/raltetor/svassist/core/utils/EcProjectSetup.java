package com.raltetor.svassist.core.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Filesets (library sources) imported into projects.
 */
public final class EcProjectSetup {

	/** Import location of each fileset, as last imported. */
	private static final Map<String, String> importLocations = new HashMap<>();

	private EcProjectSetup() {
	}

	/** Where the fileset was last imported from, or "" if it never was. */
	public static String getFilesetImportLocation(String fileset) {
		return importLocations.getOrDefault(fileset, "");
	}

	/**
	 * The fileset's precompiled library: {name, location, language}. The product's table of precompiled
	 * libraries lives in the engine, and no engine member reads it, so none is known: an empty array.
	 */
	public static String[] getFilesetPrecompiledLibrary(String fileset) {
		return new String[0];
	}

	/**
	 * Imports the fileset from the location into the project. Only the location is kept here (read back by
	 * {@link #getFilesetImportLocation(String)}); the engine offers no member for the import itself.
	 */
	public static void setImportFilesetInProject(String project, String fileset, String location, boolean importFlag) {
		importLocations.put(fileset, location);
	}
}
