package com.raltetor.svassist.vendor;

import com.raltetor.prefs.core.EcPreferencesStoreMgr;

/**
 * Vendor values of a preference layer (a project name, or the workspace layer).
 * The pages store these values under their own keys, which are hidden strings; the keys below are the
 * plug-in's own, built from the vendor and the value's purpose, so they are not the pages' keys.
 */
public final class VendorPreferences {

	private VendorPreferences() {
	}

	public static String getDeviceDie(String layer, Vendor vendor) {
		return get(layer, vendor, "deviceDie"); //$NON-NLS-1$
	}

	public static String getFamilyName(String layer, Vendor vendor) {
		return get(layer, vendor, "family"); //$NON-NLS-1$
	}

	public static String getPackageName(String layer, Vendor vendor) {
		return get(layer, vendor, "package"); //$NON-NLS-1$
	}

	public static String getSpeed(String layer, Vendor vendor) {
		return get(layer, vendor, "speed"); //$NON-NLS-1$
	}

	public static String getVendorInstallationPath(String layer, Vendor vendor) {
		return get(layer, vendor, "installationPath"); //$NON-NLS-1$
	}

	private static String get(String layer, Vendor vendor, String purpose) {
		return EcPreferencesStoreMgr.getInstance().getPreferenceValue(vendor.name() + '.' + purpose, layer);
	}
}
