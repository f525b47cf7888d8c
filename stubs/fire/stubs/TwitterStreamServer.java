// Stand-in for the Twitter streaming API: on any path, streams one status JSON line every 200 ms
// until the client disconnects. Args: [port, default 8082]; point twitter4j at it with -Dtwitter4j.streamBaseURL=http://127.0.0.1:<port>/
package fire.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;

public class TwitterStreamServer {

	static final String[] TEXTS = {
		"Stay safe everyone #hurricane #HurricaneWatch",
		"Lovely sunny day at the beach",
		"Wind is picking up here #hurricane",
		"Evacuation routes are open #hurricanePrep #news",
		"Coffee first, then work"
	};

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8082;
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
		String text = TEXTS[(int) ((id - 1) % TEXTS.length)];
		StringBuilder tags = new StringBuilder();
		int start = text.indexOf('#');
		while (start >= 0) {
			int end = text.indexOf(' ', start);
			if (end < 0) {
				end = text.length();
			}
			tags.append(tags.length() > 0 ? "," : "").append("{\"text\":\"").append(text, start + 1, end)
				.append("\",\"indices\":[").append(start).append(",").append(end).append("]}");
			start = text.indexOf('#', end);
		}
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"text\":\"" + text + "\",\"created_at\":\""
			+ format.format(new Date()) + "\",\"user\":{\"id\":42,\"id_str\":\"42\",\"name\":\"Weather Watcher\","
			+ "\"screen_name\":\"weatherwatcher\"},\"entities\":{\"hashtags\":[" + tags + "]}}";
	}
}
