package fire.nodes.aws;

import fire.context.JobContext;
import fire.workflowengine.Node;

import java.io.Serializable;

import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.SQLContext;

/**
 * Nodes Read CSV File from S3 bucket
 */
public class NodeReadCSVS3 extends Node implements Serializable{

	private static final long serialVersionUID = 1L;

	public 	  String		path;
	public	  String 	awsAccessKeyId = "";
	public	  String	 	awsSecretAccessKey = "";

	public NodeReadCSVS3() {
	}

	public NodeReadCSVS3(int i, String nm) {
		super(i, nm);
	}

	public NodeReadCSVS3(int i, String nm, String p) {
		super(i, nm);
		this.path = p;
	}

	/**
	 * Execute the node
	 */
	@Override
	public void execute(JobContext jobContext) throws Exception {


		jobContext.sc().hadoopConfiguration().set("fs.s3a.awsAccessKeyId", awsAccessKeyId);
		jobContext.sc().hadoopConfiguration().set("fs.s3a.awsSecretAccessKey", awsSecretAccessKey);
		// Loaded with the CSV source's default options. Unlike the other S3 readers, no row limit
		// is applied in local synchronous runs.
		SQLContext sqlContext = jobContext.sqlctx();

		//Read the CSV file
		DataFrame input = sqlContext.read().format("com.databricks.spark.csv").load(path);

		//helper method to push dataframe to next nodes
		passDataFrameToNextNodesAndExecute(jobContext, input);
	}
}
