/*
 * Reads a small preview of a CSV, JSON, Parquet, Avro or Excel file through the job's SQLContext
 * and returns it as a SampleData: the column names plus the first numTake rows, with each cell as
 * a string. Each shorter overload fixes numTake at 5. Column names always come from a FireSchema
 * built on the loaded DataFrame's schema. The CSV and Excel readers size the grid by the first
 * row's width, return empty arrays when no row is read, and write null cells as "null". The JSON,
 * Parquet and Avro readers size the grid by the schema's column count and write null cells as
 * empty strings.
 */
package fire.schema;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;

import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructType;

public class FetchSampleData {

	public static SampleData getCSVSampleData(JobContext jobContext, String path, String delimiter, boolean header) {
		return getCSVSampleData(jobContext, path, delimiter, header, 5);
	}

	public static SampleData getCSVSampleData(JobContext jobContext, String path, String delimiter, boolean header, int numTake) {

		// The header flag decides whether the first line supplies column names. With inferSchema
		// set to false, this reader does not scan the file to guess column types.
		DataFrame tdf = jobContext.sqlctx().read().format("com.databricks.spark.csv").option("header", String.valueOf(header)).option("inferSchema", "false")
				.option("delimiter", delimiter).load(path);

		// take brings at most numTake rows to the driver, and fewer if the file is shorter.
		Row[] rows = tdf.take(numTake);
		int numrows = rows.length;

		SampleData sampleData = new SampleData();

		// Without this early return, reading rows[0] below would fail on an empty file.
		if (numrows == 0) {

			sampleData.headers = new String[0];
			sampleData.cells = new String[0][0];

			return sampleData;
		}

		Row firstrow = rows[0];

		// The first row's width sets the column count for both the headers and every row of cells.
		int numcols = firstrow.size();

		sampleData.headers = new String[numcols];
		sampleData.cells = new String[numrows][numcols];

		StructType structType = tdf.schema();
		// The headers are copied from the FireSchema names built on the same schema the rows were
		// read with.
		FireSchema schema = new FireSchema(structType);

		for (int i = 0; i < numcols; i++) {
			sampleData.headers[i] = schema.colNames[i];

		}

		for (int i = 0; i < numrows; i++) {
			Row r = rows[i];

			for (int j = 0; j < numcols; j++) {

				// String concatenation turns a null cell into the text "null", not an empty
				// string.
				sampleData.cells[i][j] = "" + r.getAs(j);

			}

		}

		return sampleData;

	}

	public static SampleData getJsonSampleData(JobContext jobContext, String path) {
		return getJsonSampleData(jobContext, path, 5);
	}

	public static SampleData getJsonSampleData(JobContext jobContext, String path, int numTake) {

		SampleData sampleData = new SampleData();

		// Spark infers the JSON schema by scanning the file, so the column set is the union of
		// keys seen.
		DataFrame jsonFile = jobContext.sqlctx().read().json(path);

		StructType structType = jsonFile.schema();
		FireSchema schema = new FireSchema(structType);

		sampleData.headers = schema.colNames;

		Row[] rows = jsonFile.take(numTake);
		int numRows = rows.length;

		// Each row is sized to the header count. Given 3 rows and 4 columns, the grid is 3 by 4
		// even when a row holds nulls.
		sampleData.cells = new String[numRows][sampleData.headers.length];

		for (int i = 0; i < rows.length; i++) {

			String[] arr = new String[sampleData.headers.length];
			Row row = rows[i];

			for (int j = 0; j < arr.length; j++) {

				arr[j] = "";
				// Null cells become "" so that toString is never called on null.
				if (row.getAs(j) != null) {
					arr[j] = row.getAs(j).toString();
				}

			}

			sampleData.cells[i] = arr;

		}

		return sampleData;
	}

	public static SampleData getParquetSampleData(JobContext jobContext, String path) {
		return getParquetSampleData(jobContext, path, 5);
	}

	public static SampleData getParquetSampleData(JobContext jobContext, String path, int numTake) {

		SampleData sampleData = new SampleData();

		// The schema comes from the Parquet file's own metadata, so the headers are known before
		// any row is taken.
		DataFrame parquetFile = jobContext.sqlctx().parquetFile(path);

		StructType structType = parquetFile.schema();
		FireSchema schema = new FireSchema(structType);

		sampleData.headers = schema.colNames;

		Row[] rows = parquetFile.take(numTake);
		int numRows = rows.length;

		sampleData.cells = new String[numRows][sampleData.headers.length];

		for (int i = 0; i < rows.length; i++) {

			String[] arr = new String[sampleData.headers.length];
			Row row = rows[i];

			for (int j = 0; j < arr.length; j++) {
				arr[j] = "";
				if (row.getAs(j) != null) {
					arr[j] = row.getAs(j).toString();
				}

			}

			sampleData.cells[i] = arr;

		}

		return sampleData;
	}

	public static SampleData getAvroSampleData(JobContext jobContext, String path) {
		return getAvroSampleData(jobContext, path, 5);
	}

	public static SampleData getAvroSampleData(JobContext jobContext, String path, int numTake) {

		SampleData sampleData = new SampleData();

		// Avro is read through the spark-avro data source, and the column names come from the
		// file's schema.
		DataFrame avroFile = jobContext.sqlctx().read().format("com.databricks.spark.avro").load(path);

		StructType structType = avroFile.schema();
		FireSchema schema = new FireSchema(structType);

		sampleData.headers = schema.colNames;

		Row[] rows = avroFile.take(numTake);
		int numRows = rows.length;

		sampleData.cells = new String[numRows][sampleData.headers.length];

		for (int i = 0; i < rows.length; i++) {

			String[] arr = new String[sampleData.headers.length];
			Row row = rows[i];

			for (int j = 0; j < arr.length; j++) {

				// The null handling matches the JSON and Parquet readers, only written as if/else.
				if (row.getAs(j) != null) {

					arr[j] = row.getAs(j).toString();

				} else {

					arr[j] = "";

				}

			}

			sampleData.cells[i] = arr;

		}

		return sampleData;
	}

	public static SampleData getExcelSampleData(JobContext jobContext, String path, String delimiter, boolean header, int numTake) {

		// The Excel source takes the path from the "location" option, so load() is called with no
		// argument; "useHeader" makes the first sheet row the column names.
		DataFrame tdf = jobContext.sqlctx().read().format("com.crealytics.spark.excel").option("useHeader", "true").option("treatEmptyValuesAsNulls", "false")
				.option("inferSchema", "false").option("location", path).option("addColorColumns", "False").load();

		Row[] rows = tdf.take(numTake);
		int numrows = rows.length;

		SampleData sampleData = new SampleData();

		if (numrows == 0) {

			sampleData.headers = new String[0];
			sampleData.cells = new String[0][0];

			return sampleData;
		}

		Row firstrow = rows[0];

		int numcols = firstrow.size();

		sampleData.headers = new String[numcols];
		sampleData.cells = new String[numrows][numcols];

		StructType structType = tdf.schema();
		FireSchema schema = new FireSchema(structType);

		for (int i = 0; i < numcols; i++) {
			sampleData.headers[i] = schema.colNames[i];

		}

		for (int i = 0; i < numrows; i++) {
			Row r = rows[i];

			for (int j = 0; j < numcols; j++) {

				// As in the CSV reader, null cells become "null" here.
				sampleData.cells[i][j] = "" + r.getAs(j);

			}

		}

		return sampleData;

	}
}
