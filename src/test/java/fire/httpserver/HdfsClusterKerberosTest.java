package fire.httpserver;

import static org.junit.Assert.assertEquals;

import fire.stubs.MiniClusterLauncher;

import java.io.File;

import org.apache.hadoop.security.authentication.util.KerberosName;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HdfsClusterTest's tests on the kerberized stand-in cluster: a keytab login at the stand-in KDC, then
 * each call as the proxy user "test"; and the Kerberos helpers that no server function calls.
 */
public class HdfsClusterKerberosTest extends HdfsClusterTest {

	@BeforeClass
	public static void start() throws Exception {
		// this JVM's Kerberos config and Hadoop's default realm may have been read before, by other tests
		System.setProperty("java.security.krb5.kdc", "127.0.0.1");
		System.setProperty("java.security.krb5.realm", MiniClusterLauncher.REALM);
		Class.forName("sun.security.krb5.Config").getMethod("refresh").invoke(null);
		KerberosName.resetDefaultRealm();
		start(true, ",\"kerberos_enabled\":true,\"kerberos_principal\":\"" + System.getProperty("user.name") + "@EXAMPLE.COM\",\"kerberos_keytab\":\""
				+ new File(confDir.getRoot(), "fire.keytab") + "\",\"kerberos_KERBEROS_KDC\":\"127.0.0.1\",\"kerberos_KERBEROS_REALM\":\"EXAMPLE.COM\"");
	}

	@Test
	public void listEntriesInHdfsPathAndTheHomeDirOfTheProxyUser() throws Exception {
		ConfigurationService cs = HttpSerialization.fromjson_configurationservice(conf);
		HdfsItem item = HdfsUtilKerberos.listEntriesInHdfsPath(cs, "/user/test/p.csv", "test").iterator().next();
		assertEquals("p.csv 23", item.getName() + " " + item.getLength());
		assertEquals("test", HdfsUtilKerberos.getUserHomeDir(cs, null, null, cs.hadoop_HADOOP_CONF_DIR, "test"));
	}
}
