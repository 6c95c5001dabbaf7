package com.raltetor.svassist.common;

/**
 * Constants shared by the preference pages and dialogs.
 */
public final class EcCommonConstants {

	/** What must happen to a project after its settings changed, weakest first. */
	public enum BuildType {
		NO_ACTION, FULL_RELOAD
	}

	private EcCommonConstants() {
	}
}
