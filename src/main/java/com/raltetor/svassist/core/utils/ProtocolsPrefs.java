package com.raltetor.svassist.core.utils;

import static com.raltetor.prefs.core.EcPreferencesStoreMgr.WORKSPACE_LAYER;

import com.raltetor.prefs.core.EcPreferencesStoreMgr;

import java.util.Arrays;
import java.util.List;

/**
 * The workspace protocol settings, read from the preference store.
 */
public final class ProtocolsPrefs {

	/*
	 * The keys of the protocol settings are product strings, hidden like the pages' own (ProtocolsPage reads the
	 * same settings by its encoded keys). They are not known here and stay unset.
	 */
	private static String detectionKey, underscoreKey, rtlVisKey, foldedKey, listKey;

	private ProtocolsPrefs() {
	}

	public static boolean isProtocolDetectionEnabled() {
		return flag(detectionKey);
	}

	public static boolean isProtocolUnderscoreSeparator() {
		return flag(underscoreKey);
	}

	public static boolean isRTLVisProtocolAware() {
		return flag(rtlVisKey);
	}

	public static boolean isProtocolsFolded() {
		return flag(foldedKey);
	}

	public static List<String> getProtocolList() {
		return Arrays.asList(EcPreferencesStoreMgr.getInstance().getPreferenceValues(listKey, WORKSPACE_LAYER));
	}

	private static boolean flag(String key) {
		return Boolean.parseBoolean(EcPreferencesStoreMgr.getInstance().getPreferenceValue(key, WORKSPACE_LAYER));
	}
}
