package com.raltetor.svassist.core.jni;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EcProjectNativeTest {

	@Test
	public void filesetsAreListedAndStandardOnesRemoved() {
		EcProjectNative engine = EcProjectNative.getInstance();
		engine.setAddFilesetToBuildLibrary("svassistP", "std", "", true, "lib");
		engine.setAddFilesetToBuildLibrary("svassistP", "mine", "", false, "lib");
		engine.setAddFilesetToBuildLibrary("svassistP", "", "pre", false, "lib");
		assertEquals("std mine ", engine.getImportedFilesetsInProject("svassistP"));
		engine.removeStandardLibsFilesetsFromProject("svassistP");
		assertEquals("mine ", engine.getImportedFilesetsInProject("svassistP"));
		assertEquals("", engine.getImportedFilesetsInProject("svassistOther"));
	}
}
