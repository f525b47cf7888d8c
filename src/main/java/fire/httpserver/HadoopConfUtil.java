package fire.httpserver;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;

public class HadoopConfUtil {

    public static String getHadoopConfDir(ConfigurationService configurationService) {
        return configurationService.hadoop_HADOOP_CONF_DIR;
    }

    // On a cluster the site files of the Hadoop conf dir are added; locally the defaults are kept.
    public static Configuration createConfiguration(boolean runOnCluster, String hadoopConfDir) {
        Configuration conf = new Configuration();
        if (!runOnCluster) {
            return conf;
        }

        conf.set("fs.hdfs.impl", DistributedFileSystem.class.getName());
        conf.set("fs.file.impl", LocalFileSystem.class.getName());
        conf.addResource(new Path(hadoopConfDir + "/core-site.xml"));
        conf.addResource(new Path(hadoopConfDir + "/hdfs-site.xml"));
        return conf;
    }

}
