package com.raltetor.svassist.prefs.ui;

import com.raltetor.prefs.core.EcPreferencesHelper;
import com.raltetor.prefs.ui.EcUpdateableComboFiledEditor;
import com.raltetor.svassist.common.util.EcEclipseUtils;
import com.raltetor.svassist.core.dll.EcUtilsNative;
import com.raltetor.svassist.core.project.EcProjectManager;
import com.raltetor.svassist.core.utils.EcCoreUtilities;
import com.raltetor.svassist.core.utils.TclCommand;
import com.raltetor.svassist.vendor.Vendor;
import com.raltetor.svassist.vendor.VendorListener;
import com.raltetor.svassist.vendor.VendorPreferences;
import com.raltetor.svassist.vendor.VendorRunSession;
import com.raltetor.svassist.vendor.VendorUtils;
import com.raltetor.svassist.vendor.libero.LiberoRunSession;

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

/**
 * Preference page for Libero project setup.
 */
public class LiberoProjectSetupPreferencePage extends LiberoPreferencePage implements VendorListener {
	
	// Controls and editors
	Button browseFolderButton = null;
	Button browseFileButton = null;
	Button setupButton = null;
	Button browseScriptButton = null;
	
	Group deviceGroup = null;
	Group sourceGroup = null;
	Group scriptGroup = null;
	Group projectGroup = null;
	
	EcUpdateableComboFiledEditor familyEditor = null;
	EcUpdateableComboFiledEditor dieEditor = null;
	EcUpdateableComboFiledEditor packageEditor = null;
	EcUpdateableComboFiledEditor speedEditor = null;
	EcUpdateableComboFiledEditor sourceEditor = null;
	EcUpdateableComboFiledEditor constraintEditor = null;
	EcUpdateableComboFiledEditor cachePathEditor = null;
	StringFieldEditor projectNameEditor = null;
	EcUpdateableComboFiledEditor scriptEditor = null;
	
	String familyValue = "";
	String dieValue = "";
	String packageValue = "";
	String speedValue = "";
	List<Integer> indexBuffer = new ArrayList<Integer>();
	
	// Variables	
	List<Integer> selectedIndices = new ArrayList<Integer>();
	String cachePath = "";
	String familyQuery;
	String packageQuery;
	String speedQuery;
	String dieQuery;
	List<String> familyItems = null;
	List<String> dieItems = null;
	List<String> packageItems = null;
	List<String> speedItems = null;
	int selectedIndex = 0;
	int lastDieIndex = 0;
	boolean missingFile = false;
	public static volatile boolean unlock = false;
	private boolean updatingCombo;
	private boolean needsRefresh;
	private boolean cacheValid;
	private static boolean customScriptEnabled = false;
	private static final String pathKey;
	private static final String projectGroupKey;
	private static final String deviceGroupKey;
	private static final String fileKey;
	IDialogSettings historySettings;
	private static boolean runningFromFpga = false;
	private static final String[] texts;

	// Decode the texts used by this page
	static {
		String[] decoded = new String[49];
		int count = 0;
		String data = "";
		int length = data.length();
		char chunkLength = '\u001f';
		int pos = -1;
		int key = 12;
		boolean secondPart = false;
		while (true) {
			pos++;
			decoded[count++] = decode(key, toChars(data.substring(pos, pos + chunkLength)));
			if ((pos += chunkLength) < length) {
				chunkLength = data.charAt(pos);
				continue;
			}
			if (secondPart)
				break;
			secondPart = true;
			data = "";
			length = data.length();
			chunkLength = '\u0005';
			pos = -1;
			key = 31;
		}
		texts = decoded;
		fileKey = texts[35];
		pathKey = texts[43];
		deviceGroupKey = texts[32];
		projectGroupKey = texts[1];
	}
	
	public LiberoProjectSetupPreferencePage(int layer) {
		super(layer);
		familyQuery = texts[5];
		packageQuery = texts[31];
		speedQuery = texts[27];
		dieQuery = texts[44];
	}
	
	public LiberoProjectSetupPreferencePage() {
		super();
		familyQuery = texts[15];
		packageQuery = texts[7];
		speedQuery = texts[45];
		dieQuery = texts[6];
	}
	
	public static void doExecuteFpgaTechSetup(String projectName)
	{
		if (EcProjectManager.getCProject(projectName) == null)
			return;
		
		runningFromFpga = true;
		LiberoProjectSetupPreferencePage libPage = new LiberoProjectSetupPreferencePage();
		libPage.projectNameOrLayer = projectName;
		libPage.runTechSetup();
	}
	
	/**
	 * Load the controls
	 */
	private void loadControls() {
		
		projectNameOrLayer = PreferencePageUtils.getProjectName(getLayer());
		deviceGroup = groups.get(deviceGroupKey);
		sourceGroup = groups.get(texts[42]);
		scriptGroup = groups.get(texts[2]);
		projectGroup = groups.get(projectGroupKey);
		
		familyEditor = (EcUpdateableComboFiledEditor) getFieldEditor(texts[13]);
		dieEditor = (EcUpdateableComboFiledEditor) getFieldEditor(texts[26]);
		packageEditor = (EcUpdateableComboFiledEditor) getFieldEditor(texts[9]);
		speedEditor = (EcUpdateableComboFiledEditor) getFieldEditor(texts[17]);
		
		sourceEditor = (EcUpdateableComboFiledEditor) getFieldEditor(texts[10]);
		constraintEditor = (EcUpdateableComboFiledEditor) getFieldEditor(texts[37]);
		cachePathEditor = (EcUpdateableComboFiledEditor) getFieldEditor(texts[29]);
		
		projectNameEditor = (StringFieldEditor) getFieldEditor(texts[14]);
		
		scriptEditor = (EcUpdateableComboFiledEditor) getFieldEditor(texts[4]);
		
		familyValue = VendorPreferences.getFamilyName(getLayer(), Vendor.Libero);
		dieValue = VendorPreferences.getDeviceDie(getLayer(), Vendor.Libero);
		packageValue = VendorPreferences.getPackageName(getLayer(), Vendor.Libero);
		speedValue = VendorPreferences.getSpeed(getLayer(), Vendor.Libero);
		
		cachePath = EcPreferencesHelper.getInstance().getLiberoCachePath();		
		needsRefresh = true;
		
		historySettings = VendorUtils.getInstance().getCreateUpdateCustomScriptDialogSettings(vendor);
	}
	
	@Override
	@SuppressWarnings("unused")
	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);
		boolean hasSharedStrings = VivadoPreferencePage.getSharedStrings() != null;
		com.raltetor.prefs.ui.EcPreferencesUiUtils.getPreferencesFieldsFactory().setContextHelp(parent, texts[41]);
		// Load the controls
		loadControls();
		
		// Set the data layouts with the proper sizing
		int thirdColWidth = 129;
		int secondColWidth = 100;
		int firstColWidth = 115;
		int lastColWidth = 130;
		if (!Platform.getOS().equals(texts[20])) {
			secondColWidth = 82;
			lastColWidth = 90;
		}
		int labelWidth =
				projectNameEditor.getLabelControl(projectGroup).computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x;
		labelWidth += 10;
		GridData gd = getLabelLayout(projectNameEditor, projectGroup);
		gd.horizontalSpan = 1;
		gd.grabExcessHorizontalSpace = false;
		gd.widthHint = labelWidth;
		gd = getTextLayout(projectNameEditor, projectGroup);
		gd.horizontalSpan = 2;
		gd.horizontalAlignment = SWT.BEGINNING;
		gd.grabExcessHorizontalSpace = false;
		gd.widthHint = firstColWidth;
		
		gd = getLabelLayout(cachePathEditor, projectGroup);
		gd.horizontalSpan = 1;
		gd.grabExcessHorizontalSpace = false;
		gd.widthHint = labelWidth;
		gd = getComboLayout(cachePathEditor, projectGroup);
		gd.horizontalSpan = 2;
		gd.horizontalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		
		browseFolderButton = new Button(projectGroup, SWT.PUSH);
		browseFolderButton.setText(texts[23]);
		
		browseFileButton = new Button(projectGroup, SWT.PUSH);
		browseFileButton.setText(texts[0]);
		
		gd = new GridData();
		gd.horizontalAlignment = SWT.RIGHT;
		gd.horizontalSpan = 2;
		gd.grabExcessHorizontalSpace = true;
		browseFolderButton.setLayoutData(gd);
		
		gd = new GridData();
		gd.horizontalAlignment = SWT.RIGHT;
		gd.horizontalSpan = 1;
		gd.grabExcessHorizontalSpace = false;
		browseFileButton.setLayoutData(gd);
		
		int preferredHeight = projectGroup.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).y;
		gd = (GridData) projectGroup.getLayoutData();
		gd.heightHint = preferredHeight;
		
		// Device and speed grading settings
		labelWidth = dieEditor.getLabelControl(deviceGroup).computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x;
		labelWidth += 10;
		int fixedWidth = thirdColWidth;
		EcUpdateableComboFiledEditor fieldEditor = null;
		
		EcUpdateableComboFiledEditor[] deviceEditors =
				new EcUpdateableComboFiledEditor[]{familyEditor, dieEditor, packageEditor, speedEditor};
		if (hasSharedStrings)
			FPGASetupPreferencePage.setKey(new int[5]);
		for (int i = 0; i < deviceEditors.length; i++) {
			fieldEditor = deviceEditors[i];
			gd = getLabelLayout(fieldEditor, deviceGroup);
			gd.horizontalSpan = 1;
			gd.grabExcessHorizontalSpace = false;
			if (fieldEditor == familyEditor || fieldEditor == speedEditor) {
				gd.horizontalAlignment = SWT.LEFT;
				if (hasSharedStrings) {
					gd.grabExcessHorizontalSpace = true;
					gd.horizontalAlignment = SWT.RIGHT;
				}
			}
			else {
				gd.grabExcessHorizontalSpace = true;
				gd.horizontalAlignment = SWT.RIGHT;
			}
			gd.widthHint = labelWidth;
			gd = getComboLayout(fieldEditor, deviceGroup);
			gd.widthHint = fixedWidth;
			gd.grabExcessHorizontalSpace = false;
			if (fieldEditor == familyEditor || fieldEditor == speedEditor) {
				gd.horizontalAlignment = SWT.LEFT;
				if (hasSharedStrings)
					gd.horizontalAlignment = SWT.RIGHT;
			}
			else
				gd.horizontalAlignment = SWT.RIGHT;
		}
		// Buttons
		setupButton = new Button(deviceGroup, SWT.PUSH);
		setupButton.setText(texts[36]);
		
		gd = new GridData();
		gd.horizontalAlignment = SWT.RIGHT;
		gd.horizontalSpan = 4;
		gd.grabExcessHorizontalSpace = false;
		gd.widthHint = 80;
		setupButton.setLayoutData(gd);
		
		preferredHeight = deviceGroup.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).y;
		gd = (GridData) deviceGroup.getLayoutData();
		gd.heightHint = preferredHeight;
		
		gd = getLabelLayout(sourceEditor, sourceGroup);
		gd.horizontalSpan = 1;
		gd.grabExcessHorizontalSpace = false;
		gd.horizontalAlignment = SWT.LEFT;
		gd.widthHint = sourceEditor.getLabelControl(sourceGroup).computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x + 10;
		gd = getComboLayout(sourceEditor, sourceGroup);
		gd.horizontalSpan = 2;
		gd.horizontalAlignment = SWT.BEGINNING;
		gd.grabExcessHorizontalSpace = false;
		gd.widthHint = sourceEditor.getComboBoxControl(sourceGroup).computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x;
		
		gd = getLabelLayout(constraintEditor, sourceGroup);
		gd.horizontalSpan = 3;
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		gd = getComboLayout(constraintEditor, sourceGroup);
		gd.horizontalSpan = 2;
		gd.horizontalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		
		
		// Buttons
		browseScriptButton = new Button(sourceGroup, SWT.PUSH);
		browseScriptButton.setText(texts[46]);
		gd = new GridData();
		
		gd.horizontalAlignment = SWT.RIGHT;
		gd.horizontalSpan = 1;
		gd.widthHint = 80;
		browseScriptButton.setLayoutData(gd);
		
		preferredHeight = sourceGroup.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).y;
		gd = (GridData) sourceGroup.getLayoutData();
		
		gd.heightHint = preferredHeight;
		
		// Script execution mode
		fieldEditor = (EcUpdateableComboFiledEditor) getFieldEditor(texts[34]);
		fixedWidth = firstColWidth;
		
		gd = getComboLayout(fieldEditor, scriptGroup);
		gd.horizontalSpan = 2;
		gd.grabExcessHorizontalSpace = false;
		gd.horizontalAlignment = SWT.BEGINNING;
		gd.widthHint = fixedWidth;
		gd = getLabelLayout(fieldEditor, scriptGroup);
		gd.horizontalSpan = 1;
		gd.grabExcessHorizontalSpace = false;
		gd.widthHint = lastColWidth;
		
		preferredHeight = scriptGroup.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).y;
		gd = (GridData) scriptGroup.getLayoutData();
		gd.heightHint = preferredHeight;
		
		customScriptEnabled =
				addExpandableSection((Composite) contents, texts[48],
						texts[12],
						texts[33], true);
		loadHistory();
		addListeners();
		updateFileStatus(locationField.getLocationValue(), enableEditor.getBooleanValue());
		validatePage();
		return contents;
	}
	
	/**
	 * Add listeners
	 */
	private void addListeners() {
		familyEditor.setPropertyChangeListener(new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				familyValue = familyEditor.getSelectedItem();
				dieValue = updateDieList();
				dieEditor.setSelectedItem(dieValue);
				packageValue = updatePackageList();
				packageEditor.setSelectedItem(packageValue);
				speedValue = updateSpeedList();
				speedEditor.setSelectedItem(speedValue);
				validatePage();
			}
		});
		
		dieEditor.setPropertyChangeListener(new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				dieValue = dieEditor.getSelectedItem();
				packageValue = updatePackageList();
				packageEditor.setSelectedItem(packageValue);
				speedValue = updateSpeedList();
				speedEditor.setSelectedItem(speedValue);
			}
		});
		
		packageEditor.setPropertyChangeListener(new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				packageValue = packageEditor.getSelectedItem();
				speedValue = updateSpeedList();
				speedEditor.setSelectedItem(speedValue);
			}
		});
		
		speedEditor.setPropertyChangeListener(new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				speedValue = speedEditor.getSelectedItem();
			}
		});
		
		// Tech Setup
		setupButton.addSelectionListener(new SelectionListener() {
			private final String[] dialogTexts = decodeTexts();

			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean hasSharedStrings = VivadoPreferencePage.getSharedStrings() != null;
				unlock = false;
				if (PreferencePageUtils.getProjectName(getLayer()) == null) {
					new MessageDialog(getShell(), dialogTexts[0], null,
							dialogTexts[7] + getLayer() + dialogTexts[3],
							MessageDialog.ERROR, new String[] {dialogTexts[4]}, 0).open();
					if (!hasSharedStrings)
						return;
				}
				String msg =
						dialogTexts[5];
				int result =
						new MessageDialog(getShell(), dialogTexts[1],
								null, msg,
								MessageDialog.QUESTION_WITH_CANCEL, new String[] {dialogTexts[2],
										dialogTexts[6]}, 1).open();
								
				if (result == 0) {
					runTechSetup();
					validatePage();
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// nothing to do
			}

			private String[] decodeTexts() {
				String[] decoded = new String[8];
				int count = 0;
				String data = "";
				int length = data.length();
				char chunkLength = '\u0005';
				int pos = -1;
				int key = 120;
				boolean secondPart = false;
				while (true) {
					pos++;
					decoded[count++] = decode(key, toChars(data.substring(pos, pos + chunkLength)));
					if ((pos += chunkLength) < length) {
						chunkLength = data.charAt(pos);
						continue;
					}
					if (secondPart)
						return decoded;
					secondPart = true;
					data = "";
					length = data.length();
					chunkLength = '\u0002';
					pos = -1;
					key = 114;
				}
			}

			private char[] toChars(String text) {
				char[] chars = text.toCharArray();
				if (chars.length < 2)
					chars[0] ^= 0x44;
				return chars;
			}

			private String decode(int key, char[] chars) {
				int[] masks = {25, 96, 34, 25, 63, 16, 68};
				for (int i = 0; i < chars.length; i++)
					chars[i] ^= key ^ masks[i % 7];
				return new String(chars).intern();
			}
		});
		
		cachePathEditor.setPropertyChangeListener(new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				syncProjectName((String) event.getNewValue());
			}
		});
		
		projectNameEditor.setPropertyChangeListener(new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				updateCachePathFromFolder((String) event.getNewValue());
			}
		});
		
		// Browse for project file
		browseFileButton.addSelectionListener(new SelectionAdapter() {
			private final String[] dialogTexts = decodeTexts();

			@Override
			public void widgetSelected(SelectionEvent e) {
				String projectpath =
						EcUtilsNative.getInstance().hardenAndMakeAbsolutePath(
								cachePathEditor.getSelectedItem(), "", projectNameOrLayer);
				String findProjectPath =
						VendorUtils.getInstance().browseForFile(
								dialogTexts[1], projectpath, dialogTexts[0]);
				if (findProjectPath != null) {
					cachePathEditor.addNewDataToCombo(new String[] {VendorUtils.getInstance()
							.softenPath(findProjectPath, cachePathEditor.getSelectedItem(), projectNameOrLayer)}, 0);
					syncProjectName(findProjectPath);
				}
			}

			private String[] decodeTexts() {
				String[] decoded = new String[2];
				int count = 0;
				String data = "";
				int length = data.length();
				char chunkLength = '\u0013';
				int pos = -1;
				while (true) {
					pos++;
					decoded[count++] = decode(74, toChars(data.substring(pos, pos + chunkLength)));
					if ((pos += chunkLength) >= length)
						return decoded;
					chunkLength = data.charAt(pos);
				}
			}

			private char[] toChars(String text) {
				char[] chars = text.toCharArray();
				if (chars.length < 2)
					chars[0] ^= 0x48;
				return chars;
			}

			private String decode(int key, char[] chars) {
				int[] masks = {74, 22, 7, 45, 32, 76, 72};
				for (int i = 0; i < chars.length; i++)
					chars[i] ^= key ^ masks[i % 7];
				return new String(chars).intern();
			}
		});
		
		// Browse for project path
		browseFolderButton.addSelectionListener(new SelectionAdapter() {
			private final String[] dialogTexts = decodeTexts();

			@Override
			public void widgetSelected(SelectionEvent e) {
				String projectpath =
						EcUtilsNative.getInstance().hardenAndMakeAbsolutePath(
								cachePathEditor.getSelectedItem(), "", projectNameOrLayer);
				String findProjectPath =
						VendorUtils.getInstance().browseForFolder(
								dialogTexts[0],
								dialogTexts[2], projectpath);
				if (findProjectPath != null) {
					String projectNameValue = projectNameEditor.getStringValue();
					if (projectNameValue == null)
						projectNameValue = dialogTexts[3];
					findProjectPath = findProjectPath + EcEclipseUtils.getPathSeparator() +
							projectNameValue + dialogTexts[1];
					cachePathEditor.addNewDataToCombo(new String[] {VendorUtils.getInstance()
							.softenPath(findProjectPath, cachePathEditor.getSelectedItem(), projectNameOrLayer)}, 0);
					syncProjectName(findProjectPath);
				}
			}

			private String[] decodeTexts() {
				String[] decoded = new String[4];
				int count = 0;
				String data = "";
				int length = data.length();
				char chunkLength = '\u0018';
				int pos = -1;
				int key = 97;
				boolean secondPart = false;
				while (true) {
					pos++;
					decoded[count++] = decode(key, toChars(data.substring(pos, pos + chunkLength)));
					if ((pos += chunkLength) < length) {
						chunkLength = data.charAt(pos);
						continue;
					}
					if (secondPart)
						return decoded;
					secondPart = true;
					data = "";
					length = data.length();
					chunkLength = '%';
					pos = -1;
					key = 32;
				}
			}

			private char[] toChars(String text) {
				char[] chars = text.toCharArray();
				if (chars.length < 2)
					chars[0] ^= 0x65;
				return chars;
			}

			private String decode(int key, char[] chars) {
				int[] masks = {80, 93, 67, 30, 48, 37, 101};
				for (int i = 0; i < chars.length; i++)
					chars[i] ^= key ^ masks[i % 7];
				return new String(chars).intern();
			}
		});
		
		// Browse for Libero Script
		browseScriptButton.addSelectionListener(new SelectionAdapter() {
			private final String[] dialogTexts = decodeTexts();

			@Override
			public void widgetSelected(SelectionEvent e) {
				String scriptPath =
						EcUtilsNative.getInstance().hardenAndMakeAbsolutePath(
								scriptEditor.getSelectedItem(), "", projectNameOrLayer);
				String selectedScriptPath =
						VendorUtils.getInstance().browseForFile(
								dialogTexts[0],
								scriptPath, dialogTexts[1]);
				if (null != selectedScriptPath) {
					scriptEditor.addNewDataToCombo(new String[] {VendorUtils.getInstance()
							.softenPath(selectedScriptPath, scriptEditor.getSelectedItem(), projectNameOrLayer)}, 0);
				}
			}

			private String[] decodeTexts() {
				String[] decoded = new String[2];
				int count = 0;
				String data = "";
				int length = data.length();
				char chunkLength = '!';
				int pos = -1;
				while (true) {
					pos++;
					decoded[count++] = decode(4, toChars(data.substring(pos, pos + chunkLength)));
					if ((pos += chunkLength) >= length)
						return decoded;
					chunkLength = data.charAt(pos);
				}
			}

			private char[] toChars(String text) {
				char[] chars = text.toCharArray();
				if (chars.length < 2)
					chars[0] ^= 0x4b;
				return chars;
			}

			private String decode(int key, char[] chars) {
				int[] masks = {21, 72, 25, 44, 102, 121, 75};
				for (int i = 0; i < chars.length; i++)
					chars[i] ^= key ^ masks[i % 7];
				return new String(chars).intern();
			}
		});

		locationField.setPropertyChangeListener(new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				String value = (String) event.getNewValue();
				updateFileStatus(value, false);
				validatePage();
			}
		});
	}
	
	private void updateFileStatus(String value, boolean disableCheck) {
		boolean hasSharedStrings = VivadoPreferencePage.getSharedStrings() != null;
		if (disableCheck) {
			missingFile = false;
			return;
		}
		
		String absolutePath =
				EcUtilsNative.getInstance().hardenAndMakeAbsolutePath(
						value, "", projectNameOrLayer);
		boolean fileExists =
				EcEclipseUtils.isFileExist(VendorUtils.getInstance().normalizePath(
						absolutePath));
		if (!fileExists) {
			missingFile = true;
			if (!hasSharedStrings)
				return;
		}
		missingFile = false;
	}
	
	private void updateCachePathFromFolder(String folderName) {
		boolean hasSharedStrings = VivadoPreferencePage.getSharedStrings() != null;
		if (updatingCombo)
			return;
		String currentPath = cachePathEditor.getSelectedItem();
		updatingCombo = true;
		try {
			java.nio.file.Path currentPathObj = java.nio.file.Paths.get(currentPath);
			String newPath = "";
			if (folderName.isEmpty())
				newPath = currentPathObj.getParent().toString() + EcEclipseUtils.getPathSeparator() +
						folderName + texts[30];
			if (!folderName.isEmpty() || hasSharedStrings) {
				newPath = currentPathObj.getParent().getParent().toString() +
						EcEclipseUtils.getPathSeparator() + folderName + EcEclipseUtils.getPathSeparator() +
						folderName + texts[47];
			}
			String[] comboItems = new String[1];
			comboItems[0] = VendorUtils.getInstance().normalizePath(newPath);
			cachePathEditor.addNewDataToCombo(comboItems, 0);
		}
		catch (Exception e) {
			String[] comboItems = new String[1];
			comboItems[0] = currentPath;
			cachePathEditor.addNewDataToCombo(comboItems, 0);
		}
		updatingCombo = false;
	}
	
	private void syncProjectName(String projectFilePath) {
		if (updatingCombo)
			return;
		String currentName = projectNameEditor.getStringValue();
		updatingCombo = true;
		try {
			java.nio.file.Path currentPathObj = java.nio.file.Paths.get(projectFilePath);
			String projectRootFile = currentPathObj.getFileName().toString();
			if (projectRootFile.contains(""))
				projectNameEditor.setStringValue(projectRootFile.substring(0, projectRootFile.lastIndexOf("")));
		}
		catch (Exception e) {
			projectNameEditor.setStringValue(currentName);
		}
		updatingCombo = false;
	}
	
	@Override
	protected void performDefaults() {
		super.performDefaults();
		updateCachePathFromFolder(projectNameEditor.getStringValue());
		familyValue = "";
		dieValue = "";
		packageValue = "";
		speedValue = "";
		refreshAllItems();
		customScriptEnabled =
				!getPreferenceStore().getDefaultBoolean(
						texts[11]);
		missingFile = false;
		validatePage();
		FieldEditor fileLoc = getFieldEditor(texts[25]);
		if (fileLoc != null && optionsComposite != null)
			fileLoc.setEnabled(customScriptEnabled, optionsComposite);
	}

	void updateMessage() {
		boolean hasSharedStrings = VivadoPreferencePage.getSharedStrings() != null;
		String customScriptMessage = texts[40];
		String missingFileMessage = texts[28];
		String msg = "";
		if (customScriptEnabled)
			msg = customScriptMessage;
		if (missingFile) {
			boolean noMessage = msg.isEmpty();
			if (noMessage)
				msg = missingFileMessage;
			if (!noMessage || hasSharedStrings)
				msg = msg + texts[16] + missingFileMessage;
		}
		if (missingFile || customScriptEnabled) {
			setMessage(msg, org.eclipse.jface.dialogs.IMessageProvider.WARNING);
			if (!hasSharedStrings)
				return;
		}
		setMessage(null);
	}
	
	private Boolean isCacheValid() {
		Boolean isValid = false;
		if (!cacheFileExists())
			return isValid;

		String vendorPath = getInstallPath();
		final String openCommand = texts[22];
		TclCommand tcl = new TclCommand(openCommand + cachePath, true);
		tcl.evaluate();

		final String getPathCommand = texts[19];
		String cachePathTcl = EcCoreUtilities.runTCLAndResultAsString(getPathCommand);
		if (cachePathTcl.equals(vendorPath))
			isValid = true;

		return isValid;
	}

	final void runTechSetup() {
		String execPath = getInstallPath()
				+ EcEclipseUtils.getPathSeparator()
				+ VendorUtils.getInstance().getVendorExecName(vendor);
		if (!validatePath(execPath)) {
			runningFromFpga = false;
			return;
		}
		
		ICProject cProject = EcProjectManager.getCProject(projectNameOrLayer);

		VendorRunSession vSession = VendorUtils.getInstance().createVendorSession(vendor, cProject, this);
		boolean status = false;
		
		if (null != vSession) {
			status = LiberoRunSession.getInstance().runAnalysis(LiberoRunSession.Operation.TechnologySetUp);
		}

		if (!status) {
			runningFromFpga = false;
			return;
		}

		ProgressMonitorDialog dialog; 
		dialog = new ProgressMonitorDialog(Display.getDefault().getActiveShell());
		try {
			dialog.run(true, true, new IRunnableWithProgress() {
				private final String message = decode(89, toChars(""));

				@Override
				public void run(IProgressMonitor monitor) throws InterruptedException {
					monitor.beginTask(message, IProgressMonitor.UNKNOWN);
					boolean hasSharedStrings = VivadoPreferencePage.getSharedStrings() != null;
					// synchronize with the UI thread
					Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {

						}
					});
					IProgressMonitor sub = dialog.getProgressMonitor();
					try {
						// with the flag set the first wait happens before the check
						if (hasSharedStrings)
							Thread.sleep(500);
						while (!unlock && !sub.isCanceled())
							Thread.sleep(500);
						unlock = false;
						if (sub.isCanceled())
							LiberoRunSession.getInstance().cancelCurrentRunningSession();
						monitor.done();
					}
					catch (InterruptedException e) {
						throw e;
					}
				}

				private char[] toChars(String text) {
					char[] chars = text.toCharArray();
					if (chars.length < 2)
						chars[0] ^= 9;
					return chars;
				}

				private String decode(int key, char[] chars) {
					int[] masks = {32, 121, 16, 12, 30, 122, 9};
					for (int i = 0; i < chars.length; i++)
						chars[i] ^= key ^ masks[i % 7];
					return new String(chars).intern();
				}
			});
		}
		catch (Exception e) {
			com.raltetor.svassist.common.util.EcLog.exception(e);
		}
		cacheValid = isCacheValid();
	}

	public void updateComboBoxesAfterRunningLibero()
	{
		final String openCommand = texts[24];
		// the cachePath variable is loaded when the preference page is opened
		TclCommand tcl = new TclCommand(openCommand + cachePath, true);
		tcl.evaluate();
		
		refreshAllItems();
	}
	
	private Boolean cacheFileExists() {
		java.nio.file.Path path = java.nio.file.Paths.get(cachePath);
		if (java.nio.file.Files.exists(path) && !java.nio.file.Files.isDirectory(path))
			return true;
		return false;
	}
	
	/**
	 * Populate Editor
	 *
	 * @param fieldEditor the field editor
	 * @param list the list
	 * @param indexList the index list
	 * @return String - selectedItem
	 */
	private String populateEditor(EcUpdateableComboFiledEditor fieldEditor, List<String> list,
			List<Integer> indexList) {
		boolean hasSharedStrings = VivadoPreferencePage.getSharedStrings() != null;
		List<String> newItems;
		if (indexList != null) {
			newItems = new ArrayList<String>();
			Iterator<Integer> iterator = indexList.iterator();
			// with the flag set the first index is taken without checking for more
			if (hasSharedStrings)
				newItems.add(list.get(iterator.next()));
			while (iterator.hasNext())
				newItems.add(list.get(iterator.next()));
		}
		else {
			newItems = new ArrayList<String>(list);
		}
		newItems = removeDuplicateItems(newItems);
		fieldEditor.addNewDataToCombo(newItems.toArray(new String[newItems.size()]), 0);
		return (newItems.isEmpty()) ? "" : newItems.get(0);
	}
	
	/**
	 * Refresh all items
	 */
	private void refreshAllItems() {
		
		loadTclItems(familyQuery);
		loadTclItems(dieQuery);
		loadTclItems(packageQuery);
		loadTclItems(speedQuery);
	}
	
	/**
	 * Load tcl items
	 */
	private void loadTclItems(String queryString) {
		
		String command = texts[3];
		String[] items =
				EcCoreUtilities.runTCLAndResultAsStringArray(command + queryString);
		List<String> list = new ArrayList<String>(Arrays.asList(items));
		applyItems(queryString, list);
	}
	
	/**
	 * Apply items
	 */
	private void applyItems(String query, List<String> list) {
		boolean hasSharedStrings = VivadoPreferencePage.getSharedStrings() != null;
		if (list == null || list.isEmpty())
			return;
		
		List<String> itemList = new ArrayList<String>(list.size() + 1);
		itemList.add("");
		itemList.addAll(list);
		if (query.equals(familyQuery)) {
			familyItems = itemList;
			populateEditor(familyEditor, itemList, null);
			familyEditor.setSelectedItem(familyValue);
			if (!hasSharedStrings)
				return;
		}
		if (query.equals(dieQuery)) {
			dieItems = itemList;
			updateDieList();
			dieEditor.setSelectedItem(dieValue);
			if (!hasSharedStrings)
				return;
		}
		if (query.equals(packageQuery)) {
			packageItems = itemList;
			updatePackageList();
			packageEditor.setSelectedItem(packageValue);
			if (!hasSharedStrings)
				return;
		}
		if (query.equals(speedQuery)) {
			speedItems = itemList;
			updateSpeedList();
			speedEditor.setSelectedItem(speedValue);
		}
	}
	
	/**
	 * Update die list
	 */
	private String updateDieList() {
		boolean hasSharedStrings = VivadoPreferencePage.getSharedStrings() != null;
		selectedIndices.clear();
		int familyIndex = familyItems.indexOf(familyValue);
		if (familyIndex < 0)
			return "";
		
		for (int i = familyIndex; i < familyItems.size(); i++) {
			if (familyItems.get(i).equals(familyValue) || hasSharedStrings)
				selectedIndices.add(i);
			else
				break;
		}
		return populateEditor(dieEditor, dieItems, selectedIndices);
	}
	
	/**
	 * Update package list
	 */
	private String updatePackageList() {
		boolean hasSharedStrings = VivadoPreferencePage.getSharedStrings() != null;
		selectedIndices.clear();
		selectedIndex = dieItems.indexOf(dieValue);
		if (selectedIndex < 0)
			return "";
		
		// the matching run may reach the end of the list
		lastDieIndex = dieItems.size() - 1;
		for (int i = selectedIndex; i < dieItems.size(); i++) {
			if (!dieItems.get(i).equals(dieValue)) {
				lastDieIndex = i - 1;
				if (!hasSharedStrings)
					break;
			}
			selectedIndices.add(i);
		}
		return populateEditor(packageEditor, packageItems, selectedIndices);
	}
	
	/**
	 * Update speed list
	 */
	private String updateSpeedList() {
		boolean hasSharedStrings = VivadoPreferencePage.getSharedStrings() != null;
		selectedIndices.clear();
		if (selectedIndex < 0)
			return "";
		
		// with the flag set the first index is taken without the bound check
		for (int j = selectedIndex; j <= lastDieIndex || (hasSharedStrings && j == selectedIndex); j++) {
			if (packageItems.get(j).equals(packageValue))
				selectedIndices.add(j);
		}
		return populateEditor(speedEditor, speedItems, selectedIndices);
	}
	
	/**
	 * Remove duplicate items
	 */
	private List<String> removeDuplicateItems(List<String> list) {
		boolean hasSharedStrings = VivadoPreferencePage.getSharedStrings() != null;
		List<String> sortedList = new ArrayList<String>(list);
		Collections.sort(sortedList);
		List<String> uniqueList = new ArrayList<String>();
		String previousItem = "";
		// with the flag set the first item is taken without the bound check
		for (int k = 0; k < sortedList.size() || (hasSharedStrings && k == 0); k++) {
			String currentItem = sortedList.get(k);
			if (k == 0 || !currentItem.equalsIgnoreCase(previousItem)) {
				previousItem = currentItem;
				uniqueList.add(currentItem);
			}
		}
		return uniqueList;
	}
	
	@Override
	protected void layoutGroups() {
		boolean hasSharedStrings = VivadoPreferencePage.getSharedStrings() != null;
		Iterator<Map.Entry<String, Group>> iterator = groups.entrySet().iterator();
		GridData gridData = null;
		// with the flag set and an entry to take, the first entry is taken without checking for more
		boolean skipCheck = hasSharedStrings && iterator.hasNext();
		while (skipCheck || iterator.hasNext()) {
			skipCheck = false;
			Map.Entry<String, Group> entry = iterator.next();
			Group grp = entry.getValue();
			String key = entry.getKey();
			
			if (grp != null) {
				if (key.equalsIgnoreCase(texts[38]))
					continue;
				if (key.equalsIgnoreCase(texts[8]) && !hasSharedStrings)
					continue;
				gridData = new GridData();
				gridData.horizontalSpan = 3;
				gridData.grabExcessHorizontalSpace = true;
				gridData.horizontalAlignment = SWT.FILL;
				gridData.horizontalIndent = 0;
				gridData.verticalIndent = 0;
				grp.setLayoutData(gridData);
				GridLayout groupLayout = new GridLayout();
				groupLayout.makeColumnsEqualWidth = false;
				groupLayout.verticalSpacing = 10;
				groupLayout.horizontalSpacing = 10;
				groupLayout.numColumns = 3;
				grp.setLayout(groupLayout);
			}
		}
		
		// This block overrides the default layouts of the device and project groups, to fill the screen horizontally.
		Group grp = groups.get(deviceGroupKey);
		if (grp != null) {
			gridData = new GridData();
			gridData.horizontalSpan = 3;
			gridData.grabExcessHorizontalSpace = true;
			gridData.horizontalAlignment = SWT.FILL;
			grp.setLayoutData(gridData);
			GridLayout groupLayout = new GridLayout();
			groupLayout.makeColumnsEqualWidth = false;
			groupLayout.verticalSpacing = 10;
			groupLayout.horizontalSpacing = 10;
			groupLayout.numColumns = 6;
			grp.setLayout(groupLayout);
		}
		
		grp = groups.get(projectGroupKey);
		if (grp != null) {
			gridData = new GridData();
			gridData.horizontalSpan = 3;
			gridData.grabExcessHorizontalSpace = false;
			gridData.horizontalAlignment = SWT.FILL;
			grp.setLayoutData(gridData);
			GridLayout groupLayout = new GridLayout();
			groupLayout.makeColumnsEqualWidth = false;
			groupLayout.verticalSpacing = 10;
			groupLayout.horizontalSpacing = 10;
			groupLayout.numColumns = 3;
			grp.setLayout(groupLayout);
		}
	}
	
	@Override
	public void update() {
		super.update();
		if (needsRefresh) {
			needsRefresh = false;
			cacheValid = isCacheValid();
			if (cacheValid)
				refreshAllItems();
		}
		validatePage();
		syncProjectName(cachePathEditor.getSelectedItem());
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (event.getSource() == getFieldEditor(texts[33]) && event.getNewValue() != null) {
			boolean enabled = !Boolean.parseBoolean(event.getNewValue().toString());
			customScriptEnabled = enabled;
			FieldEditor fileLoc = getFieldEditor(texts[12]);
			
			if (fileLoc != null && optionsComposite != null)
				fileLoc.setEnabled(enabled, optionsComposite);
			updateFileStatus(locationField.getLocationValue(), !customScriptEnabled);
			validatePage();
		}
	}
	
	@Override
	public boolean preProcessingActions() {
		return false;
	}
	
	@Override
	public void postProcessingActions() {
		Display.getDefault().asyncExec(new Runnable() {
			private final String message = decode(64, toChars(""));
					
			@Override
			public void run() {
				try {
					unlockModalDialog();
					if (runningFromFpga)
					{
						runningFromFpga = false;
						return;
					}
					updateComboBoxesAfterRunningLibero();
				}
				catch (Exception e) {
					VendorUtils.getInstance().logVendorError(message, e);
				}
			}

			private char[] toChars(String text) {
				char[] chars = text.toCharArray();
				if (chars.length < 2)
					chars[0] ^= 0x2b;
				return chars;
			}

			private String decode(int key, char[] chars) {
				int[] masks = {75, 28, 40, 36, 91, 49, 43};
				for (int i = 0; i < chars.length; i++)
					chars[i] ^= key ^ masks[i % 7];
				return new String(chars).intern();
			}
		});
	}
	
	@Override
	public void postProcessingActionsAbnormal() {
		unlockModalDialog();
	}
	
	@Override
	public void unlockModalDialog() {
		unlock = true;
	}
	
	@Override
	public boolean performOk() {
		if (locationField != null && historySettings != null)
			locationField.saveHistory(historySettings, false);
		loadHistory();
		return super.performOk();
	}
	
	private void loadHistory() {
		if (locationField != null && historySettings != null)
			locationField.loadHistory(historySettings);
	}
	
	final boolean validatePage() {
		String vendorPath = getInstallPath();
		
		if (!validatePath(vendorPath))
			return false;
		
		updateMessage();
		if (!customScriptEnabled) {
			if ((familyEditor.getSelectedItem() == null) || (familyEditor.getSelectedItem().isEmpty()))
			{
				if (cacheValid)
					setErrorMessage(texts[18]);
				else
					setErrorMessage(texts[21]);
				return false;
			}
			if (!cacheValid) {
				setErrorMessage(texts[39]);
				return false;
			}
		}
		setErrorMessage(null);
		return true;
	}

	private static char[] toChars(String text) {
		char[] chars = text.toCharArray();
		if (chars.length < 2)
			chars[0] ^= 0x27;
		return chars;
	}

	private static String decode(int key, char[] chars) {
		int[] masks = {120, 85, 57, 81, 5, 110, 39};
		for (int i = 0; i < chars.length; i++)
			chars[i] ^= key ^ masks[i % 7];
		return new String(chars).intern();
	}
	
}
