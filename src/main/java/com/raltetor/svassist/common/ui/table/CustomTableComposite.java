/*
 * Builds a JFace table viewer whose columns come from a CustomEntriesProvider and whose rows are
 * TableEntry objects held in a TableEntryList, which is given the viewer's refresh as its change
 * callback. The content provider shows the list's entries followed by an optional blank row that
 * lives outside the list. Editing a cell of that blank row promotes it to a real entry and creates
 * a new blank row. The buttons act on the single selected row through the entry list, and the
 * optional filter field hides rows whose visible cells lack its text.
 */
package com.raltetor.svassist.common.ui.table;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import com.raltetor.svassist.common.ui.table.CustomEntriesProvider.Column;

/**
 * An editable table of text rows with optional Add, Edit, Remove, Up/Down buttons and a filter field.
 * Changes go through {@link #getEntryList()}, which tells the registered {@link IEntryListViewer}s.
 */
public class CustomTableComposite extends Composite {

	/** Cell editor kinds of a column. */
	public enum EditorTypes {
		STRING
	}

	private final CustomEntriesProvider provider;
	private final TableViewer viewer;
	private final TableEntryList entryList;
	private Text filterText;
	private TableEntry emptyRow;

	public CustomTableComposite(Composite parent, int style, CustomEntriesProvider provider, boolean addButton,
			boolean editButton, boolean removeButton, boolean moveButtons, boolean filter) {
		super(parent, style);
		this.provider = provider;
		// A second grid column is made only when at least one button is wanted, and the filter
		// field then spans both columns so the table lines up below it.
		boolean buttons = addButton || editButton || removeButton || moveButtons;
		setLayout(new GridLayout(buttons ? 2 : 1, false));
		if (filter) {
			filterText = new Text(this, SWT.BORDER | SWT.SEARCH);
			filterText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, buttons ? 2 : 1, 1));
		}
		viewer = new TableViewer(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		viewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		for (int i = 0; i < provider.columns.size(); i++) {
			addColumn(i, provider.columns.get(i));
		}
		entryList = new TableEntryList(viewer::refresh);
		if (provider.createEmptyRow) {
			// The blank row is never put into entryList; rows() appends it only for display, so
			// getEntryList() and its listeners do not see it until it is edited.
			emptyRow = new TableEntry(provider.newRowValues());
		}
		// The input is ignored; each refresh rebuilds the row array from rows(), so the blank row
		// always comes last.
		viewer.setContentProvider((IStructuredContentProvider) input -> rows().toArray());
		if (filter) {
			filterText.addModifyListener(e -> viewer.refresh());
			viewer.addFilter(new ViewerFilter() {
				@Override
				public boolean select(Viewer v, Object parentElement, Object element) {
					return matchesFilter((TableEntry) element);
				}
			});
		}
		// Setting the input last, after the content provider and filter exist, makes the first
		// fill of the table use both.
		viewer.setInput(entryList);
		if (buttons) {
			Composite box = new Composite(this, SWT.NONE);
			box.setLayout(new GridLayout(1, false));
			box.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
			if (addButton) {
				button(box, "Add", () -> addRow(provider.newRowValues())); //$NON-NLS-1$
			}
			if (editButton) {
				button(box, "Edit", this::editSelected); //$NON-NLS-1$
			}
			if (removeButton) {
				button(box, "Remove", () -> entryList.removeEntry(selected())); //$NON-NLS-1$
			}
			if (moveButtons) {
				button(box, "Up", () -> entryList.moveUp(selected())); //$NON-NLS-1$
				button(box, "Down", () -> entryList.moveDown(selected())); //$NON-NLS-1$
			}
		}
	}

	public void addRow(List<String> values) {
		entryList.addEntry(new TableEntry(values));
	}

	public void addTableEntryListModifyListener(IEntryListViewer listener) {
		entryList.addListener(listener);
	}

	public void clearAllEntries() {
		// Removes from a copy of the entries, so each removeEntry call works against a fixed
		// snapshot rather than the list it changes.
		new ArrayList<TableEntry>(entryList.getEntries()).forEach(entryList::removeEntry);
	}

	/** Empties the filter field, so that every row is shown again. */
	public void clearFilter() {
		if (filterText != null) {
			filterText.setText(""); //$NON-NLS-1$
		}
	}

	public TableEntryList getEntryList() {
		return entryList;
	}

	private List<TableEntry> rows() {
		List<TableEntry> rows = new ArrayList<TableEntry>(entryList.getEntries());
		if (emptyRow != null) {
			rows.add(emptyRow);
		}
		return rows;
	}

	/** A row matches if one of its shown cells contains the filter text (ignoring case). */
	private boolean matchesFilter(TableEntry entry) {
		// An empty filter matches every row, since every string contains the empty string; a
		// filter of "Ab" matches a cell "xaby".
		String filter = filterText.getText().toLowerCase();
		for (int i = 0; i < provider.columns.size(); i++) {
			if (!provider.hiddenColumns.contains(i) && entry.getCellValue(i).toLowerCase().contains(filter)) {
				return true;
			}
		}
		// The blank row stays visible even when nothing matches, so rows can still be added while
		// filtering.
		return entry == emptyRow;
	}

	private void addColumn(int index, Column column) {
		TableViewerColumn viewerColumn = new TableViewerColumn(viewer, SWT.NONE);
		boolean hidden = provider.hiddenColumns.contains(index);
		viewerColumn.getColumn().setText(column.name());
		// A hidden column gets width 0 and cannot be resized, so it cannot be dragged open; its
		// label provider still serves values.
		viewerColumn.getColumn().setWidth(hidden ? 0 : column.width());
		viewerColumn.getColumn().setResizable(!hidden);
		viewerColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((TableEntry) element).getCellValue(index);
			}
		});
		// Read-only columns get no editing support at all.
		if (!column.editable()) {
			return;
		}
		// One cell editor per column, shared by every row of that column.
		CellEditor editor = switch (column.type()) {
		case STRING -> new TextCellEditor(viewer.getTable());
		};
		viewerColumn.setEditingSupport(new EditingSupport(viewer) {
			@Override
			protected CellEditor getCellEditor(Object element) {
				return editor;
			}

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}

			@Override
			protected Object getValue(Object element) {
				return ((TableEntry) element).getCellValue(index);
			}

			@Override
			protected void setValue(Object element, Object value) {
				cellEdited((TableEntry) element, index, (String) value);
			}
		});
	}

	/** A changed cell updates its row; text typed into the blank last row makes it a new row. */
	private void cellEdited(TableEntry entry, int column, String value) {
		// An unchanged value returns early, so opening and closing an editor without typing
		// neither promotes the blank row nor notifies listeners.
		if (value.equals(entry.getCellValue(column))) {
			return;
		}
		entry.setCellValue(column, value);
		if (entry == emptyRow) {
			// The edited blank row becomes a real entry and a new blank row replaces it, so the
			// table again ends with exactly one blank row.
			emptyRow = new TableEntry(provider.newRowValues());
			entryList.addEntry(entry);
		} else {
			entryList.updateEntry(entry, column);
		}
	}

	/** Starts editing the first editable cell of the selected row. */
	private void editSelected() {
		TableEntry entry = selected();
		// Stops at the first editable column; with no selection or no editable column nothing
		// happens.
		for (int i = 0; entry != null && i < provider.columns.size(); i++) {
			if (provider.columns.get(i).editable()) {
				viewer.editElement(entry, i);
				return;
			}
		}
	}

	/** The selected row, or null. */
	private TableEntry selected() {
		// The table is SWT.SINGLE, so the selection holds at most one row.
		return (TableEntry) viewer.getStructuredSelection().getFirstElement();
	}

	private static void button(Composite parent, String text, Runnable action) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		button.addListener(SWT.Selection, e -> action.run());
	}
}
