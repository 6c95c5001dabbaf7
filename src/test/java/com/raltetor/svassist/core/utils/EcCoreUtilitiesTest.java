package com.raltetor.svassist.core.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Tcl evaluation through the engine's interpreter. */
public class EcCoreUtilitiesTest {

	/** State stays between commands; a command's result is read back after evaluate(). */
	@Test
	public void keepsStateAndReadsResult() {
		new TclCommand("set ecTestValue {a b}", true).evaluate();
		assertEquals("a b", EcCoreUtilities.getTCLResultAsString());
		assertEquals("a b!", EcCoreUtilities.runTCLAndResultAsString("append ecTestValue !"));
	}

	/** The result is split as a Tcl list: braces, quotes, empty, nested and multi-line elements. */
	@Test
	public void splitsResultAsTclList() {
		assertArrayEquals(new String[] { "a", "b c", "", "d {e f}", "x\ny" },
				EcCoreUtilities.runTCLAndResultAsStringArray("list a {b c} {} {d {e f}} \"x\ny\""));
		assertArrayEquals(new String[0], EcCoreUtilities.runTCLAndResultAsStringArray("list"));
	}

	/** A failing command (or a result that is no list) gives no result; its error stays the last result. */
	@Test
	public void errorGivesNoResult() {
		assertEquals("", EcCoreUtilities.runTCLAndResultAsString("error boom"));
		assertEquals("boom", EcCoreUtilities.getTCLResultAsString());
		assertArrayEquals(new String[0], EcCoreUtilities.runTCLAndResultAsStringArray("error {b o o m}"));
		assertArrayEquals(new String[0], EcCoreUtilities.runTCLAndResultAsStringArray("string range \"a \\{b\" 0 end"));
	}
}
