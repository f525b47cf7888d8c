package fire.httpserver;

/**
 * Settings the web app sends with each request as JSON. A request without them runs locally
 * with these defaults.
 */
public class ConfigurationService {

    public boolean app_runOnCluster = false;
    public String app_postMessageURL = null;
    public String app_sparkSubmitJar = "";
    public String app_vars = "";

    public String spark_sql_context = "";

    public String hadoop_HADOOP_CONF_DIR = "";

    public String hdfs_namenodeURI = "";
    public String hdfs_homeDir = "";

    public String hive_JDBC_DRIVER = "";
    public String hive_JDBC_DB_URL = "";

    public boolean kerberos_enabled = false;
    public String kerberos_principal = "";
    public String kerberos_keytab = "";
    public String kerberos_KERBEROS_KDC = "";
    public String kerberos_KERBEROS_REALM = "";
    public String kerberos_hiveServer2Principal = "";

}
