package fire.httpserver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * Starts the plain server with MyHandler once for all tests, on a free port, and posts form
 * bodies to it the way SendRequest does.
 */
public abstract class ServerTestBase {

	private static HttpServer server;

	static synchronized String url() throws Exception {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", new MyHandler());
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	// keyValues: name, value, name, value ...
	protected static String post(String... keyValues) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < keyValues.length; i += 2) {
			if (body.length() > 0)
				body.append('&');
			body.append(URLEncoder.encode(keyValues[i], "UTF-8")).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		}
		HttpURLConnection con = (HttpURLConnection) new URL(url()).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		try (OutputStream os = con.getOutputStream()) {
			os.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		return read(con.getInputStream());
	}

	protected static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		in.close();
		return out.toString("UTF-8");
	}

	// the reply of a synchronous run of the workflow till nodeId (0: the whole workflow)
	protected static String run(String workflowJson, int nodeId) throws Exception {
		return post("f", "executeWorkflowLocallySynchronous", "userName", "test", "workflowJson", workflowJson, "nodeId", String.valueOf(nodeId));
	}
}
