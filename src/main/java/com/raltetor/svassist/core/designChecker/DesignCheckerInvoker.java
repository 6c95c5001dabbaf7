package com.raltetor.svassist.core.designChecker;

/**
 * Reaches the design checker, an outside program, over an IPC connection.
 */
public final class DesignCheckerInvoker {

	private static final DesignCheckerInvoker INSTANCE = new DesignCheckerInvoker();

	private DesignCheckerInvoker() {
	}

	public static DesignCheckerInvoker getInstance() {
		return INSTANCE;
	}

	/** Nothing in this plug-in opens the connection (the design checker is outside it), so there is none. */
	public boolean isDcIpcConnectionEstablished() {
		return false;
	}
}
