/*
 * Fetches sample rows for a path by first detecting its dataset type and then delegating to the
 * matching format helper. Hive datasets use the path as given, while file formats first have it
 * translated through SparkPathUtil for the requesting user. An unrecognized type yields an empty
 * SampleData.
 */
package fire.httpserver;

import fire.schema.SampleData;
import fire.workflowengine.DatasetType;
import fire.workflowengine.FireSchema;

import org.apache.log4j.Logger;

public class SampleDataUtil {
    private static Logger log = Logger.getLogger(SampleDataUtil.class);

    /**
     * A null or empty delimiter becomes ",", and currentSchema reaches only the Hive reader.
     */
    public static SampleData getSampleDataForPath(ConfigurationService configurationService, String path, String delimiter,
                                          boolean header, FireSchema currentSchema, String userName) throws Exception
    {
        DatasetType datasetType = GetDatasetType.getDatasetTypeOfPath(configurationService, path, userName);

        if(delimiter == null || delimiter.length() == 0)
            delimiter = ",";

        log.info( datasetType );

        if(datasetType == DatasetType.HIVE) {
            // Hive paths skip the Spark path translation.
            return HiveSchemaUtil.getHiveSampleData(configurationService, path, currentSchema, userName);
        }

        String sparkPath = SparkPathUtil.getSparkPath(configurationService, path, userName);
        System.out.println("SPARKPATH : " + sparkPath);

        if(datasetType == DatasetType.CSV)  {
            if(delimiter == null || delimiter.length() == 0)
                delimiter = ",";
            return CSVSchemaUtil.getCSVSampleData(configurationService, sparkPath, delimiter, header, userName);
        } else if(datasetType == DatasetType.JSON)  {
            return JsonSchemaUtil.getJsonSampleData(configurationService, sparkPath, userName);
        }  else if(datasetType == DatasetType.PARQUET)  {
            return ParquetSchemaUtil.getParquetSampleData(configurationService, sparkPath, userName);
        } else if(datasetType == DatasetType.AVRO) {
            return AvroSchemaUtil.getAvroSampleData(configurationService, sparkPath, userName);
        } else {
            // Any type other than HIVE, CSV, JSON, PARQUET and AVRO gets an empty sample rather
            // than an exception.
            SampleData result = new SampleData();
            return result;
        }
    }

}
