/*
 * Spark workflow node that reads a Parquet dataset from its path after putting the node's access
 * key fields into the shared Hadoop configuration, then forwards the DataFrame to the next nodes.
 * getOutputSchema reports the declared column names, types and formats as the node's output
 * schema, so the workflow sees the schema the constructors set rather than one read from the file.
 * In local synchronous runs the DataFrame is limited to the context's preview row count.
 */
package fire.nodes.aws;

import fire.context.JobContext;
import fire.nodes.dataset.NodeDataset;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.DataFrame;

public class NodeReadParquetS3 extends NodeDataset implements Serializable{
	
	private static final long serialVersionUID = 1L;
		
	public	String 	awsAccessKeyId = "";
	public	String 	awsSecretAccessKey = "";
	/**
	 * The names of the ouput columns.
	 */
	public String[] outputColNames = {};
	/**
	 * The types of the output columns.
	 */
	public FireSchema.Type[] outputColTypes = {};
	/**
	 * The formats of the output columns.
	 */
	public String[] outputColFormats = {};

	public NodeReadParquetS3() {
	}
	
	public NodeReadParquetS3(int i, String nm, String path, String cols, String ctypes, String cformats) {
		super(i, nm, path);
		FireSchema fireSchema = new FireSchema(cols, ctypes, cformats, null);
		outputColNames = fireSchema.colNames;
		outputColTypes = fireSchema.colTypes;
		outputColFormats = fireSchema.colFormats;
	}

	/**
	 * This form leaves outputColFormats as the empty default, so getOutputSchema receives an empty
	 * formats array.
	 */
	public NodeReadParquetS3(int i, String nm, String path, String[] cols, FireSchema.Type[] colTypes) {
		super(i, nm, path);
		outputColNames = cols;
		outputColTypes = colTypes;
	}

	public NodeReadParquetS3(int i, String nm, String p) {
		super(i, nm, p);
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		// A fresh schema is built from the three arrays on each call; inputSchema is not used.
		FireSchema schema = new FireSchema(outputColNames, outputColTypes, outputColFormats);
		schema.setColMLTypes();
		return schema;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		jobContext.sc().hadoopConfiguration().set("fs.s3a.awsAccessKeyId", awsAccessKeyId);
		jobContext.sc().hadoopConfiguration().set("fs.s3a.awsSecretAccessKey", awsSecretAccessKey);

		//READ PARQUET FILE
		DataFrame df = executeParquet(jobContext);

			// For example, a preview count of 50 caps the forwarded DataFrame at 50 rows however
			// large the file is.
			if ((jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS)) {
				df = df.limit(jobContext.numRowsForLocallySynchronous);
			}

		passDataFrameToNextNodesAndExecute(jobContext, df);
	}

	private DataFrame executeParquet(JobContext jobContext) throws Exception {
		jobContext.workflowctx().out(this, "Reading Parquet File");
		// Uses Spark's built-in parquet source, unlike the Avro reader, which names an external
		// data source package.
		DataFrame parquetDf = jobContext.sqlctx().read().format("parquet").load(path);

		return parquetDf;
	}
}
