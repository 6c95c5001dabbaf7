/*
 * Holds a table's rows in order. After each change, it first runs the refresh callback, then
 * notifies every listener with the entry and, for moves, its new position.
 */
package com.raltetor.svassist.common.ui.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The rows of a {@link CustomTableComposite}. Every change refreshes the table, then tells the listeners.
 */
public class TableEntryList {

	private final List<TableEntry> entries = new ArrayList<TableEntry>();
	/**
	 * A LinkedHashSet notifies listeners in registration order and ignores a listener that is
	 * added twice.
	 */
	private final Set<IEntryListViewer> listeners = new LinkedHashSet<IEntryListViewer>();
	private final Runnable refresh;

	TableEntryList(Runnable refresh) {
		this.refresh = refresh;
	}

	/** The rows in table order (read-only; change them through this list). */
	public List<TableEntry> getEntries() {
		return Collections.unmodifiableList(entries);
	}

	public void removeEntry(TableEntry entry) {
		// An entry that is not in the list changes nothing: there is no refresh and no
		// notification.
		if (entries.remove(entry)) {
			refresh.run();
			listeners.forEach(l -> l.removeEntry(entry));
		}
	}

	void addEntry(TableEntry entry) {
		entries.add(entry);
		refresh.run();
		listeners.forEach(l -> l.addEntry(entry));
	}

	void updateEntry(TableEntry entry, int column) {
		refresh.run();
		listeners.forEach(l -> l.updateEntry(entry, column));
	}

	void moveUp(TableEntry entry) {
		int i = entries.indexOf(entry);
		// Skips absent (-1) and top entries; an entry at 2 swaps with the one at 1, and listeners
		// receive 1.
		if (i > 0) {
			Collections.swap(entries, i, i - 1);
			refresh.run();
			listeners.forEach(l -> l.moveEntryUp(entry, i - 1));
		}
	}

	void moveDown(TableEntry entry) {
		int i = entries.indexOf(entry);
		// Skips absent and last entries, so i + 1 is always a valid index.
		if (i >= 0 && i < entries.size() - 1) {
			Collections.swap(entries, i, i + 1);
			refresh.run();
			listeners.forEach(l -> l.moveEntryDown(entry, i + 1));
		}
	}

	void addListener(IEntryListViewer listener) {
		listeners.add(listener);
	}
}
