// Stand-in for the product's native model engine behind core.dll (the native library is not available here):
// only the members this plug-in calls; each logs what the engine would do.
package com.raltetor.svassist.core.dll;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;

public class EcModelNative {

	private static final EcModelNative INSTANCE = new EcModelNative();

	public static EcModelNative getInstance() {
		return INSTANCE;
	}

	/** Re-applies the block diagram preferences to the open diagrams. */
	public void applyBlockDiagramNewPrefs() {
		log("apply new block diagram preferences");
	}

	/** Works out which Verilog file extensions (space-separated lists) were added and removed. */
	public void computeDeltaVerilogFileExtensions(String newExtensions, String oldExtensions) {
		Set<String> now = words(newExtensions), before = words(oldExtensions);
		Set<String> added = new LinkedHashSet<>(now), removed = new LinkedHashSet<>(before);
		added.removeAll(before);
		removed.removeAll(now);
		log("Verilog file extensions added " + added + ", removed " + removed);
	}

	public void internalSetProtocolDetection(boolean enabled) {
		log("set protocol detection " + enabled);
	}

	public void setAllClassDiagramsAsOldAndRefreshActive() {
		log("mark all class diagrams as old and refresh the active one");
	}

	private static Set<String> words(String list) {
		Set<String> words = new LinkedHashSet<>(Arrays.asList(list.split("\\s+")));
		words.remove("");
		return words;
	}

	/** To the Eclipse log when the platform runs, else to standard error. */
	static void log(String message) {
		if (Platform.isRunning())
			ILog.of(EcModelNative.class).info(message);
		else
			System.err.println(message);
	}
}
