/*
 * Counts the rows of the incoming DataFrame for each distinct value of inputCol, cast to string,
 * and hands that value-to-count map to the workflow context's bar chart output. The unchanged
 * DataFrame is then passed on to the next nodes.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.Node;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.types.DataTypes;

public class NodeBarChartCal extends Node implements Serializable{

	public String inputCol;
	
	public NodeBarChartCal() {

	}
	
	public NodeBarChartCal(int i, String name) {
		super(i, name);
	}
	

	public void execute(JobContext jobContext) throws Exception {

		SQLContext sqlctx = new SQLContext(jobContext.sc());
		
		// A LinkedHashMap keeps the entries in the order the grouped rows were collected.
		Map<String, Object> summary = new LinkedHashMap<>();
		// count the rows per distinct value of the input column
		Row[] rows = dataFrame.groupBy(dataFrame.col(inputCol).cast(DataTypes.StringType)).count()
				.collect();
		for (Row r : rows) {
		
			summary.put(r.getString(0), r.getLong(1));
		}
		
		jobContext.workflowctx().barChartCal(this, inputCol, summary);
		passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	}
	
}
