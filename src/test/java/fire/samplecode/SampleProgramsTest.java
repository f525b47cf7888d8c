package fire.samplecode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.avro.file.DataFileReader;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Scala sample programs, each run in its own JVM on the shipped data.
 */
public class SampleProgramsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void buzzSumoPrintsTheSchemaOfTheArticles() throws Exception {
		String out = ChildJvm.run(ChildJvm.copyData(tmp.getRoot(), "data/articles.json"), 120, "fire.samplecode.BuzzSumoETL");
		assertTrue(out, out.contains("root\n |-- author_name: string (nullable = true)"));
		assertTrue(out, out.contains(" |-- shares: struct (nullable = true)\n |    |-- facebook: long (nullable = true)"));
		assertTrue(out, out.contains(" |-- total_shares: long (nullable = true)"));
	}

	@Test
	public void jsonToAvroWritesOneAvroFileOfTheRecords() throws Exception {
		File dir = ChildJvm.copyData(tmp.getRoot(), "data/example.json");
		ChildJvm.run(dir, 120, "fire.samplecode.JsonToAvroExample");
		List<String> names = new ArrayList<String>();
		for (File f : new File(dir, "data/avro/output/avro_test").listFiles((d, n) -> n.endsWith(".avro"))) {
			try (DataFileReader<GenericRecord> reader = new DataFileReader<GenericRecord>(f, new GenericDatumReader<GenericRecord>())) {
				for (GenericRecord r : reader)
					names.add(r.get("name") + ":" + r.get("age"));
			}
		}
		assertEquals("[Alice:34, Bob:28, Carol:45]", names.toString());
	}

	@Test
	public void twitterStreamingPrintsTheWindowedHashtagCounts() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"fire.stubs.TwitterStreamServer", "" + port).redirectErrorStream(true).start();
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine(); // "Streaming on ..."
		Process p = ChildJvm.start(tmp.getRoot(), "fire.samplecode.TwitterStreamingExample", "-Dtwitter4j.streamBaseURL=http://127.0.0.1:" + port + "/");
		TimerTask end = new TimerTask() {
			public void run() {
				p.destroyForcibly();
				server.destroyForcibly();
			}
		};
		Timer bound = new Timer(true); // the example streams for hours: end both after at most 150 s
		bound.schedule(end, 150000);
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line, previous = "";
			while ((line = out.readLine()) != null && !line.matches("\\(#hurricane,\\d+\\)"))
				previous = line;
			assertTrue("no count of #hurricane", line != null);
			assertTrue(previous, previous.equals("------") || previous.matches("\\(#[hH]urricane\\w*,\\d+\\)"));
		} finally {
			end.run();
			bound.cancel();
		}
	}
}
