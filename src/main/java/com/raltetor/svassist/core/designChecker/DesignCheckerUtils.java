package com.raltetor.svassist.core.designChecker;

import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.core.project.EcProject;
import com.raltetor.svassist.core.project.EcProjectManager;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * Design checker defaults and project helpers. The product's policy names and the folders it keeps policies
 * and rule sets in are its own content, not known here: no default policy, and the project folder as location.
 */
public final class DesignCheckerUtils {

	private DesignCheckerUtils() {
	}

	/** The default active policy for test benches: none known. */
	public static String getDefaultActiveTBPolicy() {
		return null;
	}

	/** The default active policy for the design: none known. */
	public static String getDefaultActiveRTLPolicy() {
		return null;
	}

	public static String getDefaultPolicyLocation(String projectName) {
		return projectLocation(projectName);
	}

	public static String getDefaultRulesetLocation(String projectName) {
		return projectLocation(projectName);
	}

	/** Refreshes the project so that the exclusion file written into it shows in the project browser. */
	public static void addExclusionFileToProjectBrowser(EcProject project) {
		try {
			EcProjectManager.getProjectHandle(project.getName()).refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (CoreException e) {
			EcLog.exception(e);
		}
	}

	/** The project's folder in the file system, or null if the project is unknown. */
	private static String projectLocation(String projectName) {
		IProject project = EcProjectManager.getProjectHandle(projectName);
		return project == null || project.getLocation() == null ? null : project.getLocation().toString();
	}
}
