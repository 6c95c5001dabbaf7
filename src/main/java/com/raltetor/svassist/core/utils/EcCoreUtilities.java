package com.raltetor.svassist.core.utils;

import com.raltetor.svassist.core.dll.EcUtilsNative;

/**
 * Path and Tcl helpers, handed on to the engine.
 */
public final class EcCoreUtilities {

	/** Tcl variable holding the list being split by {@link #runTCLAndResultAsStringArray(String)}. */
	private static final String LIST = "::EcCoreUtilities_list";

	private EcCoreUtilities() {
	}

	public static String hardenAndMakeAbsolutePath(String path, String base, String project) {
		return EcUtilsNative.getInstance().hardenAndMakeAbsolutePath(path, base, project);
	}

	/** The result (or error message) of the last Tcl evaluation. */
	public static String getTCLResultAsString() {
		return EcUtilsNative.getInstance().getTclResult();
	}

	/** Evaluates the Tcl command; its result, or "" if it failed. */
	public static String runTCLAndResultAsString(String command) {
		EcUtilsNative tcl = EcUtilsNative.getInstance();
		return tcl.evaluateTcl(command) ? tcl.getTclResult() : "";
	}

	/** Evaluates the Tcl command; the elements of its result as a Tcl list (split by Tcl), none if it failed. */
	public static String[] runTCLAndResultAsStringArray(String command) {
		EcUtilsNative tcl = EcUtilsNative.getInstance();
		if (!tcl.evaluateTcl("llength [set " + LIST + " [" + command + "]]"))
			return new String[0];
		String[] items = new String[Integer.parseInt(tcl.getTclResult())];
		for (int i = 0; i < items.length; i++) {
			tcl.evaluateTcl("lindex $" + LIST + " " + i);
			items[i] = tcl.getTclResult();
		}
		return items;
	}
}
