package fire.nodes.test;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fire.nodes.NodeTestBase;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The Scala nodes of fire.nodes.test run in a workflow through the server.
 */
public class ScalaNodesTest extends NodeTestBase {

	@Test
	public void runScalaInterpretsTheCodeOnInDF() throws Exception {
		// the code registers what it computes as cdc, which NodeReadTable then reads
		String code = "val n = inDF.rdd.filter(r => r.getInt(0) > 1).count()\ninDF.limit(n.toInt).registerTempTable(\"cdc\")";
		String reply = runChain(csv("id", "1", "2", "3"), node("test.NodeRunScala", "code", code), node("hive.NodeReadTable"), print());
		assertEquals(asList("1", "2"), column(reply, "id"));
	}

	private String split(String onError) throws Exception {
		JSONObject split = node("test.NodeFieldSplitTest", "inputCol", "pair", "outputCols", "p1,p2", "sep", "-", "onError", onError);
		return runChain(csv("id,pair", "1,a-b", "2,bad", "3,c-d"), split, print());
	}

	@Test
	public void fieldSplitDropsABadRowOrAbortsOnIt() throws Exception {
		for (String onError : new String[] { "ignore", "log" }) {
			String reply = split(onError);
			assertEquals(asList("1", "3"), column(reply, "id"));
			assertEquals(asList("b", "d"), column(reply, "p2"));
		}
		String reply = split("abort");
		assertTrue(reply, reply.startsWith("Error : ") && reply.contains("out of bounds"));
	}
}
