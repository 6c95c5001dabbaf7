package com.raltetor.svassist.vendor;

import com.raltetor.svassist.common.util.EcLog;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.cdt.core.model.ICProject;

/**
 * One vendor's run session (base of the Vivado and Libero singletons): writes an operation's Tcl script
 * into a file, runs the vendor executable in batch mode on it in the background and tells the listener.
 * One run at a time.
 */
public abstract class VendorRunSession {
	private final Vendor vendor;
	private ICProject project;
	private VendorListener listener;
	private String installPath;
	private Process process;

	protected VendorRunSession(Vendor vendor) {
		this.vendor = vendor;
	}

	/** Hands the session the project, the listener and the vendor's installation path for the next run. */
	synchronized void prepare(ICProject project, VendorListener listener, String installPath) {
		this.project = project;
		this.listener = listener;
		this.installPath = installPath;
	}

	synchronized boolean isRunning() {
		return process != null;
	}

	/** The vendor tool's command line running the script in batch mode with the script's arguments. */
	protected abstract List<String> commandLine(String executable, String script, List<String> args);

	/**
	 * Writes the operation's script and starts the vendor tool on it, unless a run is going on or the
	 * listener stops it. The operation's Tcl commands are product content (hidden strings): the script
	 * carries the operation's name only, and what the session knows goes in as the script's arguments.
	 * @return true if the run was started
	 */
	protected synchronized boolean run(String operation, List<String> args) {
		if (process != null || listener == null || listener.preProcessingActions())
			return false;
		try {
			Path script = Files.createTempFile(vendor.name() + operation, ".tcl"); //$NON-NLS-1$
			Files.writeString(script, "# " + vendor + ' ' + operation + '\n'); //$NON-NLS-1$
			List<String> command = commandLine(findExecutable(installPath,
					VendorUtils.getInstance().getVendorExecName(vendor)), script.toString(), args);
			URI location = project == null ? null : project.getLocationURI();
			Process started = new ProcessBuilder(command)
					.directory(location == null ? script.getParent().toFile() : new File(location))
					.redirectErrorStream(true).redirectOutput(new File(script + ".log")).start(); //$NON-NLS-1$
			process = started;
			VendorListener told = listener;
			started.onExit().thenAccept(ended -> finished(ended, told, command));
			return true;
		}
		catch (IOException e) {
			VendorUtils.getInstance().logVendorError(e.getMessage(), e);
			return false;
		}
	}

	/** Stops the running vendor tool; a cancelled run reports nothing to its listener. */
	protected void cancel() {
		Process running;
		synchronized (this) {
			running = process;
			process = null;
		}
		if (running != null) {
			running.descendants().forEach(ProcessHandle::destroy);
			running.destroy();
		}
	}

	private void finished(Process ended, VendorListener told, List<String> command) {
		synchronized (this) {
			if (process != ended)
				return;
			process = null;
		}
		if (ended.exitValue() == 0) {
			told.postProcessingActions();
			return;
		}
		EcLog.error(String.join(" ", command) + " -> " + ended.exitValue()); //$NON-NLS-1$ //$NON-NLS-2$
		told.postProcessingActionsAbnormal();
	}

	/**
	 * The executable under the installation path: the path itself when it names a file, else the file in
	 * the path or in one of its folders; with no installation path, the name alone (found on the system PATH).
	 */
	static String findExecutable(String installPath, String name) {
		if (installPath == null || installPath.isEmpty())
			return name;
		File path = new File(installPath);
		File direct = new File(path, name);
		if (path.isFile())
			return path.getPath();
		if (direct.isFile())
			return direct.getPath();
		File[] folders = path.listFiles(File::isDirectory);
		for (File folder : folders == null ? new File[0] : folders)
			if (new File(folder, name).isFile())
				return new File(folder, name).getPath();
		return direct.getPath();
	}
}
