package com.raltetor.svassist.prefs.ui;

import com.raltetor.prefs.core.EcPreferencesHelper;
import com.raltetor.prefs.ui.EcPreferencesUiUtils;
import com.raltetor.prefs.ui.EcUpdateableComboFiledEditor;
import com.raltetor.prefs.ui.IEcPreferencesFieldsFactory;
import com.raltetor.svassist.common.util.EcEclipseUtils;
import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.core.dll.EcUtilsNative;
import com.raltetor.svassist.core.project.EcProjectManager;
import com.raltetor.svassist.core.utils.EcCoreUtilities;
import com.raltetor.svassist.core.utils.TclCommand;
import com.raltetor.svassist.vendor.Vendor;
import com.raltetor.svassist.vendor.VendorListener;
import com.raltetor.svassist.vendor.VendorPreferences;
import com.raltetor.svassist.vendor.VendorRunSession;
import com.raltetor.svassist.vendor.VendorUtils;
import com.raltetor.svassist.vendor.vivado.VivadoRunSession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;

public class VivadoProjectSetupPreferencePage extends VivadoPreferencePage implements VendorListener {

	Button browseFolderButton = null;
	Button browseFileButton = null;
	Button runSetupButton = null;
	
	Group deviceGroup = null;
	Group libraryGroup = null;
	Group projectGroup = null;

	EcUpdateableComboFiledEditor familyCombo = null;
	EcUpdateableComboFiledEditor deviceCombo = null;
	EcUpdateableComboFiledEditor packageCombo = null;
	EcUpdateableComboFiledEditor dieCombo = null;
	EcUpdateableComboFiledEditor customScriptCombo = null;
	StringFieldEditor scriptNameField = null;
	
	String selectedFamily;
	String selectedDevice = emptyValue;
	String selectedPackage = emptyValue;
	String selectedDie =  "";

	int firstMatchIndex = 0;
	// one past the selected family's last part, as the select methods take it (the range is empty for a family typed but not listed)
	int lastMatchIndex = 0;

	List<Integer> candidateIndices = new ArrayList<Integer>();
	List<Integer> matchingIndices = new ArrayList<Integer>();
	String xilinxCachePath="";
	String initialValue;
	
	String familyQuery;
	String deviceQuery;
	String packageQuery;
	String dieQuery;

	List<String> families = null;
	List<String> devices = null;
	List<String> packages = null;
	List<String> dies = null;

	public static volatile boolean unlock = false;
	
	boolean pathInvalid = false;

	private boolean updatingPath = false;
	
	private boolean needsRefresh = false;
	private boolean refreshPending = false;
	
	private static boolean customSetupEnabled = false;

	private static final String fieldKey;
	
	private static final String projectGroupKey;
	
	private static final String deviceGroupKey;
	
	private static final String emptyValue;

	private static final String labelKey;
	
	IDialogSettings dialogSettings;

	private static final String[] strings;

	// Decodes the string table from two packed blocks.
	static {
		String[] decoded = new String[44];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char partLength = '\r';
		int position = -1;
		table: while (true) {
			int key = 56;
			position++;
			String part = packed.substring(position, position + partLength);
			int phase = -1;
			while (true) {
				String value = decodeString(key, toXorChars(part));
				switch (phase) {
				case 0:
					decoded[count++] = value;
					if ((position += partLength) < packedLength) {
						partLength = packed.charAt(position);
						break;
					}
					break table;
				default:
					decoded[count++] = value;
					if ((position += partLength) < packedLength) {
						partLength = packed.charAt(position);
						continue table;
					}
					packed = "";
					packedLength = "".length();
					partLength = '\f';
					position = -1;
					break;
				}
				key = 126;
				position++;
				part = packed.substring(position, position + partLength);
				phase = 0;
			}
		}
		strings = decoded;
		fieldKey = strings[2];
		deviceGroupKey = strings[25];
		projectGroupKey = strings[31];
		labelKey = strings[37];
		emptyValue = strings[17];
	}

	/**
	 * Create a project set up preference page.
	 * 
	 * @param layer int
	 */
	public VivadoProjectSetupPreferencePage(int layer) {
		super(layer);
		this.selectedFamily = strings[17];
		this.initialValue = strings[0];
		this.familyQuery = strings[28];
		this.deviceQuery = strings[16];
		this.packageQuery = strings[42];
		this.dieQuery = strings[9];
	}

	/**
	 * Create a project set up preference page.
	 */
	public VivadoProjectSetupPreferencePage() {
		this.selectedFamily = strings[22];
		this.initialValue = strings[15];
		this.familyQuery = strings[12];
		this.deviceQuery = strings[3];
		this.packageQuery = strings[26];
		this.dieQuery = strings[41];
	}
	
	private static boolean fromFpgaSetup;
	
	public static void doExecuteFpgaTechSetup(String projectName) {
		ICProject cProject = EcProjectManager.getCProject(projectName);
		if (cProject == null) {
			return;
		}
		fromFpgaSetup = true;
		VivadoProjectSetupPreferencePage page = new VivadoProjectSetupPreferencePage();
		page.projectName = projectName;
		page.runTechnologySetup();
	}

    private void initFields() {
        this.projectName = PreferencePageUtils.getProjectName(getLayer());
        this.deviceGroup = this.groups.get(deviceGroupKey);
        this.libraryGroup = this.groups.get(strings[14]);
        this.projectGroup = this.groups.get(projectGroupKey);
        this.familyCombo = (EcUpdateableComboFiledEditor)getFieldEditor(strings[11]);
        this.deviceCombo = (EcUpdateableComboFiledEditor)getFieldEditor(strings[18]);
        this.packageCombo = (EcUpdateableComboFiledEditor)getFieldEditor(strings[39]);
        this.dieCombo = (EcUpdateableComboFiledEditor)getFieldEditor(strings[29]);
        this.customScriptCombo = (EcUpdateableComboFiledEditor)getFieldEditor(strings[5]);
        this.scriptNameField = (StringFieldEditor)getFieldEditor(strings[21]);
		this.xilinxCachePath = EcPreferencesHelper.getInstance().getXilinxCachePath();
		this.needsRefresh = true;
		this.dialogSettings = VendorUtils.getInstance().getCreateUpdateCustomScriptDialogSettings(this.vendor);
	}

	@Override
    protected Control createContents(Composite parent) {
        Control contents = super.createContents(parent);
        IEcPreferencesFieldsFactory fieldsFactory = EcPreferencesUiUtils.getPreferencesFieldsFactory();
        fieldsFactory.setContextHelp(parent, strings[36]);
        String[] sharedStrings = VivadoPreferencePage.getSharedStrings();
        initFields();
        int comboFieldWidth = 129;
        int comboLabelWidth = 100;
        int libraryLabelWidth = 115;
        int libraryComboFieldWidth = 130;
        if (!Platform.getOS().equals(strings[35])) {
            comboLabelWidth = 82;
            libraryComboFieldWidth = 90;
        }

        int labelWidth = this.scriptNameField.getLabelControl(this.projectGroup).computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x + 10;
        GridData layoutData = getLabelLayout(this.scriptNameField, this.projectGroup);
        layoutData.horizontalSpan = 1;
        layoutData.grabExcessHorizontalSpace = false;
        layoutData.widthHint = labelWidth;

        layoutData = getTextLayout(this.scriptNameField, this.projectGroup);
        layoutData.horizontalSpan = 2;
        layoutData.horizontalAlignment = SWT.BEGINNING;
        layoutData.grabExcessHorizontalSpace = false;
        layoutData.widthHint = libraryLabelWidth;

        layoutData = getLabelLayout(this.customScriptCombo, this.projectGroup);
        layoutData.horizontalSpan = 1;
        layoutData.grabExcessHorizontalSpace = false;
        layoutData.widthHint = labelWidth;

        layoutData = getComboLayout(this.customScriptCombo, this.projectGroup);
        layoutData.horizontalSpan = 2;
        layoutData.horizontalAlignment = SWT.FILL;
        layoutData.grabExcessHorizontalSpace = true;

        this.browseFolderButton = new Button(this.projectGroup, SWT.PUSH);
        this.browseFolderButton.setText(strings[40]);
        this.browseFileButton = new Button(this.projectGroup, SWT.PUSH);
        this.browseFileButton.setText(strings[27]);
        GridData buttonData = new GridData();
        buttonData.horizontalAlignment = SWT.RIGHT;
        buttonData.horizontalSpan = 2;
        buttonData.grabExcessHorizontalSpace = true;
        this.browseFolderButton.setLayoutData(buttonData);
        GridData fileDataLayout = new GridData();
        fileDataLayout.horizontalAlignment = SWT.RIGHT;
        fileDataLayout.horizontalSpan = 1;
        this.browseFileButton.setLayoutData(fileDataLayout);
        GridData projectGroupGridData = (GridData)this.projectGroup.getLayoutData();
        projectGroupGridData.heightHint = this.projectGroup.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).y;
        labelWidth = this.dieCombo.getLabelControl(this.deviceGroup).computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x + 10;
        EcUpdateableComboFiledEditor[] deviceEditors = new EcUpdateableComboFiledEditor[] {this.familyCombo, this.deviceCombo, this.packageCombo, this.dieCombo };
        for (EcUpdateableComboFiledEditor comboEditor : deviceEditors) {
            layoutData = getLabelLayout(comboEditor, this.deviceGroup);
            layoutData.horizontalSpan = 1;
            layoutData.grabExcessHorizontalSpace = false;
            if ((comboEditor == this.familyCombo) || (comboEditor == this.dieCombo)) {
                layoutData.horizontalAlignment = SWT.LEFT;
                if (sharedStrings != null) {
                    layoutData.grabExcessHorizontalSpace = true;
                    layoutData.horizontalAlignment = SWT.RIGHT;
                }
            } else {
                layoutData.grabExcessHorizontalSpace = true;
                layoutData.horizontalAlignment = SWT.RIGHT;
            }
            layoutData.widthHint = labelWidth;
            layoutData = getComboLayout(comboEditor, this.deviceGroup);
            layoutData.widthHint = comboFieldWidth;
            layoutData.grabExcessHorizontalSpace = false;
            if ((comboEditor == this.familyCombo) || (comboEditor == this.dieCombo)) {
                layoutData.horizontalAlignment = SWT.LEFT;
                if (sharedStrings != null) {
                    layoutData.horizontalAlignment = SWT.RIGHT;
                }
            } else {
                layoutData.horizontalAlignment = SWT.RIGHT;
            }
        }
        this.runSetupButton = new Button(this.deviceGroup, SWT.PUSH);
        this.runSetupButton.setText(strings[1]);
        buttonData = new GridData();
        buttonData.horizontalAlignment = SWT.RIGHT;
        buttonData.horizontalSpan = 4;
        buttonData.grabExcessHorizontalSpace = false;
        buttonData.widthHint = 80;
        this.runSetupButton.setLayoutData(buttonData);
        GridData deviceGridData = (GridData)this.deviceGroup.getLayoutData();
        deviceGridData.heightHint = this.deviceGroup.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).y;
        EcUpdateableComboFiledEditor libraryCombo = (EcUpdateableComboFiledEditor)getFieldEditor(strings[43]);
        labelWidth = libraryCombo.getLabelControl(this.libraryGroup).computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x + 10;
        layoutData = getComboLayout(libraryCombo, this.libraryGroup);
        layoutData.horizontalSpan = 2;
        layoutData.grabExcessHorizontalSpace = false;
        layoutData.horizontalAlignment = SWT.BEGINNING;
        layoutData.widthHint = libraryLabelWidth;
        layoutData = getLabelLayout(libraryCombo, this.libraryGroup);
        layoutData.horizontalSpan = 1;
        layoutData.grabExcessHorizontalSpace = false;
        layoutData.widthHint = labelWidth;
        GridData libraryGridData = (GridData)this.libraryGroup.getLayoutData();
        libraryGridData.heightHint = this.libraryGroup.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).y;
        customSetupEnabled = addExpandableSection((Composite) contents,
            strings[6],
            strings[38],
            strings[4],
            true);
        loadHistory();
        registerListeners();
        checkScriptPath(this.locationField.getLocationValue(), this.enableEditor.getBooleanValue());
        updateMessage();
        if (FPGASetupPreferencePage.getKey() != null) {
            VivadoPreferencePage.setSharedStrings(new String[4]);
        }
        return contents;
    }

	private void registerListeners() {
        this.familyCombo.setPropertyChangeListener(new IPropertyChangeListener() {
            private static final String[] strings;

            static {
                String[] decoded = new String[3];
                int count = 0;
                String packed = "";
                int packedLength = "".length();
                char partLength = '\u000f';
                int position = -1;
                while (true) {
                    position++;
                    decoded[count++] = decodeString(12, toXorChars(packed.substring(position, position + partLength)));
                    if ((position += partLength) >= packedLength) {
                        break;
                    }
                    partLength = packed.charAt(position);
                }
                strings = decoded;
            }

            public void propertyChange(PropertyChangeEvent event) {
                String[] sharedStrings =
                		VivadoPreferencePage.getSharedStrings();
                VivadoProjectSetupPreferencePage.this.selectedFamily =
                		(String)event.getNewValue();
                if (VivadoProjectSetupPreferencePage.this.selectedFamily.equals(strings[2])) {
                    VivadoProjectSetupPreferencePage.this.resetSelections();
                    if (sharedStrings == null) {
                        return;
                    }
                }
                VivadoProjectSetupPreferencePage.this.firstMatchIndex =
                		Math.max(VivadoProjectSetupPreferencePage.this.families.indexOf(VivadoProjectSetupPreferencePage.this.selectedFamily), 0);
                VivadoProjectSetupPreferencePage.this.lastMatchIndex =
                		VivadoProjectSetupPreferencePage.this.families.lastIndexOf(VivadoProjectSetupPreferencePage.this.selectedFamily) + 1;
                VivadoProjectSetupPreferencePage.this.matchingIndices.clear();
                for (int i = 0;
                		(sharedStrings != null && i == 0) || (i < VivadoProjectSetupPreferencePage.this.families.size());
                		i++) {
                    if (VivadoProjectSetupPreferencePage.this.families.get(i).equals(VivadoProjectSetupPreferencePage.this.selectedFamily)) {
                        VivadoProjectSetupPreferencePage.this.matchingIndices.add(Integer.valueOf(i));
                    }
                }
                VivadoProjectSetupPreferencePage.this.selectedPackage = strings[1];
                VivadoProjectSetupPreferencePage.this.selectedDevice = strings[0];
                VivadoProjectSetupPreferencePage.this.populateCombo(VivadoProjectSetupPreferencePage.this.deviceCombo, VivadoProjectSetupPreferencePage.this.devices, VivadoProjectSetupPreferencePage.this.matchingIndices, strings[0], 0, true);
                VivadoProjectSetupPreferencePage.this.populateCombo(VivadoProjectSetupPreferencePage.this.packageCombo, VivadoProjectSetupPreferencePage.this.packages, VivadoProjectSetupPreferencePage.this.matchingIndices, strings[0], 0, true);
                VivadoProjectSetupPreferencePage.this.updateDieSelection(false);
            }

            private static char[] toXorChars(String s) {
                char[] chars = s.toCharArray();
                if (chars.length < 2) {
                    chars[0] ^= 0x40;
                }
                return chars;
            }

            private static String decodeString(int key, char[] chars) {
                for (int i = 0; i < chars.length; i++) {
                    int mask = key;
                    switch (i % 7) {
                    case 0: mask ^= 54; break;
                    case 1: mask ^= 4; break;
                    case 2: mask ^= 70; break;
                    case 3: mask ^= 66; break;
                    case 4: mask ^= 115; break;
                    case 5: mask ^= 11; break;
                    default: mask ^= 64; break;
                    }
                    chars[i] ^= mask;
                }
                return new String(chars).intern();
            }
        });
        this.deviceCombo.setPropertyChangeListener(new IPropertyChangeListener() {
            private static final String[] strings;

            static {
                String[] decoded = new String[4];
                int count = 0;
                String packed = "";
                int packedLength = "".length();
                char partLength = '\u0003';
                int position = -1;
                table: while (true) {
                    int key = 2;
                    position++;
                    String part = packed.substring(position, position + partLength);
                    int phase = -1;
                    while (true) {
                        String value = decodeString(key, toXorChars(part));
                        switch (phase) {
                        case 0:
                            decoded[count++] = value;
                            if ((position += partLength) < packedLength) {
                                partLength = packed.charAt(position);
                                break;
                            }
                            break table;
                        default:
                            decoded[count++] = value;
                            if ((position += partLength) < packedLength) {
                                partLength = packed.charAt(position);
                                continue table;
                            }
                            packed = "";
                            packedLength = "".length();
                            partLength = '\u000f';
                            position = -1;
                            break;
                        }
                        key = 71;
                        position++;
                        part = packed.substring(position, position + partLength);
                        phase = 0;
                    }
                }
                strings = decoded;
            }

            public void propertyChange(PropertyChangeEvent event) {
                String[] sharedStrings =
                		VivadoPreferencePage.getSharedStrings();
                VivadoProjectSetupPreferencePage.this.selectedDevice =
                		(String)event.getNewValue();
                if (VivadoProjectSetupPreferencePage.this.selectedDevice.equals(strings[0])) {
                    if (VivadoProjectSetupPreferencePage.this.selectedPackage.equals(strings[1])) {
                        VivadoProjectSetupPreferencePage.this.resetSelections();
                        if (sharedStrings == null) {
                            return;
                        }
                    }
                    VivadoProjectSetupPreferencePage.this.selectByPackage(VivadoProjectSetupPreferencePage.this.packages, 0, VivadoProjectSetupPreferencePage.this.packages.size());
                    if (sharedStrings == null) {
                        return;
                    }
                }
                if (VivadoProjectSetupPreferencePage.this.selectedDevice.equals(strings[3])) {
                    if (VivadoProjectSetupPreferencePage.this.selectedPackage.equals(strings[2])) {
                        VivadoProjectSetupPreferencePage.this.selectIndexRange(VivadoProjectSetupPreferencePage.this.firstMatchIndex, VivadoProjectSetupPreferencePage.this.lastMatchIndex);
                        if (sharedStrings == null) {
                            return;
                        }
                    }
                    VivadoProjectSetupPreferencePage.this.selectByPackage(VivadoProjectSetupPreferencePage.this.packages, VivadoProjectSetupPreferencePage.this.firstMatchIndex, VivadoProjectSetupPreferencePage.this.lastMatchIndex);
                    if (sharedStrings == null) {
                        return;
                    }
                }
                if (VivadoProjectSetupPreferencePage.this.selectedPackage.equals(strings[1])) {
                    VivadoProjectSetupPreferencePage.this.selectByDevice(VivadoProjectSetupPreferencePage.this.devices, 0,
                    		VivadoProjectSetupPreferencePage.this.packages.size());
                    if (sharedStrings == null) {
                        return;
                    }
                }
                if (VivadoProjectSetupPreferencePage.this.selectedFamily.equals(strings[1])) {
                    VivadoProjectSetupPreferencePage.this.selectMatchingDevices(0, VivadoProjectSetupPreferencePage.this.devices.size());
                    if (sharedStrings == null) {
                        return;
                    }
                }
                if (VivadoProjectSetupPreferencePage.this.selectedPackage.equals(strings[2])) {
                    VivadoProjectSetupPreferencePage.this.selectByDevice(VivadoProjectSetupPreferencePage.this.devices,
                    		VivadoProjectSetupPreferencePage.this.firstMatchIndex, VivadoProjectSetupPreferencePage.this.lastMatchIndex);
                    if (sharedStrings == null) {
                        return;
                    }
                }
                VivadoProjectSetupPreferencePage.this.selectMatchingDevices(VivadoProjectSetupPreferencePage.this.firstMatchIndex,
                		VivadoProjectSetupPreferencePage.this.lastMatchIndex);
            }

            private static char[] toXorChars(String s) {
                char[] chars = s.toCharArray();
                if (chars.length < 2) {
                    chars[0] ^= 0x74;
                }
                return chars;
            }

            private static String decodeString(int key, char[] chars) {
                for (int i = 0; i < chars.length; i++) {
                    int mask = key;
                    switch (i % 7) {
                    case 0: mask ^= 17; break;
                    case 1: mask ^= 104; break;
                    case 2: mask ^= 19; break;
                    case 3: mask ^= 108; break;
                    case 4: mask ^= 1; break;
                    case 5: mask ^= 82; break;
                    default: mask ^= 116; break;
                    }
                    chars[i] ^= mask;
                }
                return new String(chars).intern();
            }
        });
        this.packageCombo.setPropertyChangeListener(new IPropertyChangeListener() {
            private static final String[] strings;

            static {
                String[] decoded = new String[4];
                int count = 0;
                String packed = "";
                int packedLength = "".length();
                char partLength = '\u000f';
                int position = -1;
                table: while (true) {
                    int key = 19;
                    position++;
                    String part = packed.substring(position, position + partLength);
                    int phase = -1;
                    while (true) {
                        String value = decodeString(key, toXorChars(part));
                        switch (phase) {
                        case 0:
                            decoded[count++] = value;
                            if ((position += partLength) < packedLength) {
                                partLength = packed.charAt(position);
                                break;
                            }
                            break table;
                        default:
                            decoded[count++] = value;
                            if ((position += partLength) < packedLength) {
                                partLength = packed.charAt(position);
                                continue table;
                            }
                            packed = "";
                            packedLength = "".length();
                            partLength = '\u000f';
                            position = -1;
                            break;
                        }
                        key = 47;
                        position++;
                        part = packed.substring(position, position + partLength);
                        phase = 0;
                    }
                }
                strings = decoded;
            }

            public void propertyChange(PropertyChangeEvent event) {
                String[] sharedStrings =
                		VivadoPreferencePage.getSharedStrings();
                VivadoProjectSetupPreferencePage.this.selectedPackage = (String)event.getNewValue();
                if (VivadoProjectSetupPreferencePage.this.selectedPackage.equals(strings[1])) {
                    if (VivadoProjectSetupPreferencePage.this.selectedDevice.equals(strings[3])) {
                        VivadoProjectSetupPreferencePage.this.resetSelections();
                        if (sharedStrings == null) {
                            return;
                        }
                    }
                    VivadoProjectSetupPreferencePage.this.selectByDevice(VivadoProjectSetupPreferencePage.this.devices, 0,
                    		VivadoProjectSetupPreferencePage.this.packages.size());
                    if (sharedStrings == null) {
                        return;
                    }
                }
                if (VivadoProjectSetupPreferencePage.this.selectedPackage.equals(strings[2])) {
                    if (VivadoProjectSetupPreferencePage.this.selectedDevice.equals(strings[0])) {
                        VivadoProjectSetupPreferencePage.this.selectIndexRange(VivadoProjectSetupPreferencePage.this.firstMatchIndex, VivadoProjectSetupPreferencePage.this.lastMatchIndex);
                        if (sharedStrings == null) {
                            return;
                        }
                    }
                    VivadoProjectSetupPreferencePage.this.selectByDevice(VivadoProjectSetupPreferencePage.this.devices, VivadoProjectSetupPreferencePage.this.firstMatchIndex, VivadoProjectSetupPreferencePage.this.lastMatchIndex);
                    if (sharedStrings == null) {
                        return;
                    }
                }
                if (VivadoProjectSetupPreferencePage.this.selectedDevice.equals(strings[3])) {
                    VivadoProjectSetupPreferencePage.this.selectByPackage(VivadoProjectSetupPreferencePage.this.packages, 0,
                    		VivadoProjectSetupPreferencePage.this.devices.size());
                    if (sharedStrings == null) {
                        return;
                    }
                }
                if (VivadoProjectSetupPreferencePage.this.selectedFamily.equals(strings[3])) {
                    VivadoProjectSetupPreferencePage.this.selectMatchingDevices(0, VivadoProjectSetupPreferencePage.this.devices.size());
                    if (sharedStrings == null) {
                        return;
                    }
                }
                if (VivadoProjectSetupPreferencePage.this.selectedDevice.equals(strings[0])) {
                    VivadoProjectSetupPreferencePage.this.selectByPackage(VivadoProjectSetupPreferencePage.this.packages, VivadoProjectSetupPreferencePage.this.firstMatchIndex, VivadoProjectSetupPreferencePage.this.lastMatchIndex);
                    if (sharedStrings == null) {
                        return;
                    }
                }
                VivadoProjectSetupPreferencePage.this.selectMatchingDevices(VivadoProjectSetupPreferencePage.this.firstMatchIndex,
                		VivadoProjectSetupPreferencePage.this.lastMatchIndex);
            }

            private static char[] toXorChars(String s) {
                char[] chars = s.toCharArray();
                if (chars.length < 2) {
                    chars[0] ^= 0x3c;
                }
                return chars;
            }

            private static String decodeString(int key, char[] chars) {
                for (int i = 0; i < chars.length; i++) {
                    int mask = key;
                    switch (i % 7) {
                    case 0: mask ^= 33; break;
                    case 1: mask ^= 98; break;
                    case 2: mask ^= 63; break;
                    case 3: mask ^= 75; break;
                    case 4: mask ^= 109; break;
                    case 5: mask ^= 54; break;
                    default: mask ^= 60; break;
                    }
                    chars[i] ^= mask;
                }
                return new String(chars).intern();
            }
        });
        this.runSetupButton.addSelectionListener(new SelectionListener() {
            private static final String[] strings;

            static {
                String[] decoded = new String[8];
                int count = 0;
                String packed = "";
                int packedLength = "".length();
                char partLength = '\u0002';
                int position = -1;
                table: while (true) {
                    int key = 22;
                    position++;
                    String part = packed.substring(position, position + partLength);
                    int phase = -1;
                    while (true) {
                        String value = decodeString(key, toXorChars(part));
                        switch (phase) {
                        case 0:
                            decoded[count++] = value;
                            if ((position += partLength) < packedLength) {
                                partLength = packed.charAt(position);
                                break;
                            }
                            break table;
                        default:
                            decoded[count++] = value;
                            if ((position += partLength) < packedLength) {
                                partLength = packed.charAt(position);
                                continue table;
                            }
                            packed = "";
                            packedLength = "".length();
                            partLength = '\u001a';
                            position = -1;
                            break;
                        }
                        key = 99;
                        position++;
                        part = packed.substring(position, position + partLength);
                        phase = 0;
                    }
                }
                strings = decoded;
            }

            public void widgetSelected(SelectionEvent e) {
                String[] sharedStrings =
                		VivadoPreferencePage.getSharedStrings();
                VivadoProjectSetupPreferencePage.unlock = false;
                if (PreferencePageUtils.getProjectName(VivadoProjectSetupPreferencePage.this.getLayer()) == null) {
                    MessageDialog dialog = new MessageDialog(
                    		VivadoProjectSetupPreferencePage.this.getShell(),
                    		strings[1],
                    		null,
                    		strings[3] + VivadoProjectSetupPreferencePage.this.getLayer() + strings[6],
                        MessageDialog.ERROR, new String[] {strings[0] }, 0);

                    dialog.open();
                    if (sharedStrings == null) {
                        return;
                    }
                }
                MessageDialog dialog = new MessageDialog(
                		VivadoProjectSetupPreferencePage.this.getShell(),
                		strings[7],
                		null,
                		strings[5],
                		MessageDialog.QUESTION_WITH_CANCEL,
                		new String[] { strings[4], strings[2] }, 1);
                if (dialog.open() == 0) {
                    VivadoProjectSetupPreferencePage.this.runTechnologySetup();
                }
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }

            private static char[] toXorChars(String s) {
                char[] chars = s.toCharArray();
                if (chars.length < 2) {
                    chars[0] ^= 0x12;
                }
                return chars;
            }

            private static String decodeString(int key, char[] chars) {
                for (int i = 0; i < chars.length; i++) {
                    int mask = key;
                    switch (i % 7) {
                    case 0: mask ^= 12; break;
                    case 1: mask ^= 19; break;
                    case 2: mask ^= 69; break;
                    case 3: mask ^= 51; break;
                    case 4: mask ^= 87; break;
                    case 5: mask ^= 47; break;
                    default: mask ^= 18; break;
                    }
                    chars[i] ^= mask;
                }
                return new String(chars).intern();
            }
        });
        this.customScriptCombo.setPropertyChangeListener(new IPropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                VivadoProjectSetupPreferencePage.this.updateScriptPathFromName((String)event.getNewValue());
            }
        });
        this.scriptNameField.setPropertyChangeListener(new IPropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                VivadoProjectSetupPreferencePage.this.updateScriptName((String)event.getNewValue());
            }

        });
        this.browseFileButton.addSelectionListener(new SelectionAdapter() {
            private static final String[] strings;

            static {
                String[] decoded = new String[2];
                int count = 0;
                String packed = "";
                int packedLength = "".length();
                char partLength = '$';
                int position = -1;
                while (true) {
                    position++;
                    decoded[count++] = decodeString(110, toXorChars(packed.substring(position, position + partLength)));
                    if ((position += partLength) >= packedLength) {
                        break;
                    }
                    partLength = packed.charAt(position);
                }
                strings = decoded;
            }

            public void widgetSelected(SelectionEvent e) {
                String absolutePath =
                		EcUtilsNative.getInstance().hardenAndMakeAbsolutePath(
                				VivadoProjectSetupPreferencePage.this.customScriptCombo.getSelectedItem(),
                		"", VivadoProjectSetupPreferencePage.this.projectName);

                VendorUtils vendorUtils = VendorUtils.getInstance();
                String customScriptFileName =
                vendorUtils.browseForFile(
                		strings[0],
                absolutePath,
                strings[1]);
                if (customScriptFileName != null) {
                    VivadoProjectSetupPreferencePage.this.customScriptCombo.addNewDataToCombo(
                    		new String[] {VendorUtils.getInstance().softenPath(
                    				customScriptFileName,
                    				VivadoProjectSetupPreferencePage.this.customScriptCombo.getSelectedItem(),
                    				VivadoProjectSetupPreferencePage.this.projectName) }, 0);
                    VivadoProjectSetupPreferencePage.this.updateScriptPathFromName(customScriptFileName);
                }
            }

            private static char[] toXorChars(String s) {
                char[] chars = s.toCharArray();
                if (chars.length < 2) {
                    chars[0] ^= 0x1b;
                }
                return chars;
            }

            private static String decodeString(int key, char[] chars) {
                for (int i = 0; i < chars.length; i++) {
                    int mask = key;
                    switch (i % 7) {
                    case 0: mask ^= 113; break;
                    case 1: mask ^= 88; break;
                    case 2: mask ^= 92; break;
                    case 3: mask ^= 33; break;
                    case 4: mask ^= 20; break;
                    case 5: mask ^= 19; break;
                    default: mask ^= 27; break;
                    }
                    chars[i] ^= mask;
                }
                return new String(chars).intern();
            }
        });
        this.browseFolderButton.addSelectionListener(new SelectionAdapter() {
            private static final String[] strings;

            static {
                String[] decoded = new String[4];
                int count = 0;
                String packed = "";
                int packedLength = "".length();
                char partLength = '\u0006';
                int position = -1;
                table: while (true) {
                    int key = 14;
                    position++;
                    String part = packed.substring(position, position + partLength);
                    int phase = -1;
                    while (true) {
                        String value = decodeString(key, toXorChars(part));
                        switch (phase) {
                        case 0:
                            decoded[count++] = value;
                            if ((position += partLength) < packedLength) {
                                partLength = packed.charAt(position);
                                break;
                            }
                            break table;
                        default:
                            decoded[count++] = value;
                            if ((position += partLength) < packedLength) {
                                partLength = packed.charAt(position);
                                continue table;
                            }
                            packed = "";
                            packedLength = "".length();
                            partLength = '\u0018';
                            position = -1;
                            break;
                        }
                        key = 52;
                        position++;
                        part = packed.substring(position, position + partLength);
                        phase = 0;
                    }
                }
                strings = decoded;
            }

            public void widgetSelected(SelectionEvent e) {
                String absolutePath =
                		EcUtilsNative.getInstance().hardenAndMakeAbsolutePath(
                				VivadoProjectSetupPreferencePage.this.customScriptCombo.getSelectedItem(),
                		"", VivadoProjectSetupPreferencePage.this.projectName);

                VendorUtils vendorUtils = VendorUtils.getInstance();
                
                String folderName =
                vendorUtils.browseForFolder(
                		strings[2],
                		strings[1],
                		absolutePath);
                if (folderName != null) {
                    String scriptName = VivadoProjectSetupPreferencePage.this.scriptNameField.getStringValue();
                    if (scriptName == null) {
                        scriptName = strings[0];
                    }
                    String customScriptFileName =
                    		folderName + EcEclipseUtils.getPathSeparator() + scriptName + strings[3];
                    VivadoProjectSetupPreferencePage.this.customScriptCombo.addNewDataToCombo(
                    		new String[] {VendorUtils.getInstance().softenPath(
                    				customScriptFileName,
                    				VivadoProjectSetupPreferencePage.this.customScriptCombo.getSelectedItem(),
                    				VivadoProjectSetupPreferencePage.this.projectName) }, 0);
                    VivadoProjectSetupPreferencePage.this.updateScriptPathFromName(customScriptFileName);
                }
            }

            private static char[] toXorChars(String s) {
                char[] chars = s.toCharArray();
                if (chars.length < 2) {
                    chars[0] ^= 9;
                }
                return chars;
            }

            private static String decodeString(int key, char[] chars) {
                for (int i = 0; i < chars.length; i++) {
                    int mask = key;
                    switch (i % 7) {
                    case 0: mask ^= 101; break;
                    case 1: mask ^= 35; break;
                    case 2: mask ^= 113; break;
                    case 3: mask ^= 24; break;
                    case 4: mask ^= 44; break;
                    case 5: mask ^= 52; break;
                    default: mask ^= 9; break;
                    }
                    chars[i] ^= mask;
                }
                return new String(chars).intern();
            }
        });
        this.locationField.setPropertyChangeListener(new IPropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                String path = (String)event.getNewValue();
                VivadoProjectSetupPreferencePage.this.checkScriptPath(path, false);
                VivadoProjectSetupPreferencePage.this.updateMessage();
            }

        });
	}

    private void checkScriptPath(String path, boolean pathIsInherited) {
        String[] sharedStrings =
        		VivadoPreferencePage.getSharedStrings();
        if (pathIsInherited == true) {
            this.pathInvalid = false;
            return;
        }

        String absolutePath = EcUtilsNative.getInstance().hardenAndMakeAbsolutePath(path, "", this.projectName);

        VendorUtils vendorUtils = VendorUtils.getInstance();
        absolutePath =
        vendorUtils.normalizePath(absolutePath);
        boolean fileExists =
        EcEclipseUtils.isFileExist(absolutePath);
        if (!fileExists) {
            this.pathInvalid = true;
            if (sharedStrings == null) {
                return;
            }
        }
        this.pathInvalid = false;
    }

    private void updateScriptName(String scriptName) {
        if (this.updatingPath == true) {
        	return;
        }
        String customScriptFileName = this.customScriptCombo.getSelectedItem();

        this.updatingPath = true;
        try {
            Path customScriptFilePath = Paths.get(customScriptFileName);
            String scriptFolder = customScriptFilePath.getParent().toString();
            String newScriptFileName = scriptFolder + EcEclipseUtils.getPathSeparator() + scriptName + strings[30];

            newScriptFileName = VendorUtils.getInstance().normalizePath(newScriptFileName);
            this.customScriptCombo.addNewDataToCombo(new String[] {newScriptFileName }, 0);
        } catch (Exception e) {
            this.customScriptCombo.addNewDataToCombo(new String[] {customScriptFileName }, 0);
        }
        this.updatingPath = false;
    }

    private void updateScriptPathFromName(String customScriptFileName) {
        if (this.updatingPath == true) {
        	return;
        }
        String scriptName = this.scriptNameField.getStringValue();
        this.updatingPath = true;
        try {
            Path customScriptFilePath = Paths.get(customScriptFileName);
            String scriptFileName = customScriptFilePath.getFileName().toString();
            if (scriptFileName.contains("")) {
                this.scriptNameField.setStringValue(scriptFileName.substring(0, scriptFileName.lastIndexOf("")));
            }

        } catch (Exception e) {
            this.scriptNameField.setStringValue(scriptName);
        }
        this.updatingPath = false;
    }

    @Override
    protected void performDefaults() {
        super.performDefaults();
        updateScriptName(this.scriptNameField.getStringValue());
        if (this.refreshPending == true) {
        	refreshAllLists(false);
        }
        customSetupEnabled = (!getPreferenceStore().getDefaultBoolean(strings[13]));
        
        this.pathInvalid = false;
        updateMessage();
        FieldEditor runOptionsEditor = getFieldEditor(strings[23]);
        if ((runOptionsEditor != null) && (this.optionsComposite != null)) {
            runOptionsEditor.setEnabled(customSetupEnabled, this.optionsComposite);
        }
    }

    void updateMessage() {
        String[] sharedStrings =
        		VivadoPreferencePage.getSharedStrings();
        String customSetupMessage = strings[34];
        String invalidPathMessage = strings[24];
        String message = "";
        if (customSetupEnabled) {
            message = customSetupMessage;
        }
        build: if (this.pathInvalid != false) {
            if (message.isEmpty()) {
                message = invalidPathMessage;
                if (sharedStrings == null) {
                    break build;
                }
            }
            message = message + strings[7] + invalidPathMessage;
        }
        if (this.pathInvalid || customSetupEnabled) {
            setMessage(message, IMessageProvider.WARNING);
            if (sharedStrings == null) {
                return;
            }
        }
        setMessage(null);
    }

    private Boolean isTechSetUpComplete() {
        String requiredTechSetup =
        		resolveInstallPath();
        String command = strings[20];
        command = command + this.xilinxCachePath;
        TclCommand tclCommand = new TclCommand(command, true);
        tclCommand.evaluate();
        String resultCommand = strings[10];
        String result = EcCoreUtilities.runTCLAndResultAsString(resultCommand);
        if (!result.equals(requiredTechSetup)) {
        	return false;
        }
        return true;
    }

    private void selectMatchingDevices(int firstMatchIndex, int lastMatchIndex) {
        String[] sharedStrings =
        		VivadoPreferencePage.getSharedStrings();
        this.matchingIndices.clear();
        for (int i = firstMatchIndex; (sharedStrings != null && i == firstMatchIndex) || (i < lastMatchIndex); i++) {
            if ((this.devices.get(i).equals(this.selectedDevice)) && (this.packages.get(i).equals(this.selectedPackage))) {
                this.matchingIndices.add(Integer.valueOf(i));
            }
        }
        updateDieSelection(false);
    }

    private void selectIndexRange(int firstMatchIndex, int lastMatchIndex) {
        this.matchingIndices.clear();
        String[] sharedStrings =
        		VivadoPreferencePage.getSharedStrings();
        for (int i = firstMatchIndex; (sharedStrings != null && i == firstMatchIndex) || (i < lastMatchIndex); i++) {
            this.matchingIndices.add(Integer.valueOf(i));
        }
        updateDieSelection(false);
    }

    private void selectByPackage(List<String> packages, int firstMatchIndex, int lastMatchIndex) {
        String[] sharedStrings =
        		VivadoPreferencePage.getSharedStrings();
        this.matchingIndices.clear();
        for (int i = firstMatchIndex; (sharedStrings != null && i == firstMatchIndex) || (i < lastMatchIndex); i++) {
            if (packages.get(i).equals(this.selectedPackage)) {
                this.matchingIndices.add(Integer.valueOf(i));
            }
        }
        updateDieSelection(false);
    }

    private void selectByDevice(List<String> devices, int firstMatchIndex, int lastMatchIndex) {
        this.matchingIndices.clear();
        String[] sharedStrings =
        		VivadoPreferencePage.getSharedStrings();
        for (int i = firstMatchIndex; (sharedStrings != null && i == firstMatchIndex) || (i < lastMatchIndex); i++) {
            if (devices.get(i).equals(this.selectedDevice)) {
                this.matchingIndices.add(Integer.valueOf(i));
            }
        }
        updateDieSelection(false);
    }

    private void resetSelections() {
        this.matchingIndices.clear();
        this.firstMatchIndex = 0;
        String[] sharedStrings =
        		VivadoPreferencePage.getSharedStrings();
        this.lastMatchIndex = this.families.size();
        for (int i = 0; (sharedStrings != null && i == 0) || (i < this.families.size()); i++) {
            this.matchingIndices.add(Integer.valueOf(i));
        }
        this.selectedPackage =
        		emptyValue;
        this.selectedDevice = 
        		emptyValue;
        populateCombo(this.deviceCombo, this.devices, null, emptyValue, 0, true);
        populateCombo(this.packageCombo, this.packages, null, emptyValue, 0, true);
        updateDieSelection(true);
    }

    final void runTechnologySetup() {
        String installPath = resolveInstallPath();
		VendorUtils vendorUtils = VendorUtils.getInstance();
		String vendorExecName = vendorUtils.getVendorExecName(this.vendor);
        String path = installPath + EcEclipseUtils.getPathSeparator();
        path = path + vendorExecName;
        boolean pathIsValid = validateInstallPath(path);
        if (pathIsValid == false) {
        	fromFpgaSetup = false;
        	return;
        }
		ICProject cProject =
		EcProjectManager.getCProject(this.projectName);

        VendorRunSession vivadoSession = vendorUtils.createVendorSession(this.vendor, cProject, this);
        boolean runVivadoSession = false;
        if (vivadoSession != null) {
            runVivadoSession = VivadoRunSession.getInstance().runAnalysis(VivadoRunSession.Operation.TechnologySetUp);
        }
        if (runVivadoSession == false) {
        	fromFpgaSetup = false;
        	return;
        }

		ProgressMonitorDialog dialog = new ProgressMonitorDialog(
				Display.getDefault().getActiveShell());

        try {
            dialog.run(true, true, new IRunnableWithProgress() {
                private static final String taskName =
                		decodeString(93, toXorChars(""));

                public void run(IProgressMonitor monitor) throws InterruptedException {
                    String[] sharedStrings =
                    		VivadoPreferencePage.getSharedStrings();
                    monitor.beginTask(taskName, IProgressMonitor.UNKNOWN);
                    
					Display.getDefault().syncExec(new Runnable() {
						public void run() {
						}
					});

					IProgressMonitor progressMonitor = dialog
							.getProgressMonitor();

                    for (int i = 0; (sharedStrings != null && i == 0) || ((!VivadoProjectSetupPreferencePage.unlock) && (!progressMonitor.isCanceled())); i++) {
                        Thread.sleep(500L);
                    }
                    VivadoProjectSetupPreferencePage.unlock =
                    		false;
					if (progressMonitor.isCanceled()) {
						VivadoRunSession.getInstance()
								.cancelCurrentRunningVivadoSession();
					}
                    monitor.done();
                }

                private static char[] toXorChars(String s) {
                    char[] chars = s.toCharArray();
                    if (chars.length < 2) {
                        chars[0] ^= 0x4b;
                    }
                    return chars;
                }

                private static String decodeString(int key, char[] chars) {
                    for (int i = 0; i < chars.length; i++) {
                        int mask = key;
                        switch (i % 7) {
                        case 0: mask ^= 118; break;
                        case 1: mask ^= 74; break;
                        case 2: mask ^= 86; break;
                        case 3: mask ^= 100; break;
                        case 4: mask ^= 106; break;
                        case 5: mask ^= 58; break;
                        default: mask ^= 75; break;
                        }
                        chars[i] ^= mask;
                    }
                    return new String(chars).intern();
                }
            });
        } catch (Exception e) {
        	EcLog.exception(
        			e);
        }
    }

    public void updateComboBoxesAfterRunningVivado() {
        String command = strings[32];
        command = command + this.xilinxCachePath;
        TclCommand tclCommand = new TclCommand(command, true);
        tclCommand.evaluate();
        this.refreshPending =
        		true;
        refreshAllLists(false);
    }

    private Boolean isXilinxCacheFile() {
        Path filePath = Paths.get(this.xilinxCachePath);
        if ((Files.exists(filePath)) && (!Files.isDirectory(filePath))) {
            return true;
        }
        return false;
    }

    private String populateCombo(EcUpdateableComboFiledEditor combo, List<String> entries, List<Integer> indexedEntries, String defaultValue, int position, boolean useSort) {
        String[] sharedStrings =
        		VivadoPreferencePage.getSharedStrings();
        String selectedValue = "";

        List<String> addList = null;
        if (indexedEntries != null) {
            addList = new ArrayList<String>();
            Iterator<Integer> iterator = indexedEntries.iterator();
            boolean skipCheck = sharedStrings != null && iterator.hasNext();
            while (skipCheck || iterator.hasNext()) {
                skipCheck = false;
                addList.add(entries.get(iterator.next().intValue()));
            }
        } else {
            addList = new ArrayList<String>(entries);
        }
        if (useSort) {
            addList = sortedUnique(addList, defaultValue);
        }
        combo.addNewDataToCombo(addList.toArray(new String[addList.size()]), position);
        if (!addList.isEmpty()) {
            selectedValue = addList.get(0);
        }
        return selectedValue;
    }

    private void refreshAllLists(boolean fromInit) {
        loadList(this.familyQuery, fromInit);
        loadList(this.deviceQuery, fromInit);
        loadList(this.packageQuery, fromInit);
        loadList(this.dieQuery, fromInit);
    }

    private void loadList(String query, boolean fromInit) {
        String command = strings[33];
        command = command + query;
        String[] partStringArray = EcCoreUtilities.runTCLAndResultAsStringArray(command);
        List<String> partList = new ArrayList<String>(Arrays.asList(partStringArray));
        setList(query, partList, fromInit);
    }

    private void setList(String query, List<String> list, boolean fromInit) {
        String[] sharedStrings =
        		VivadoPreferencePage.getSharedStrings();
        if ((list == null) || (list.isEmpty())) {
        	return;
        }
        if (query.equals(this.familyQuery)) {
            this.families = list;
            List<String> sortedList = new ArrayList<String>(list);
            sortedList = sortedUnique(sortedList, emptyValue);
            this.familyCombo.addNewDataToCombo(sortedList.toArray(new String[sortedList.size()]), 0);
            if (sharedStrings == null)
            {
                return;
            }
        }
        if (query.equals(this.deviceQuery)) {
            this.devices = list;
            List<String> sortedList = new ArrayList<String>(list);
            sortedList = sortedUnique(sortedList, emptyValue);
            this.deviceCombo.addNewDataToCombo(sortedList.toArray(new String[sortedList.size()]), 0);
            if (sharedStrings == null) {
                return;
            }
        }
        if (query.equals(this.packageQuery)) {
            this.packages = list;
            List<String> sortedList = new ArrayList<String>(list);
            sortedList = sortedUnique(sortedList, emptyValue);
            this.packageCombo.addNewDataToCombo(sortedList.toArray(new String[sortedList.size()]), 0);
            if (sharedStrings == null) {
                return;
            }
        }
        if (query.equals(this.dieQuery)) {
            this.dies = list;
            List<String> sortedList = new ArrayList<String>(list.size() + 1);
            sortedList.add("");
            sortedList.addAll(list);
            this.dieCombo.addNewDataToCombo(sortedList.toArray(new String[sortedList.size()]), 0);
            if (fromInit) {
                this.selectedDie = VendorPreferences.getDeviceDie(getLayer(), Vendor.Vivado);
                this.dieCombo.setSelectedItem(this.selectedDie);
            }
        }
    }

    private List<String> sortedUnique(List<String> inList, String firstItem) {
        List<String> sortedList = new ArrayList<String>(inList);
        Collections.sort(sortedList);
        String[] sharedStrings =
        		VivadoPreferencePage.getSharedStrings();
        List<String> outList = new ArrayList<String>();
        if (firstItem != null) {
            outList.add(firstItem);
        }
        String lastItem = "";
        for (int i = 0; (sharedStrings != null && i == 0) || (i < sortedList.size()); i++) {
            String s = sortedList.get(i);
            if (!s.equalsIgnoreCase(lastItem)) {
                lastItem = s;
                outList.add(s);
            }
        }
        return outList;
    }

	@Override
	protected void layoutGroups() {
		String[] sharedStrings =
				VivadoPreferencePage.getSharedStrings();
		Group deviceGroup;
		Group projectGroup;
		GridData gd;
		GridLayout layout;
		Iterator<Map.Entry<String, Group>> iterator = this.groups.entrySet().iterator();
		boolean skipCheck = sharedStrings != null && iterator.hasNext();
		while (skipCheck || iterator.hasNext())
		{
			skipCheck = false;
			Map.Entry<String, Group> entry = iterator.next();
			Group group = entry.getValue();
			String entryKey = entry.getKey();
			if ((group != null) && (!entryKey.equalsIgnoreCase(strings[8])))
			{
				if ((!entryKey.equalsIgnoreCase(strings[19])) ||
						(sharedStrings != null)) {
					gd = new GridData();
					gd.horizontalSpan = 3;
					gd.grabExcessHorizontalSpace = true;
					gd.horizontalAlignment = SWT.FILL;
					gd.horizontalIndent = 0;
					gd.verticalIndent = 0;
					group.setLayoutData(gd);
					layout = new GridLayout();
					layout.makeColumnsEqualWidth = false;
					layout.verticalSpacing = 10;
					layout.horizontalSpacing = 10;
					layout.numColumns = 3;
					group.setLayout(layout);
				}
			}
		}
		deviceGroup = this.groups.get(deviceGroupKey);
		if (deviceGroup != null) {
			gd = new GridData();
			gd.horizontalSpan = 3;
			gd.grabExcessHorizontalSpace = true;
			gd.horizontalAlignment = SWT.FILL;
			deviceGroup.setLayoutData(gd);
			layout = new GridLayout();
			layout.makeColumnsEqualWidth = false;
			layout.verticalSpacing = 10;
			layout.horizontalSpacing = 10;
			layout.numColumns = 6;
			deviceGroup.setLayout(layout);
		}
		projectGroup = this.groups.get(projectGroupKey);
		if (projectGroup != null) {
			gd = new GridData();
			gd.horizontalSpan = 3;
			gd.grabExcessHorizontalSpace = false;
			gd.horizontalAlignment = SWT.FILL;
			projectGroup.setLayoutData(gd);
			layout = new GridLayout();
			layout.makeColumnsEqualWidth = false;
			layout.verticalSpacing = 10;
			layout.horizontalSpacing = 10;
			layout.numColumns = 3;
			projectGroup.setLayout(layout);
		}
	}

	@Override
	public void update() {
		super.update();
		updateMessage();
		if (this.needsRefresh) {
			this.needsRefresh = false;
			if ((isXilinxCacheFile().booleanValue()) && (isTechSetUpComplete().booleanValue())) {
				this.refreshPending = true;
				refreshAllLists(true);
			}
		}
		updateScriptPathFromName(this.customScriptCombo.getSelectedItem());
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		String locationKey = strings[38];
		if ((event.getSource() == getFieldEditor(strings[4])) &&
				(event.getNewValue() != null)) {
			boolean useCustomScript = !Boolean.parseBoolean(event.getNewValue().toString());
			customSetupEnabled = useCustomScript;
			FieldEditor editor = getFieldEditor(locationKey);
			if ((editor != null) && (this.optionsComposite != null)) {
				editor.setEnabled(useCustomScript, this.optionsComposite);
			}
			checkScriptPath(this.locationField.getLocationValue(), !useCustomScript);
			updateMessage();
		}
	}

	private void updateDieSelection(boolean showAllDies) {
		String[] sharedStrings =
				VivadoPreferencePage.getSharedStrings();
		String dieValue = "";
		if (showAllDies) {
    		dieValue = populateCombo(this.dieCombo, this.dies, null, null, 0, false);
    		if (sharedStrings != null) {
    			dieValue = populateCombo(this.dieCombo, this.dies, this.matchingIndices, null, 0, false);
    		}
        } else {
    		dieValue = populateCombo(this.dieCombo, this.dies, this.matchingIndices, null, 0, false);
        }
		this.dieCombo.setSelectedItem(dieValue);
	}

	public boolean preProcessingActions()
	{
		return false;
	}

	public void postProcessingActions() {
		Display.getDefault().asyncExec(new Runnable() {
			private static final String logTag =
					decodeString(94, toXorChars(""));

			public void run() {
				try {
					VivadoProjectSetupPreferencePage.this.unlockModalDialog();
                    if (VivadoProjectSetupPreferencePage.fromFpgaSetup) {
                        VivadoProjectSetupPreferencePage.fromFpgaSetup = false;
                        return;
                    }
					VivadoProjectSetupPreferencePage.this.updateComboBoxesAfterRunningVivado();
				} catch (Exception e) {
					VendorUtils vendorUtils = VendorUtils.getInstance();
					vendorUtils.logVendorError(logTag, e);
				}
			}

			private static char[] toXorChars(String s) {
				char[] chars = s.toCharArray();
				if (chars.length < 2) {
					chars[0] ^= 0x75;
				}
				return chars;
			}

			private static String decodeString(int key, char[] chars) {
				for (int i = 0; i < chars.length; i++) {
					int mask = key;
					switch (i % 7) {
					case 0: mask ^= 65; break;
					case 1: mask ^= 25; break;
					case 2: mask ^= 100; break;
					case 3: mask ^= 48; break;
					case 4: mask ^= 26; break;
					case 5: mask ^= 119; break;
					default: mask ^= 117; break;
					}
					chars[i] ^= mask;
				}
				return new String(chars).intern();
			}
		});
	}

	public void postProcessingActionsAbnormal() {
		unlockModalDialog();
	}

	public void unlockModalDialog() {
		unlock = true;
	}

	@Override
	public boolean performOk() {
		if ((this.locationField != null) && (this.dialogSettings != null)) {
			this.locationField.saveHistory(this.dialogSettings, false);
		}
		loadHistory();
		return super.performOk();
	}

	private void loadHistory() {
		if ((this.locationField != null) && (this.dialogSettings != null)) 
			this.locationField.loadHistory(dialogSettings);
	}

    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
          chars[0] ^= 0x4e;
        }
        return chars;
    }

    private static String decodeString(int key, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
          int mask = key;
          switch (i % 7) {
          case 0:
            mask ^= 55;
            break;
          case 1:
            mask ^= 12;
            break;
          case 2:
            mask ^= 24;
            break;
          case 3:
            mask ^= 5;
            break;
          case 4:
            mask ^= 70;
            break;
          case 5:
            mask ^= 28;
            break;
          default:
            mask ^= 78;
            break;
          }
          chars[i] ^= mask;
        }
        return new String(chars).intern();
    }    
}
