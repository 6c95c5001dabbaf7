// Stand-in for Eclipse CDT's CUIPlugin (CDT is served by no registry here): only the member this plug-in calls.
package org.eclipse.cdt.ui;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class CUIPlugin {

	/** The shell of the workbench's active window, null if there is none. */
	public static Shell getActiveWorkbenchShell() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		return window == null ? null : window.getShell();
	}
}
