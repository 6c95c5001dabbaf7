/*
 * Checks that each run of blanks, tabs or line breaks, at the ends too, becomes one blank.
 */
package com.raltetor.svassist.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EcEclipseUtilsTest {

	@Test
	public void everyWhitespaceRunBecomesOneBlank() {
		assertEquals(" +a +b=1 ", EcEclipseUtils.removeDuplicateWhitespace("  +a\n\t+b=1\r\n"));
	}
}
