package com.raltetor.svassist.vendor;

/** Told by a vendor run session about the run it was handed to. */
public interface VendorListener {

	/** Called before the run starts; returning true stops the run. */
	boolean preProcessingActions();

	/** Called when the vendor tool ended normally (exit code 0). */
	void postProcessingActions();

	/** Called when the vendor tool ended abnormally (non-zero exit code). */
	void postProcessingActionsAbnormal();

	/** Releases a modal dialog waiting for the run; the listeners with such a dialog call it from their post-processing. */
	default void unlockModalDialog() {
	}
}
