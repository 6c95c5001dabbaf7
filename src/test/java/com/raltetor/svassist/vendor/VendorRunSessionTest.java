/*
 * Runs the Vivado and Libero sessions against fake executables, small shell scripts written into
 * temporary install folders, and checks the listener callbacks, the files the scripts write and
 * whether the session still runs. The cases are a normal end, a failing tool found in a subfolder,
 * a listener that stops the run, and cancelling a running tool with a child process. The sessions
 * are singletons, so each test first calls prepare with its own listener and folder.
 */
package com.raltetor.svassist.vendor;

import static org.junit.Assert.*;

import com.raltetor.svassist.vendor.libero.LiberoRunSession;
import com.raltetor.svassist.vendor.vivado.VivadoRunSession;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Run mechanics with fake vendor executables (shell scripts) in a temporary install folder. */
public class VendorRunSessionTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Records the callbacks; counts down at the end of a run. */
	static class Recorder implements VendorListener {
		/**
		 * A run ends while the test thread waits on the latch, so the list must take calls from
		 * another thread safely.
		 */
		final List<String> calls = new CopyOnWriteArrayList<>();
		final CountDownLatch ended = new CountDownLatch(1);
		final boolean stop;

		Recorder(boolean stop) {
			this.stop = stop;
		}

		public boolean preProcessingActions() {
			calls.add("pre");
			// Returning true stops the run before the tool starts.
			return stop;
		}

		public void postProcessingActions() {
			calls.add("post");
			// A normal and an abnormal end both release the waiting test.
			ended.countDown();
		}

		public void postProcessingActionsAbnormal() {
			calls.add("abnormal");
			ended.countDown();
		}
	}

	private File tool(File folder, String name, String body) throws Exception {
		folder.mkdirs();
		File exe = new File(folder, name);
		// d is the script's own folder, so the files a fake tool writes land beside it.
		Files.writeString(exe.toPath(), "#!/bin/sh\nd=$(dirname \"$0\")\n" + body + "\n");
		exe.setExecutable(true);
		return exe;
	}

	private static String read(File folder, String name) throws Exception {
		return Files.readString(new File(folder, name).toPath()).trim();
	}

	@Test
	public void vivadoRunsItsScriptInBatchModeAndReportsANormalEnd() throws Exception {
		File install = tmp.newFolder();
		// Arguments come as -mode batch -source <script>, so "$4" is the script, copied for the
		// content check.
		tool(install, "vivado", "echo \"$@\" > $d/args; cp \"$4\" $d/script");
		Recorder listener = new Recorder(false);
		VendorRunSession session = VivadoRunSession.getInstance();
		session.prepare(null, listener, install.getPath());

		assertTrue(VivadoRunSession.getInstance().runAnalysis(VivadoRunSession.Operation.CompileAndMap));
		assertTrue(listener.ended.await(10, TimeUnit.SECONDS));
		assertEquals(List.of("pre", "post"), listener.calls);
		// CompileAndMap passes no arguments, so the line holds only the four batch arguments.
		String[] args = read(install, "args").split(" ");
		assertEquals(List.of("-mode", "batch", "-source"), List.of(args).subList(0, 3));
		assertTrue(args[3].endsWith(".tcl"));
		assertTrue(read(install, "script").contains("CompileAndMap"));
		assertFalse(session.isRunning());
	}

	@Test
	public void liberoFoundInASubfolderReportsAnAbnormalEnd() throws Exception {
		File install = tmp.newFolder();
		// The executable sits in a subfolder, so the session must find it there; exit code 3 must
		// end as abnormal.
		tool(new File(install, "sub"), "libero", "echo \"$@\" > $d/args; exit 3");
		Recorder listener = new Recorder(false);
		((VendorRunSession) LiberoRunSession.getInstance()).prepare(null, listener, install.getPath());

		assertTrue(LiberoRunSession.getInstance().runAnalysis(LiberoRunSession.Operation.CompileAndMap));
		assertTrue(listener.ended.await(10, TimeUnit.SECONDS));
		assertEquals(List.of("pre", "abnormal"), listener.calls);
		String args = read(new File(install, "sub"), "args");
		// Without arguments the line is only SCRIPT:<script>, with no SCRIPT_ARGS.
		assertTrue(args, args.startsWith("SCRIPT:") && args.endsWith(".tcl"));
	}

	@Test
	public void listenerCanStopTheRun() throws Exception {
		File install = tmp.newFolder();
		tool(install, "vivado", "touch $d/ran");
		Recorder listener = new Recorder(true);
		((VendorRunSession) VivadoRunSession.getInstance()).prepare(null, listener, install.getPath());

		assertFalse(VivadoRunSession.getInstance().runAnalysis(VivadoRunSession.Operation.CompileAndMap));
		// Gives a tool that was wrongly started time to create its file.
		Thread.sleep(300);
		assertFalse(new File(install, "ran").exists());
		assertEquals(List.of("pre"), listener.calls);
	}

	@Test
	public void cancelKillsTheRunningToolTreeAndFreesTheSession() throws Exception {
		File install = tmp.newFolder();
		// The tool starts a 30 second sleep as its child, writes the child's pid and waits, so
		// cancel has to end the child too.
		tool(install, "libero", "sleep 30 & echo $! > $d/pid; wait");
		Recorder listener = new Recorder(false);
		VendorRunSession session = LiberoRunSession.getInstance();
		session.prepare(null, listener, install.getPath());
		assertTrue(LiberoRunSession.getInstance().runAnalysis(LiberoRunSession.Operation.CompileAndMap));
		// While a run is going a second run is refused and no new session is created.
		assertFalse("one run at a time", LiberoRunSession.getInstance().runAnalysis(LiberoRunSession.Operation.CompileAndMap));
		assertNull(VendorUtils.getInstance().createVendorSession(Vendor.Libero, null, listener));

		Path pid = new File(install, "pid").toPath();
		// Polls up to 100 times 50 ms, five seconds, for the pid file to be written.
		for (int i = 0; i < 100 && (!Files.exists(pid) || Files.readString(pid).isBlank()); i++)
			Thread.sleep(50);
		ProcessHandle sleeper = ProcessHandle.of(Long.parseLong(Files.readString(pid).trim())).orElseThrow();
		LiberoRunSession.getInstance().cancelCurrentRunningSession();

		// Throws a timeout if the child has not ended within five seconds.
		sleeper.onExit().get(5, TimeUnit.SECONDS);
		assertFalse(session.isRunning());
		// A cancelled run calls neither end callback.
		assertFalse("a cancelled run reports nothing", listener.ended.await(500, TimeUnit.MILLISECONDS));
		assertEquals(List.of("pre"), listener.calls);
	}
}
