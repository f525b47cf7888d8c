/*
 * Answers the web app's CSV requests: sample rows, or a schema inferred by spark-csv. Public
 * methods run as the named user through UserUtil.runAsUser; their private twins build a JobContext
 * from the request configuration and read the path with it. Schema inference either loads the file
 * directly with the delimiter string or, when a filter text is given, reads it as text first,
 * drops the matching lines and parses the rest with CsvParser.
 */
package fire.httpserver;

import com.databricks.spark.csv.CsvParser;

import fire.context.JobContext;
import fire.schema.FetchSampleData;
import fire.schema.SampleData;
import fire.workflowengine.FireSchema;

import java.security.PrivilegedExceptionAction;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.sql.DataFrame;

public class CSVSchemaUtil {

    /**
     * Rows taken for a sample, passed to FetchSampleData; public and not final, so changing it
     * affects every later request.
     */
    public static int NUM_TAKE_ROWS = 20;

    public static SampleData getCSVSampleData(final ConfigurationService configurationService, final String path, final String delimiter,
                                              final boolean header, String userName) throws Exception {
        return UserUtil.runAsUser(configurationService, userName, new PrivilegedExceptionAction<SampleData>() {
            public SampleData run() {
                return getCSVSampleDataCommon(configurationService, path, delimiter, header);
            }
        });
    }

    private static SampleData getCSVSampleDataCommon(ConfigurationService configurationService, String path, String delimiter, boolean header) {
        String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);
        JobContext jobContext = ContextSingleton.createJobContext(configurationService.app_runOnCluster, hadoopConfDir, configurationService.spark_sql_context, configurationService.app_vars);
        SampleData sampleData = FetchSampleData.getCSVSampleData(jobContext, path, delimiter, header, NUM_TAKE_ROWS);
        return sampleData;
    }

    public static FireSchema getCSVSchemaUsingDatabricksAndSparkflows(final ConfigurationService configurationService, final String path, final String delimiter,
                                                                      final String filterLinesContaining, final boolean header, FireSchema currentSchema,
                                                                      String userName) throws Exception {
        return UserUtil.runAsUser(configurationService, userName, new PrivilegedExceptionAction<FireSchema>() {
            public FireSchema run() {
                return getCSVSchemaCommon(configurationService, path, delimiter, filterLinesContaining, header);
            }
        });
    }

    // spark-csv infers the column types
    private static FireSchema getCSVSchemaCommon(ConfigurationService configurationService, String path, String delimiter,
                                                 String filterLinesContaining, boolean header) {
        String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);
        JobContext jobContext = ContextSingleton.createJobContext(configurationService.app_runOnCluster, hadoopConfDir, configurationService.spark_sql_context, configurationService.app_vars);

        DataFrame df;
        // A null or empty filter takes the direct read, since every line contains the empty string
        // and the text pass would then drop all lines.
        if (filterLinesContaining != null && filterLinesContaining.length() > 0) {
            // lines holding the filter text are dropped before parsing
            JavaRDD<String> lines = jobContext.sc().textFile(path).filter(new Function<String, Boolean>() {
                public Boolean call(String line) {
                    // A plain case-sensitive substring test; a header line holding the text is
                    // dropped too, so with header on the next kept line is taken as the header.
                    return !line.contains(filterLinesContaining);
                }
            });
            // Only the first character of delimiter is used here, so "||" splits on '|'; an empty
            // delimiter throws StringIndexOutOfBoundsException.
            df = new CsvParser().withUseHeader(header).withDelimiter(delimiter.charAt(0)).withInferSchema(true)
                    .csvRdd(jobContext.sqlctx(), lines.rdd());
        } else {
            // On this path the delimiter string goes to spark-csv as given.
            df = jobContext.sqlctx().read().format("com.databricks.spark.csv").option("header", String.valueOf(header))
                    .option("inferSchema", "true").option("delimiter", delimiter).load(path);
        }
        // The inferred StructType becomes a FireSchema; inferSchema makes spark-csv scan the data
        // to choose the column types.
        return new FireSchema(df.schema());
    }
}
