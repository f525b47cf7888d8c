package fire.nodes.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fire.httpserver.ServerTestBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The streaming readers run as a job through the server (one read into a DataFrame, shown by a
 * print node), and the two command-line readers. Kafka: the stand-in broker on 127.0.0.1:9092.
 */
public class StreamingJobRunTest extends ServerTestBase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// the reader with the given class and fields, then a print node
	static String workflow(String nodeClass, String fields) {
		// The reader is node 1 and the print node is node 2, joined by one edge. The print node
		// shows at most 10 rows under the title lines. fields is pasted in as raw JSON, so it must
		// be a JSON object literal.
		return "{\"name\":\"s\",\"nodes\":[{\"id\":1,\"name\":\"read\",\"nodeClass\":\"fire.nodes.streaming." + nodeClass
				+ "\",\"fields\":" + fields + "},{\"id\":2,\"name\":\"print\",\"nodeClass\":\"fire.nodes.util.NodePrintFirstNRows\","
				+ "\"fields\":{\"n\":10,\"title\":\"lines\"}}],\"edges\":[{\"source\":1,\"target\":2}]}";
	}

	static void produce(String topic, String... lines) {
		Properties p = new Properties();
		p.put("bootstrap.servers", "127.0.0.1:9092");
		p.put("key.serializer", StringSerializer.class.getName());
		p.put("value.serializer", StringSerializer.class.getName());
		p.put("linger.ms", "1000"); // one batch of all the lines
		// Closing the producer at the end of try-with-resources waits for the pending sends, so
		// the lines are on the broker when produce returns.
		try (KafkaProducer<String, String> producer = new KafkaProducer<String, String>(p)) {
			for (String line : lines)
				producer.send(new ProducerRecord<String, String>(topic, line));
		}
	}

	// a local text server that sends the lines to the first client and closes
	static ServerSocket textServer(int port, String text) throws Exception {
		// Binds to loopback with a backlog of 1; port 0 picks a free port, which callers read back
		// with getLocalPort.
		final ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
		// Only the first connection is accepted, and closing the socket after the write ends the
		// client's stream. If the test closes the server before anyone connects, accept throws and
		// the thread just ends.
		new Thread(() -> {
			try (Socket s = server.accept(); OutputStream out = s.getOutputStream()) {
				out.write(text.getBytes("UTF-8"));
			} catch (Exception e) {
			}
		}).start();
		return server;
	}

	interface Main {
		void run() throws Exception;
	}

	/**
	 * Output goes to an autoflushing buffer while the main runs, and the finally block restores
	 * the old System.out even when the main throws.
	 */
	static String printed(Main main) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			main.run();
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}

	/**
	 * The reply is a JSON array whose first element is itself a JSON string. Its cellValues holds
	 * a row of column names, then a row of types, then the data rows.
	 */
	static JSONArray cells(String reply) {
		return new JSONObject(new JSONArray(reply).getString(0)).getJSONArray("cellValues");
	}

	@Test
	public void kafkaJobReadsTheLinesWithTheirOffsets() throws Exception {
		String topic = "job" + System.nanoTime();
		produce(topic, "first", "second");
		JSONArray cells = cells(run(workflow("NodeStreamingKafka",
				"{\"brokers\":\"127.0.0.1:9092\",\"topics\":\"" + topic + "\",\"group\":\"g1\"}"), 0));
		// A new topic starts at offset 0, so the two lines get offsets 0 and 1, which the table
		// shows as strings.
		assertEquals("[[\"line\",\"offset\"],[\"StringType\",\"LongType\"],[\"first\",\"0\"],[\"second\",\"1\"]]", cells.toString());

		// a topic with nothing on it: the message, no table
		String reply = run(workflow("NodeStreamingKafka", "{\"brokers\":\"127.0.0.1:9092\",\"topics\":\"empty" + topic + "\",\"group\":\"g1\"}"), 0);
		assertEquals(1, new JSONArray(reply).length());
		assertTrue(reply, reply.contains("No lines read from Kafka"));
	}

	@Test
	public void kafkaJobLeavesTheLinesItDoesNotKeepForTheNextRun() throws Exception {
		String topic = "many" + System.nanoTime();
		String[] lines = new String[120];
		for (int i = 0; i < lines.length; i++)
			lines[i] = "l" + i;
		produce(topic, lines);
		// n is raised to 200 so the print node could show every row it receives, which leaves the
		// reader's 100-line cap as the only limit.
		String json = workflow("NodeStreamingKafka", "{\"brokers\":\"127.0.0.1:9092\",\"topics\":\"" + topic + "\",\"group\":\"g1\"}")
				.replace("\"n\":10", "\"n\":200");
		// a run keeps at most 100 lines: offsets 0-99, then 100-119
		JSONArray first = cells(run(json, 0)), second = cells(run(json, 0));
		// 102 = the name row + the type row + 100 data rows. The second run gets the remaining 20
		// lines, and 20 + 2 = 22.
		assertEquals(102, first.length());
		assertEquals(22, second.length());
		// The same group g1 continues at offset 100 on the second run, so no line is read twice.
		assertEquals("[\"l100\",\"100\"]", second.getJSONArray(2).toString());
	}

	@Test
	public void socketJobReadsTheLinesTheServerSends() throws Exception {
		// A free port is used and passed to the node as its port field.
		try (ServerSocket server = textServer(0, "one\ntwo\n")) {
			JSONArray cells = cells(run(workflow("NodeStreamingSocketTextStream",
					"{\"hostname\":\"127.0.0.1\",\"port\":" + server.getLocalPort() + "}"), 0));
			// The socket reader's table has a single line column and no offsets.
			assertEquals("[[\"line\"],[\"StringType\"],[\"one\"],[\"two\"]]", cells.toString());
		}
	}

	@Test
	public void textFileJobReadsEveryLineOfTheDirectory() throws Exception {
		File dir = tmp.newFolder("in");
		Files.write(new File(dir, "a.txt").toPath(), "l1\nl2\n".getBytes("UTF-8"));
		// outputCol names the column, here text. The one file with two lines gives two rows.
		JSONArray cells = cells(run(workflow("NodeStreamingTextFileStream",
				"{\"path\":\"" + dir.getPath() + "\",\"outputCol\":\"text\"}"), 0));
		assertEquals("[[\"text\"],[\"StringType\"],[\"l1\"],[\"l2\"]]", cells.toString());
	}

	@Test
	public void kafkaStringConsumerNewMainPrintsTheValues() throws Exception {
		String topic = "main" + System.nanoTime();
		produce(topic, "m1", "m2");
		// The main gets the broker address, the topic and the group g2, and prints each value as
		// offset : value.
		String out = printed(() -> KafkaStringConsumerNew.main(new String[] { "127.0.0.1:9092", topic, "g2" }));
		assertTrue(out, out.contains("0 : m1\n1 : m2\n"));
	}

	@Test
	public void socketMainPrintsTheLinesOfTheServerOnPort9999() throws Exception {
		// The socket main takes no arguments and reads from port 9999, so the text server must
		// listen there, and binding fails if that port is taken. The exact equality below also
		// shows that the main ends once the server closes the connection.
		try (ServerSocket server = textServer(9999, "hello\nworld\n")) {
			String out = printed(() -> NodeStreamingSocketTextStream.main(new String[0]));
			assertEquals("hello\nworld\n", out);
		}
	}
}
