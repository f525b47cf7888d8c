/*
 * Checks that the table reader picks up a temp table registered earlier in the same run, and that
 * the load-table node, with no fields set, leaves a run with no outputs at all.
 */
package fire.nodes.hive;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import fire.nodes.NodeTestBase;

import org.junit.Test;

public class TableNodesTest extends NodeTestBase {

	@Test
	public void readTableReadsTheTempTableRegisteredUpstream() throws Exception {
		// the filter between them shows that the table, not the incoming frame, is read
		String reply = runChain(csv("id,name", "7,a", "8,b"), node("etl.NodeRegisterTempTable", "tempTable", "people7"),
				node("etl.NodeRowFilter", "conditionExpr", "id > 7"), node("hive.NodeReadTable", "table", "people7"), print());
		assertEquals(asList("7", "8"), column(reply, "id"));
	}

	@Test
	public void loadTableHandsOnNothing() throws Exception {
		// Not even the print node puts out a table.
		assertEquals("[]", runChain(csv("id", "1"), node("hive.NodeLoadTable"), print()));
	}
}
