package fire.nodes.aws;

import fire.context.JobContext;
import fire.nodes.save.NodeSaveCSV;
import fire.workflowengine.Node;

import java.io.Serializable;

import org.apache.spark.sql.SaveMode;

/**
 * Writes the incoming DataFrame as CSV to path on S3, then passes the same DataFrame on.
 */
public class NodeSaveCSVS3 extends Node implements Serializable{

	public 	  String		path;
	public	  String 	awsAccessKeyId = "";
	public	  String	 	awsSecretAccessKey = "";
	/**
	 * With the default Overwrite mode, whatever already exists at path is replaced.
	 */
	public 	  SaveMode saveMode = SaveMode.Overwrite;

	public NodeSaveCSVS3() {
	}

	public NodeSaveCSVS3(int i, String nm) {
		super(i, nm);
	}

	/**
	 * Constructor
	 * @param i
	 * @param nm
	 * @param p
	 *           path of csv file
	 */
	public NodeSaveCSVS3(int i, String nm, String p) {
		super(i, nm);
		this.path = p;
	}

	/**
	 * Execute the node
	 */
	@Override
	public void execute(JobContext jobContext) throws Exception {

		// The keys go into the SparkContext's shared Hadoop configuration before the write.
		jobContext.sc().hadoopConfiguration().set("fs.s3a.awsAccessKeyId", awsAccessKeyId);
		jobContext.sc().hadoopConfiguration().set("fs.s3a.awsSecretAccessKey", awsSecretAccessKey);

		//save dataframe into csv file
		NodeSaveCSV.save(dataFrame, saveMode, path);

		//helper method to push dataframe to next nodes
		passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	}
}
