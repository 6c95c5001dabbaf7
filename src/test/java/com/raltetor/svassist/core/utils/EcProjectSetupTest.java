package com.raltetor.svassist.core.utils;

import static org.junit.Assert.*;

import com.raltetor.svassist.core.jni.EcProjectNative;

import org.junit.Test;

/** Importing a fileset, as the Libraries page does it: listed as imported, then replaced by the next import. */
public class EcProjectSetupTest {

	@Test
	public void importedFilesetIsListedUntilTheStandardLibrariesAreRemoved() {
		EcProjectNative engine = EcProjectNative.getInstance();
		EcProjectSetup.setImportFilesetInProject("prj", "uvm", "/libs/uvm", false);
		engine.setAddFilesetToBuildLibrary("prj", "own", "", false, "");

		assertEquals("/libs/uvm", EcProjectSetup.getFilesetImportLocation("uvm"));
		assertTrue(engine.getImportedFilesetsInProject("prj").contains("uvm "));

		engine.removeStandardLibsFilesetsFromProject("prj");
		assertEquals("own ", engine.getImportedFilesetsInProject("prj"));
		assertEquals("", EcProjectSetup.getFilesetImportLocation("ovm"));
	}
}
