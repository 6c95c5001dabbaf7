package com.raltetor.svassist.prefs.ui;

import com.raltetor.prefs.ui.EcLocationField;
import com.raltetor.prefs.ui.EcPreferencesPage;
import com.raltetor.prefs.ui.EcPreferencesUiUtils;
import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.core.jni.EcProjectNative;
import com.raltetor.svassist.core.preferences.EcPrefsStrings;
import com.raltetor.svassist.core.project.EcProjectManager;
import com.raltetor.svassist.core.utils.EcProjectSetup;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * <pre>
 * Preference page containing the project library and fileset setup fields.
 * </pre>
 */
public class LibrariesPage extends EcPreferencesPage {

	/**
	 * The Precompiled Library for the fileset.
	 */
	private String precompiledLibrary="";
	
	/**
	 * The Fileset name to be used
	 */
	private String filesetName 	= "";
	
	/** Pending flag */
	private boolean pendingFlag = false;
	
	/** project execution layer */
	private String layer = "";
	
	/** project fileset path */
	private String location = "";
	
	/** boolean import flag */
	private Boolean importFlag = false;

	/** Preference keys and values used by this page, decoded at class load */
	private static final String[] strings;

	static {
		String[] decoded = new String[23];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char chunkLength = '\n';
		int index = -1;
		outer: while (true) {
			int key = 46;
			index++;
			String chunk = packed.substring(index, index + chunkLength);
			int stage = -1;
			while (true) {
				String value = decrypt(key, unmaskChars(chunk));
				switch (stage) {
					case 0:
						decoded[count++] = value;
						if ((index += chunkLength) < packedLength) {
							chunkLength = packed.charAt(index);
							break;
						}
						strings = decoded;
						break outer;
					default:
						decoded[count++] = value;
						if ((index += chunkLength) < packedLength) {
							chunkLength = packed.charAt(index);
							continue outer;
						}
						packed = "";
						packedLength = "".length();
						chunkLength = '\n';
						index = -1;
						break;
				}
				key = 74;
				index++;
				chunk = packed.substring(index, index + chunkLength);
				stage = 0;
			}
		}
	}

	// ********************************************************************************************
	// PUBLIC METHODS
	// ********************************************************************************************

	
	/**
	 * Constructor for LibrariesPage.
	 */
	public LibrariesPage( int style ){
		super( style );
	}
	
	public LibrariesPage(){
		super();
	}
	
	/**
	 * Contents.
	 * 
	 * @param parent
	 *            parent composite
	 * 
	 * @return returns the contents of the Composite
	 * 
	 * @see org.eclipse.jface.preference.FieldEditorPreferencePage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createContents( Composite parent ) {
		// set help context
		EcPreferencesUiUtils.getPreferencesFieldsFactory().setContextHelp( parent, strings[19] );
		
		return (super.createContents( parent ));
	}

	/**
	 * Overridden init methods to initialize the page with dependencies
	 */
	protected void createFieldEditors() {
		super.createFieldEditors();
		String sharedStrings[] = VivadoPreferencePage.getSharedStrings();

		/* pending Flag setting */
		if(getFieldEditor( strings[22] ) != null) {
			boolean flag = getPreferenceStore().getBoolean( strings[5] );
	
			FieldEditor editor = getFieldEditor( strings[14] );
	
			String filesetImportPath = getPreferenceStore().getString( strings[0] );
			String importedFileset = getPreferenceStore().getString( strings[17] ); 
			/* pre existing project scenarios */
			String importFlag = getPreferenceStore().getString( strings[1] );
			if(!importedFileset.isEmpty() && !importedFileset.equalsIgnoreCase(filesetImportPath)) {
				FieldEditor file = getFieldEditor( strings[0] );  
				getPreferenceStore().setValue( strings[0], importedFileset );
				file.load();
			}
			/* import flag is set and import path is not null */
			settings: {
				if(flag) {
					if(filesetImportPath == null || filesetImportPath.isEmpty()) {
						flag = false;
						if (sharedStrings == null)
							break settings;
					}
					if(EcPrefsStrings.IN_NEW_PROJECT_WIZARD) {
						applyFilesetLocation( filesetImportPath, true );
						if (sharedStrings == null)
							break settings;
					}
					if (!importFlag.isEmpty())
						break settings;
					applyFilesetLocation( filesetImportPath, true );
					flag = false;
					if (sharedStrings == null)
						break settings;
				} 
				if(filesetImportPath != null && !filesetImportPath.isEmpty() && (EcPrefsStrings.IN_NEW_PROJECT_WIZARD)) { 
					String libPath = EcProjectSetup.getFilesetImportLocation( filesetImportPath );
					getPreferenceStore().setValue( strings[12], libPath );
				}
				if(importFlag.isEmpty() || importedFileset.isEmpty()) {
					String libPath = EcProjectSetup.getFilesetImportLocation( filesetImportPath ); 
					getPreferenceStore().setValue( strings[12], libPath );
					if (sharedStrings == null)
						break settings;
				}
				if (!EcPrefsStrings.IN_NEW_PROJECT_WIZARD)
					flag = true;
			}
			getPreferenceStore().setValue( strings[5], flag ); 
			/* enabling or disabling the import field. */
			editor = getFieldEditor( strings[0] );
			if(editor != null)
				editor.setEnabled( flag, getFieldEditorParent() );
	
			editor = getFieldEditor( strings[12] );
			if(editor != null)
				editor.setEnabled( flag, getFieldEditorParent() );
	
			editor = getFieldEditor( strings[20] );
			if(editor != null)
				editor.setEnabled( flag, getFieldEditorParent() );
		}
				
		/* set the library language choice and enable or disable the location choice */
		FieldEditor libType = getFieldEditor( strings[15] );
		if(libType != null) {
			boolean flag = getPreferenceStore().getBoolean( strings[2] );
			if(flag) {
				getPreferenceStore().setValue( strings[4], strings[16] );
				if (sharedStrings != null)
					getPreferenceStore().setValue( strings[4],strings[9]);
			}
			else {
				getPreferenceStore().setValue( strings[4], strings[9] );
			}
			
			FieldEditor ref = getFieldEditor( strings[10] );
			if(ref != null) 
			{
				ref.setEnabled( flag, getFieldEditorParent() );
			}
		}		
	}

	/**
	 * Overridden propertyChange Method
	 * 
	 * @param event
	 *            Property Change event this listener listens to
	 * 
	 * @see org.eclipse.jface.util.IPropertyChangeListener#propertyChange(org.eclipse.jface.util .PropertyChangeEvent)
	 */
	public void propertyChange( PropertyChangeEvent event ) {

		/* to enable import field based on the user choice */
		if(event.getSource() == getFieldEditor(strings[5])) {
			if(event.getNewValue() != null) {
				boolean flag = Boolean.parseBoolean( event.getNewValue().toString() );

				FieldEditor editor = getFieldEditor( strings[0] );
				if(editor != null) 
				{
					editor.setEnabled( flag, getFieldEditorParent() );
				}
				editor = getFieldEditor( strings[12] );
				if(editor != null) 
				{
					editor.setEnabled( flag, getFieldEditorParent() );
				}
				editor = getFieldEditor( strings[18] );
				if(editor != null)
				{
					editor.setEnabled( flag, getFieldEditorParent() );
				}
    			if(flag) {
					String filesetName = getPreferenceStore().getString( strings[0] );
					applyFilesetLocation( filesetName, false );
				}
    		}
    	}
		/* to populate the other fields such as the import path and the precompiled library location.
		 * Stores the selected fileset name.
		 */
		if(event.getSource() == getFieldEditor( strings[0] )) {
			if(event.getNewValue() != null) {
				filesetName = event.getNewValue().toString();
				applyFilesetLocation( filesetName, false );
			}
		}

		/* To enable or disable the Library location text field based on user choice */
		if(event.getSource() ==  getFieldEditor(strings[4])) {
			if(event.getNewValue() != null) {
				boolean flag = false;
				if(event.getNewValue().toString().equalsIgnoreCase( strings[11] ))
				{
					flag = true;
				}
    			FieldEditor libLoc = getFieldEditor( strings[13] );
				if(libLoc != null)
				{
					libLoc.setEnabled( flag, getFieldEditorParent() );
				}
			}
		}
		super.propertyChange( event );
	}

	/**
	 * Overridden methods to set the default values for these fields in case of Restored defaults.
	 */
	protected void performDefaults() {
		super.performDefaults();

		boolean flag = getPreferenceStore().getDefaultBoolean( strings[5] );

		FieldEditor editor = getFieldEditor( strings[0] );
		if(editor != null)
			editor.setEnabled( flag, getFieldEditorParent() );

		editor = getFieldEditor( strings[12] );
		if(editor != null)
			editor.setEnabled( flag, getFieldEditorParent() );
		
		editor = getFieldEditor( strings[18] );
		if(editor != null)
			editor.setEnabled( flag, getFieldEditorParent() );

		/* enable the library location field according to its default */
		flag = getPreferenceStore().getDefaultBoolean( strings[7] );
		FieldEditor fullpath = getFieldEditor( strings[13] );
		if(fullpath != null)
			fullpath.setEnabled( flag, getFieldEditorParent() );
		/* apply the locations of the default fileset */
		applyFilesetLocation( getPreferenceStore().getDefaultString( strings[0] ), false );
	}

	/**
	 * This method sets the values of the other fields accordingly on the GUI based on the Fileset
	 * getting selected.
	 * 
	 * @param filesetName
	 *            - the fileset whose values for the other fields have to be populated.
	 * @param load
	 *            - also write the locations to the preference store.
	 */
	private void applyFilesetLocation( String filesetName, boolean load ) {
		String sharedStrings[] = VivadoPreferencePage.getSharedStrings(); 
		String location = EcProjectSetup.getFilesetImportLocation( filesetName );
		FieldEditor editor;
			
		editor = getFieldEditor( strings[12] );
		if(editor != null) {	
			if (load)
				getPreferenceStore().setValue( strings[12], location );
			((EcLocationField)editor).setStringValue( location );
		}
		
		/* Reset the existing precompiled lib name with the new one */
		editor = getFieldEditor( strings[5] );
		if(editor != null) {
			String[] precompiledLib = EcProjectSetup.getFilesetPrecompiledLibrary( filesetName );
			if (precompiledLib.length == 3) { 
				precompiledLibrary = precompiledLib[0];
				
				FieldEditor language = getFieldEditor( strings[4] );
				if(language != null) {
					/* select the library language and enable the library location accordingly */
					languageSet: {
						if (precompiledLib[2].equalsIgnoreCase("")) {
							getPreferenceStore().setValue( strings[4],strings[11]);
							editor = getFieldEditor( strings[13] );
							if(editor == null)
								break languageSet;
							editor.setEnabled( true, getFieldEditorParent() );
							if (sharedStrings == null)
								break languageSet;
						}
						getPreferenceStore().setValue( strings[4],strings[3]);
						editor = getFieldEditor( strings[13] );
						if(editor != null) {
							editor.setEnabled( false, getFieldEditorParent() );
						}
					}
					language.load();
				}
				editor = getFieldEditor( strings[13] );
				if(editor != null) {
					if (load)
						getPreferenceStore().setValue( strings[13], precompiledLib[1] );
					((EcLocationField)editor).setStringValue( precompiledLib[1] );
				}
			}
		}
	}

	/** Save contents of the page to the preference store. */
	@Override
	public boolean performOk() { 
		String sharedStrings[] = VivadoPreferencePage.getSharedStrings();
		String language = null;
		boolean standard = false;
		
		FieldEditor libType = getFieldEditor( strings[4] );
		if(libType != null)
		{	
			libType.store(); 
			language = getPreferenceStore().getString( strings[4] );
			if(language.equalsIgnoreCase( strings[11] )) {
				standard = true;
			} 
			getPreferenceStore().setValue( strings[7], standard );
			getPreferenceStore().setValue( strings[8], standard );
		}

		// Save Libraries Selection
		FieldEditor libSelection = getFieldEditor( strings[5] );
		FieldEditor importField = null;
		FieldEditor locationField = null;
		
		save: {
			if (EcProjectManager.getCProject( getLayer() ).getLocationURI() != null) { 
			
				if(libSelection == null)
					break save;
				libSelection.store();
			
				importSet: {
					if(getPreferenceStore().getBoolean( strings[5] )) {
						importField = getFieldEditor( strings[0] );
	
						if(importField == null)
							break importSet;
						// getting the list of existing imported filesets
						String existingFilesets = EcProjectNative.getInstance().getImportedFilesetsInProject( getLayer() );
	
						try {
							if (filesetName.isEmpty())
								filesetName = getPreferenceStore().getString( strings[0] );
						} catch (Exception e) {
							throw e;
						}
						if(existingFilesets.contains( filesetName + " " ))
							break importSet;
						importField = getFieldEditor( strings[18] );
						try {
							importFlag = false;
							if ( importField != null )
								importFlag = ((BooleanFieldEditor)importField).getBooleanValue();
						} catch (Exception e) {
							throw e;
						}
						locationField = getFieldEditor( strings[12] );
						try {
							layer = getLayer();
							this.location = "";
							if ( locationField != null )
								this.location = ((EcLocationField)locationField).getLocationValue();
						} catch (Exception e) {
							throw e;
						}
						
						ProgressMonitorDialog pDialog = new ProgressMonitorDialog(
								Display.getDefault().getActiveShell() );
						try {
							pDialog.run( true, false, new IRunnableWithProgress() {
	
								private static final String taskName = decodeTaskName( 19,
										taskKeyChars( "" ) );
	
								public void run( IProgressMonitor monitor ) {
									final boolean[] importRunning = new boolean[1];
	
									monitor.beginTask( taskName, IProgressMonitor.UNKNOWN );

									String sharedStrings[] = VivadoPreferencePage.getSharedStrings(); 
									boolean pending = sharedStrings != null;
									importRunning[0] = true;
									Display.getDefault().syncExec( new Runnable() {
	
										@Override
										public void run() {
											// removing the existing filesets since we are going to add
											// new one to it.
											EcProjectNative.getInstance().removeStandardLibsFilesetsFromProject( layer );
	
											// importing selected one from preferences 
											EcProjectSetup.setImportFilesetInProject( layer, filesetName,
													LibrariesPage.this.location, importFlag );
	
											importRunning[0] = false;
										}
										
									} );
	
									/* keep dispatching events until the import has finished */
									while(pending || importRunning[0]) {
										if(!Display.getDefault().readAndDispatch()) {
											pending = false;
										} else {
											pending = true;
										}
									}
									monitor.done();
								}

								private static char[] taskKeyChars( String value ) {
									char[] chars = value.toCharArray();
									if (chars.length < 2) {
										chars[0] ^= 0x33;
									}
									return chars;
								}

								private static String decodeTaskName( int key, char[] chars ) {
									for (int i = 0; i < chars.length; i++) {
										int mask;
										switch (i % 7) {
											case 0:
												mask = 24;
												break;
											case 1:
												mask = 89;
												break;
											case 2:
												mask = 7;
												break;
											case 3:
												mask = 59;
												break;
											case 4:
												mask = 70;
												break;
											case 5:
												mask = 18;
												break;
											default:
												mask = 51;
												break;
										}
										chars[i] = (char) (chars[i] ^ (key ^ mask));
									}
									return new String(chars).intern();
								}
	
							} );
						} catch (Exception e) {
							/* a failed import is logged and nothing more is saved */
							EcLog.exception( e );
							return false;
						}
	
						locationField.load();
						if (sharedStrings == null)
							break importSet;
					}
					// removing the existing standard library filesets
					try {
						EcProjectNative.getInstance().removeStandardLibsFilesetsFromProject( getLayer() );
					} catch (Exception e) {
						throw e;
					}
				}
				
				locationField = getFieldEditor( strings[13] );
    				
				String libraryName = "";
				if(locationField != null) {
					locationField.store();
					libraryName = getPreferenceStore().getString( strings[13] );
				}
				// calling natives:
				try {
					if (precompiledLibrary.isEmpty()) { 
						if (!libraryName.isEmpty())
							precompiledLibrary = strings[6];
					} 
					EcProjectNative.getInstance().setAddFilesetToBuildLibrary( getLayer(), filesetName, precompiledLibrary, standard, libraryName );
				} catch (Exception e) {
					throw e;
				}
				if (sharedStrings == null)
					break save;
			}
			getPreferenceStore().setValue( strings[21], precompiledLibrary );
		}
		
		return super.performOk();
	}

	private static char[] unmaskChars( String value ) {
		char[] chars = value.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x78;
		}
		return chars;
	}

	private static String decrypt( int key, char[] chars ) {
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 5;
					break;
				case 1:
					mask = 103;
					break;
				case 2:
					mask = 19;
					break;
				case 3:
					mask = 122;
					break;
				case 4:
					mask = 19;
					break;
				case 5:
					mask = 60;
					break;
				default:
					mask = 120;
					break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}
}
