package com.raltetor.svassist.prefs.ui;

import com.raltetor.prefs.ui.EcPreferencesPage;
import com.raltetor.prefs.ui.EcPreferencesUiUtils;
import com.raltetor.svassist.core.dll.EcModelNative;

import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

/**
 * Concrete implementation of {@link EcPreferencesPage} as the page for the
 * block diagram settings
 * 
 */
public class BlockDiagramVisualizationPage extends EcPreferencesPage {
	// The unique identifier of this page
	public static String BLOCK_DIAGRAM_VISUALIZATION_PAGE;

	/**
	 * Default constructor
	 */
	public BlockDiagramVisualizationPage() {
		super();
	}

	/**
	 * Constructor with style parameter
	 * 
	 * @param style
	 *            the page's style
	 */
	public BlockDiagramVisualizationPage(int style) {
		super(style);
	}

	// flag to know if save/apply has been pressed with different setting so we
	// can signal the change
	private boolean savedShowBlocks = false;
	private boolean showBlocks = false;
	private boolean savedShowConnections = false;
	private boolean showConnections = false;
	private boolean savedShowSignals = false;
	private boolean showSignals = false;

	/**
	 * Creates the page's contents
	 * 
	 * @param parent
	 *            {@inheritDoc}
	 */
	@Override
	protected Control createContents(Composite parent) {
		// set the context help
		EcPreferencesUiUtils.getPreferencesFieldsFactory().setContextHelp(
				parent, messages[7]);

		Control contents = super.createContents(parent);
		Composite pc = (Composite) contents;
		// Additional controls
		Composite linkComposite = new Composite(pc, SWT.NONE);
		linkComposite.setLayout(new GridLayout(3, false));
		linkComposite.setLayoutData(new GridData(GridData.FILL,
				GridData.FILL, true, false, 3, 1));
		Label label = new Label(linkComposite, SWT.NONE);
		// This is text preceding the link
		label.setText(messages[2]);
		new EcPreferenceLinkArea(
				linkComposite, // the parent of the link control
				SWT.NONE, // the style of the link
				// the ID of the page to open when clicking on the link
				ProtocolsPage.PROTOCOLS_PAGE,
				// the link text
				messages[5],
				// The container of the page
				(IWorkbenchPreferenceContainer) getContainer(), null);
		label = new Label(linkComposite, SWT.NONE);
		// This is the text following the link
		label.setText(messages[6]);

		return contents;
	}

	/**
	 * Creates the fields editors that represent the page's preferences
	 */
	@Override
	protected void createFieldEditors() {

		super.createFieldEditors();

		// Get initial values
		this.showBlocks = savedShowBlocks = getPreferenceStore().getBoolean(messages[4]);
		this.showConnections = savedShowConnections = getPreferenceStore().getBoolean(messages[8]);
		this.showSignals = savedShowSignals = getPreferenceStore().getBoolean(messages[10]);
	}

	/**
	 * Handle property changes from the fields editors
	 * 
	 * @param event
	 *            {@inheritDoc}
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);

		// handle "show blocks" field property change to save and apply the result if OK is pressed
		if (event.getSource() == getFieldEditor(messages[3])) {
			if (event.getNewValue() != null) {
				this.showBlocks = Boolean.parseBoolean(event.getNewValue().toString());
			}
		}
		// handle "show connections" field property change to save and apply the result if OK is pressed
		if (event.getSource() == getFieldEditor(messages[0])) {
			if (event.getNewValue() != null) {
				this.showConnections = Boolean.parseBoolean(event.getNewValue().toString());
			}
		}

		if (event.getSource() == getFieldEditor(messages[9])) {
			if (event.getNewValue() != null) {
				this.showSignals = Boolean.parseBoolean(event.getNewValue().toString());
			}
		}

	}

	/**
	 * Handle page's OK clicked
	 * 
	 * @see com.raltetor.prefs.ui.EcPreferencesPage#performOk()
	 */
	@Override
	public boolean performOk() {
		boolean result;
		result = super.performOk();

		// Apply the new block diagram preferences if any of them changed
		boolean somethingChanged = false;
		if((this.showBlocks != this.savedShowBlocks)) {
			somethingChanged = true;
		}

		if(this.showConnections != this.savedShowConnections) {
			somethingChanged = true;
		}

		if(this.savedShowSignals != this.showSignals){
			somethingChanged = true;
		}

		if (somethingChanged) {
			EcModelNative.getInstance().applyBlockDiagramNewPrefs();
			this.savedShowBlocks = this.showBlocks;
			this.savedShowConnections = this.showConnections;
			this.savedShowSignals = this.showSignals;
		}
		return result;
	}

	/**
	 * Reset to the default preferences values
	 * 
	 * @see com.raltetor.prefs.ui.EcPreferencesPage#performDefaults()
	 */
	@Override
	protected void performDefaults() {
		super.performDefaults();
		this.showBlocks = getPreferenceStore().getDefaultBoolean(messages[4]);
		this.showConnections = getPreferenceStore().getDefaultBoolean(messages[8]);
		this.showSignals = getPreferenceStore().getDefaultBoolean(messages[10]);
	}

	/*
	 * Encoded string table, decoded once when the class is loaded. It is
	 * stored in two parts, each decoded with its own key.
	 */
	private static final String[] messages;

	static {
		String[] decoded = new String[11];
		int count = 0;
		String encoded = "";
		int length = "".length();
		char chunkLength = '\u0018';
		int position = -1;
		int key = 48;
		boolean secondPart = false;
		while (true) {
			position++;
			decoded[count++] = decode(key, toChars(encoded.substring(position, position + chunkLength)));
			if ((position += chunkLength) < length) {
				chunkLength = encoded.charAt(position);
			} else if (!secondPart) {
				encoded = "";
				length = "".length();
				chunkLength = '\u0011';
				position = -1;
				key = 109;
				secondPart = true;
			} else {
				break;
			}
		}
		messages = decoded;
		BLOCK_DIAGRAM_VISUALIZATION_PAGE = messages[1];
	}

	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x37;
		}
		return chars;
	}

	private static String decode(int key, char[] chars) {
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 7) {
				case 0:
					mask = 65;
					break;
				case 1:
					mask = 121;
					break;
				case 2:
					mask = 126;
					break;
				case 3:
					mask = 88;
					break;
				case 4:
					mask = 88;
					break;
				case 5:
					mask = 60;
					break;
				default:
					mask = 55;
					break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}
}
