package com.raltetor.svassist.common.ui.table;

/**
 * Told about every change of a table's entry list, after the change was made.
 */
public interface IEntryListViewer {

	/** The entry was appended to the list. */
	void addEntry(TableEntry entry);

	/** The entry was taken out of the list. */
	void removeEntry(TableEntry entry);

	/** The cell in column {@code index} of the entry got a new value. */
	void updateEntry(TableEntry entry, int index);

	/** The entry moved one place up, to position {@code index}. */
	void moveEntryUp(TableEntry entry, int index);

	/** The entry moved one place down, to position {@code index}. */
	void moveEntryDown(TableEntry entry, int index);
}
