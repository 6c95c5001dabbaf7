/*
 * Preference page that marks itself modified on any property change and, after a save, has the
 * native model mark all class diagrams old and refresh the active one if something changed. Its
 * help context id is a single decoded string.
 */
package com.raltetor.svassist.prefs.ui;

import com.raltetor.prefs.ui.EcPreferencesPage;
import com.raltetor.prefs.ui.EcPreferencesUiUtils;
import com.raltetor.svassist.core.dll.EcModelNative;

import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class VisualizationPage extends EcPreferencesPage
{

	/**
	 * Set by propertyChange and never reset here, so every later save on the same page instance
	 * triggers the refresh again.
	 */
	private boolean modified = false;
	private static final String helpContext;
	static
	{
		// One string decoded whole, without chunk lengths.
		String encoded = "";
		char[] chars = decodeChars(encoded);
		helpContext = decodeString(0x48, chars);
	}

	/**
	 * Ctor.
	 */
	public VisualizationPage(int style)
	{
		super(style);
	}
	
	public VisualizationPage()
	{
		super();
	}
	

	@Override
	protected Control createContents(Composite parent) 
    {
		EcPreferencesUiUtils.getPreferencesFieldsFactory().setContextHelp(
				parent, helpContext);
		return super.createContents(parent);
    }
	
	@Override
	public void propertyChange( PropertyChangeEvent event ) 
	{
		super.propertyChange( event );
		// Any change event counts, even one that restores the old value.
		modified = true;
	}
	
	@Override
	public boolean performOk()
	{
		// The base save runs first; when modified, the refresh runs whatever that save returned.
		boolean bResult = super.performOk();
		
		if (modified)
		{
			EcModelNative.getInstance().setAllClassDiagramsAsOldAndRefreshActive();
		}
		
		return bResult;
	}
	
    private static char[] decodeChars( String encoded )
	{
		// single-character strings get an extra mask
		char[] chars;
		chars = encoded.toCharArray();
		// Applies only when the whole string has one character.
		if( chars.length < 2 ) chars[0] ^= 0x04;
		return chars;
	}
	private static String decodeString( int shift, char[] chars )
	{
		final char[] keys = { 0x1e, 0x35, 0x27, 0x70,
				0x6f, 0x65, 0x04 };
		// decode
		for( int i = 0; i < chars.length; ++i )
			chars[i] ^= keys[ i % keys.length ] ^ shift;
		return (new String( chars )).intern();
	}
	
}
