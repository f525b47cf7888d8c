/*
 * Loads a JSON, Parquet, Avro or Excel file through the job's SQLContext only to read its schema,
 * which it returns wrapped in a FireSchema. The JSON schema is inferred by Spark scanning the
 * data, while the Parquet and Avro schemas come from the files' own metadata. The Excel file is
 * read with its first row as column names and without type inference. No rows are collected by
 * these methods.
 */
package fire.schema;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;

import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.types.StructType;

public class InferSchema {

	public static FireSchema getJsonSchema(JobContext jobContext, String path) {

		DataFrame jsonFile = jobContext.sqlctx().read().json(path);
		StructType structType = jsonFile.schema();
		FireSchema schema = new FireSchema(structType);

		return schema;
	}

	public static FireSchema getParquetSchema(JobContext jobContext, String path) {

		DataFrame parquetFile = jobContext.sqlctx().read().parquet(path);
		StructType structType = parquetFile.schema();
		FireSchema schema = new FireSchema(structType);

		return schema;
	}

	public static FireSchema getAvroSchema(JobContext jobContext, String path) {

		DataFrame avroFile = jobContext.sqlctx().read().format("com.databricks.spark.avro").load(path);

		StructType structType = avroFile.schema();
		FireSchema schema = new FireSchema(structType);

		return schema;
	}

	public static FireSchema getExcelSchema(JobContext jobContext, String path) {

		// These options match the Excel preview reader, so the schema returned here lines up with
		// the headers that reader reports.
		DataFrame tdf = jobContext.sqlctx().read().format("com.crealytics.spark.excel").option("useHeader", "true").option("treatEmptyValuesAsNulls", "false")
				.option("inferSchema", "false").option("location", path).option("addColorColumns", "False").load();

		StructType structType = tdf.schema();
		FireSchema schema = new FireSchema(structType);

		return schema;
	}

}
