package com.raltetor.svassist.common.util;

import org.eclipse.core.runtime.ILog;

/**
 * Writes to the Eclipse log, or to System.err where no Eclipse log is available (outside OSGi).
 */
public final class EcLog {

	private static final ILog LOG = eclipseLog();

	private EcLog() {
	}

	public static void note(String message) {
		if (LOG != null) {
			LOG.info(message);
		} else {
			System.err.println(message);
		}
	}

	public static void error(String message) {
		if (LOG != null) {
			LOG.error(message);
		} else {
			System.err.println(message);
		}
	}

	public static void exception(Exception e) {
		if (LOG != null) {
			LOG.error(e.toString(), e);
		} else {
			e.printStackTrace();
		}
	}

	private static ILog eclipseLog() {
		try {
			return ILog.of(EcLog.class);
		} catch (RuntimeException e) { // no bundle: not running in OSGi
			return null;
		}
	}
}
