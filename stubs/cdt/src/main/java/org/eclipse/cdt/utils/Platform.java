// Stand-in for Eclipse CDT's org.eclipse.cdt.utils.Platform (CDT is served by no registry here): only the member this plug-in calls.
package org.eclipse.cdt.utils;

public class Platform {

	/** The running OS as Eclipse names it. */
	public static String getOS() {
		return org.eclipse.core.runtime.Platform.getOS();
	}
}
