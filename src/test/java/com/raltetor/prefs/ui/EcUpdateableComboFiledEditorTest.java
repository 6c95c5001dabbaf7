/*
 * Checks the updateable combo editor: replacing its items selects the given index, each change of
 * the selected item fires a VALUE event, and store and load move the selection to and from a
 * preference store. The listener logs each VALUE event as "old>new"; an empty side shows the old
 * or new value was empty.
 */
package com.raltetor.prefs.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EcUpdateableComboFiledEditorTest {

	private Shell shell;
	private EcUpdateableComboFiledEditor editor;
	private final List<String> events = new ArrayList<>();

	@Before
	public void setUp() {
		shell = new Shell(Display.getDefault());
		editor = new EcUpdateableComboFiledEditor("key", "Label", shell);
		// Only VALUE events are kept, so other property changes do not disturb the expected list.
		editor.setPropertyChangeListener(e -> {
			if (FieldEditor.VALUE.equals(e.getProperty()))
				events.add(e.getOldValue() + ">" + e.getNewValue());
		});
		// The editor needs a store before store() and load() can work.
		EcPreferencesUiUtils.setStoreToField(editor, new PreferenceStore());
	}

	@After
	public void tearDown() {
		shell.dispose();
	}

	@Test
	public void replacingItemsSelectsTheGivenIndexAndReportsTheChange() {
		// Index 1 selects "b", the first event ">b".
		editor.addNewDataToCombo(new String[] { "a", "b" }, 1);
		assertArrayEquals(new String[] { "a", "b" }, editor.getComboBoxControl(shell).getItems());
		assertEquals("b", editor.getSelectedItem());
		// With no items there is nothing to select, so the selection becomes empty, the event
		// "b>".
		editor.addNewDataToCombo(new String[0], 0);
		assertEquals("", editor.getSelectedItem());
		// An item that is not in the list can still be set and is reported as ">c".
		editor.setSelectedItem("c");
		assertEquals(List.of(">b", "b>", ">c"), events);
	}

	@Test
	public void storesAndLoadsTheSelectedItem() {
		editor.setSelectedItem("x");
		editor.store();
		assertEquals("x", editor.getPreferenceStore().getString("key"));
		editor.getPreferenceStore().setValue("key", "y");
		// load() replaces the selection with the stored value.
		editor.load();
		assertEquals("y", editor.getSelectedItem());
	}
}
