/*
 * Preference page for compiling and mapping Vivado simulation libraries. createContents lets the
 * superclass build the field editors and groups, binds them in initControls, sizes the groups and
 * registers change listeners. It then checks the library path, sets the warning message and loads
 * the path histories. Field changes rerun validateInputs, and the map button, or OK in wizard
 * mode, calls runCompile, which validates, applies and posts a MapLibrariesTask. As the
 * VendorListener of the session that task opens, the page maps libraries in postProcessingActions.
 * updateMessage combines the state held in mappingEnabled and libraryMissing.
 */
package com.raltetor.svassist.prefs.ui;

import com.raltetor.prefs.ui.EcLocationField;
import com.raltetor.prefs.ui.EcPreferencesUiUtils;
import com.raltetor.prefs.ui.EcUpdateableComboFiledEditor;
import com.raltetor.svassist.common.util.EcEclipseUtils;
import com.raltetor.svassist.core.dll.EcUtilsNative;
import com.raltetor.svassist.core.utils.EcCoreUtilities;
import com.raltetor.svassist.vendor.Messages;
import com.raltetor.svassist.vendor.Vendor;
import com.raltetor.svassist.vendor.VendorListener;
import com.raltetor.svassist.vendor.VendorUtils;

import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

/**
 * Preference page for Vivado Compile Simulation Libraries
 *
 */
public class VivadoCompileSimlib extends VivadoPreferencePage implements
        VendorListener {
    /**
     * Static, so its value is shared by every instance of this page. It is set by the expandable
     * section, propertyChange and performDefaults, and it decides the warning text and whether the
     * options editor is enabled.
     */
    private static boolean mappingEnabled = false;
    /**
     * Set only by checkLibraryPath and reset by performDefaults; updateMessage reads it.
     */
    boolean libraryMissing = false;
    EcLocationField compileDirField;
    BooleanFieldEditor compileFlagEditor;
    BooleanFieldEditor mapOnlyEditor;
    EcUpdateableComboFiledEditor libraryComboEditor;
    Group compileGroup = null;
    Group analysisGroup = null;
    Group mappingGroup = null;
    /**
     * Stays null when contributeButtons returns early, that is in wizard mode or with no project.
     * runCompile, performOk and MapLibrariesTask treat null as "no button on this page".
     */
    Button mapButton = null;
    /**
     * Taken from compileFlagEditor in runCompile and read later, on another pass of the UI loop,
     * by MapLibrariesTask and postProcessingActions.
     */
    boolean mapLibraries;
    IDialogSettings compileDialogSettings;
    IDialogSettings argsDialogSettings;
    IDialogSettings scriptDialogSettings;
    final private static String resourceKey;
    final private static String dialogKey;
    final private static String fieldKey;
    /**
     * Filled by the static block below. The three keys above index into it, so they are assigned
     * only after the table is complete.
     */
    private static final String[] STRINGS;

    // Decode the string table
    static {
        String[] strings = new String[27];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 26;
        int index = -1;
        int key = 80;
        boolean lastBlock = false;
        // Same chunk walk as MapLibrariesTask: the length of each chunk is read from the character
        // after the previous one, and the loop runs one block, then a second with key 86.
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
            chunkLength = ')';
            index = -1;
            key = 86;
        }
        STRINGS = strings;
        dialogKey = STRINGS[22];
        resourceKey = STRINGS[16];
        fieldKey = STRINGS[14];
    }

    public VivadoCompileSimlib(int layer) {
        super(layer);
    }

    public VivadoCompileSimlib() {
        super();
    }

    /**
     * Must run after super.createContents, because the editors and groups are looked up by key
     * there. An editor that is not found leaves its field null.
     */
    private void initControls() {
        // A null name here means the page is not scoped to a project.
        projectName = PreferencePageUtils.getProjectName(getLayer());

        libraryComboEditor = (EcUpdateableComboFiledEditor) getFieldEditor(STRINGS[7]);
        compileDirField = (EcLocationField) getFieldEditor(STRINGS[12]);
        compileFlagEditor = (BooleanFieldEditor) getFieldEditor(STRINGS[18]);
        mapOnlyEditor = (BooleanFieldEditor) getFieldEditor(STRINGS[26]);
        compileGroup = groups.get(STRINGS[9]);
        analysisGroup = groups.get(STRINGS[3]);
        mappingGroup = groups.get(STRINGS[15]);

        // Get dialog settings for the history of combo boxes and text locations
        compileDialogSettings = VendorUtils.getInstance()
                .getCompileSimLibDialogSettings(vendor);
        argsDialogSettings = VendorUtils.getInstance()
                .getCompileSimLibArgsDialogSettings(vendor);
        scriptDialogSettings = VendorUtils.getInstance()
                .getCompileCustomScriptDialogSettings(vendor);
    }

    /*
   * (non-Javadoc)
   *
   * @see
   * org.eclipse.ui.dialogs.PreferencePage#contributeButtons(org.eclipse.swt
   * .widgets.Composite)
   */
    @Override
    protected void contributeButtons(Composite parent) {
        // With no button there is nothing to add, and mapButton stays null. Otherwise the parent
        // layout gains a column so the new button gets its own cell.
        if (wizardMode || PreferencePageUtils.getProjectName(getLayer()) == null)
            return;

        ((GridLayout) parent.getLayout()).numColumns++;
        ((GridData) parent.getLayoutData()).horizontalAlignment = SWT.FILL;
        GridData data = new GridData();
        data.horizontalAlignment = SWT.LEFT;
        data.grabExcessHorizontalSpace = true;

        int defaultWidth = convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);

        // Start compilation button
        mapButton = new Button(parent, SWT.PUSH);
        mapButton.setText(STRINGS[8]);
        int widthHint = mapButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x;
        // The button is at least the standard dialog button width. For example, a text needing 60
        // pixels against a default of 75 gives 75.
        data.widthHint = Math.max(defaultWidth, widthHint);
        mapButton.setLayoutData(data);
        mapButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                // validate paths and call pre compilation operations
                runCompile();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent event) {
                // Do nothing
            }
        });
    }

    @Override
    protected Control createContents(Composite parent) {
        // initControls has to follow this call, since the superclass creates the editors it binds.
        Control contents = super.createContents(parent);
        initControls();
        EcPreferencesUiUtils.getPreferencesFieldsFactory().setContextHelp(parent,
                STRINGS[4]);
        // Layout The field editors
        Composite composite = (Composite) contents;

        // The label gets its natural width plus 10 pixels, then spans two columns and takes the
        // spare width.
        getLabelLayout(libraryComboEditor, compileGroup).widthHint = libraryComboEditor
                .getLabelControl(compileGroup).computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x + 10;
        GridData labelData = getLabelLayout(libraryComboEditor, compileGroup);
        labelData.horizontalSpan = 2;
        labelData.grabExcessHorizontalSpace = true;

        Composite panel = new Composite(composite, SWT.NONE);
        panel.setLayout(new GridLayout(3, false));
        panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));
        // The link area and its surrounding labels are shown only outside wizard mode.
        if (!wizardMode) {
            Label label = new Label(panel, SWT.NONE);
            label.setText(STRINGS[1]);

            new EcPreferenceLinkArea(panel, SWT.NONE,
                    STRINGS[25],
                    STRINGS[11],
                    (IWorkbenchPreferenceContainer) getContainer(), null);
            label = new Label(panel, SWT.NONE);
            label.setText(STRINGS[21]);
        }

        // Fix each group's height to its computed size
        Point sizeHint = compileGroup.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
        ((GridData) compileGroup.getLayoutData()).heightHint = sizeHint.y;

        sizeHint = analysisGroup.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
        ((GridData) analysisGroup.getLayoutData()).heightHint = sizeHint.y;

        sizeHint = mappingGroup.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
        ((GridData) mappingGroup.getLayoutData()).heightHint = sizeHint.y;

        // add the additional options section
        mappingEnabled = addExpandableSection(composite,
                STRINGS[19], STRINGS[2],
                STRINGS[6], true);

        // Register listeners
        registerListeners();

        // Check the pre-compiled library path
        checkLibraryPath(locationField.getLocationValue(), enableEditor.getBooleanValue());
        // At this point addExpandableSection has set mappingEnabled, and checkLibraryPath has
        // treated a true enable value as the default path, which skips the existence check. The
        // message shown therefore reflects both flags at open time.
        updateMessage();
        loadHistories();
        return contents;
    }

    /**
     * When the default vendor path is in use the library counts as present. Otherwise the location
     * is resolved against the project and normalized before its existence is tested.
     */
    private void checkLibraryPath(String libraryLocation, boolean isDefaultPathFactoryVendor) {
        if (isDefaultPathFactoryVendor) {
            libraryMissing = false;
            return;
        }
        String libraryDir = EcUtilsNative.getInstance().hardenAndMakeAbsolutePath(libraryLocation, "",
                projectName);
        if (!EcEclipseUtils.isFileExist(VendorUtils.getInstance().normalizePath(libraryDir)))
            libraryMissing = true;
        else
            libraryMissing = false;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Reacts only to the editor under key 24, and only when it has a non-null new value. The
        // value's text is parsed, so "true" clears mappingEnabled; the options editor and the
        // library check then follow that flag.
        if (event.getSource() == getFieldEditor(STRINGS[24])
                && event.getNewValue() != null) {
            // Check library path and enble/disable the field editors
            boolean isDefault = Boolean.parseBoolean(event.getNewValue().toString());
            mappingEnabled = !isDefault;
            FieldEditor optionsEditor = getFieldEditor(STRINGS[10]);
            if (optionsEditor != null && optionsComposite != null)
                optionsEditor.setEnabled(mappingEnabled, optionsComposite);
            checkLibraryPath(locationField.getLocationValue(), !mappingEnabled);
            updateMessage();
        }
    }

    /**
     * Each handler is installed on one editor. The compile flag and directory handlers revalidate;
     * the map-only handler first retitles the button, and a location change rechecks the path as
     * non-default.
     */
    private void registerListeners() {
        compileFlagEditor.setPropertyChangeListener(new IPropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent event) {
                validateInputs();
            }
        });
        mapOnlyEditor.setPropertyChangeListener(new IPropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                updateButtonState();
                validateInputs();
            }
        });
        locationField.setPropertyChangeListener(new IPropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent event) {
                String libraryDir = (String) event.getNewValue();
                checkLibraryPath(libraryDir, false);
                updateMessage();
            }
        });
        compileDirField.setPropertyChangeListener(new IPropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent event) {
                validateInputs();
            }
        });
    }

    @Override
    protected void layoutGroups() {
        // Every non-null group gets a full-width, three-column span with a three-column inner
        // layout and 10-pixel spacing, matching the column count used by createContents.
        for (Map.Entry<String, Group> entry : groups.entrySet()) {
            Group group = entry.getValue();
            if (group != null) {
                // Create groups' layout
                GridData data = new GridData();
                data.horizontalSpan = 3;
                data.grabExcessHorizontalSpace = true;
                data.horizontalAlignment = SWT.FILL;
                group.setLayoutData(data);

                GridLayout groupLayout = new GridLayout();
                groupLayout.makeColumnsEqualWidth = false;
                groupLayout.verticalSpacing = 10;
                groupLayout.horizontalSpacing = 10;
                groupLayout.numColumns = 3;
                group.setLayout(groupLayout);
            }
        }
    }

    /**
     * mapButton is null outside the page's own button bar, so only the text change is skipped
     * then. The library combo still follows the map-only switch.
     */
    private void updateButtonState() {

        // Return if the editor is null
        if (mapOnlyEditor == null)
            return;

        // Change the button title depending on the only map switch state
        if (mapButton != null) {
            if (mapOnlyEditor.getBooleanValue()) {
                mapButton.setText(STRINGS[0]);
            } else
                mapButton.setText(STRINGS[5]);
        }

        // enable the library combo if this not mapping only
        libraryComboEditor.setEnabled(!mapOnlyEditor.getBooleanValue(), compileGroup);
    }

    @Override
    public void update() {
        super.update();
        // The message is refreshed before the button state, and both run after the superclass
        // update.
        updateMessage();
        updateButtonState();
    }

    void updateMessage() {
        String message = STRINGS[13], libMessage = STRINGS[17];
        // Do not use any message if not enabled
        message = mappingEnabled ? message : ""; //$NON-NLS-1$

        // Merges the two warnings. If mapping is enabled and the library is missing, the result is
        // the mapping text, the separator, then the library text. If only the library is missing,
        // the result is the library text alone. If neither holds, the message is cleared.
        if (libraryMissing)
            message = message.isEmpty() ? libMessage : message + STRINGS[23] + libMessage;

        if (libraryMissing || mappingEnabled) {
            setMessage(message, IMessageProvider.WARNING);
        } else
            setMessage(null);

    }

    /**
     * Checks stop at the first failure, which sets the page error and returns false. An exception
     * is logged and also returns false without changing the error text. Only a full pass clears
     * the error and returns true.
     */
    private boolean validateInputs() {
        // validate the compilation directory path
        try {
            if (compileDirField != null) {
                String compileDirectory = compileDirField.getLocationValue();
                // if the path is empty then this is an invalid one

                if (compileDirectory.isEmpty()) {
                    setErrorMessage(Messages.EmptyCompilationDirectory);
                    return false;
                }

                // Check the compilation directory existence.
                compileDirectory = EcCoreUtilities.hardenAndMakeAbsolutePath(compileDirectory, "",
                        projectName);

                // Map-only needs an existing compilation directory that holds the expected file. A
                // full compile instead needs a valid install path and a directory that VendorUtils
                // accepts, with a null message meaning accepted.
                if (mapOnlyEditor.getBooleanValue()) {
                    if (!VendorUtils.getInstance().isDirectoryExist(compileDirectory)) {
                        setErrorMessage(Messages.CompilationDirectoryNotExist);
                        return false;
                    }

                    // Check that the expected file exists in the compilation directory.
                    String iniFile = compileDirectory + EcEclipseUtils.getPathSeparator()
                            + STRINGS[20];
                    if (!VendorUtils.getInstance().isFileExist(iniFile)) {
                        setErrorMessage(Messages.IniDoesNotExist);
                        return false;
                    }
                } else {
                    if (!validateInstallPath(resolveInstallPath()))
                        return false;

                    String message = VendorUtils.getInstance().validateCompilationDirectory(
                            compileDirectory);
                    if (message != null) {
                        setErrorMessage(message);
                        return false;
                    }
                }
            }
            // This check runs even when compileDirField is null.
            String simulatorNotAccessible = VendorUtils.getInstance().isSimulatorAccessible(projectName);
            if (simulatorNotAccessible != null) {
                setErrorMessage(simulatorNotAccessible);
                return false;
            }

        } catch (Exception e) {
            VendorUtils.getInstance().logVendorError(e.getMessage(), e);
            return false;
        }
        setErrorMessage(null);
        return true;
    }

    private boolean runCompile() {
        // Validation comes first, so nothing is applied or posted on bad input. With the page's
        // own button, performApply stores every field before the task reads the settings.
        if (!validateInputs())
            return false;
        // If the operation done from the compile button then update the other
        // settings too
        if (mapButton != null)
            performApply();
        mapLibraries = compileFlagEditor.getBooleanValue();
        boolean mapOnly = mapOnlyEditor.getBooleanValue();
        // asyncExec queues the task to run after the current event, with this page as both owner
        // and listener.
        Display.getDefault().asyncExec(new MapLibrariesTask(this, mapOnly, this));
        return true;
    }

    @Override
    protected void performDefaults() {
        super.performDefaults();
        updateButtonState();
        IPreferenceStore store = getPreferenceStore();
        // Mirrors propertyChange: the default of the key 24 flag is inverted into mappingEnabled.
        // The library flag is reset before the message is rebuilt.
        mappingEnabled = !store.getDefaultBoolean(STRINGS[24]);
        libraryMissing = false;
        updateMessage();
        FieldEditor optionsEditor = getFieldEditor(STRINGS[10]);
        if (optionsEditor != null && optionsComposite != null)
            optionsEditor.setEnabled(mappingEnabled, optionsComposite);
    }

    @Override
    public boolean performOk() {

        // Save the settings for next time
        if (compileDialogSettings != null && compileDirField != null)
            compileDirField.saveHistory(compileDialogSettings, false);
        if (locationField != null && scriptDialogSettings != null)
            locationField.saveHistory(scriptDialogSettings, false);
        // Both histories are saved, then reloaded so the fields show the stored entries. In wizard
        // mode, where no button exists, the compile runs here, and a failed validation keeps the
        // page open.
        loadHistories();
        // if the ok button was clicked, this means that we were not able to
        // run the compile button so run the compilation session from here
        if (mapButton == null && wizardMode && !runCompile())
            return false;
        return super.performOk();
    }

    private void loadHistories() {
        // Get the history from previous compile session
        if (compileDialogSettings != null && compileDirField != null)
            compileDirField.loadHistory(compileDialogSettings);
        if (locationField != null && scriptDialogSettings != null)
            locationField.loadHistory(scriptDialogSettings);
    }

    /*
   * (non-Javadoc)
   *
   * @see com.raltetor.svassist.vendor.VendorListener#preProcessingActions()
   */
    @Override
    public boolean preProcessingActions() {
        // Returns false unconditionally.
        return false;
    }

    /*
   * (non-Javadoc)
   *
   * @see
   * com.raltetor.svassist.vendor.VendorListener#postProcessingActionsAbnormal()
   */
    @Override
    public void postProcessingActionsAbnormal() {
    }

    /*
   * (non-Javadoc)
   *
   * @see
   * com.raltetor.svassist.vendor.VendorListener#postProcessingActions()
   */
    @Override
    public void postProcessingActions() {
        // Do all post operation activities in the main GUI thread.
        Display.getDefault().asyncExec(new Runnable() {

            @Override
            public void run() {
                // Runs on the display thread with the mapLibraries value from the last runCompile.
                VendorUtils.getInstance().mapExternalLibraries(projectName, mapLibraries,
                        Vendor.Vivado);
            }
        });
    }

    /**
     * Only a single-character chunk is changed; longer chunks are returned as they are.
     */
    private static char[] unmask(String chunk) {
        char[] chars = chunk.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x6b;
        }
        return chars;
    }

    /**
     * Same scheme as MapLibrariesTask with other masks. With key 80, position 0 uses 80 ^ 63 =
     * 111, and the mask repeats every seven positions.
     */
    private static String decode(int key, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 63;
                    break;
                case 1:
                    mask = 82;
                    break;
                case 2:
                    mask = 97;
                    break;
                case 3:
                    mask = 102;
                    break;
                case 4:
                    mask = 13;
                    break;
                case 5:
                    mask = 47;
                    break;
                default:
                    mask = 107;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
