/*
 * Selects the features most related to the label with Spark's ChiSqSelector, fitted on featuresCol
 * against labelCol. Both calls offer the selector to downstream nodes, one as a pipeline stage and
 * one as a param map. If either takes it, the input DataFrame passes on unchanged. Otherwise the
 * selector is fitted and applied here, and the transformed DataFrame goes on.
 */
package fire.nodes.ml;

import fire.context.JobContext;

import java.io.Serializable;

import org.apache.spark.ml.feature.ChiSqSelector;
import org.apache.spark.sql.DataFrame;

public class NodeChiSqSelector extends NodeEstimator implements Serializable{
	
	
	public String featuresCol;
	public String labelCol;
	public int numTopFeatures;
	public String outputCol;
	
	public NodeChiSqSelector() {

	}
	
	public NodeChiSqSelector(int i, String name) {
		super(i, name);
	}
	

	@Override
	public void execute(JobContext jobContext) throws Exception {
		ChiSqSelector chiSqSelector = new ChiSqSelector();
		
		chiSqSelector.setFeaturesCol(featuresCol);
		chiSqSelector.setLabelCol(labelCol);
		chiSqSelector.setOutputCol(outputCol);
		
		
		// Only values other than 50 are set on the selector; 50 leaves the selector's own setting
		// in place.
		if(numTopFeatures !=50){
			chiSqSelector.setNumTopFeatures(numTopFeatures);	
		}
		
		boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, chiSqSelector);
		
		boolean passedParamMap = passParamMapToNextNodes(jobContext, chiSqSelector);
		if (!passedToPipeline &&!passedParamMap){
		
		DataFrame outDf = chiSqSelector.fit(dataFrame).transform(dataFrame);
		
		passDataFrameToNextNodesAndExecute(jobContext, outDf);
		}else{
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		}
	}

	
}
