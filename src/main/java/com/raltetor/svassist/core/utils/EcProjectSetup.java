package com.raltetor.svassist.core.utils;

import com.raltetor.svassist.core.jni.EcProjectNative;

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
	 * Imports the fileset from the location into the project: the location is kept here (read back by
	 * {@link #getFilesetImportLocation(String)}) and the engine adds the fileset to the project as a standard
	 * library fileset, which it lists in getImportedFilesetsInProject and drops in removeStandardLibsFilesetsFromProject.
	 */
	public static void setImportFilesetInProject(String project, String fileset, String location, boolean importFlag) {
		importLocations.put(fileset, location);
		EcProjectNative.getInstance().setAddFilesetToBuildLibrary(project, fileset, "", true, location);
	}
}
