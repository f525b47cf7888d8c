/*
 * Rescales a term-frequency vector column by inverse document frequency using Spark ML. Before
 * doing so, it offers the IDF estimator to downstream pipeline and grid nodes, and forwards the
 * unchanged input if either takes it.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.feature.IDF;
import org.apache.spark.ml.feature.IDFModel;
import org.apache.spark.sql.DataFrame;

public class NodeIDF extends NodeTransformer implements Serializable {
  public String inputCol = "words";
  public String outputCol = "features";

  public NodeIDF(int id, String name) {
    super(id, name);
  }

  public NodeIDF() {

  }

  @Override
  public void execute(JobContext jobContext) throws Exception {
    IDF idf = new IDF().setInputCol(inputCol).setOutputCol(outputCol);

    boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, idf);
    boolean passedParamMap = passParamMapToNextNodes(jobContext, idf);

    if (!passedToPipeline && !passedParamMap) {
      // fit scans the whole frame to count document frequencies, and the model then weights that
      // same frame. No null check on dataFrame precedes this, unlike in the tree nodes.
      IDFModel idfModel = idf.fit(dataFrame);
      DataFrame rescaledData = idfModel.transform(dataFrame);

      passDataFrameToNextNodesAndExecute(jobContext, rescaledData);

    } else {
      passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
    }
  }

  @Override
  public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
    // The output column is typed as a vector with ML type TEXT and added to the passed-in schema
    // object, which is returned.
    inputSchema.addColumn(outputCol, FireSchema.Type.VECTORUDT, FireSchema.MLType.TEXT);

    return inputSchema;
  }
}
