// Stand-in HDFS cluster (and Kerberos KDC): a MiniDFSCluster on 127.0.0.1:9000 (-Dnamenode.port), kerberized with a
// MiniKdc on UDP 127.0.0.1:88 when asked; writes core-site.xml, hdfs-site.xml, yarn-site.xml (and fire.keytab, krb5.conf) to a conf dir.
package fire.stubs;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.minikdc.MiniKdc;
import org.apache.hadoop.security.UserGroupInformation;

/**
 * start writes the three site files, then merges the core and hdfs settings into one
 * HdfsConfiguration. It passes that configuration to UserGroupInformation before building the
 * cluster, so Kerberos settings apply to the namenode and datanode. With Kerberos, a single keytab
 * holds the user, hdfs/localhost and HTTP/localhost principals, and it is recreated on each start.
 * main prints READY after the cluster is active and then blocks forever. close stops the cluster
 * and then the KDC, if there is one.
 */
public class MiniClusterLauncher implements Closeable {

	public static final String REALM = "EXAMPLE.COM";

	public final MiniDFSCluster cluster;
	public final MiniKdc kdc;

	MiniClusterLauncher(MiniDFSCluster cluster, MiniKdc kdc) {
		this.cluster = cluster;
		this.kdc = kdc;
	}

	// args: <confDir> [kerberos]
	public static void main(String[] args) throws Exception {
		start(new File(args[0]), args.length > 1 && "kerberos".equals(args[1]));
		System.out.println("READY");
		Thread.currentThread().join();
	}

	public static MiniClusterLauncher start(File confDir, boolean kerberos) throws Exception {
		confDir = confDir.getAbsoluteFile();
		confDir.mkdirs();
		File workDir = Files.createTempDirectory("minicluster").toFile();
		int port = Integer.getInteger("namenode.port", 9000);
		String nameNodeUri = "hdfs://127.0.0.1:" + port;

		Configuration core = new Configuration(false);
		Configuration hdfs = new Configuration(false);
		Configuration yarn = new Configuration(false);
		core.set("fs.defaultFS", nameNodeUri);
		hdfs.set("dfs.permissions.enabled", "false");
		hdfs.set("dfs.replication", "1");

		MiniKdc kdc = null;
		String user = System.getProperty("user.name");
		File keytab = new File(confDir, "fire.keytab");
		if (kerberos) {
			Properties kdcConf = MiniKdc.createConf();
			kdcConf.setProperty(MiniKdc.KDC_BIND_ADDRESS, "127.0.0.1");
			kdcConf.setProperty(MiniKdc.KDC_PORT, "88");
			kdcConf.setProperty(MiniKdc.TRANSPORT, "UDP");
			kdc = new MiniKdc(kdcConf, workDir);
			kdc.start();
			keytab.delete();
			kdc.createPrincipal(keytab, user, "hdfs/localhost", "HTTP/localhost");
			Files.copy(kdc.getKrb5conf().toPath(), new File(confDir, "krb5.conf").toPath(), StandardCopyOption.REPLACE_EXISTING);

			core.set("hadoop.security.authentication", "kerberos");
			core.set("hadoop.proxyuser." + user + ".hosts", "*");
			core.set("hadoop.proxyuser." + user + ".groups", "*");
			hdfs.set("dfs.namenode.kerberos.principal", "hdfs/localhost@" + REALM);
			hdfs.set("dfs.namenode.keytab.file", keytab.getPath());
			hdfs.set("dfs.datanode.kerberos.principal", "hdfs/localhost@" + REALM);
			hdfs.set("dfs.datanode.keytab.file", keytab.getPath());
			hdfs.set("dfs.web.authentication.kerberos.principal", "HTTP/localhost@" + REALM);
			hdfs.set("dfs.web.authentication.kerberos.keytab", keytab.getPath());
			hdfs.set("dfs.block.access.token.enable", "true");
			hdfs.set("ignore.secure.ports.for.testing", "true");
			// the renewer of the HDFS delegation tokens that Spark's file reads ask for
			yarn.set("yarn.resourcemanager.principal", "yarn/localhost@" + REALM);
		}
		write(core, new File(confDir, "core-site.xml"));
		write(hdfs, new File(confDir, "hdfs-site.xml"));
		write(yarn, new File(confDir, "yarn-site.xml"));

		Configuration conf = new HdfsConfiguration();
		for (Map.Entry<String, String> e : core) {
			conf.set(e.getKey(), e.getValue());
		}
		for (Map.Entry<String, String> e : hdfs) {
			conf.set(e.getKey(), e.getValue());
		}
		conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, new File(workDir, "dfs").getPath());
		UserGroupInformation.setConfiguration(conf);
		MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf).nameNodePort(port).build();
		cluster.waitActive();

		// the server's configuration keys for this cluster
		System.out.println("{\"app_runOnCluster\":true,\"hadoop_HADOOP_CONF_DIR\":\"" + confDir + "\",\"hdfs_namenodeURI\":\"" + nameNodeUri + "\""
			+ (kerberos ? ",\"kerberos_enabled\":true,\"kerberos_principal\":\"" + user + "@" + REALM + "\",\"kerberos_keytab\":\"" + keytab
				+ "\",\"kerberos_KERBEROS_KDC\":\"127.0.0.1\",\"kerberos_KERBEROS_REALM\":\"" + REALM + "\"" : "")
			+ "}");
		return new MiniClusterLauncher(cluster, kdc);
	}

	static void write(Configuration conf, File file) throws Exception {
		try (OutputStream out = new FileOutputStream(file)) {
			conf.writeXml(out);
		}
	}

	@Override
	public void close() {
		cluster.shutdown();
		if (kdc != null) {
			kdc.stop();
		}
	}
}
