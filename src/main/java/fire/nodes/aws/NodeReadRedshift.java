package fire.nodes.aws;

import fire.context.JobContext;
import fire.nodes.dataset.NodeDataset;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.spark.sql.DataFrame;

/**
 * Reads a table from Amazon Redshift, staging the data through a temporary S3 directory.
 */
public class NodeReadRedshift extends NodeDataset implements Serializable {

	/**
	 * URL to connect i.e. for redshift format is jdbc:redshift://hostname:port/db?user=username&password=pass
	 */
	public String url = "jdbc:redshift://redshift-host.example:5439/redshiftdb"
			+ "?user=abc&password=<password>";
	/**
	 * the table name without schema name
	 */
	public String dbtable = "sample";

	public	String 	awsAccessKeyId = "";
	public	String	 	awsSecretAccessKey = "";
	/**
	 * S3 bucket to put temporary files to be read into SPARK
	 *  i.e. s3n://redshift-spark/redshift_temp
	 */
	public String tempS3Dir = "s3n://example-bucket/test/";

	/**
	 * The names of the output columns.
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

	public NodeReadRedshift() {

	}

	public NodeReadRedshift(int i, String nm, String p) {
		super(i, nm, p);
	}

	/**
	 * Constructor
	 * @param i
	 * @param nm
	 * @param url
	 * @param dbtable
	 * @param cols
	 *            the names of the output columns.
	 * @param ctypes
	 *            the types of the output columns.
	 * @param cformats
	 *            the formats of the output columns.
	 */
	public NodeReadRedshift(int i, String nm, String url, String dbtable, String cols, String ctypes, String cformats) {
		// The dataset path is left unset. The table is found through url and dbtable.
		super(i, nm);
		this.url = url;
		this.dbtable = dbtable;
		FireSchema fireSchema = new FireSchema(cols, ctypes, cformats, cformats);
		outputColNames = fireSchema.colNames;
		outputColTypes = fireSchema.colTypes;
		outputColFormats = fireSchema.colFormats;
	}

	/**
	 * Constructor
	 * @param i
	 * @param nm
	 * @param url
	 * @param dbtable
	 * @param cols
	 *            the names of the output columns.
	 * @param colTypes
	 *            the type of the output columns.
	 */
	public NodeReadRedshift(int i, String nm, String url, String dbtable, String[] cols, FireSchema.Type[] colTypes) {
		super(i, nm);
		this.url = url;
		this.dbtable = dbtable;
		outputColNames = cols;
		outputColTypes = colTypes;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {

		// These are s3n keys, unlike the s3a keys in the other S3 nodes, to match the s3n scheme
		// of tempS3Dir. The Redshift source stages table data in that directory and reads it back
		// through this filesystem.
		jobContext.sc().hadoopConfiguration().set("fs.s3n.awsAccessKeyId", awsAccessKeyId);
		jobContext.sc().hadoopConfiguration().set("fs.s3n.awsSecretAccessKey", awsSecretAccessKey);

		// Read the table
		Map<String, String> options = new HashMap<String, String>();
		// The url carries the user and password as query parameters, in the form shown on the
		// field.
		options.put("url", url);
		options.put("tempdir", tempS3Dir);
		options.put("dbtable", dbtable);

		DataFrame jdbcDF = jobContext.sqlctx().read()
				.format("com.databricks.spark.redshift")
				.options(options)
				.load();

		// In local synchronous runs only the first numRowsForLocallySynchronous rows are passed
		// on.
		if ((jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS)) {
			jdbcDF = jdbcDF.limit(jobContext.numRowsForLocallySynchronous);
		}

		passDataFrameToNextNodesAndExecute(jobContext, jdbcDF);
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		// The schema comes from the configured output columns, not from the table. With the
		// default empty arrays it has no columns.
		FireSchema schema = new FireSchema(outputColNames, outputColTypes, outputColFormats);
		schema.setColMLTypes();		
		return schema;
	}
}
