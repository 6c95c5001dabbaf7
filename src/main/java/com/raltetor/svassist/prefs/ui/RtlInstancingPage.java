/*
 * Preference page whose validation accepts a value only when, after one decoded substring is
 * removed, a decoded regular expression finds a match in what remains. Both strings come from a
 * static table built from length-prefixed chunks with this class's own key and shift 8.
 */
package com.raltetor.svassist.prefs.ui;

import com.raltetor.prefs.ui.EcPreferencesPage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RtlInstancingPage extends EcPreferencesPage
{
	private final static String[] validationStrings;
	static 
	{
		// Slot 0 holds the text stripped from the value and slot 1 holds the regex pattern.
		String[] strings = new String[2];
		int strIdx = 0;
		// each chunk is preceded by its length; the first chunk length is given here
		String encoded = "";
		int strLen = encoded.length();
		char chunkLen = 0x07;
		int i = -1;
		while(true)
		{
			i++;
			char[] chars = decodeChars(encoded.substring(i, i + chunkLen));
			strings[strIdx++] = decodeString(8, chars);
			if((i += chunkLen) >= strLen)
				break;
			chunkLen = encoded.charAt(i);
		}
		validationStrings = strings;
	}
	

	/**
	 * Ctor.
	 */
	public RtlInstancingPage(int style)
	{
		super(style);
	}
	
	public RtlInstancingPage()
	{
		super();
	}
	
	protected boolean isValidValue( String parameter ) 
	{
		// Null and empty values are rejected before any pattern work.
		if( parameter == null || parameter.isEmpty() )
		{
			return false;
		}
		// String.replace removes every literal occurrence and does not treat the text as a regex.
		parameter = parameter.replace(validationStrings[0], "");
		// The pattern is compiled on every call; find() succeeds on a match anywhere in the value
		// and does not require the whole string to match.
		Pattern p = Pattern.compile( validationStrings[1] );
		Matcher m = p.matcher( parameter );
		return m.find();
	}
	
    private static char[] decodeChars( String encoded )
	{
		// single-character strings get an extra mask
		char[] chars;
		chars = encoded.toCharArray();
		// A one-character chunk gets the extra 0x7e mask before the key pass.
		if( chars.length < 2 ) chars[0] ^= 0x7e;
		return chars;
	}
	private static String decodeString( int shift, char[] chars )
	{
		final char[] keys = { 'k', 0x12, 0x01, 0x7f,
				0x0b, 0x20, 0x7e };
		// decode
		for( int i = 0; i < chars.length; ++i )
			chars[i] ^= keys[ i % keys.length ] ^ shift;
		return (new String( chars )).intern();
	}

}
