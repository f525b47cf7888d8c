/*
 * Sends a CSV source through the sessionize node and then a print node, and checks which session
 * number each row gets within its IP. It also asks the server for a node's input schema, which
 * shows which columns the sessionize node passes on.
 */
package fire.nodes.sessionize;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import fire.nodes.NodeTestBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

public class NodeSessionizeTest extends NodeTestBase {

	@Test
	public void everyRowGetsTheSessionOfItsIp() throws Exception {
		// The three rows for ip a are 30 and then 31 minutes apart, so the first two share session
		// 0 and the third opens session 1, while b gets its own session 0.
		String reply = runChain(csv("ip,ts", "a,2020-01-01 10:00:00", "a,2020-01-01 10:30:00", "a,2020-01-01 11:01:00", "b,2020-01-01 10:00:00"),
				node("sessionize.NodeSessionize", "ipColumn", "ip", "tsColumn", "ts"), print());
		List<String> ips = column(reply, "ip"), sessions = column(reply, "sessionId");
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < ips.size(); i++)
			rows.add(ips.get(i) + sessions.get(i));
		// Each row becomes ip followed by sessionId, and sorting those strings makes the check
		// independent of the order the rows come back in.
		Collections.sort(rows);
		// a gap of exactly 30 minutes stays in the session
		assertEquals(asList("a0", "a0", "a1", "b0"), rows);
		// the schema it declares is the one it hands on
		String schema = post("f", "getInputSchemaOfNode", "userName", "test", "nodeId", "3", "workflowJson",
				chain(csv("ip,ts"), node("sessionize.NodeSessionize", "ipColumn", "ip", "tsColumn", "ts"), print()));
		// The columns handed on are ip and sessionId only, so ts is not passed on by the
		// sessionize node.
		assertEquals("[\"ip\",\"sessionId\"]", new JSONArray(schema).getJSONObject(0).getJSONArray("colNames").toString());
	}
}
