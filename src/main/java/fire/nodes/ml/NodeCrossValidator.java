package fire.nodes.ml;

import fire.context.JobContext;

import java.util.ArrayList;

import org.apache.spark.ml.Estimator;
import org.apache.spark.ml.evaluation.Evaluator;
import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.ml.tuning.CrossValidator;
import org.apache.spark.ml.tuning.CrossValidatorModel;

/**
run {
  "enabled": true,
  "icon_url": "/static/images/nodes/machinelearning-cross_validator-2.png",
  "use_cases": [ "cross validation"],
  "fields": [
  ],
  "node_category": "tuning",
  "node_semantic": "Select subsets of dataframes for training and validation by grid search.",
  "name": "NodeCrossValidator",
  "category": "etl",
  "outputs": { 
    "data": {
        "input": "hyperparameter",
        "main": "My_Cross-Validator"
        "type": "void",
    },
    "extra": {
      "model": {
        "input": "model",
        "var_name": "My_crossValidatedModel"
        "type":"void"
  	  },
    }
}
 */


public class NodeCrossValidator extends NodePredictor{

	public int numFolds = 3; 
	/**
	 * These transient fields are not serialized with the node. They must be assigned in this JVM
	 * before execute runs.
	 */
	transient public Estimator estimator;
	transient public Evaluator evaluator;
	transient public ArrayList<ParamMap> paramMaps = new ArrayList<ParamMap>();
	
	
	
	public NodeCrossValidator() {

	}
	
	public NodeCrossValidator(int i, String name) {
		super(i, name);
	}
	
	// collects the non-empty param maps for the grid search
	public void addParamMaps(ParamMap[] arr){
		if(arr == null || arr.length == 0)
			return;
		for(int i = 0; i < arr.length; i++){
			if(arr[i].size() == 0)
				continue;
			else
				paramMaps.add(arr[i]);
		}
	}
	
	

	@Override
	public void execute(JobContext jobContext) throws Exception {
		ParamMap[] paramGrid = new ParamMap[paramMaps.size()];
		paramGrid = paramMaps.toArray(paramGrid);

		// numFolds must be at least 2. With 3, each round trains on two thirds of the rows and
		// validates on the remaining third.
		CrossValidator cv = new CrossValidator()
		  				.setEstimator(estimator)
		  				.setEvaluator(evaluator)
		  				.setEstimatorParamMaps(paramGrid)
		  				.setNumFolds(numFolds); 
		
		if(dataFrame != null){
			CrossValidatorModel cvModel = cv.fit(dataFrame);
			System.out.println(cvModel.toString());
			// The model and the dataframe are handed over first, so the next nodes see both when
			// executeNextNodes starts them.
			passModelToNextNodes(jobContext, cvModel);
			passDataFrameToNextNodes(jobContext, dataFrame);
		}
		
		// Runs in both cases. With no dataframe, nothing is fitted and the next nodes run with
		// null.
		executeNextNodes(jobContext, dataFrame);
		
	}

	

}
