package com.raltetor.prefs.ui;

import org.eclipse.swt.widgets.Control;

/** Services the preference pages share for their fields. */
public interface IEcPreferencesFieldsFactory {

	/** Binds a help context id to a control (F1 help); needs a running workbench. */
	void setContextHelp(Control control, String contextId);

	/** Forgets the folder the location fields' browse dialogs last opened. */
	void resetDialogExtensionHistory();
}
