/*
 * Tests AutoUpdateThread against a local HTTP server that serves a version file and a jar from the
 * served map, and checks what lands in ./config afterwards. Each test sets what the server answers
 * and what config already holds, then runs the updater once on the test thread and reads the files
 * back. The static fields are shared by the server's handler and the tests, so clean resets them
 * before every test.
 */
package com.dalverix.maven.ap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

// Runs in Surefire's working directory, "target/work dir" (a path with a space), against an update server on 127.0.0.1.
public class AutoUpdateThreadTest {

	/**
	 * Keyed by request path. A path with no entry gets a 404 with no body.
	 */
	static Map<String, byte[]> served = new HashMap<>();
	static boolean chunked; // answers without a content length
	static String cut; // a path whose answer announces one byte more than it sends
	static File config = new File("config");

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is then published as update.server before
		// any test runs.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = served.get(path);
			// In this server a length of -1 means no body and 0 means chunked transfer. For cut,
			// "jar new" announces 8 bytes but sends 7, so the client's read ends early.
			exchange.sendResponseHeaders(body == null ? 404 : 200,
					body == null ? -1 : chunked ? 0 : body.length + (path.equals(cut) ? 1 : 0));
			if (body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("update.server", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@Before
	public void clean() throws Exception {
		// Removes files written by the previous test, so no test sees the last one's config.
		FileUtils.deleteDirectory(config);
		served.clear();
		chunked = false;
		cut = null;
	}

	void serve(String version, byte[] jar) {
		served.put("/git.version", version.getBytes());
		served.put("/git-tool.jar", jar);
	}

	void keep(String version, String jar) throws Exception {
		FileUtils.writeStringToFile(new File(config, "git.version"), version);
		FileUtils.writeStringToFile(new File(config, "git-tool.jar"), jar);
	}

	String read(String name) throws Exception {
		return FileUtils.readFileToString(new File(config, name));
	}

	AutoUpdateThread update() {
		AutoUpdateThread updater = new AutoUpdateThread();
		// Calls run directly rather than start, so the test continues only after the update has
		// finished.
		updater.run();
		return updater;
	}

	@Test
	public void firstStartDownloadsJarAndVersion() throws Exception {
		serve("1.0", "jar 1.0".getBytes());
		AutoUpdateThread updater = update();
		assertEquals("jar 1.0", read("git-tool.jar"));
		assertEquals("1.0", read("git.version"));
		// Expects no temporary version file to be left after a successful update.
		assertFalse(new File(config, "git.version.tmp").exists());
		assertEquals("版本同步完成", updater.uj.getLabel().getText());
	}

	@Test
	public void sameVersionDownloadsNothing() throws Exception {
		keep("1.0", "jar old");
		serve("1.0", "jar new".getBytes());
		update();
		// With equal versions the jar is expected not to be fetched, so the old content stays.
		assertEquals("jar old", read("git-tool.jar"));
		assertEquals("1.0", read("git.version"));
	}

	@Test
	public void newVersionReplacesJarAndVersion() throws Exception {
		keep("1.0", "jar old");
		serve("2.0", "jar new".getBytes());
		update();
		assertEquals("jar new", read("git-tool.jar"));
		assertEquals("2.0", read("git.version"));
	}

	@Test
	public void answersWithoutContentLengthAreRead() throws Exception {
		chunked = true;
		serve("1.0", "jar 1.0".getBytes());
		update();
		assertEquals("jar 1.0", read("git-tool.jar"));
		assertEquals("1.0", read("git.version"));
	}

	@Test
	public void truncatedJarIsNotWritten() throws Exception {
		keep("1.0", "jar old");
		serve("2.0", "jar new".getBytes());
		cut = "/git-tool.jar";
		update();
		// A download cut short must leave the kept jar in place.
		assertEquals("jar old", read("git-tool.jar"));
	}

	@Test
	public void missingJarWritesNothing() throws Exception {
		// Only the version is served, so the jar request gets a 404.
		served.put("/git.version", "2.0".getBytes());
		update();
		assertFalse(new File(config, "git-tool.jar").exists());
		assertFalse(new File(config, "git.version").exists());
		assertFalse(new File(config, "git.version.tmp").exists());
	}

	/**
	 * The child prints 200000 characters, more than a pipe buffer holds, so it can exit only if
	 * its output is read while it runs. The timeout turns such a hang into a failure.
	 */
	@Test(timeout = 60000)
	public void restartRunsGitControllerFromConfig() throws Exception {
		// a git tool that writes more than a pipe holds before it exits with 3
		FileUtils.writeStringToFile(new File("GitController.java"), "package com.dalverix.project.controller;"
				+ " public class GitController { public static void main(String[] a) {"
				+ " System.out.print(\"x\".repeat(200000)); System.exit(3); } }");
		// Null streams make the compiler use the standard ones, and 0 means it compiled without
		// errors.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", "classes", "GitController.java"));
		String entry = "com/dalverix/project/controller/GitController.class";
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		try (JarOutputStream out = new JarOutputStream(jar)) {
			out.putNextEntry(new JarEntry(entry));
			out.write(Files.readAllBytes(new File("classes", entry).toPath()));
		}
		serve("1.0", jar.toByteArray());
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Captures what the updater prints so the child's exit code can be checked at the end of
		// the output.
		System.setOut(new PrintStream(printed));
		try {
			update();
		} finally {
			// Restored in finally, so later tests print to the real console even when update
			// throws.
			System.setOut(stdout);
		}
		assertTrue(printed.toString().endsWith("3"));
	}

}
