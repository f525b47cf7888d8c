package fire.httpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;

/**
 * f=executeWorkflowLocally runs the whole workflow and posts each output with the job id to the
 * postback URL.
 */
public class ExecuteWorkflowLocallyTest extends ServerTestBase {

	static String runPostingTo(String postbackUrl, String... jobid) throws Exception {
		String conf = new JSONObject().put("app_postMessageURL", postbackUrl).toString();
		String[] kv = { "f", "executeWorkflowLocally", "userName", "test", "workflowJson", WorkflowRunTest.TITANIC,
				"configurationService", conf, "jobid", jobid.length > 0 ? jobid[0] : "1" };
		return post(kv);
	}

	@Test
	public void theOutputsArePostedWithTheJobId() throws Exception {
		final List<String> posts = new CopyOnWriteArrayList<String>();
		HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		receiver.createContext("/", ex -> {
			posts.add(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		receiver.start();
		try {
			String reply = runPostingTo("http://127.0.0.1:" + receiver.getAddress().getPort() + "/messageFromSparkJob", "42");
			assertEquals("", reply);
			assertEquals(1, posts.size());
			String body = posts.get(0);
			assertTrue(body, body.startsWith("jobid=42&message="));
			JSONObject table = new JSONObject(URLDecoder.decode(body.substring("jobid=42&message=".length()), "UTF-8"));
			assertEquals("Passengers over 30", table.getString("title"));
			assertEquals(6, table.getJSONArray("cellValues").length());
		} finally {
			receiver.stop(0);
		}
	}

	@Test
	public void anUnreachablePostbackUrlDoesNotStopTheRun() throws Exception {
		// the run ends normally: no "Error : " reply
		assertEquals("", runPostingTo("http://127.0.0.1:1/messageFromSparkJob"));
	}
}
