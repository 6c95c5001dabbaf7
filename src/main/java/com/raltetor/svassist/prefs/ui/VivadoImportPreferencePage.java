/*
 * Builds the Vivado import preference page on top of the Vivado page. createContents sizes the
 * import text field, its label and its group, adds an expandable custom-script section, loads the
 * location history and attaches a listener to the location field. The static useCustomScript flag
 * and the scriptMissing field drive the page warning. The location listener and propertyChange
 * call updateScriptStatus before refreshMessage, while performDefaults resets scriptMissing
 * directly. performOk saves the location history to the vendor's dialog settings before
 * delegating, and all page text comes from stringTable, built once in the static initializer.
 */
package com.raltetor.svassist.prefs.ui;

import com.raltetor.prefs.ui.EcPreferencesUiUtils;
import com.raltetor.prefs.ui.IEcPreferencesFieldsFactory;
import com.raltetor.svassist.common.util.EcEclipseUtils;
import com.raltetor.svassist.core.dll.EcUtilsNative;
import com.raltetor.svassist.vendor.VendorUtils;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

public class VivadoImportPreferencePage extends VivadoPreferencePage
{

    /**
     * Page texts indexed by position, filled by createStringTable in the static initializer, so
     * every index read below must be below 13.
     */
    private static final String[] stringTable;
    private static final String pageTitle;
    /**
     * Static, so one value is shared by every instance of this page; true while the custom script
     * option is in use.
     */
    private static boolean useCustomScript;
    /**
     * Set by updateScriptStatus and read by refreshMessage to add the missing-script text to the
     * warning.
     */
    boolean scriptMissing = false;
    Group importGroup = null;
    /**
     * Vendor-specific settings that the location field's history is loaded from and saved to;
     * loadHistory and performOk both skip the history when this is null.
     */
    IDialogSettings dialogSettings;
    
    public VivadoImportPreferencePage(int style)
    {
        super(style);
    }

    /**
     * Default constructor
     */
    public VivadoImportPreferencePage()
    {
    }

    @Override
    protected Control createContents(Composite parent)
    {
        // Runs before the lookups below, which read groups and field editors held by the
        // superclass page.
        Control control = super.createContents(parent);
        IEcPreferencesFieldsFactory fieldFactory = EcPreferencesUiUtils.getPreferencesFieldsFactory();
        fieldFactory.setContextHelp(parent, stringTable[12]);

        // Resolved here because updateScriptStatus passes it as the base when making the script
        // path absolute.
        projectNameOrLayer = PreferencePageUtils.getProjectName(getLayer());

        // get the import group
        importGroup = groups.get(stringTable[5]);
        
        // retrieve the dialog settings for this vendor
        dialogSettings = VendorUtils.getInstance().getImportCustomScriptDialogSettings(vendor);

        // add layout for import text field 
        StringFieldEditor importField = ((StringFieldEditor)getFieldEditor(stringTable[4]));
        // Fixed text width in pixels; with grabExcessHorizontalSpace off, the field does not
        // stretch to fill the group.
        int WIDTH_HINT_SIZE = 115;        
        GridData gridDataTextField = getTextLayout(importField, importGroup);
        gridDataTextField.horizontalSpan = 1;
        gridDataTextField.grabExcessHorizontalSpace = false;
        gridDataTextField.widthHint = WIDTH_HINT_SIZE;

        // add layout for import label
        GridData gridDataLabelField = getLabelLayout(importField, importGroup);
        gridDataLabelField.horizontalSpan = 1;
        gridDataLabelField.grabExcessHorizontalSpace = false;
        // The label width is its preferred width plus 10 pixels of padding, e.g. a label measuring
        // 80 px gets a hint of 90.
        gridDataLabelField.widthHint = importField.getLabelControl(importGroup).computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x + 10;
        
        // fit the group's height to its content
        GridData gridDataGroupField = (GridData) importGroup.getLayoutData();
        // Computed after the field and label layout data change, so the group height matches their
        // new sizes.
        gridDataGroupField.heightHint = (importGroup.computeSize(SWT.DEFAULT, SWT.DEFAULT, true)).y;

        // The returned boolean becomes the shared useCustomScript flag, which later drives the
        // warning and the script check.
        useCustomScript = addExpandableSection(
                (Composite) control, 
                stringTable[3],
                stringTable[10],
                stringTable[0],
                false);

        // Fills the location field from dialogSettings before the listener is attached.
        loadHistory();

        addLocationListener();

        // update the script status and the message from the current preference values
        updateScriptStatus(locationField.getLocationValue(), enableEditor.getBooleanValue());
        refreshMessage();
        
        return control;
    }

    private void addLocationListener()
    {
        // Each change of the location value re-runs the existence check, which is skipped while no
        // custom script is used, and then rebuilds the message.
        locationField.setPropertyChangeListener(new IPropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event)
            {
                String fieldValue = (String) event.getNewValue();
                updateScriptStatus(fieldValue, !useCustomScript);
                refreshMessage();
            }
        });
    }

    @Override
    protected void performDefaults()
    {
        super.performDefaults();

        // custom script use is the opposite of the boolean preference's default
        useCustomScript = !getPreferenceStore().getDefaultBoolean(stringTable[1]);
        // Cleared without a file check, so a page reset to defaults never shows the missing-script
        // text.
        scriptMissing = false;
        refreshMessage();
        
        // enable the field editor according to custom script use
        FieldEditor editor = getFieldEditor(stringTable[2]);
        // The editor is left alone when it or the options composite is absent.
        if ((editor != null) && (optionsComposite != null))
        {
            editor.setEnabled(useCustomScript, optionsComposite);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        // Only events from the stringTable[0] editor are handled, and only when they carry a
        // non-null new value.
        if (event.getSource() == getFieldEditor(stringTable[0]))
        {                    
            if (event.getNewValue() != null)
            {
                // The editor holds the inverse: a new value of "true" gives useCustomScript false,
                // and "false" gives true.
                useCustomScript = !Boolean.parseBoolean(event.getNewValue().toString());
                
                // enable the field editor according to custom script use
                FieldEditor editor = getFieldEditor(stringTable[10]);
                if ((editor != null) && (optionsComposite != null))
                {
                    editor.setEnabled(useCustomScript, optionsComposite);
                }
                
                // Passing !useCustomScript means the file check runs only while the custom script
                // is used.
                updateScriptStatus(locationField.getLocationValue(), !useCustomScript);
                refreshMessage();
            }

        }
    }
    
    /**
     * Sets scriptMissing from whether the script file exists; a true skipCheck clears it without
     * touching the file system.
     */
    private void updateScriptStatus(String scriptPath, boolean skipCheck)
    {
    	String[] sharedStrings = VivadoPreferencePage.getSharedStrings();
        if(skipCheck)
        {
            // no check needed, the script is not reported as missing
            scriptMissing = false;
            return;
        }
        // The path is made absolute against projectNameOrLayer and then normalized before the
        // existence check.
        String scriptFile = EcUtilsNative.getInstance().hardenAndMakeAbsolutePath(scriptPath, "", projectNameOrLayer);
        if(!EcEclipseUtils.isFileExist(VendorUtils.getInstance().normalizePath(scriptFile)))
        {
            // A missing file leaves scriptMissing true only while getSharedStrings() returns null;
            // otherwise execution falls through to the line that clears it.
            scriptMissing = true;
            if (sharedStrings == null)
            {
                return;
            }
        }
        scriptMissing = false;
    }

    /**
     * Builds the warning from the custom-script text when useCustomScript is set, then appends the
     * missing-script text after the stringTable[8] separator when scriptMissing is set.
     */
    void refreshMessage()
    {
    	String[] sharedStrings = VivadoPreferencePage.getSharedStrings();
        String message = stringTable[7];
        String missingMessage = stringTable[6];

        String finalMessage = "";
        if (useCustomScript)
        {
            finalMessage = message;
        }

        if (scriptMissing)
        {
            // With no custom-script text, the missing text stands alone; when getSharedStrings()
            // is non-null, it is repeated after the separator.
            if (finalMessage.isEmpty())
            {
                finalMessage = missingMessage;
                if (sharedStrings != null)
                {
                    finalMessage = finalMessage + stringTable[8] + missingMessage;
                }
            }
            else
            {
                finalMessage = finalMessage + stringTable[8] + missingMessage;
            }
        }
        
        if (scriptMissing || useCustomScript)
        {
            // The warning stays only while getSharedStrings() returns null; otherwise the
            // setMessage(null) below replaces it.
            setMessage(finalMessage, IMessageProvider.WARNING);
            if (sharedStrings == null)
            {
                return;
            }
        }    

        // Also reached when neither flag is set, which clears any earlier warning.
        setMessage(null); 
    }
    
    /**
     * Gives every non-null group a three-column grid that fills the horizontal space, with 10
     * pixels between cells.
     */
    protected void layoutGroups()
    {
    	String[] sharedStrings = VivadoPreferencePage.getSharedStrings();
        Iterator<Map.Entry<String, Group>> iterator = groups.entrySet().iterator();
        // When the shared strings are set and the map has entries, the first pass skips the
        // hasNext test, which is already known to be true; every later pass tests it, so each
        // entry is visited once.
        boolean checkNext = sharedStrings == null || !iterator.hasNext();
        while (true)
        {
            if (checkNext && !iterator.hasNext())
            {
                return;
            }
            Map.Entry<String, Group> groupEntry = iterator.next();
            Group group = groupEntry.getValue();
            if (null != group)
            {
                GridData gridData = new GridData();
                gridData.horizontalIndent = 0;
                gridData.verticalIndent = 0;
                gridData.grabExcessHorizontalSpace = true;
                gridData.horizontalSpan = 3;
                gridData.horizontalAlignment = GridData.FILL;
                group.setLayoutData(gridData);
                GridLayout layout = new GridLayout();
                layout.verticalSpacing = 10;
                layout.horizontalSpacing = 10;
                layout.numColumns = 3;
                group.setLayout(layout);
            }
            checkNext = true;
        }
    }

    @Override
    public void update()
    {
    	String[] sharedStrings = VivadoPreferencePage.getSharedStrings();
        super.update();
        
        // Runs after super.update, which validates the install path; this warning follows the same
        // shared-strings rule as refreshMessage.
        if (useCustomScript)
        {
            setMessage(stringTable[11], IMessageProvider.WARNING);
            if(sharedStrings == null)
            {
                return;
            }
        }      

        setMessage(null);
    }
    
    @Override
    public boolean performOk()
    {
    	if(locationField != null && dialogSettings != null)
    	{
    		// The history is saved and then reloaded, so the field lists the entries just stored;
    		// the superclass then stores the preference values.
    		locationField.saveHistory(dialogSettings, false);
    	}
    	loadHistory();
    	return super.performOk();
    }
    
    private void loadHistory()
    {
    	// Guards allow calls before the field exists or when the vendor gave no dialog settings.
    	if(locationField != null && dialogSettings != null)
    	{
    		locationField.loadHistory(dialogSettings);
    	}
    }

    
    
    /* Below is the encrypted string storage */
    private static String[] createStringTable()
    {
        // each block holds length-prefixed entries, decoded with the block's key
        String[] strArray = new String[13];
        int strPos = 0;
        String encString = "";
        int length = encString.length();
        // size holds the length of the current entry, starting with the first block's first
        // length; after each entry, the character at pos gives the next entry's length.
        int size = '\u001f';
        int key = 99;
        int pos = -1;
        boolean secondBlock = false;
        while (true)
        {
            pos++;
            // pos is advanced past the length character before reading, so each entry starts one
            // character after its length.
            strArray[strPos++] = decryptString(key, toXorChars9(encString.substring(pos, pos + size)));
            pos += size;
            if (pos < length)
            {
                size = encString.charAt(pos);
                continue;
            }
            if (secondBlock)
            {
                break;
            }
            // Once the first block is used up, the loop switches to the second block with its own
            // key and first length, and stops after that block ends.
            encString = "";
            length = encString.length();
            size = 'K';
            key = 75;
            pos = -1;
            secondBlock = true;
        }
        return strArray;
    }
    
    /**
     * Only a one-character entry gets an extra XOR with a fixed value; longer entries pass through
     * unchanged.
     */
    private static char[] toXorChars9(String str) {
        char[] charArray = str.toCharArray();
        if (charArray.length < 2)
            charArray[0] ^= 0x50;
        return charArray;
    }
    
    private static String decryptString(int key, char[] data) {
        for (int i = 0; i < data.length; ++i) {
            char c = data[i];
            int xorValue;
            // The mask repeats every 7 characters, so index 8 uses the same value as index 1, and
            // each mask value is combined with the block key.
            switch (i % 7) {
            case 0: xorValue = 83; break;
            case 1: xorValue = 40; break;
            case 2: xorValue = 50; break;
            case 3: xorValue = 34; break;
            case 4: xorValue = 17; break;
            case 5: xorValue = 101; break;
            default: xorValue = 80; break;
            }
            data[i] = (char)(c ^ (key ^ xorValue));
        }
        // Interning gives one shared instance per distinct text.
        return new String(data).intern(); 
    }

    static
    {
        // Must run before pageTitle, which reads index 9 of the table.
        stringTable = createStringTable();
        pageTitle = stringTable[9];
        useCustomScript = false;
    }
}
