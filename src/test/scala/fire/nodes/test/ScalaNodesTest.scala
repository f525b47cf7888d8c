package fire.nodes.test

import java.util.Arrays.asList

import fire.nodes.NodeTestBase
import fire.nodes.NodeTestBase._
import fire.samplecode.ChildJvm
import org.json.JSONObject
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

/**
 * The Scala nodes of fire.nodes.test run in a workflow through the server, and NodeRunScala's main
 * in its own JVM.
 */
class ScalaNodesTest extends NodeTestBase {

  @Test
  def runScalaInterpretsTheCodeOnInDF(): Unit = {
    // the code registers what it computes as cdc, which NodeReadTable then reads
    val code = "val n = inDF.rdd.filter(r => r.getInt(0) > 1).count()\ninDF.limit(n.toInt).registerTempTable(\"cdc\")"
    val reply = runChain(csv("id", "1", "2", "3"), node("test.NodeRunScala", "code", code), node("hive.NodeReadTable", "table", "cdc"), print())
    assertEquals(asList("1", "2"), column(reply, "id"))
  }

  private def split(onError: String): String = {
    // the separator is taken as it is, not as a pattern
    val split: JSONObject = node("test.NodeFieldSplitTest", "inputCol", "pair", "outputCols", "p1,p2", "sep", "|", "onError", onError)
    runChain(csv("id,pair", "1,a|b", "2,bad", "3,c|d"), split, print())
  }

  private def assertTheBadRowIsDropped(reply: String): Unit = {
    assertEquals(asList("1", "3"), column(reply, "id"))
    assertEquals(asList("b", "d"), column(reply, "p2"))
  }

  @Test
  def fieldSplitDropsABadRowOrAbortsOnIt(): Unit = {
    assertTheBadRowIsDropped(split("ignore"))
    assertTheBadRowIsDropped(split("log"))
    val reply = split("abort")
    assertTrue(reply, reply.startsWith("Error : ") && reply.contains("out of bounds"))
  }

  @Test
  def runScalaMainInterpretsItsLinesOnSpark(): Unit = {
    val lines = ChildJvm.run(tmp.getRoot, 120, "fire.nodes.test.NodeRunScala").split("\n").toSeq
    // println(12), then the count of the eight values bound as inputRDD
    assertTrue(lines.mkString("\n"), lines.contains("12") && lines.contains("8"))
  }
}
