/*
 * Runs the S3 read nodes, the S3 CSV save node and the Redshift read node by sending hand-built
 * workflow JSON through the server's run method, using local paths and a local JDBC database, then
 * checks the cellValues tables in the reply. node builds each node string, readAndPrint renumbers
 * the readers and pairs each one with a print node, and cells pulls one table out of the reply.
 * Each test first writes its input with Spark or JDBC and only then runs the workflow, so the data
 * exists before any reader node starts.
 */
package fire.nodes.aws;

import static org.junit.Assert.assertEquals;

import fire.context.JobContext;
import fire.httpserver.ContextSingleton;
import fire.httpserver.ServerTestBase;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.DataFrame;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The S3 readers and writer on local paths, and the Redshift reader on the MariaDB stand-in,
 * through workflows run by the server.
 */
public class S3NodesTest extends ServerTestBase {

	/**
	 * Shared by every test in the class: it is created once before the first test and deleted
	 * after the last, so file names must differ between tests.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The fields text is pasted between the braces as it stands, so callers must pass JSON members
	 * that are already quoted, such as "path":"...".
	 */
	static String node(int id, String cls, String fields) {
		return "{\"id\":" + id + ",\"name\":\"n" + id + "\",\"nodeClass\":\"fire.nodes." + cls + "\",\"fields\":{" + fields + "}}";
	}

	// each reader followed by a print of up to 100 rows
	static String readAndPrint(String... readers) {
		StringBuilder nodes = new StringBuilder(), edges = new StringBuilder();
		for (int i = 0; i < readers.length; i++) {
			String sep = i > 0 ? "," : "";
			// Each reader string must start with {"id":0, as built by node(0, ...), because that
			// prefix is what gets rewritten. Reader i gets id 2i+1 and its printer gets 2i+2, so
			// two readers give ids 1, 2, 3, 4 with edges 1 to 2 and 3 to 4.
			nodes.append(sep).append(readers[i].replace("{\"id\":0", "{\"id\":" + (2 * i + 1))).append(',')
					.append(node(2 * i + 2, "util.NodePrintFirstNRows", "\"n\":100"));
			edges.append(sep).append("{\"source\":" + (2 * i + 1) + ",\"target\":" + (2 * i + 2) + "}");
		}
		return "{\"name\":\"t\",\"nodes\":[" + nodes + "],\"edges\":[" + edges + "]}";
	}

	static JSONArray cells(String reply, int index) {
		// The reply is a JSON array of strings, each itself a JSON object. index picks the output,
		// which must be a table or getJSONArray throws.
		return new JSONObject(new JSONArray(reply).getString(index)).getJSONArray("cellValues");
	}

	@Test
	public void avroAndParquetKeepTheSynchronousRowLimitCsvReadsAll() throws Exception {
		String dir = tmp.getRoot().getPath() + "/";
		List<String> lines = new ArrayList<String>();
		for (int i = 1; i <= 25; i++)
			lines.add("{\"k\":" + i + ",\"v\":\"r" + i + "\"}");
		Files.write(new File(dir + "in.json").toPath(), lines);
		JobContext jc = ContextSingleton.createJobContext(false, "", "", "");
		// One partition makes each writer below produce a single part file with the rows in file
		// order, so row positions in the reply are predictable.
		DataFrame df = jc.sqlctx().read().json(dir + "in.json").coalesce(1);
		df.write().format("com.databricks.spark.avro").save(dir + "t.avro");
		df.write().parquet(dir + "t.parquet");
		// Written without a header, so the CSV reader names the columns C0 and C1.
		df.write().format("com.databricks.spark.csv").save(dir + "t.csv");

		String reply = run(readAndPrint(node(0, "aws.NodeReadAvroS3", "\"path\":\"" + dir + "t.avro\""),
				node(0, "aws.NodeReadParquetS3", "\"path\":\"" + dir + "t.parquet\""),
				node(0, "aws.NodeReadCSVS3", "\"path\":\"" + dir + "t.csv\"")), 0);
		// a text output before each table of the avro and parquet readers
		JSONArray avro = cells(reply, 1), parquet = cells(reply, 3), csv = cells(reply, 4);
		// Two header rows plus 20 data rows: the 25 rows are cut to 20, and index 21 holds the
		// twentieth row, r20.
		assertEquals(22, avro.length());
		assertEquals("[\"k\",\"v\"] [\"1\",\"r1\"] [\"20\",\"r20\"]", avro.get(0) + " " + avro.get(2) + " " + avro.get(21));
		assertEquals(avro.toString(), parquet.toString());
		// Two header rows plus all 25 rows, with the last row at index 26.
		assertEquals(27, csv.length());
		assertEquals("[\"C0\",\"C1\"] [\"25\",\"r25\"]", csv.get(0) + " " + csv.get(26));
	}

	@Test
	public void saveCsvWritesTheFrameAndHandsItOn() throws Exception {
		String out = tmp.getRoot().getPath() + "/saved";
		String json = "{\"name\":\"t\",\"nodes\":[" + node(1, "dataset.NodeDatasetCSV", "\"path\":\"data/titanic.csv\",\"separator\":\",\",\"header\":true")
				+ "," + node(2, "aws.NodeSaveCSVS3", "\"path\":\"" + out + "\"") + "," + node(3, "util.NodePrintFirstNRows", "\"n\":1")
				+ "],\"edges\":[{\"source\":1,\"target\":2},{\"source\":2,\"target\":3}]}";
		for (int round = 0; round < 2; round++) { // the second run overwrites
			// The print node's table is output 0; row 2 is the first data row and column 3 holds
			// the name.
			assertEquals("Owen Harris", cells(run(json, 0), 0).getJSONArray(2).getString(3));
			List<String> lines = Files.readAllLines(new File(out, "part-00000").toPath());
			// One header line plus eight data lines.
			assertEquals(9, lines.size());
			assertEquals("PassengerId,Survived,Pclass,Name,Sex,Age,Fare", lines.get(0));
			assertEquals("8,1,2,Nicholas Nasser,female,14,30.07", lines.get(8));
		}
	}

	@Test
	public void redshiftReadsTheTableOverJdbc() throws Exception {
		String url = "jdbc:mariadb://127.0.0.1:3306/default";
		try (Connection con = DriverManager.getConnection(url, "test", "")) {
			// Dropping the table first lets the test run again against the same database.
			con.createStatement().execute("DROP TABLE IF EXISTS s3nodes_trips");
			con.createStatement().execute("CREATE TABLE s3nodes_trips (id INT, city VARCHAR(20), miles DOUBLE)");
			PreparedStatement ps = con.prepareStatement("INSERT INTO s3nodes_trips VALUES (?, ?, ?)");
			for (int i = 1; i <= 22; i++) {
				ps.setInt(1, i);
				ps.setString(2, "city" + i);
				ps.setDouble(3, i * 1.5);
				ps.executeUpdate();
			}
		}
		// The user and password are given to the node in the URL's query string.
		String reply = run(readAndPrint(node(0, "aws.NodeReadRedshift", "\"url\":\"" + url + "?user=test&password=\",\"dbtable\":\"s3nodes_trips\"")), 0);
		JSONArray cells = cells(reply, 0);
		// 22 rows are inserted, but the table shows two header rows plus only 20 data rows, the
		// same synchronous cut as the file readers.
		assertEquals(22, cells.length());
		// Row 1 holds the Spark type names; row 3 is id 2, whose miles are 2 * 1.5 = 3.0.
		assertEquals("[\"id\",\"city\",\"miles\"] [\"IntegerType\",\"StringType\",\"DoubleType\"] [\"2\",\"city2\",\"3.0\"]",
				cells.get(0) + " " + cells.get(1) + " " + cells.get(3));
	}
}
