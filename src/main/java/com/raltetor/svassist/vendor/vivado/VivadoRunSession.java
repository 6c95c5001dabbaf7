package com.raltetor.svassist.vendor.vivado;

import com.raltetor.prefs.core.EcPreferencesHelper;
import com.raltetor.svassist.vendor.Vendor;
import com.raltetor.svassist.vendor.VendorRunSession;

import java.util.ArrayList;
import java.util.List;

/** The Vivado run session: `vivado -mode batch -source <script> [-tclargs <args>]`. */
public final class VivadoRunSession extends VendorRunSession {
	private static final VivadoRunSession INSTANCE = new VivadoRunSession();

	/** What a run does. */
	public enum Operation {
		CompileAndMap, TechnologySetUp
	}

	private VivadoRunSession() {
		super(Vendor.Vivado);
	}

	public static VivadoRunSession getInstance() {
		return INSTANCE;
	}

	/** Runs the operation; the technology set-up gets the Xilinx cache path it fills. */
	public boolean runAnalysis(Operation operation) {
		return run(operation.name(), operation == Operation.TechnologySetUp
				? List.of(EcPreferencesHelper.getInstance().getXilinxCachePath()) : List.of());
	}

	public void cancelCurrentRunningVivadoSession() {
		cancel();
	}

	@Override
	protected List<String> commandLine(String executable, String script, List<String> args) {
		List<String> command = new ArrayList<>(List.of(executable, "-mode", "batch", "-source", script)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (!args.isEmpty()) {
			command.add("-tclargs"); //$NON-NLS-1$
			command.addAll(args);
		}
		return command;
	}
}
