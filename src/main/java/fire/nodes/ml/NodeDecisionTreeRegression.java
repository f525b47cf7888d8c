/*
 * Configures a Spark ML decision-tree regressor from public fields, applying only settings that
 * differ from the values the checks treat as defaults. execute then offers the regressor to a
 * following pipeline stage, an evaluator and a parameter grid. A model is fitted and sent
 * downstream only when none of these accepts it and an input frame is present. The *Grid strings
 * supply the values of a tuning grid over minInfoGain, maxBins and maxDepth.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.util.parse.ParseDouble;
import fire.util.parse.ParseInt;

import java.io.Serializable;

import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.ml.regression.DecisionTreeRegressionModel;
import org.apache.spark.ml.regression.DecisionTreeRegressor;
import org.apache.spark.ml.tuning.ParamGridBuilder;

public class NodeDecisionTreeRegression extends NodePredictor implements Serializable {
  public int maxDepth;
  public int maxBins;
  public String impurity;
  public double minInfoGain;
  public int minInstancesPerNode;
  public Long seed;
  public int checkpointInterval;
  public int maxMemoryInMB;
  public boolean cacheNodeIds;

  public String minInfoGainGrid = null;
  public String maxBinsGrid = null;
  public String maxDepthGrid = null;

  public NodeDecisionTreeRegression() {

  }
  public NodeDecisionTreeRegression(int id, String name) {
    super(id, name);
  }

  /**
   * Only grid strings that parse to a non-empty array become grid axes. If none do, build returns
   * a single empty ParamMap, and the inherited overload decides whether that counts as passed.
   */
  public boolean passParamMapToNextNodes(JobContext jobContext, DecisionTreeRegressor tr) {
    ParamGridBuilder gridBuilder = new ParamGridBuilder();

    double[] minInfoGainGridDouble = ParseDouble.toDoubleArray(minInfoGainGrid);
    if (minInfoGainGridDouble.length > 0) {
      gridBuilder.addGrid(tr.minInfoGain(), minInfoGainGridDouble);
    }
    int[] maxBinsInt = ParseInt.toIntArray(maxBinsGrid);
    if (maxBinsInt.length > 0) {
      gridBuilder.addGrid(tr.maxBins(), maxBinsInt);
    }
    int[] maxDepthInt = ParseInt.toIntArray(maxDepthGrid);
    if (maxDepthInt.length > 0) {
      gridBuilder.addGrid(tr.maxDepth(), maxDepthInt);
    }
    ParamMap[] paramGrid = gridBuilder.build();

    return passParamMapToNextNodes(jobContext, paramGrid);
  }

  @Override
  public void execute(JobContext jobContext) throws Exception {
    DecisionTreeRegressor dtr = new DecisionTreeRegressor();
    dtr.setFeaturesCol(featuresCol);
    dtr.setLabelCol(labelCol);
    if (predictionCol != null && predictionCol.trim().length() > 0) {
      dtr.setPredictionCol(predictionCol);
    }
    // A field equal to its literal is skipped, so the regressor keeps its own setting. Primitive
    // fields left at 0 differ from 5, 32, 1, 10 and 256, so they are set explicitly.
    if (maxDepth != 5) {
      dtr.setMaxDepth(maxDepth);
    }
    if (maxBins != 32) {
      dtr.setMaxBins(maxBins);
    }
    // variance is the impurity this check skips, and any other non-null name is handed to
    // setImpurity unchecked.
    if (impurity != null && !impurity.equals("variance")) {
      dtr.setImpurity(impurity);
    }
    // Unlike in the classifier node, a seed of 0 is treated like null and never applied. The boxed
    // Long is unboxed for the comparison only after the null test passes.
    if (seed != null && seed != 0) {
      dtr.setSeed(seed);
    }
    if (minInfoGain != 0) {
      dtr.setMinInfoGain(minInfoGain);
    }
    if (minInstancesPerNode != 1) {
      dtr.setMinInstancesPerNode(minInstancesPerNode);
    }
    if (checkpointInterval != 10) {
      dtr.setCheckpointInterval(checkpointInterval);
    }
    if (maxMemoryInMB != 256) {
      dtr.setMaxMemoryInMB(maxMemoryInMB);
    }
    if (cacheNodeIds) {
      dtr.setCacheNodeIds(cacheNodeIds);
    }

    // All three hand-offs run, in this order, before their results are combined.
    boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, dtr);
    boolean passedEstimator = passEstimatorToNextNodes(jobContext, dtr);
    boolean passedParamMap = passParamMapToNextNodes(jobContext, dtr);

    if (!passedToPipeline && !passedEstimator && !passedParamMap) {
      if (dataFrame != null) {
        // Fitting happens only when no downstream node accepted the regressor and the frame is
        // non-null.
        DecisionTreeRegressionModel dtrmodel = dtr.fit(dataFrame);
        passModelToNextNodes(jobContext, dtrmodel);

        passDataFrameToNextNodes(jobContext, dataFrame);
      }

      // Runs the next nodes whether or not a model was fitted, with the frame as it arrived.
      executeNextNodes(jobContext, dataFrame);
    } else {
      passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
    }
  }

}
