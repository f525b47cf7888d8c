package fire.httpserver;

import fire.context.JobContext;
import fire.schema.FetchSampleData;
import fire.schema.InferSchema;
import fire.schema.SampleData;
import fire.workflowengine.FireSchema;

import java.security.PrivilegedExceptionAction;

import org.apache.hadoop.security.UserGroupInformation;

public class AvroSchemaUtil {

    public static int NUM_TAKE_ROWS = 20;

    public static SampleData getAvroSampleData(ConfigurationService configurationService, String path, String userName) throws Exception {
        if (!configurationService.app_runOnCluster) {
            return getAvroSampleDataCommon(configurationService, path);
        }

        if (!configurationService.kerberos_enabled) {
            try {
                UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
                SampleData sampleData = ugi.doAs(new PrivilegedExceptionAction<SampleData>() {
                    public SampleData run() throws Exception {
                        return getAvroSampleDataCommon(configurationService, path);
                    }
                });
                return sampleData;
            } catch (Exception ex) {
                NestedExceptionUtil.handleNestedException(ex);
            }
        }

        SampleData sampleData = new SampleData();
        try {
            UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
            sampleData = ugi.doAs(new PrivilegedExceptionAction<SampleData>() {
                public SampleData run() throws Exception {
                    return getAvroSampleDataCommon(configurationService, path);
                }
            });
        } catch (Exception ex) {
            NestedExceptionUtil.handleNestedException(ex);
        }

        return sampleData;
    }

    private static SampleData getAvroSampleDataCommon(ConfigurationService configurationService, String path) {
        String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);
        JobContext jobContext = ContextSingleton.createJobContext(configurationService.app_runOnCluster, hadoopConfDir, configurationService.spark_sql_context, configurationService.app_vars);
        SampleData sampleData = FetchSampleData.getAvroSampleData(jobContext, path, NUM_TAKE_ROWS);
        return sampleData;
    }

    public static FireSchema getAvroSchema(ConfigurationService configurationService, String path, String userName) throws Exception {
        if (!configurationService.app_runOnCluster) {
            return getAvroSchemaCommon(configurationService, path);
        }

        if (!configurationService.kerberos_enabled) {
            try {
                UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
                FireSchema schema = ugi.doAs(new PrivilegedExceptionAction<FireSchema>() {
                    public FireSchema run() throws Exception {
                        return getAvroSchemaCommon(configurationService, path);
                    }
                });
                return schema;
            } catch (Exception ex) {
                NestedExceptionUtil.handleNestedException(ex);
            }
        }

        FireSchema schema = new FireSchema();
        try {
            UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
            schema = ugi.doAs(new PrivilegedExceptionAction<FireSchema>() {
                public FireSchema run() throws Exception {
                    return getAvroSchemaCommon(configurationService, path);
                }
            });
        } catch (Exception ex) {
            NestedExceptionUtil.handleNestedException(ex);
        }

        return schema;
    }

    private static FireSchema getAvroSchemaCommon(ConfigurationService configurationService, String path) {
        String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);
        JobContext jobContext = ContextSingleton.createJobContext(configurationService.app_runOnCluster, hadoopConfDir, configurationService.spark_sql_context, configurationService.app_vars);
        FireSchema schema = InferSchema.getAvroSchema(jobContext, path);
        return schema;
    }
}
