/*
 * Checks that the labeled-point dataset node, given no fields, hands four rows to print with
 * labels 1, 0, 0, 1 and a three-component features vector.
 */
package fire.nodes.ml;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import fire.nodes.NodeTestBase;

import org.junit.Test;

public class NodeDatasetLabeledPointTest extends NodeTestBase {

	@Test
	public void handsOnItsFourLabeledPoints() throws Exception {
		String reply = runChain(node("ml.NodeDatasetLabeledPoint"), print());
		assertEquals(asList("1.0", "0.0", "0.0", "1.0"), column(reply, "label"));
		assertEquals("[2.0,1.0,-1.0]", column(reply, "features").get(1));
	}
}
