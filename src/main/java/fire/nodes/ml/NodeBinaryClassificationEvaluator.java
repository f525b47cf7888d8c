package fire.nodes.ml;

import fire.context.JobContext;
import fire.schemautil.SchemaUtil;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.spark.ml.attribute.Attribute;
import org.apache.spark.ml.attribute.NominalAttribute;
import org.apache.spark.ml.evaluation.BinaryClassificationEvaluator;
import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructField;

/*
 * "use_cases": [ "classification", "random forest"],
  "enabled": false,
  "enable_code_edit": false,
  "node_editor_url": "/machine-learning-pipeline/#/out_ml/binary_classification_evaluator",
  "name": "NodeBinaryClassificationEvaluator",
  "category": "output",
  "icon_url": "/static/images/nodes/machinelearning-evaluator.png",
  "node_semantic": "Select an evaluation metric to compare the similarity between the predicted and 
					   label values in your binary classification DataFrame. The areaUnderPR represents the area under the precision/reccall 
					   curve, while areaUnderROC represents the area under the receiver operating characteristic curve.
					   ",
  "fields": [
    {
      "input_label": "labelCol",
      "default_val": "label",
      "var_name": "labelCol",
      "field_desc": "Column in predictions you want to compare to",
      "widget_config": {
        "widget": "textbox",
        "regex": ".*"
      }
    },
    {
      "input_label": "metricName",
      "default_val": "areaUnderROC",
      "var_name": "metricName",
      "field_desc": "Metric to compare the similarity between the predicted and label values in binary classification.",
      "widget_config": {
        "widget": "dropdown",
        "values": [ "areaUnderROC", "gini","areaUnderPR" ]
      }
    }
  ]
 */
public class NodeBinaryClassificationEvaluator extends NodeEvaluator implements Serializable{

	
	/**
	 * A blank labelCol, rawPredictionCol or metricName leaves the evaluator's own default for that
	 * param.
	 */
	public String labelCol;
	public String rawPredictionCol;
	public String metricName;
	
	
	public NodeBinaryClassificationEvaluator() {

	}
	
	public NodeBinaryClassificationEvaluator(int i, String name) {
		super(i, name);
	}
	
	public NodeBinaryClassificationEvaluator(int i, String name, String metricName) {
		super(i, name );
		this.metricName = metricName;
	}

	public NodeBinaryClassificationEvaluator(int i, String name, String labelCol, String metricName) {
		super(i, name );
		this.metricName = metricName;
		this.labelCol = labelCol;
	}
	
	
	
	
	@Override
	public void execute(JobContext jobContext) throws Exception {

		BinaryClassificationEvaluator evaluator = new BinaryClassificationEvaluator();
		
		if(metricName != null && metricName.trim().length() > 0){
			// gini is derived from the area under the ROC curve
			if(metricName.equals("gini")){
				// The evaluator has no gini metric, so it computes ROC area and gini is derived
				// from it below.
				evaluator.setMetricName("areaUnderROC");
			}else{
				evaluator.setMetricName(metricName);
			}
			
		}else{
			// a blank metric is the evaluator's own default
			metricName = evaluator.getMetricName();
		}
		
		if(labelCol != null && labelCol.trim().length() > 0 ){
			evaluator.setLabelCol(labelCol);
		}
		
		if( rawPredictionCol != null && rawPredictionCol.trim().length() > 0 ){
			evaluator.setRawPredictionCol(rawPredictionCol);
		}

		
		
		// If a downstream node accepted the evaluator, no metric is computed here and the
		// dataframe passes on as is.
		boolean passedEvaluator = passEvaluatorToNextNodes(jobContext, evaluator);
		
		if(passedEvaluator){
			//return the original dataframe
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		}else{
			if(dataFrame == null){
				executeNextNodes(jobContext, dataFrame);
				return;
			}

			if(metricName.equals("areaUnderROC")){
				double auroc = evaluator.evaluate(dataFrame);
				jobContext.workflowctx().out(this, metricName+"is :"+auroc);
			}
			
			if(metricName.equals("areaUnderPR")){
				double aupr = evaluator.evaluate(dataFrame);
				jobContext.workflowctx().out(this, metricName+"is :"+aupr);
			}

			if(metricName.equals("gini")){
				double auroc = evaluator.evaluate(dataFrame);
				// Gini rescales ROC area from [0.5, 1] to [0, 1]. For example, an AUC of 0.8 gives
				// 2 * 0.8 - 1 = 0.6.
				double gini = 2 * auroc-1.0;
				jobContext.workflowctx().out(this, metricName+"is :"+gini);
			}		
			
			// Requires a column named exactly "prediction" next to the label column.
			DataFrame prediction = dataFrame.select(labelCol, "prediction");
			
			
			// Accuracy is matching rows over all rows, e.g. 90 of 100 gives 0.9. With zero rows
			// the double division yields NaN.
			double accuracy = (double)prediction.filter(prediction.col(labelCol).equalTo(prediction.col("prediction"))).count()/(double)prediction.count();
			
			jobContext.workflowctx().out(this, "Accuracy is "+accuracy);
			
			StructField field = SchemaUtil.getStructField(dataFrame, labelCol);
			
			HashMap<Double, String> fieldMapping = new HashMap<Double, String>();

			
			Attribute attribute= Attribute.fromStructField(field);
			
			// The label column must carry nominal ML attribute metadata. Any other attribute type
			// makes this cast throw.
			NominalAttribute nominalAttribute = (NominalAttribute) attribute;
			
			String[] label_index = nominalAttribute.values().get();
			// Label index i maps to the i-th stored value. For example, values ["no","yes"] give
			// 0.0 -> "no" and 1.0 -> "yes".
			double idx = 0.0;
			
			for(String label:label_index){
			
				fieldMapping.put(idx, label);
				idx++;
			}
			
			
			
			// Each (label, prediction, count) row is one cell of the confusion matrix.
			Row[] rows = dataFrame.groupBy(labelCol,"prediction").count().collect();

			jobContext.workflowctx().confusionMatrix(this, rows, fieldMapping);
			
			
			executeNextNodes(jobContext, dataFrame);		
			
		}	
	}


	
}
