/*
 * Vivado-specific preference page that resolves the tool's installation path and shows an error
 * message when that path is empty, does not exist, or holds no vendor executable. update calls
 * resolveInstallPath and then validateInstallPath on each refresh. The static installPathOverride
 * takes precedence over the stored vendor preference. The static sharedStrings array is held here
 * for subclasses to read, and the static initializer sets both it and the override to null.
 */
package com.raltetor.svassist.prefs.ui;

import com.raltetor.svassist.common.util.EcEclipseUtils;
import com.raltetor.svassist.core.utils.EcCoreUtilities;
import com.raltetor.svassist.vendor.Vendor;
import com.raltetor.svassist.vendor.VendorPreferences;
import com.raltetor.svassist.vendor.VendorUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class VivadoPreferencePage extends FPGASetupPreferencePage
{

    /**
     * Error texts and a folder name used by validateInstallPath, built by createStringTable during
     * class initialization.
     */
    private static final String[] messages;

    /**
     * Static and protected, so one value applies to every page; when non-null, it replaces the
     * vendor preference as the install path.
     */
    protected static String installPathOverride;
    
    /**
     * Shared across all pages; VivadoImportPreferencePage reads it to decide whether its warnings
     * are kept or cleared.
     */
    private static String[] sharedStrings;

    /**
     * Default constructor
     */
    public VivadoPreferencePage()
    {
        super();
        // Set after the superclass constructor, so path resolution and the executable lookup use
        // Vivado.
        vendor = Vendor.Vivado;
    }

    public VivadoPreferencePage(int style)
    {
        super(style);
        vendor = Vendor.Vivado;
    }

    /**
     * Handle overriding of resolving the installation path for Vivado
     */
    protected String resolveInstallPath()
    {
        // An empty or null project name falls back to the layer, so the path hardening below has a
        // base to resolve against.
        if(projectNameOrLayer == null || projectNameOrLayer.equals(""))
        {
            projectNameOrLayer = getLayer();
        }
        if(installPathOverride != null)
        {
            // A relative override is made absolute against the project or layer.
            return EcCoreUtilities.hardenAndMakeAbsolutePath(installPathOverride, "", projectNameOrLayer);
        }
        else
        {
            return VendorPreferences.getVendorInstallationPath(projectNameOrLayer, vendor);
        }
    }

    /**
     * Returns false and sets the matching error at the first failed check; a path that passes
     * every check clears the error and returns true.
     */
    protected Boolean validateInstallPath(String installPath)
    {
        if (installPath.isEmpty())
        {
            setErrorMessage(messages[1]);
            return false;
        }
        // reject an installation path that does not exist
        Path installationFolder = Paths.get(installPath);
        // A directory always exists, so this test rejects exactly the paths that do not exist.
        if(!Files.exists(installationFolder) && !Files.isDirectory(installationFolder))
        {
            setErrorMessage(messages[0]);
            return false;
        }
        String vendorExec = VendorUtils.getInstance().getVendorExecName(vendor);
        String folderName = installationFolder.getFileName().toString();
        // Only the last path segment is tested, so a folder whose name includes the executable
        // name is accepted without further checks.
        if(!(folderName.contains(vendorExec)))
        {
            // the path does not name the executable, so look for it below the path
            String pathSeparator = EcEclipseUtils.getPathSeparator();
        	String execInstallPath = installPath + pathSeparator + vendorExec;
        	// The second candidate places the executable one level down, in the folder named by
        	// messages[3]; for a path P, the checks are P/<exec> and P/<messages[3]>/<exec>, using
        	// the platform separator.
        	String configInstallPath = installPath + pathSeparator + messages[3] + pathSeparator + vendorExec;
        	
        	Path execPath = Paths.get(execInstallPath);
        	Path configPath = Paths.get(configInstallPath);
        	
        	if ( !( Files.exists(execPath) || Files.exists(configPath) ) )
        	{
                setErrorMessage(messages[2]);
                return false;
        	}
        }
        setErrorMessage(null);
        return true;
    }

    /**
     * Update the visible message of the preference page.
     */
    @Override
    public void update()
    {
        super.update();
        String finalInstallPath = resolveInstallPath();
        // The result is not used here; the call matters for the error message it sets.
        validateInstallPath(finalInstallPath);
    }
    

    public static void setSharedStrings(String[] sharedStrings)
    {
    	// Replaces the array for every page at once; only the reference is stored.
    	VivadoPreferencePage.sharedStrings = sharedStrings;
    }
    
    public static String[] getSharedStrings()
    {
    	return VivadoPreferencePage.sharedStrings;
    }
    

    /* Below is the encrypted string storage */
    private static String[] createStringTable()
    {
        // each block holds length-prefixed entries, decoded with the block's key
        String[] strArray = new String[4];
        // Built like the table in VivadoImportPreferencePage, from length-prefixed entries in two
        // blocks, each block with its own key and first length.
        int strPos = 0;
        String encString = "";
        int length = encString.length();
        int size = '0';
        int key = 98;
        int pos = -1;
        boolean secondBlock = false;
        while (true)
        {
            pos++;
            strArray[strPos++] = decryptString(key, toXorChars7(encString.substring(pos, pos + size)));
            pos += size;
            if (pos < length)
            {
                size = encString.charAt(pos);
                continue;
            }
            if (secondBlock)
            {
                break;
            }
            encString = "";
            length = encString.length();
            size = '=';
            key = 80;
            pos = -1;
            secondBlock = true;
        }
        return strArray;
    }
    /**
     * Only one-character entries get the extra XOR.
     */
    private static char[] toXorChars7(String str) {
        char[] charArray = str.toCharArray();
        if (charArray.length < 2)
            charArray[0] ^= (72 + 50);
        return charArray;
    }
    
    private static String decryptString(int key, char[] data) {
        for (int i = 0; i < data.length; ++i) {
            char c = data[i];
            int xorValue;
            // The per-index mask repeats every 7 characters and is combined with the block key.
            switch (i % 7) {
            case 0: xorValue = 40; break;
            case 1: xorValue = 25; break;
            case 2: xorValue = 114; break;
            case 3: xorValue = 30; break;
            case 4: xorValue = 72; break;
            case 5: xorValue = 1; break;
            default: xorValue = 122; break;
            }
            data[i] = (char)(c ^ (key ^ xorValue));
        }
        return new String(data).intern(); 
    }
    

    static
    {
        // The shared strings start out null, so the import page keeps its warnings until
        // setSharedStrings supplies an array.
        setSharedStrings(null);
        messages = createStringTable();
        installPathOverride = null;
    }

}
