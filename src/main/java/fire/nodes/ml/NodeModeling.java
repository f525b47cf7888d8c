package fire.nodes.ml;

import fire.workflowengine.Node;

import java.io.Serializable;

import org.apache.spark.ml.feature.CountVectorizerModel;

/**
 * A node that builds a model from its input dataframe.
 */
public abstract class NodeModeling extends Node implements Serializable {

	// the vocabulary model of a NodeCountVectorizer before this node
	public transient CountVectorizerModel countVectorizerModel;

	public NodeModeling() {
	}

	public NodeModeling(int id, String name) {
		super(id, name);
	}
}
