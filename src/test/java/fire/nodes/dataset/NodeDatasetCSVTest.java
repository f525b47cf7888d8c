/*
 * Checks that the CSV dataset node reads a headerless, semicolon-separated file and that a
 * synchronous run hands the print node only 20 of its 25 rows.
 */
package fire.nodes.dataset;

import static org.junit.Assert.assertEquals;

import fire.nodes.NodeTestBase;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class NodeDatasetCSVTest extends NodeTestBase {

	@Test
	public void readsAFileWithoutHeaderAndKeepsTwentyRowsInASynchronousRun() throws Exception {
		File file = tmp.newFile();
		StringBuilder lines = new StringBuilder();
		for (int i = 1; i <= 25; i++)
			lines.append(i).append(";v").append(i).append('\n');
		Files.write(file.toPath(), lines.toString().getBytes("UTF-8"));
		String reply = runChain(node("dataset.NodeDatasetCSV", "path", file.getPath(), "separator", ";"), print());
		// Without a header the columns are named C0, C1, ..., so the v values land in C1, and v1
		// first shows that row order is kept.
		assertEquals(20, column(reply, "C1").size());
		assertEquals("v1", column(reply, "C1").get(0));
	}
}
