package com.raltetor.svassist.core.utils;

import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.core.dll.EcUtilsNative;

/**
 * A Tcl command evaluated in the engine's interpreter; its result is then read with
 * {@link EcCoreUtilities#getTCLResultAsString()}.
 */
public class TclCommand {

	private final String command;
	private final boolean logErrors;

	/**
	 * @param command   the Tcl script
	 * @param logErrors write the error message to the log when the evaluation fails
	 */
	public TclCommand(String command, boolean logErrors) {
		this.command = command;
		this.logErrors = logErrors;
	}

	public void evaluate() {
		EcUtilsNative tcl = EcUtilsNative.getInstance();
		if (!tcl.evaluateTcl(command) && logErrors)
			EcLog.error(tcl.getTclResult());
	}
}
