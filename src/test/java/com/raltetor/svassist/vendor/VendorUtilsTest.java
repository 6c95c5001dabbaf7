/*
 * Checks the path rules of the vendor utilities: softening a path against the project and
 * hardening it back, the compilation directory check, and one dialog settings section per vendor
 * and purpose.
 */
package com.raltetor.svassist.vendor;

import static org.junit.Assert.*;

import com.raltetor.svassist.core.dll.EcUtilsNative;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The path rules the pages rest on. */
public class VendorUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final VendorUtils utils = VendorUtils.getInstance();

	@Test
	public void softenedPathHardensBackToTheNormalizedPath() throws Exception {
		String project = tmp.newFolder("prj").getPath();
		// Mixes a backslash with ".." and "." segments to test normalizing.
		String path = project + "\\src/../tcl/./a.tcl";

		String soft = utils.soften(path, "", project);
		// Trace: src/.. cancels out and ./ is dropped, leaving tcl/a.tcl relative to the project,
		// with the platform separator.
		assertEquals("tcl" + File.separator + "a.tcl", soft);
		assertEquals(utils.normalizePath(path), EcUtilsNative.getInstance().hardenAndMakeAbsolutePath(soft, project, null));
		// an absolute current entry keeps the absolute form; a path outside the project stays absolute
		assertEquals(utils.normalizePath(path), utils.soften(path, "/old/a.tcl", project));
		// x/.. is still collapsed for a path outside the project.
		assertEquals("/elsewhere/a.tcl", utils.soften("/elsewhere/x/../a.tcl", "", project));
	}

	@Test
	public void compilationDirectoryMustExistOrBeCreatable() throws Exception {
		File file = tmp.newFile("f");
		// An existing folder and a missing nested one both pass, null meaning no error.
		assertNull(utils.validateCompilationDirectory(tmp.getRoot().getPath()));
		assertNull(utils.validateCompilationDirectory(tmp.getRoot() + "/new/sub"));
		assertNotNull(Messages.CompilationDirectoryNotExist);
		// A plain file, or a path below a file, can be neither used nor created as a folder.
		assertEquals(Messages.CompilationDirectoryNotExist, utils.validateCompilationDirectory(file.getPath()));
		assertEquals(Messages.CompilationDirectoryNotExist, utils.validateCompilationDirectory(file + "/sub"));
	}

	@Test
	public void dialogSettingsHaveOneSectionPerVendorAndPurpose() {
		// Asking twice for the same vendor and purpose returns the same section.
		assertSame(utils.getCompileSimLibDialogSettings(Vendor.Vivado), utils.getCompileSimLibDialogSettings(Vendor.Vivado));
		assertNotSame(utils.getCompileSimLibDialogSettings(Vendor.Vivado), utils.getCompileSimLibDialogSettings(Vendor.Libero));
		assertNotSame(utils.getCompileSimLibDialogSettings(Vendor.Vivado), utils.getCompileSimLibArgsDialogSettings(Vendor.Vivado));
	}
}
