package com.raltetor.svassist.core.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EcProjectManagerTest {

	/** Without a running platform there is no workspace: no project is found, and nothing throws. */
	@Test
	public void findsNothingOutsideOsgi() {
		assertNull(EcProjectManager.getProjectHandle("p"));
		assertNull(EcProjectManager.getCProject("p"));
		assertFalse(EcProjectManager.isOpened("p"));
		assertEquals(0, EcProjectManager.getAllOpenProjects().length);
	}
}
