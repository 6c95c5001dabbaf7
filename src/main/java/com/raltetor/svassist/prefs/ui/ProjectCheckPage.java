package com.raltetor.svassist.prefs.ui;

import com.raltetor.prefs.core.EcPreferencesStoreMgr;
import com.raltetor.prefs.ui.EcComboFieldWithButtonEditor;
import com.raltetor.prefs.ui.EcLocationField;
import com.raltetor.prefs.ui.EcPreferencesPage;
import com.raltetor.prefs.ui.EcPreferencesUiUtils;
import com.raltetor.svassist.common.StringUtility;
import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.core.designChecker.DesignCheckerBaseRunSession;
import com.raltetor.svassist.core.designChecker.DesignCheckerInvoker;
import com.raltetor.svassist.core.designChecker.DesignCheckerMessageBuilder;
import com.raltetor.svassist.core.designChecker.DesignCheckerRunSession;
import com.raltetor.svassist.core.designChecker.DesignCheckerUtils;
import com.raltetor.svassist.core.dll.EcUtilsNative;
import com.raltetor.svassist.core.project.EcProjectManager;
import com.raltetor.svassist.core.utils.EcCoreUtilities;
import com.raltetor.svassist.core.utils.TclCommand;

import java.io.File;
import java.util.Collections;
import java.util.Vector;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class ProjectCheckPage extends EcPreferencesPage 
{
    private String  tbPolicy = "";
    private String  rtlPolicy = "";
    private String  policyLocation;
    private String  rulesetLocation;
    private String tclResult = "";
    private String projectName;
    TclCommand tclCommand;

    private static final String[] lookupKeys;

    // Keys are packed in two blocks of chunks; every chunk after the first
    // of a block is preceded by its length
    static {
        String[] keys = new String[17];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u000e';
        int pos = -1;
        do {
            pos++;
            keys[count++] = decodeString(5, toXorChars(packed.substring(pos, pos + chunkLength)));
            pos += chunkLength;
            if (pos < packedLength) {
                chunkLength = packed.charAt(pos);
            }
        } while (pos < packedLength);
        packed = "";
        packedLength = "".length();
        chunkLength = '\u0012';
        pos = -1;
        do {
            pos++;
            keys[count++] = decodeString(75, toXorChars(packed.substring(pos, pos + chunkLength)));
            pos += chunkLength;
            if (pos < packedLength) {
                chunkLength = packed.charAt(pos);
            }
        } while (pos < packedLength);
        lookupKeys = keys;
    }
    
    /**
     * Constructor
     */
    public ProjectCheckPage(int style) 
    {
        super(style);
    }
    
    /**
     * Constructor
     */
    public ProjectCheckPage() {
    }

    @Override
    protected Control createContents(Composite parent) 
    {
        String[] sharedStrings = com.raltetor.svassist.prefs.ui.VivadoPreferencePage.getSharedStrings();
        if (getLayer().equalsIgnoreCase(lookupKeys[13]) ) {
            EcPreferencesUiUtils.getPreferencesFieldsFactory().setContextHelp(parent, lookupKeys[5]);
            if (sharedStrings != null) 
                EcPreferencesUiUtils.getPreferencesFieldsFactory().setContextHelp(parent, lookupKeys[2]);
        } else {
            EcPreferencesUiUtils.getPreferencesFieldsFactory().setContextHelp(parent, lookupKeys[2]);
        }
        tclCommand = new TclCommand(lookupKeys[6], true);
        if (tclCommand != null) {
            tclCommand.evaluate();
            tclResult = EcCoreUtilities.getTCLResultAsString();

        }
        projectName = PreferencePageUtils.getProjectName(getLayer());
        if (projectName != null) {
            tbPolicy = DesignCheckerUtils.getDefaultActiveTBPolicy();
            rtlPolicy = DesignCheckerUtils.getDefaultActiveRTLPolicy();
            policyLocation = DesignCheckerUtils.getDefaultPolicyLocation(projectName);
            rulesetLocation = DesignCheckerUtils.getDefaultRulesetLocation(projectName);
        }
        return super.createContents(parent);
    }
    
    @Override
    protected void performDefaults() 
    {
        super.performDefaults();
        if(policyLocation != null && tbPolicy != null)
            populateCombo(lookupKeys[4], policyLocation + "/"+ tclResult, tbPolicy);
        if(policyLocation != null && rtlPolicy != null)
            populateCombo(lookupKeys[7], policyLocation + "/"+ tclResult, rtlPolicy);
    }

    @Override
    protected void createFieldEditors() 
    {
        super.createFieldEditors();
        if (projectName == null || rulesetLocation == null || policyLocation == null)
            return;
        File ruleFile = null;
        File policyFile = null;
        
        if (policyLocation != null && rulesetLocation != null) {
            ruleFile = new File(rulesetLocation + "/" + tclResult);
            policyFile = new File(policyLocation + "/" + tclResult);
        }
        boolean somethingNotExist = false;
        if (ruleFile != null && policyFile != null) {
            somethingNotExist = (!ruleFile.exists() && !ruleFile.isDirectory()) || ( !policyFile.exists() && !policyFile.isDirectory());
        }
        if (somethingNotExist) {
            runDesignCheckerInit();
        }

        String designCheckerLocation = EcPreferencesStoreMgr.getInstance().getPreferenceValue(lookupKeys[0], getLayer());
        String tbPolicy = EcPreferencesStoreMgr.getInstance().getPreferenceValue(lookupKeys[4], getLayer());
        String rtlPolicy = EcPreferencesStoreMgr.getInstance().getPreferenceValue(lookupKeys[7], getLayer());
        populateCombo(lookupKeys[4], designCheckerLocation + "/"+ tclResult, tbPolicy);
        populateCombo(lookupKeys[7], designCheckerLocation + "/"+ tclResult, rtlPolicy);
        attachButtonListener(lookupKeys[4]);
        attachButtonListener(lookupKeys[7]);
    }

    private void attachButtonListener(final String ID)
    {
        EcComboFieldWithButtonEditor combo = (EcComboFieldWithButtonEditor) getFieldEditor(ID);
        if ( combo == null ) return;

        combo.getComboButton().addSelectionListener(new SelectionAdapter () {
            private static final String[] lookupKeys;

            // Keys are packed as chunks; every chunk after the first is preceded by its length
            static {
                String[] keys = new String[2];
                int count = 0;
                String packed = "";
                int packedLength = "".length();
                char chunkLength = '\u0003';
                int pos = -1;
                do {
                    pos++;
                    keys[count++] = decodeString(34, toXorChars(packed.substring(pos, pos + chunkLength)));
                    pos += chunkLength;
                    if (pos < packedLength) {
                        chunkLength = packed.charAt(pos);
                    }
                } while (pos < packedLength);
                lookupKeys = keys;
            }

            @Override
            public void widgetSelected(SelectionEvent e) 
            {
                String[] sharedStrings = com.raltetor.svassist.prefs.ui.VivadoPreferencePage.getSharedStrings();
                if ( getLayer().equalsIgnoreCase(lookupKeys[1]) ) {
                    return ;
                }
                
                ICProject project = EcProjectManager.getCProject(getLayer());
                DesignCheckerRunSession session = DesignCheckerRunSession.getInstance();
                if (session != null) {
                    
                    session.setProject(project);
                    if (ID.contains(lookupKeys[0])) {
                        session.runAnalysis(true, DesignCheckerBaseRunSession.RunningStyle.RTL);
                        if (sharedStrings == null) return;
                    }
                    
                    session.runAnalysis(true, DesignCheckerBaseRunSession.RunningStyle.TB);

                }
            }

            private static char[] toXorChars(String in) {
                char[] inC = in.toCharArray();
                if (inC.length < 2) {
                    inC[0] ^= 0x36;
                }
                return inC;
            }

            private static String decodeString(int key, char[] in) {
                char[] inC = in;
                int k = key;
                for (int i = 0; i < inC.length; i++) {
                    int ki = k ^ ((i % 7 == 0) ? 28 : ((i % 7 == 1) ? 57 : ((i % 7 == 2) ? 115 : ((i % 7 == 3) ? 7 : ((i % 7 == 4) ? 60 : ((i % 7 == 5) ? 5 : 54))))));
                    inC[i] ^= ki;
                }
                return (new String(inC)).intern();
            }
        });
    }
    
    private void runDesignCheckerInit() 
    {
        ProgressMonitorDialog dialog = new ProgressMonitorDialog(Display.getDefault().getActiveShell());
        try {
            dialog.run(true, false, new IRunnableWithProgress() 
            {
                private static final String title = decodeString(26, toXorChars(""));
                public void run(final IProgressMonitor monitor) 
                {
                    final boolean[] lock = new boolean[1];
                    String[] sharedStrings = com.raltetor.svassist.prefs.ui.VivadoPreferencePage.getSharedStrings();
                    monitor.beginTask(title, IProgressMonitor.UNKNOWN);
                    lock[0] = true;
                    Display.getDefault().syncExec(new Runnable() {

                        @Override
                        public void run() {
                            ICProject project = EcProjectManager.getCProject(getLayer());
                            DesignCheckerRunSession session = DesignCheckerRunSession.getInstance();
                            session.setProject(project);
                            session.initializeDesignChecker();
                            lock[0] = false;
                        }
                    });
                    // wait for the lock to be released, dispatching pending events in between
                    boolean checkLock = sharedStrings == null;
                    while (true) {
                        if (checkLock) {
                            if (!lock[0]) {
                                monitor.done();
                                return;
                            }
                            checkLock = false;
                        } else {
                            checkLock = !Display.getDefault().readAndDispatch();
                        }
                    }
                }
                
                private static char[] toXorChars(String in) {
                    char[] inC = in.toCharArray();
                    if (inC.length < 2) {
                        inC[0] ^= 8;
                    }
                    return inC;
                }

                private static String decodeString(int key, char[] in) {
                    char[] inC = in;
                    int k = key;
                    for (int i = 0; i < inC.length; i++) {
                        int ki = k ^ ((i % 7 == 0) ? 15 : ((i % 7 == 1) ? 61 : ((i % 7 == 2) ? 85 : ((i % 7 == 3) ? 8 : ((i % 7 == 4) ? 75 : ((i % 7 == 5) ? 15 : 8))))));
                        inC[i] ^= ki;
                    }
                    return (new String(inC)).intern();
                }
            });
        } catch ( Exception e ) {
            EcLog.exception(e);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) 
    {
        if (event.getSource().equals(getFieldEditor(lookupKeys[1]))) {
            if (event.getNewValue() != null && projectName != null) {
                String location = EcCoreUtilities.hardenAndMakeAbsolutePath(event.getNewValue().toString(), "", projectName);
                String tbPolicy = EcPreferencesStoreMgr.getInstance().getPreferenceValue(lookupKeys[11], getLayer());
                String rtlPolicy = EcPreferencesStoreMgr.getInstance().getPreferenceValue(lookupKeys[15], getLayer());
                populateCombo(lookupKeys[4], location + "/"+ tclResult, tbPolicy);
                populateCombo(lookupKeys[7], location + "/"+ tclResult, rtlPolicy);
            }
        }
        super.propertyChange(event);
    }
    
    // populate the combo box
    void populateCombo(String ID, String filePath, String policyDefValue) 
    {
        String[] sharedStrings = com.raltetor.svassist.prefs.ui.VivadoPreferencePage.getSharedStrings();
        if (filePath == null)
            return;
        if (projectName == null)
            return;
        filePath = EcCoreUtilities.hardenAndMakeAbsolutePath(filePath, "", projectName);
        filePath = StringUtility.normalizePath(filePath);
        File dir = new File(filePath);
        EcComboFieldWithButtonEditor comboEdit = (EcComboFieldWithButtonEditor) getFieldEditor(ID);
        if (comboEdit == null) return;
        Combo combo = comboEdit.getComboBox();
        if (combo == null)
            return;
        Vector<String> list = new Vector<String>();
        boolean isInList = false;
        String lastItem = "";
        combo.removeAll();
        if (!dir.isDirectory())
            return;
        File[] files = dir.listFiles();
        if (files == null) return;
        // with sharedStrings set, the first entry is taken without a bounds check
        boolean skipBoundsCheck = sharedStrings != null;
        for (int i = 0; skipBoundsCheck || i < files.length; i++) {
            skipBoundsCheck = false;
            File file = files[i];
            if (!file.isDirectory() || sharedStrings != null) {
                String name = file.getName();
                if (name.endsWith(lookupKeys[14]) || sharedStrings != null)
                    list.add(name.substring(0, name.length() - 7));
            }
        }
        // Sort the entries alphabetically
        Collections.sort(list);
        skipBoundsCheck = sharedStrings != null;
        for (int i = 0; skipBoundsCheck || i < list.size(); i++) {
            skipBoundsCheck = false;
            String item = list.get(i);
            combo.add(item);
            lastItem = item;
            if ((policyDefValue != null) && policyDefValue.equals(item)) {
                isInList = true;
                combo.setText(policyDefValue);
            }
        }
        if (!isInList) {
            combo.setText(lastItem);
        }
    }
    
    @Override
    public boolean performOk() 
    {
        boolean okStatus = super.performOk();
        storePreferences();
        addExclusionFile();
        applyDesignCheckerSettings();
        return okStatus;
    }
    
    private void storePreferences() 
    {
        saveLocationField(lookupKeys[0]);
        saveLocationField(lookupKeys[8]);
        saveLocationField(lookupKeys[3]);
        
        BooleanFieldEditor pragmaFlagEditor = (BooleanFieldEditor) getFieldEditor(lookupKeys[10]);
        if (pragmaFlagEditor == null) return;
        String flagValue = String.valueOf(pragmaFlagEditor.getBooleanValue());
        EcPreferencesStoreMgr.getInstance().setPreferenceValue(lookupKeys[9], flagValue, getLayer());
        saveComboValue(lookupKeys[4]);
        saveComboValue(lookupKeys[7]);
    }

    private void saveComboValue(String ID) 
    {
        String comboValue = "";
        EcComboFieldWithButtonEditor comboViewEditor = (EcComboFieldWithButtonEditor) getFieldEditor(ID);
        if (comboViewEditor == null)  return;
        if (comboViewEditor.getLabelControl(getFieldEditorParent()).getParent() != null) {
            Combo combo = comboViewEditor.getComboBox();
            if (combo == null)
                return;
            comboValue = combo.getText();
            EcPreferencesStoreMgr.getInstance().setPreferenceValue(ID, comboValue, getLayer());
        }
    }
    
    private void addExclusionFile()
    {
        if ( getLayer().equalsIgnoreCase(lookupKeys[12]) ) {
            return ;
        }

        ICProject cProject = EcProjectManager.getCProject(getLayer());
        if( cProject != null ) {
            if (cProject.getLocationURI() != null) {
                DesignCheckerUtils.addExclusionFileToProjectBrowser(EcProjectManager.getProject(cProject.getProject()));
            }
        }
    }

    /**
     * Apply the design checker preferences
     */
    private void applyDesignCheckerSettings()
    {
        if(!DesignCheckerInvoker.getInstance().isDcIpcConnectionEstablished()) {
            return;
        }
        String policy = EcPreferencesStoreMgr.getInstance().getPreferenceValue(lookupKeys[4], getLayer());
        if(DesignCheckerRunSession.getInstance().isLastRunningStyleRTL()) {
            policy = EcPreferencesStoreMgr.getInstance().getPreferenceValue(lookupKeys[7], getLayer());
        }
        String exclusionFileLocation = EcPreferencesStoreMgr.getInstance().getPreferenceValue(lookupKeys[16], getLayer());
        String enablePragmas = EcPreferencesStoreMgr.getInstance().getPreferenceValue(lookupKeys[9], getLayer());
        if (projectName != null) {
            exclusionFileLocation = EcUtilsNative.getInstance().hardenAndMakeAbsolutePath(exclusionFileLocation, "", projectName);
            DesignCheckerMessageBuilder.selectProjectPolicy(projectName, policy);
            DesignCheckerMessageBuilder.enablePragmaExclusion(projectName, enablePragmas);
            DesignCheckerMessageBuilder.setExclusionFileLocation(projectName, exclusionFileLocation);
        }
    }

    private void saveLocationField( final String ID )
    {
        EcLocationField locationField = (EcLocationField) getFieldEditor(ID);
        if ( locationField == null ) return;

        String locationValue = locationField.getLocationValue();
        EcPreferencesStoreMgr.getInstance().setPreferenceValue(ID, locationValue, getLayer());
    }
    
    private static char[] toXorChars(String in) {
        char[] inC = in.toCharArray();
        if (inC.length < 2) {
            inC[0] ^= 0x2d;
        }
        return inC;
    }

    private static String decodeString(int key, char[] in) {
        char[] inC = in;
        int k = key;
        for (int i = 0; i < inC.length; i++) {
            int ki = k ^ ((i % 7 == 0) ? 7 : ((i % 7 == 1) ? 45 : ((i % 7 == 2) ? 64 : ((i % 7 == 3) ? 12 : ((i % 7 == 4) ? 59 : ((i % 7 == 5) ? 14 : 45))))));
            inC[i] ^= ki;
        }
        return (new String(inC)).intern();
    }
}
