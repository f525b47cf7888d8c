/*
 * Infers a FireSchema for a dataset path. It first asks GetDatasetType for the path's type, then
 * dispatches to the schema utility for that format. Hive paths go to HiveSchemaUtil with the raw
 * path, while file formats first have their path converted by SparkPathUtil. getType separately
 * classifies one string value.
 */
package fire.httpserver;

import fire.workflowengine.DatasetType;
import fire.workflowengine.FireSchema;

import org.apache.log4j.Logger;

public class FireSchemaUtil {

	private static Logger log = Logger.getLogger(FireSchemaUtil.class);

	public static FireSchema getSchemaForPath(ConfigurationService configurationService, String path, String delimiter, 
	        String filterLinesContaining,boolean header, FireSchema currentSchema,String userName) throws Exception {
	    
	    DatasetType datasetType = GetDatasetType.getDatasetTypeOfPath(configurationService,path,userName);
	    log.info(datasetType);
	    
	    // This is checked before the Spark path conversion because the Hive lookup takes the path
	    // as given.
	    if ( datasetType == DatasetType.HIVE ) {
	        return HiveSchemaUtil.getHiveSchema(configurationService,path,currentSchema,userName);
	    }

	    String sparkPath = SparkPathUtil.getSparkPath(configurationService,path,userName);
	    
	    if ( datasetType == DatasetType.CSV ) {
	        if ( delimiter == null || delimiter.length() == 0 ) {
	            delimiter = ",";
	        }
	        // Any non-empty filter forces header to true, overriding the value the caller passed.
	        if ( filterLinesContaining != null && filterLinesContaining.length() > 0 ) {
	            header = true;
	        }
	        return CSVSchemaUtil.getCSVSchemaUsingDatabricksAndSparkflows(configurationService,sparkPath,delimiter,filterLinesContaining,header,currentSchema,userName);
	    } else if ( datasetType == DatasetType.JSON ) {
	        return JsonSchemaUtil.getJsonSchema(configurationService,sparkPath,userName);
	    } else if ( datasetType == DatasetType.PARQUET ) {
	        return ParquetSchemaUtil.getParquetSchema(configurationService,sparkPath,userName);
	    } else if ( datasetType == DatasetType.AVRO ) {
	        return AvroSchemaUtil.getAvroSchema(configurationService,sparkPath,userName);
	    } 
	    // Reached for any dataset type other than HIVE, CSV, JSON, PARQUET or AVRO.
	    return null;
	}
    

    /**
     * Tries int first, then double, else STRING. For example "42" gives INTEGER, "4.2", "1e3" and
     * "3000000000" (beyond int range) give DOUBLE, and "abc" gives STRING. Null also gives STRING,
     * because both parse failures are caught as Exception.
     */
    public static FireSchema.Type getType(String value) {
        try {
            Integer.parseInt(value);
            return FireSchema.Type.INTEGER;
        } catch (Exception e) {
            try {
                Double.parseDouble(value);
                return FireSchema.Type.DOUBLE;
            } catch (Exception e1) {           
            }
        }
        return FireSchema.Type.STRING;
    }


}
