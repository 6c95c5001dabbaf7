/*
 * Builds a page subclass inside a real PreferenceDialog and checks that field creation runs before
 * group layout, that each editor is found through one registry, that page and editors share the
 * store the store manager holds for the page's layer, that performOk writes a value and that
 * update() re-checks validity.
 */
package com.raltetor.prefs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import com.raltetor.prefs.core.EcPreferencesStoreMgr;

public class EcPreferencesPageTest {

	/** Records the order of the hooks; lays its group out the way the pages do. */
	static class TestPage extends EcPreferencesPage {
		/**
		 * Holds "fields" and "layout" in the order the hooks run.
		 */
		final List<String> calls = new ArrayList<>();

		@Override
		protected void createFieldEditors() {
			// The base fields are created first, then this page's own.
			super.createFieldEditors();
			calls.add("fields");
			// A CheckBox entry becomes a BooleanFieldEditor and a FilePath entry an
			// EcLocationField, and "tip" becomes the tooltip of the location's combo, as asserted
			// below.
			addNewPreference("test.check", UIType.CheckBox, "Check", "", "tip", false, 100, getFieldEditorParent());
			addNewPreference("test.loc", UIType.FilePath, "Location", "", "tip", false, 100, getFieldEditorParent());
			// This editor is added with addField, not addNewPreference; empty text is not allowed,
			// so while it stays empty the page cannot be valid.
			StringFieldEditor required = new StringFieldEditor("test.required", "Required", getFieldEditorParent());
			required.setEmptyStringAllowed(false);
			addField(required);
			// Puts a group into the base class's map so layoutGroups has something to lay out.
			groups.put("g", new Group(getFieldEditorParent(), SWT.NONE));
		}

		@Override
		protected void layoutGroups() {
			calls.add("layout");
			groups.get("g").setLayoutData(new GridData());
		}
	}

	@Test
	public void createsFieldsThenLaysOutGroupsAndRegistersEditorsInOnePlace() {
		Shell shell = new Shell(Display.getDefault());
		TestPage page = new TestPage();
		PreferenceManager manager = new PreferenceManager();
		manager.addToRoot(new PreferenceNode("test", page));
		PreferenceDialog dialog = new PreferenceDialog(shell, manager);
		try {
			// Creating the dialog builds the page's controls, which runs createFieldEditors and
			// then layoutGroups.
			dialog.create();
			assertEquals(List.of("fields", "layout"), page.calls);
			assertTrue(page.groups.get("g").getLayoutData() instanceof GridData);

			FieldEditor location = page.getFieldEditor("test.loc");
			assertTrue(location instanceof EcLocationField);
			// getFieldEditor and the fieldEditors map return the same object, so both read one
			// registry.
			assertSame(location, page.fieldEditors.get("test.loc"));
			assertTrue(page.getFieldEditor("test.check") instanceof BooleanFieldEditor);
			assertEquals("tip", ((EcLocationField) location).getComboBox().getToolTipText());

			assertSame(EcPreferencesStoreMgr.getInstance().getPreferenceStore(page.getLayer()), page.getPreferenceStore());
			assertSame(page.getPreferenceStore(), location.getPreferenceStore());
			((EcLocationField) location).setStringValue("/loc");
			// performOk stores the editors into the page's store, where the new location is then
			// read.
			page.performOk();
			assertEquals("/loc", page.getPreferenceStore().getString("test.loc"));

			// update() re-checks the editors: the empty required field makes the page invalid again
			page.setValid(true);
			page.update();
			assertFalse(page.isValid());
		} finally {
			dialog.close();
			shell.dispose();
		}
	}
}
