/*
 * Preference page that checks one string field before accepting OK and otherwise defers to the
 * parent. Its help context id and error message come from a three-entry table built the same way
 * as in FPGASetupPreferencePage, but with its own constants.
 */
package com.raltetor.svassist.prefs.ui;

import com.raltetor.prefs.ui.EcPreferencesUiUtils;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class InstancingPage extends RtlInstancingPage {
	public InstancingPage(int style) {
		super(style);
	}

	public InstancingPage() {
		super();
	}

	@Override
	public boolean performOk() {
		final FieldEditor prefEditor = getFieldEditor(strings[0]);
		// instanceof already excludes null. A missing or non-string editor, or a null value, skips
		// validation.
		if(prefEditor!=null &&  prefEditor instanceof StringFieldEditor) {
			String value = ((StringFieldEditor) prefEditor).getStringValue();
			if(value!=null){
				if(!isValidValue(value)){
					// Returning false keeps the page open with the message shown, and the parent's
					// performOk is not run.
					this.setErrorMessage(strings[2]);
					return false;
				}
			}
		}

		return super.performOk();
	}


	@Override
	protected Control createContents(Composite parent) {
		EcPreferencesUiUtils.getPreferencesFieldsFactory().setContextHelp(parent, strings[1]);
		return super.createContents(parent);
	}

	
	private final static String[] strings;

	// Builds the string table from an encoded block of length-prefixed chunks
	static {
		String inistring = "";

		// The first chunk is 18 characters long, and each later length is read from the character
		// after the previous chunk.
		char chunkSize = 18;

		int keyIdx = 0;
		int n = -1;
		// Three slots, so the encoded block must hold at most three chunks.
		String res[] = new String[3];

		do {
			String currentK = inistring.substring(++n, n+chunkSize);
			String tmpRes = decodeString2(30,toXorChars(currentK));
			res [keyIdx++] = tmpRes;
			if ((n+=chunkSize) < inistring.length()) {
				chunkSize = inistring.charAt(n);
			} else break;

		} while(true);

		strings = res;
	}

	private static char[] toXorChars(String in){
		char[] res = in.toCharArray();
		// A one-character chunk gets an extra XOR with 18 before the positional pass.
		if (res.length < 2 ) res[0] ^= 18;
		return res;
	}

	/**
	 * Each char is XORed with 30 combined with a constant chosen by index mod 7; for example,
	 * index 9 uses 30 ^ 100.
	 */
	private static String decodeString2(int chunkSizeLog, char[] in){
		int size = in.length;
		int key = chunkSizeLog;
		for (int i=0;i<size;i++) {
			switch(i%7) {
			case 0: in[i] ^= key ^ 99;
			break;
			case 1: in[i] ^= key ^ 66;
			break;
			case 2: in[i] ^= key ^ 100;
			break;
			case 3: in[i] ^= key ^ 43;
			break;
			case 4: in[i] ^= key ^ 15;
			break;
			case 5: in[i] ^= key ^ 29;
			break;
			default:in[i] ^= key ^ 18;
			break;

			}
		}
		return new String(in).intern();
	}

}
