package com.raltetor.svassist.vendor;

import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.core.project.EcProjectManager;
import com.raltetor.svassist.vendor.libero.LiberoRunSession;
import com.raltetor.svassist.vendor.vivado.VivadoRunSession;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/** Vendor helpers: sessions, executables, paths, dialogs and dialog-settings sections. */
public final class VendorUtils {
	private static final VendorUtils INSTANCE = new VendorUtils();
	private IDialogSettings settings;

	private VendorUtils() {
	}

	public static VendorUtils getInstance() {
		return INSTANCE;
	}

	/**
	 * Prepares the vendor's session for a run in the project; the session tells the listener about the run.
	 * @return the session, or null without a project or while the session runs
	 */
	public VendorRunSession createVendorSession(Vendor vendor, ICProject cProject, VendorListener listener) {
		VendorRunSession session = vendor == Vendor.Vivado ? VivadoRunSession.getInstance() : LiberoRunSession.getInstance();
		if (cProject == null || session.isRunning())
			return null;
		session.prepare(cProject, listener, VendorPreferences.getVendorInstallationPath(cProject.getElementName(), vendor));
		return session;
	}

	/** The vendor's executable file name on this OS. */
	public String getVendorExecName(Vendor vendor) {
		boolean windows = File.separatorChar == '\\';
		if (vendor == Vendor.Vivado)
			return windows ? "vivado.bat" : "vivado"; //$NON-NLS-1$ //$NON-NLS-2$
		return windows ? "libero.exe" : "libero"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Lets the user pick a file, starting at the path (a file or a folder). @return the file, null if cancelled */
	public String browseForFile(String title, String path, String extension) {
		FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
		dialog.setText(title);
		File start = new File(path);
		dialog.setFilterPath(start.isDirectory() ? start.getPath() : start.getParent());
		if (!start.isDirectory())
			dialog.setFileName(start.getName());
		dialog.setFilterExtensions(new String[] { extension });
		return dialog.open();
	}

	/** Lets the user pick a folder, starting at the path. @return the folder, null if cancelled */
	public String browseForFolder(String title, String message, String path) {
		DirectoryDialog dialog = new DirectoryDialog(Display.getDefault().getActiveShell());
		dialog.setText(title);
		dialog.setMessage(message);
		dialog.setFilterPath(path);
		return dialog.open();
	}

	public IDialogSettings getVendorDialogSettings(Vendor vendor) {
		return section(vendor, "installation"); //$NON-NLS-1$
	}

	public IDialogSettings getCompileSimLibDialogSettings(Vendor vendor) {
		return section(vendor, "compileSimLib"); //$NON-NLS-1$
	}

	public IDialogSettings getCompileSimLibArgsDialogSettings(Vendor vendor) {
		return section(vendor, "compileSimLibArgs"); //$NON-NLS-1$
	}

	public IDialogSettings getCompileCustomScriptDialogSettings(Vendor vendor) {
		return section(vendor, "compileCustomScript"); //$NON-NLS-1$
	}

	public IDialogSettings getCreateUpdateCustomScriptDialogSettings(Vendor vendor) {
		return section(vendor, "createUpdateCustomScript"); //$NON-NLS-1$
	}

	public IDialogSettings getImportCustomScriptDialogSettings(Vendor vendor) {
		return section(vendor, "importCustomScript"); //$NON-NLS-1$
	}

	/** The plug-in's section for the vendor and purpose (own names); in memory outside OSGi. */
	private synchronized IDialogSettings section(Vendor vendor, String purpose) {
		if (settings == null) {
			Bundle bundle = FrameworkUtil.getBundle(VendorUtils.class);
			settings = bundle == null ? new DialogSettings(VendorUtils.class.getSimpleName())
					: PlatformUI.getDialogSettingsProvider(bundle).getDialogSettings();
		}
		String name = vendor.name() + '.' + purpose;
		IDialogSettings section = settings.getSection(name);
		return section != null ? section : settings.addNewSection(name);
	}

	public boolean isDirectoryExist(String path) {
		return new File(path).isDirectory();
	}

	public boolean isFileExist(String path) {
		return new File(path).isFile();
	}

	/**
	 * Checks that the project the simulator works in (and the libraries are mapped into) exists and is open;
	 * the simulator's own settings sit under the pages' hidden keys.
	 * @return null if it is (or the page edits the workspace, projectName null), else the reason
	 */
	public String isSimulatorAccessible(String projectName) {
		if (projectName == null)
			return null;
		try {
			ResourcesPlugin.getWorkspace().getRoot().getProject(projectName).getDescription();
			return null;
		}
		catch (CoreException e) {
			return e.getMessage();
		}
	}

	/** A directory the compilation can write into: an existing one, or one creatable in its nearest existing parent. */
	public String validateCompilationDirectory(String directory) {
		Path path = Paths.get(directory).toAbsolutePath();
		Path existing = path;
		while (existing != null && !Files.exists(existing))
			existing = existing.getParent();
		if (existing == null || !Files.isDirectory(existing) || !Files.isWritable(existing))
			return Messages.CompilationDirectoryNotExist;
		return null;
	}

	public void logVendorError(String message, Exception e) {
		if (message != null)
			EcLog.error(message);
		EcLog.exception(e);
	}

	/**
	 * Maps the simulation libraries compiled with the vendor into the project (use = false unmaps them).
	 * Which libraries and the engine command recording them are the product's hidden strings, so only the
	 * mechanism is here: the project must be open to take the mapping, which is logged.
	 * @return true if the project took the mapping
	 */
	public boolean mapExternalLibraries(String projectName, boolean use, Vendor vendor) {
		if (EcProjectManager.getCProject(projectName) == null)
			return false;
		EcLog.note(vendor + " " + projectName + " " + use); //$NON-NLS-1$ //$NON-NLS-2$
		return true;
	}

	/** The path with one kind of separator and without "." and ".." parts. */
	public String normalizePath(String path) {
		return Paths.get(path.replace('\\', '/')).normalize().toString();
	}

	/**
	 * The inverse of hardening: a path in the project's folder becomes relative to it, unless the combo's
	 * current entry (base) is absolute, which keeps the user's absolute form.
	 */
	public String softenPath(String path, String base, String project) {
		ICProject cProject = EcProjectManager.getCProject(project);
		URI location = cProject == null ? null : cProject.getLocationURI();
		return soften(path, base, location == null ? null : Paths.get(location).toString());
	}

	String soften(String path, String base, String projectFolder) {
		Path hard = Paths.get(normalizePath(path));
		if (projectFolder == null || new File(base).isAbsolute() || !hard.startsWith(projectFolder))
			return hard.toString();
		return Paths.get(projectFolder).relativize(hard).toString();
	}
}
