package com.raltetor.svassist.core.preferences;

/**
 * Shared preference flags.
 */
public final class EcPrefsStrings {

	/** Set while the new-project wizard (outside this plug-in) shows the pages. */
	public static boolean IN_NEW_PROJECT_WIZARD = false;

	private EcPrefsStrings() {
	}
}
