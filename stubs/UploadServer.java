// Stand-in for the upload server that BuildUploader posts to.
import static java.nio.charset.StandardCharsets.ISO_8859_1;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.*;

public class UploadServer {
	public static void main(String[] args) throws Exception {
		Files.createDirectories(Paths.get("uploads"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", ex -> {
			String boundary = ex.getRequestHeaders().getFirst("Content-Type").split("boundary=")[1], answer = "";
			for (String part : new String(ex.getRequestBody().readAllBytes(), ISO_8859_1).split("--" + boundary)) {
				int split = part.indexOf("\r\n\r\n");
				if (split < 0) continue;
				String head = part.substring(0, split), value = part.substring(split + 4, part.length() - 2);
				if (head.contains("name=\"fileToUpload\"")) {
					String name = head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
					Files.write(Paths.get("uploads", name), value.getBytes(ISO_8859_1));
					answer += "saved " + name + ", " + value.length() + " bytes";
				}
			}
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(answer.getBytes(ISO_8859_1));
			ex.close();
		});
		server.start();
	}
}
