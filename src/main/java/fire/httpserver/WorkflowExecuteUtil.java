package fire.httpserver;

import fire.context.JobContext;
import fire.nodes.streaming.NodeStreaming;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.util.ArrayList;

import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaStreamingContext;

/**
 * Runs a workflow: each node that no edge leads to is executed, and each node runs the ones after
 * it. A streaming run sets up the streaming readers, then runs the next nodes once per batch
 * until the streaming context is stopped.
 */
public class WorkflowExecuteUtil {

	public static void executeWorkflowLocally(JobContext jobContext, Workflow workflow, boolean isStreaming) throws Exception {
		ArrayList<Node> startNodes = workflow.startNodes();
		if (isStreaming) {
			executeStreaming(jobContext, workflow, startNodes);
			return;
		}
		for (Node node : startNodes) {
			if (node.executed)
				continue;
			node.executed = true;
			node.execute(jobContext);
		}
	}

	private static void executeStreaming(JobContext jobContext, Workflow workflow, ArrayList<Node> startNodes) throws Exception {
		JavaStreamingContext ssc = null;
		for (Node node : startNodes) {
			if (!(node instanceof NodeStreaming))
				continue;
			NodeStreaming streaming = (NodeStreaming) node;
			if (ssc == null) {
				ssc = new JavaStreamingContext(jobContext.sc(), Durations.milliseconds(streaming.batchDuration));
				jobContext.setStreamingContext(ssc);
			}
			streaming.executed = true;
			streaming.execute(jobContext, null, streaming.getOutputSchema(workflow, null));
		}
		ssc.start();
		ssc.awaitTermination();
	}
}
