package com.raltetor.svassist.core.designChecker;

import org.eclipse.cdt.core.model.ICProject;

/**
 * State of a design checker session: its project and how it last ran.
 */
public class DesignCheckerBaseRunSession {

	/** What the design checker analyses: the design (RTL) or its test bench (TB). */
	public enum RunningStyle {
		RTL, TB
	}

	protected ICProject project;
	protected RunningStyle lastRunningStyle;

	public void setProject(ICProject project) {
		this.project = project;
	}

	public boolean isLastRunningStyleRTL() {
		return lastRunningStyle == RunningStyle.RTL;
	}
}
