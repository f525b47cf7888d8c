package fire.nodes.ml;

import fire.context.JobContext;

import java.io.Serializable;

import org.apache.spark.ml.feature.Bucketizer;
import org.apache.spark.sql.DataFrame;

/*
run {
	"enabled" : true,
	"icon_url" : "/static/images/nodes/machinelearning-bucketizer-2.png",
	"node_editor_url" : "/machine-learning-pipeline/#/feature_transformation/bucketizer",
	"use_cases" : [ "feature transformation", "bucketizer" ],
	"fields" : [ {
	  "var_name" : "inputCol",
	  "default_val" : "X",
	  "field_desc" : "Column you want to bucketize and discretize",
	  "input_label" : "inputCol",
	  "widget_config" : {
	    "widget" : "textbox",
	    "regex" : ".*"
	  }
	}, {
	  "var_name" : "outputCol",
	  "default_val" : "X1",
	  "field_desc" : "Name of the output column",
	  "input_label" : "outputCol",
	  "widget_config" : {
	    "widget" : "textbox",
	    "regex" : ".*"
	  }
	}, {
	  "var_name" : "splits",
	  "default_val" : [ "Number.NEGATIVE_INFINITY", "-0.5", "0.0", "0.5", "Number.POSITIVE_INFINITY" ],
	  "field_desc" : "the number of the bucket splits (bucketing criterion) inclusive x, exclusive y, excluding the positive infinity corresponding to the last x",
	  "input_label" : "splits",
	  "widget_config" : {
	    "widget" : "manyparams",
	    "num_of_params" : 1,
	    "regex" : ".*",
	    "allowed_blank" : false
	  }
	} ],
	"node_category" : "feature_transformation",
	"node_semantic" : "discretize(bucketize) a column of continuous features given a set of buckets",
	"name" : "NodeBucketizer",
	"category" : "etl"
},

 */
public class NodeBucketizer extends NodeTransformer implements Serializable{
	
	/*
	use_cases: [ "feature transformation", "bucketizer" ]
	  enabled: true
	  icon_url: "/static/images/nodes/machinelearning-bucketizer-2.png"
	  node_editor_url: "/machine-learning-pipeline/#/feature_transformation/bucketizer"
	  fields: [
	    	{ var_name: "inputCol", default_val: "X", field_desc: "Column you want to bucketize and discretize", input_label: "inputCol", widget_config: { widget:"textbox", regex:"^.*$" }}
	    	{ var_name: "outputCol", default_val: "X1", field_desc: "Name of the output column", input_label: "outputCol", widget_config: { widget:"textbox", regex:"^.*$" }}
	  		{ var_name: "splits", default_val: ["Number.NEGATIVE_INFINITY", -0.5, 0.0, 0.5, "Number.POSITIVE_INFINITY"], field_desc: "the number of the bucket splits (bucketing criterion) inclusive x, exclusive y, excluding the positive infinity corresponding to the last x", input_label: "splits", widget_config: { widget:"manyparams", num_of_params: 1, regex:"^.*$", allowed_blank: false }}
	
	  ]
	  node_category: "feature_transformation"
	  node_semantic: "discretize(bucketize) a column of continuous features given a set of buckets"
	  name: "NodeBucketizer"
	  category: "etl"
	 */
	
	public String inputCol;
	public String outputCol;
	/**
	 * Bucketizer needs at least three strictly increasing splits. n splits make n-1 buckets [x,
	 * y), and the last one also includes its upper bound. For example, {-inf, -0.5, 0.0, 0.5,
	 * +inf} maps -0.5 to 1, 0.2 to 2 and 0.5 to 3. Values outside the outer splits throw, so
	 * infinite ends cover every value.
	 */
	public double[] splits;
	
	public NodeBucketizer() {

	}
	
	public NodeBucketizer(int i, String name) {
		super(i, name);
	}
	

	@Override
	public void execute(JobContext jobContext) throws Exception {
		Bucketizer buckt = new Bucketizer();
		buckt.setInputCol(inputCol);
		buckt.setOutputCol(outputCol);
		buckt.setSplits(splits);
		DataFrame outDf;
		
		// Both offers are always made. The data is bucketized here only when neither downstream
		// node took the stage.
		boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, buckt);
		
		boolean passedParamMap = passParamMapToNextNodes(jobContext, buckt);
		if (!passedToPipeline &&!passedParamMap){
		
		// This path requires a non-null dataframe.
		outDf = buckt.transform(dataFrame);
		passDataFrameToNextNodesAndExecute(jobContext, outDf);
	
	
		}else{
			// The stage was handed on, so the unbucketized input goes forward.
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		}
		
		
	}

	
}
