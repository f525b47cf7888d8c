/*
 * Abstract base for modeling nodes that build a Spark ML estimator, adding a way to hand that
 * estimator to an evaluator among the next nodes.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.Node;

import java.io.Serializable;
import java.util.Iterator;

import org.apache.spark.ml.Estimator;

public abstract class NodeEstimator extends NodeModeling implements Serializable {

  public NodeEstimator() {

  }

  public NodeEstimator(int id, String name) {
    super(id, name);
  }

  /**
   * Scans nextNodes in order and gives the estimator only to the first NodeEvaluator found,
   * returning true. That evaluator's own result is ignored, later evaluators get nothing, and
   * false means none follow.
   */
  public boolean passEstimatorToNextNodes(JobContext jobContext, Estimator estimator) {
    Iterator<Node> iterator = nextNodes.iterator();
    while (iterator.hasNext()) {
      Node nextNode = iterator.next();
      if (nextNode instanceof NodeEvaluator) {
        NodeEvaluator evaluator = (NodeEvaluator)nextNode;
        evaluator.passEstimatorToNextNodes(jobContext, estimator);

        return true;
      }
    }
    return false;
  }
}
