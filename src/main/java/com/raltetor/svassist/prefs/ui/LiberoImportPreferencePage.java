/*
 * Builds the Libero import preference page on top of the Libero settings page. createContents
 * first lets the base class create the fields and groups, then looks up the options group and a
 * string field editor by keys from the static strings table. It narrows the editor's text and
 * label to one column each and pins the group's height to its computed size. layoutGroups gives
 * each non-null group a filling three-column grid. The static initializer fills strings before any
 * instance exists, so every lookup can read it.
 */
package com.raltetor.svassist.prefs.ui;

import com.raltetor.prefs.ui.EcPreferencesUiUtils;
import com.raltetor.prefs.ui.IEcPreferencesFieldsFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

public class LiberoImportPreferencePage extends LiberoPreferencePage {

	///////////////////////////////////////////////////////////////////////////
	//  Data Members
	///////////////////////////////////////////////////////////////////////////
	boolean importEnabled = false;
	/**
	 * Group found under strings[1], set during createContents.
	 */
	Group optionsGroup = null;

	IDialogSettings dialogSettings;

	///////////////////////////////////////////////////////////////////////////
	//  Constructors
	///////////////////////////////////////////////////////////////////////////

	/**
	 * @param style
	 */
	public LiberoImportPreferencePage(int style)
	{
		super(style);
	}

	public LiberoImportPreferencePage()
	{
		super();

	}

	///////////////////////////////////////////////////////////////////////////
	//  Public Methods
	///////////////////////////////////////////////////////////////////////////

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createContents(Composite parent)
	{
		Control contents = super.createContents(parent);

		IEcPreferencesFieldsFactory fieldFactory = EcPreferencesUiUtils.getPreferencesFieldsFactory();
		fieldFactory.setContextHelp(parent, strings[3]);

		// Inherited field that getInstallPath reads, replacing it with the layer when it is null
		// or empty.
		projectNameOrLayer = PreferencePageUtils.getProjectName(getLayer());

		// The group must be present under this key, because its layout data and size are read
		// below.
		optionsGroup = groups.get(strings[1]);

		StringFieldEditor stringFieldEditor	= (StringFieldEditor) getFieldEditor(strings[0]);

		//  Update the colspan, grab and width of the text field.
		GridData gridData = getTextLayout(stringFieldEditor, optionsGroup);
		gridData.horizontalSpan = 1;
		gridData.grabExcessHorizontalSpace = false;
		// A fixed hint of 115 pixels keeps the text box narrow, since it no longer grabs spare
		// width.
		gridData.widthHint		= 115;

		//  Set the width to fit the label text.
		gridData = getLabelLayout(stringFieldEditor, optionsGroup);
		gridData.horizontalSpan = 1;
		gridData.grabExcessHorizontalSpace = false;
		Point size = stringFieldEditor.getLabelControl(optionsGroup).computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		// The label gets its natural width plus 10 pixels of slack, for example a label measuring
		// 80 gives a hint of 90.
		gridData.widthHint		= size.x + 10;

		// The cast requires the group's layout data to be a GridData, such as the one layoutGroups
		// assigns.
		gridData = (GridData)optionsGroup.getLayoutData();
		size = optionsGroup.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		// Pins the group's height to its preferred height after the column changes above.
		gridData.heightHint	= size.y;

		finishLayout();

		return contents;
	}

	private void finishLayout()
	{
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.raltetor.prefs.ui.EcPreferencesPage#performDefaults()
	 */
	@Override
	protected void performDefaults()
	{
		super.performDefaults();

	}

	/** Apply layouts to the groups on the page. */
	protected void layoutGroups() 
	{
		String[] sharedStrings = VivadoPreferencePage.getSharedStrings();

		Set<Map.Entry<String, Group> > entries = groups.entrySet();
		Iterator<Map.Entry<String, Group> > iter = entries.iterator();

		//  With shared values present and an entry to read, the first entry is read without a second hasNext() check.
		boolean skipCheck = (sharedStrings != null) && iter.hasNext();

		while(skipCheck || iter.hasNext()) 
		{
			skipCheck = false;
			Map.Entry<String, Group> entry = iter.next();
			Group group = entry.getValue();

			if(group != null)
			{
				GridData gridData = new GridData();
				gridData.horizontalIndent = 0;
				gridData.verticalIndent = 0;
				gridData.grabExcessHorizontalSpace = true;
				// Each group spans three columns of the parent grid and lays out its own children
				// in three columns.
				gridData.horizontalSpan = 3;
				gridData.horizontalAlignment = GridData.FILL;
				group.setLayoutData(gridData);

				GridLayout gridLayout = new GridLayout();
				gridLayout.verticalSpacing = 10;
				gridLayout.horizontalSpacing = 10;
				gridLayout.numColumns = 3;

				group.setLayout(gridLayout);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.preference.PreferencePage#performOk()
	 */
	@Override
	public boolean performOk()
	{
		return super.performOk();
	}
	
	/**
	 * Set from strings[2] once the table is filled.
	 */
	private static final String defaultValue;
	private static final String[] strings;
	static {
		// Four slots: the first packed string yields chunks until it is used up, then the second
		// packed string adds more.
		String[] decoded = new String[4];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = 16;
		int key = 63;
		int pos = -1;
		boolean lastPart = false;
		//  Chunks after the first are preceded by their length; the second packed string uses another key.
		while (true) {
			pos++;
			decoded[count++] = decodeString5(key, toXorChars4(packed.substring(pos, pos + chunkLength)));
			pos += chunkLength;
			if (pos < packedLength) {
				// The char after a chunk holds the length of the next chunk.
				chunkLength = packed.charAt(pos);
				continue;
			}
			if (lastPart)
				break;
			// Switches to the second packed string, with a first chunk length of 10 and key 86,
			// and stops after it.
			packed = "";
			packedLength = packed.length();
			chunkLength = 10;
			key = 86;
			pos = -1;
			lastPart = true;
		}
		strings = decoded;
		defaultValue = strings[2];

	}
	/**
	 * Only a one-char chunk gets an extra XOR with 52 on its single char.
	 */
	private static char[] toXorChars4(String s) {
		char[] result = s.toCharArray();
		if (result.length < 2)
			result[0] ^= 52;
		return result;
	}
	/**
	 * Each char is XORed with the key and with one of seven values picked by its index modulo 7,
	 * so index 8 uses the same value as index 1.
	 */
	private static String decodeString5(int key, char[] result) {
		for (int i = 0, j = result.length; j > i; ++i)
				result[i] ^= key ^ (i % 7 == 0 ? 118 : 
				i % 7 == 1 ? 74 :
				i % 7 == 2 ? 40 :
				i % 7 == 3 ? 58 :
				i % 7 == 4 ? 87 :
				i % 7 == 5 ? 56 : 52);
		// Interning makes equal decoded strings share one instance.
		return new String(result).intern();
	}
}
