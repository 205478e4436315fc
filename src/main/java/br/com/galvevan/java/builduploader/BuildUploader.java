/*
 * Uploads a fat jar from ./build/libs to a server as a multipart POST. main requires exactly a key
 * and a URL, picks a file ending in -all.jar, then passes the jar and key to uploadFile, which
 * sends both, prints the reply and fails on any status of 300 or above.
 */
package br.com.galvevan.java.builduploader;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class BuildUploader {

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			throw new IllegalArgumentException("Expected 2 inputs, got " + args.length);
		}

		File dir = new File("./build/libs");

		// A missing path or a plain file stops the run before any network work.
		if (!dir.exists() || dir.isFile()) {
			throw new IllegalStateException("Build folder not found.");
		}

		String key = args[0];
		String url = args[1];

		// If several names match, the one kept depends on the order listFiles returns.
		File jar = Arrays.stream(dir.listFiles())
			.filter(it -> it.getName().endsWith("-all.jar"))
			.findFirst()
			.orElseThrow(() -> new IllegalStateException("FatJar not found."));

		uploadFile(new URI(url), jar, ContentType.create("application/java-archive"), key);
		System.out.println("Uploaded with Success!");
	}

	private static void uploadFile(URI url, File file, ContentType contentType, String key) throws IOException {
		try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
			HttpPost request = new HttpPost(url);

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			builder.addTextBody("key", key);

			builder.addPart("fileToUpload", new FileBody(file, contentType, file.getName()));

			request.setEntity(builder.build());

			// The body is printed before the status check, so error replies still appear in the
			// output.
			try (CloseableHttpResponse response = httpClient.execute(request)) {
				System.out.println("Output:\n[[[\n" + EntityUtils.toString(response.getEntity()) + "\n]]]");
				// Redirects count as failure too: 301 throws, while 200 or 204 pass.
				if (response.getStatusLine().getStatusCode() >= 300) {
					throw new IOException("Upload failed: " + response.getStatusLine());
				}
			}
		}
	}
}
