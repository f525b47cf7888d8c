/*
 * Runs the Titanic workflow through the server's executeWorkflowLocally function while a local
 * HTTP server records every postback. The tests check the job-id prefix and the posted table, a
 * condition parameter filled from app_vars, and that an unreachable postback URL still lets the
 * run end with an empty reply.
 */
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

	/**
	 * The postback URL travels inside the configuration as app_postMessageURL; conf is changed in
	 * place.
	 */
	static String runPostingTo(String postbackUrl, String workflowJson, JSONObject conf, String jobid) throws Exception {
		conf.put("app_postMessageURL", postbackUrl);
		return post("f", "executeWorkflowLocally", "userName", "test", "workflowJson", workflowJson, "configurationService", conf.toString(),
				"jobid", jobid);
	}

	// the table of the one output posted, with job id 42, to a receiver here
	static JSONObject postedTable(String workflowJson, JSONObject conf) throws Exception {
		final List<String> posts = new CopyOnWriteArrayList<String>();
		// Port 0 lets the OS choose a free port. The list is copy-on-write because the handler
		// runs on the receiver's own thread, not the test's.
		HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		receiver.createContext("/", ex -> {
			posts.add(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
			// A length of -1 sends status 200 with no body.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		receiver.start();
		try {
			String reply = runPostingTo("http://127.0.0.1:" + receiver.getAddress().getPort() + "/messageFromSparkJob", workflowJson, conf, "42");
			assertEquals("", reply);
			assertEquals(1, posts.size());
			String body = posts.get(0);
			// The body is form-encoded, so the message after the fixed prefix is URL-decoded
			// before it is parsed as JSON.
			assertTrue(body, body.startsWith("jobid=42&message="));
			return new JSONObject(URLDecoder.decode(body.substring("jobid=42&message=".length()), "UTF-8"));
		} finally {
			receiver.stop(0);
		}
	}

	@Test
	public void theOutputsArePostedWithTheJobId() throws Exception {
		JSONObject table = postedTable(WorkflowRunTest.TITANIC, new JSONObject());
		assertEquals("Passengers over 30", table.getString("title"));
		assertEquals(6, table.getJSONArray("cellValues").length());
	}

	@Test
	public void parametersFromAppVarsAreReplacedInTheCondition() throws Exception {
		JSONObject conf = new JSONObject().put("app_vars", "minAge=50");
		// Swapping the literal 30 for ${minAge}, with minAge=50 in app_vars, leaves three rows in
		// the table instead of six.
		JSONObject table = postedTable(WorkflowRunTest.TITANIC.replace("Age > 30", "Age > ${minAge}"), conf);
		assertEquals(3, table.getJSONArray("cellValues").length());
		assertEquals("Timothy McCarthy", table.getJSONArray("cellValues").getJSONArray(2).getString(3));
	}

	/**
	 * Nothing is expected to listen on loopback port 1, so every post fails while the reply must
	 * still be empty.
	 */
	@Test
	public void anUnreachablePostbackUrlDoesNotStopTheRun() throws Exception {
		// the run ends normally: no "Error : " reply
		assertEquals("", runPostingTo("http://127.0.0.1:1/messageFromSparkJob", WorkflowRunTest.TITANIC, new JSONObject(), "1"));
	}
}
