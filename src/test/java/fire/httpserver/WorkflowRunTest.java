/*
 * Runs the titanic workflow from workflows-ui through the shared server and checks the rows, the
 * schema or the error in each reply. table() unwraps a reply. The reply is a JSON array of
 * strings, each a JSON object whose cellValues is the table, with the column names and the types
 * as its first two rows.
 */
package fire.httpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fire.execute.ReadFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The engine's run of a workflow through the server: hand-off between nodes, the outputs in the
 * reply, running till a node, and parameters from app_vars.
 */
public class WorkflowRunTest extends ServerTestBase {

	/**
	 * Read once for the class, relative to the working directory. The tests vary it by replacing
	 * the text Age > 30, so the file must keep that exact condition.
	 */
	static final String TITANIC = ReadFile.readFileFromLocalFilesystem("workflows-ui/titanic.json");

	static JSONArray table(String reply, int index) {
		return new JSONObject(new JSONArray(reply).getString(index)).getJSONArray("cellValues");
	}

	@Test
	public void titanicRunRepliesTheFilteredRows() throws Exception {
		String reply = run(TITANIC, 0);
		JSONArray cells = table(reply, 0);
		// names, types, then the four passengers older than 30
		assertEquals(6, cells.length());
		assertEquals("Florence Briggs", cells.getJSONArray(2).getString(3));
		for (int i = 2; i < cells.length(); i++)
			assertTrue(cells.getJSONArray(i).getInt(5) > 30);
	}

	@Test
	public void runTillANodeGivesItsSchemaAndRunsNothingAfterIt() throws Exception {
		// Running only up to node 2 leaves nothing to show, so the reply is an empty array.
		assertEquals("[]", run(TITANIC, 2));
		String schema = post("f", "getOutputSchemaOfNode", "userName", "test", "workflowJson", TITANIC, "nodeId", "2");
		JSONObject obj = new JSONObject(schema);
		assertEquals("Age", obj.getJSONArray("colNames").getString(5));
		assertEquals("INTEGER", obj.getJSONArray("colTypes").getString(5));
	}

	@Test
	public void parametersFromAppVarsAreReplacedInTheCondition() throws Exception {
		// ${minAge} is filled from app_vars, which the settings JSON gives as name=value.
		String json = TITANIC.replace("Age > 30", "Age > ${minAge}");
		String reply = post("f", "executeWorkflowLocallySynchronous", "userName", "test", "workflowJson", json, "nodeId", "0",
				"configurationService", "{\"app_vars\":\"minAge=50\"}");
		JSONArray cells = table(reply, 0);
		// The two header rows and one passenger over 50.
		assertEquals(3, cells.length());
		assertEquals("Timothy McCarthy", cells.getJSONArray(2).getString(3));
	}

	@Test
	public void aFailingRunRepliesTheError() throws Exception {
		String reply = run(TITANIC.replace("Age > 30", "NoSuchColumn > 30"), 0);
		assertTrue(reply, reply.startsWith("Error : "));
		// No cellValues at all: a failing run returns only the error.
		assertFalse(reply.contains("cellValues"));
	}
}
