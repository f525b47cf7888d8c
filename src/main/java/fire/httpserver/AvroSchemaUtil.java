/*
 * Answers the web app's requests for an Avro file's schema or sample rows. Each public method runs
 * its work as the named user through UserUtil.runAsUser, and its private twin builds a JobContext
 * from the request's configuration and hands it with the path to the schema package.
 */
package fire.httpserver;

import fire.context.JobContext;
import fire.schema.FetchSampleData;
import fire.schema.InferSchema;
import fire.schema.SampleData;
import fire.workflowengine.FireSchema;

import java.security.PrivilegedExceptionAction;

public class AvroSchemaUtil {

    /**
     * Rows taken for a sample; public and not final, so a change here applies to every later
     * sample request.
     */
    public static int NUM_TAKE_ROWS = 20;

    public static SampleData getAvroSampleData(final ConfigurationService configurationService, final String path, String userName) throws Exception {
        // The anonymous action's result becomes this method's result, and what it throws leaves
        // through runAsUser's throws Exception.
        return UserUtil.runAsUser(configurationService, userName, new PrivilegedExceptionAction<SampleData>() {
            public SampleData run() {
                return getAvroSampleDataCommon(configurationService, path);
            }
        });
    }

    private static SampleData getAvroSampleDataCommon(ConfigurationService configurationService, String path) {
        String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);
        // A JobContext is created for each request from the cluster flag, the Hadoop conf dir, the
        // SQL context setting and the app variables of the configuration.
        JobContext jobContext = ContextSingleton.createJobContext(configurationService.app_runOnCluster, hadoopConfDir, configurationService.spark_sql_context, configurationService.app_vars);
        SampleData sampleData = FetchSampleData.getAvroSampleData(jobContext, path, NUM_TAKE_ROWS);
        return sampleData;
    }

    public static FireSchema getAvroSchema(final ConfigurationService configurationService, final String path, String userName) throws Exception {
        return UserUtil.runAsUser(configurationService, userName, new PrivilegedExceptionAction<FireSchema>() {
            public FireSchema run() {
                return getAvroSchemaCommon(configurationService, path);
            }
        });
    }

    private static FireSchema getAvroSchemaCommon(ConfigurationService configurationService, String path) {
        String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);
        JobContext jobContext = ContextSingleton.createJobContext(configurationService.app_runOnCluster, hadoopConfDir, configurationService.spark_sql_context, configurationService.app_vars);
        FireSchema schema = InferSchema.getAvroSchema(jobContext, path);
        return schema;
    }
}
