package fire.workflowengine;

import fire.context.JobContext;
import fire.nodes.ml.NodeCrossValidator;
import fire.nodes.ml.NodeEvaluator;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.spark.ml.Model;
import org.apache.spark.ml.PipelineStage;
import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.ml.tuning.ParamGridBuilder;
import org.apache.spark.sql.DataFrame;

/**
 * A step of a workflow. It receives its input dataframe from the node before it, does its work in
 * execute and hands its result on to the next nodes.
 */
public abstract class Node implements Serializable {

	public int id;
	public String name;

	// set by the workflow run, not read from the workflow JSON
	public transient DataFrame dataFrame;
	public transient ArrayList<Node> nextNodes = new ArrayList<Node>();
	public transient boolean executed = false;
	public transient Model model;

	public Node() {
	}

	public Node(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public void execute(JobContext jobContext) throws Exception {
		execute(jobContext, dataFrame);
	}

	public void execute(JobContext jobContext, DataFrame df) throws Exception {
		passDataFrameToNextNodesAndExecute(jobContext, df);
	}

	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		return inputSchema;
	}

	public boolean canRunSynchronous() {
		return true;
	}

	public void passDataFrameToNextNodes(JobContext jobContext, DataFrame df) {
		for (Node node : nextNodes)
			node.dataFrame = df;
	}

	public void passDataFrameToNextNodesAndExecute(JobContext jobContext, DataFrame df) throws Exception {
		passDataFrameToNextNodes(jobContext, df);
		executeNextNodes(jobContext, df);
	}

	// Runs each next node not yet executed, with df as its input. When this node is the one the
	// run executes till, the schema of df is the result and nothing downstream runs.
	public void executeNextNodes(JobContext jobContext, DataFrame df) throws Exception {
		if (id == jobContext.executeTillNodeId) {
			if (df != null)
				jobContext.workflowctx().outputSchema = new FireSchema(df.schema());
			return;
		}
		for (Node node : nextNodes) {
			if (node.executed)
				continue;
			node.dataFrame = df;
			node.executed = true;
			node.execute(jobContext);
		}
	}

	public void clearExecutedOfNextNodes(JobContext jobContext) {
		for (Node node : nextNodes) {
			node.executed = false;
			node.clearExecutedOfNextNodes(jobContext);
		}
	}

	// No node takes a pipeline stage, so nothing is handed on.
	public boolean passPipelineStageToNextNodes(JobContext jobContext, PipelineStage stage) {
		return false;
	}

	// Offers the stage's parameter grid, which is empty as this node builds none.
	public boolean passParamMapToNextNodes(JobContext jobContext, PipelineStage stage) {
		return passParamMapToNextNodes(jobContext, new ParamGridBuilder().build());
	}

	// Gives the param maps to the cross validators that follow, directly or after an evaluator.
	public boolean passParamMapToNextNodes(JobContext jobContext, ParamMap[] paramMaps) {
		boolean passed = false;
		for (Node node : nextNodes) {
			if (node instanceof NodeCrossValidator) {
				((NodeCrossValidator) node).addParamMaps(paramMaps);
				passed = true;
			} else if (node instanceof NodeEvaluator) {
				passed |= node.passParamMapToNextNodes(jobContext, paramMaps);
			}
		}
		return passed;
	}

	public boolean passModelToNextNodes(JobContext jobContext, Model model) {
		for (Node node : nextNodes)
			node.model = model;
		return !nextNodes.isEmpty();
	}
}
