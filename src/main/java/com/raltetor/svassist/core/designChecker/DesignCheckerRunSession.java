package com.raltetor.svassist.core.designChecker;

import com.raltetor.svassist.common.util.EcLog;

/**
 * The design checker session. The design checker is an outside program that nothing in this plug-in starts
 * or reaches, so its requests are reported as not run.
 */
public class DesignCheckerRunSession extends DesignCheckerBaseRunSession {

	private static final DesignCheckerRunSession INSTANCE = new DesignCheckerRunSession();

	private DesignCheckerRunSession() {
	}

	public static DesignCheckerRunSession getInstance() {
		return INSTANCE;
	}

	/** Runs the analysis of the project in the given style (the flag is the design checker's). */
	public void runAnalysis(boolean flag, RunningStyle style) {
		lastRunningStyle = style;
		notRun(style + " analysis");
	}

	/** Sets the design checker up for the project (its default policies and rule sets). */
	public void initializeDesignChecker() {
		notRun("initialization");
	}

	private void notRun(String request) {
		EcLog.error("Design checker not reachable: " + request + " of project "
				+ (project == null ? null : project.getElementName()) + " not run");
	}
}
