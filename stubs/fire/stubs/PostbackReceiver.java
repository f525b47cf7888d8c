// Stand-in for the web application that receives YARNRestWorkflowContext posts:
// prints each POST body (URL-decoded form) on one line and answers 200. Args: [port, default 8080].
package fire.stubs;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class PostbackReceiver {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if ("POST".equals(exchange.getRequestMethod())) {
				System.out.println(URLDecoder.decode(body, "UTF-8"));
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		System.out.println("Listening on http://127.0.0.1:" + port + "/");
	}
}
