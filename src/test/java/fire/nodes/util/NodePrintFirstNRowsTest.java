/*
 * Sends a three-row CSV through the print node with n = 2 and checks that two rows come back, that
 * the missing x value shows as an empty string, and that the title is kept.
 */
package fire.nodes.util;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import fire.nodes.NodeTestBase;

import org.json.JSONObject;
import org.junit.Test;

public class NodePrintFirstNRowsTest extends NodeTestBase {

	@Test
	public void repliesTheFirstNRowsWithEmptyNullCells() throws Exception {
		String reply = runChain(csv("id,x", "1,", "2,2.5", "3,3.5"), node("util.NodePrintFirstNRows", "n", 2, "title", "first"));
		assertEquals(asList("", "2.5"), column(reply, "x"));
		assertEquals("first", new JSONObject(outputs(reply).getString(0)).getString("title"));
	}
}
