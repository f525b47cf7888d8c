package fire.nodes.ml;

import java.io.Serializable;

/**
 * An estimator that predicts a label from a features column.
 */
public abstract class NodePredictor extends NodeEstimator implements Serializable {

	public String featuresCol = "features";
	public String labelCol = "label";
	public String predictionCol = "prediction";

	public NodePredictor() {
	}

	public NodePredictor(int id, String name) {
		super(id, name);
	}
}
