/*
 * Checks the sample data, schema and dataset type of local CSV, JSON, Parquet and Avro files, node
 * schemas in small workflows, and the cluster configuration the server infers. The files are
 * written once for the class. Three are written by hand, and Spark rewrites the JSON data twice as
 * Parquet and once as Avro, so those formats hold the same two rows. Requests go through call(),
 * which adds f, userName and a path under the folder. sample() and schema() flatten each reply
 * into two arrays in one string for exact comparison.
 */
package fire.httpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fire.context.JobContext;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.spark.sql.DataFrame;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sample data, schema and dataset type of local files, the schemas of nodes, and the inferred
 * cluster configuration, through the plain server.
 */
public class PathSchemaTest extends ServerTestBase {

	/**
	 * A folder for the whole class, since writeFiles makes the files only once.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static String dir;

	@BeforeClass
	public static void writeFiles() throws Exception {
		// Ends with a slash so file names can be appended directly.
		dir = tmp.getRoot().getPath() + "/";
		// h.csv has a header line, while n.csv has none and uses semicolons. p.json holds one
		// object per line.
		Files.write(new File(dir + "h.csv").toPath(), "name,age\nann,31\nbob,42\n".getBytes());
		Files.write(new File(dir + "n.csv").toPath(), "ann;31;1.5\nbob;42;2.5\n".getBytes());
		Files.write(new File(dir + "p.json").toPath(), "{\"name\":\"ann\",\"age\":31}\n{\"name\":\"bob\",\"age\":42}\n".getBytes());
		JobContext jc = ContextSingleton.createJobContext(false, "", "", "");
		// coalesce(1) leaves a single partition, so each output below is written as one part file.
		DataFrame df = jc.sqlctx().read().json(dir + "p.json").coalesce(1);
		df.write().parquet(dir + "p.parquet");
		// A second Parquet copy under a name with no extension, for the check that types a path by
		// its contents.
		df.write().parquet(dir + "sparkout");
		df.write().format("com.databricks.spark.avro").save(dir + "p.avro");
	}

	static String call(String f, String path, String... more) throws Exception {
		// f, userName and path come first, with path taken relative to the folder, and more adds
		// its pairs after them.
		String[] kv = Arrays.copyOf(new String[] { "f", f, "userName", "test", "path", dir + path }, 6 + more.length);
		System.arraycopy(more, 0, kv, 6, more.length);
		return post(kv);
	}

	static String sample(String path, String... more) throws Exception {
		JSONObject obj = new JSONObject(call("getSampleDataForPath", path, more));
		// JSONArray's toString gives compact JSON, so the result reads like ["name","age"]
		// [["ann","31"],...].
		return obj.getJSONArray("headers") + " " + obj.getJSONArray("cells");
	}

	static String schema(String path, String... more) throws Exception {
		JSONObject obj = new JSONObject(call("schemaForPathJSON", path, more));
		return obj.getJSONArray("colNames") + " " + obj.getJSONArray("colTypes");
	}

	@Test
	public void csvSampleAndSchemaFollowTheHeaderAndTheDelimiter() throws Exception {
		assertEquals("[\"name\",\"age\"] [[\"ann\",\"31\"],[\"bob\",\"42\"]]", sample("h.csv", "header", "true"));
		assertEquals("[\"name\",\"age\"] [\"STRING\",\"INTEGER\"]", schema("h.csv", "header", "true"));
		// Without a header the columns are named C0, C1 and C2, and the semicolon delimiter gives
		// 1.5 a column of its own, typed DOUBLE.
		assertEquals("[\"C0\",\"C1\",\"C2\"] [[\"ann\",\"31\",\"1.5\"],[\"bob\",\"42\",\"2.5\"]]", sample("n.csv", "delimiter", ";"));
		assertEquals("[\"C0\",\"C1\",\"C2\"] [\"STRING\",\"INTEGER\",\"DOUBLE\"]", schema("n.csv", "delimiter", ";"));
	}

	@Test
	public void jsonParquetAndAvroGiveTheirSampleAndSchema() throws Exception {
		for (String path : new String[] { "p.json", "p.parquet", "p.avro" }) {
			// Spark orders the fields of inferred JSON by name, so age comes before name in all
			// three files, and whole JSON numbers become LONG.
			assertEquals(path, "[\"age\",\"name\"] [[\"31\",\"ann\"],[\"42\",\"bob\"]]", sample(path));
			assertEquals(path, "[\"age\",\"name\"] [\"LONG\",\"STRING\"]", schema(path));
		}
	}

	@Test
	public void datasetTypeByExtensionOrByTheFilesInADirectory() throws Exception {
		String[][] expected = { { "h.csv", "CSV" }, { "p.json", "JSON" }, { "p.parquet", "PARQUET" }, { "p.avro", "AVRO" },
				{ "sparkout", "PARQUET" } };
		// A file is typed by its extension, while sparkout has none and is typed by the files
		// inside it.
		for (String[] e : expected)
			assertEquals(e[0], "\"" + e[1] + "\"", call("getDatasetTypeOfPath", e[0]));
		// Posted directly, because call() would put the folder in front of the hive: path.
		assertEquals("\"HIVE\"", post("f", "getDatasetTypeOfPath", "userName", "test", "path", "hive:default:t"));
	}

	@Test
	public void inferClusterConfigReturnsWhatItInferred() throws Exception {
		// Only userName is sent, so the reply is the configuration the server inferred by itself.
		JSONObject obj = new JSONObject(post("f", "inferClusterConfig", "userName", "test"));
		assertTrue(obj.getBoolean("app_runOnCluster"));
		// The message URL ends with port 8080 and the messageFromSparkJob path, and the namenode
		// URI is left empty.
		assertTrue(obj.getString("app_postMessageURL").endsWith(":8080/messageFromSparkJob"));
		assertEquals("", obj.getString("hdfs_namenodeURI"));
	}

	@Test
	public void inputSchemaOfANodeIsTheOutputOfTheNodeBefore() throws Exception {
		// Single quotes keep the literal short. All of them become double quotes below, so no
		// value may contain one.
		String json = "{'nodes':[{'id':1,'name':'r','nodeClass':'fire.nodes.dataset.NodeDatasetCSV','fields':{'path':'" + dir
				+ "h.csv','outputColNames':['name','age'],'outputColTypes':['STRING','INTEGER'],'outputColFormats':['','']}},"
				+ "{'id':2,'name':'f','nodeClass':'fire.nodes.etl.NodeRowFilter','fields':{'conditionExpr':'age > 35'}}],"
				+ "'edges':[{'source':1,'target':2}]}";
		json = json.replace('\'', '"');
		JSONArray in = new JSONArray(post("f", "getInputSchemaOfNode", "userName", "test", "workflowJson", json, "nodeId", "2"));
		assertEquals("[\"name\",\"age\"]", in.getJSONObject(0).getJSONArray("colNames").toString());
		// The input schema also gives ML types: the STRING column as TEXT and the INTEGER column
		// as NUMERIC.
		assertEquals("[\"TEXT\",\"NUMERIC\"]", in.getJSONObject(0).getJSONArray("colMLTypes").toString());
		// the first node has no node before it
		in = new JSONArray(post("f", "getInputSchemaOfNode", "userName", "test", "workflowJson", json, "nodeId", "1"));
		// Still an array with one schema, but with no columns.
		assertEquals("[]", in.getJSONObject(0).getJSONArray("colNames").toString());
	}

	@Test
	public void outputSchemaOfACsvNodeComesFromTheFile() throws Exception {
		// The CSV node gets only a path and a separator, no column lists, so its output schema is
		// inferred from n.csv just as the direct schema call infers it.
		String json = "{\"nodes\":[{\"id\":1,\"name\":\"r\",\"nodeClass\":\"fire.nodes.dataset.NodeDatasetCSV\",\"fields\":{\"path\":\"" + dir
				+ "n.csv\",\"separator\":\";\"}}],\"edges\":[]}";
		JSONObject obj = new JSONObject(post("f", "getOutputSchemaOfNode", "userName", "test", "workflowJson", json, "nodeId", "1"));
		assertEquals("[\"C0\",\"C1\",\"C2\"] [\"STRING\",\"INTEGER\",\"DOUBLE\"]", obj.getJSONArray("colNames") + " " + obj.getJSONArray("colTypes"));
	}
}
