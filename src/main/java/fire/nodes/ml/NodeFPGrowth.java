/*
 * Turns one column of the incoming frame into string-list transactions through DataFrameUtil, then
 * runs FP-growth with the configured support and partition count. Every frequent itemset is
 * collected to the driver and becomes one row. The rows are published through NodePrintFirstNRows
 * under the title "Frequent Itemsets".
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.nodes.util.NodePrintFirstNRows;
import fire.schemautil.DataFrameUtil;
import fire.workflowengine.Node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.mllib.fpm.FPGrowth;
import org.apache.spark.mllib.fpm.FPGrowthModel;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;

/**
 * Runs FP-growth on transactions built from one column and outputs the frequent itemsets (items,
 * count) as a table; downstream nodes receive the input DataFrame unchanged.
 */
public class NodeFPGrowth extends Node implements Serializable {
  public String transactionCol = "c1";
  /**
   * minSupport is a fraction of transactions: with 50 transactions and 0.2, an itemset must occur
   * in at least 10 of them to be kept.
   */
  public double minSupport = 0.2;
  public int numPartitions = 10;

  public NodeFPGrowth() {

  }

  public NodeFPGrowth(int id, String name) {
    super(id, name);
  }

  public NodeFPGrowth(int id, String name, String transactionCol) {
    super(id, name);
    this.transactionCol = transactionCol;
  }

  /**
   * minSupport arrives as a float and widens to double, so 0.1f is stored as about 0.10000000149.
   */
  public NodeFPGrowth(int id, String name, String transactionCol, float minSupport, int numPartitions) {
    super(id, name);
    this.transactionCol = transactionCol;
    this.minSupport = minSupport;
    this.numPartitions = numPartitions;
  }

  @Override
  public void execute(JobContext jobContext) throws Exception {
    JavaRDD<ArrayList<String>> transactions =
            DataFrameUtil.createArrayListOfStringsRDD(jobContext.sc(), jobContext.sqlctx(), transactionCol, dataFrame);
    dataFrame.show();
    // collect forces the transaction RDD to be computed and its result is discarded; FP-growth
    // below computes what it needs itself.
    transactions.collect();


    FPGrowth fpg = new FPGrowth()
            .setMinSupport(minSupport)
            .setNumPartitions(numPartitions);
    FPGrowthModel<String> model = fpg.run(transactions);

    List<Row> itemsets = new ArrayList<Row>();
    // Each row holds the itemset's Java list in toString form, such as [a, b], with its frequency.
    // The number of rows grows with the number of itemsets found.
    for (FPGrowth.FreqItemset<String> itemset : model.freqItemsets().toJavaRDD().collect()) {
      itemsets.add(RowFactory.create(itemset.javaItems().toString(), itemset.freq()));
    }
    // count is LongType because freq() returns a long.
    StructType schema = new StructType().add("items", DataTypes.StringType).add("count", DataTypes.LongType);
    NodePrintFirstNRows.outputDataFrameToJobContext(jobContext, jobContext.sqlctx().createDataFrame(itemsets, schema),
            this, 10000, "Frequent Itemsets");

    passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
  }
}
