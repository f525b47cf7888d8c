/*
 * Checks how getSparkPath turns a path into the one Spark should read under the given settings,
 * and what HdfsItem's main prints.
 */
package fire.httpserver;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Spark paths on and off the cluster, and HdfsItem's main.
 */
public class SparkPathUtilTest {

	@Test
	public void clusterPathsGoUnderTheNamenodeAndHomeDir() {
		ConfigurationService cs = new ConfigurationService();
		// Default settings are off the cluster, so the path comes back as given.
		assertEquals("data/x.csv", SparkPathUtil.getSparkPath(cs, "data/x.csv", "ann"));
		cs.app_runOnCluster = true;
		cs.hdfs_namenodeURI = "hdfs://127.0.0.1:8020";
		// On the cluster, an absolute path or an hdfs:/ path goes under namenodeURI, and a
		// relative one goes under the user's home, which is /user/ann by default.
		assertEquals("hdfs://127.0.0.1:8020/data/x.csv", SparkPathUtil.getSparkPath(cs, "/data/x.csv", "ann"));
		assertEquals("hdfs://127.0.0.1:8020/data/x.csv", SparkPathUtil.getSparkPath(cs, "hdfs:/data/x.csv", "ann"));
		assertEquals("hdfs://127.0.0.1:8020/user/ann/x.csv", SparkPathUtil.getSparkPath(cs, "x.csv", "ann"));
		// a full URI keeps its namenode, and a colon in the path stays
		assertEquals("hdfs://127.0.0.1:9000/data/x.csv", SparkPathUtil.getSparkPath(cs, "hdfs://127.0.0.1:9000/data/x.csv", "ann"));
		assertEquals("hdfs://127.0.0.1:8020/data/t=10:00.csv", SparkPathUtil.getSparkPath(cs, "/data/t=10:00.csv", "ann"));
		// homeDir already ends in a slash, yet the result has one slash before the user name.
		cs.hdfs_homeDir = "/home/";
		assertEquals("hdfs://127.0.0.1:8020/home/ann/x.csv", SparkPathUtil.getSparkPath(cs, "x.csv", "ann"));
	}

	@Test
	public void hdfsItemMainPrintsThePathWithoutTheScheme() {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush is on, so everything main prints reaches the buffer before System.out is
		// restored.
		System.setOut(new PrintStream(out, true));
		try {
			HdfsItem.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		assertEquals("/user/centos/ReadMe.txt", out.toString().trim());
	}
}
