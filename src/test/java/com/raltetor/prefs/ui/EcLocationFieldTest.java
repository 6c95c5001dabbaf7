/*
 * Checks the history of a location field kept in dialog settings under the field's key: each save
 * puts the current value first, drops its older copy and skips an empty value; loading fills the
 * drop-down without touching the current value; and saving with true leaves only the current
 * value.
 */
package com.raltetor.prefs.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class EcLocationFieldTest {

	@Test
	public void historyKeepsRecentLocationsFirstAndLoadsIntoTheDropDown() {
		// The field needs a real shell; it is disposed in finally even when an assertion fails.
		Shell shell = new Shell(Display.getDefault());
		try {
			EcLocationField field = new EcLocationField("loc", "Location", "", true, shell);
			IDialogSettings settings = new DialogSettings("s");
			// Trace: /a gives [/a], /b gives [/b, /a], /a again gives [/a, /b], and the empty
			// value changes nothing.
			for (String value : new String[] { "/a", "/b", "/a", "" }) {
				field.setStringValue(value);
				field.saveHistory(settings, false);
			}
			assertArrayEquals(new String[] { "/a", "/b" }, settings.getArray("loc"));
			field.setStringValue("/c");
			field.loadHistory(settings);
			assertArrayEquals(new String[] { "/a", "/b" }, field.getComboBox().getItems());
			// Loading the history fills only the items, so the value set before stays.
			assertEquals("/c", field.getLocationValue());
			field.saveHistory(settings, true);
			assertArrayEquals(new String[] { "/c" }, settings.getArray("loc"));
		} finally {
			shell.dispose();
		}
	}
}
