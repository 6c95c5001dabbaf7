/*
 * Keys preference page that attaches a context help id to its parent, then lets the inherited
 * workbench keys page build its contents.
 */
package com.raltetor.svassist.prefs.ui;

import com.raltetor.prefs.ui.EcPreferencesUiUtils;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.internal.keys.NewKeysPreferencePage;

public class EcKeyPreferencePage extends NewKeysPreferencePage {

    /**
     * The help id is built once at class load, with key base 45.
     */
    private static final String contextHelpText = decryptString(45, toXorChars(""));

    @Override
    protected Control createContents(Composite parent) {
        EcPreferencesUiUtils.getPreferencesFieldsFactory().setContextHelp(parent, contextHelpText);
        return super.createContents(parent);
    }

    /**
     * Input of one char gets an extra XOR with a fixed constant; the array is returned so
     * decryptString can change it in place.
     */
    private static char[] toXorChars(String encryptedString) {
        char[] cryptedChars = encryptedString.toCharArray();

        // Single-character strings get an extra XOR on their only char
        if (cryptedChars.length < 2) {
            cryptedChars[0] ^= 0x75;
        }

        return cryptedChars;
    }

    /**
     * XORs each char with keyBase mixed with one of seven values chosen by i % 7, then interns the
     * result.
     */
    private static String decryptString(int keyBase, char[] cryptedChars) {
        int size = cryptedChars.length;
        int k = keyBase;
        for (int i = 0; i < size; i++) {
            cryptedChars[i] = (char) (cryptedChars[i] ^ (k ^ ((i % 7) == 0 ? 102 : (i % 7) == 1 ? 20 : (i % 7) == 2 ? 124 : (i % 7) == 3 ? 94 : (i % 7) == 4 ? 124 : (i % 7) == 5 ? 81 : 117)));
        }

        return new String(cryptedChars).intern();
    }
}
