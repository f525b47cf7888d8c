package fire.httpserver;

import org.apache.hadoop.conf.Configuration;

public class HadoopConfUtil {

    public static String getHadoopConfDir(ConfigurationService configurationService) {
        return configurationService.hadoop_HADOOP_CONF_DIR;
    }

    // On a cluster the site files of the Hadoop conf dir are added; locally the defaults are kept.
    public static Configuration createConfiguration(boolean runOnCluster, String hadoopConfDir) {
        return HdfsUtilNonKerberos.createConfiguration(runOnCluster, hadoopConfDir);
    }
}
