package com.raltetor.svassist.core.utils;

import java.util.List;

/**
 * The protocol settings protocol detection works with.
 */
public final class ProtocolUtils {

	static boolean detection, underscoreSeparator, rtlVisAware, folded;
	static List<String> protocols = List.of();

	private ProtocolUtils() {
	}

	/** Re-reads the protocol settings (after they changed). */
	public static void initialize() {
		detection = ProtocolsPrefs.isProtocolDetectionEnabled();
		underscoreSeparator = ProtocolsPrefs.isProtocolUnderscoreSeparator();
		rtlVisAware = ProtocolsPrefs.isRTLVisProtocolAware();
		folded = ProtocolsPrefs.isProtocolsFolded();
		protocols = ProtocolsPrefs.getProtocolList();
	}
}
