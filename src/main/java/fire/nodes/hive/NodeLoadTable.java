/*
 * Workflow node whose execution only normalizes its database field, replacing null or empty with
 * "default"; it reads no data, passes nothing downstream, and reports an empty output schema.
 */
package fire.nodes.hive;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;


public class NodeLoadTable extends Node {

	public String database;

	public NodeLoadTable() {
		super();
	}
	
	public NodeLoadTable(int id, String name) {
		super(id, name);
	}

	public NodeLoadTable(String database, String table, String filePath) {

	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		// Both null and the empty string count as unset, so either ends up as "default".
		if (database == null || database.length() == 0) {
			database = "default";
		}
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputschema) {
		return new FireSchema();
	}
}
