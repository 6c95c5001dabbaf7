/*
 * Builds a preference page whose expandable section holds a checkbox and a file-path field for a
 * named simulator, with every visible text and the help context id taken from a static string
 * table built in the class initializer. addExpandableSection creates the section and loads both
 * editors from the preference store. It enables the path field only when the stored checkbox value
 * is false, and returns that flag. The getXLayout helpers hand subclasses a GridData to adjust in
 * place, and an optional expansion listener resizes the shell to fit the section.
 */
package com.raltetor.svassist.prefs.ui;

import com.raltetor.prefs.ui.EcLocationField;
import com.raltetor.prefs.ui.EcPreferencesPage;
import com.raltetor.prefs.ui.EcPreferencesUiUtils;
import com.raltetor.prefs.ui.EcUpdateableComboFiledEditor;
import com.raltetor.svassist.vendor.Vendor;

import org.eclipse.cdt.utils.Platform;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

public class FPGASetupPreferencePage extends EcPreferencesPage {

	Composite optionsComposite;
	EcLocationField locationField;
	BooleanFieldEditor enableEditor;

	protected String projectNameOrLayer = "";
	protected Vendor vendor = null;


	public FPGASetupPreferencePage(int style) {
		super(style);
		TrayDialog.setDialogHelpAvailable(true);
	}

	public FPGASetupPreferencePage() {
		super();
		TrayDialog.setDialogHelpAvailable(true);
	}

	/**
	 * Returns the label's existing GridData, or creates and attaches one; any layout data already
	 * set must be a GridData or the cast throws ClassCastException.
	 */
	protected GridData getLabelLayout(FieldEditor fieldEditor, Composite parent) {
		GridData data=(GridData) fieldEditor.getLabelControl(parent).getLayoutData();
		if(data == null) {
			data = new GridData(); 	
			fieldEditor.getLabelControl(parent).setLayoutData(data);
		}
		return data;	
	}

	@Override
	protected Control createContents(Composite parent) {
		// The context-help id is registered on the parent before the base class builds its field
		// editors.
		EcPreferencesUiUtils.getPreferencesFieldsFactory().setContextHelp(parent, strings[0]);

		return super.createContents(parent);
	}


	/**
	 * Same create-if-absent pattern as getLabelLayout, applied to the combo box control.
	 */
	protected GridData getComboLayout(EcUpdateableComboFiledEditor combo, Composite parent) {
		GridData data=(GridData) combo.getComboBoxControl(parent).getLayoutData();
		if(data == null) {
			data = new GridData(); 	
			combo.getComboBoxControl(parent).setLayoutData(data);
		}
		return data;
	}

	protected GridData getTextLayout(StringFieldEditor text, Composite parent) {
		GridData data=(GridData) text.getTextControl(parent).getLayoutData();
		if(data == null) {
			data = new GridData(); 	
			text.getTextControl(parent).setLayoutData(data);
		}
		return data;
	}


	/**
	 * Returns true when the path field was left enabled, which is when the stored value under key
	 * is false, so callers can mirror that state elsewhere.
	 */
	protected boolean addExpandableSection( Composite parent,
			final String simulatorName,
			final String locationKey,
			final String key,
			boolean addListener) {

		final ExpandableComposite exComposite = new ExpandableComposite(parent, SWT.NONE);
		exComposite.setText(strings[6]);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL,true,true);
		exComposite.setLayoutData(layoutData);

		// The field is replaced on every call, and the listener reads the field rather than a
		// local when it measures height.
		optionsComposite = new Composite(exComposite, SWT.NONE);
		exComposite.setClient(optionsComposite);

		GridLayout optionsCompLayout = new GridLayout();
		optionsComposite.setLayout(optionsCompLayout);
		this.enableEditor = (BooleanFieldEditor) addNewPreference(key,
				UIType.CheckBox,
				strings[2]+simulatorName+strings[7],
				"",
				strings[3]+simulatorName+strings[1],
				false,
				100, optionsComposite);

		// Each editor is loaded only when addNewPreference returned one, which pulls its current
		// value from the store.
		if (enableEditor!=null) enableEditor.load();
		// The blank label takes a cell in the two-column grid set below.
		Label lb = new Label(optionsComposite,SWT.NONE);


		lb.setText("");
		// Width passed to addNewPreference is 110 when Platform.getOS() equals strings[4], and 100
		// otherwise.
		int size = 110;
		if(!Platform.getOS().equals(strings[4])) {
			size = 100;
		}
		locationField = (EcLocationField) addNewPreference(locationKey,
				UIType.FilePath,
				strings[9],
				"",
				strings[8]+simulatorName+strings[5],
				false,
				size, optionsComposite);

		if (locationField!=null) locationField.load();


		// The column count and margins are set after the children are added, so they take effect
		// at the next layout pass.
		GridLayout optionsLayout = (GridLayout) optionsComposite.getLayout();

		optionsLayout.numColumns = 2;
		optionsLayout.marginLeft = 10;
		optionsLayout.marginRight = 10;
		// The value comes from the store, not the checkbox. For example, a stored false gives
		// locationEnabled true and leaves the path field usable.
		final boolean locationEnabled =  !(getPreferenceStore().getBoolean(key));		
		if (locationField!=null) locationField.setEnabled(locationEnabled, optionsComposite);
		if (addListener) {
			exComposite.addExpansionListener(new IExpansionListener() {

				public void expansionStateChanging(final ExpansionEvent e) {
				}

				public void expansionStateChanged(ExpansionEvent e) {
					Shell shell = FPGASetupPreferencePage.this.getShell();
					String[] sharedStrings = VivadoPreferencePage.getSharedStrings();
					// Deferring layout stops the shell from laying out after each setSize, so the
					// single layout(true,true) call recomputes all descendants once.
					shell.setLayoutDeferred(true);
					Point p  = shell.getSize();
					// The options' preferred height is the step the shell grows or shrinks by. For
					// example, a 500-pixel shell with 80-pixel options becomes 420 when collapsed.
					int xtraHeight = optionsComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
					if(exComposite.isExpanded()) {
						shell.setSize(p.x, p.y+xtraHeight);
						if (sharedStrings!=null) {
							shell.setSize(p.x, p.y-xtraHeight);
						}
					} else {
						shell.setSize(p.x, p.y-xtraHeight);
					}
					shell.layout(true,true);	
					shell.setLayoutDeferred(false);
				}
			});
		}
		return locationEnabled;
	}  


	/**
	 * Only setKey assigns this, and the initializer sets it to null.
	 */
	private static int[] key;
	private final static String[] strings;

	// Builds the string table from two encoded blocks of length-prefixed chunks
	static {
		setKey(null);
		String inistring = "";

		// Only the first chunk length is fixed. Each later length is the character right after the
		// previous chunk, and ++n skips that character. For example, chunk one spans 0 to 28, the
		// next length is read at 28, and the next chunk starts at 29.
		char chunkSize = 28;

		int keyIdx = 0;
		int n = -1;
		// Both blocks together must yield at most ten chunks, or res[keyIdx++] throws
		// ArrayIndexOutOfBoundsException.
		String res[] = new String[10];

		// first block, decoded with key 17
		do {
			String currentK = inistring.substring(++n, n+chunkSize);
			res [keyIdx++] = decodeString(17,toXorChars(currentK));
			if ((n+=chunkSize) < inistring.length()) {
				chunkSize = inistring.charAt(n);
			} else break;
		} while(true);

		// second block, decoded with key 47
		inistring = "";
		// n restarts but keyIdx does not, so the second block's strings follow the first block's
		// in res.
		chunkSize = 22;
		n = -1;
		do {
			String currentK = inistring.substring(++n, n+chunkSize);
			res [keyIdx++] = decodeString(47,toXorChars(currentK));
			if ((n+=chunkSize) < inistring.length()) {
				chunkSize = inistring.charAt(n);
			} else break;
		} while(true);

		strings = res;
	}

	public static void setKey(int[] input) {

		key = input;
	}

	public static int[] getKey(){
		return key;
	}

	/**
	 * A one-character chunk gets an extra XOR with 41; longer chunks pass through unchanged.
	 */
	private static char[] toXorChars(String in){
		char[] res = in.toCharArray();
		if (res.length < 2 ) res[0] ^= 41;
		return res;
	}

	/**
	 * Each char is XORed with the parameter combined with one of seven constants picked by index
	 * mod 7; for example, index 8 uses key ^ 110. The result is interned.
	 */
	private static String decodeString(int chunkSizeLog, char[] in){
		int size = in.length;
		int key = chunkSizeLog;
		for (int i=0;i<size;i++) {
			switch(i%7) {
			case 0: in[i] ^= key ^ 84;
			break;
			case 1: in[i] ^= key ^ 110;
			break;
			case 2: in[i] ^= key ^ 84;
			break;
			case 3: in[i] ^= key ^ 85;
			break;
			case 4: in[i] ^= key ^ 105;
			break;
			case 5: in[i] ^= key ^ 12;
			break;
			default:in[i] ^= key ^ 41;
			break;

			}
		}
		return new String(in).intern();
	}
}
