/*
 * Entry points that run Spark work for workflow requests. Sampling and schema inference for a path
 * delegate straight to SampleDataUtil and FireSchemaUtil, while workflow runs build a JobContext
 * through ContextSingleton and hand it to WorkflowExecuteUtil. The two synchronous entry points
 * first rewrite each dataset node's path into a Spark path, skipping hive: and databricks: paths,
 * then take one of three routes. When app_runOnCluster is false they run directly, with Kerberos
 * on they run as a proxy user behind a keytab login, and otherwise they run as a plain remote
 * user. The synchronized methods lock the class, so only one of them runs at a time, and the
 * Workflow passed in is changed in place.
 */
package fire.httpserver;

import fire.context.JobContext;
import fire.nodes.dataset.NodeDataset;
import fire.schema.SampleData;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;

import org.apache.hadoop.security.UserGroupInformation;

public class SparkContextGateway {

	
	/**
	 * Synchronized on the class, so a sample request waits for any running synchronized workflow
	 * call and the other way round.
	 */
	public static synchronized SampleData getSampleDataForPath(ConfigurationService configurationService,
			String path,
			String delimiter,boolean header,
			FireSchema currentSchema,
			String userName
			) 
	throws Exception {
		SampleData sampleData = SampleDataUtil.getSampleDataForPath(
				configurationService,
				path, delimiter, 
				header, currentSchema,
				userName);
		return sampleData;
	}
	
	/**
	 * Delegates schema inference for a path to FireSchemaUtil; unlike its neighbours it takes no
	 * class lock.
	 */
	public static FireSchema getSchemaForPath(
			ConfigurationService configurationService,
			String path, String delimiter,
			String filterLinesContaining,
			boolean header, FireSchema currentSchema, String userName) throws Exception {
		FireSchema fireSchema = FireSchemaUtil.getSchemaForPath(
				configurationService,
				path, delimiter, 
				filterLinesContaining, header, null, userName);
		return fireSchema;
	}

	/**
	 * Builds a local context (runOnCluster false, RUNNING_LOCALLY) that carries the postback URL
	 * and job id, copies the debug flag and runs the whole workflow.
	 */
	public static synchronized void executeWorkflowLocally(boolean isStreaming,
			String userName,Workflow fireWorkflow,
			String hadoopConfDir,
			String sql_context,
			String app_vars,
			String postbackurl, String jobid, boolean debug
			) throws Exception {
		boolean runOnCluster = false;
		JobContext jobContext = ContextSingleton.createJobContext(runOnCluster, hadoopConfDir, JobContext.RUNNING_LOCALLY,sql_context, app_vars,postbackurl,jobid);

		// Set after the context is created but before execution, so the run sees it.
		jobContext.debug = debug;
		WorkflowExecuteUtil.executeWorkflowLocally(jobContext, fireWorkflow, isStreaming);
	}

	/**
	 * Runs the workflow up to nodeId and returns the JSON result strings gathered by the
	 * synchronous workflow context.
	 */
	public static synchronized ArrayList<String> executeWorkflowLocallySynchronous(String userName,
			ConfigurationService configurationService, Workflow fireWorkflow, boolean isStreaming, int nodeId) throws Exception {
		String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);
		
		// Rewrites nodeDataset.path on the caller's own node objects, so the Workflow keeps the
		// Spark paths after this returns.
		ArrayList<NodeDataset> arrayList = fireWorkflow.datasetNodes();
		for (int i = 0; i < arrayList.size(); i++) {
			NodeDataset nodeDataset = arrayList.get(i);
			
			// hive and databricks paths are used as they are
			String temp = nodeDataset.path.toLowerCase().trim();
			if(temp.startsWith("hive:") || temp.startsWith("databricks:")) {
				continue;
			}
			String newPath = SparkPathUtil.getSparkPath(configurationService, nodeDataset.path, userName);
 			nodeDataset.path = newPath;
		}
		
		ArrayList<String> resultJson = null;
		// Off-cluster runs need no Hadoop identity and call the shared routine directly.
		if (!configurationService.app_runOnCluster) {
			resultJson = runWorkflowLocallySynchronousCommon(fireWorkflow, userName,
					configurationService, isStreaming, nodeId, hadoopConfDir);
			return resultJson;
		} else
			if(configurationService.app_runOnCluster && configurationService.kerberos_enabled){
			resultJson = runWorkflowLocallySynchronousKerberos(fireWorkflow, userName,
					configurationService, isStreaming, nodeId, hadoopConfDir);
			return resultJson;
		} 
		{
			resultJson = runWorkflowLocallySynchronousNonKerberos(fireWorkflow, userName,
					configurationService, isStreaming, nodeId);
			return resultJson;
		}
	}

	/**
	 * Runs the shared routine as a Hadoop remote user created from userName alone, with no
	 * credentials, and computes the Hadoop config dir itself.
	 */
	private static ArrayList<String> runWorkflowLocallySynchronousNonKerberos( final Workflow fireWorkflow, final String userName,
			final ConfigurationService configurationService, 
			final boolean isStreaming, final int nodeId) throws Exception {
		final String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);

		ArrayList<String> resultJson = new ArrayList<String>();
		UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
		try {
			resultJson = ugi.doAs(new PrivilegedExceptionAction<ArrayList<String>>() {
				public ArrayList<String> run() throws Exception {
					ArrayList<String> result = runWorkflowLocallySynchronousCommon(fireWorkflow, userName,
							configurationService, isStreaming, nodeId, hadoopConfDir);
					return result;
					}
			});

		} catch (Exception ex) {
			// If handleNestedException returns instead of throwing, the empty list created above
			// is returned.
			NestedExceptionUtil.handleNestedException(ex);
		}
		return resultJson;
	}
	
	/**
	 * Replaces the context parameters with space-separated key=value pairs from app_vars. For "a=1
	 * b=2 c k= d=e=f" it keeps only a=1 and b=2. Empty tokens are skipped, "c" and "k=" split into
	 * one part, and "d=e=f" into three. A later duplicate key overwrites an earlier one. A null or
	 * blank app_vars leaves the parameters empty, because clear runs first.
	 */
	public static void updateJobContextParameters(JobContext jobContext, String app_vars) {
		jobContext.parameters.clear();
		if(app_vars == null)
			return;
		app_vars = app_vars.trim();
		if(app_vars.length() == 0)
			return;
		// space separated key=value pairs
		String vararr[] = app_vars.split(" ");
		if(vararr.length == 0)
			return;
		for (int i = 0; i < vararr.length; i++) {
			String temp = vararr[i];
			temp = temp.trim();
			if(temp.length() == 0)
				continue;
			// String.split drops trailing empty strings, so "k=" yields one element and is
			// ignored.
			String keyvalue[] = temp.split("=");
			if(keyvalue.length == 2)
				jobContext.parameters.put(keyvalue[0], keyvalue[1]);
		}
	}

	/**
	 * Builds a RUNNING_LOCALLY_SYNCHRONOUS context from the configuration and copies the Kerberos
	 * flag, the Hive JDBC settings and the Hive principal onto it. It sets executeTillNodeId to
	 * nodeId and the row count to 20, runs the workflow, then reads resultsJson from the workflow
	 * context.
	 */
	private static ArrayList<String> runWorkflowLocallySynchronousCommon(
			Workflow fireWorkflow, String userName,
			ConfigurationService configurationService, boolean isStreaming,
			int nodeId, String hadoopConfDir)
					throws Exception {
		JobContext jobContext = ContextSingleton.createJobContext(configurationService.app_runOnCluster, hadoopConfDir,JobContext.RUNNING_LOCALLY_SYNCHRONOUS,
				configurationService.spark_sql_context,
				configurationService.app_vars
				);
		jobContext.kerberos_enabled = configurationService.kerberos_enabled;
		jobContext.JDBC_DB_URL = configurationService.hive_JDBC_DB_URL;
		jobContext.JDBC_DRIVER = configurationService.hive_JDBC_DRIVER;
		jobContext.userName = userName;
		jobContext.kerberos_hiveServer2Principal = configurationService.kerberos_hiveServer2Principal; 
		jobContext.executeTillNodeId = nodeId;
 		jobContext.numRowsForLocallySynchronous = 20;
		
		WorkflowExecuteUtil.executeWorkflowLocally(jobContext, fireWorkflow, isStreaming);
		// The cast throws ClassCastException if the context holds any other workflow context type.
		return ((SynchronousWorkflowContext)jobContext.workflowctx()).resultsJson;
	}

	/**
	 * Logs in from the configured keytab (hdfs=false, so no proxy there), then wraps that login in
	 * a proxy user for userName. The shared routine thus runs as userName, impersonated by the
	 * keytab principal.
	 */
	private static ArrayList<String> runWorkflowLocallySynchronousKerberos( final Workflow fireWorkflow, String userName,
			final ConfigurationService configurationService, 
			final boolean isStreaming, final int nodeId,final String hadoopConfDir) throws Exception {
		ArrayList<String> resultJson = new ArrayList<String>();
		UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(
				configurationService, false, userName);
		ugi = UserGroupInformation.createProxyUser(userName, ugi);

		try {
			resultJson = ugi.doAs(new PrivilegedExceptionAction<ArrayList<String>>() {
				public ArrayList<String> run() throws Exception {
					ArrayList<String> result = runWorkflowLocallySynchronousCommon(fireWorkflow, userName,
							configurationService, isStreaming, nodeId, hadoopConfDir);
					return result;
					}
			});

		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
		return resultJson;

		
	}
	

	/**
	 * Same path rewriting and three-way routing as executeWorkflowLocallySynchronous, but returns
	 * the output schema left on the workflow context after the run.
	 */
	public static synchronized FireSchema outputSchemaForNode(String userName,
			ConfigurationService configurationService, Workflow fireWorkflow, boolean isStreaming, int nodeId) throws Exception {
		String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);

		ArrayList<NodeDataset> arrayList = fireWorkflow.datasetNodes();
		for (int i = 0; i < arrayList.size(); i++) {
			NodeDataset nodeDataset = arrayList.get(i);
			
			// hive and databricks paths are used as they are
			String temp = nodeDataset.path.toLowerCase().trim();
			if(temp.startsWith("hive:") || temp.startsWith("databricks:") ) {
				continue;
			}

			String newPath = SparkPathUtil.getSparkPath(configurationService, nodeDataset.path, userName);
 			nodeDataset.path = newPath;
		}
		
		FireSchema schema = null;
		if (!configurationService.app_runOnCluster) {
			schema = outputSchemaForNodeCommon(fireWorkflow, userName,
					configurationService, isStreaming, nodeId, hadoopConfDir);
			return schema;
		} else
			if(configurationService.app_runOnCluster && configurationService.kerberos_enabled){
			schema = outputSchemaForNodeKerberos(fireWorkflow, userName,
					configurationService, isStreaming, nodeId, hadoopConfDir);
			return schema;
		} 
		{
			schema = outputSchemaForNodeNonKerberos(fireWorkflow, userName,
					configurationService, isStreaming, nodeId);
			return schema;
		}
	}

	/**
	 * Remote-user route for the schema; if handleNestedException returns instead of throwing, the
	 * empty FireSchema created here is returned.
	 */
	private static FireSchema outputSchemaForNodeNonKerberos( final Workflow fireWorkflow, final String userName,
			final ConfigurationService configurationService, 
			final boolean isStreaming, final int nodeId)
	throws Exception {
		String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);
		FireSchema schema = new FireSchema();
		UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
		try {
			schema = ugi.doAs(new PrivilegedExceptionAction<FireSchema>() {
				public FireSchema run() throws Exception {
					FireSchema result = outputSchemaForNodeCommon(fireWorkflow, userName, configurationService, isStreaming, nodeId, hadoopConfDir);
					return result;
				}
			});

		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}

		return schema;
	}

	/**
	 * Sets the context up exactly as runWorkflowLocallySynchronousCommon does; only the value read
	 * back after the run differs.
	 */
	private static FireSchema outputSchemaForNodeCommon(Workflow fireWorkflow, String userName,
			ConfigurationService configurationService, boolean isStreaming, int nodeId, String hadoopConfDir) throws Exception {

		JobContext jobContext = ContextSingleton.createJobContext(configurationService.app_runOnCluster, hadoopConfDir,JobContext.RUNNING_LOCALLY_SYNCHRONOUS,
				configurationService.spark_sql_context,
				configurationService.app_vars);
		jobContext.kerberos_enabled = configurationService.kerberos_enabled;
		jobContext.JDBC_DB_URL = configurationService.hive_JDBC_DB_URL;
		jobContext.JDBC_DRIVER = configurationService.hive_JDBC_DRIVER;
		jobContext.userName = userName;
		jobContext.kerberos_hiveServer2Principal = configurationService.kerberos_hiveServer2Principal; 
		jobContext.executeTillNodeId = nodeId;
 		jobContext.numRowsForLocallySynchronous = 20;
		
		WorkflowExecuteUtil.executeWorkflowLocally(jobContext, fireWorkflow, isStreaming);
		// Read from the workflow context after execution, so it reflects the run cut off at
		// nodeId.
		FireSchema fireSchema = jobContext.workflowctx().outputSchema;
		return fireSchema;
	}

	/**
	 * Kerberos route for the schema: keytab login, proxy user for userName, then the shared
	 * routine inside doAs.
	 */
	private static FireSchema outputSchemaForNodeKerberos( final Workflow fireWorkflow, String userName,
			final ConfigurationService configurationService, 
			final boolean isStreaming, final int nodeId,final String hadoopConfDir) 
	throws Exception {
		FireSchema schema = new FireSchema();
		UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(
				configurationService, false, userName);
		ugi = UserGroupInformation.createProxyUser(userName, ugi);

		try {
			schema = ugi.doAs(new PrivilegedExceptionAction<FireSchema>() {
				public FireSchema run() throws Exception {
					FireSchema result = outputSchemaForNodeCommon(fireWorkflow, userName, configurationService, isStreaming, nodeId, hadoopConfDir);
					return result;
				}
			});

		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}

		return schema;
	}
	
}
