/*
 * Keeps project-level build location preferences in step with a shared map held by a project
 * parent dialog, so values entered on one visit reappear when the page is shown again.
 * createContents picks the context help by layer. propertyChange copies the location editors into
 * the map, and setVisible copies map values back into the editors before the page shows. performOk
 * rejects an empty binaries field, then stores the locations and passes them to the native project
 * layer. Every key and help id comes from the messages table built in the static initializer.
 */
package com.raltetor.svassist.prefs.ui;

import com.raltetor.prefs.ui.EcLocationField;
import com.raltetor.prefs.ui.EcPreferencesPage;
import com.raltetor.prefs.ui.EcPreferencesUiUtils;
import com.raltetor.svassist.core.jni.EcProjectNative;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.IPreferencePageContainer;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The concrete preferences page for the build management.
 * 
 */
public class BuildManagementPage extends EcPreferencesPage {
	/**
	 * Creates a new instance of an {@link BuildManagementPage}
	 */
	public BuildManagementPage() {
		super();
	}

	/**
	 * Creates a new instance of an {@link BuildManagementPage} with the
	 * specified style
	 * 
	 * @param style
	 *            the page style
	 */
	public BuildManagementPage(int style) {
			super(style);
	}
	
	/**
	 * Create the page content
	 * @param parent {@inheritDoc}
	 * @return {@inheritDoc}
	 */
	@Override
	protected Control createContents(Composite parent) {
		// A null shared-strings array only skips the second setContextHelp call, so the help set
		// just before stays in place.
		String[] sharedStrings = VivadoPreferencePage.getSharedStrings();
		// set the context help
		if (getLayer().equalsIgnoreCase(messages[0])) {
			EcPreferencesUiUtils.getPreferencesFieldsFactory().setContextHelp(
					parent, messages[3]);
			if (sharedStrings != null) {
				EcPreferencesUiUtils.getPreferencesFieldsFactory().setContextHelp(
						parent, messages[7]);
			}
		} else {
			EcPreferencesUiUtils.getPreferencesFieldsFactory().setContextHelp(
					parent, messages[7]);
		}

		return super.createContents(parent);
	}
	
	/**
	 * Listen for the property change events, so we can update the model object
	 * with the field editors changes
	 * 
	 * @param event {@inheritDoc}
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// The base class handles the event before any value is copied into the dialog map.
		super.propertyChange(event);
		
		IPreferencePageContainer container = getContainer();
		FieldEditor locationBinariesPath = getFieldEditor(messages[5]);
		FieldEditor locationPlatformPath = getFieldEditor(messages[9]);
		
		// Only a project parent dialog carries prefsMap; in any other container, changes stay in
		// the field editors alone.
		if(container instanceof EcProjectParentPreferencesDialog) {
			EcProjectParentPreferencesDialog epc = (EcProjectParentPreferencesDialog)container;
			if(locationBinariesPath != null) {
				// The cast requires the editor under this key to be an EcLocationField; any other
				// editor type throws ClassCastException.
				epc.prefsMap.put(messages[6], ((EcLocationField)locationBinariesPath).getLocationValue());
			}
			
			if(locationPlatformPath != null) {
				epc.prefsMap.put(messages[1], ((EcLocationField)locationPlatformPath).getLocationValue());
			}
		}
	}

	/**
	 * On visible show the model's correspondent value
	 * @param visible <code>true</code> to make the page visible, false to hide it
	 */
	@Override
	public void setVisible(boolean visible) {
		// Map values go into the editors only on show, and before super.setVisible, so the page
		// first appears with the last recorded values. Hiding the page changes nothing, and a
		// missing map entry leaves the editor's current text as it is.
		if(visible) {
			IPreferencePageContainer container = getContainer();
			if(container instanceof EcProjectParentPreferencesDialog) {
				EcProjectParentPreferencesDialog epc = (EcProjectParentPreferencesDialog)container;

				String value = epc.prefsMap.get(messages[6]);

				if(value != null) {
					FieldEditor locationBinariesPath = getFieldEditor(messages[6]);
					if(locationBinariesPath != null) {
						((EcLocationField)locationBinariesPath).setStringValue(value);
					}
				}

				value = epc.prefsMap.get(messages[1]);

				if(value != null) {
					FieldEditor locationPlatformPath = getFieldEditor(messages[1]);
					if(locationPlatformPath != null) {
						((EcLocationField)locationPlatformPath).setStringValue(value);
					}
				}

			}
		}
		super.setVisible(visible);
	}
	
	@Override
	public void update() {
	}
	
	@Override
	public boolean performOk() {
		
		// An empty binaries text stops OK: the error is shown, and returning false keeps the
		// dialog open with nothing stored.
		FieldEditor questaBinariesField = getFieldEditor(messages[8]);
		if((questaBinariesField != null) && 
			(((StringFieldEditor)questaBinariesField).getStringValue().isEmpty())) {
			setErrorMessage(messages[2]);
			return false;
		}
		
		FieldEditor locationBinariesPath = getFieldEditor(messages[6]);
		FieldEditor locationPlatformPath = getFieldEditor(messages[1]);

		if(getContainer() instanceof EcProjectParentPreferencesDialog) {
			if(locationBinariesPath != null) {
				// store() must run first, because the value sent to the native layer is read back
				// from the preference store and not from the editor.
				locationBinariesPath.store();
				String value = getPreferenceStore().getString(messages[6]);
				if(!getLayer().equalsIgnoreCase(messages[4])) {
					EcProjectNative.getInstance().setQuestaBinDir(getLayer(), value);
				}
			}
			if(locationPlatformPath != null) {
				locationPlatformPath.store();
				String value = getPreferenceStore().getString(messages[1]);
				if(!getLayer().equalsIgnoreCase(messages[0])) {
					EcProjectNative.getInstance().setVisualizerBinDir(getLayer(), value);
				}
			}
		}
		// The base performOk runs only after the empty-field check has passed.
		return super.performOk();
	}

	/*
	 * Encoded string table, decoded once when the class is loaded. It is
	 * stored in two parts, each decoded with its own key.
	 */
	private static final String[] messages;

	static {
		// The table is read as chunks, each preceded by a char giving the next chunk's length; the
		// first length is a constant. When the first part runs out, the loop restarts on the
		// second part with its own first length and key, and it stops when that part ends. The
		// array size must equal the total number of chunks.
		String[] decoded = new String[10];
		int count = 0;
		String encoded = "";
		int length = "".length();
		char chunkLength = '\u0015';
		int position = -1;
		int key = 15;
		boolean secondPart = false;
		while (true) {
			position++;
			decoded[count++] = decode(key, toChars(encoded.substring(position, position + chunkLength)));
			if ((position += chunkLength) < length) {
				chunkLength = encoded.charAt(position);
			} else if (!secondPart) {
				encoded = "";
				length = "".length();
				chunkLength = '\u0015';
				position = -1;
				key = 35;
				secondPart = true;
			} else {
				break;
			}
		}
		messages = decoded;
	}

	/**
	 * Single-char chunks get an extra XOR with 0x24 before decoding, and longer chunks pass
	 * through unchanged.
	 */
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x24;
		}
		return chars;
	}

	/**
	 * Each char is XORed with key ^ mask, and mask cycles through seven constants by index % 7.
	 * For example, with key 15 the char at index 8 takes the case 1 mask 45, so it is XORed with
	 * 15 ^ 45 = 34.
	 */
	private static String decode(int key, char[] chars) {
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 7) {
				case 0:
					mask = 107;
					break;
				case 1:
					mask = 45;
					break;
				case 2:
					mask = 121;
					break;
				case 3:
					mask = 57;
					break;
				case 4:
					mask = 112;
					break;
				case 5:
					mask = 63;
					break;
				default:
					mask = 36;
					break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}
}
