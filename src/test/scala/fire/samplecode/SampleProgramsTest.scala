/*
 * Runs each sample program in a child JVM through ChildJvm, using data copied into a per-test
 * temporary folder, and checks what it prints or the Avro files it writes. The streaming test
 * starts a server process that serves a tweet file on a free port and points the example at that
 * port through a system property. It then reads the example's output until #hurricaneTest appears
 * with a count of two or more, while a daemon timer kills both processes after 150 s so the read
 * loop cannot block forever.
 */
package fire.samplecode

import java.io.{BufferedReader, File, InputStreamReader}
import java.net.ServerSocket
import java.nio.file.Files
import java.util.{Timer, TimerTask}

import scala.collection.JavaConverters._

import org.apache.avro.file.DataFileReader
import org.apache.avro.generic.{GenericDatumReader, GenericRecord}
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.{Rule, Test}
import org.junit.rules.TemporaryFolder

/**
 * The Scala sample programs, each run in its own JVM on the shipped data.
 */
class SampleProgramsTest {

  private val folder = new TemporaryFolder

  /**
   * JUnit needs a public rule, and the field is private, so the rule is exposed through this
   * method, which always returns the same folder.
   */
  @Rule
  def tmp: TemporaryFolder = folder

  @Test
  def buzzSumoPrintsTheSchemaOfTheArticles(): Unit = {
    val out = ChildJvm.run(ChildJvm.copyData(tmp.getRoot, "data/articles.json"), 120, "fire.samplecode.BuzzSumoETL")
    assertTrue(out, out.contains("root\n |-- author_name: string (nullable = true)"))
    assertTrue(out, out.contains(" |-- shares: struct (nullable = true)\n |    |-- facebook: long (nullable = true)"))
    assertTrue(out, out.contains(" |-- total_shares: long (nullable = true)"))
  }

  @Test
  def jsonToAvroWritesOneAvroFileOfTheRecords(): Unit = {
    val dir = ChildJvm.copyData(tmp.getRoot, "data/example.json")
    ChildJvm.run(dir, 120, "fire.samplecode.JsonToAvroExample")
    // Only files ending in .avro are read, and the name:age lists of all such files are joined by
    // flatten below.
    val names = for (f <- new File(dir, "data/avro/output/avro_test").listFiles.toSeq if f.getName.endsWith(".avro")) yield {
      val reader = new DataFileReader[GenericRecord](f, new GenericDatumReader[GenericRecord]())
      try reader.iterator.asScala.map(r => r.get("name") + ":" + r.get("age")).toList finally reader.close()
    }
    assertEquals("Alice:34, Bob:28, Carol:45", names.flatten.mkString(", "))
  }

  @Test
  def twitterStreamingPrintsTheWindowedHashtagCounts(): Unit = {
    // Binding port 0 yields a free port, and closing the socket at once leaves that port open for
    // the server to take.
    val port = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
    val tweets = tmp.newFile("tweets.txt")
    // eleven tags that come after #hurricaneTest in text order, each counted less often than it
    val others = (1 to 11).map("#hurricaneU" + _).mkString(" ")
    Files.write(tweets.toPath, ("Storm ahead #hurricaneTest\nA calm day #beach " + others + "\nStay in #hurricaneTest #news").getBytes("UTF-8"))
    val server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
      "fire.stubs.TwitterStreamServer", tweets.getPath, "" + port).redirectErrorStream(true).start()
    // Blocking on the server's first line keeps the example from connecting before the server is
    // listening.
    new BufferedReader(new InputStreamReader(server.getInputStream)).readLine() // "Streaming on ..."
    val p = ChildJvm.start(tmp.getRoot, "fire.samplecode.TwitterStreamingExample", "-Dtwitter4j.streamBaseURL=http://127.0.0.1:" + port + "/")
    val end = new TimerTask {
      def run(): Unit = {
        p.destroyForcibly()
        server.destroyForcibly()
      }
    }
    val bound = new Timer(true) // the example streams for hours: end both after at most 150 s
    bound.schedule(end, 150000)
    try {
      val out = new BufferedReader(new InputStreamReader(p.getInputStream))
      var line, previous = ""
      // a count of 2 or more: the window holds the other tags too
      while ({ line = out.readLine(); line != null && !line.matches("\\(#hurricaneTest,([2-9]|\\d{2,})\\)") })
        // Only separator and tuple lines are kept, so when the match ends the loop, previous holds
        // the line just before it; for example "------" then "(#hurricaneTest,2)" leaves previous
        // as "------".
        if (line == "------" || line.startsWith("(")) previous = line
      assertTrue("no count of #hurricaneTest", line != null)
      // the tag counted most comes first
      assertEquals("------", previous)
    } finally {
      // Both processes are killed even when the assertions pass, and cancelling the timer stops it
      // from firing later.
      end.run()
      bound.cancel()
    }
  }
}
