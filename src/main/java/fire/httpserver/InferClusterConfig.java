/*
 * Fills cluster-specific fields of a ConfigurationService from the local environment: the Hadoop
 * configuration files, the local host name and the jar files in the working directory. infer
 * switches the service to cluster mode and then overwrites three fields. Each inference falls back
 * to the field's current value when nothing better is found.
 */
package fire.httpserver;

import java.io.File;
import java.net.InetAddress;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

public class InferClusterConfig {

    public static void infer(ConfigurationService configurationService) {
        configurationService.app_runOnCluster = true;
        configurationService.hdfs_namenodeURI =
                inferNameNodeURI(configurationService, configurationService.hdfs_namenodeURI);
        configurationService.app_postMessageURL = inferPostMessageURL(configurationService, configurationService.app_postMessageURL);
        configurationService.app_sparkSubmitJar = inferSparkSubmitJar(configurationService, configurationService.app_sparkSubmitJar);
    }

    /**
     * Looks in the fire-core-lib folder under the working directory and returns the absolute path
     * of the first file whose name contains "fire", "core" and "-jar-with-dependencies.jar". The
     * order of the listing decides which file wins when several match. If the folder is missing,
     * listFiles returns null, the loop throws, and the catch keeps curValue.
     */
    public static String inferSparkSubmitJar(ConfigurationService configurationService, String curValue) {
        String result = curValue;
        try {
            String fireLibDir = System.getProperty("user.dir");
            fireLibDir = fireLibDir + "/fire-core-lib/";
            File folder = new File(fireLibDir);
            File[] listOfFiles = folder.listFiles();
            for(File file : listOfFiles) {
                if(file.isFile()) {
                    String nm = file.getName();
                    if(nm.contains("fire") && nm.contains("core") && nm.contains("-jar-with-dependencies.jar")) {
                        return file.getAbsolutePath();
                    }
                }
            }
            return result;
        } catch(Exception ex) {
            result = curValue;
        }
        return result;
    }

    public static String inferHIVEJDBCDBURL(ConfigurationService configurationService, String curValue) {
        String hadoopConfDir = configurationService.hadoop_HADOOP_CONF_DIR;
        Configuration conf = createConfiguration(hadoopConfDir);
        String result = "";
        return result;
    }

    /**
     * Builds an http callback address from this machine's host name on port 8080 with the path
     * /messageFromSparkJob. If the host name cannot be resolved, curValue is kept.
     */
    public static String inferPostMessageURL(ConfigurationService configurationService, String curValue) {
        String result = curValue;
        try {
            result = "http://" + InetAddress.getLocalHost().getHostName() + ":8080/messageFromSparkJob";
        } catch(Exception ex) {
            result = curValue;
        }
        return result;
    }

    public static String inferNameNodeURI(ConfigurationService configurationService, String curValue) {

        String hadoopConfDir = configurationService.hadoop_HADOOP_CONF_DIR;
        Configuration conf = createConfiguration(hadoopConfDir);
        String result = conf.get("fs.defaultFS");
        if (result.contains("file://")) {
            return configurationService.hdfs_namenodeURI;
        } else {
            return result;
        }


    }

    /**
     * Explicitly maps the hdfs and file schemes to their FileSystem classes. It then layers core,
     * hdfs, Hive and yarn site files in that order, so a key set in a later file overrides the
     * same key from an earlier one unless that key is marked final.
     */
    public static Configuration createConfiguration(String hadoopConfDir) {
        Configuration conf = new Configuration();
        conf.set("fs.hdfs.impl", org.apache.hadoop.hdfs.DistributedFileSystem.class.getName());
        conf.set("fs.file.impl", org.apache.hadoop.fs.LocalFileSystem.class.getName());
        conf.addResource(new Path(hadoopConfDir + "/core-site.xml"));
        conf.addResource(new Path(hadoopConfDir + "/hdfs-site.xml"));
        conf.addResource(new Path("/etc/hive/conf/hive-site.xml"));
        conf.addResource(new Path(hadoopConfDir + "/yarn-site.xml"));
        return conf;
    }

}
