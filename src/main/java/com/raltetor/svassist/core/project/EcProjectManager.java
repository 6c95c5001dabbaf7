package com.raltetor.svassist.core.project;

import java.util.Arrays;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.internal.core.model.CProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;

/**
 * Finds the workspace projects by name. Without a running platform there is no workspace: no project is found.
 */
public final class EcProjectManager {

	/** File extensions of VHDL sources. */
	private static final String[] VHDL_EXTENSIONS = { "vhd", "vhdl" };

	private EcProjectManager() {
	}

	/** The handle of the workspace project of that name (which may not exist), or null. */
	public static IProject getProjectHandle(String name) {
		if (name == null || name.isEmpty() || !Platform.isRunning())
			return null;
		return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
	}

	/** Whether the workspace project of that name exists and is open. */
	public static boolean isOpened(String name) {
		IProject project = getProjectHandle(name);
		return project != null && project.isOpen();
	}

	/** The C project of the open workspace project of that name, or null. */
	public static ICProject getCProject(String name) {
		return isOpened(name) ? new CProject(getProjectHandle(name)) : null;
	}

	public static EcProject getProject(IProject project) {
		return new EcProject(project);
	}

	/** Names of the open workspace projects. */
	public static String[] getAllOpenProjects() {
		if (!Platform.isRunning())
			return new String[0];
		return Arrays.stream(ResourcesPlugin.getWorkspace().getRoot().getProjects()).filter(IProject::isOpen)
				.map(IProject::getName).toArray(String[]::new);
	}

	public static String[] getAllowedVHDLExtensions() {
		return VHDL_EXTENSIONS.clone();
	}
}
