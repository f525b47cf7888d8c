/*
 * Turns a dataset path from a workflow into the form handed to Spark. Off-cluster the path is
 * returned unchanged. On a cluster, relative paths go under homeDir/userName, absolute ones get an
 * "hdfs:" scheme, and the configured namenode URI is put in front unless the path already names an
 * authority with "//".
 */
package fire.httpserver;

import org.apache.log4j.Logger;

public class SparkPathUtil {
	private static Logger log = Logger.getLogger(SparkPathUtil.class);
	public static String getSparkPath(ConfigurationService configurationService, String path,  String userName) {
		String homeDir = configurationService.hdfs_homeDir;
		// A missing or empty home directory falls back to "/user".
		if(homeDir == null || homeDir.length() == 0) {
			homeDir = "/user";
		}
		
		// Strips a single trailing slash so the join below does not produce "//".
		if(homeDir.endsWith("/")) {
			homeDir = homeDir.substring(0,homeDir.length()-1);
		}
		
		String sparkPath = path;
		if (configurationService.app_runOnCluster) {
			if (!path.startsWith("hdfs:")) {
				if (path.startsWith("/")) {
					path = "hdfs:" + path;
				} else {
					// relative paths live under the user's home directory
					String loggedInUser = userName;
					log.info("Logged In Application user : " + loggedInUser);
					path = "hdfs:" + homeDir + "/" + loggedInUser + "/" + path;
				}
			}
			
			// Only the first colon ends the scheme: the rest is the path, or a URI's authority and path.
			String[] split = path.split(":", 2);
			if (split.length > 1) {
				sparkPath = configurationService.hdfs_namenodeURI;
				if (split[1].startsWith("//")) {
					// hdfs://host:port/path names its namenode already
					sparkPath = "hdfs:";
				} else if (!split[1].startsWith("/")) {
					sparkPath += "/";
				}
				sparkPath += (split[1]);
			}
		}
	  return sparkPath;
	}
	

	public static String getSparkPath_DoesNotWork(ConfigurationService configurationService, String path,  String userName) {
		String homeDir = configurationService.hdfs_homeDir;
		if(homeDir == null || homeDir.length() == 0) {
			homeDir = "/user";
		}
		
		if(homeDir.endsWith("/")) {
			homeDir = homeDir.substring(0,homeDir.length()-1);
		}
		
		String sparkPath = path;
		if (configurationService.app_runOnCluster) {
			if (!path.startsWith("hdfs:")) {
				if (path.startsWith("/")) {
					path = "hdfs:" + path;
				} else {
					String loggedInUser = userName;
					log.info("Logged In Application user : " + loggedInUser);
					path = "hdfs:" + homeDir + "/" + loggedInUser + "/" + path;
				}
			}
			
			String[] split = path.split(":", 2);
			if (split.length > 1) {
				sparkPath = "hdfs://";
				if (split[1].startsWith("//")) {
					sparkPath = "hdfs:";
				} else if (!split[1].startsWith("/")) {
					sparkPath += "/";
				}
				sparkPath += (split[1]);
			}
		}
		System.out.println("SPARK PATH : " + sparkPath);
	  return sparkPath;
	}
	
}
