/*
 * Starts a cluster through MiniClusterLauncher, writes two small files under /user/test, and sends
 * server functions a configuration JSON that names the cluster's name node and its conf directory.
 * call prepends the function name, the user test and that configuration to the caller's key-value
 * pairs. The Kerberos subclass reuses start with its own settings. stop and localAgain reset the
 * JVM-wide Hadoop settings so later tests see the local file system.
 */
package fire.httpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fire.stubs.MiniClusterLauncher;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Base64;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The hdfs_* functions, a workflow run, node schemas, sample data, path schemas and the inferred cluster
 * configuration through the server on the stand-in HDFS cluster, without Kerberos (HdfsClusterKerberosTest
 * runs the same tests with Kerberos). Relative paths resolve under /user/test.
 */
public class HdfsClusterTest extends ServerTestBase {

	/**
	 * The launcher's configuration files go in this folder, which the configuration names as
	 * hadoop_HADOOP_CONF_DIR; the rule creates it before start and deletes it afterwards.
	 */
	@ClassRule
	public static TemporaryFolder confDir = new TemporaryFolder();
	static MiniClusterLauncher cluster;
	static FileSystem fs;
	/**
	 * The configuration JSON every call sends; it is built once start knows the name node port.
	 */
	static String conf;

	@BeforeClass
	public static void start() throws Exception {
		start(false, "");
	}

	static void start(boolean kerberos, String kerberosConf) throws Exception {
		// Reset first, in case an earlier test in this JVM left cluster or Kerberos settings
		// behind.
		localAgain();
		// A free port is found by opening and closing a socket on port 0, then handed to the
		// launcher through the namenode.port system property.
		try (ServerSocket free = new ServerSocket(0)) {
			System.setProperty("namenode.port", String.valueOf(free.getLocalPort()));
		}
		cluster = MiniClusterLauncher.start(confDir.getRoot(), kerberos);
		// The property is cleared right after the launch so it does not linger for other code in
		// this JVM.
		System.clearProperty("namenode.port");
		// kerberosConf is spliced in before the closing brace, so it must start with a comma, as
		// the subclass's string does.
		conf = "{\"app_runOnCluster\":true,\"hadoop_HADOOP_CONF_DIR\":\"" + confDir.getRoot() + "\",\"hdfs_namenodeURI\":\"hdfs://127.0.0.1:"
				+ cluster.cluster.getNameNodePort() + "\"" + kerberosConf + "}";
		fs = cluster.cluster.getFileSystem();
		// This text is 23 bytes long, the length listEntries expects.
		write("/user/test/p.csv", "name,age\nann,31\nbob,42\n");
		// Two JSON lines with an integer field a, which schemaForPathJSON reports as LONG.
		write("/user/test/p.json", "{\"a\":1}\n{\"a\":2}\n");
	}

	// the JVM-wide Hadoop settings back to local ones for the other tests of this JVM
	@AfterClass
	public static void stop() {
		cluster.close();
		localAgain();
	}

	static void localAgain() {
		UserGroupInformation.setConfiguration(new Configuration());
		// Passing false skips the default resources, so only these two keys are added to the
		// Hadoop configuration reached through the job context, pointing it back at the local file
		// system with simple authentication.
		Configuration local = new Configuration(false);
		local.set("fs.defaultFS", "file:///");
		local.set("hadoop.security.authentication", "simple");
		ContextSingleton.createJobContext(false, "", "", "").sc().hadoopConfiguration().addResource(local);
	}

	static void write(String path, String text) throws Exception {
		try (FSDataOutputStream out = fs.create(new Path(path))) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	static String read(String path) throws Exception {
		return IOUtils.toString(fs.open(new Path(path)), "UTF-8");
	}

	static String call(String f, String... more) throws Exception {
		// copyOf pads the six fixed entries to the full length, and arraycopy fills the tail with
		// the caller's pairs. For example, call("x", "path", "/a") posts f=x, userName=test,
		// configurationService=conf, path=/a.
		String[] kv = Arrays.copyOf(new String[] { "f", f, "userName", "test", "configurationService", conf }, 6 + more.length);
		System.arraycopy(more, 0, kv, 6, more.length);
		return post(kv);
	}

	@Test
	public void listEntries() throws Exception {
		JSONArray list = new JSONArray(call("hdfs_listEntries", "path", "/user/test/p.csv"));
		assertEquals("p.csv", list.getJSONObject(0).getString("name"));
		assertEquals(23, list.getJSONObject(0).getLong("length"));
	}

	@Test
	public void openFile() throws Exception {
		assertEquals("name,age\nann,31\nbob,42\n", call("hdfs_openFile", "path", "/user/test/p.csv", "action", "fullContent"));
		// a two-byte character across the 5120-byte chunks comes back whole
		String text = new String(new char[5119]).replace('\0', 'x') + "\u00f8 and more";
		// 5119 one-byte x's put the two UTF-8 bytes of the character at offsets 5119 and 5120, on
		// both sides of the first chunk's end.
		write("/user/test/utf8.txt", text);
		assertEquals(text, call("hdfs_openFile", "path", "/user/test/utf8.txt", "action", "fullContent"));
	}

	@Test
	public void uploadFile() throws Exception {
		String contents = Base64.getEncoder().encodeToString("up\nloaded".getBytes("UTF-8"));
		assertEquals("", call("hdfs_uploadFile", "path", "/user/test/up.txt", "contents", contents));
		assertEquals("up\nloaded", read("/user/test/up.txt"));
		// A second upload to the same path is refused with this reply instead of overwriting the
		// file.
		assertEquals("error :File already exists with name up.txt", call("hdfs_uploadFile", "path", "/user/test/up.txt", "contents", contents));
	}

	@Test
	public void downloadFile() throws Exception {
		String reply = call("hdfs_downloadFile", "path", "/user/test/p.json");
		// The reply is decoded with the MIME decoder, which also accepts Base64 broken into lines.
		assertEquals("{\"a\":1}\n{\"a\":2}\n", new String(Base64.getMimeDecoder().decode(reply), "UTF-8"));
	}

	@Test
	public void createDirAsTheUser() throws Exception {
		// Only the suffix is checked, so the first letter may be upper or lower case.
		assertTrue(call("hdfs_createDir", "path", "/user/test/newdir").endsWith("reated successfully"));
		// An owner of test shows the directory was made as the requesting user.
		assertEquals("test", fs.getFileStatus(new Path("/user/test/newdir")).getOwner());
	}

	@Test
	public void deleteFile() throws Exception {
		write("/user/test/gone.txt", "x");
		assertEquals("", call("hdfs_deleteFile", "path", "/user/test/gone.txt"));
		assertFalse(fs.exists(new Path("/user/test/gone.txt")));
	}

	@Test
	public void writeToNewFileInDir() throws Exception {
		// The reply is the path of the new file, named by the server inside the given directory.
		String path = call("hdfs_writeToNewFileInDir", "hdfsDir", "/user/test", "contents", "abc");
		assertTrue(path, path.startsWith("/user/test/"));
		assertEquals("abc", read(path));
	}

	/**
	 * Single quotes keep the literal readable and are turned into double quotes. The workflow
	 * reads p.csv, keeps rows with age over 35 and prints up to 10 rows, which leaves only bob.
	 */
	static final String WORKFLOW = ("{'nodes':[{'id':1,'name':'r','nodeClass':'fire.nodes.dataset.NodeDatasetCSV','fields':{'path':'p.csv','header':true}},"
			+ "{'id':2,'name':'f','nodeClass':'fire.nodes.etl.NodeRowFilter','fields':{'conditionExpr':'age > 35'}},"
			+ "{'id':3,'name':'p','nodeClass':'fire.nodes.util.NodePrintFirstNRows','fields':{'n':10}}],"
			+ "'edges':[{'source':1,'target':2},{'source':2,'target':3}]}").replace('\'', '"');

	@Test
	public void workflowReadsARelativePath() throws Exception {
		JSONArray reply = new JSONArray(call("executeWorkflowLocallySynchronous", "workflowJson", WORKFLOW, "nodeId", "0"));
		// The table holds the column names, then their Spark type names, then bob's row.
		assertEquals("[[\"name\",\"age\"],[\"StringType\",\"IntegerType\"],[\"bob\",\"42\"]]",
				new JSONObject(reply.getString(0)).getJSONArray("cellValues").toString());
	}

	@Test
	public void outputSchemaOfNode() throws Exception {
		// Node 2 is the filter, whose output schema is the CSV's columns unchanged.
		JSONObject schema = new JSONObject(call("getOutputSchemaOfNode", "workflowJson", WORKFLOW, "nodeId", "2"));
		assertEquals("[\"name\",\"age\"] [\"STRING\",\"INTEGER\"]", schema.getJSONArray("colNames") + " " + schema.getJSONArray("colTypes"));
	}

	@Test
	public void sampleDataForPath() throws Exception {
		// The relative path resolves under /user/test; with header true, the header row is not
		// among the cells.
		JSONObject sample = new JSONObject(call("getSampleDataForPath", "path", "p.csv", "header", "true"));
		assertEquals("[[\"ann\",\"31\"],[\"bob\",\"42\"]]", sample.getJSONArray("cells").toString());
	}

	@Test
	public void schemaForPathJSON() throws Exception {
		JSONObject schema = new JSONObject(call("schemaForPathJSON", "path", "/user/test/p.json"));
		assertEquals("[\"a\"] [\"LONG\"]", schema.getJSONArray("colNames") + " " + schema.getJSONArray("colTypes"));
	}

	@Test
	public void inferClusterConfigReadsTheNameNode() throws Exception {
		// Only the conf directory is given, so the name node URI has to come from the files the
		// launcher wrote there.
		String reply = post("f", "inferClusterConfig", "userName", "test", "configurationService", "{\"hadoop_HADOOP_CONF_DIR\":\"" + confDir.getRoot() + "\"}");
		String uri = new JSONObject(reply).getString("hdfs_namenodeURI");
		assertEquals("hdfs://127.0.0.1:" + cluster.cluster.getNameNodePort(), uri);
	}
}
