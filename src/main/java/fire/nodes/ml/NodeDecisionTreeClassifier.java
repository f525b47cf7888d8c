/*
 * Configures a Spark ML decision-tree classifier from public fields, then either hands it to
 * downstream nodes or fits it itself. A setting is applied only when it differs from the value its
 * check treats as the default. execute offers the classifier as a pipeline stage, as an estimator
 * and as a parameter grid, in that order. Only if none of the three is taken and an input frame
 * exists is a model fitted and sent on. The three *Grid strings feed the tuning grid.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.util.parse.ParseDouble;
import fire.util.parse.ParseInt;

import java.io.Serializable;

import org.apache.spark.ml.classification.DecisionTreeClassificationModel;
import org.apache.spark.ml.classification.DecisionTreeClassifier;
import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.ml.tuning.ParamGridBuilder;

public class NodeDecisionTreeClassifier extends NodePredictor implements Serializable {
  public String probabilityCol;
  public String rawPredictionCol;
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

  public NodeDecisionTreeClassifier() {

  }
  public NodeDecisionTreeClassifier(int id, String name) {
    super(id, name);
  }

  /**
   * Adds a grid axis only for grid strings that parse to a non-empty array. ParamGridBuilder forms
   * the cartesian product, so two minInfoGain values, three maxDepth values and no maxBins values
   * build 2 × 3 = 6 ParamMaps. The call below resolves to the inherited ParamMap[] overload, and
   * its result is returned as is.
   */
  public boolean passParamMapToNextNodes(JobContext jobContext, DecisionTreeClassifier tc) {
    ParamGridBuilder gridBuilder = new ParamGridBuilder();

    double[] minInfoGainGridDouble = ParseDouble.toDoubleArray(minInfoGainGrid);
    if (minInfoGainGridDouble.length > 0) {
      gridBuilder.addGrid(tc.minInfoGain(), minInfoGainGridDouble);
    }
    int[] maxBinsInt = ParseInt.toIntArray(maxBinsGrid);
    if (maxBinsInt.length > 0) {
      gridBuilder.addGrid(tc.maxBins(), maxBinsInt);
    }
    int[] maxDepthInt = ParseInt.toIntArray(maxDepthGrid);
    if (maxDepthInt.length > 0) {
      gridBuilder.addGrid(tc.maxDepth(), maxDepthInt);
    }
    ParamMap[] paramGrid = gridBuilder.build();

    return passParamMapToNextNodes(jobContext, paramGrid);
  }

  @Override
  public void execute(JobContext jobContext) throws Exception {
    DecisionTreeClassifier dtc = new DecisionTreeClassifier();
    dtc.setFeaturesCol(featuresCol);
    dtc.setLabelCol(labelCol);
    if (predictionCol != null && predictionCol.trim().length() > 0) {
      dtc.setPredictionCol(predictionCol);
    }
    // Each literal below is treated as the default, and a field equal to it leaves the
    // classifier's own setting. For example, maxDepth 5 calls nothing while 8 calls
    // setMaxDepth(8). An int field left at 0 differs from its literal, so it is set.
    if (maxDepth != 5) {
      dtc.setMaxDepth(maxDepth);
    }
    if (maxBins != 32) {
      dtc.setMaxBins(maxBins);
    }
    if (impurity != null && !impurity.equals("gini")) {
      dtc.setImpurity(impurity);
    }
    if (minInfoGain != 0) {
      dtc.setMinInfoGain(minInfoGain);
    }
    if (minInstancesPerNode != 1) {
      dtc.setMinInstancesPerNode(minInstancesPerNode);
    }
    // seed is a boxed Long, so null means unset; here a seed of 0 is still applied.
    if (seed != null) {
      dtc.setSeed(seed);
    }
    if (probabilityCol != null && probabilityCol.trim().length() > 0) {
      dtc.setProbabilityCol(probabilityCol);
    }
    if (rawPredictionCol != null && rawPredictionCol.trim().length() > 0) {
      dtc.setRawPredictionCol(rawPredictionCol);
    }
    if (checkpointInterval != 10) {
      dtc.setCheckpointInterval(checkpointInterval);
    }
    if (maxMemoryInMB != 256) {
      dtc.setMaxMemoryInMB(maxMemoryInMB);
    }
    // Only true is applied, so false leaves the classifier's value untouched.
    if (cacheNodeIds) {
      dtc.setCacheNodeIds(cacheNodeIds);
    }

    // All three hand-offs are attempted before any flag is tested, so a later one runs even when
    // an earlier one succeeded.
    boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, dtc);
    boolean passedEstimator = passEstimatorToNextNodes(jobContext, dtc);
    boolean passedParamMap = passParamMapToNextNodes(jobContext, dtc);

    if (!passedToPipeline && !passedEstimator && !passedParamMap) {
      if (dataFrame != null) {
        // Fitting uses the classifier exactly as configured above; the model and then the
        // unchanged input frame go downstream.
        DecisionTreeClassificationModel dtcmodel = dtc.fit(dataFrame);
        passModelToNextNodes(jobContext, dtcmodel);

        passDataFrameToNextNodes(jobContext, dataFrame);
      }

      // The next nodes run even when the frame is null and nothing was fitted.
      executeNextNodes(jobContext, dataFrame);
    } else {
      // A downstream node took the classifier, so the input frame is forwarded untouched and the
      // next nodes run.
      passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
    }
  }

}
