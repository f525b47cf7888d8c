/*
 * Configures a Spark ML isotonic regression from public fields and either hands it to downstream
 * pipeline, evaluator or grid nodes or fits it on the frame given to execute. Column names are
 * applied only when non-blank, while featureIndex and isotonic are always set. A fitted model goes
 * downstream before the frame does.
 */
package fire.nodes.ml;

import fire.context.JobContext;

import java.io.Serializable;

import org.apache.spark.ml.regression.IsotonicRegression;
import org.apache.spark.ml.regression.IsotonicRegressionModel;
import org.apache.spark.sql.DataFrame;

public class NodeIsotonicRegression extends NodeEstimator implements Serializable {
  public String labelCol;
  public String featuresCol;
  public int featureIndex;
  public boolean isotonic;
  public String predictionCol;
  public String weightCol;
  public NodeIsotonicRegression() {
  }

  public NodeIsotonicRegression(int id, String name) {
    super(id, name);
  }

  /**
   * Takes its training frame as the df parameter rather than the inherited dataFrame field. The
   * fitting branch forwards df while the hand-off branch forwards dataFrame, so the two can send
   * different frames.
   */
  public void execute(JobContext jobContext, DataFrame df) throws Exception {
    IsotonicRegression ir = new IsotonicRegression();
    if (featuresCol != null && featuresCol.trim().length() > 0) {
      ir.setFeaturesCol(featuresCol);
    }
    if (labelCol != null && labelCol.trim().length() > 0) {
      ir.setLabelCol(labelCol);
    }
    // featureIndex picks which vector element is the single feature when featuresCol holds
    // vectors. isotonic false, the field's default, fits a decreasing function.
    ir.setFeatureIndex(featureIndex);
    ir.setIsotonic(isotonic);
    if (predictionCol != null && predictionCol.trim().length() > 0) {
      ir.setPredictionCol(predictionCol);
    }
    if (weightCol != null && weightCol.trim().length() > 0) {
      ir.setWeightCol(weightCol);
    }

    boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, ir);
    boolean passedEstimator = passEstimatorToNextNodes(jobContext, ir);
    boolean passedParamMap = passParamMapToNextNodes(jobContext, ir);

    if (!passedToPipeline && !passedEstimator && !passedParamMap) {
      // Fits on df exactly as configured, with no null check, and then sends the model before the
      // frame.
      IsotonicRegressionModel isotonicModel = ir.fit(df);

      passModelToNextNodes(jobContext, isotonicModel);
      passDataFrameToNextNodesAndExecute(jobContext, df);
    } else {
      passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
    }
  }
}
