package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.feature.Binarizer;
import org.apache.spark.sql.DataFrame;

/*
 * run{
  "enabled": true,
  "icon_url": "/static/images/nodes/machinelearning-binarizer.png",
  "node_editor_url": "/machine-learning-pipeline/#/feature_transformation/binarizer",
  "fields": [
    {
      "var_name": "inputCol",
      "default_val": "X",
      "field_desc": "Column you want to binarize",
      "input_label": "inputCol",
      "widget_config": {
        "widget": "textbox",
        "regex": ".*",
        "allowed_blank": false
      }
    },
    {
      "var_name": "outputCol",
      "default_val": "X1",
      "field_desc": "Name of the output column",
      "input_label": "outputCol",
      "widget_config": {
        "widget": "textbox",
        "regex": ".*",
        "allowed_blank": false
      }
    },
    {
      "var_name": "threshold",
      "default_val": 0.0,
      "field_desc": " Threshold used to binarize continuous features. The features greater than the threshold, negative and positives respectively. The default threshold is 0.0. For input data type, threshold can be 64 or 32 bit float, double, integer and short.",
      "input_label": "threshold",
      "widget_config": {
        "widget": "textbox",
        "regex": ".*"
      }
    }
  ],
  "use_cases": [
    "feature transformation",
    "binarizer"
  ],
  "node_category": "feature_transformation",
  "node_semantic": "Map a given input column of continuous features/labels to binary values(1 or 0) according to the other chosen threshold.",
  "name": "NodeBinarizer",
  "category": "etl",
  "outputs": {
    "data": {
      "input": "dataframe",
      "main": "My_Binarized_Dataframe",
      "type": "void"
    },
    "extra": {
      "Binarizer stage": {
        "input": "stage",
        "var_name": "My_Binarizer",
        "desc": "binarizer transformer, set input column and output column"
      }
    }
  }
}
 */
public class NodeBinarizer extends NodeTransformer implements Serializable{

	
	public String inputCol;
	public String outputCol;
	/**
	 * 0.0 is also the Binarizer's own default threshold. Values above it become 1.0 and the rest
	 * 0.0.
	 */
	public Double threshold =0.0;
	public NodeBinarizer() {
		
	}
	public NodeBinarizer(int i, String nm) {
		super(i, nm);
	}
	
	public NodeBinarizer(int i, String nm, Double threshold) {
		super(i, nm);
		this.threshold = threshold;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {

		Binarizer binarizer = new Binarizer()
				  .setInputCol(inputCol)
				  .setOutputCol(outputCol);
		// threshold must be non-null here because the comparison unboxes it. Zero is left to the
		// Binarizer's default and is only set when it differs.
		if(threshold != 0.0){
			binarizer.setThreshold(threshold);
		}
		DataFrame transformedDf ;
		// Both offers are always made, so the stage can reach a pipeline and a param map at once.
		// The data is transformed here only when neither accepted it.
		boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, binarizer);
		
		boolean passedParamMap = passParamMapToNextNodes(jobContext, binarizer);
		if (!passedToPipeline &&!passedParamMap){
		if(dataFrame != null){
			transformedDf = binarizer.transform(dataFrame);
			passDataFrameToNextNodesAndExecute(jobContext, transformedDf);
		}else{
			
			// With no dataframe the next nodes still run, receiving null.
			executeNextNodes(jobContext, dataFrame);
		}
		}else{
			// Once handed on as a stage, the input dataframe goes forward untransformed, and the
			// pipeline applies the stage later.
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		}
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		// Adds the output column to the given schema in place and returns that same object.
		inputSchema.addColumn(outputCol, FireSchema.Type.DOUBLE, FireSchema.MLType.NUMERIC);
		return inputSchema;
	}

}
