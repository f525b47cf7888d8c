package fire.schemautil;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.linalg.Vectors;
import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SQLContext;

/**
 * Turns columns of a dataframe into the RDDs that mllib works on.
 */
public class DataFrameUtil {

	// one dense vector per row, of the given columns in their order
	public static JavaRDD<Vector> createVectorRDD(JavaSparkContext ctx, SQLContext sqlContext, String[] cols, DataFrame df) {
		DataFrame selected = df.select(SchemaUtil.getColumnsAsSeq(df, cols));
		return selected.javaRDD().map(new Function<Row, Vector>() {
			public Vector call(Row row) {
				double[] values = new double[row.size()];
				for (int i = 0; i < values.length; i++)
					values[i] = Double.parseDouble(String.valueOf((Object) row.get(i)));
				return Vectors.dense(values);
			}
		});
	}

	// the space separated words of the column, one list per row
	public static JavaRDD<ArrayList<String>> createArrayListOfStringsRDD(JavaSparkContext ctx, SQLContext sqlContext, String col, DataFrame df) {
		final String arrCol = col + "_array";
		DataFrame withArray = DataFrameConvertColumnToArray.call(ctx, sqlContext, df, col, arrCol);
		return withArray.select(arrCol).javaRDD().map(new Function<Row, ArrayList<String>>() {
			public ArrayList<String> call(Row row) {
				List<String> list = row.getList(0);
				return new ArrayList<String>(list);
			}
		});
	}
}
