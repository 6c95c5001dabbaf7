package com.raltetor.svassist.prefs.ui;

import com.raltetor.prefs.ui.EcPreferencesUiUtils;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.preference.PreferenceContentProvider;
import org.eclipse.jface.preference.PreferenceLabelProvider;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.internal.dialogs.FilteredPreferenceDialog;

/**
 * Creating a Preferences dialog for a selected project
 *
 */
public class EcProjectPreferncesDialog extends FilteredPreferenceDialog {
	public Map<String, String> prefsMap = new HashMap<String, String>();
	private ICProject project = null;
	private static final String[] labels = decodeStrings();

	public EcProjectPreferncesDialog(ICProject project, Shell parentShell, PreferenceManager manager) {
		super(parentShell, manager);
		this.project = project;
		// Enable the help button
		TrayDialog.setDialogHelpAvailable(true);
	}

	@Override
	protected void configureShell(final Shell shell) {
		super.configureShell(shell);
		shell.setText(project.getProject().getName() + labels[0]);
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		// Set the context help for this dialog
		EcPreferencesUiUtils.getPreferencesFieldsFactory().setContextHelp(parent, labels[1]);
		return super.createDialogArea(parent);
	}

	@Override
	protected void handleSave() {
		if (project.getLocationURI() != null) {
			super.handleSave();
		}
	}

	protected void setContentAndLabelProviders(TreeViewer treeViewer) {
		treeViewer.setLabelProvider(new PreferenceLabelProvider());
		treeViewer.setComparator(null);
		treeViewer.setContentProvider(new PreferenceContentProvider());
	}

	private static String[] decodedStrings;

	public static void setDecodedStrings(String[] decodedStrings) {
		EcProjectPreferncesDialog.decodedStrings = decodedStrings;
	}

	public static String[] getDecodedStrings() {
		return decodedStrings;
	}

	private static char[] toCharArrayXor(String str) {
		char[] chars = str.toCharArray();
		if (chars.length < 2) {
			chars[0] = (char) (chars[0] ^ '\u0049');
		}

		return chars;
	}

	private static String decodeString(int xor, char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			char nextXor = 0;
			switch (i % 7) {
			case 0:
				nextXor = '\u005f';
				break;
			case 1:
				nextXor = '\u0049';
				break;
			case 2:
				nextXor = '\u004a';
				break;
			case 3:
				nextXor = '\u0077';
				break;
			case 4:
				nextXor = '\u0072';
				break;
			case 5:
				nextXor = '\u0001';
				break;
			default:
				nextXor = '\u0049';
			}
			chars[i] = (char) (chars[i] ^ (xor ^ nextXor));
		}
		return new String(chars).intern();
	}

	/**
	 * Decodes the dialog's encoded string constants; each chunk after the first is preceded by its length.
	 */
	private static String[] decodeStrings() {
		String[] result = new String[2];
		String[] decodedStrings = new String[4];
		int decodedIndex = 0;
		String encodedString = "";
		int s = encodedString.length();
		setDecodedStrings(decodedStrings);
		int charCount = 17;
		int i = -1;
		while (true) {
			i++;
			result[decodedIndex++] = decodeString(123, toCharArrayXor(encodedString.substring(i, i
					+ charCount)));
			if ((i += charCount) >= s) {
				break;
			}
			charCount = encodedString.charAt(i);
		}
		return result;
	}
}
