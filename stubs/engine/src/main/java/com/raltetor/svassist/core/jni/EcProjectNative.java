// Stand-in for the product's native project engine behind core.jni (the native library is not available here):
// only the members this plug-in calls; per-project state in memory, each call logs what the engine would do.
package com.raltetor.svassist.core.jni;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;

public class EcProjectNative {

	private static final EcProjectNative INSTANCE = new EcProjectNative();

	/** project name -> fileset name -> whether it is a standard library fileset, in the order added */
	private final Map<String, Map<String, Boolean>> filesets = new HashMap<>();

	public static EcProjectNative getInstance() {
		return INSTANCE;
	}

	/** The project's filesets, each name followed by a space. */
	public synchronized String getImportedFilesetsInProject(String project) {
		StringBuilder names = new StringBuilder();
		filesets.getOrDefault(project, Map.of()).keySet().forEach(n -> names.append(n).append(' '));
		return names.toString();
	}

	public synchronized void removeStandardLibsFilesetsFromProject(String project) {
		log(project + ": remove the standard library filesets");
		filesets.getOrDefault(project, new HashMap<>()).values().removeIf(standard -> standard);
	}

	/** Adds the fileset (if named) to the project's build library. */
	public synchronized void setAddFilesetToBuildLibrary(String project, String fileset, String precompiledLibrary,
			boolean standard, String libraryName) {
		log(project + ": add fileset '" + fileset + "' (standard library " + standard + ") to build library '"
				+ libraryName + "', precompiled '" + precompiledLibrary + "'");
		if (!fileset.isEmpty())
			filesets.computeIfAbsent(project, p -> new LinkedHashMap<>()).put(fileset, standard);
	}

	public void setPlusArgs(String project, String plusArgs, boolean reload) {
		log(project + ": set plus arguments '" + plusArgs + "', reload " + reload);
	}

	public void setQuestaBinDir(String project, String dir) {
		log(project + ": set Questa bin directory " + dir);
	}

	public void setTemplateProjectLocation(String project, String[] locations) {
		log(project + ": set template project locations " + Arrays.toString(locations));
	}

	public void setUpdateBuildConfig(String project, boolean update) {
		log(project + ": update build configuration " + update);
	}

	public void setVisualizerBinDir(String project, String dir) {
		log(project + ": set visualizer bin directory " + dir);
	}

	/** To the Eclipse log when the platform runs, else to standard error. */
	private static void log(String message) {
		if (Platform.isRunning())
			ILog.of(EcProjectNative.class).info(message);
		else
			System.err.println(message);
	}
}
