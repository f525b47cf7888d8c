/*
 * Wraps Spark ML HashingTF, turning a column of words into a term-frequency vector column. The
 * transformer is first offered to downstream pipeline and parameter-grid nodes. Only when neither
 * takes it is it applied to the input frame. getOutputSchema reports the added vector column for
 * schema propagation.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.feature.HashingTF;
import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.ml.tuning.ParamGridBuilder;
import org.apache.spark.sql.DataFrame;

public class NodeHashingTF extends NodeTransformer implements Serializable {
  public String inputCol = "words";
  public String outputCol = "features";

  public NodeHashingTF(int id, String name) {
    super(id, name);
  }

  public NodeHashingTF() {

  }

  /**
   * No HashingTF parameters are added, so build returns one empty ParamMap, and the inherited
   * overload decides what to do with it.
   */
  public boolean passParamMapToNextNodes(JobContext jobContext, HashingTF hashingTF) {
    ParamGridBuilder gridBuilder = new ParamGridBuilder();
    ParamMap[] paramGrid = gridBuilder.build();

    return passParamMapToNextNodes(jobContext, paramGrid);
  }

  @Override
  public void execute(JobContext jobContext) throws Exception {
    // The feature count is fixed at 1000, so every term hashes into one of 1000 vector indices and
    // different terms can share an index.
    HashingTF hashingTF = new HashingTF()
      .setNumFeatures(1000)
      .setInputCol(inputCol)
      .setOutputCol(outputCol);

    boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, hashingTF);
    boolean passedParamMap = passParamMapToNextNodes(jobContext, hashingTF);

    if (!passedToPipeline &&
            !passedParamMap) {
      if (dataFrame != null) {
        DataFrame newdf = hashingTF.transform(dataFrame);
        passDataFrameToNextNodesAndExecute(jobContext, newdf);
      } else {
        // With no input frame, the next nodes still run and receive the null frame.
        executeNextNodes(jobContext, dataFrame);
      }
    } else {
      passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
    }
  }


  @Override
  public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
    // Mutates the schema object it was given and returns that same object, so the caller's schema
    // gains the column.
    inputSchema.addColumn(outputCol, FireSchema.Type.VECTORUDT, FireSchema.MLType.TEXT);

    return inputSchema;
  }
}
