/*
 * Preference page that checks and saves a multi-line text field for the project layer and passes
 * changed values to the native project layer. performOk and performApply both first check whether
 * that text differs from the stored value. They then run performOkFunctionality, which normalises
 * whitespace, validates through the native utility and forwards changed values natively before
 * calling super.performOk(). Only a successful save of a changed value leads to a reload: OK flags
 * it on the container, while Apply asks the user. Keys and texts come from decodedStrings, which
 * is filled once at class load.
 */
package com.raltetor.svassist.prefs.ui;

import com.raltetor.prefs.core.EcPreferencesStoreMgr;
import com.raltetor.prefs.ui.EcPreferencesPage;
import com.raltetor.prefs.ui.EcPreferencesUiUtils;
import com.raltetor.svassist.common.EcCommonConstants;
import com.raltetor.svassist.common.TemplateEditorUtility;
import com.raltetor.svassist.common.util.EcEclipseUtils;
import com.raltetor.svassist.core.dll.EcUtilsNative;
import com.raltetor.svassist.core.jni.EcProjectNative;
import com.raltetor.svassist.core.project.EcProjectManager;
import com.raltetor.svassist.strings.Messages;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.ui.newui.MultiLineTextFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DefinitionsPage extends EcPreferencesPage {

    public DefinitionsPage(int style) {
        super(style);
    }

    public DefinitionsPage() {
    }

    @Override
    protected Control createContents(Composite parent) {
        // Attaches the context help id held in decodedStrings[2] to the parent before the
        // inherited contents are built.
        EcPreferencesUiUtils.getPreferencesFieldsFactory().setContextHelp(parent, decodedStrings[2]);
        return super.createContents(parent);
    }

    @Override
    public boolean performOk() {
        // The change check runs before performOkFunctionality, so it compares the field against
        // the value stored before this save.
        boolean plusArgsModified = isPlusArgsModified();
        boolean ok = performOkFunctionality();
        if (ok && plusArgsModified) {
            // Passes a full-reload build type to the enclosing container; unlike performApply, no
            // prompt is shown here.
            TemplateEditorUtility.updatePreferencesDialogStatus(getContainer(), EcCommonConstants.BuildType.FULL_RELOAD);
        }

        return ok;
    }

    @Override
    public void performApply() {
        boolean plusArgsModified = isPlusArgsModified();
        boolean ok = performOkFunctionality();

        if (ok && plusArgsModified) {
            String layer = getLayer();
            // Without a layer name there is nothing to reload, so Apply still saves but skips the
            // prompt.
            if (layer == null || layer.isEmpty()) {
                return;
            }
            // The reload happens only if the user answers yes; the title comes from
            // decodedStrings[1] and the message names the layer.
            if (!TemplateEditorUtility.askYesNo(decodedStrings[1], NLS.bind(Messages.AskForReloadProject, getLayer()))) {
                return;
            }
            TemplateEditorUtility.reloadProjects(new String[] { layer });
        }
    }

    /**
     * Returns false when validation rejects the text, leaving the error message on the page and
     * skipping super.performOk(); otherwise returns super.performOk(). If the field named by
     * decodedStrings[3] is missing or not multi-line, only super.performOk() runs.
     */
    public boolean performOkFunctionality() {
        ICProject cProject = EcProjectManager.getCProject(getLayer());

        FieldEditor currentField = getFieldEditor(decodedStrings[3]);
        if (currentField != null && currentField instanceof MultiLineTextFieldEditor) {
            MultiLineTextFieldEditor plusArgsField = (MultiLineTextFieldEditor) currentField;

            // Writes the normalised text back into the field, so the field, the validator and the
            // native call all see the same string.
            String newPlusArgs = EcEclipseUtils.removeDuplicateWhitespace(plusArgsField.getStringValue());
            plusArgsField.setStringValue(newPlusArgs);
            String[] retArray = EcUtilsNative.getInstance().validatePlusArgs(newPlusArgs);

            // Validation fails only when the first result equals decodedStrings[4] and a second
            // element carries the message; any other result is treated as valid.
            if (retArray[0].equals(decodedStrings[4]) && retArray.length > 1) {
                String errorMsg = retArray[1];

                errorMsg = EcEclipseUtils.removeDuplicateWhitespace(errorMsg);

                setErrorMessage(errorMsg);

                return false;
            } else {
                // Native updates happen only for projects with a location URI; without one, the
                // values are still passed to super.performOk().
                if (cProject.getLocationURI() != null) {
                    currentField = getFieldEditor(decodedStrings[0]);
                    if (currentField != null) {
                        // Reads the boolean before and after store(), so the native build setting
                        // is updated only when the stored value actually flips.
                        boolean oldValue = currentField.getPreferenceStore().getBoolean(decodedStrings[5]);

                        currentField.store();

                        boolean newValue = currentField.getPreferenceStore().getBoolean(decodedStrings[5]);

                        if (oldValue != newValue) {
                            EcProjectNative.getInstance().setUpdateBuildConfig(getLayer(), newValue);
                        }
                    }

                    // The stored value is read before super.performOk() and normalised the same
                    // way as the new text, so it is compared on equal terms.
                    String oldPlusArgs = EcEclipseUtils.removeDuplicateWhitespace(plusArgsField.getPreferenceStore().getString(decodedStrings[3]));
                    if (!oldPlusArgs.equals(newPlusArgs)) {
                        EcProjectNative.getInstance().setPlusArgs(getLayer(), newPlusArgs, false);
                    }
                }
            }
        }

        return super.performOk();
    }

    /**
     * Returns true only for an opened layer whose first stored value differs from the field text
     * after removeDuplicateWhitespace and trim. For example, a stored "-a " and a field "-a" count
     * as unchanged. A missing or non-multi-line field, or no stored values, gives false.
     */
    private boolean isPlusArgsModified() {
        if (!EcProjectManager.isOpened(getLayer())) {
            return false;
        }

        FieldEditor currentField = getFieldEditor(decodedStrings[6]);
        if (currentField != null && currentField instanceof MultiLineTextFieldEditor) {
            MultiLineTextFieldEditor plusArgsField = (MultiLineTextFieldEditor) currentField;
            String[] storedPlusArgs = EcPreferencesStoreMgr.getInstance().getPreferenceValues(decodedStrings[3], layer);

            if (storedPlusArgs == null) {
                return false;
            }

            if (!EcEclipseUtils.removeDuplicateWhitespace(storedPlusArgs[0]).trim().equals(EcEclipseUtils.removeDuplicateWhitespace(plusArgsField.getStringValue()).trim())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Built once when the class loads; every decodedStrings index used above refers to this array.
     */
    private static final String[] decodedStrings = decodeStrings();

    /**
     * Input of one char gets an extra XOR with a fixed constant, and longer input is returned as
     * is. decryptString then changes the returned array in place.
     */
    private static char[] toXorChars(String encryptedString) {
        char[] cryptedChars = encryptedString.toCharArray();

        // Single-character strings get an extra XOR on their only char
        if (cryptedChars.length < 2) {
            cryptedChars[0] ^= 0x2b;
        }

        return cryptedChars;
    }

    /**
     * Each char is XORed with keyBase combined with one of seven values picked by i % 7, so
     * positions 0, 7 and 14 share a mask; the result is interned.
     */
    private static String decryptString(int keyBase, char[] cryptedChars) {
        int size = cryptedChars.length;
        int k = keyBase;
        for (int i = 0; i < size; i++) {
            cryptedChars[i] = (char) (cryptedChars[i] ^ (k ^ ((i % 7) == 0 ? 69 : (i % 7) == 1 ? 45 : (i % 7) == 2 ? 106 : (i % 7) == 3 ? 85 : (i % 7) == 4 ? 34 : (i % 7) == 5 ? 30 : 43)));
        }

        return new String(cryptedChars).intern();
    }

    // Two packed buffers, each decoded with its own key; every element after the first is preceded by its length char
    private static String[] decodeStrings() {
        // Seven slots are filled in order across both buffers; index carries over from the first
        // buffer into the second.
        String[] strs = new String[7];
        String[] buffers = { "", "" };
        int[] keyBases = { 121, 7 };
        int index = 0;
        for (int b = 0; b < buffers.length; b++) {
            int start = 0, end = 0;
            // Each buffer restarts with a first element of 17 chars.
            char elementSize = 17;
            String buffer = buffers[b];
            int length = buffer.length();
            int keyBase = keyBases[b];
            while (true) {
                end = start + elementSize;
                String cryptedString = buffer.substring(start, end);
                char[] cryptedChars = toXorChars(cryptedString);
                String plainText = decryptString(keyBase, cryptedChars);
                strs[index++] = plainText;
                // For example, if an element ends at offset 17 and the buffer is longer, the char
                // at 17 gives the next size and reading resumes at 18.
                if (end < length) {
                    elementSize = buffer.charAt(end);
                    start = end + 1;
                } else
                    break;
            }
        }
        return strs;
    }
}
