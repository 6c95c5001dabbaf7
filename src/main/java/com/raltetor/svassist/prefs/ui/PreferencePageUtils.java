/*
 * Resolves a preference layer to the name of its project, and to that project's file-system path,
 * through the project manager. getProjectPath builds on getProjectName. A layer equal to a fixed
 * constant maps to no project.
 */
package com.raltetor.svassist.prefs.ui;

import com.raltetor.svassist.common.util.EcEclipseUtils;
import com.raltetor.svassist.core.project.EcProject;
import com.raltetor.svassist.core.project.EcProjectManager;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.resources.IProject;

public class PreferencePageUtils {

    private static final String noProjectName = decodeString(7, toXorChars(""));
    
    /**
     * Returns an empty string, not null, when there is no project handle or no full path.
     * Otherwise the path is built from the location URI.
     */
    public static String getProjectPath(String layer){
        IProject projectHandle = EcProjectManager.getProjectHandle(getProjectName(layer));
        if ( projectHandle==null ) return "";
        if ( projectHandle.getFullPath()==null ) return "";
        return EcEclipseUtils.getFilePath(projectHandle.getLocationURI());
    }
    
    /**
     * Returns null for the constant layer, for a layer without a C project or location URI, or
     * when the project manager holds no matching project.
     */
    public static String getProjectName(String layer){
        ICProject cProject = null;
        
        if ( layer.equalsIgnoreCase(noProjectName) ) {
            return null;
        } 
        cProject = EcProjectManager.getCProject(layer);
        if( cProject != null ) {
            if (cProject.getLocationURI() != null) {
                EcProject ecProject = EcProjectManager.getProject(cProject.getProject());
                if (ecProject == null) return null;
                return ecProject.getName();
            }
        }
        return null;
    }
    
    /**
     * Returns the characters of the string; a single character
     * is XORed with a fixed value first
     */
    private static char[] toXorChars(String in) {
        char[] inC = in.toCharArray();
        if (inC.length < 2) {
            inC[0] ^= 0x27;
        }
        return inC;
    }

    /**
     * Decodes the characters in place with the key and a repeating
     * seven-value pattern and returns them as an interned String
     */
    private static String decodeString(int key, char[] in) {
        char[] inC = in;
        int k = key;
        for (int i = 0; i < inC.length; i++) {
            // The mask is the key XORed with one of seven fixed values, chosen by i mod 7; with
            // key 7, index 8 uses 7 ^ 27 = 28.
            int ki = k ^ ((i % 7 == 0) ? 37 : ((i % 7 == 1) ? 27 : ((i % 7 == 2) ? 8 : ((i % 7 == 3) ? 5 : ((i % 7 == 4) ? 29 : ((i % 7 == 5) ? 84 : 39))))));
            inC[i] ^= ki;
        }
        // Interning makes equal decoded strings share one instance.
        return (new String(inC)).intern();
    }
}
