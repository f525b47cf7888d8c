/*
 * Client for a workflow HTTP server: each public helper fills a list of form fields, with "f"
 * naming the server-side function and the other fields carrying its arguments. It then hands the
 * list to sendRequest, which POSTs it URL-encoded to the one base URL set at construction and
 * returns the response body as a single string. Object arguments such as ConfigurationService or
 * an empty FireSchema are first turned into JSON with HttpSerialization.tojson. Every request
 * builds its own DefaultHttpClient and shuts it down after reading, so calls share nothing but the
 * URL field.
 */
package fire.httpserver;

import fire.execute.ReadFile;
import fire.workflowengine.FireSchema;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SendRequest {

	/**
	 * Sent as the User-Agent header on both the GET and the POST path.
	 */
	private final String USER_AGENT = "Mozilla/5.0";  
  
	/**
	 * Every request goes to exactly this URL; the server function is picked by the "f" form field,
	 * not by the path. The constructor overwrites this default.
	 */
	private String URL  = "http://localhost:8081";
	
	
	public SendRequest(String URL)  {
		this.URL = URL;
	}
	
	/**
	 * Manual driver against a server on localhost:8081 as user "admin": it lists /tmp/mmm, then
	 * opens the same path, both with a default ConfigurationService, and prints only the second
	 * response. readWorkflowJson runs first, so workflows-ui/titanic.json is read relative to the
	 * working directory.
	 */
	public static void main(String[] args) throws Exception {

		SendRequest http = new SendRequest("http://localhost:8081");
		System.out.println("\nTesting 2 - Send Http POST request");

		String userName = "admin";
		String workflowJson = readWorkflowJson();
		String nodeId = "4";
		
		 String path = "/tmp/mmm"; 
		 ConfigurationService configurationService = new ConfigurationService();
		 String result = http.hdfs_listEntries(userName, path, configurationService);
		 result = http.hdfs_openFile(userName, path, configurationService);
		System.out.println(result);
	}

	/**
	 * Sends a parameterless GET to the base URL and prints the status code and the body instead of
	 * returning them.
	 */
	public void sendGet() throws Exception {

		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(URL);

		// add request header
		request.addHeader("User-Agent", USER_AGENT);
		// execute blocks until the response headers arrive, so the status line is available right
		// after.
		HttpResponse response = client.execute(request);

		System.out.println("\nSending 'GET' request to URL : " + URL);
		System.out.println("Response Code : " + 
		                             response.getStatusLine().getStatusCode());

		BufferedReader rd = new BufferedReader(
		        new InputStreamReader(response.getEntity().getContent()));

		StringBuffer result = new StringBuffer();
		String line = "";
		// readLine strips line terminators, so a body "a\nb" is printed as "ab".
		while ((line = rd.readLine()) != null) {
			result.append(line);
		}
		rd.close();
		// The connection manager belongs to this one client, so shutting it down closes only this
		// request's connections.
		client.getConnectionManager().shutdown();

		System.out.println(result.toString());
	}

	/**
	 * The relative file name is resolved against the process's working directory.
	 */
	public static String readWorkflowJson() {
		String fileName = "workflows-ui/titanic.json";
		String workflowJson = ReadFile.readFileFromLocalFilesystem(fileName);
		return workflowJson;
	}
	
	/**
	 * Shared transport for every helper: posts the pairs as a form body, prints the URL, entity
	 * and status code, then reads the whole body and returns it with line breaks removed. The
	 * status code only goes to stdout, so an error body is returned like any other result; I/O
	 * failures propagate as exceptions.
	 */
	public String sendRequest(List<NameValuePair> urlParameters) throws Exception 
	{
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(URL);

		// add header
		post.setHeader("User-Agent", USER_AGENT);

		// The pairs are encoded as name=value joined by '&', in list order.
		post.setEntity(new UrlEncodedFormEntity(urlParameters));

		HttpResponse response = client.execute(post);
		System.out.println("\nSending 'POST' request to URL : " + URL);
		// Prints the entity object itself, not the decoded parameter list.
		System.out.println("Post parameters : " + post.getEntity());
		System.out.println("Response Code : " + 
		                            response.getStatusLine().getStatusCode());

		BufferedReader rd = new BufferedReader(
		        new InputStreamReader(response.getEntity().getContent()));

		StringBuffer result = new StringBuffer();
		String line = "";
		while ((line = rd.readLine()) != null) {
			result.append(line);
		}
		rd.close();
		client.getConnectionManager().shutdown();

		System.out.println(result.toString());
		// Same joined text that was printed above, e.g. "{\n}" comes back as "{}".
		return result.toString();
		
	}

	/**
	 * The whole workflow JSON travels in the form body alongside the node id, as plain strings.
	 */
	public String getInputSchemaOfNode(String userName,String workflowJson, String nodeId) throws Exception {
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();

		urlParameters.add(new BasicNameValuePair("f", "getInputSchemaOfNode"));
		urlParameters.add(new BasicNameValuePair("userName", userName));
		urlParameters.add(new BasicNameValuePair("workflowJson", workflowJson));
		urlParameters.add(new BasicNameValuePair("nodeId", nodeId));

		String result = sendRequest(urlParameters);
		return result;
	}

	/**
	 * Same four fields as getInputSchemaOfNode; only the "f" value differs.
	 */
	public String  getOutputSchemaOfNode(String userName,String workflowJson, String nodeId) throws Exception {
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();

		urlParameters.add(new BasicNameValuePair("f", "getOutputSchemaOfNode"));
		urlParameters.add(new BasicNameValuePair("userName", userName));
		urlParameters.add(new BasicNameValuePair("workflowJson", workflowJson));
		urlParameters.add(new BasicNameValuePair("nodeId", nodeId));

		String result = sendRequest(urlParameters);	
		return result;
	}

	/**
	 * Sends the same fields as the schema calls; the result is the server's reply text as-is.
	 */
	public String  executeWorkflowLocallySynchronous(
			String userName,
			String workflowJson, String nodeId) throws Exception {
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();

		urlParameters.add(new BasicNameValuePair("f", "executeWorkflowLocallySynchronous"));
		urlParameters.add(new BasicNameValuePair("userName", userName));
		urlParameters.add(new BasicNameValuePair("workflowJson", workflowJson));
		urlParameters.add(new BasicNameValuePair("nodeId", nodeId));
		
		String result = sendRequest(urlParameters);
		return result;
	}
	
	/**
	 * Carries postbackurl and jobid instead of a node id.
	 */
	public String  executeWorkflowLocally(
			String userName,
			String workflowJson, String postbackurl, String jobid) throws Exception {
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();

		urlParameters.add(new BasicNameValuePair("f", "executeWorkflowLocally"));
		urlParameters.add(new BasicNameValuePair("userName", userName));
		urlParameters.add(new BasicNameValuePair("workflowJson", workflowJson));
		urlParameters.add(new BasicNameValuePair("postbackurl", postbackurl));
		urlParameters.add(new BasicNameValuePair("jobid", jobid));
		
		String result = sendRequest(urlParameters);
		return result;
	}
	
	/**
	 * delimiter and header are sent as text; header is not parsed here, so the server receives
	 * whatever string the caller gives.
	 */
	public String  getSampleDataForPath(
			String userName,
			String path, String delimiter, String header)  throws Exception{
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();

		urlParameters.add(new BasicNameValuePair("f", "getSampleDataForPath"));
		urlParameters.add(new BasicNameValuePair("userName", userName));
		urlParameters.add(new BasicNameValuePair("path", path));
		urlParameters.add(new BasicNameValuePair("delimiter", delimiter));
		urlParameters.add(new BasicNameValuePair("header", header));
		
		String result = sendRequest(urlParameters);
		return result;
		
	}
	
	/**
	 * Sends the path options plus a "schema" field holding a freshly built FireSchema as JSON.
	 */
	public String  schemaForPathJSON(
			String userName,
			String path, 
			String delimiter, 
			String header,
			String filterLinesContaining) throws Exception {
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
		
		 urlParameters.add(new BasicNameValuePair("f", "schemaForPathJSON"));
		 urlParameters.add(new BasicNameValuePair("userName", userName));
		 urlParameters.add(new BasicNameValuePair("path", path));
		 urlParameters.add(new BasicNameValuePair("delimiter", delimiter));
	     urlParameters.add(new BasicNameValuePair("header", header));
	     urlParameters.add(new BasicNameValuePair("filterLinesContaining", filterLinesContaining));
	     
	     // A new FireSchema is serialized on each call, so the schema field is always present
	     // whatever the caller knows.
	     FireSchema schema = new FireSchema();
	     String schemaStr = HttpSerialization.tojson(schema);
	     urlParameters.add(new BasicNameValuePair("schema", schemaStr));
	     
		String result = sendRequest(urlParameters);
		return result;
		
	}
	
	/**
	 * The caller's ConfigurationService is serialized whole into one field, so every setting it
	 * holds goes out with the request.
	 */
	public String hdfs_listEntries(String userName,
			String path, ConfigurationService configurationService) throws Exception  {
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();

		urlParameters.add(new BasicNameValuePair("f", "hdfs_listEntries"));
		urlParameters.add(new BasicNameValuePair("userName", userName));
		urlParameters.add(new BasicNameValuePair("path", path));
		String configurationServiceStr = HttpSerialization.tojson(configurationService);
	     urlParameters.add(new BasicNameValuePair("configurationService", configurationServiceStr));
		
		String result = sendRequest(urlParameters);
		return result;

		
	}
	/**
	 * Same fields as hdfs_listEntries, with "f" set to hdfs_openFile.
	 */
	public String  hdfs_openFile(
			String userName,
			String path, ConfigurationService configurationService)   throws Exception{
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();

		urlParameters.add(new BasicNameValuePair("f", "hdfs_openFile"));
		urlParameters.add(new BasicNameValuePair("userName", userName));
		urlParameters.add(new BasicNameValuePair("path", path));
		
		String configurationServiceStr = HttpSerialization.tojson(configurationService);
	     urlParameters.add(new BasicNameValuePair("configurationService", configurationServiceStr));
		
		String result = sendRequest(urlParameters);
		return result;

	}
	
}
