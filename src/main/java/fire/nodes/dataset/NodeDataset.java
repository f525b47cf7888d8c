package fire.nodes.dataset;

import fire.workflowengine.Node;

import java.io.Serializable;

/**
 * A node that reads a dataset and starts a workflow.
 */
public abstract class NodeDataset extends Node implements Serializable {

	public String path;

	public NodeDataset() {
	}

	public NodeDataset(int id, String name) {
		super(id, name);
	}

	public NodeDataset(int id, String name, String path) {
		super(id, name);
		this.path = path;
	}
}
