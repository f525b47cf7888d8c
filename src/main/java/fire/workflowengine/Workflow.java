package fire.workflowengine;

import fire.nodes.dataset.NodeDataset;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A named set of nodes and the edges between them; an edge hands the source's output to the target.
 */
public class Workflow implements Serializable {

	public static class Edge implements Serializable {
		public int source;
		public int target;
	}

	public String name = "";
	public ArrayList<Node> nodes = new ArrayList<Node>();
	public ArrayList<Edge> edges = new ArrayList<Edge>();

	public Node getNode(int id) {
		for (Node node : nodes)
			if (node.id == id)
				return node;
		return null;
	}

	// nodes that no edge leads to: a run starts with them
	public ArrayList<Node> startNodes() {
		ArrayList<Node> result = new ArrayList<Node>();
		for (Node node : nodes)
			if (parents(node.id).isEmpty())
				result.add(node);
		return result;
	}

	private ArrayList<Node> parents(int nodeId) {
		ArrayList<Node> result = new ArrayList<Node>();
		for (Edge edge : edges)
			if (edge.target == nodeId)
				result.add(getNode(edge.source));
		return result;
	}

	// The output schemas of the nodes that lead to the node, null when none does.
	public ArrayList<FireSchema> getInputSchema(Workflow workflow, int nodeId) {
		ArrayList<Node> parents = workflow.parents(nodeId);
		if (parents.isEmpty())
			return null;
		ArrayList<FireSchema> result = new ArrayList<FireSchema>();
		for (Node parent : parents) {
			ArrayList<FireSchema> in = getInputSchema(workflow, parent.id);
			result.add(parent.getOutputSchema(workflow, in == null ? null : in.get(0)));
		}
		return result;
	}

	public ArrayList<NodeDataset> datasetNodes() {
		ArrayList<NodeDataset> result = new ArrayList<NodeDataset>();
		for (Node node : nodes)
			if (node instanceof NodeDataset && ((NodeDataset) node).path != null)
				result.add((NodeDataset) node);
		return result;
	}

	public boolean isDatabricksWorkflow() {
		for (NodeDataset node : datasetNodes())
			if (node.path.trim().toLowerCase().startsWith("databricks:"))
				return true;
		return false;
	}

	public String tojson() {
		return new Gson().toJson(this);
	}
}
