/*
 * Runs each streaming reader as a live streaming workflow and checks that the input of every batch
 * reaches the print node. twoBatches runs the workflow on its own thread and repeats two steps
 * twice: wait until Spark's active StreamingContext is ACTIVE and feed one batch of input, then
 * wait until one more print table has appeared in the outputs list that the run appends to. The
 * last two tests' helpers, the produce method and the workflow JSON, come from
 * StreamingJobRunTest.
 */
package fire.nodes.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fire.context.JobContext;
import fire.httpserver.ContextSingleton;
import fire.httpserver.SparkContextGateway;
import fire.httpserver.SynchronousWorkflowContext;
import fire.httpserver.WorkflowExecuteUtil;
import fire.workflowui.WorkflowSerializer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.spark.streaming.StreamingContext;
import org.apache.spark.streaming.StreamingContextState;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The streaming readers run as a streaming workflow with 700 ms batches: each batch's lines reach
 * the print node after the reader. Every run is stopped after two batches (or 30 s) with the
 * shared SparkContext kept.
 */
public class StreamingWorkflowTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	interface Feed {
		void send(int batch) throws Exception;
	}

	static String workflow(String nodeClass, String fields) {
		// Every opening brace in fields gets batchDuration 700 added as its first key, so fields
		// must be a single flat object with no nested braces.
		return StreamingJobRunTest.workflow(nodeClass, fields.replace("{", "{\"batchDuration\":700,"));
	}

	// the print tables among the outputs, as their cells
	static List<String> tables(List<String> outputs) {
		List<String> result = new ArrayList<String>();
		// Outputs without cellValues, such as plain messages, are skipped. The regex cuts each
		// table output down to its cellValues array, up to the last ]] in the text.
		for (int i = 0; i < outputs.size(); i++)
			if (outputs.get(i).contains("cellValues"))
				result.add(outputs.get(i).replaceAll(".*\"cellValues\":(\\[.*\\]\\]).*", "$1"));
		return result;
	}

	// runs start in a thread; before each of two batches feed sends its lines; returns the tables
	static List<String> twoBatches(Runnable start, List<String> outputs, Feed feed) throws Exception {
		Thread thread = new Thread(start);
		thread.start();
		try {
			for (int batch = 1; batch <= 2; batch++) {
				// The 30 s deadline restarts for each batch, so the two batches together can take
				// up to 60 s.
				long end = System.currentTimeMillis() + 30000;
				// Input is fed only once the context is ACTIVE. The Kafka test's line produced
				// before the start is expected in no table. The wait also stops if the run's
				// thread has already ended.
				while ((StreamingContext.getActive().isEmpty() || StreamingContext.getActive().get().getState() != StreamingContextState.ACTIVE)
						&& thread.isAlive() && System.currentTimeMillis() < end)
					Thread.sleep(100);
				feed.send(batch);
				// Batch 2's input is sent only after batch 1's table has arrived, so each table
				// holds exactly one batch's lines.
				while (tables(outputs).size() < batch && System.currentTimeMillis() < end)
					Thread.sleep(100);
			}
			// A timeout does not throw here; the caller's assertEquals then fails on the shorter
			// list.
			return tables(outputs);
		} finally {
			// stop(false, false) stops the streaming context without stopping the SparkContext and
			// without waiting for queued batches, so later tests can still use the shared
			// SparkContext.
			if (StreamingContext.getActive().isDefined())
				StreamingContext.getActive().get().stop(false, false);
			// Waits at most 30 s for the run's thread to return after the stop.
			thread.join(30000);
		}
	}

	static List<String> twoBatches(String workflowJson, Feed feed) throws Exception {
		// A synchronous local job context; its workflow context keeps the outputs in resultsJson,
		// which twoBatches polls.
		JobContext jc = ContextSingleton.createJobContext(false, "", JobContext.RUNNING_LOCALLY_SYNCHRONOUS, "", "");
		return twoBatches(() -> {
			try {
				// The run is on another thread, so exceptions are only printed, and a failed run
				// shows up as missing tables.
				WorkflowExecuteUtil.executeWorkflowLocally(jc, WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(workflowJson), true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, ((SynchronousWorkflowContext) jc.workflowctx()).resultsJson, feed);
	}

	@Test
	public void kafkaBatchesReachTheNextNode() throws Exception {
		String topic = "stream" + System.nanoTime();
		StreamingJobRunTest.produce(topic, "before the start");
		// Each batch produces one line, k1 and then k2. The line produced before the start is not
		// in either table.
		List<String> tables = twoBatches(workflow("NodeStreamingKafka", "{\"brokers\":\"127.0.0.1:9092\",\"topics\":\"" + topic + "\"}"),
				batch -> StreamingJobRunTest.produce(topic, "k" + batch));
		assertEquals("[[[\"line\"],[\"StringType\"],[\"k1\"]], [[\"line\"],[\"StringType\"],[\"k2\"]]]", tables.toString());
	}

	@Test
	public void textFileBatchesReachTheNextNode() throws Exception {
		File dir = tmp.newFolder("watched");
		File staging = tmp.newFolder("staging");
		List<String> tables = twoBatches(workflow("NodeStreamingTextFileStream", "{\"path\":\"" + dir.getPath() + "\"}"), batch -> {
			// Each file is written in the staging folder and then renamed into the watched one, so
			// it shows up there whole. renameTo returns false on failure, which fails the
			// assertion and so the test.
			File f = new File(staging, batch + ".txt");
			Files.write(f.toPath(), ("t" + batch + "\n").getBytes("UTF-8"));
			assertTrue(f.renameTo(new File(dir, batch + ".txt")));
		});
		// in the column outputCol, "txt" by default
		assertEquals("[[[\"txt\"],[\"StringType\"],[\"t1\"]], [[\"txt\"],[\"StringType\"],[\"t2\"]]]", tables.toString());
	}

	// through SparkContextGateway: the tables are posted to the postback URL
	@Test
	public void socketBatchesThroughTheGatewayArePosted() throws Exception {
		// The HTTP server's thread adds posts while twoBatches reads the list from the test
		// thread, hence a CopyOnWriteArrayList.
		final List<String> posts = new CopyOnWriteArrayList<String>();
		HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		receiver.createContext("/", ex -> {
			// The form body is URL-decoded so that tables can find the cellValues JSON inside the
			// message.
			posts.add(URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8"));
			// -1 means a response with no body.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		receiver.start();
		// A one-element array lets the feed lambda keep the accepted socket between batches and
		// lets finally close it.
		final Socket[] client = new Socket[1];
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// accept waits at most 30 s for the reader to connect and then throws
			// SocketTimeoutException.
			server.setSoTimeout(30000);
			String json = workflow("NodeStreamingSocketTextStream", "{\"hostname\":\"127.0.0.1\",\"port\":" + server.getLocalPort() + "}");
			String postback = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/";
			List<String> tables = twoBatches(() -> {
				try {
					// The gateway posts each output to postback as form data starting with
					// jobid=7, and the receiver collects these posts in posts.
					SparkContextGateway.executeWorkflowLocally(true, "test", WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(json), "", "", "",
							postback, "7", false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}, posts, batch -> {
				// The reader connects only once, at the first batch, and the second batch writes
				// on the same connection.
				if (client[0] == null)
					client[0] = server.accept();
				OutputStream out = client[0].getOutputStream();
				out.write(("s" + batch + "\n").getBytes("UTF-8"));
				// flush sends the line right away instead of leaving it in a buffer.
				out.flush();
			});
			assertEquals("[[[\"line\"],[\"StringType\"],[\"s1\"]], [[\"line\"],[\"StringType\"],[\"s2\"]]]", tables.toString());
			assertTrue(posts.get(0), posts.get(0).startsWith("jobid=7&message="));
		} finally {
			if (client[0] != null)
				client[0].close();
			// stop(0) closes the receiver without waiting for exchanges still open.
			receiver.stop(0);
		}
	}
}
