/*
 * Loads a delimited file into a dataframe, inferring column types and reading empty values as
 * nulls. On a synchronous local run it cuts the rows, then hands the dataframe to the following
 * nodes and runs them, while its reported schema comes from the configured columns.
 */
package fire.nodes.dataset;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.DataFrame;

/**
 * Reads a CSV file, with or without a header line, and passes it to the following nodes.
 */
public class NodeDatasetCSV extends NodeDataset implements Serializable {

	public String separator = ",";
	public boolean header = false;
	public String[] outputColNames = {};
	public FireSchema.Type[] outputColTypes = {};
	public String[] outputColFormats = {};

	public NodeDatasetCSV() {
	}

	public NodeDatasetCSV(int id, String name, String path) {
		super(id, name, path);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		DataFrame df = jobContext.sqlctx().read().format("com.databricks.spark.csv")
				.option("header", String.valueOf(header)).option("delimiter", separator)
				.option("inferSchema", "true").option("treatEmptyValuesAsNulls", "true").load(path);

		// A synchronous run only previews data: with numRowsForLocallySynchronous 100, a
		// million-row file passes on just 100 rows.
		if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
			df = df.limit(jobContext.numRowsForLocallySynchronous);
		}
		passDataFrameToNextNodesAndExecute(jobContext, df);
	}

	// The schema comes from the configured output columns.
	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		// Built from the configured arrays alone, so it may differ from the schema inferred at
		// read time.
		FireSchema schema = new FireSchema(outputColNames, outputColTypes, outputColFormats);
		schema.setColMLTypes();
		return schema;
	}
}
