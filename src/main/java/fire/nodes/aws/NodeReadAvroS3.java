/*
 * Spark workflow node that loads an Avro dataset from its path through the external Avro data
 * source and passes the resulting DataFrame to the next nodes. execute first writes the node's
 * access key fields into the SparkContext's shared Hadoop configuration, then reads, and when the
 * job runs locally and synchronously trims the result to the context's preview row count. The
 * column name, type and format arrays only record a declared schema; the read itself does not use
 * them.
 */
package fire.nodes.aws;

import fire.context.JobContext;
import fire.nodes.dataset.NodeDataset;
import fire.workflowengine.FireSchema;

import java.io.Serializable;

import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.SQLContext;

public class NodeReadAvroS3 extends NodeDataset implements Serializable {

	private static final long serialVersionUID = 1L;

	public	String 	awsAccessKeyId = "";
	public	String	 	awsSecretAccessKey = "";
	public String[] outputColNames = {};
	public FireSchema.Type[] outputColTypes = {};
	public String[] outputColFormats = {};

	public NodeReadAvroS3() {
	}

	public NodeReadAvroS3(int i, String nm) {
		super(i, nm);
	}

	public NodeReadAvroS3(int i, String nm, String p) {
		super(i, nm, p);
	}

	public NodeReadAvroS3(int i, String nm, String path, String cols, String ctypes, String cformats) {
		super(i, nm, path);
		// The parsed arrays replace the empty defaults, so all three stay consistent with the same
		// FireSchema.
		FireSchema fireSchema = new FireSchema(cols, ctypes, cformats, null);
		outputColNames = fireSchema.colNames;
		outputColTypes = fireSchema.colTypes;
		outputColFormats = fireSchema.colFormats;
	}

	public NodeReadAvroS3(int i, String nm, String path, String[] cols, FireSchema.Type[] colTypes) {
		super(i, nm, path);
		outputColNames = cols;
		outputColTypes = colTypes;
	}
	
	@Override
	public void execute(JobContext jobContext) throws Exception {

		// Setting these on the shared Hadoop configuration keeps them in effect for later reads in
		// the same context, and they must be set before the load below.
		jobContext.sc().hadoopConfiguration().set("fs.s3a.awsAccessKeyId", awsAccessKeyId);
		jobContext.sc().hadoopConfiguration().set("fs.s3a.awsSecretAccessKey", awsSecretAccessKey);

		//READ AVRO FILE
		DataFrame df = executeAvroS3(jobContext);

		// For example, with numRowsForLocallySynchronous of 100, a million-row file reaches the
		// next nodes as at most 100 rows.
		if ((jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS)) {
			df = df.limit(jobContext.numRowsForLocallySynchronous);
		}

		passDataFrameToNextNodesAndExecute(jobContext, df);
	}

	private DataFrame executeAvroS3(JobContext jobContext) throws Exception {
		jobContext.workflowctx().out(this, "Reading Avro File From AWS S3");

		SQLContext sqlContext = jobContext.sqlctx();

		DataFrame dataFrame = sqlContext.read().format("com.databricks.spark.avro").load(path);

		return dataFrame;
	}
	
}
