package com.raltetor.svassist.vendor.libero;

import com.raltetor.prefs.core.EcPreferencesHelper;
import com.raltetor.svassist.vendor.Vendor;
import com.raltetor.svassist.vendor.VendorRunSession;

import java.util.ArrayList;
import java.util.List;

/** The Libero run session: `libero SCRIPT:<script> [SCRIPT_ARGS:"<args>"]`. */
public final class LiberoRunSession extends VendorRunSession {
	private static final LiberoRunSession INSTANCE = new LiberoRunSession();

	/** What a run does. */
	public enum Operation {
		CompileAndMap, TechnologySetUp
	}

	private LiberoRunSession() {
		super(Vendor.Libero);
	}

	public static LiberoRunSession getInstance() {
		return INSTANCE;
	}

	/** Runs the operation; the technology set-up gets the Libero cache path it fills. */
	public boolean runAnalysis(Operation operation) {
		return run(operation.name(), operation == Operation.TechnologySetUp
				? List.of(EcPreferencesHelper.getInstance().getLiberoCachePath()) : List.of());
	}

	public void cancelCurrentRunningSession() {
		cancel();
	}

	@Override
	protected List<String> commandLine(String executable, String script, List<String> args) {
		List<String> command = new ArrayList<>(List.of(executable, "SCRIPT:" + script)); //$NON-NLS-1$
		if (!args.isEmpty())
			command.add("SCRIPT_ARGS:" + String.join(" ", args)); //$NON-NLS-1$ //$NON-NLS-2$
		return command;
	}
}
