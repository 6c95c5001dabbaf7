package com.raltetor.svassist.common;

import com.raltetor.svassist.vendor.VendorUtils;

/**
 * String helpers.
 */
public final class StringUtility {

	private StringUtility() {
	}

	/** Same as {@link VendorUtils#normalizePath(String)}: one kind of separator, no "." and ".." parts. */
	public static String normalizePath(String path) {
		return VendorUtils.getInstance().normalizePath(path);
	}
}
