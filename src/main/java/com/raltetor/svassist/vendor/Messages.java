/*
 * Fills each static String field from the vendor messages bundle entry of the same name, through
 * NLS, when the class is first initialised.
 */
package com.raltetor.svassist.vendor;

import org.eclipse.osgi.util.NLS;

/** Messages of the vendor layer. */
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.raltetor.svassist.vendor.messages"; //$NON-NLS-1$

	public static String CompilationDirectoryNotExist;
	public static String EmptyCompilationDirectory;
	public static String IniDoesNotExist;
	public static String LiberoFamilyNotSpecified;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
