package com.raltetor.prefs.ui;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

public class EcPreferencesUiUtils {

	static final FieldsFactory FACTORY = new FieldsFactory();

	public static IEcPreferencesFieldsFactory getPreferencesFieldsFactory() {
		return FACTORY;
	}

	/** Gives a field editor its preference store and loads its value from it. */
	public static void setStoreToField(FieldEditor field, IPreferenceStore store) {
		field.setPreferenceStore(store);
		field.load();
	}

	/** The shared factory; it keeps the browse history of the location fields. */
	static class FieldsFactory implements IEcPreferencesFieldsFactory {

		/** Folder the last location-field browse dialog ended in, null if none. */
		String browseFolder;

		@Override
		public void setContextHelp(Control control, String contextId) {
			if (PlatformUI.isWorkbenchRunning())
				PlatformUI.getWorkbench().getHelpSystem().setHelp(control, contextId);
		}

		@Override
		public void resetDialogExtensionHistory() {
			browseFolder = null;
		}
	}
}
