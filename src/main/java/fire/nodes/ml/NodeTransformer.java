package fire.nodes.ml;

import fire.workflowengine.Node;

import java.io.Serializable;

/**
 * A node that transforms its input dataframe with a Spark ML transformer.
 */
public abstract class NodeTransformer extends Node implements Serializable {

	public NodeTransformer() {
	}

	public NodeTransformer(int id, String name) {
		super(id, name);
	}
}
