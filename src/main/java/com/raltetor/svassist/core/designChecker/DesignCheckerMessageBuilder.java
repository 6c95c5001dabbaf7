package com.raltetor.svassist.core.designChecker;

/**
 * Messages that change a running design checker's project settings, sent over the invoker's IPC connection.
 * Without the connection there is no running checker to tell and nothing is sent (it reads the stored
 * preferences when it starts); the message format is the design checker's and is not known here.
 */
public final class DesignCheckerMessageBuilder {

	private DesignCheckerMessageBuilder() {
	}

	public static void selectProjectPolicy(String project, String policy) {
		send(project, policy);
	}

	public static void enablePragmaExclusion(String project, String enable) {
		send(project, enable);
	}

	public static void setExclusionFileLocation(String project, String location) {
		send(project, location);
	}

	private static void send(String project, String value) {
		if (DesignCheckerInvoker.getInstance().isDcIpcConnectionEstablished())
			throw new UnsupportedOperationException("Design checker message format unknown: " + project + ", " + value);
	}
}
