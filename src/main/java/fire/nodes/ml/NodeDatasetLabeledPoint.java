/*
 * Builds a fixed four-row DataFrame of labeled points, prints its columns, schema, column types
 * and first row to standard output, and sends it to the following nodes. The sample values are
 * hard-coded, and the node's incoming dataFrame field is never read.
 */
package fire.nodes.ml;

import com.google.common.collect.Lists;

import fire.context.JobContext;
import fire.nodes.dataset.NodeDataset;

import java.util.List;

import org.apache.spark.mllib.linalg.Vectors;
import org.apache.spark.mllib.regression.LabeledPoint;
import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructType;

import scala.Tuple2;

public class NodeDatasetLabeledPoint extends NodeDataset {

  public NodeDatasetLabeledPoint() {

  }
  public NodeDatasetLabeledPoint(int id, String name) {
    super(id, name);
  }

  @Override
  public void execute(JobContext jobContext) throws Exception {
    // Prepare labeled training points.
    List<LabeledPoint> localTraining = Lists.newArrayList(
            new LabeledPoint(1.0, Vectors.dense(0.0, 1.1, 0.1)),
            new LabeledPoint(0.0, Vectors.dense(2.0, 1.0, -1.0)),
            new LabeledPoint(0.0, Vectors.dense(2.0, 1.3, 1.0)),
            new LabeledPoint(1.0, Vectors.dense(0.0, 1.2, -0.5)));
    // The bean-class overload of createDataFrame derives the columns from LabeledPoint itself, so
    // the printing steps below show which columns and types that produces.
    DataFrame training = jobContext.sqlctx().createDataFrame(jobContext.sc().parallelize(localTraining), LabeledPoint.class);

    String[] cols = training.columns();
    for (String col : cols) {
        System.out.println(col);
    }
    StructType structType = training.schema();
    System.out.println(structType.toString());
    Tuple2<String, String>[] dtypes = training.dtypes();
    for (Tuple2<String, String> col: dtypes) {
        System.out.println(col._1() + " " + col._2().toString());
    }
    training.printSchema();
    training.show();
    Row row = training.first();
    System.out.println(row.toString());


    // The hard-coded frame goes downstream, so whatever reached this node from upstream is
    // replaced by the four sample rows.
    passDataFrameToNextNodesAndExecute(jobContext, training);
  }

}
