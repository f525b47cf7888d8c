/*
 * Serves requests for the embedded com.sun.net.httpserver server through the four IService verbs,
 * and each verb ends in respond2Client, which writes one text result and closes the response body.
 * GET echoes the request headers into the body and then appends the request URI. POST logs the TLS
 * session, reads the first body line as a form-encoded query, parses it with extractParameters and
 * answers with a fixed success text. processParameters maps the parameter f to HDFS, Hive, schema,
 * sample-data, cluster-config and workflow helpers, each reading its own keys from the same map
 * and returning text, mostly JSON.
 */
package fire.httpserver.service;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import fire.httpserver.CSVSchemaUtil;
import fire.httpserver.ConfigurationService;
import fire.httpserver.FireSchemaUtil;
import fire.httpserver.FireServerUtilHdfs;
import fire.httpserver.FireServerUtilHive;
import fire.httpserver.GetDatasetType;
import fire.httpserver.HadoopConfUtil;
import fire.httpserver.HiveSchemaUtil;
import fire.httpserver.HttpSerialization;
import fire.httpserver.InferClusterConfig;
import fire.httpserver.SparkContextGateway;
import fire.httpserver.SparkPathUtil;
import fire.nodes.dataset.NodeDatasetCSV;
import fire.nodes.hive.NodeHIVE;
import fire.schema.SampleData;
import fire.workflowengine.DatasetType;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;
import fire.workflowui.WorkflowSerializer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLSession;

/**
 * Holds no fields, so every request is handled only from its own HttpExchange and parameter map.
 */
public class HDFSService implements IService {

    /**
     * The headers are already sent inside handleGet, so respond2Client only appends the URI (or
     * error text) after the echoed headers and closes the stream.
     */
    public void doGet(HttpExchange exchange) {
        String result = handleGet(exchange);
        respond2Client(exchange, result);
    }

    public void doPost(HttpExchange exchange) {
        logInfo("\n ------------------- Start HTTPS Processing ---------------------------------------------\n");
        // handlePost never throws, because failures become "Error : ..." text, so the closing log
        // line and respond2Client always run.
        String result = handlePost(exchange);
        respond2Client(exchange, result);
        logInfo("\n ------------------- Done HTTPS Processing ---------------------------------------------\n");

    }

    /**
     * No status has been sent yet, so respond2Client sends 200 before writing the literal verb
     * name as the body.
     */
    public void doPut(HttpExchange e) {
        respond2Client(e, "doPut");
    }

    public void doDelete(HttpExchange e) {
        respond2Client(e, "doDelete");
    }

    /**
     * Returns the URI instead of writing it, so that respond2Client is the single place that
     * writes the last text and closes the body.
     */
    private String handleGet(HttpExchange exchange) {
        String uri = exchange.getRequestURI().toString();

        try {
            Headers responseHeaders = exchange.getResponseHeaders();
            responseHeaders.set("Content-Type", "text/plain");
            // A length of 0 means the body is sent chunked with no fixed size, so any number of
            // header lines can follow and the stream must be closed to end the reply.
            exchange.sendResponseHeaders(200, 0);

            OutputStream responseBody = exchange.getResponseBody();

            Headers requestHeaders = exchange.getRequestHeaders();
            Set<String> keySet = requestHeaders.keySet();
            Iterator<String> iter = keySet.iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                List values = requestHeaders.get(key);
                // Each header becomes one line such as "Accept = [text/plain]", because the values
                // are a list.
                String s = key + " = " + values.toString() + "\n";

                responseBody.write(s.getBytes());

            }

            // respond2Client writes the URI and closes the body.
        } catch (Exception e) {
            // If the exception comes after sendResponseHeaders, the status is already 200, so the
            // client sees 200 with this error text appended.
            uri = "Error : " + e.getMessage();
            e.printStackTrace();
        }
        return uri;

    }

    private String handlePost(HttpExchange exchange) {
        String result = "";
        try {
            logInfo("---------------------------------------------");
            logInfo("Handling SSL based HTTPS POST request\n");

            // The cast in printSSLDetails throws on a non-HTTPS exchange before any status is
            // sent, so the catch turns it into error text and respond2Client then sends 200 with
            // that text.
            printSSLDetails(exchange);

            Headers responseHeaders = exchange.getResponseHeaders();
            responseHeaders.set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, 0);

            InputStreamReader isr = new InputStreamReader(exchange.getRequestBody(), "utf-8");
            BufferedReader br = new BufferedReader(isr);
            // Only the first line of the body is read, so the whole query must be on one line, and
            // an empty body gives null, which testQuery turns into "".
            String query = br.readLine();
            result = testQuery(query);

        } catch (Exception ex) {
            result = "Error : " + ex.getMessage();
            ex.printStackTrace();
        }

        return result;
    }

    private void printSSLDetails(HttpExchange exchange) {
        // Needs an HttpsExchange, and this only prints session data to standard output without
        // changing the session.
        SSLSession session = ((HttpsExchange) exchange).getSSLSession();
        System.out.println("=============================================================");
        System.out.println("Peer host is " + session.getPeerHost());
        System.out.println("Cipher is " + session.getCipherSuite());
        System.out.println("Protocol is " + session.getProtocol());
        // Prints the session id bytes as a signed decimal number.
        System.out.println("ID is " + new BigInteger(session.getId()));
        System.out.println("Session created in " + session.getCreationTime());
        System.out.println("Session accessed in " + session.getLastAccessedTime());
        System.out.println("=============================================================");
    }

    private void respond2Client(HttpExchange exchange, String response) {
        try {

            // PUT and DELETE come here before any status line is sent, so one is sent first.
            if (exchange.getResponseCode() == -1) exchange.sendResponseHeaders(200, 0);
            // For GET and POST the headers were already sent with length 0, so this write joins
            // the chunked body and close() ends the reply.
            OutputStream responseBody = exchange.getResponseBody();
            responseBody.write(response.getBytes());
            responseBody.close();

        } catch (Exception e) {
            // Wraps the failure so that it leaves the handler instead of being lost silently.
            throw new RuntimeException(e);

        }
    }

    /**
     * Splits on '&' and then '='. For example "f=x&a=1%2F2&b=&c" gives {f=x, a=1/2}: "b=" and "c"
     * have no value and are skipped. With "k=v=w" only "v" is kept, and a repeated key keeps its
     * last value.
     */
    private HashMap<String, String> extractParameters(String query) throws Exception {
        logInfo("Extracting parameters from query");
        String[] pairs = query.split("[&]");
        HashMap<String, String> parameters = new HashMap();
        for (String pair : pairs) {
            String[] param = pair.split("[=]");
            String key = null;
            String value = null;
            if (param.length > 0) {
                // The form is percent-encoded UTF-8, whatever the JVM's default charset.
                key = java.net.URLDecoder.decode(param[0], "UTF-8");
            }
            if (param.length > 1) {
                value = java.net.URLDecoder.decode(param[1], "UTF-8");
            }

            // Keys without a value are dropped rather than stored as null, so a later get()
            // returns null for both missing and empty entries.
            if (key != null && value != null) {
                logInfo("Extracted parameter : key : " + key + "  : value : " + value);
                parameters.put(key, value);
            }
        }
        return parameters;

    }

    /**
     * Turns a raw query into a map and dispatches it, returning "" for a null query.
     */
    private String processQuery(String query) throws Exception {
        if (query == null) {
            return "";
        }
        logInfo("Processing query : " + query);
        HashMap<String, String> parameters = extractParameters(query);
        String result = processParameters(parameters);
        return result;
    }

    /**
     * f must be present, because a missing f fails at f.equals with a NullPointerException. The
     * configurationService JSON is deserialized before dispatch, so it is parsed even when f is
     * unknown.
     */
    private String processParameters(HashMap<String, String> parameters) throws Exception {
        String f = parameters.get("f");

        String userName = parameters.get("userName");
        String configurationServiceJson = parameters.get("configurationService");
        ConfigurationService configurationService = HttpSerialization
                .fromjson_configurationservice(configurationServiceJson);
        logInfo("\nProcessing Parameter : f : " + f + "\n");
        // Each branch passes the same user, configuration and full parameter map, so every helper
        // reads its own extra keys.
        if (f.equals("hdfs_listEntries")) {
            return FireServerUtilHdfs.hdfs_listEntries(userName, configurationService, parameters);
        } else if (f.equals("hdfs_openFile")) {
            return FireServerUtilHdfs.hdfs_openFile(userName, configurationService, parameters);
        } else if (f.equals("hdfs_uploadFile")) {
            return FireServerUtilHdfs.hdfs_uploadFile(userName, configurationService, parameters);
        } else if (f.equals("hdfs_createDir")) {
            return FireServerUtilHdfs.hdfs_createDir(userName, configurationService, parameters);

        } else if (f.equals("hdfs_deleteFile")) {
            return FireServerUtilHdfs.hdfs_deleteFile(userName, configurationService, parameters);

        } else if (f.equals("hdfs_writeToNewFileInDir")) {
            return FireServerUtilHdfs.hdfs_writeToNewFileInDir(userName, configurationService, parameters);

        } else if (f.equals("hive_listAllDatabases")) {
            return FireServerUtilHive.hive_listAllDatabases(userName, configurationService, parameters);

        } else if (f.equals("hive_listAllTables")) {
            return FireServerUtilHive.hive_listAllTables(userName, configurationService, parameters);

        } else if (f.equals("hive_getTableFields")) {
            return FireServerUtilHive.hive_getTableFields(userName, configurationService, parameters);

        } else if (f.equals("hive_getTableSchema")) {
            return FireServerUtilHive.hive_getTableSchema(userName, configurationService, parameters);

        } else if (f.equals("hive_getTableRows")) {
            return FireServerUtilHive.hive_getTableRows(userName, configurationService, parameters);

        } else if (f.equals("hive_executeDDL")) {
            return FireServerUtilHive.hive_executeDDL(userName, configurationService, parameters);

        }

        else if (f.equals("getInputSchemaOfNode")) {
            return getInputSchemaOfNode(userName, configurationService, parameters);

        } else if (f.equals("getOutputSchemaOfNode")) {
            return getOutputSchemaOfNode(userName, configurationService, parameters);

        } else if (f.equals("executeWorkflowLocallySynchronous")) {
            return executeWorkflowLocallySynchronous(userName, configurationService, parameters);

        } else if (f.equals("executeWorkflowLocally")) {
            return executeWorkflowLocally(userName, configurationService, parameters);

        } else if (f.equals("getSampleDataForPath")) {
            return getSampleDataForPath(userName, configurationService, parameters);

        } else if (f.equals("schemaForPathJSON")) {
            return schemaForPathJSON(userName, configurationService, parameters);

        } else if (f.equals("getDatasetTypeOfPath")) {
            return getDatasetTypeOfPath(userName, configurationService, parameters);

        } else if (f.equals("inferClusterConfig")) {
            return inferClusterConfig(userName, configurationService, parameters);
        } else {
            System.out.println("f not found : " + f);
            return f + " not found";

        }

    }

    /**
     * Rebuilds the workflow from the UI JSON and asks it for the schemas feeding nodeId; a missing
     * or non-numeric nodeId throws NumberFormatException from Integer.parseInt.
     */
    private String getInputSchemaOfNode(String userName, ConfigurationService configurationService,
                                        HashMap<String, String> parameters) throws Exception {
        String workflowJson = parameters.get("workflowJson");

        String nodeId = parameters.get("nodeId");
        logInfo("getInputSchemaOfNode METHOD PROCESSING... : workflowJson : " + workflowJson + " : nodeId = " + nodeId);

        Workflow workflow = WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(workflowJson);

        ArrayList<FireSchema> arr = workflow.getInputSchema(workflow, Integer.parseInt(nodeId));
        // A null result becomes a one-element list holding an empty FireSchema, so the client
        // always gets a JSON array with at least one entry.
        if (arr == null) {
            arr = new ArrayList<>();
            arr.add(new FireSchema());
        }

        String result = HttpSerialization.tojson_arraylist_fireschema(arr);
        return result;
    }

    /**
     * CSV and Hive source nodes are answered from the data source itself, and any other node type
     * gets its schema from SparkContextGateway.
     */
    private String getOutputSchemaOfNode(String userName, ConfigurationService configurationService,
                                         HashMap<String, String> parameters) throws Exception {
        String workflowJson = parameters.get("workflowJson");

        String nodeId = parameters.get("nodeId");
        logInfo("getOutputSchemaOfNode METHOD PROCESSING... : workflowJson : " + workflowJson + " : nodeId = " + nodeId);

        Workflow workflow = WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(workflowJson);

        boolean isStreaming = false;
        ArrayList<String> result = new ArrayList<>();
        String urlStr = workflow.tojson();

        boolean isDatabricks = workflow.isDatabricksWorkflow();
        // A Databricks workflow gets an empty FireSchema as JSON instead of an error.
        if (isDatabricks) {
            result.add("Cannot run the Databricks Workflows Synchronously");
            FireSchema fireSchema = new FireSchema();
            return HttpSerialization.tojson(fireSchema);

        }

        // streaming is not detected here; the workflow is always treated as a batch workflow
        isStreaming = false;

        if (isStreaming) {
            result.add("Cannot run the Streaming Workflows Synchronously");
            FireSchema fireSchema = new FireSchema();
            return HttpSerialization.tojson(fireSchema);
        }

        // nodeId is parsed again here, so a bad value fails only after the Databricks check.
        Node node = workflow.getNode(Integer.parseInt(nodeId));

        if ((node instanceof NodeDatasetCSV)) {
            NodeDatasetCSV csv = (NodeDatasetCSV) node;

            // The node's path is resolved for this user before the CSV schema is inferred with the
            // node's separator and header flag.
            String sparkPath = SparkPathUtil.getSparkPath(configurationService, csv.path, userName);
            FireSchema fireSchema = CSVSchemaUtil.getCSVSchemaUsingDatabricksAndSparkflows(configurationService, sparkPath, csv.separator, "", csv.header, null, userName);
            return HttpSerialization.tojson(fireSchema);
        } else if (node instanceof NodeHIVE) {
            NodeHIVE hive = (NodeHIVE) node;
            // A blank or null database becomes "default", and this is written into the node
            // itself, so the path is built like "hive:default:sales".
            if (hive.db == null || hive.db.trim().length() == 0) {
                hive.db = "default";
            }

            String hivePath = "hive" + ":" + hive.db + ":" + hive.table;
            FireSchema fireSchema = HiveSchemaUtil.getHiveSchema(configurationService, hivePath, null, userName);
            return HttpSerialization.tojson(fireSchema);
        }

            // Streaming is passed as false here as well, since isStreaming is never set to true
            // above.
            FireSchema outputSchemaForNode = SparkContextGateway.outputSchemaForNode(userName, configurationService, workflow, isStreaming, Integer.parseInt(nodeId));
            String resultJson = HttpSerialization.tojson(outputSchemaForNode);

            return resultJson;

    }

    private String executeWorkflowLocallySynchronous(String userName, ConfigurationService configurationService,
                                                     HashMap<String, String> parameters) throws Exception {
        String workflowJson = parameters.get("workflowJson");

        String nodeId = parameters.get("nodeId");
        logInfo("executeWorkflowLocallySynchronous METHOD PROCESSING...");

        Workflow workflow = WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(workflowJson);
        // Runs with streaming false and returns the collected output lines as a JSON string array.
        ArrayList<String> output = SparkContextGateway.executeWorkflowLocallySynchronous(userName, configurationService, workflow, false, Integer.parseInt(nodeId));
        String result = HttpSerialization.tojson_arraylist_string(output);

        return result;

    }

    /**
     * Starts the workflow through SparkContextGateway and returns "" once that call returns, so
     * any result goes through the postback URL and job id rather than the HTTP reply.
     */
    private String executeWorkflowLocally(String userName, ConfigurationService configurationService,
                                          HashMap<String, String> parameters) throws Exception {
        String workflowJson = parameters.get("workflowJson");

        String nodeId = parameters.get("nodeId");
        String debugStr = parameters.get("debug");
        boolean debug = false;
        // Only the exact lowercase text "true" turns debug on; "TRUE" or "1" leave it false.
        if (debugStr != null && debugStr.equals("true")) {
            debug = true;
        }
        logInfo("executeWorkflowLocally METHOD PROCESSING...");

        Workflow workflow = WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(workflowJson);

        boolean isStreaming = false;

        String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);
        String sql_context = configurationService.spark_sql_context;
        String app_vars = configurationService.app_vars;
        String postbackurl = configurationService.app_postMessageURL;
        // A missing post-message URL is replaced with a fixed text so the gateway never receives
        // null.
        if(postbackurl == null)
        {
            postbackurl = "aaa";

        }

        String jobid = parameters.get("jobid");
        // Without a jobid parameter every run uses job id "1".
        if(jobid == null)
        {
            jobid = "1";

        }

        SparkContextGateway.executeWorkflowLocally(isStreaming, userName, workflow, hadoopConfDir, sql_context, app_vars, postbackurl, jobid, debug);
        String result = "";

        return result;

    }

    private String getSampleDataForPath(String userName, ConfigurationService configurationService,
                                        HashMap<String, String> parameters) throws Exception {
        String path = parameters.get("path");
        String delimiter = parameters.get("delimiter");
        String header = parameters.get("header");
        // Boolean.parseBoolean is true only for "true" in any case; a missing header parameter
        // gives false.
        boolean headerBoolean = Boolean.parseBoolean(header);

        logInfo("getSampleDataForPath METHOD PROCESSING...");

        SampleData sampleData = SparkContextGateway.getSampleDataForPath(configurationService, path, delimiter, headerBoolean, null, userName);
        String result = HttpSerialization.tojson(sampleData);

        return result;

    }

    /**
     * The client's current schema, parsed from the "schema" parameter, is passed along with path,
     * delimiter, header flag and line filter when the schema is recomputed.
     */
    private String schemaForPathJSON(String userName, ConfigurationService configurationService,
                                     HashMap<String, String> parameters) throws Exception {
        String path = parameters.get("path");
        String delimiter = parameters.get("delimiter");
        String header = parameters.get("header");
        boolean headerBoolean = Boolean.parseBoolean(header);
        String filterLinesContaining = parameters.get("filterLinesContaining");
        String schemaJson = parameters.get("schema");
        FireSchema currentSchema = HttpSerialization.fromjson_fireschema(schemaJson);
        logInfo("schemaForPathJSON METHOD PROCESSING...");

        FireSchema fireSchema = FireSchemaUtil.getSchemaForPath(configurationService, path, delimiter, filterLinesContaining, headerBoolean, currentSchema, userName);
        String result = HttpSerialization.tojson(fireSchema);

        return result;

    }

    private String getDatasetTypeOfPath(String userName, ConfigurationService configurationService,
                                        HashMap<String, String> parameters) throws Exception {
        String path = parameters.get("path");

        logInfo("getDatasetTypeOfPath METHOD PROCESSING...");

        // The dataset type is worked out from the path for this user and sent back as JSON.
        DatasetType datasetType = GetDatasetType.getDatasetTypeOfPath(configurationService, path, userName);
        String result = HttpSerialization.tojson(datasetType);

        return result;

    }

    private String inferClusterConfig(String userName, ConfigurationService configurationService,
                                      HashMap<String, String> parameters) throws Exception {
        logInfo("inferClusterConfig METHOD PROCESSING...");

        // The reply serializes the same configuration object after infer has run on it, so
        // anything infer sets on it is in the returned JSON.
        InferClusterConfig.infer(configurationService);
        String result = HttpSerialization.tojson(configurationService);

        return result;

    }

    /**
     * Parses the query only so that each parameter is logged, then returns the fixed success text
     * whatever the parameters are.
     */
    private String testQuery(String query) throws Exception {
        if (query == null) {
            return "";
        }
        logInfo("Processing query : " + query);
        HashMap<String, String> parameters = extractParameters(query);

        String result = "Test RUN Successfully";
        return result;

    }

    /**
     * All logging goes to standard output.
     */
    private static void logInfo(String str) {
        System.out.println(str);
    }

}
