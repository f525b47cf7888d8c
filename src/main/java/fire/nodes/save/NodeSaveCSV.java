package fire.nodes.save;

import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.SaveMode;

/**
 * Writes a dataframe as CSV files with a header line.
 */
public class NodeSaveCSV {

	public static void save(DataFrame df, SaveMode mode, String path) {
		df.write().format("com.databricks.spark.csv").option("header", "true").mode(mode).save(path);
	}
}
