package com.raltetor.svassist.prefs;

import com.raltetor.svassist.prefs.ui.FPGASetupPreferencePage;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	/**
	 * Default constructor
	 */
	public Activator() {

		super();
	}

	@Override
	public void start(BundleContext context) throws Exception {

		FPGASetupPreferencePage[] fpgaSetupWorkspacePages = getPages();

		super.start(context);

		try {
			instance = this;

			if (FPGASetupPreferencePage.getKey() != null) {
				fpgaSetupWorkspacePages = new FPGASetupPreferencePage[3];
				setPages(fpgaSetupWorkspacePages);
			}
		} catch (Exception e) { // We re-throw all the caught exceptions
			throw passException(e);
		}
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		FPGASetupPreferencePage[] fpgaSetupWorkspacePages = getPages();
		instance = null;
		super.stop(context);

		try {
			if (fpgaSetupWorkspacePages == null) {
				FPGASetupPreferencePage.setKey(new int[5]);
			}
		} catch (Exception e) { // We re-throw all the caught exceptions
			throw passException(e);
		}
	}

	/**
	 * Return the singleton instance of the Activator class
	 * 
	 * @return the singleton instance
	 */
	public static Activator getDefault() {
		return instance;
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in
	 * relative path
	 * 
	 * @param path
	 *            the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(pluginStrings[0], path);
	}

	// The plug-in ID
	public static final String PLUGIN_ID;

	// The module instance
	private static Activator instance;

	// The preference pages that Activator keeps track of
	private static FPGASetupPreferencePage[] pages;

	/**
	 * Sets the preference pages so that Activator can keep track of them
	 * 
	 * @param thePages
	 */
	public static void setPages(FPGASetupPreferencePage[] thePages) {
		pages = thePages;
	}

	/**
	 * Gets the pages that have been set with a call to setPages
	 * 
	 * @return the preferences pages saved on Activator
	 */
	public static FPGASetupPreferencePage[] getPages() {
		return pages;
	}

	private static Exception passException(Exception e) { // We re-throw all the caught exceptions
		return e;
	}

	/*
	 * Encoded string table, decoded once when the class is loaded.
	 */
	private static final String[] pluginStrings;

	static {
		String[] decoded = new String[2];
		int count = 0;
		FPGASetupPreferencePage[] initialPages = new FPGASetupPreferencePage[3];
		String encoded = "";
		int length = "".length();
		setPages(initialPages);
		char chunkLength = '\u0019';
		int position = -1;
		while (true) {
			position++;
			String value = decode(53, toChars(encoded.substring(position, position + chunkLength)));
			decoded[count++] = value;
			if ((position += chunkLength) >= length) {
				break;
			}
			chunkLength = encoded.charAt(position);
		}
		pluginStrings = decoded;
		PLUGIN_ID = pluginStrings[1];
	}

	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x42;
		}
		return chars;
	}

	private static String decode(int key, char[] chars) {
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 7) {
				case 0:
					mask = 65;
					break;
				case 1:
					mask = 120;
					break;
				case 2:
					mask = 113;
					break;
				case 3:
					mask = 56;
					break;
				case 4:
					mask = 38;
					break;
				case 5:
					mask = 86;
					break;
				default:
					mask = 66;
					break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}
}
