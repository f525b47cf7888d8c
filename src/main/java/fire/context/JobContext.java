package fire.context;

import fire.workflowengine.WorkflowContext;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.repl.SparkIMain;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.streaming.api.java.JavaStreamingContext;

/**
 * What a run of a workflow works with: the Spark contexts, the workflow context that receives the
 * outputs, the parameters and the settings of the run. The Spark contexts are shared by the JVM.
 */
public class JobContext implements Serializable {

	public static final int RUNNING_LOCALLY = 1;
	public static final int RUNNING_LOCALLY_SYNCHRONOUS = 2;

	private transient JavaSparkContext sc;
	private transient SQLContext sqlctx;
	private transient JavaStreamingContext streamingctx;
	private transient WorkflowContext workflowctx;

	public int runningOn;
	public boolean debug = false;
	public boolean kerberos_enabled = false;
	public String JDBC_DRIVER;
	public String JDBC_DB_URL;
	public String userName;
	public String kerberos_hiveServer2Principal;
	// the node whose output schema ends a synchronous run; -1 runs the whole workflow
	public int executeTillNodeId = -1;
	public int numRowsForLocallySynchronous;
	// values that ${name} stands for in the nodes' settings
	public HashMap<String, String> parameters = new HashMap<String, String>();

	public JobContext(JavaSparkContext sc, SQLContext sqlctx, WorkflowContext workflowctx, int runningOn) {
		this.sc = sc;
		this.sqlctx = sqlctx;
		this.workflowctx = workflowctx;
		this.runningOn = runningOn;
	}

	public JavaSparkContext sc() {
		return sc;
	}

	public SQLContext sqlctx() {
		return sqlctx;
	}

	public JavaStreamingContext streamingctx() {
		return streamingctx;
	}

	public void setStreamingContext(JavaStreamingContext streamingctx) {
		this.streamingctx = streamingctx;
	}

	public WorkflowContext workflowctx() {
		return workflowctx;
	}

	public SparkIMain sparkimain() {
		return ContextSingletonHelper.sparkimain();
	}

	public ByteArrayOutputStream sparkimainoutputstream() {
		return ContextSingletonHelper.sparkimainoutputstream();
	}

	public String replaceParameters(String str) {
		for (Map.Entry<String, String> entry : parameters.entrySet())
			str = str.replace("${" + entry.getKey() + "}", entry.getValue());
		return str;
	}
}
