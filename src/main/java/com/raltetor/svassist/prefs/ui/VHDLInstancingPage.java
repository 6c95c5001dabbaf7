/*
 * Adds a save-time check to the instancing page: before storing, it validates one string field
 * editor with the inherited isValidValue and blocks the save with an error message when that
 * fails. It also registers a help context on the page contents. The field key, the help id and the
 * message come from three decoded strings.
 */
package com.raltetor.svassist.prefs.ui;

import com.raltetor.prefs.ui.EcPreferencesUiUtils;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class VHDLInstancingPage extends RtlInstancingPage
{

	private final static String[] vhdlStrings;
	static
	{
		// Slot 0 is the field editor key, slot 1 the help context id and slot 2 the error message.
		String[] strings = new String[3];
		int strIdx = 0;
		// each chunk is preceded by its length; the first chunk length is given here
		String encoded = "";
		int strLen = encoded.length();
		char chunkLen = 0x16;
		int i = -1;
		while(true)
		{
			i++;
			char[] chars = decodeChars(encoded.substring(i, i + chunkLen));
			strings[strIdx++] = decodeString(0x14, chars);
			if((i += chunkLen) >= strLen)
				break;
			chunkLen = encoded.charAt(i);
		}
		vhdlStrings = strings;
	}
	/**
	 * Ctor.
	 */
	public VHDLInstancingPage(int style)
	{
		super(style);
	}
	
	public VHDLInstancingPage()
	{
		super();
	}
	
	
	@Override
	public boolean performOk()
	{
		// The editor is looked up by preference name; if none is found or it is not a
		// StringFieldEditor, validation is skipped and the base save runs.
		FieldEditor editor = getFieldEditor(vhdlStrings[0]);
		
		if (editor != null && editor instanceof StringFieldEditor)
		{
			String value = ((StringFieldEditor)editor).getStringValue();
			// Returning false keeps the page open and stores nothing, so an invalid value is never
			// saved.
			if (value != null && !isValidValue(value))
			{
				setErrorMessage(vhdlStrings[2]);
				return false;
			}
		}
	    return super.performOk();
	}
	
	@Override
	protected Control createContents(Composite parent) 
    {
		// Help is registered on the parent before the base class builds the page contents.
		EcPreferencesUiUtils.getPreferencesFieldsFactory().setContextHelp(
				parent, vhdlStrings[1]);
		return super.createContents(parent);
    }
	
    private static char[] decodeChars( String encoded )
	{
		// single-character strings get an extra mask
		char[] chars;
		chars = encoded.toCharArray();
		if( chars.length < 2 ) chars[0] ^= 0x79;
		return chars;
	}
	private static String decodeString( int shift, char[] chars )
	{
		final char[] keys = { 0x3b, 0x19, 0x56, 0x1c,
				0x56, 0x11, 0x79 };
		// decode
		for( int i = 0; i < chars.length; ++i )
			chars[i] ^= keys[ i % keys.length ] ^ shift;
		return (new String( chars )).intern();
	}
	
}
