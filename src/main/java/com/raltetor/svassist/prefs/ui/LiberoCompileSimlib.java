/*
 * Builds a project-level preferences page for Libero simulation-library settings. It offers a
 * compile directory with history, three boolean options and, outside wizards and only for a
 * project, a compile button. createContents builds the base editors, then initFields looks them
 * up, and only then are the change listeners and directory history attached, since both read the
 * fields initFields sets. A compile request validates the inputs, applies the settings and posts a
 * LiberoCompileSimlibRunner to the display thread. The page also acts as the session listener,
 * mapping external libraries from its post-processing hook.
 */
package com.raltetor.svassist.prefs.ui;

import com.raltetor.prefs.ui.EcLocationField;
import com.raltetor.prefs.ui.EcPreferencesUiUtils;
import com.raltetor.prefs.ui.EcUpdateableComboFiledEditor;
import com.raltetor.prefs.ui.IEcPreferencesFieldsFactory;
import com.raltetor.svassist.common.util.EcEclipseUtils;
import com.raltetor.svassist.core.utils.EcCoreUtilities;
import com.raltetor.svassist.vendor.Messages;
import com.raltetor.svassist.vendor.Vendor;
import com.raltetor.svassist.vendor.VendorListener;
import com.raltetor.svassist.vendor.VendorPreferences;
import com.raltetor.svassist.vendor.VendorUtils;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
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
 * Project-level preferences UI page which provides various compilation options.
 */
public class LiberoCompileSimlib extends LiberoPreferencePage implements VendorListener {
	boolean                   sessionStarted = false;
	EcLocationField           compileDirectoryField;
	BooleanFieldEditor        useSimLibEditor;
	BooleanFieldEditor        mapOnlyEditor;
	BooleanFieldEditor        familyRequiredEditor;
	EcUpdateableComboFiledEditor vendorComboEditor;
	/**
	 * Filled from the groups map by initFields; null before it runs.
	 */
	Group                     familyGroup = null;
	Group            		  optionsGroup = null;
	/**
	 * Stays null in a wizard or when the layer has no project, and runCompile, updateButtonsState,
	 * performOk and the runner use that null to tell the wizard case from the standalone page.
	 */
	Button                    compileButton = null;
	
	/**
	 * Captured from useSimLibEditor when a run is scheduled and read later by the runner and
	 * postProcessingActions, so it holds the value at the last compile request, not the current
	 * checkbox.
	 */
	boolean              mapLibraries;
	/**
	 * Per-vendor settings holding the compile directory history; when null, history is neither
	 * saved nor loaded.
	 */
	IDialogSettings      dialogSettings; 
	IDialogSettings      defaultSettings;
	IDialogSettings      previousSettings;

	/**
	 * Set once by the static initializer; the page looks up preference keys, labels and help ids
	 * by index into STRINGS.
	 */
	private static final String HELP_KEY;
	private static final String CONTEXT_KEY;
	private static final String[] STRINGS;

	// Decodes the packed string table.
	static {
		// Reads two packed sections in turn into a 17-entry table: each chunk is preceded by one
		// character giving its length, offset skips that character before each substring, and
		// decoded chunks are stored in order.
		String[] decoded = new String[17];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		// Fixes the first chunk at 30 characters; later lengths come from the packed text.
		char chunkLength = '\u001e';
		int offset = -1;
		decoding: while (true) {
			// Chunks of the first section are decoded with key 8.
			int key = 8;
			offset++;
			String chunk = packed.substring(offset, offset + chunkLength);
			int phase = -1;
			while (true) {
				String value = decode(key, toChars(chunk));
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
						// First section exhausted: reset the state to the second section so its
						// chunks are read from the start with key 13.
						packed = "";
						packedLength = ""
								.length();
						chunkLength = '\u001e';
						offset = -1;
						break;
				}
				key = 13;
				offset++;
				chunk = packed.substring(offset, offset + chunkLength);
				phase = 0;
			}
		}
		STRINGS = decoded;
		// Both keys are fixed entries of the decoded table.
		HELP_KEY = STRINGS[16];
		CONTEXT_KEY = STRINGS[14];
	}
	
	/**
	 * The layer decides which project the page belongs to, as read through
	 * PreferencePageUtils.getProjectName.
	 */
	public LiberoCompileSimlib(int layer) {
		super(layer);
	}

	public LiberoCompileSimlib() {
	}
		
	/**
	 * Casts the editors already built by super.createContents to their concrete types, so it must
	 * run after that call; dialogSettings depends on the vendor set on the page.
	 */
	private void initFields() {
		projectName = PreferencePageUtils.getProjectName(getLayer());
		compileDirectoryField   = (EcLocationField)getFieldEditor(STRINGS[9]);
		useSimLibEditor         = (BooleanFieldEditor)getFieldEditor(STRINGS[11]);
		mapOnlyEditor           = (BooleanFieldEditor)getFieldEditor(STRINGS[1]);
		familyRequiredEditor    = (BooleanFieldEditor)getFieldEditor(STRINGS[7]);
		familyGroup             = groups.get(STRINGS[4]);
		optionsGroup            = groups.get(STRINGS[2]);
		dialogSettings          = VendorUtils.getInstance().getCompileSimLibDialogSettings(vendor);
	}	
	
	/**
	 * Adds one column to the button bar's GridLayout before creating the button; otherwise the new
	 * button would wrap onto a row of its own.
	 */
	protected void contributeButtons(Composite parent) {
		
		// Add compile button only if the page is not part of a wizard and belongs to a project.
		if (wizardMode || (PreferencePageUtils.getProjectName(getLayer()) == null))
			return;
			
	    ((GridLayout)parent.getLayout()).numColumns++;
		((GridData)parent.getLayoutData()).horizontalAlignment = GridData.FILL;
        GridData butData = new GridData();
        butData.horizontalAlignment = SWT.LEFT;
        butData.grabExcessHorizontalSpace = true;
        
        int defaultWidth = convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
        compileButton = new Button(parent, SWT.PUSH);
        compileButton.setText(STRINGS[15]);
        // The width is the larger of the standard dialog button width in pixels and the label's
        // preferred width, so a long label is not clipped.
        butData.widthHint = Math.max(defaultWidth, compileButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
        compileButton.setLayoutData(butData);
        compileButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				runCompile();
			}
			
			public void widgetDefaultSelected(SelectionEvent event) {
			}
        });
	}
	
    @Override
	protected Control createContents(Composite parent) {
        // The base page creates the field editors and groups that initFields looks up.
        Control contents = super.createContents(parent);
        IEcPreferencesFieldsFactory factory = EcPreferencesUiUtils.getPreferencesFieldsFactory();
        factory.setContextHelp(parent, STRINGS[13]);
        initFields();
        
        Composite linkComposite = new Composite((Composite)contents, SWT.NONE);
        linkComposite.setLayout(new GridLayout(3, false));
        linkComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));
        
		// The link row needs a workbench preference container to navigate, so it is only built
		// outside a wizard.
		if (!wizardMode) {
	        Label label = new Label(linkComposite, SWT.NONE);
	        label.setText(STRINGS[6]);
	        new EcPreferenceLinkArea(linkComposite, SWT.NONE,
	    			STRINGS[8],
	    			STRINGS[12],
	    			(IWorkbenchPreferenceContainer)this.getContainer(),
	    			null);

	        label = new Label(linkComposite, SWT.NONE);
	        label.setText(STRINGS[3]);
		}
		
		((GridData)familyGroup.getLayoutData()).heightHint =familyGroup.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).y; 
		((GridData)optionsGroup.getLayoutData()).heightHint = optionsGroup.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).y;
		
		
	    // Attached after initFields so every editor is non-null.
	    addChangeListeners();
	    
        // Load the history of the compilation directory field.
        loadHistory();
              
        return contents;
    }

	/**
	 * Each edit revalidates the page; only the map-only option changes which controls are enabled,
	 * so only its listener also calls updateButtonsState.
	 */
	private void addChangeListeners() {
		useSimLibEditor.setPropertyChangeListener(new IPropertyChangeListener() {						
			public void propertyChange(PropertyChangeEvent event) {
				validateInputs();
			}
		});
		
		mapOnlyEditor.setPropertyChangeListener(new IPropertyChangeListener() {				
			public void propertyChange(PropertyChangeEvent event) {
				updateButtonsState();
				validateInputs();
			}
		});
		 
		familyRequiredEditor.setPropertyChangeListener(new IPropertyChangeListener() {				
			public void propertyChange(PropertyChangeEvent event) {
				validateInputs();
			}
		});
		 
		compileDirectoryField.setPropertyChangeListener(new IPropertyChangeListener() {						
			public void propertyChange(PropertyChangeEvent event) {
				validateInputs();
			}
		});
	}

	/**
	 * Gives each non-null group a three-column grid that fills the page width, matching the
	 * three-column span of the link row.
	 */
	@Override
	protected void layoutGroups() {

		String[] sharedStrings = VivadoPreferencePage.getSharedStrings();
		Iterator<Map.Entry<String, Group>> it = groups.entrySet().iterator();
		boolean skipCheck = sharedStrings != null && it.hasNext();
		while (skipCheck || it.hasNext()) {
			skipCheck = false;
			Map.Entry<String, Group> entry = it.next();
			Group currentGroup = entry.getValue();
			if (currentGroup != null) {
				GridData gridData = new GridData();
				gridData.horizontalSpan = 3;
				gridData.grabExcessHorizontalSpace = true;
				gridData.horizontalAlignment = GridData.FILL;
				currentGroup.setLayoutData(gridData);
				GridLayout gridLayout = new GridLayout();
				gridLayout.makeColumnsEqualWidth = false;
				gridLayout.verticalSpacing = 10;
				gridLayout.horizontalSpacing = 10;
				gridLayout.numColumns = 3;
				currentGroup.setLayout(gridLayout);
			}
		}
	}
	
	/**
	 * Does nothing before initFields has set mapOnlyEditor; with map-only off the family option is
	 * enabled, and the button label follows the map-only option.
	 */
	private void updateButtonsState() {
		String[] sharedStrings = VivadoPreferencePage.getSharedStrings();
		if(mapOnlyEditor == null)
			return;
		
		if(mapOnlyEditor.getBooleanValue()) {
			familyRequiredEditor.setEnabled(false, familyGroup);
			if (sharedStrings != null)
				familyRequiredEditor.setEnabled(true, familyGroup);
		}
		else
			familyRequiredEditor.setEnabled(true, familyGroup);
		
		if(compileButton != null) {
			if(mapOnlyEditor.getBooleanValue()) {
				compileButton.setText(STRINGS[5]);
				if (sharedStrings == null)
					return;
			}
			compileButton.setText(STRINGS[0]);		
		}
	}
	
	/**
	 * Refreshes the page and the state of its buttons.
	 */
	public void update() {
		// Runs the base refresh first, then enablement based on the current editor values.
		super.update();
		updateButtonsState();
	}
	
    /**
     * Checks whether the compilation settings are valid and shows an error message otherwise.
     * @return true if contents are valid, otherwise return false
     */
    private boolean validateInputs() {
    	// Checks run in order and stop at the first failure, leaving its message shown; an
    	// exception is logged and reported as invalid without setting a message.
    	try {
	    	if (compileDirectoryField != null) {
		    	String compileDirectory = compileDirectoryField.getLocationValue();
		    	// An empty directory is rejected before path conversion.
		    	if (compileDirectory.isEmpty()) {
		    		setErrorMessage(Messages.EmptyCompilationDirectory);
		    		return false;
		    	}
		    		    	
		    	// Resolves a relative path against the project so later existence checks use an
		    	// absolute path.
		    	compileDirectory = EcCoreUtilities.hardenAndMakeAbsolutePath(compileDirectory, "", projectName); //$NON-NLS-1$
		    	boolean mapOnlyEnabled = mapOnlyEditor.getBooleanValue();
		    	// Map-only requires an existing directory that already holds the file named by
		    	// STRINGS[10]; for example, an existing directory without that file fails with
		    	// IniDoesNotExist.
		    	if (mapOnlyEnabled) {
		    		if(!VendorUtils.getInstance().isDirectoryExist(compileDirectory)) {
		    			setErrorMessage(Messages.CompilationDirectoryNotExist);
			    		return false;
		    		}
		    		compileDirectory += EcEclipseUtils.getPathSeparator() + STRINGS[10];
		    		if(!VendorUtils.getInstance().isFileExist(compileDirectory)) {
		    			setErrorMessage(Messages.IniDoesNotExist);
			    		return false;
		    		}
		    	}
		    	else {
		    		// validatePath's result is returned without this method setting a message.
		    		if (!validatePath(getInstallPath()))
		    			return false;
		    		
			    	String errMsg = VendorUtils.getInstance().validateCompilationDirectory(compileDirectory);
			    	if (errMsg != null) {
						setErrorMessage(errMsg);
						return false;
					}
			    	// A family from the vendor preferences is demanded only when
			    	// familyRequiredEditor is unchecked; null and empty both fail.
			    	if (!familyRequiredEditor.getBooleanValue()) {
			    		String family = VendorPreferences.getFamilyName(getLayer(), Vendor.Libero);
			    		if (family == null || family.isEmpty()) {
			    			setErrorMessage(Messages.LiberoFamilyNotSpecified);
			    			return false;
			    		}	
			    	}
		    	}
	    	}
	    	
	    	// Runs in every mode, including when compileDirectoryField is null.
	    	String simulatorNotAccessible = VendorUtils.getInstance().isSimulatorAccessible(projectName);
	    	if(simulatorNotAccessible != null) {
	    		setErrorMessage(simulatorNotAccessible);
	    		return false;
	    	}
    	}
    	catch(Exception e) {
    		VendorUtils.getInstance().logVendorError(e.getMessage(), e);
    		return false;
    	}
    	
		// Reached only when every check passed, so the previous error is cleared.
		setErrorMessage(null);
		return true;
    }
	
	/**
	 * Schedules the library mapping and the compilation run session.
	 * @return true if the inputs are valid and the run was scheduled, otherwise returns false
	 */
	private boolean runCompile() {
        // Nothing is scheduled when validation fails.
        if (!validateInputs())
            return false;        	
    	
        // On the standalone page the current values are applied first so the run sees them; in a
        // wizard performOk applies them after this returns.
        if (compileButton != null)
        	performApply();
        
        // Both values are read now, before the asynchronous runner executes.
        mapLibraries = useSimLibEditor.getBooleanValue();
        final boolean mapOnly = mapOnlyEditor.getBooleanValue();
	    // Posted to the display thread instead of run inline, so the caller returns first; the
	    // page is passed both as the page and as the session listener.
	    Display.getDefault().asyncExec(new LiberoCompileSimlibRunner(this, mapOnly, this));	
	    return true;
	}
	
	@Override	
	protected void performDefaults() {
		// Refreshes enablement and the button label for the restored map-only value.
		super.performDefaults();
		updateButtonsState();
	}
	
	@Override
	public boolean performOk() {
		
		// Saves the directory history before reloading it so the entry just used appears in the
		// list.
		if (dialogSettings != null && compileDirectoryField != null){			
			compileDirectoryField.saveHistory(dialogSettings, false);	
		}
		loadHistory();

		// A wizard has no compile button, so finishing the page starts the run, and a validation
		// failure stops the page from completing.
		if ((compileButton == null) && wizardMode) {
			if (!runCompile())
				return false;
		}

    	return super.performOk();
	}
	
	private void loadHistory() {
		if (dialogSettings != null && compileDirectoryField != null)
			compileDirectoryField.loadHistory(dialogSettings);
	}

	/**
	 * Always answers false to the session's pre-processing hook.
	 */
	@Override
	public boolean preProcessingActions() {
		return false;
	}

	/**
	 * Maps external libraries on the display thread using the mapLibraries value captured by
	 * runCompile.
	 */
	@Override
	public void postProcessingActions() {
		Display.getDefault().asyncExec(new Runnable() {	
			public void run() {
				VendorUtils.getInstance().mapExternalLibraries(projectName, mapLibraries, Vendor.Libero);
			}
		});
	}

	@Override
	public void postProcessingActionsAbnormal() {
	}

	/**
	 * A single-character chunk gets an extra XOR with 0x26 before the common decode; longer chunks
	 * pass through unchanged.
	 */
	private static char[] toChars(String chunk) {
		char[] chars = chunk.toCharArray();
		if (chars.length < 2)
			chars[0] ^= 0x26;
		return chars;
	}

	/**
	 * XORs each character with the key combined with one of seven masks picked by index modulo 7,
	 * so the pattern repeats every seven characters; with key 8, index 0 and index 7 both use 8^63
	 * = 55. Results are interned.
	 */
	private static String decode(int key, char[] chars) {
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 7) {
				case 0:
					mask = 63;
					break;
				case 1:
					mask = 124;
					break;
				case 2:
					mask = 94;
					break;
				case 3:
					mask = 24;
					break;
				case 4:
					mask = 62;
					break;
				case 5:
					mask = 78;
					break;
				default:
					mask = 38;
					break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}
}
