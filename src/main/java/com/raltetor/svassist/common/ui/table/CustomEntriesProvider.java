package com.raltetor.svassist.common.ui.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.raltetor.svassist.common.ui.table.CustomTableComposite.EditorTypes;

/**
 * Describes the columns of a {@link CustomTableComposite} and its new rows.
 */
public class CustomEntriesProvider {

	record Column(String name, EditorTypes type, int width, boolean editable) {
	}

	final List<Column> columns = new ArrayList<Column>();
	final Set<Integer> hiddenColumns = new HashSet<Integer>();
	List<String> defaultEntry;
	boolean createEmptyRow;

	public void addTableColumn(String name, EditorTypes type, int width, boolean editable) {
		columns.add(new Column(name, type, width, editable));
	}

	/** The column keeps its values but is not shown. */
	public void hideColumn(int column) {
		hiddenColumns.add(column);
	}

	/** Whether the table shows a blank last row; typing into it adds a row. */
	public void setCreateEmptyRow(boolean createEmptyRow) {
		this.createEmptyRow = createEmptyRow;
	}

	/** The values of a row added with the "Add" button (blank cells if none). */
	public void setDefaultEntry(List<String> defaultEntry) {
		this.defaultEntry = defaultEntry;
	}

	List<String> newRowValues() {
		return defaultEntry != null ? defaultEntry : Collections.nCopies(columns.size(), "");
	}
}
