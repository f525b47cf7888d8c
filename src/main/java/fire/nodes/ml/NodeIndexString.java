/*
 * Wraps Spark ML IndexToString, mapping a column of numeric category indices back to label
 * strings. The converter is offered to downstream pipeline or grid nodes first and is applied only
 * if neither takes it.
 */
package fire.nodes.ml;

import fire.context.JobContext;

import java.io.Serializable;

import org.apache.spark.ml.feature.IndexToString;
import org.apache.spark.sql.DataFrame;

public class NodeIndexString extends NodeTransformer implements Serializable {
  public String inputCol;
  public String outputCol;

  public NodeIndexString() {
  }


  /**
   * categoryIndex becomes the index input column and originalCategory the output column for the
   * restored labels.
   */
  public NodeIndexString(int id, String name, String categoryIndex, String originalCategory) {
    super(id, name);
    this.inputCol = categoryIndex;
    this.outputCol = originalCategory;
  }

  @Override
  public void execute(JobContext jobContext) throws Exception {
    IndexToString converter =
            new IndexToString();
    converter.setInputCol(inputCol);
    converter.setOutputCol(outputCol);


    boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, converter);
    boolean passedParamMap = passParamMapToNextNodes(jobContext, converter);

    if (!passedToPipeline && !passedParamMap) {
      // No labels are set on the converter, so transform takes them from the input column's ML
      // attribute metadata.
      DataFrame converted = converter.transform(dataFrame);
      passDataFrameToNextNodesAndExecute(jobContext, converted);
    } else {
      passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
    }
  }

}
