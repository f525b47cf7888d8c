/*
 * Exercises the hive_* server functions and the hive:db:table paths over JDBC to a local MariaDB
 * database, on a table i8_people made once before the tests. Every request goes through hive(),
 * which puts userName, the settings JSON and f ahead of the caller's pairs. LOCAL names only the
 * driver and the URL, and CLUSTER adds app_runOnCluster=true. With LOCAL, the hive_* calls tested
 * here give fixed replies, while the schema, sample and workflow calls read the real table.
 * HiveKerberosTest reuses createTable, hive, PEOPLE, ROWS and assertPeopleSchema.
 */
package fire.httpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The hive_* functions, the Hive schema/sample of a hive:db:table path and NodeHIVE through the server,
 * against MariaDB standing in for HiveServer2 (.ci/mariadb.sh).
 */
public class HiveFunctionsTest extends ServerTestBase {

	/**
	 * The URL names no database. createTable appends /default itself, and the code under test
	 * appends the requested database.
	 */
	static final String URL = "jdbc:mariadb://127.0.0.1:3306";
	static final String LOCAL = "{\"hive_JDBC_DRIVER\":\"org.mariadb.jdbc.Driver\",\"hive_JDBC_DB_URL\":\"" + URL + "\"}";
	/**
	 * The same JSON with app_runOnCluster set to true, put first by replacing the opening brace.
	 */
	static final String CLUSTER = LOCAL.replace("{", "{\"app_runOnCluster\":true,");

	/**
	 * Runs once for the class. It drops any earlier copy of the table so that the two rows below
	 * are its only rows, which the exact ROWS and field checks rely on.
	 */
	@BeforeClass
	public static void createTable() throws Exception {
		// Logs in as user test with an empty password to the default database.
		try (Connection con = DriverManager.getConnection(URL + "/default", "test", "")) {
			con.createStatement().execute("DROP TABLE IF EXISTS i8_people");
			con.createStatement().execute("CREATE TABLE i8_people (name VARCHAR(20), age INT, score DOUBLE)");
			PreparedStatement ins = con.prepareStatement("INSERT INTO i8_people VALUES (?, ?, ?)");
			Object[][] rows = { { "ann", 31, 1.5 }, { "bob", 42, 2.5 } };
			for (Object[] row : rows) {
				// JDBC parameters count from 1, so column i takes index i + 1.
				for (int i = 0; i < 3; i++)
					ins.setObject(i + 1, row[i]);
				ins.executeUpdate();
			}
		}
	}

	/**
	 * The pairs db=default and table=i8_people, passed as the extra pairs of the table calls.
	 */
	static final String[] PEOPLE = { "db", "default", "table", "i8_people" };

	// the server's reply to f with the given settings and name/value pairs
	static String hive(String conf, String f, String... keyValues) throws Exception {
		// The six fixed entries come first, so the caller's pairs start at index 6, and keyValues
		// must have an even length.
		String[] all = new String[keyValues.length + 6];
		System.arraycopy(new String[] { "userName", "test", "configurationService", conf, "f", f }, 0, all, 0, 6);
		System.arraycopy(keyValues, 0, all, 6, keyValues.length);
		return post(all);
	}

	@Test
	public void notOnAClusterGivesTheSampleTablesNoFieldsAndNoDDL() throws Exception {
		// Off the cluster the table list is fixed at two sample tables and is not read from the
		// database.
		assertEquals("[{\"db\":\"default\",\"name\":\"sample_07\"},{\"db\":\"default\",\"name\":\"sample_08\"}]",
				hive(LOCAL, "hive_listAllTables"));
		assertEquals("[]", hive(LOCAL, "hive_getTableFields", PEOPLE));
		assertEquals("Fire is not connected to a Hadoop Cluster. So cannot run HIVE commands",
				hive(LOCAL, "hive_executeDDL", "ddl", "DROP TABLE i8_people"));
	}

	@Test
	public void listAllDatabases() throws Exception {
		assertTrue(hive(CLUSTER, "hive_listAllDatabases").contains("{\"name\":\"default\"}"));
	}

	@Test
	public void listAllTables() throws Exception {
		// The db pair selects the database, and the reply holds one object with db and name for
		// each table.
		assertTrue(hive(CLUSTER, "hive_listAllTables", "db", "default").contains("{\"db\":\"default\",\"name\":\"i8_people\"}"));
		// a URL ending in a slash gets the database after it, not after a second slash
		assertTrue(hive(CLUSTER.replace(URL, URL + "/"), "hive_listAllTables", "db", "default").contains("i8_people"));
	}

	@Test
	public void getTableFields() throws Exception {
		// Field types here are JDBC type names such as VARCHAR, while the schema calls below
		// report the same column as STRING.
		assertEquals("[{\"name\":\"name\",\"type\":\"VARCHAR\"},{\"name\":\"age\",\"type\":\"INTEGER\"},{\"name\":\"score\",\"type\":\"DOUBLE\"}]",
				hive(CLUSTER, "hive_getTableFields", PEOPLE));
	}

	/**
	 * Checks the colNames and colTypes arrays of a schema reply. Both the schema tests here and
	 * those in HiveKerberosTest use it.
	 */
	static void assertPeopleSchema(String reply) {
		JSONObject schema = new JSONObject(reply);
		assertEquals("[\"name\",\"age\",\"score\"]", schema.getJSONArray("colNames").toString());
		assertEquals("[\"STRING\",\"INTEGER\",\"DOUBLE\"]", schema.getJSONArray("colTypes").toString());
	}

	/**
	 * Both rows in insert order, with every value given as a string, numbers included.
	 */
	static final String ROWS = "[[\"ann\",\"31\",\"1.5\"],[\"bob\",\"42\",\"2.5\"]]";

	@Test
	public void getTableSchema() throws Exception {
		assertPeopleSchema(hive(CLUSTER, "hive_getTableSchema", PEOPLE));
	}

	@Test
	public void getTableRows() throws Exception {
		assertEquals(ROWS, hive(CLUSTER, "hive_getTableRows", PEOPLE));
	}

	@Test
	public void executeDDLRunsItOrRepliesTheError() throws Exception {
		String ddl = "CREATE TABLE IF NOT EXISTS i8_ddl (id INT)";
		// IF NOT EXISTS lets the create pass even if an earlier run left the table behind. The
		// second DROP below finds no table, so its reply carries the database's error after the
		// statement.
		assertEquals("SUCCESSFULLY EXECUTED : " + ddl, hive(CLUSTER, "hive_executeDDL", "ddl", ddl));
		assertTrue(hive(CLUSTER, "hive_listAllTables", "db", "default").contains("i8_ddl"));
		assertEquals("SUCCESSFULLY EXECUTED : DROP TABLE i8_ddl", hive(CLUSTER, "hive_executeDDL", "ddl", "DROP TABLE i8_ddl"));
		assertTrue(hive(CLUSTER, "hive_executeDDL", "ddl", "DROP TABLE i8_ddl").startsWith("ERROR EXECUTING : DROP TABLE i8_ddl : "));
	}

	/**
	 * A two-node workflow: NodeHIVE reads default.i8_people, and node 2 prints its first 5 rows.
	 * One edge leads from 1 to 2.
	 */
	static final String WORKFLOW = "{\"name\":\"hive\",\"nodes\":["
			+ "{\"id\":1,\"name\":\"read\",\"nodeClass\":\"fire.nodes.hive.NodeHIVE\",\"fields\":{\"db\":\"default\",\"table\":\"i8_people\"}},"
			+ "{\"id\":2,\"name\":\"print\",\"nodeClass\":\"fire.nodes.util.NodePrintFirstNRows\",\"fields\":{\"n\":5}}],"
			+ "\"edges\":[{\"source\":1,\"target\":2}]}";

	@Test
	public void outputSchemaOfAHiveNode() throws Exception {
		// Runs with LOCAL settings, yet the node's schema still comes from the real table, unlike
		// hive_getTableFields, which gives [] off the cluster.
		assertPeopleSchema(hive(LOCAL, "getOutputSchemaOfNode", "workflowJson", WORKFLOW, "nodeId", "1"));
	}

	@Test
	public void sampleDataForAHivePath() throws Exception {
		// A hive:db:table path gives headers plus cells, and the cells equal ROWS.
		JSONObject sample = new JSONObject(hive(LOCAL, "getSampleDataForPath", "path", "hive:default:i8_people"));
		assertEquals("[\"name\",\"age\",\"score\"]", sample.getJSONArray("headers").toString());
		assertEquals(ROWS, sample.getJSONArray("cells").toString());
	}

	@Test
	public void schemaForAHivePath() throws Exception {
		assertPeopleSchema(hive(LOCAL, "schemaForPathJSON", "path", "hive:default:i8_people"));
	}

	@Test
	public void hiveNodeReadsTheTableInAWorkflow() throws Exception {
		// nodeId 0 runs the whole workflow. The reply is a JSON array whose first element is a
		// JSON string holding cellValues.
		String reply = hive(LOCAL, "executeWorkflowLocallySynchronous", "workflowJson", WORKFLOW, "nodeId", "0");
		JSONArray cells = new JSONObject(new JSONArray(reply).getString(0)).getJSONArray("cellValues");
		assertEquals("[\"name\",\"age\",\"score\"]", cells.getJSONArray(0).toString());
		// Row 0 holds the names and row 1 comes before the data, so the second table row sits at
		// index 3.
		assertEquals("[\"bob\",\"42\",\"2.5\"]", cells.getJSONArray(3).toString());
		// the table is a name, not SQL: no such table
		reply = hive(LOCAL, "executeWorkflowLocallySynchronous", "workflowJson", WORKFLOW.replace("i8_people", "i8_people WHERE age > 35 -- "), "nodeId", "0");
		// The error reaches the client as reply text starting with Error :, with a successful HTTP
		// status, since read() got the body.
		assertTrue(reply, reply.startsWith("Error : "));
	}

	@Test
	public void mainLogsTheFieldWithoutItsTable() throws Exception {
		StringWriter out = new StringWriter();
		// Captures this class's log4j output in a string while main runs.
		Logger log = Logger.getLogger(HiveUtilUsingJDBCNonKerberos.class);
		WriterAppender appender = new WriterAppender(new SimpleLayout(), out);
		log.addAppender(appender);
		log.setLevel(Level.INFO); // the tests' log4j.properties keeps warnings only
		try {
			HiveUtilUsingJDBCNonKerberos.main(new String[0]);
		} finally {
			// Removing the appender and setting the level back to null returns the logger to its
			// inherited level, so later tests log as before.
			log.removeAppender(appender);
			log.setLevel(null);
		}
		// SimpleLayout writes the level, a dash and the message, so the one INFO line must say
		// only field.
		assertEquals("INFO - field", out.toString().trim());
	}
}
