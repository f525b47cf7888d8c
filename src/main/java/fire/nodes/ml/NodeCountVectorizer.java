package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.feature.CountVectorizer;
import org.apache.spark.ml.feature.CountVectorizerModel;
import org.apache.spark.sql.DataFrame;

/*
 * 
 * 
run {
  "enabled": true,
  "icon_url": "/static/images/nodes/machinelearning-count_vectorizer.png",
  "node_editor_url": "/machine-learning-pipeline/#/feature_transformation/count_vectorizer",
  "fields": [
    {
      "var_name": "inputCol",
      "default_val": "X",
      "field_desc": "Column to run count vectorizer on",
      "input_label": "inputCol",
      "widget_config": {
        "widget": "textbox",
        "regex": ".*",
        "allowed_blank": false
      }
    },
    {
      "var_name": "outputCol",
      "default_val": "CountVectors",
      "field_desc": "Name of the output column",
      "input_label": "outputCol",
      "widget_config": {
        "widget": "textbox",
        "regex": ".*",
        "allowed_blank": false
      }
    },
    {
      "var_name": "vocabularySize",
      "default_val": 30,
      "field_desc": "The maximum vocabulary size",
      "input_label": "vocabularySize",
      "widget_config": {
        "widget": "textbox",
        "regex": ".*"
      }
    },
    {
      "var_name": "minDf",
      "default_val": 0,
      "field_desc": "Specifies the minimum the number of different documents a term must appear in to be included in the vocabulary.  If this is an integer >= 1, this specifies the number of documents the term must appear in; if this is a double in [0,1), then this specifies the fraction of documents.",
      "input_label": "minDf",
      "widget_config": {
        "widget": "textbox",
        "regex": ".*"
      }
    }
  ],
  "use_cases": [
    "feature transformation",
    "count vectorizer",
    "topic modeling"
  ],
  "node_category": "feature_transformation",
  "node_semantic": "Extracts a vocabulary from document collections and generates a CountVectorizerModel.",
  "name": "NodeCountVectorizer",
  "category": "etl",
  "outputs": {
    "data": {
      "input": "dataframe",
      "main": "CountVectorsDataFrame",
      "type": "void"
    },
    "extra": {
      "transformer": {
        "input": "model",
        "var_name": "countVectorizerModel",
        "desc": "countvectorizer transformer, modeled after countVectorizer estimator"
      }
    }
  }
}
 */
public class NodeCountVectorizer extends NodeEstimator implements Serializable{

	
	
	public String inputCol = "text";
	public String outputCol = "features";
	/**
	 * Only the vocabularySize most frequent terms across the corpus are kept.
	 */
	public int vocabularySize = 3;
	/**
	 * With minDf 2, a term must appear in at least two documents. For example, docs "a b" and "a
	 * c" keep only "a". A value below 1 would be read as a fraction of documents.
	 */
	public int minDf = 2;
	public NodeCountVectorizer() {

		
	}
	public NodeCountVectorizer(int i, String nm) {
		super(i, nm);
	
	}
	
	
	public void execute(JobContext jobContext) throws Exception {
		
		CountVectorizer cv = new CountVectorizer()
				  .setInputCol(inputCol)
				  .setOutputCol(outputCol)
				  .setVocabSize(vocabularySize)
				  .setMinDF(minDf);
		// Both offers are always made. The model is fitted here only when neither downstream node
		// took the estimator.
		boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, cv);	
		boolean passedParamMap = passParamMapToNextNodes(jobContext, cv);
		if (!passedToPipeline &&!passedParamMap){
		// The model is fitted once. The same instance transforms the data and is given to
		// downstream estimators.
		CountVectorizerModel cvModel = cv.fit(dataFrame);
		// hand the fitted model to downstream estimators
		for(int i = 0; i < nextNodes.size(); i++){
			Node node = nextNodes.get(i);
			
			if(node instanceof NodeEstimator){
				NodeEstimator nodeEstimator = (NodeEstimator) node;
			 	nodeEstimator.countVectorizerModel = cvModel;
			}
		}
		
		
		DataFrame result = cvModel.transform(dataFrame);

		passDataFrameToNextNodesAndExecute(jobContext, result);
		}else{
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		}
	}
	@Override
	public FireSchema getOutputSchema(Workflow workflow,FireSchema inputSchema) {
		// Adds the vector output column to the given schema in place and returns that same object.
		inputSchema.addColumn(outputCol, FireSchema.Type.VECTORUDT,FireSchema.MLType.TEXT);
		return inputSchema;
	}

}
