package fire.nodes.etl;

import fire.workflowengine.Node;

import java.io.Serializable;

/**
 * A node that transforms the rows or columns of its input dataframe.
 */
public abstract class NodeETL extends Node implements Serializable {

	public NodeETL() {
	}

	public NodeETL(int id, String name) {
		super(id, name);
	}
}
