/*
 * Runs on the display thread after VivadoCompileSimlib.runCompile posts it, with the page as both
 * owner and listener. In map-only mode it maps external libraries for the owner's project and logs
 * the outcome, and it opens a dialog only when the page has a map button. Otherwise it opens a
 * vendor session with the listener and, if one is returned, starts a CompileAndMap analysis. Any
 * exception from either path goes to the vendor error log.
 */
package com.raltetor.svassist.prefs.ui;

import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.core.project.EcProjectManager;
import com.raltetor.svassist.vendor.Vendor;
import com.raltetor.svassist.vendor.VendorUtils;
import com.raltetor.svassist.vendor.vivado.VivadoRunSession;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.jface.dialogs.MessageDialog;

class MapLibrariesTask implements Runnable {

    /**
     * The owner's projectName, mapLibraries, mapButton and shell are read when run executes, not
     * when the task is built.
     */
    final VivadoCompileSimlib owner;
    private final boolean mapOnly;
    private final VivadoCompileSimlib listener;
    private static final String[] STRINGS;

    // Decode the string table
    static {
        String[] strings = new String[9];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 11;
        int index = -1;
        int key = 96;
        boolean lastBlock = false;
        // Each pass steps over one position and decodes the next chunkLength characters. The
        // character right after the chunk gives the next chunk's length. At the end of the first
        // block the loop switches once to a second block with its own key and first length.
        while (true) {
            index++;
            String chunk = packed.substring(index, index + chunkLength);
            strings[count++] = decode(key, unmask(chunk));
            if ((index += chunkLength) < packedLength) {
                chunkLength = packed.charAt(index);
                continue;
            }
            if (lastBlock)
                break;
            lastBlock = true;
            packed = "";
            packedLength = packed.length();
            chunkLength = '/';
            index = -1;
            key = 12;
        }
        STRINGS = strings;
    }

    MapLibrariesTask(VivadoCompileSimlib owner, boolean mapOnly, VivadoCompileSimlib listener) {
        this.owner = owner;
        this.mapOnly = mapOnly;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            if (mapOnly) {
                MessageDialog dialog = null;
                if (VendorUtils.getInstance().mapExternalLibraries(owner.projectName,
                        owner.mapLibraries, Vendor.Vivado)) {
                    // show info message if needed
                    EcLog.note(STRINGS[2]);

                    // The dialog is built only when the page created its map button; otherwise the
                    // result is only logged.
                    if (owner.mapButton != null)
                        dialog = new MessageDialog(owner.getShell(), STRINGS[0], null,
                                STRINGS[1], MessageDialog.INFORMATION,
                                new String[] { STRINGS[4] }, 0);
                } else {
                    EcLog.error(STRINGS[3]);
                    if (owner.mapButton != null)
                        dialog = new MessageDialog(owner.getShell(), STRINGS[8], null,
                                STRINGS[5],
                                MessageDialog.ERROR, new String[] { STRINGS[6] },
                                0);
                }
                if (dialog == null)
                    return;
                dialog.open();
            } else {
                ICProject cProject = EcProjectManager.getCProject(owner.projectName);
                // The analysis starts only when session creation returns a session; a null result
                // ends the run without a message.
                if (VendorUtils.getInstance().createVendorSession(
                        owner.vendor, cProject, listener) != null)
                    VivadoRunSession.getInstance().runAnalysis(VivadoRunSession.Operation.CompileAndMap);
            }
        } catch (Exception e) {
            VendorUtils.getInstance().logVendorError(STRINGS[7], e);
        }
    }

    /**
     * Only a single-character chunk is changed here; longer chunks pass through unchanged.
     */
    private static char[] unmask(String chunk) {
        char[] chars = chunk.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0xa;
        }
        return chars;
    }

    /**
     * Each character is XORed with key ^ mask, and the mask cycles through seven values by
     * position. With key 96, position 0 uses 96 ^ 59 = 91, and position 7 reuses that mask.
     */
    private static String decode(int key, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 59;
                    break;
                case 1:
                    mask = 44;
                    break;
                case 2:
                    mask = 77;
                    break;
                case 3:
                    mask = 73;
                    break;
                case 4:
                    mask = 106;
                    break;
                case 5:
                    mask = 108;
                    break;
                default:
                    mask = 10;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
