/*
 * Preference page for protocol detection settings: detection on or off, underscore separator,
 * protocol-aware block-diagram visualization, folding, and a table of protocol names.
 * createFieldEditors copies each setting twice from ProtocolsPrefs, as a saved value and a working
 * value, and propertyChange then updates only the working value. It also builds the table through
 * createControls. On apply or OK, loadPrefs refreshes the saved values from the store, and
 * comparing saved with working values decides whether to switch native detection, store the
 * protocol list, refresh editor folding, reload open projects or rebuild the block diagram. A
 * table listener strips empty, duplicate and prefix-overlapping protocol names.
 */
package com.raltetor.svassist.prefs.ui;

import com.raltetor.prefs.core.EcPreferencesStoreMgr;
import com.raltetor.prefs.ui.EcPreferencesPage;
import com.raltetor.prefs.ui.EcPreferencesUiUtils;
import com.raltetor.svassist.common.EcCommonConstants;
import com.raltetor.svassist.common.TemplateEditorUtility;
import com.raltetor.svassist.common.ui.table.CustomEntriesProvider;
import com.raltetor.svassist.common.ui.table.CustomTableComposite;
import com.raltetor.svassist.common.ui.table.IEntryListViewer;
import com.raltetor.svassist.common.ui.table.TableEntry;
import com.raltetor.svassist.core.dll.EcModelNative;
import com.raltetor.svassist.core.project.EcProjectManager;
import com.raltetor.svassist.core.utils.ProtocolUtils;
import com.raltetor.svassist.core.utils.ProtocolsPrefs;
import com.raltetor.svassist.strings.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.eclipse.cdt.ui.CUIPlugin;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.MessageBox;

/**
 * Page for protocols preferences
 *
 */
public class ProtocolsPage extends EcPreferencesPage {
	
	/**
	 * Each setting is held as a pair: the Saved field is the stored value before this apply, and
	 * the other field is the working value from the editors; performApply and performOk compare
	 * the two.
	 */
	private boolean protocolDetectionSaved = false;
	private boolean protocolDetectionEnabled = false;
	private boolean underscoreSeparatorSaved = false;
	private boolean underscoreSeparatorEnabled = false;
	private boolean rtlVisAwareSaved = false;
	private boolean rtlVisAwareEnabled = false;
	private boolean protocolsFoldedSaved = false;
	private boolean protocolsFolded = false;
	/**
	 * Last stored protocol list, compared position by position with the table rows in
	 * saveProtocolList.
	 */
	private List<String> protocolList = new ArrayList<String>();
	/**
	 * Name put into newly added rows; saveProtocolList skips rows still holding it. The two
	 * constructors take it from different STRINGS entries.
	 */
	private String defaultProtocol;
	public static String PROTOCOLS_PAGE;
	
	/**
	 * Looked up from the superclass groups map in createFieldEditors; the protocols group is
	 * nested in it, and the three editors are enabled relative to it.
	 */
	private Group parentGroup = null;
	private Group protocolsGroup = null;
	private CustomTableComposite protocolsTable = null;
	private FieldEditor detectionEditor = null;
	private FieldEditor underscoreEditor = null;
	private FieldEditor foldingEditor = null;
	
	/**
	 * Filled once by the static initializer; preference keys, labels and help ids on this page are
	 * read from it by index.
	 */
	private static final String[] STRINGS;
	
	/* Decodes the string table in two segments with different keys */
	static {
		String[] decoded = new String[18];
		int count = 0;
		String encoded = "";
		int length = ""
				.length();
		char chunkLength = '\u0013';
		int index = -1;
		while (true) {
			index++;
			decoded[count++] = decodeString(47, decodeChars(encoded.substring(index, index + chunkLength)));
			// Skips past the chunk onto its length char; the loop ends once that position reaches
			// the segment length.
			if ((index += chunkLength) >= length) {
				break;
			}
			chunkLength = encoded.charAt(index);
		}
		encoded = "";
		length = ""
				.length();
		chunkLength = '\u001b';
		index = -1;
		while (true) {
			index++;
			decoded[count++] = decodeString(14, decodeChars(encoded.substring(index, index + chunkLength)));
			if ((index += chunkLength) >= length) {
				break;
			}
			chunkLength = encoded.charAt(index);
		}
		STRINGS = decoded;
		// Assigned only after both segments are stored, so the index is valid.
		PROTOCOLS_PAGE = STRINGS[14];
	}
	
	/**
	 * Constructor
	 * 
	 * @param style the JFace layout style
	 */
	public ProtocolsPage(int style) {
		super(style);
		defaultProtocol = STRINGS[12];
	}
	
	/**
	 * Constructor
	 */
	public ProtocolsPage() {
		super();
		defaultProtocol = STRINGS[3];
	}

	@Override
	protected Control createContents(Composite parent) {		
		// Context help is attached to the parent before the superclass builds the page's contents.
		EcPreferencesUiUtils.getPreferencesFieldsFactory().setContextHelp(parent, STRINGS[0]);
		return super.createContents(parent);
	}
	
	@Override
	protected void createFieldEditors() {
		// Must run first so that the groups map and the field editors exist for the lookups below.
		super.createFieldEditors();
		
		// Working and saved values start equal, so pressing OK at once sees no change.
		protocolDetectionEnabled = ProtocolsPrefs.isProtocolDetectionEnabled();
		protocolDetectionSaved = protocolDetectionEnabled;
		underscoreSeparatorEnabled = ProtocolsPrefs.isProtocolUnderscoreSeparator();
		underscoreSeparatorSaved = underscoreSeparatorEnabled;
		rtlVisAwareEnabled = ProtocolsPrefs.isRTLVisProtocolAware();
		rtlVisAwareSaved = rtlVisAwareEnabled;
		protocolsFolded = ProtocolsPrefs.isProtocolsFolded();
		protocolsFoldedSaved = protocolsFolded;
		protocolList = ProtocolsPrefs.getProtocolList();
		parentGroup = this.groups.get(STRINGS[17]);
		detectionEditor = getFieldEditor(STRINGS[10]);
		underscoreEditor = getFieldEditor(STRINGS[13]);
		foldingEditor = getFieldEditor(STRINGS[7]);
		
		// Needs parentGroup and the three editors set above, and fills the table from
		// protocolList.
		createControls();
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
		
		// Toggling detection enables or disables the table and the three editors to match; the
		// other editors below only update their working flag. Events with a null new value are
		// ignored.
		if (event.getSource() == getFieldEditor(STRINGS[2])) {
			if (event.getNewValue() != null) {
				// parseBoolean gives true only for "true" in any letter case, and false for
				// anything else.
				protocolDetectionEnabled = Boolean.parseBoolean(event.getNewValue().toString());
				protocolsTable.setEnabled(protocolDetectionEnabled);
				detectionEditor.setEnabled(protocolDetectionEnabled, parentGroup);
				underscoreEditor.setEnabled(protocolDetectionEnabled, parentGroup);
				foldingEditor.setEnabled(protocolDetectionEnabled, parentGroup);
			}
		}
		
		if (event.getSource() == getFieldEditor(STRINGS[16])) {
			if (event.getNewValue() != null) {
				underscoreSeparatorEnabled = Boolean.parseBoolean(event.getNewValue().toString());
			}
		}
		
		if (event.getSource() == getFieldEditor(STRINGS[15])) {
			if (event.getNewValue() != null) {
				rtlVisAwareEnabled = Boolean.parseBoolean(event.getNewValue().toString());
			}
		}
		
		if (event.getSource() == getFieldEditor(STRINGS[4])) {
			if (event.getNewValue() != null) {
				this.protocolsFolded = Boolean.parseBoolean(event.getNewValue().toString());
			}
		}
	}
	
	@Override
	protected void performDefaults() {
		super.performDefaults();
		
		/* Reset the Table Item */
		protocolsTable.clearFilter();
		
		// Working flags take the store defaults without writing them. The saved values stay
		// untouched, so a later apply sees the difference.
		protocolDetectionEnabled = getPreferenceStore().getDefaultBoolean(STRINGS[6]);
		underscoreSeparatorEnabled = getPreferenceStore().getDefaultBoolean(STRINGS[16]);
		rtlVisAwareEnabled = getPreferenceStore().getDefaultBoolean(STRINGS[15]);
		protocolsFolded = getPreferenceStore().getDefaultBoolean(STRINGS[4]);
		// Default protocol list for this page's layer; populateTable replaces every row and
		// reapplies enablement.
		String[] defaultProtocols = EcPreferencesStoreMgr.getInstance().
				getPreferenceDefaultValues(STRINGS[8], getLayer());
		populateTable(Arrays.asList(defaultProtocols));	
	}
	
	@Override
	protected void performApply() {
		// Saved values are refreshed from the store before the superclass writes the editor
		// values, so the comparisons below are against the state before this apply.
		loadPrefs();	
		
		// If the superclass refuses, nothing else is applied.
		if (!super.performOk()) {
			return;
		}
		
		boolean separatorChanged = false;
		boolean reloadNeeded = false;
		
		if (protocolDetectionSaved != protocolDetectionEnabled) {
			EcModelNative.getInstance().internalSetProtocolDetection(protocolDetectionEnabled);
			reloadNeeded = true;
		}
		
		if (underscoreSeparatorSaved != underscoreSeparatorEnabled) {		
			separatorChanged = true;
		}
		
		// saveProtocolList is the left operand, so it always runs and writes a changed list even
		// when the separator also changed.
		boolean reloadProtocolInfoNeeded = saveProtocolList() || separatorChanged;
		reloadNeeded = isReloadNeeded(reloadNeeded, reloadProtocolInfoNeeded);
		// A reload always brings a folding refresh with it.
		boolean foldSettingsChanged = reloadNeeded || (protocolsFoldedSaved != protocolsFolded);
		boolean rebuildNeeded = isRebuildNeeded(reloadProtocolInfoNeeded);
		
		if (foldSettingsChanged) {
			TemplateEditorUtility.updateEditorsFoldingDirty();		
		}
		
		if (reloadNeeded) {
			String[] openProjs = EcProjectManager.getAllOpenProjects();
			
			// With no open projects the method returns here, skipping the rebuild and the folding
			// reconcile.
			if (openProjs.length <= 0) {
				return;
			}
	
			// If the user agrees, projects are reloaded and the rebuild and reconcile are skipped.
			// If the user declines, both still run.
			if (TemplateEditorUtility.askYesNo(Messages.SettingChangedTitle, Messages.AskForReloadAllProject)) {
				TemplateEditorUtility.reloadProjects(openProjs);
				return;
			}
		}
		
		if (rebuildNeeded) {
			EcModelNative.getInstance().applyBlockDiagramNewPrefs();
		}
		
		if (foldSettingsChanged) {
			TemplateEditorUtility.reconcileFoldingOfActiveEditor();
		}
	}
	
	@Override
	public boolean performOk() {
		loadPrefs();
		
		// Unlike performApply, this never prompts. A reload is reported to the dialog container as
		// FULL_RELOAD, and folding is reconciled at once. The superclass result is returned, but
		// the steps below run even when it is false.
		ProtocolUtils.initialize();
		
		boolean ok = super.performOk();
		boolean separatorChanged = false;
		boolean reloadNeeded = false;
		
		if (protocolDetectionSaved != protocolDetectionEnabled) {
			EcModelNative.getInstance().internalSetProtocolDetection(protocolDetectionEnabled);
			reloadNeeded = true;
		}
		
		if (underscoreSeparatorSaved != underscoreSeparatorEnabled) {
			separatorChanged = true;
		}
		
		boolean reloadProtocolInfoNeeded = saveProtocolList() || separatorChanged;
		reloadNeeded = isReloadNeeded(reloadNeeded, reloadProtocolInfoNeeded);
		boolean foldSettingsChanged = reloadNeeded || (protocolsFoldedSaved != protocolsFolded);
		boolean rebuildNeeded = isRebuildNeeded(reloadProtocolInfoNeeded);
		
		if (foldSettingsChanged) {
			TemplateEditorUtility.updateEditorsFoldingDirty();
			TemplateEditorUtility.reconcileFoldingOfActiveEditor();	
		}
		
		if (rebuildNeeded) {
			EcModelNative.getInstance().applyBlockDiagramNewPrefs();
		}
		
		if (reloadNeeded) {			
			TemplateEditorUtility.updatePreferencesDialogStatus(getContainer(), EcCommonConstants.BuildType.FULL_RELOAD);
			TemplateEditorUtility.updateEditorsFoldingDirty();
		}
		
		return ok;
	}
	
	/**
	 * A reload is needed if protocol detection was toggled, or if the protocol
	 * information changed while detection was and stays enabled.
	 */
	private boolean isReloadNeeded(boolean detectionChanged, boolean protocolInfoChanged) {
		// Example: detection saved true and still true with the list changed gives true. Detection
		// off in both with only the separator changed gives false.
		if (!detectionChanged && (!protocolInfoChanged || !protocolDetectionSaved || !protocolDetectionEnabled)) {
			return false;
		}
		return true;
	}
	
	/**
	 * The block diagram must be rebuilt if protocol aware visualization was switched
	 * on or off, or if the protocol information changed while it stays active.
	 */
	private boolean isRebuildNeeded(boolean protocolInfoChanged) {
		// Awareness means detection and RTL visualization both on. Example: both saved true, then
		// visualization switched off, makes awarenessTurnedOff true, so a rebuild follows.
		boolean awarenessTurnedOff = protocolDetectionSaved && rtlVisAwareSaved
				&& (!protocolDetectionEnabled || !rtlVisAwareEnabled);
		boolean awarenessTurnedOn = protocolDetectionEnabled && rtlVisAwareEnabled
				&& (!protocolDetectionSaved || !rtlVisAwareSaved);
		boolean protocolsChangedWhileAware = rtlVisAwareSaved && rtlVisAwareEnabled
				&& protocolDetectionSaved && protocolDetectionEnabled && protocolInfoChanged;
		if (!awarenessTurnedOff && !awarenessTurnedOn && !protocolsChangedWhileAware) {
			return false;
		}
		return true;
	}
	
	/**
	 * Load protocol preference settings from store to member variables.
	 */
	private void loadPrefs() {
		// protocolList is reloaded too, so saveProtocolList compares against what is now stored.
		protocolDetectionSaved = ProtocolsPrefs.isProtocolDetectionEnabled();
		underscoreSeparatorSaved = ProtocolsPrefs.isProtocolUnderscoreSeparator();
		rtlVisAwareSaved = ProtocolsPrefs.isRTLVisProtocolAware();	
		protocolsFoldedSaved = ProtocolsPrefs.isProtocolsFolded();
		protocolList = ProtocolsPrefs.getProtocolList();
	}

	/**
	 * Populates table with given list values
	 * @param protocols List of values to override the table
	 */
	private void populateTable(List<String> protocols) {
		// Enablement is reapplied here because this is also called from performDefaults, where the
		// detection flag may have changed.
		protocolsTable.setEnabled(protocolDetectionEnabled);
		String[] sharedStrings = VivadoPreferencePage.getSharedStrings();
		detectionEditor.setEnabled(protocolDetectionEnabled, parentGroup);
		underscoreEditor.setEnabled(protocolDetectionEnabled, parentGroup);
		foldingEditor.setEnabled(protocolDetectionEnabled, parentGroup);
		
		protocolsTable.clearAllEntries();
		for (String protocol : protocols) {
			List<String> row = new ArrayList<String>();
			row.add(protocol);
			// Second cell is always empty; that column is hidden in createControls.
			row.add("");
			protocolsTable.addRow(row);			
		}
	}
	
	/**
	 * Create and display controls for the preferences page
	 */
	private void createControls() {
		
		final int horizontalSpacing = 10;
		final int verticalSpacing = 10;
		GridLayout parentLayout = new GridLayout(1, false);
		
		parentLayout.horizontalSpacing = horizontalSpacing;
		parentLayout.verticalSpacing = verticalSpacing;
		parentGroup.setLayout(parentLayout);
		
		GridData gd = new GridData(GridData.FILL_BOTH);
		parentGroup.setLayoutData(gd);
		
		protocolsGroup = new Group(parentGroup, SWT.SHADOW_IN);
		
		protocolsGroup.setText(STRINGS[11]);
		GridLayout protocolsLayout = new GridLayout(1, false);
		protocolsLayout.horizontalSpacing = horizontalSpacing;
		protocolsLayout.verticalSpacing = verticalSpacing;
		protocolsGroup.setLayout(protocolsLayout);
		
		gd = new GridData(GridData.FILL_BOTH);
		protocolsGroup.setLayoutData(gd);
		
		CustomEntriesProvider customProvider = new CustomEntriesProvider();
		
		// First column is 180 pixels wide, second is 50; the boolean passed is true only for the
		// first.
		customProvider.addTableColumn(STRINGS[5], CustomTableComposite.EditorTypes.STRING, 180,  true);
		customProvider.addTableColumn(STRINGS[9], CustomTableComposite.EditorTypes.STRING, 50,  false);
		
		List<String> defaultEntries = new ArrayList<String>();
		defaultEntries.add(defaultProtocol);
		defaultEntries.add("");

		// Template row for new entries, holding defaultProtocol and an empty second cell.
		customProvider.setDefaultEntry(defaultEntries);
		customProvider.setCreateEmptyRow(false);
		customProvider.hideColumn(1);
		protocolsTable = 
				new CustomTableComposite(protocolsGroup, SWT.NONE, customProvider, true, false, true, true, false);
	
		gd = new GridData(SWT.NONE, SWT.FILL, false, true, 1, 1);
		gd.widthHint = 280;
		// Height is five character rows, converted to pixels for the current font.
		gd.heightHint = convertHeightInCharsToPixels(5);
		
		protocolsTable.setLayoutData(gd);
		
		/* Control listeners */
		protocolsTable.addTableEntryListModifyListener(new IEntryListViewer() {
			
			// Three strings: the error dialog title and two pieces joined around the protocol
			// names in the message.
			private final static String[] messages;
			
			static {
				String[] decoded = new String[3];
				int count = 0;
				String encoded = "";
				int length = ""
						.length();
				char chunkLength = '\u0010';
				int index = -1;
				while (true) {
					index++;
					decoded[count++] = decodeString(75, decodeChars(encoded.substring(index, index + chunkLength)));
					if ((index += chunkLength) >= length) {
						break;
					}
					chunkLength = encoded.charAt(index);
				}
				messages = decoded;
			}
			
			@Override
			public void removeEntry(TableEntry entry) {
				
			}
			
			@Override
			public void updateEntry(final TableEntry entry, int index) {
				// Any cell edit triggers a full rescan of the table.
				checkDuplicates();
			}
			
			@Override
			public void addEntry(final TableEntry entry) {
				if (entry != null) {
					String protocol = entry.getCellValue(0).toString();
					
					// Only new rows that still hold defaultProtocol trigger a rescan; other added
					// rows are not checked here.
					if ((protocol != null) && !protocol.isEmpty() && protocol.equals(defaultProtocol)) {
						checkDuplicates();
					}
				}
			}

			@Override
			public void moveEntryUp(TableEntry entry, int index) {
				
			}

			@Override
			public void moveEntryDown(TableEntry entry, int index) {
				
			}
			
			/**
			 * Removes empty and duplicate protocols from the table. A protocol that is a
			 * prefix of another one is removed as well and reported in an error dialog.
			 */
			private void checkDuplicates() {
				Set<String> checkSet = new HashSet<String>();
				final String[] sharedStrings = VivadoPreferencePage.getSharedStrings();
				Vector<TableEntry> foundDuplicates = new Vector<TableEntry>();
				for (TableEntry checkEntry : protocolsTable.getEntryList().getEntries()) {
					// Names are lowercased, so all comparisons in this scan ignore letter case.
					String proto = checkEntry.getCellValue(0).toString().toLowerCase();

					if (proto.isEmpty() || checkSet.contains(proto)){
						foundDuplicates.add(checkEntry);
					}else{
						boolean unique = true;
						for (String existingProtocol : checkSet){
							
							String beforeProto="";
							String afterProto="";
							// Example: "axi" is kept first, then "AXI4" becomes "axi4", which
							// starts with "axi"; an error dialog names both and the later row is
							// removed.
							if (existingProtocol.startsWith(proto)){
								beforeProto=proto;
								afterProto=existingProtocol;
							}else if (proto.startsWith(existingProtocol)){
								beforeProto=existingProtocol;
								afterProto=proto;
							}
							
							// Neither name is a prefix of the other, so the next kept name is
							// tried. Equal names never reach here because the contains check
							// catches them first.
							if (beforeProto.isEmpty() || afterProto.isEmpty()){
								continue;
							}
							
							unique=false;
							foundDuplicates.add(checkEntry);
							String message = messages[2];
							message+=beforeProto;
							message+=messages[0];
							message+=afterProto;
							message+="";
							MessageBox mb = new MessageBox(CUIPlugin.getActiveWorkbenchShell(), SWT.ICON_ERROR | SWT.OK);
							mb.setText(messages[1]);
							mb.setMessage(message);
							mb.open();
							
							// At most one dialog per offending row.
							break;
						}
						
						if (unique){
							checkSet.add(proto);
						}						
					}
				}
				
				// Rows are removed only after the scan, so the entry list is not changed while it
				// is being iterated.
				for (TableEntry entryToRemove : foundDuplicates) {
					protocolsTable.getEntryList().removeEntry(entryToRemove);
				}
			}
			
			private static char[] decodeChars(String s) {
				char[] chars = s.toCharArray();
				if (chars.length < 2) {
					// A single-char chunk gets an extra XOR before decodeString.
					chars[0] ^= 4;
				}
				return chars;
			}
			
			private static String decodeString(int key, char[] chars) {
				for (int i = 0; i < chars.length; i++) {
					int mask;
					// The mask cycles every 7 positions and is combined with the key; the result
					// is interned.
					switch (i % 7) {
						case 0:
							mask = 83;
							break;
						case 1:
							mask = 79;
							break;
						case 2:
							mask = 94;
							break;
						case 3:
							mask = 108;
							break;
						case 4:
							mask = 81;
							break;
						case 5:
							mask = 7;
							break;
						default:
							mask = 4;
							break;
					}
					chars[i] = (char) (chars[i] ^ (key ^ mask));
				}
				return new String(chars).intern();
			}
			
		});
	
		/* Populate the table for the first time */
		populateTable(protocolList);
		
	}
	
	/**
	 * Retrieves and stores protocol list.
	 * @return True if protocol list was modified and protocol detection is enabled, otherwise False
	 */
	private boolean saveProtocolList() {
		boolean protocolsModified = false;
		List<String> newProtocols = new ArrayList<String>();
		String[] sharedStrings = VivadoPreferencePage.getSharedStrings();
		
		// i counts kept rows. A mismatch at position i, or more kept rows than stored ones, marks
		// the list modified. Example: stored [a, b] with table [a, c] fails at i=1, and table [a]
		// leaves i=1 below 2.
		int i = 0;
		for (TableEntry entry : protocolsTable.getEntryList().getEntries()) {
			String protocol = entry.getCellValue(0).toString();
			
			// Empty rows and rows still holding defaultProtocol are dropped. The comparison here
			// is case-sensitive.
			if (!protocol.isEmpty() && !protocol.equals(defaultProtocol)) {
				if (i >= protocolList.size() || !protocolList.get(i).equals(protocol)) {
					protocolsModified = true;
				}
				i++;
				newProtocols.add(protocol);
			}
		}
		
		if (i < protocolList.size()) {
			protocolsModified = true;
		}
		
		if (protocolsModified) {
			EcPreferencesStoreMgr.getInstance().setPreferenceValue(STRINGS[1], 
					newProtocols.toArray(new String[0]), getLayer());
		}
		
		// A changed list is written even when detection is off, but it counts as a change only
		// while detection is enabled.
		return protocolsModified && protocolDetectionEnabled;
	}
	
	private static char[] decodeChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			// A single-char chunk gets an extra XOR before decodeString.
			chars[0] ^= 0x54;
		}
		return chars;
	}
	
	private static String decodeString(int key, char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int mask;
			// The mask cycles every 7 positions and is combined with the key; the result is
			// interned.
			switch (i % 7) {
				case 0:
					mask = 100;
					break;
				case 1:
					mask = 57;
					break;
				case 2:
					mask = 94;
					break;
				case 3:
					mask = 16;
					break;
				case 4:
					mask = 114;
					break;
				case 5:
					mask = 70;
					break;
				default:
					mask = 84;
					break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}
}
