/*
 * Repeats the HiveFunctionsTest table calls with settings that turn Kerberos on, against a KDC
 * from MiniClusterLauncher started once in a class-wide folder. startKdc needs its steps in order.
 * It first makes the table and puts a free port into namenode.port while the cluster starts. It
 * then points this JVM's Kerberos config at the local KDC and reloads it, starts the cluster, and
 * finally builds the settings JSON from the folder's paths. stopKdc closes the cluster and resets
 * Hadoop's security configuration for the tests that follow in the same JVM.
 */
package fire.httpserver;

import static fire.httpserver.HiveFunctionsTest.PEOPLE;
import static fire.httpserver.HiveFunctionsTest.hive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fire.stubs.MiniClusterLauncher;

import java.io.File;
import java.net.ServerSocket;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.authentication.util.KerberosName;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The hive_* functions through the server in the Kerberos mode (HiveUtilUsingJDBCKerberos): a keytab login
 * at the stand-in KDC, then the JDBC calls to MariaDB as the request's user.
 */
public class HiveKerberosTest extends ServerTestBase {

	/**
	 * One folder for the whole class, holding what the cluster start writes, such as the keytab
	 * named in conf.
	 */
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();
	static MiniClusterLauncher cluster;
	static String conf;

	@BeforeClass
	public static void startKdc() throws Exception {
		// The same table the plain Hive tests make, so the expected rows and fields are unchanged.
		HiveFunctionsTest.createTable();
		// Port 0 lets the OS pick a free port. The socket closes at once so the port is free
		// again, and the property is cleared once the cluster is up.
		try (ServerSocket free = new ServerSocket(0)) {
			System.setProperty("namenode.port", String.valueOf(free.getLocalPort()));
		}
		// as on a host whose krb5.conf names the realm (UserUtil sets the same two): this JVM's Kerberos
		// config and Hadoop's default realm were read before, by the Spark runs of other tests
		System.setProperty("java.security.krb5.kdc", "127.0.0.1");
		System.setProperty("java.security.krb5.realm", MiniClusterLauncher.REALM);
		// Reflection reaches the JDK-internal Kerberos Config, whose refresh rereads the settings
		// with the two properties just set. resetDefaultRealm does the same for Hadoop's cached
		// realm.
		Class.forName("sun.security.krb5.Config").getMethod("refresh").invoke(null);
		KerberosName.resetDefaultRealm();
		File confDir = dir.getRoot();
		// Starts the cluster on confDir, which conf below names both as the Hadoop config folder
		// and as the folder of the keytab.
		cluster = MiniClusterLauncher.start(confDir, true);
		System.clearProperty("namenode.port");
		// The principal is the current OS user in the realm. LOCAL without its opening brace
		// appends the driver and URL, so the result stays one JSON object.
		conf = "{\"app_runOnCluster\":true,\"hadoop_HADOOP_CONF_DIR\":\"" + confDir + "\",\"kerberos_enabled\":true,"
				+ "\"kerberos_principal\":\"" + System.getProperty("user.name") + "@EXAMPLE.COM\",\"kerberos_keytab\":\""
				+ new File(confDir, "fire.keytab") + "\",\"kerberos_KERBEROS_KDC\":\"127.0.0.1\",\"kerberos_KERBEROS_REALM\":\"EXAMPLE.COM\","
				+ HiveFunctionsTest.LOCAL.substring(1);
	}

	@AfterClass
	public static void stopKdc() {
		cluster.close();
		// Resets UserGroupInformation to a default Configuration for the test classes that run
		// later.
		UserGroupInformation.setConfiguration(new Configuration());
	}

	@Test
	public void listAllDatabases() throws Exception {
		assertTrue(hive(conf, "hive_listAllDatabases").contains("{\"name\":\"default\"}"));
	}

	@Test
	public void listAllTables() throws Exception {
		assertTrue(hive(conf, "hive_listAllTables", "db", "default").contains("{\"db\":\"default\",\"name\":\"i8_people\"}"));
	}

	@Test
	public void getTableFields() throws Exception {
		assertEquals("[{\"name\":\"name\",\"type\":\"VARCHAR\"},{\"name\":\"age\",\"type\":\"INTEGER\"},{\"name\":\"score\",\"type\":\"DOUBLE\"}]",
				hive(conf, "hive_getTableFields", PEOPLE));
	}

	@Test
	public void getTableSchema() throws Exception {
		HiveFunctionsTest.assertPeopleSchema(hive(conf, "hive_getTableSchema", PEOPLE));
	}

	@Test
	public void getTableRows() throws Exception {
		assertEquals(HiveFunctionsTest.ROWS, hive(conf, "hive_getTableRows", PEOPLE));
	}

	@Test
	public void executeDDL() throws Exception {
		// A table name of its own, so this test does not meet HiveFunctionsTest's i8_ddl in the
		// shared database.
		String ddl = "CREATE TABLE IF NOT EXISTS i8_krb (id INT)";
		assertEquals("SUCCESSFULLY EXECUTED : " + ddl, hive(conf, "hive_executeDDL", "ddl", ddl));
		assertEquals("SUCCESSFULLY EXECUTED : DROP TABLE i8_krb", hive(conf, "hive_executeDDL", "ddl", "DROP TABLE i8_krb"));
	}
}
