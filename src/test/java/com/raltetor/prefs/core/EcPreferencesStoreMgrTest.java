/*
 * Checks the preference store manager through its get and set calls: the workspace layer and
 * per-project layers, projects without their own value falling back to the workspace value, values
 * saved to disk and read by a second manager, and how single and unset values read as arrays. Each
 * test points java.io.tmpdir at a fresh JUnit temporary folder before creating its manager, so
 * what one test writes cannot reach the next, and tearDown puts the old property back.
 */
package com.raltetor.prefs.core;

import static com.raltetor.prefs.core.EcPreferencesStoreMgr.WORKSPACE_LAYER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Outside OSGi the stores live below java.io.tmpdir, pointed here at a temporary folder. */
public class EcPreferencesStoreMgrTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private String savedTmpDir;
	private EcPreferencesStoreMgr mgr;

	@Before
	public void setUp() {
		// setProperty returns the previous value, which tearDown needs; the manager is built only
		// after this so its stores land in the temporary folder.
		savedTmpDir = System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
		mgr = new EcPreferencesStoreMgr();
	}

	@After
	public void tearDown() {
		System.setProperty("java.io.tmpdir", savedTmpDir);
	}

	@Test
	public void layersAreIsolatedAndProjectsDefaultToTheWorkspaceValue() {
		// The workspace gets a value and p1 its own; p2 never gets one, so its reads show the
		// fallback.
		mgr.setPreferenceValue("k", "ws", WORKSPACE_LAYER);
		mgr.setPreferenceValue("k", "own", "p1");
		assertEquals("ws", mgr.getPreferenceValue("k", WORKSPACE_LAYER));
		assertEquals("own", mgr.getPreferenceValue("k", "p1"));
		assertEquals("ws", mgr.getPreferenceValue("k", "p2"));
		// a later workspace change reaches the projects that have no own value
		mgr.setPreferenceValue("k", "ws2", WORKSPACE_LAYER);
		assertEquals("ws2", mgr.getPreferenceValue("k", "p2"));
		assertEquals("own", mgr.getPreferenceValue("k", "p1"));
		// The defaults of a project are the workspace values, here the one current workspace value
		// as a one-element array.
		assertArrayEquals(new String[] { "ws2" }, mgr.getPreferenceDefaultValues("k", "p1"));
	}

	@Test
	public void valuesAreSavedAndReadBackByANewManager() {
		mgr.setPreferenceValue("k", "own", "p1");
		// An element with a blank and an empty element check that the saved form keeps element
		// boundaries; the value is set on the workspace but read later through p1.
		mgr.setPreferenceValue("m", new String[] { "a b", "", "c" }, WORKSPACE_LAYER);
		// A second manager over the same temporary folder sees only what the first one saved.
		EcPreferencesStoreMgr fresh = new EcPreferencesStoreMgr();
		assertEquals("own", fresh.getPreferenceValue("k", "p1"));
		assertArrayEquals(new String[] { "a b", "", "c" }, fresh.getPreferenceValues("m", "p1"));
	}

	@Test
	public void singleAndUnsetValuesReadAsOneElement() {
		mgr.setPreferenceValue("s", "x y", WORKSPACE_LAYER);
		// A single value containing a blank is not split, and an unset key reads as one empty
		// element rather than an empty array.
		assertArrayEquals(new String[] { "x y" }, mgr.getPreferenceValues("s", WORKSPACE_LAYER));
		assertArrayEquals(new String[] { "" }, mgr.getPreferenceValues("unset", WORKSPACE_LAYER));
	}
}
