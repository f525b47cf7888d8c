package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.Node;

import java.io.Serializable;

import org.apache.spark.ml.Estimator;
import org.apache.spark.ml.evaluation.Evaluator;

/**
 * A node that evaluates predictions; it hands the estimator before it and its own evaluator to
 * the cross validators after it.
 */
public abstract class NodeEvaluator extends Node implements Serializable {

	public NodeEvaluator() {
	}

	public NodeEvaluator(int id, String name) {
		super(id, name);
	}

	public boolean passEstimatorToNextNodes(JobContext jobContext, Estimator estimator) {
		boolean passed = false;
		for (Node node : nextNodes) {
			if (node instanceof NodeCrossValidator) {
				((NodeCrossValidator) node).estimator = estimator;
				passed = true;
			}
		}
		return passed;
	}

	public boolean passEvaluatorToNextNodes(JobContext jobContext, Evaluator evaluator) {
		boolean passed = false;
		for (Node node : nextNodes) {
			if (node instanceof NodeCrossValidator) {
				((NodeCrossValidator) node).evaluator = evaluator;
				passed = true;
			}
		}
		return passed;
	}
}
