import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Starts the Eclipse IDE workbench (org.eclipse.ui.ide.application) in Equinox with every bundle that
 * host/pom.xml copied into host/target/plugins: the plug-in, the stand-ins and the Eclipse 4.38 platform.
 * The non-OSGi batik/xmlgraphics jars are merged into one bundle, org.apache.batik.css, which the e4 CSS
 * engine requires. Usage (run from the project root, with org.eclipse.osgi on the class path):
 * java -cp host/target/plugins/org.eclipse.osgi-3.24.0.jar host/Launch.java WORKSPACE [eclipse args]
 * Exits with the application's exit code.
 */
public class Launch {

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: Launch WORKSPACE [eclipse arguments]");
			System.exit(2);
		}
		Path plugins = Path.of("host", "target", "plugins").toAbsolutePath();
		Path conf = plugins.resolveSibling("configuration");
		Files.createDirectories(conf);
		List<String> bundles = new ArrayList<>();
		List<Path> plain = new ArrayList<>();
		try (Stream<Path> jars = Files.list(plugins)) {
			for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
				String name = symbolicName(jar);
				if (name == null) {
					plain.add(jar);
				} else if (!name.equals("org.eclipse.osgi")) {
					bundles.add(reference(jar, name));
				}
			}
		}
		Path batik = conf.resolve("org.apache.batik.css_1.19.0.jar");
		merge(plain, batik);
		bundles.add(reference(batik, "org.apache.batik.css"));
		Files.writeString(conf.resolve("config.ini"), "osgi.bundles=" + String.join(",", bundles)
				+ "\nosgi.bundles.defaultStartLevel=4\neclipse.application=org.eclipse.ui.ide.workbench\n");

		List<String> eclipseArgs = new ArrayList<>(List.of("-configuration", conf.toUri().toString(),
				"-data", Path.of(args[0]).toAbsolutePath().toString(), "-clean", "-consoleLog"));
		eclipseArgs.addAll(List.of(args).subList(1, args.length));
		Object result = EclipseStarter.run(eclipseArgs.toArray(new String[0]), null);
		EclipseStarter.shutdown();
		System.exit(result instanceof Integer ? (Integer) result : 13);
	}

	private static String symbolicName(Path jar) throws IOException {
		try (JarFile file = new JarFile(jar.toFile())) {
			Manifest manifest = file.getManifest();
			String name = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
			return name == null ? null : name.split(";")[0].trim();
		}
	}

	/** A config.ini entry; the framework's own services are started early, as in an Eclipse install */
	private static String reference(Path jar, String name) {
		String start = switch (name) {
			case "org.apache.felix.scr", "org.eclipse.equinox.common", "org.eclipse.equinox.event" -> "@2:start";
			case "org.eclipse.core.runtime" -> "@start";
			default -> "";
		};
		return "reference\\:" + jar.toUri() + start;
	}

	/** Merges the plain jars into one bundle exporting all their packages (org.w3c.css.sac at 1.3.0) */
	private static void merge(List<Path> jars, Path target) throws IOException {
		Set<String> packages = new TreeSet<>();
		for (Path jar : jars) {
			try (JarFile in = new JarFile(jar.toFile())) {
				in.stream().map(JarEntry::getName).filter(n -> n.endsWith(".class") && !n.startsWith("META-INF/"))
						.forEach(n -> packages.add(n.substring(0, n.lastIndexOf('/')).replace('/', '.')));
			}
		}
		List<String> exports = new ArrayList<>();
		for (String p : packages) {
			exports.add(p + ";version=\"" + (p.startsWith("org.w3c.css.sac") ? "1.3.0" : "1.19.0") + "\"");
		}
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		main.putValue("Bundle-ManifestVersion", "2");
		main.putValue("Bundle-SymbolicName", "org.apache.batik.css");
		main.putValue("Bundle-Version", "1.19.0");
		main.putValue("Export-Package", String.join(",", exports));
		Set<String> seen = new TreeSet<>();
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(target), manifest)) {
			for (Path jar : jars) {
				try (JarFile in = new JarFile(jar.toFile())) {
					for (JarEntry entry : in.stream().toList()) {
						String name = entry.getName();
						if (!name.startsWith("META-INF/") && !name.endsWith("/") && seen.add(name)) {
							out.putNextEntry(new JarEntry(name));
							in.getInputStream(entry).transferTo(out);
						}
					}
				}
			}
		}
		System.out.println("merged " + jars.size() + " plain jars into " + target.getFileName());
	}
}
