package com.raltetor.svassist.core.dll;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class EcUtilsNativeTest {

	private final EcUtilsNative engine = EcUtilsNative.getInstance();

	@Test
	public void tclKeepsStateAndReturnsResultsAndErrors() {
		assertTrue(engine.evaluateTcl("set svassistX 5"));
		assertTrue(engine.evaluateTcl("puts -nonewline stray; incr svassistX"));
		assertEquals("6", engine.getTclResult());
		assertTrue(engine.evaluateTcl("return \"a\\n\u00e9\\n\""));
		assertEquals("a\n\u00e9\n", engine.getTclResult());
		assertFalse(engine.evaluateTcl("error \"bad\\nthing\""));
		assertEquals("bad\nthing", engine.getTclResult());
		assertTrue(engine.evaluateTcl("set svassistX"));
		assertEquals("6", engine.getTclResult());
	}

	@Test
	public void tclRestartsAfterTheInterpreterEnded() {
		assertFalse(engine.evaluateTcl("exit"));
		assertTrue(engine.evaluateTcl("expr {2 * 3}"));
		assertEquals("6", engine.getTclResult());
	}

	@Test
	public void plusArgsAcceptOnlyPlusNameAndPlusNameValue() {
		assertArrayEquals(new String[] { "0" }, engine.validatePlusArgs(" +a  +b=c\n+d=e=f "));
		String[] rejected = engine.validatePlusArgs("+a name=x +b=");
		assertEquals("1", rejected[0]);
		assertTrue(rejected[1], rejected[1].contains("name=x"));
	}

	@Test
	public void pathIsExpandedAndMadeAbsolute() {
		String home = System.getenv("HOME");
		assertEquals(home + "/x/" + home + "/$SVASSIST_UNSET",
				engine.hardenAndMakeAbsolutePath("${HOME}/x/$HOME/$SVASSIST_UNSET", "", "p"));
		assertEquals(new File("/base/rel").getPath(), engine.hardenAndMakeAbsolutePath("rel", "/base", "p"));
		// no running workspace: the project's location is unknown, the current directory stands in
		assertEquals(new File("rel").getAbsolutePath(), engine.hardenAndMakeAbsolutePath("rel", "", "p"));
	}
}
