package com.raltetor.svassist.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilityTest {

	@Test
	public void separatorsUnifiedAndDotSegmentsRemoved() {
		assertEquals("/work/lib/policies", StringUtility.normalizePath("/work//prj\\.\\..\\lib/policies/"));
	}
}
