package fire.nodes.hive;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import fire.nodes.NodeTestBase;

import org.junit.Test;

public class TableNodesTest extends NodeTestBase {

	@Test
	public void readTableReadsTheTempTableCdcRegisteredUpstream() throws Exception {
		// the filter between them shows that the table, not the incoming frame, is read
		String reply = runChain(csv("id,name", "1,a", "2,b"), node("etl.NodeRegisterTempTable", "tempTable", "cdc"),
				node("etl.NodeRowFilter", "conditionExpr", "id > 1"), node("hive.NodeReadTable", "table", "cdc"), print());
		assertEquals(asList("1", "2"), column(reply, "id"));
	}

	@Test
	public void loadTableHandsOnNothing() throws Exception {
		assertEquals("[]", runChain(csv("id", "1"), node("hive.NodeLoadTable"), print()));
	}
}
