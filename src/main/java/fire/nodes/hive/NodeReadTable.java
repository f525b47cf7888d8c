/*
 * Workflow node that looks up a table by name in the job's SQL context and hands the resulting
 * DataFrame to the following nodes, which then execute.
 */
package fire.nodes.hive;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.SQLContext;

public class NodeReadTable extends Node {

	public String database;
	public String table;

	public NodeReadTable() {
		super();
	}

	public NodeReadTable(int id, String name) {
		super(id, name);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {

		if (database == null || database.length() == 0) {
			database = "default";
		}
		
		SQLContext sqlctx = jobContext.sqlctx();
		// The SQL context holds temp tables by name only: it takes no database qualifier.
		DataFrame dftable = sqlctx.table(table);
		
		// Downstream nodes run inside this call, so execute returns only after they finish.
		passDataFrameToNextNodesAndExecute(jobContext, dftable);

	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputschema) {
		// The schema is empty whatever the input schema or table is.
		return new FireSchema();
	}
}
