/*
 * Preference dialog scoped to one C project: the title starts with the project name, the tree
 * keeps the manager's node order, and saving is skipped for projects without a location URI. Pages
 * may record a build type through setBuildType. After OK, if the project is opened, the dialog did
 * not fail and a build type was set, the user is asked whether to reload, and only a full reload
 * actually reloads the project. Update calls are forwarded to the current page when it is an
 * EcPreferencesPage.
 */
package com.raltetor.svassist.prefs.ui;

import com.raltetor.prefs.ui.EcPreferencesPage;
import com.raltetor.prefs.ui.EcPreferencesUiUtils;
import com.raltetor.svassist.common.EcCommonConstants.BuildType;
import com.raltetor.svassist.common.TemplateEditorUtility;
import com.raltetor.svassist.core.project.EcProjectManager;
import com.raltetor.svassist.strings.Messages;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceContentProvider;
import org.eclipse.jface.preference.PreferenceLabelProvider;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.internal.dialogs.FilteredPreferenceDialog;

/**
 * This class overrides the used one and allows us to change it for a specific project.
 */
public class EcProjectParentPreferencesDialog extends FilteredPreferenceDialog {

    public Map<String, String> prefsMap = new HashMap<String, String>();

    private ICProject cProject = null;
    /**
     * Starts at NO_ACTION, which makes okPressed skip the reload prompt unless a page changes it.
     */
    private BuildType buildType = BuildType.NO_ACTION;

    public EcProjectParentPreferencesDialog(ICProject cProject, Shell shell, PreferenceManager manager) {
        super(shell, manager);
        this.cProject = cProject;

        // The setter is static, so it turns on the help button for TrayDialogs created afterwards,
        // not just for this instance.
        TrayDialog.setDialogHelpAvailable(true);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);

        // The title is the project name followed by the suffix in decodedStrings[1].
        shell.setText(cProject.getProject().getName() + decodedStrings[1]);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        EcPreferencesUiUtils.getPreferencesFieldsFactory().setContextHelp(parent, decodedStrings[0]);

        // create page area
        return super.createDialogArea(parent);
    }

    @Override
    protected void handleSave() {
        // Without a location URI the inherited save is skipped entirely.
        if (cProject.getLocationURI() != null) {
            super.handleSave();
        }
    }

    @Override
    protected void setContentAndLabelProviders(TreeViewer treeViewer) {
        treeViewer.setLabelProvider(new PreferenceLabelProvider());
        // A null comparator leaves nodes unsorted, in the order the content provider gives them.
        treeViewer.setComparator(null);
        treeViewer.setContentProvider(new PreferenceContentProvider());
    }

    @Override
    protected void update() {
        super.update();
        IPreferencePage cPage = getCurrentPage();
        // The current page is refreshed too when it is an EcPreferencesPage.
        if (cPage != null && cPage instanceof EcPreferencesPage) {
            ((EcPreferencesPage) cPage).update();
        }
    }

    @Override
    public void okPressed() {
        // The inherited handler runs first; the checks below only decide whether to offer a
        // reload.
        super.okPressed();

        if (!EcProjectManager.isOpened(cProject.getElementName())) {
            return;
        }

        // A failed return code or no requested build type ends here without a prompt.
        if (getReturnCode() == FAILED || buildType == BuildType.NO_ACTION) {
            return;
        }

        if (!TemplateEditorUtility.askYesNo(Messages.SettingChangedTitle, NLS.bind(Messages.AskForReloadProject, cProject.getElementName()))) {
            return;
        }

        // Only FULL_RELOAD reloads; any other build type still gets the prompt, but nothing
        // follows a yes.
        if (buildType == BuildType.FULL_RELOAD) {
            TemplateEditorUtility.reloadProjects(new String[] { cProject.getElementName() });
        }
    }

    public BuildType getBuildType() {
        return buildType;
    }

    /**
     * The last value set before OK is the one okPressed acts on.
     */
    public void setBuildType(BuildType buildType) {
        this.buildType = buildType;
    }

    /**
     * Two strings built once at class load: index 0 is passed as the context help id and index 1
     * as the title suffix.
     */
    private static final String[] decodedStrings = decodeStrings();

    /**
     * Input of one char gets an extra XOR with a fixed constant before decryptString changes the
     * array in place.
     */
    private static char[] toXorChars(String encryptedString) {
        char[] cryptedChars = encryptedString.toCharArray();

        // Single-character strings get an extra XOR on their only char
        if (cryptedChars.length < 2) {
            cryptedChars[0] ^= 0x79;
        }

        return cryptedChars;
    }

    /**
     * Mixes keyBase with one of seven values chosen by i % 7 and XORs each char, so chars 0 and 7
     * use the same mask; the result is interned.
     */
    private static String decryptString(int keyBase, char[] cryptedChars) {
        int size = cryptedChars.length;
        int k = keyBase;
        for (int i = 0; i < size; i++) {
            cryptedChars[i] = (char) (cryptedChars[i] ^ (k ^ ((i % 7) == 0 ? 29 : (i % 7) == 1 ? 106 : (i % 7) == 2 ? 84 : (i % 7) == 3 ? 99 : (i % 7) == 4 ? 86 : (i % 7) == 5 ? 101 : 121)));
        }

        return new String(cryptedChars).intern();
    }

    // Every element after the first is preceded by its length char
    private static String[] decodeStrings() {
        // Reads one buffer with key base 46. The first element is 12 chars long, so when more
        // follows, the char at offset 12 gives the next size and reading resumes at 13.
        String[] strs = new String[2];
        {
            int index = 0, start = 0, end = 0;
            char elementSize = 12;
            String buffer = "";
            int length = buffer.length();
            int keyBase = 46;
            while (true) {
                end = start + elementSize;
                String cryptedString = buffer.substring(start, end);
                char[] cryptedChars = toXorChars(cryptedString);
                String plainText = decryptString(keyBase, cryptedChars);
                strs[index++] = plainText;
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
