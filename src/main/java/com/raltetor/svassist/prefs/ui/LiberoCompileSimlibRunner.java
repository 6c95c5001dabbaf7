/*
 * Runs on the display thread after LiberoCompileSimlib schedules it, and reads the page's
 * projectName, mapLibraries and compileButton only when it runs. In map-only mode it maps external
 * libraries, logs the outcome and, on the standalone page, shows a result dialog. For a full
 * compile it opens a vendor session for the project with the page as listener and starts a
 * combined compile-and-map analysis. Any exception is logged, not propagated.
 */
package com.raltetor.svassist.prefs.ui;

import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.core.project.EcProjectManager;
import com.raltetor.svassist.vendor.Vendor;
import com.raltetor.svassist.vendor.VendorUtils;
import com.raltetor.svassist.vendor.libero.LiberoRunSession;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.jface.dialogs.MessageDialog;

/**
 * Maps the external libraries and/or starts the Libero compilation session for the page.
 */
class LiberoCompileSimlibRunner implements Runnable {
	/**
	 * page and listener are the same object when built by runCompile.
	 */
	final LiberoCompileSimlib page;
	private final boolean mapOnly;
	private final LiberoCompileSimlib listener;
	/**
	 * Log and dialog texts, filled by the static initializer.
	 */
	private static final String[] messages;

	// Decodes the packed string table.
	static {
		// Same two-section chunk decoding as the page's table, 9 entries: first-section chunks use
		// key 100, second-section chunks key 40, and each chunk's length comes from the character
		// before it.
		String[] decoded = new String[9];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		// Fixes the first chunk at 66 characters.
		char chunkLength = 'B';
		int offset = -1;
		decoding: while (true) {
			int key = 100;
			offset++;
			String chunk = packed.substring(offset, offset + chunkLength);
			int phase = -1;
			while (true) {
				String value = decodeString(key, toXorChars(chunk));
				switch (phase) {
					case 0:
						decoded[count++] = value;
						if ((offset += chunkLength) < packedLength) {
							chunkLength = packed.charAt(offset);
							break;
						}
						break decoding;
					default:
						decoded[count++] = value;
						if ((offset += chunkLength) < packedLength) {
							chunkLength = packed.charAt(offset);
							continue decoding;
						}
						packed = "";
						packedLength = ""
								.length();
						chunkLength = 'B';
						offset = -1;
						break;
				}
				key = 40;
				offset++;
				chunk = packed.substring(offset, offset + chunkLength);
				phase = 0;
			}
		}
		messages = decoded;
	}

	LiberoCompileSimlibRunner(LiberoCompileSimlib page, boolean mapOnly,
			LiberoCompileSimlib listener) {
		this.page = page;
		this.mapOnly = mapOnly;
		this.listener = listener;
	}

	@Override
	public void run() {
		final String[] sharedStrings = VivadoPreferencePage.getSharedStrings();
		try {
			if (mapOnly) {
				MessageDialog dialog = null;

				// Returns whether mapping succeeded; the outcome is logged either way, but a
				// dialog is built only when the page has a compile button.
				if (VendorUtils.getInstance().mapExternalLibraries(
						page.projectName, page.mapLibraries, Vendor.Libero)) {
					EcLog.note(messages[7]);
					if (page.compileButton != null)
						dialog = new MessageDialog(page.getShell(),
								messages[8], null, messages[0],
								MessageDialog.INFORMATION, new String[] { messages[1] }, 0);
				} else {
					EcLog.error(messages[2]);
					if (page.compileButton != null)
						dialog = new MessageDialog(page.getShell(),
								messages[6], null, messages[3], MessageDialog.ERROR,
								new String[] {  messages[4] }, 0);
				}
				// Without a compile button no dialog exists and the run ends here.
				if (dialog == null)
					return;

				dialog.open();

				if (sharedStrings == null)
					return;
			}

			// The analysis starts only when createVendorSession returns non-null; a null session
			// ends the run silently.
			ICProject prj = EcProjectManager.getCProject(page.projectName);
			if (VendorUtils.getInstance().createVendorSession(page.vendor, prj,
					listener) != null)
				LiberoRunSession.getInstance().runAnalysis(
						LiberoRunSession.Operation.CompileAndMap);
		} catch (Exception e) {
			// Logged with a fixed message plus the exception.
			VendorUtils.getInstance().logVendorError(messages[5], e);
		}
	}

	/**
	 * A single-character chunk gets an extra XOR with 0x28.
	 */
	private static char[] toXorChars(String chunk) {
        char[] chars = chunk.toCharArray();
        if (chars.length < 2)
          chars[0] = (char)(chars[0] ^ 0x28);
        return chars;
      }
    
      /**
       * Same scheme as the page's decoder, with the mask cycle 48, 48, 103, 32, 123, 122, 40 for
       * index mod 7 from 0 to 6; key 100 at index 0 gives 100^48 = 84.
       */
      private static String decodeString(int key, char[] chars) {
        int length = chars.length;
        for (int index = 0; length > index; index++)
          chars[index] = (char)(chars[index] ^ key ^ ((index % 7 != 0) ? ((index % 7 != 1) ? ((index % 7 != 2) ? ((index % 7 != 3) ? ((index % 7 != 4) ? ((index % 7 != 5) ? 40 : 122) : 123) : 32) : 103) : 48) : 48));
        return (new String(chars)).intern();
      }
}
