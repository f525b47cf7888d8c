package fire.nodes.ml;

import fire.context.JobContext;
import fire.output.HeatMapItem;
import fire.output.OutputHeatmap;
import fire.schemautil.DataFrameUtil;
import fire.workflowengine.Node;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.mllib.linalg.Matrix;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.stat.Statistics;

/*
run {
  "enabled": false,
  "icon_url": "/static/images/nodes/machinelearning-correlation_matrix-2.png",
  "use_cases": [ "feature selection", "feature engineering", "data understanding", "correlation" ],
  "fields": [
    { 
      "var_name": "inputCols", 
      "default_val":["col1","col2"], 
      "field_desc": "input cols", 
      "input_label": "inputCols", 
      "widget_config":{ 
        "widget" : "boxes", 
        "values": [], 
        "number" :"must be 2 or more",
        "allowed_blank" : false
      }
    }
  ],
	"node_category": "data_understanding"
	"node_semantic": "visualize correlation between features and output with a matrix"
	name: "NodeCorrelation"
	category: "etl"
}
 */

public class NodeCorrelation extends Node implements Serializable{

	public String[] inputCols;
	public String title;
	
	public NodeCorrelation() {

	}
	
	/**
	 * Column names are separated by single spaces. The node config asks for at least two columns.
	 */
	public NodeCorrelation(int i, String name, String cols) {
		super(i, name);
		inputCols = cols.trim().split(" ");
	}
	
	
	@Override
	public void execute(JobContext jobContext) throws Exception {

		/*create an rdd*/
		JavaRDD<Vector> rdd = DataFrameUtil.createVectorRDD(jobContext.sc(), jobContext.sqlctx(), inputCols, dataFrame);

		/*compute the correlation matrix using pearson method*/
		Matrix correlMatrix = Statistics.corr(rdd.rdd(), "pearson");

		OutputHeatmap outputHeatmap = new OutputHeatmap(id, "Correlation Matrix");
		
		// A blank title keeps "Correlation Matrix".
		if(title != null && title.trim().length() >0){
			outputHeatmap.title = title;
		}

		outputHeatmap.labels = inputCols;
		outputHeatmap.categories = inputCols.length;
		
		jobContext.workflowctx().correlationTable(this, correlMatrix, inputCols);
		ArrayList<HeatMapItem> arrayList = new ArrayList<HeatMapItem>();

		// The Pearson matrix is n x n for n columns, symmetric with 1.0 on the diagonal. Cells are
		// emitted row by row: for a, b that is (a,a), (a,b), (b,a), (b,b). inputCols[i] labels row
		// i, so vector components must follow inputCols order.
		for(int i = 0; i < correlMatrix.numRows(); i++){

			for(int j = 0; j < correlMatrix.numCols(); j++){
		
				HeatMapItem item = new HeatMapItem(inputCols[i],inputCols[j], correlMatrix.apply(i, j));			
				
				arrayList.add(item);
			}

		}
		
		outputHeatmap.values = arrayList;
		jobContext.workflowctx().outHeatmap(this, outputHeatmap);
		passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	

	}
	
	
}
