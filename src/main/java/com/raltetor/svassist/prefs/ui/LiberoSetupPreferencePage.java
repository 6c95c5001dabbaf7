package com.raltetor.svassist.prefs.ui;

import com.raltetor.prefs.core.EcPreferencesStoreMgr;
import com.raltetor.prefs.ui.EcLocationField;
import com.raltetor.prefs.ui.EcPreferencesUiUtils;
import com.raltetor.prefs.ui.IEcPreferencesFieldsFactory;
import com.raltetor.svassist.core.dll.EcUtilsNative;
import com.raltetor.svassist.vendor.VendorUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

/**
 * Libero specific Setup preference page.<p>
 * 
 * This class is derived from {@link LiberoPreferencePage}.<p>
 * It tracks the install location field, keeps its history in the vendor dialog settings
 * and adds a radio group field editor to the page.
 *
 */
@SuppressWarnings("restriction")
public class LiberoSetupPreferencePage extends LiberoPreferencePage
{	
			///////////////////////////////////////////////////////////////////////////
			//  Data Members
			///////////////////////////////////////////////////////////////////////////

			EcLocationField installLocationField	= null;
	
			RadioGroupFieldEditor radioGroupEditor	= null;

			IDialogSettings dialogSettings;

			///////////////////////////////////////////////////////////////////////////
			//  Constructors
			///////////////////////////////////////////////////////////////////////////

			public LiberoSetupPreferencePage(int style)
			{
				super(style);
			}

			public LiberoSetupPreferencePage()
			{
				super();
			}

			///////////////////////////////////////////////////////////////////////////
			//  Public Methods
			///////////////////////////////////////////////////////////////////////////

			/* (non-Javadoc)
			 * @see com.raltetor.prefs.ui.EcPreferencesPage#createFieldEditors()
			 */
			@Override
			protected void createFieldEditors()
			{
				super.createFieldEditors();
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

			/**
			 * Creates the base class content, picks up the location field and
			 * adds a radio group field editor that loads its stored selection.
			 */
			@Override
			protected Control createContents(Composite parent)
			{
				Control contents = super.createContents(parent);

				IEcPreferencesFieldsFactory fieldFactory = EcPreferencesUiUtils.getPreferencesFieldsFactory();
				fieldFactory.setContextHelp(parent, stringTable[7]);

				//
				//  Do we need to create a new instance of the dlog settings for each xcpln page instance?
				//
				dialogSettings	= VendorUtils.getInstance().getVendorDialogSettings(vendor);
				projectNameOrLayer = PreferencePageUtils.getProjectName(getLayer());

				installLocationField	= (EcLocationField) getFieldEditor(stringTable[5]);

				Composite radioParent = new Composite(getFieldEditorParent(), SWT.LEFT);							

				radioGroupEditor = new RadioGroupFieldEditor(
						stringTable[4], 
						stringTable[6],
						3, 
						new String[][] { { stringTable[2], stringTable[3] },
							{ stringTable[0],stringTable[1] }}, radioParent);
				GridData labelData = (GridData) radioGroupEditor.getLabelControl(radioParent).getLayoutData();
				labelData.horizontalSpan = 1;
				labelData.horizontalIndent = 0;
				labelData.horizontalAlignment = GridData.FILL;
				GridLayout radioLayout = new GridLayout();
				radioLayout.makeColumnsEqualWidth = false;
				radioLayout.numColumns = 3;
				radioLayout.marginWidth = 0;
				radioParent.setLayout(radioLayout);

				radioGroupEditor.setPage(this);
				radioGroupEditor.setPropertyChangeListener(this);
				EcPreferencesUiUtils.setStoreToField(radioGroupEditor, EcPreferencesStoreMgr.getInstance().getPreferenceStore(getLayer()));
				addField(radioGroupEditor);
				fieldEditors.put(stringTable[8], radioGroupEditor);
				radioGroupEditor.load();
				
				loadLocationHistory();
				addLocationListener();

				return contents;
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

						gridData.horizontalSpan = 3;
						gridData.grabExcessHorizontalSpace = false;
						gridData.horizontalAlignment = GridData.FILL;
						group.setLayoutData(gridData);

						GridLayout gridLayout = new GridLayout();
						gridLayout.makeColumnsEqualWidth = false;

						gridLayout.verticalSpacing = 10;
						gridLayout.horizontalSpacing = 10;
						gridLayout.numColumns = 3;

						group.setLayout(gridLayout);
					}
				}

			}

			///////////////////////////////////////////////////////////////////////////
			//  Private Methods
			///////////////////////////////////////////////////////////////////////////

			/**
			 * Add listener to the location field.
			 * <br> Keep track of the dialog path in overrideVendorPath data member.
			 */
			private void addLocationListener()
			{
				installLocationField.setPropertyChangeListener(new IPropertyChangeListener()
				{	
					@Override
					public void propertyChange(PropertyChangeEvent event)
					{
						String sPath = (String)event.getNewValue();
						setOverrideVendorPath(sPath);
					}
				});
			}

			private void setOverrideVendorPath(String sPath)
			{
				overrideVendorPath = sPath;
				super.update();
			}

			
			/**
			 * Overriding base class method to return Libero vendor install Path
			 */
	    @Override
	    protected String getInstallPath()
	    {
	    	
	        if (installLocationField == null) {
	            return "";
	        }
	        String installPath  = installLocationField.getLocationValue();
	        if (installPath == null)
	                return "";

	        //  Absolutize the path before doing anything.
	        installPath = EcUtilsNative.getInstance().hardenAndMakeAbsolutePath(installPath, "", projectNameOrLayer);
	        installPath = VendorUtils.getInstance().normalizePath(installPath);  
	        return installPath;
        
	    }             

			/* (non-Javadoc)
			 * @see com.raltetor.svassist.prefs.ui.LiberoPreferencePage#update()
			 */
			@Override
			public void update()
			{
				super.update();
				setOverrideVendorPath(installLocationField.getLocationValue());
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see org.eclipse.jface.util.IPropertyChangeListener#propertyChange(org.eclipse.jface.util.PropertyChangeEvent)
			 */
			@Override
			public void propertyChange(PropertyChangeEvent event)
			{
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see org.eclipse.jface.preference.PreferencePage#performOk()
			 */
			@Override
			public boolean performOk()
			{
				if(installLocationField != null && dialogSettings!= null)
				{
					installLocationField.saveHistory(dialogSettings, false);
				}

				loadLocationHistory();

				return super.performOk();
			}

			/**
			 * Load the location field's history from the dialog settings.
			 */
			private void loadLocationHistory()
			{
				//  Load the location hist, if there are some there.
				if(installLocationField != null && dialogSettings != null)
				{
					installLocationField.loadHistory(dialogSettings);
				}

			}

		private static final String stringTable[];
		static {
			String[] strings = new String[9];
			int count = 0;
			String packed = "";
			int packedLength = packed.length();
			int chunkLength = 11;
			int key = 118;
			int pos = -1;
			boolean lastPart = false;
			//  Chunks after the first are preceded by their length; the second packed string uses another key.
			while (true) {
				pos++;
				strings[count++] = decodeString7(key, toXorChars6(packed.substring(pos, pos + chunkLength)));
				pos += chunkLength;
				if (pos < packedLength) {
					chunkLength = packed.charAt(pos);
					continue;
				}
				if (lastPart)
					break;
				packed = "";
				packedLength = packed.length();
				chunkLength = 26;
				key = 16;
				pos = -1;
				lastPart = true;
			}
			stringTable = strings;
		}
		private static char[] toXorChars6(String s) {
			char[] result = s.toCharArray();
			if (result.length < 2)
				result[0] ^= 124;
			return result;
		}
		private static String decodeString7(int key, char[] result) {
			for (int i = 0, j = result.length; j > i; ++i)
					result[i] ^= key ^ (i % 7 == 0 ? 111 : 
					i % 7 == 1 ? 55 :
					i % 7 == 2 ? 36 :
					i % 7 == 3 ? 38 :
					i % 7 == 4 ? 93 :
					i % 7 == 5 ? 3 : 124);
			return new String(result).intern();
		}
}
