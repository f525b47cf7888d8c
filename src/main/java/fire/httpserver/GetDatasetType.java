/*
 * Decides how a dataset path is read: a hive: prefix first, then the path's extension, then the
 * first visible data file listed under the path.
 */
package fire.httpserver;

import fire.workflowengine.DatasetType;

public class GetDatasetType {

    public static DatasetType getDatasetTypeOfPath(ConfigurationService configurationService, String path, String userName) throws Exception {
        // The test ignores case, so HIVE:db:t counts too.
        if (path.toLowerCase().startsWith("hive:")) {
            return DatasetType.HIVE;
        }

        DatasetType datasetType = getDatasetTypeOfName(path);
        // Only a CSV answer is checked further, because CSV is also the fallback for names without
        // a known extension.
        if (datasetType != DatasetType.CSV) {
            return datasetType;
        }

        // a directory, such as Spark's output, takes the type of its data files
        for (HdfsItem item : FireServerUtilHdfs.hdfs_listEntries(userName, configurationService, path)) {
            // Names starting with _ or . such as _SUCCESS are skipped; the first remaining file
            // decides, so part-0.parquet gives PARQUET.
            if (!item.isDirectory() && !item.getName().startsWith("_") && !item.getName().startsWith(".")) {
                return getDatasetTypeOfName(item.getName());
            }
        }
        return DatasetType.CSV;
    }

    // by extension; anything else is read as CSV
    private static DatasetType getDatasetTypeOfName(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".json")) {
            return DatasetType.JSON;
        }
        if (lower.endsWith(".parquet")) {
            return DatasetType.PARQUET;
        }
        if (lower.endsWith(".avro")) {
            return DatasetType.AVRO;
        }
        return DatasetType.CSV;
    }

}
