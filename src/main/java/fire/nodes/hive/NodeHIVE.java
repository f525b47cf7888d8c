/*
 * Runs when the workflow reaches this node; the read takes the JDBC driver, URL and user name from
 * the JobContext.
 */
package fire.nodes.hive;

import fire.context.JobContext;
import fire.httpserver.HiveUtilUsingJDBCNonKerberos;
import fire.nodes.dataset.NodeDataset;

import java.io.Serializable;
import java.util.Properties;

import org.apache.spark.sql.DataFrame;

/**
 * Reads the table db.table of HIVE over JDBC and passes it to the following nodes.
 */
public class NodeHIVE extends NodeDataset implements Serializable {

	public String db = "default";
	public String table;

	public NodeHIVE() {
	}

	public NodeHIVE(int id, String name) {
		super(id, name);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		Properties properties = new Properties();
		properties.setProperty("driver", jobContext.JDBC_DRIVER);
		properties.setProperty("user", jobContext.userName);
		properties.setProperty("password", "");
		// The name db.table is passed through quoteTableName before Spark reads it; with the
		// default db and a table named orders it starts as default.orders.
		DataFrame df = jobContext.sqlctx().read().jdbc(jobContext.JDBC_DB_URL, HiveUtilUsingJDBCNonKerberos.quoteTableName(db + "." + table), properties);

		// A local synchronous run passes only the first numRowsForLocallySynchronous rows on.
		if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
			df = df.limit(jobContext.numRowsForLocallySynchronous);
		}
		passDataFrameToNextNodesAndExecute(jobContext, df);
	}
}
