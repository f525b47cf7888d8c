/*
 * Computes an equal-width histogram of one column and emits it as a DataFrame of bucket index,
 * range label and count. The column is cast to double, and null or non-numeric values are dropped.
 * Spark's double-RDD histogram supplies the boundaries and counts. The same buckets go, in order,
 * to the workflow context together with the column's minimum and maximum. The histogram table, not
 * the input, is what the next nodes receive.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.DoubleFunction;
import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

import scala.Tuple2;

public class NodeHistoGramCal extends Node implements Serializable {

    public String inputCols;
    public int bins;
    public NodeHistoGramCal() {
    }

    public NodeHistoGramCal(int id, String name) {
        super(id, name);
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
        //Filter out the non-double data for taking out histogram
        DataFrame inputDf1 = dataFrame.select(functions.col(inputCols).cast(DataTypes.DoubleType)).na().drop();
        // histogram(bins) returns bins + 1 boundaries and bins counts. For example, values from 0
        // to 10 with bins 4 give boundaries 0, 2.5, 5, 7.5 and 10.
        Tuple2<double[], long[]> histogram = inputDf1.toJavaRDD().mapToDouble(new DoubleFunction<Row>() {
            @Override
            public double call(Row row) throws Exception {
                // After the cast and null drop, the single column is a non-null double, read back
                // through its string form.
                return Double.parseDouble(String.valueOf(row.get(0)));
            }
        }).histogram(bins);

        double[] x = histogram._1();
        long[] y = histogram._2();
        List<Row> rows = new ArrayList<Row>();
        Map<String, Object> summary = new LinkedHashMap<>();
        for (int n = 0; n < y.length; n++) {
            // Bucket n spans x[n] to x[n + 1], so iterating over y never reads past x. Bounds are
            // rounded to two decimals, so 2.499 becomes 2.5. Labels that round alike collapse into
            // one map entry, the later count replacing the earlier, while rows keeps both.
            String range = ((double) Math.round(x[n] * 100) / 100) + " - " + ((double) Math.round(x[n + 1] * 100) / 100);
            summary.put(range, y[n]);
            Row row = RowFactory.create(n, range, y[n]);
            rows.add(row);
        }
        // The first and last boundaries are the column's minimum and maximum, boxed for the
        // workflow-context call.
        Object min = x[0];
        Object max = x[x.length - 1];

        jobContext.workflowctx().histGramCal(this, inputCols, min, max, summary);
        JavaRDD<Row> rowRDD = jobContext.sc().parallelize(rows);

        // The output frame is built with a new SQLContext on the Spark context rather than with
        // jobContext.sqlctx().
        SQLContext sqlContext = new SQLContext(jobContext.sc());
        List<StructField> fields = new ArrayList<StructField>();
        fields.add(DataTypes.createStructField("index", DataTypes.IntegerType, false));
        fields.add(DataTypes.createStructField("range", DataTypes.StringType, false));
        fields.add(DataTypes.createStructField("count", DataTypes.LongType, false));
        StructType schema = DataTypes.createStructType(fields);
        DataFrame outdf = sqlContext.createDataFrame(rowRDD, schema);
        outdf.show();
        outdf.printSchema();
        passDataFrameToNextNodesAndExecute(jobContext, outdf);
    }

    /**
     * Discards the input schema; the types match the StructType that execute builds.
     */
    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
        // The output has only these three columns.
        FireSchema schema = new FireSchema();
        schema.addColumn("index", FireSchema.Type.INTEGER, FireSchema.MLType.NUMERIC);
        schema.addColumn("range", FireSchema.Type.STRING, FireSchema.MLType.TEXT);
        schema.addColumn("count", FireSchema.Type.LONG, FireSchema.MLType.NUMERIC);

        return schema;
    }
}
