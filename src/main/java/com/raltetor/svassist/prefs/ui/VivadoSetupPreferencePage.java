package com.raltetor.svassist.prefs.ui;

import com.raltetor.prefs.core.EcPreferencesStoreMgr;
import com.raltetor.prefs.ui.EcLocationField;
import com.raltetor.prefs.ui.EcPreferencesUiUtils;
import com.raltetor.prefs.ui.IEcPreferencesFieldsFactory;
import com.raltetor.svassist.core.dll.EcUtilsNative;
import com.raltetor.svassist.vendor.VendorUtils;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

public class VivadoSetupPreferencePage extends VivadoPreferencePage {

	EcLocationField installLocationField = null;

	RadioGroupFieldEditor radioGroupEditor = null;

	IDialogSettings dialogSettings;

	private static final String[] strings;

	// Decodes the obfuscated string table.
	static {
		String[] decoded = new String[9];
		int index = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\n';
		int offset = -1;
		outer: while (true) {
			int key = 107;
			offset++;
			String chunk = packed.substring(offset, offset + chunkLength);
			int pass = -1;
			while (true) {
				String value = decode(key, toChars(chunk));
				switch (pass) {
				case 0:
					decoded[index++] = value;
					if ((offset += chunkLength) < packedLength) {
						chunkLength = packed.charAt(offset);
						break;
					}
					strings = decoded;
					break outer;
				default:
					decoded[index++] = value;
					if ((offset += chunkLength) < packedLength) {
						chunkLength = packed.charAt(offset);
						continue outer;
					}
					packed = "";
					packedLength = "".length();
					chunkLength = '\u0005';
					offset = -1;
					break;
				}
				key = 82;
				offset++;
				chunk = packed.substring(offset, offset + chunkLength);
				pass = 0;
			}
		}
	}

	public VivadoSetupPreferencePage(int style) {
		super(style);
	}

	public VivadoSetupPreferencePage() {}

	@Override
	protected void createFieldEditors() {
		super.createFieldEditors();
	}

	@Override
	protected void performDefaults() {
		super.performDefaults();
	}

	@Override
	protected Control createContents(Composite parent) {

		Control contents = super.createContents(parent);

		IEcPreferencesFieldsFactory factory = EcPreferencesUiUtils.getPreferencesFieldsFactory();
		factory.setContextHelp(parent, strings[3]);

		dialogSettings = VendorUtils.getInstance().getVendorDialogSettings(vendor);
		projectName = PreferencePageUtils.getProjectName(getLayer());
		installLocationField = (EcLocationField) getFieldEditor(strings[0]);

		Composite radioParent = new Composite(getFieldEditorParent(), SWT.LEFT);

		radioGroupEditor = new RadioGroupFieldEditor(strings[5], strings[2], 3, new String[][]{
				// { label, value}
				{ strings[8], strings[7] }, { strings[4], strings[6] } }, radioParent); //$NON-NLS-1$
		GridData labelData = (GridData) radioGroupEditor.getLabelControl(radioParent).getLayoutData();
		labelData.horizontalSpan = 1;
		labelData.horizontalIndent = 0;
		labelData.horizontalAlignment = SWT.FILL;

		GridLayout layout = new GridLayout();
		layout.makeColumnsEqualWidth = false;
		layout.numColumns = 3;
		layout.marginWidth = 0;

		radioParent.setLayout(layout);
		radioGroupEditor.setPage(this);
		radioGroupEditor.setPropertyChangeListener(this);
		EcPreferencesUiUtils.setStoreToField(radioGroupEditor, EcPreferencesStoreMgr.getInstance().getPreferenceStore(getLayer()));
		addField(radioGroupEditor);

		fieldEditors.put(strings[1], radioGroupEditor);

		radioGroupEditor.load();
		loadHistory();
		bindLocationListener();
		return contents;
	}

	protected void layoutGroups() {
		int count = 0;
		String[] sharedStrings = VivadoPreferencePage.getSharedStrings();
		Iterator<Map.Entry<String, Group>> iterator = groups.entrySet().iterator();

		while (true) {
			if (!(sharedStrings != null && count == 0 && !groups.isEmpty() || iterator.hasNext())) {
				break;
			}
			count = 0;
			Map.Entry<String, Group> entry = iterator.next();
			Group group = entry.getValue();

			if (group != null) {
				GridData gridData = new GridData();
				gridData.horizontalSpan = 3;
				gridData.grabExcessHorizontalSpace = false;
				gridData.horizontalAlignment = SWT.FILL;

				group.setLayoutData(gridData);

				GridLayout layout = new GridLayout();
				layout.makeColumnsEqualWidth = false;
				layout.verticalSpacing = 10;
				layout.horizontalSpacing = 10;
				layout.numColumns = 3;
				group.setLayout(layout);
				count = 1;
			} else {
				count = 1;
			}
		}
	}

	private void bindLocationListener() {
		installLocationField.setPropertyChangeListener(new IPropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent event) {
				String path = (String) event.getNewValue();
				storeLocation(path);

			}
		});
	}

	private void storeLocation(String path) {
		installPathOverride = path;
		super.update();

	}

	@Override
	protected String resolveInstallPath() {

		if (installLocationField == null) {
			return "";
		}
		String path = installLocationField.getLocationValue();
		if (path == null) {
			return "";
		}
		String absolutePath = EcUtilsNative.getInstance().hardenAndMakeAbsolutePath(path, "", projectName);
		return VendorUtils.getInstance().normalizePath(absolutePath);
	}

	@Override
	public void update() {
		super.update();
		String path = installLocationField.getLocationValue();
		storeLocation(path);
	}

	@Override
	public boolean performOk() {
		if (installLocationField != null && dialogSettings != null) {
			installLocationField.saveHistory(dialogSettings, false);
		}

		loadHistory();

		return super.performOk();
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {

	}

	private void loadHistory() {
		if (installLocationField != null && dialogSettings != null) {
			installLocationField.loadHistory(dialogSettings);
		}
	}

	private static char[] toChars(String text) {
		char[] chars = text.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x19;
		}
		return chars;
	}

	private static String decode(int key, char[] chars) {
		for (int j = 0; j < chars.length; j++) {
			int mask;
			switch (j % 7) {
			case 0:
				mask = 0x5c;
				break;
			case 1:
				mask = 0x12;
				break;
			case 2:
				mask = 0x4c;
				break;
			case 3:
				mask = 0x1a;
				break;
			case 4:
				mask = 0x4a;
				break;
			case 5:
				mask = 0x60;
				break;
			default:
				mask = 0x19;
				break;
			}
			chars[j] = (char) (chars[j] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}
}
