package fire.nodes.ml;

import fire.context.JobContext;
import fire.schemautil.DataFrameUtil;
import fire.workflowengine.Node;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.mllib.fpm.FPGrowth;

/**
 * Runs FP-growth on transactions built from one column; the mined model is not kept, so downstream
 * nodes receive the input DataFrame unchanged.
 */
public class NodeFPGrowth extends Node implements Serializable {
  public String transactionCol = "c1";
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
    // collect() pulls every transaction to the driver and drops the result, forcing the RDD to be
    // evaluated before training starts.
    transactions.collect();


    FPGrowth fpg = new FPGrowth()
            .setMinSupport(0.2)
            .setNumPartitions(10);
    fpg.run(transactions);

    passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
  }
}
