/*
 * Gives the schema and sample rows of a Hive table named by a hive:db:table path, fetched through
 * FireServerUtilHive as the given user.
 */
package fire.httpserver;

import fire.schema.SampleData;
import fire.workflowengine.FireSchema;

public class HiveSchemaUtil {

    // path is "hive:db:table"
    public static FireSchema getHiveSchema(ConfigurationService configurationService, String path, FireSchema currentSchema, String userName) throws Exception {
        // "hive:sales:orders" splits into hive, sales, orders; fewer than three parts throws
        // ArrayIndexOutOfBoundsException.
        String[] parts = path.split(":");
        return FireServerUtilHive.hive_getTableSchema(userName, parts[1], parts[2], configurationService);
    }

    public static SampleData getHiveSampleData(ConfigurationService configurationService, String path, FireSchema currentSchema, String userName) throws Exception {
        String[] parts = path.split(":");
        SampleData sampleData = new SampleData();
        // Only colNames of the fetched schema are used as headers.
        sampleData.headers = FireServerUtilHive.hive_getTableSchema(userName, parts[1], parts[2], configurationService).colNames;
        sampleData.cells = FireServerUtilHive.hive_getTableRows(userName, parts[1], parts[2], configurationService);
        return sampleData;
    }

}
