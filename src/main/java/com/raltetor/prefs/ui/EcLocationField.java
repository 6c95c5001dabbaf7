package com.raltetor.prefs.ui;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;

/**
 * A file or folder location: typed, picked from the recently used locations (the history, kept in
 * dialog settings under the preference name) or chosen with the browse button.
 */
public class EcLocationField extends EcComboFieldWithButtonEditor {

	private final String extension;
	private final boolean directory;

	/**
	 * @param extension file-name filter of the browse dialog ("*.ext"), "" for none
	 * @param directory browse for a folder instead of a file
	 */
	public EcLocationField(String name, String labelText, String extension, boolean directory, Composite parent) {
		super(name, labelText, JFaceResources.getString("openBrowse"), parent);
		this.extension = extension;
		this.directory = directory;
		getComboButton().addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> browse()));
	}

	public String getLocationValue() {
		return getSelectedItem();
	}

	public void setStringValue(String value) {
		setSelectedItem(value);
	}

	/** Puts the current location first in the history, followed, unless clear, by the earlier ones. */
	public void saveHistory(IDialogSettings settings, boolean clear) {
		Set<String> history = new LinkedHashSet<>();
		if (!getLocationValue().isEmpty())
			history.add(getLocationValue());
		String[] earlier = settings.getArray(getPreferenceName());
		if (!clear && earlier != null)
			history.addAll(Arrays.asList(earlier));
		settings.put(getPreferenceName(), history.toArray(new String[0]));
	}

	/** Offers the saved history in the drop-down; the current location stays. */
	public void loadHistory(IDialogSettings settings) {
		String[] history = settings.getArray(getPreferenceName());
		if (history != null)
			setItems(history, getLocationValue());
	}

	/** Opens the folder or file dialog at the current location, else where the last browse ended. */
	private void browse() {
		String value = getLocationValue();
		String folder = value.isEmpty() ? EcPreferencesUiUtils.FACTORY.browseFolder : directory ? value : new File(value).getParent();
		String chosen;
		if (directory) {
			DirectoryDialog dialog = new DirectoryDialog(getComboBox().getShell());
			dialog.setFilterPath(folder);
			chosen = dialog.open();
		} else {
			FileDialog dialog = new FileDialog(getComboBox().getShell(), SWT.OPEN);
			dialog.setFilterPath(folder);
			if (!extension.isEmpty())
				dialog.setFilterExtensions(new String[] { extension });
			chosen = dialog.open();
		}
		if (chosen != null) {
			EcPreferencesUiUtils.FACTORY.browseFolder = directory ? chosen : new File(chosen).getParent();
			setStringValue(chosen);
		}
	}
}
