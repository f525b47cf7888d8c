package fire.httpserver;

import fire.output.Output;
import fire.workflowengine.WorkflowContext;

import java.util.ArrayList;

/**
 * Collects the outputs of a synchronous run as JSON strings, in order, for the reply.
 */
public class SynchronousWorkflowContext extends WorkflowContext {

	public ArrayList<String> resultsJson = new ArrayList<String>();

	@Override
	protected void outOutput(Output output) {
		resultsJson.add(output.toJSON());
	}
}
