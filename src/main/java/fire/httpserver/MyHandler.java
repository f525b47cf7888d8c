/*
 * Serves the HTTP endpoint. A GET request gets its own request headers and URI echoed back as
 * plain text. A POST request carries one URL-encoded form line whose "f" parameter picks an
 * operation. handle dispatches on the verb, and handlePost reads the body and has
 * extractParameters turn it into a key-value map. processParameters then deserializes the
 * configurationService parameter and routes the request to the HDFS, Hive, schema, sample-data or
 * workflow helpers. Each helper returns a String that handlePost writes as the response body, and
 * exceptions become "Error : " text rather than an error status.
 */
package fire.httpserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import fire.nodes.dataset.NodeDatasetCSV;
import fire.nodes.hive.NodeHIVE;
import fire.schema.SampleData;
import fire.util.error.ExceptionUtil;
import fire.workflowengine.DatasetType;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;
import fire.workflowui.WorkflowSerializer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Holds no per-request state; everything a request needs travels through method parameters.
 */
class MyHandler implements HttpHandler {

	private static final Logger logger = Logger.getLogger(MyHandler.class.getName());

	public MyHandler() {
	}

	public void handle(HttpExchange t) throws IOException {
		String requestMethod = t.getRequestMethod();
		// Verb matching ignores case, so "post" and "POST" both reach handlePost.
		if (requestMethod.equalsIgnoreCase("GET")) {
			logInfo("Received GET request");
			handleGet(t);
		} else if (requestMethod.equalsIgnoreCase("POST")) {
			logInfo("Received POST request");
			handlePost(t);
		} else {
			// any other verb gets 405 Method Not Allowed, without a body
			t.sendResponseHeaders(405, -1);
		}
	}

	private void handlePost(HttpExchange t) throws IOException {

		logInfo("---------------------------------------------");
		logInfo("Handling POST request\n");

		Headers responseHeaders = t.getResponseHeaders();
		responseHeaders.set("Content-Type", "text/plain");
		// Status 200 and length 0 are sent before the query runs; with this server, length 0 means
		// a chunked body of any length. Because the status is already committed, failures below
		// can only be reported in the body text.
		t.sendResponseHeaders(200, 0);

		InputStreamReader isr = new InputStreamReader(t.getRequestBody(), "utf-8");
		BufferedReader br = new BufferedReader(isr);
		// Only the first line of the body is read, so the whole query must arrive as one line. An
		// empty body yields null, which processQuery turns into an empty response.
		String query = br.readLine();

		String result = "";
		try {
			// Any exception from parsing, deserializing the configuration or running the chosen
			// operation is caught here and becomes "Error : <message>", with the stack trace
			// printed to standard error.
			result = processQuery(query);
		} catch (Exception ex) {
			String messageToDisplay = ExceptionUtil.getMessageToDisplay(ex);
			result = "Error : " + messageToDisplay;
			ex.printStackTrace();
		}

		OutputStream os = t.getResponseBody();
		// getBytes without a charset encodes with the platform default, while the request was read
		// as UTF-8.
		os.write(result.getBytes());
		os.close();

		logInfo("\n---------------------------------------------\n");
	}

	private static void logInfo(String str) {
		logger.info(str);
	}

	private void handleGet(HttpExchange t) throws IOException {
		String uri = t.getRequestURI().toString();

		Headers responseHeaders = t.getResponseHeaders();
		responseHeaders.set("Content-Type", "text/plain");
		// Same early 200 with a chunked body as in handlePost.
		t.sendResponseHeaders(200, 0);

		OutputStream os = t.getResponseBody();

		// echo the request headers and the URI back to the caller
		Headers requestHeaders = t.getRequestHeaders();
		Set<String> keySet = requestHeaders.keySet();
		Iterator<String> iter = keySet.iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			// A header name can carry several values, so the list form is printed, for example
			// "Accept = [text/plain]".
			List values = requestHeaders.get(key);
			String s = key + " = " + values.toString() + "\n";
			os.write(s.getBytes());
		}

		// The URI is written last, with no trailing newline, in the form the request used,
		// including any query string.
		os.write(uri.getBytes());
		os.close();
	}

	private String processQuery(String query) throws Exception {
		if (query == null)
			return "";

		HashMap<String, String> parameters = extractParameters(query);
		String result = processParameters(parameters);
		return result;
	}

	/**
	 * Splits on "&" into pairs and each pair on "=", URL-decoding both sides as UTF-8. For
	 * example, "f=hdfs_createDir&path=%2Ftmp%2Fx" gives f → hdfs_createDir and path → /tmp/x.
	 */
	private HashMap<String, String> extractParameters(String query) throws Exception {

		logInfo("Extracting parameters from query");

		String[] pairs = query.split("[&]");
		HashMap<String, String> parameters = new HashMap<String, String>();

		for (String pair : pairs) {
			String[] param = pair.split("[=]");

			String key = null;
			String value = null;
			if (param.length > 0) {
				// URLDecoder.decode throws IllegalArgumentException on a malformed escape such as
				// "%zz", which ends up as error text in handlePost.
				key = URLDecoder.decode(param[0], "UTF-8");
			}

			if (param.length > 1) {
				value = URLDecoder.decode(param[1], "UTF-8");
			}

			// A pair is kept only if it has a non-empty value. "a=" and "a" are dropped because
			// split discards trailing empty strings, and in "a=b=c" only "b" becomes the value. A
			// repeated key keeps its last value.
			if (key != null && value != null) {
				logInfo("Extracted parameter : key : " + key + "  : value : " + value);
				parameters.put(key, value);
			}
		}

		return parameters;
	}

	/**
	 * Routes on the exact, case-sensitive value of "f"; the first match wins and its result is
	 * returned unchanged. If "f" is missing, the first comparison throws a NullPointerException,
	 * which handlePost reports as error text.
	 */
	private String processParameters(HashMap<String, String> parameters) throws Exception {
		String f = parameters.get("f");
		String userName = parameters.get("userName");
		String configurationServiceJson = parameters.get("configurationService");
		// The configuration arrives as JSON and is deserialized once per request, before dispatch,
		// even for operations that do not use it.
		ConfigurationService configurationService = HttpSerialization
				.fromjson_configurationservice(configurationServiceJson);

		logInfo("\nProcessing Parameter : f : " + f + "\n");

		if (f.equals("hdfs_listEntries"))
			return FireServerUtilHdfs.hdfs_listEntries(userName, configurationService, parameters);

		if (f.equals("hdfs_openFile"))
			return FireServerUtilHdfs.hdfs_openFile(userName, configurationService, parameters);

		if (f.equals("hdfs_uploadFile"))
			return FireServerUtilHdfs.hdfs_uploadFile(userName, configurationService, parameters);

		if (f.equals("hdfs_downloadFile"))
			return FireServerUtilHdfs.hdfsDownloadFile(userName, configurationService, parameters);

		if (f.equals("hdfs_createDir"))
			return FireServerUtilHdfs.hdfs_createDir(userName, configurationService, parameters);

		if (f.equals("hdfs_deleteFile"))
			return FireServerUtilHdfs.hdfs_deleteFile(userName, configurationService, parameters);

		if (f.equals("hdfs_writeToNewFileInDir"))
			return FireServerUtilHdfs.hdfs_writeToNewFileInDir(userName, configurationService, parameters);

		if (f.equals("hive_listAllDatabases"))
			return FireServerUtilHive.hive_listAllDatabases(userName, configurationService, parameters);

		if (f.equals("hive_listAllTables"))
			return FireServerUtilHive.hive_listAllTables(userName, configurationService, parameters);

		if (f.equals("hive_getTableFields"))
			return FireServerUtilHive.hive_getTableFields(userName, configurationService, parameters);

		if (f.equals("hive_getTableSchema"))
			return FireServerUtilHive.hive_getTableSchema(userName, configurationService, parameters);

		if (f.equals("hive_getTableRows"))
			return FireServerUtilHive.hive_getTableRows(userName, configurationService, parameters);

		if (f.equals("hive_executeDDL"))
			return FireServerUtilHive.hive_executeDDL(userName, configurationService, parameters);

		if (f.equals("getInputSchemaOfNode"))
			return getInputSchemaOfNode(userName, configurationService, parameters);

		if (f.equals("getOutputSchemaOfNode"))
			return getOutputSchemaOfNode(userName, configurationService, parameters);

		if (f.equals("executeWorkflowLocallySynchronous"))
			return executeWorkflowLocallySynchronous(userName, configurationService, parameters);

		if (f.equals("executeWorkflowLocally"))
			return executeWorkflowLocally(userName, configurationService, parameters);

		if (f.equals("getSampleDataForPath"))
			return getSampleDataForPath(userName, configurationService, parameters);

		if (f.equals("schemaForPathJSON"))
			return schemaForPathJSON(userName, configurationService, parameters);

		if (f.equals("getDatasetTypeOfPath"))
			return getDatasetTypeOfPath(userName, configurationService, parameters);

		if (f.equals("inferClusterConfig"))
			return inferClusterConfig(userName, configurationService, parameters);

		System.out.println("f not found : " + f);
		// An unknown name is answered in the body, for example "foo not found", still with status
		// 200.
		return f + " not found";
	}

	/**
	 * Rebuilds the workflow from the UI JSON and asks it for the schemas feeding nodeId. nodeId
	 * must parse as an int; otherwise the NumberFormatException becomes the error text.
	 */
	private String getInputSchemaOfNode(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {
		String workflowJson = parameters.get("workflowJson");
		String nodeId = parameters.get("nodeId");

		logInfo("getInputSchemaOfNode METHOD PROCESSING... : workflowJson : " + workflowJson + " : nodeId = " + nodeId);

		Workflow workflow = WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(workflowJson);
		ArrayList<FireSchema> arr = workflow.getInputSchema(workflow, Integer.parseInt(nodeId));
		// When no input schema is found, a list holding one empty FireSchema is serialized, so the
		// caller gets a one-element JSON array instead of null.
		if (arr == null) {
			arr = new ArrayList<FireSchema>();
			arr.add(new FireSchema());
		}

		String result = HttpSerialization.tojson_arraylist_fireschema(arr);
		return result;
	}

	/**
	 * Resolves the output schema by node kind. CSV dataset nodes read their file's schema, Hive
	 * nodes read their table's schema, and any other node is evaluated through SparkContextGateway
	 * over the whole workflow.
	 */
	private String getOutputSchemaOfNode(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {
		String workflowJson = parameters.get("workflowJson");
		String nodeId = parameters.get("nodeId");

		logInfo("getOutputSchemaOfNode METHOD PROCESSING... : workflowJson : " + workflowJson + " : nodeId = "
				+ nodeId);

		Workflow workflow = WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(workflowJson);
		boolean isStreaming = false;

		ArrayList<String> result = new ArrayList<String>();

		workflow.tojson();
		boolean isDatabricks = workflow.isDatabricksWorkflow();
		// Databricks workflows get an empty FireSchema as JSON instead of a computed one.
		if (isDatabricks) {
			result.add("Cannot run the Databricks Workflows Synchronously");
			FireSchema fireSchema = new FireSchema();
			return HttpSerialization.tojson(fireSchema);
		}

		isStreaming = false;
		if (isStreaming) {
			result.add("Cannot run the Streaming Workflows Synchronously");
			FireSchema fireSchema = new FireSchema();
			return HttpSerialization.tojson(fireSchema);
		}

		Node node = workflow.getNode(Integer.parseInt(nodeId));
		if (node instanceof NodeDatasetCSV) {
			NodeDatasetCSV csv = (NodeDatasetCSV) node;
			// The node's path is first translated for Spark on behalf of the requesting user. The
			// schema is then inferred with the node's separator and header flag.
			String sparkPath = SparkPathUtil.getSparkPath(configurationService, csv.path, userName);

			FireSchema fireSchema = CSVSchemaUtil.getCSVSchemaUsingDatabricksAndSparkflows(configurationService,
					sparkPath, csv.separator, "", csv.header, null, userName);
			return HttpSerialization.tojson(fireSchema);
		} else if (node instanceof NodeHIVE) {
			NodeHIVE hive = (NodeHIVE) node;
			// A null or blank database name falls back to "default", so db " " with table "sales"
			// gives "hive:default:sales". The fallback is written into the node object itself.
			if (hive.db == null || hive.db.trim().length() == 0) {
				hive.db = "default";
			}

			String hivePath = "hive:" + hive.db + ":" + hive.table;
			FireSchema fireSchema = HiveSchemaUtil.getHiveSchema(configurationService, hivePath, null, userName);
			return HttpSerialization.tojson(fireSchema);
		} else {
			FireSchema outputSchemaForNode = SparkContextGateway.outputSchemaForNode(userName,
					configurationService, workflow, isStreaming, Integer.parseInt(nodeId));
			String resultJson = HttpSerialization.tojson(outputSchemaForNode);
			return resultJson;
		}
	}

	/**
	 * Runs the workflow for nodeId and returns the output lines from SparkContextGateway as a JSON
	 * array of strings, with streaming passed as false.
	 */
	private String executeWorkflowLocallySynchronous(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {
		String workflowJson = parameters.get("workflowJson");
		String nodeId = parameters.get("nodeId");

		logInfo("executeWorkflowLocallySynchronous METHOD PROCESSING...");

		Workflow workflow = WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(workflowJson);
		ArrayList<String> output = SparkContextGateway.executeWorkflowLocallySynchronous(userName, configurationService, workflow, false,
				Integer.parseInt(nodeId));
		String result = HttpSerialization.tojson_arraylist_string(output);
		return result;
	}

	/**
	 * The response body is the empty string whatever the run produces.
	 */
	private String executeWorkflowLocally(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {
		String workflowJson = parameters.get("workflowJson");
		String nodeId = parameters.get("nodeId");
		String debugStr = parameters.get("debug");

		boolean debug = false;
		// Only the exact lowercase "true" turns debug on; "True" or "1" leave it off.
		if (debugStr != null && debugStr.equals("true"))
			debug = true;

		logInfo("executeWorkflowLocally METHOD PROCESSING...");

		Workflow workflow = WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(workflowJson);
		boolean isStreaming = false;
		String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);
		String sql_context = configurationService.spark_sql_context;
		String app_vars = configurationService.app_vars;
		String postbackurl = configurationService.app_postMessageURL;
		if (postbackurl == null) {
			// A fixed non-null value is passed when the configuration has no post-message URL.
			postbackurl = "aaa";
		}

		String jobid = parameters.get("jobid");
		if (jobid == null) {
			// Without a jobid parameter, the run is given job id "1".
			jobid = "1";
		}
		SparkContextGateway.executeWorkflowLocally(isStreaming, userName, workflow, hadoopConfDir, sql_context, app_vars, postbackurl, jobid, debug);
		return "";
	}

	private String getSampleDataForPath(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {
		String path = parameters.get("path");
		String delimiter = parameters.get("delimiter");
		String header = parameters.get("header");
		// Boolean.parseBoolean ignores case and treats null or anything other than "true" as
		// false, so a missing header parameter means no header row.
		boolean headerBoolean = Boolean.parseBoolean(header);

		logInfo("getSampleDataForPath METHOD PROCESSING...");
		SampleData sampleData = SparkContextGateway.getSampleDataForPath(configurationService, path, delimiter, headerBoolean, null, userName);
		String result = HttpSerialization.tojson(sampleData);
		return result;
	}

	private String schemaForPathJSON(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {
		String path = parameters.get("path");
		String delimiter = parameters.get("delimiter");
		String header = parameters.get("header");
		boolean headerBoolean = Boolean.parseBoolean(header);
		String filterLinesContaining = parameters.get("filterLinesContaining");

		String schemaJson = parameters.get("schema");
		// The caller's current schema arrives as JSON in "schema". It is passed to schema
		// inference along with the optional filterLinesContaining text.
		FireSchema currentSchema = HttpSerialization.fromjson_fireschema(schemaJson);

		logInfo("schemaForPathJSON METHOD PROCESSING...");
		FireSchema fireSchema = FireSchemaUtil.getSchemaForPath(configurationService, path, delimiter, filterLinesContaining,
				headerBoolean, currentSchema, userName);
		String result = HttpSerialization.tojson(fireSchema);
		return result;
	}

	private String getDatasetTypeOfPath(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {
		String path = parameters.get("path");

		logInfo("getDatasetTypeOfPath METHOD PROCESSING...");
		DatasetType datasetType = GetDatasetType.getDatasetTypeOfPath(configurationService, path, userName);
		String result = HttpSerialization.tojson(datasetType);
		return result;
	}

	private String inferClusterConfig(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {
		logInfo("inferClusterConfig METHOD PROCESSING...");
		InferClusterConfig.infer(configurationService);
		// Returns the configuration serialized back to JSON after InferClusterConfig.infer has
		// been given it.
		String result = HttpSerialization.tojson(configurationService);
		return result;
	}

}
