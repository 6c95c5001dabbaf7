// Stand-in for the product's native utilities behind core.dll (the native library is not available here):
// only the members this plug-in calls; Tcl is evaluated by a real tclsh child process.
package com.raltetor.svassist.core.dll;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;

public class EcUtilsNative {

	private static final EcUtilsNative INSTANCE = new EcUtilsNative();

	/** $VAR, ${VAR}, and %VAR% on Windows */
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)\\}|\\$(\\w+)"
			+ (File.separatorChar == '\\' ? "|%(\\w+)%" : ""));

	/** a plus argument: +name or +name=value */
	private static final Pattern PLUS_ARG = Pattern.compile("\\+[^\\s=]+(=\\S+)?");

	/** Starts each reply of the Tcl child: the marker, then "<code> <byte count>", then that many bytes. */
	private static final String MARK = "\u0001svassist-tcl ";

	/**
	 * Run once by tclsh: reads scripts as "<byte count>\n<UTF-8 bytes>" from stdin, evaluates each at global level
	 * and answers its code (a top-level return counts as its -code, as in Tcl_Eval) and result. Stray output of a
	 * script stays before the reply's marker line.
	 */
	private static final String TCL_LOOP = "fconfigure stdin -translation binary\n"
			+ "fconfigure stdout -translation binary\n"
			+ "proc svassist_loop {} {\n"
			+ " puts \"\\n" + MARK + "0 0\"; flush stdout\n"
			+ " while {[gets stdin n] >= 0} {\n"
			+ "  set code [catch {uplevel #0 [encoding convertfrom utf-8 [read stdin $n]]} result options]\n"
			+ "  if {$code == 2} {set code [dict get $options -code]}\n"
			+ "  set result [encoding convertto utf-8 $result]\n"
			+ "  puts -nonewline \"\\n" + MARK + "$code [string length $result]\\n$result\"; flush stdout\n"
			+ " }\n"
			+ " exit\n"
			+ "}\n"
			+ "svassist_loop\n";

	private Process tcl;
	private InputStream fromTcl;
	private OutputStream toTcl;
	private String tclResult = "";

	public static EcUtilsNative getInstance() {
		return INSTANCE;
	}

	/**
	 * Expands environment variables in the path and makes it absolute: a relative path is taken against baseDir,
	 * or when that is empty against the named project's location (the current directory when the project or the
	 * workspace is not available).
	 */
	public String hardenAndMakeAbsolutePath(String path, String baseDir, String projectName) {
		String expanded = VARIABLE.matcher(path).replaceAll(m -> {
			String name = m.group(1);
			for (int g = 2; name == null; g++)
				name = m.group(g);
			String value = System.getenv(name);
			return Matcher.quoteReplacement(value != null ? value : m.group());
		});
		if (new File(expanded).isAbsolute())
			return expanded;
		return new File(baseDir.isEmpty() ? projectLocation(projectName) : baseDir, expanded).getAbsolutePath();
	}

	private static String projectLocation(String projectName) {
		if (projectName == null || !Platform.isRunning())
			return null;
		IPath location = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName).getLocation();
		return location == null ? null : location.toOSString();
	}

	/** { "0" } when every token is +name or +name=value, else { "1", the error message }. */
	public String[] validatePlusArgs(String plusArgs) {
		for (String token : plusArgs.trim().split("\\s+"))
			if (!token.isEmpty() && !PLUS_ARG.matcher(token).matches())
				return new String[] { "1", "Invalid plus argument '" + token + "': expected +name or +name=value" };
		return new String[] { "0" };
	}

	/** Evaluates the script in the one persistent Tcl interpreter; true when it returns TCL_OK. */
	public synchronized boolean evaluateTcl(String script) {
		try {
			if (tcl == null || !tcl.isAlive()) {
				tcl = new ProcessBuilder("tclsh").redirectError(ProcessBuilder.Redirect.INHERIT).start();
				fromTcl = new BufferedInputStream(tcl.getInputStream());
				toTcl = tcl.getOutputStream();
				toTcl.write(TCL_LOOP.getBytes(StandardCharsets.US_ASCII));
				toTcl.flush();
				readReplyHeader();
			}
			byte[] bytes = script.getBytes(StandardCharsets.UTF_8);
			toTcl.write((bytes.length + "\n").getBytes(StandardCharsets.US_ASCII));
			toTcl.write(bytes);
			toTcl.flush();
			String[] header = readReplyHeader();
			tclResult = new String(fromTcl.readNBytes(Integer.parseInt(header[1])), StandardCharsets.UTF_8);
			return header[0].equals("0");
		} catch (IOException e) {
			if (tcl != null)
				tcl.destroy();
			tcl = null;
			tclResult = e.toString();
			return false;
		}
	}

	/** The result, or the error message, of the last evaluation. */
	public synchronized String getTclResult() {
		return tclResult;
	}

	/** Skips the child's stray output up to the next reply marker; answers { code, byte count }. */
	private String[] readReplyHeader() throws IOException {
		while (true) {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			for (int b = fromTcl.read(); b != '\n'; b = fromTcl.read()) {
				if (b < 0)
					throw new EOFException("tclsh ended");
				line.write(b);
			}
			String text = line.toString(StandardCharsets.UTF_8);
			if (text.startsWith(MARK))
				return text.substring(MARK.length()).split(" ");
		}
	}
}
