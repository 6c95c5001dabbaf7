package com.raltetor.svassist.common.ui.table;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a {@link CustomTableComposite}: one text per column.
 */
public class TableEntry {

	private final List<String> values;

	public TableEntry(List<String> values) {
		this.values = new ArrayList<String>(values);
	}

	public String getCellValue(int column) {
		return values.get(column);
	}

	void setCellValue(int column, String value) {
		values.set(column, value);
	}
}
