/*
 * Drives the table composite through its buttons, filter field and cell editor in an open shell. A
 * recorder listener logs each list change as "kind:first cell[:index]" and asserts inside the
 * callback that the entry list already shows the change. create builds a two-column table with its
 * second column hidden and adds rows "a" and "b", so every log starts with their two add events;
 * the flags given to it decide which buttons and filter exist.
 */
package com.raltetor.svassist.common.ui.table;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.junit.After;
import org.junit.Test;

import com.raltetor.svassist.common.ui.table.CustomTableComposite.EditorTypes;

public class CustomTableCompositeTest {

	/**
	 * JUnit makes a new instance per test, so each test gets its own shell, disposed after it.
	 */
	private final Shell shell = new Shell(Display.getDefault());
	private final List<String> events = new ArrayList<String>();
	private CustomTableComposite table;

	@After
	public void dispose() {
		shell.dispose();
	}

	/** Records each call as "kind:cell0:index", checking the list already shows the change. */
	private final IEntryListViewer recorder = new IEntryListViewer() {
		public void addEntry(TableEntry e) {
			// addEntry comes after the entry is in the list and removeEntry after it is gone.
			assertTrue(table.getEntryList().getEntries().contains(e));
			events.add("add:" + e.getCellValue(0));
		}
		public void removeEntry(TableEntry e) {
			assertFalse(table.getEntryList().getEntries().contains(e));
			events.add("remove:" + e.getCellValue(0));
		}
		public void updateEntry(TableEntry e, int i) {
			events.add("update:" + e.getCellValue(0) + ":" + i);
		}
		public void moveEntryUp(TableEntry e, int i) {
			// The index given to a move is the entry's new position.
			assertSame(e, table.getEntryList().getEntries().get(i));
			events.add("up:" + e.getCellValue(0) + ":" + i);
		}
		public void moveEntryDown(TableEntry e, int i) {
			assertSame(e, table.getEntryList().getEntries().get(i));
			events.add("down:" + e.getCellValue(0) + ":" + i);
		}
	};

	/**
	 * flags must hold at least five values, handed in order to the constructor.
	 */
	private void create(boolean emptyRow, boolean... flags) {
		CustomEntriesProvider p = new CustomEntriesProvider();
		p.addTableColumn("name", EditorTypes.STRING, 100, true);
		p.addTableColumn("extra", EditorTypes.STRING, 50, false);
		// The default entry is what Add inserts, which gives the "add:def" event.
		p.setDefaultEntry(Arrays.asList("def", ""));
		p.setCreateEmptyRow(emptyRow);
		p.hideColumn(1);
		table = new CustomTableComposite(shell, SWT.NONE, p, flags[0], flags[1], flags[2], flags[3], flags[4]);
		table.addTableEntryListModifyListener(recorder);
		// The shell is sized, laid out and opened before rows are added, so the widgets exist when
		// the rows appear.
		shell.setSize(400, 300);
		shell.layout(true, true);
		shell.open();
		table.addRow(Arrays.asList("a", ""));
		table.addRow(Arrays.asList("b", ""));
	}

	/**
	 * Searches depth first; with a non-null text the match is cast to Button, so text is only
	 * given when looking for buttons.
	 */
	private <T extends Control> T find(Class<T> type, String text, Composite in) {
		for (Control c : in.getChildren()) {
			if (type.isInstance(c) && (text == null || text.equals(((Button) c).getText()))) {
				return type.cast(c);
			}
			T found = c instanceof Composite ? find(type, text, (Composite) c) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private void press(String button) {
		// Fires the selection directly; a missing button makes find return null and this throws.
		find(Button.class, button, table).notifyListeners(SWT.Selection, new Event());
	}

	private Text filterField() {
		// The filter field is looked for only among the composite's direct children.
		return (Text) Arrays.stream(table.getChildren()).filter(c -> c instanceof Text).findFirst().orElse(null);
	}

	private Table widget() {
		return find(Table.class, null, table);
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		table.getEntryList().getEntries().forEach(e -> names.add(e.getCellValue(0)));
		return names;
	}

	@Test
	public void buttonsChangeTheListAndNotifyWithEntryAndIndex() {
		// Trace: row 1 is "b"; Up moves it to 0, Down back to 1, Remove takes the selected "b",
		// and Add appends "def".
		create(false, true, false, true, true, false); // the flags of the Protocols page
		assertNull("no Edit button", find(Button.class, "Edit", table));
		assertNull("no filter", filterField());
		widget().setSelection(1);
		press("Up");
		assertEquals(Arrays.asList("b", "a"), names());
		press("Down");
		press("Remove");
		press("Add");
		assertEquals(Arrays.asList("add:a", "add:b", "up:b:0", "down:b:1", "remove:b", "add:def"), events);
		assertEquals(Arrays.asList("a", "def"), names());
		// The widget shows as many rows as the list holds.
		assertEquals(2, widget().getItemCount());
	}

	@Test
	public void listenerRemovingADuplicateOnAddAndClearAllKeepTheTableInSync() {
		create(false, true, false, true, true, false);
		// This second listener removes a just-added entry whose name is already in the list, so
		// adding "a" again leaves a and b.
		table.addTableEntryListModifyListener(new IEntryListViewer() {
			public void addEntry(TableEntry e) {
				if (names().indexOf(e.getCellValue(0)) != names().lastIndexOf(e.getCellValue(0))) {
					table.getEntryList().removeEntry(e);
				}
			}
			public void removeEntry(TableEntry e) { }
			public void updateEntry(TableEntry e, int i) { }
			public void moveEntryUp(TableEntry e, int i) { }
			public void moveEntryDown(TableEntry e, int i) { }
		});
		table.addRow(Arrays.asList("a", ""));
		assertEquals(Arrays.asList("a", "b"), names());
		// The widget follows a removal made from inside an add callback.
		assertEquals(2, widget().getItemCount());
		events.clear();
		// Clearing sends one remove per entry, in list order.
		table.clearAllEntries();
		assertEquals(Arrays.asList("remove:a", "remove:b"), events);
		assertEquals(0, widget().getItemCount());
	}

	@Test
	public void editedCellNotifiesUpdateOnlyWhenChangedAndTheEmptyRowBecomesAnEntry() {
		// The empty row is on, so the widget shows a third, blank row after a and b.
		create(true, false, true, false, false, false);
		assertEquals(3, widget().getItemCount()); // a, b and the empty row
		// Trace: writing "a" over "a" sends nothing, "x" sends update:x:0, and "c" in the empty
		// row makes it an entry (add:c) while a new empty row appears, giving four rows.
		edit(0, "a");
		edit(0, "x");
		edit(2, "c");
		assertEquals(Arrays.asList("add:a", "add:b", "update:x:0", "add:c"), events);
		assertEquals(Arrays.asList("x", "b", "c"), names());
		assertEquals(4, widget().getItemCount());
	}

	/**
	 * Selects the row, opens the editor with Edit, finds its Text inside the table and commits
	 * with DefaultSelection.
	 */
	private void edit(int row, String value) {
		widget().setSelection(row);
		press("Edit");
		Text editor = find(Text.class, null, widget());
		editor.setText(value);
		editor.notifyListeners(SWT.DefaultSelection, new Event());
	}

	@Test
	public void filterShowsMatchingRowsUntilCleared() {
		create(false, false, false, false, false, true);
		// "B" leaves only the row "b", so the match ignores case.
		filterField().setText("B");
		assertEquals(1, widget().getItemCount());
		table.clearFilter();
		assertEquals(2, widget().getItemCount());
	}
}
