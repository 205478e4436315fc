/*
 * Tests BuildUploader.main against a local HttpServer that saves each request body to
 * build/request and answers with the current status field. The success test writes both a thin and
 * an "-all" jar to build/libs, so the body checks show which jar was sent. It then switches status
 * and calls main again to check the failure message. The clean method removes the created files
 * after each test.
 */
package br.com.galvevan.java.builduploader;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import org.junit.*;

public class BuildUploaderTest {
	Path libs = Paths.get("build/libs");
	/**
	 * The handler reads this field on each request, so setting it to 500 makes later requests fail
	 * without restarting the server.
	 */
	int status = 200;

	@After
	public void clean() throws IOException {
		// Files come before the folders that hold them, because deleting a non-empty directory
		// throws; "" resolves to build itself.
		for (String name : new String[] {"libs/app.jar", "libs/app-all.jar", "libs", "request", ""}) {
			Files.deleteIfExists(Paths.get("build", name));
		}
	}

	@Test
	public void uploadsFatJarWithKey() throws Exception {
		Files.createDirectories(libs);
		Files.write(libs.resolve("app.jar"), "thin".getBytes());
		Files.write(libs.resolve("app-all.jar"), "fat".getBytes());
		// Port 0 lets the system choose a free port, which is read back when building the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			Files.copy(ex.getRequestBody(), Paths.get("build/request"), StandardCopyOption.REPLACE_EXISTING);
			// Length 2 matches the two bytes of "ok".
			ex.sendResponseHeaders(status, 2);
			ex.getResponseBody().write("ok".getBytes());
			ex.close();
		});
		server.start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out));
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			BuildUploader.main(new String[] {"K1", url});
			status = 500;
			refused(IOException.class, "Upload failed: HTTP/1.1 500 Internal Server Error", "K1", url);
		} finally {
			System.setOut(stdout);
			server.stop(0);
		}
		String body = new String(Files.readAllBytes(Paths.get("build/request")));
		// The key part carries K1, and the file part carries "fat", so app-all.jar was chosen over
		// app.jar.
		assertTrue(body.contains("name=\"key\"\r\n\r\nK1\r\n"));
		assertTrue(body.contains("name=\"fileToUpload\"; filename=\"app-all.jar\"\r\n"
			+ "Content-Type: application/java-archive\r\n\r\nfat\r\n"));
		assertTrue(out.toString().contains("[[[\nok\n]]]\nUploaded with Success!"));
	}

	@Test
	public void refusesBadInput() throws Exception {
		// One argument fails the count check before any folder lookup; the next call runs with
		// build/libs absent, and the last with it empty.
		refused(IllegalArgumentException.class, "Expected 2 inputs, got 1", "K1");
		refused(IllegalStateException.class, "Build folder not found.", "K1", "U");
		Files.createDirectories(libs);
		refused(IllegalStateException.class, "FatJar not found.", "K1", "U");
	}

	void refused(Class<? extends Exception> type, String message, String... args) {
		// assertThrows returns the caught exception, so its message can be compared exactly.
		assertEquals(message, assertThrows(type, () -> BuildUploader.main(args)).getMessage());
	}
}
