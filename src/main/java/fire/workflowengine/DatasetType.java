package fire.workflowengine;

/**
 * The kinds of dataset a path can hold.
 */
public enum DatasetType {
	HIVE, CSV, JSON, PARQUET, AVRO
}
