/*
 * Adds a column that holds the space-separated words of a string column as an array of strings. It
 * does this with a StringArrayUDF registered as "audf" on the given SQLContext. The result keeps
 * every original column and adds the new one under the given name.
 */
package fire.schemautil;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.ArrayType;
import org.apache.spark.sql.types.DataTypes;

public class DataFrameConvertColumnToArray {

	public static DataFrame call(JavaSparkContext ctx, SQLContext sqlContext, DataFrame df, String inputCol, String inputColStringArrCol) {

		StringArrayUDF UDF = new StringArrayUDF();
		sqlContext.udf().register("audf", UDF,
				new ArrayType(DataTypes.StringType, true));
		df.registerTempTable("atable");
		// col("*") carries all existing columns through, and the UDF's output is appended last
		// under inputColStringArrCol.
		DataFrame results = df.select(functions.col("*"), functions.callUDF("audf", df.col(inputCol)).as(inputColStringArrCol));

		return results;
	}

}
