// Stand-in for the Twitter streaming API: on any path, streams one status JSON line every 200 ms, the
// lines of a text file in turn (one status each, its hashtags taken from its text), until the client
// disconnects. Args: <text file> [port, default 8082]; point twitter4j at it with
// -Dtwitter4j.streamBaseURL=http://127.0.0.1:<port>/
package fire.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Streams the same endless run of statuses for any path and method, and checks no credentials,
 * unlike the Twitter streaming API, which requires OAuth.
 */
public class TwitterStreamServer {

	static List<String> texts;

	public static void main(String[] args) throws Exception {
		texts = Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8);
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8082;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, 0); // length 0: chunked
			OutputStream out = exchange.getResponseBody();
			try {
				for (long id = 1; ; id++) {
					out.write((status(id) + "\r\n").getBytes(StandardCharsets.UTF_8));
					out.flush();
					Thread.sleep(200);
				}
			} catch (IOException | InterruptedException e) {
				System.out.println("client gone");
			} finally {
				exchange.close();
			}
		});
		server.start();
		System.out.println("Streaming on http://127.0.0.1:" + port + "/");
	}

	static String status(long id) {
		String text = texts.get((int) ((id - 1) % texts.size()));
		StringBuilder tags = new StringBuilder();
		int start = text.indexOf('#');
		while (start >= 0) {
			// A hashtag here ends only at a space, so trailing punctuation stays in its text,
			// unlike Twitter.
			int end = text.indexOf(' ', start);
			if (end < 0) {
				end = text.length();
			}
			tags.append(tags.length() > 0 ? "," : "").append("{\"text\":").append(JSONObject.quote(text.substring(start + 1, end)))
				.append(",\"indices\":[").append(start).append(",").append(end).append("]}");
			start = text.indexOf('#', end);
		}
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"text\":" + JSONObject.quote(text) + ",\"created_at\":\""
			+ format.format(new Date()) + "\",\"user\":{\"id\":42,\"id_str\":\"42\",\"name\":\"Weather Watcher\","
			+ "\"screen_name\":\"weatherwatcher\"},\"entities\":{\"hashtags\":[" + tags + "]}}";
	}
}
