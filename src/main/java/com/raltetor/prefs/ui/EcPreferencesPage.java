package com.raltetor.prefs.ui;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

import com.raltetor.prefs.core.EcPreferencesStoreMgr;

/**
 * Base of the preference pages: the page's layer and store, its field editors and named groups by key.
 */
public abstract class EcPreferencesPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	/** The kinds of field {@link #addNewPreference} creates. */
	public enum UIType {
		CheckBox, FilePath
	}

	/** Name of the project whose settings the page edits (set by the pages from their layer). */
	public String projectName;
	/** The page's preference layer: a project name, or the workspace layer. Nothing gives a page a project, so pages get the workspace layer. */
	protected String layer = EcPreferencesStoreMgr.WORKSPACE_LAYER;
	/** Field editors by key. */
	protected final Map<String, FieldEditor> fieldEditors = new LinkedHashMap<>();
	/** Named groups by key. */
	protected final Map<String, Group> groups = new LinkedHashMap<>();
	/** The page is hosted in a wizard (no compile button or preference link, compile on OK); no wizard hosts a page here, so it stays false. */
	protected boolean wizardMode;

	public EcPreferencesPage() {
	}

	/** @param style the JFace layout style, {@link #FLAT} or {@link #GRID} */
	public EcPreferencesPage(int style) {
		super(style);
	}

	@Override
	public void init(IWorkbench workbench) {
	}

	public String getLayer() {
		return layer;
	}

	@Override
	protected IPreferenceStore doGetPreferenceStore() {
		return EcPreferencesStoreMgr.getInstance().getPreferenceStore(getLayer());
	}

	/** Creates no field editors; the pages create their own after calling this. */
	@Override
	protected void createFieldEditors() {
	}

	/** Creates the fields, then lays out the named groups. */
	@Override
	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);
		layoutGroups();
		return contents;
	}

	/** Hook: gives the named groups their layout. */
	protected void layoutGroups() {
	}

	/** Called by the preference dialog when it refreshes the page: re-checks the validity of the field editors. */
	public void update() {
		checkState();
	}

	protected FieldEditor getFieldEditor(String key) {
		return fieldEditors.get(key);
	}

	/**
	 * Creates a field of the given type on parent, registers it with the page under key and returns it.
	 * @param extension FilePath: file-name filter of the browse dialog, "" for none
	 * @param directory FilePath: browse for a folder instead of a file
	 * @param width FilePath: width hint of the location box
	 */
	protected FieldEditor addNewPreference(String key, UIType type, String label, String extension, String toolTip,
			boolean directory, int width, Composite parent) {
		int before = parent.getChildren().length;
		FieldEditor editor = type == UIType.CheckBox ? new BooleanFieldEditor(key, label, parent)
				: new EcLocationField(key, label, extension, directory, parent);
		Control[] controls = parent.getChildren();
		for (int i = before; i < controls.length; i++)
			controls[i].setToolTipText(toolTip);
		if (editor instanceof EcLocationField location)
			((GridData) location.getComboBox().getLayoutData()).widthHint = width;
		editor.setPage(this);
		editor.setPropertyChangeListener(this);
		EcPreferencesUiUtils.setStoreToField(editor, getPreferenceStore());
		addField(editor);
		fieldEditors.put(key, editor);
		return editor;
	}
}
