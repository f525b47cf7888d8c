package fire.workflowui;

import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Builds a Workflow from the JSON of the workflow editor: each node names its class and carries
 * its field values in "fields"; each edge links a source node to a target node.
 */
public class WorkflowSerializer {

	public static Workflow toFireWorkflowFromWorkflowUIJson(String json) throws Exception {
		Gson gson = new Gson();
		JsonObject root = new JsonParser().parse(json).getAsJsonObject();
		Workflow workflow = new Workflow();
		if (root.has("name"))
			workflow.name = root.get("name").getAsString();

		for (JsonElement element : root.getAsJsonArray("nodes")) {
			JsonObject obj = element.getAsJsonObject();
			JsonObject fields = obj.has("fields") ? obj.getAsJsonObject("fields") : new JsonObject();
			Class<?> nodeClass = Class.forName(obj.get("nodeClass").getAsString());
			Node node = (Node) gson.fromJson(fields, nodeClass);
			node.id = obj.get("id").getAsInt();
			if (obj.has("name"))
				node.name = obj.get("name").getAsString();
			workflow.nodes.add(node);
		}

		if (root.has("edges")) {
			for (JsonElement element : root.getAsJsonArray("edges")) {
				Workflow.Edge edge = gson.fromJson(element, Workflow.Edge.class);
				workflow.edges.add(edge);
				workflow.getNode(edge.source).nextNodes.add(workflow.getNode(edge.target));
			}
		}
		return workflow;
	}
}
