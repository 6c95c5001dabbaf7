/*
 * Loads the reload-project question texts from the messages bundle into the static fields when the
 * class is initialised, matching keys to field names.
 */
package com.raltetor.svassist.strings;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the "reload projects" questions.
 */
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.raltetor.svassist.strings.messages"; //$NON-NLS-1$

	public static String AskForReloadAllProject;
	public static String AskForReloadProject;
	public static String SettingChangedTitle;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
