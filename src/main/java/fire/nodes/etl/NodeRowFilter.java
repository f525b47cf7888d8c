/*
 * Keeps only the rows that match a SQL condition string and passes them on. The set of columns is
 * unchanged.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import org.apache.spark.sql.DataFrame;

/* Selects records based on the where condition */
public class NodeRowFilter extends NodeETL{
	public String conditionExpr="";
	
	public NodeRowFilter(){
		super();
	}
	public NodeRowFilter(int progSetId, String nm){
		super(progSetId, nm);
	}
	public NodeRowFilter(int progSetId, String nm, String conditionExpr){
		super(progSetId, nm);
		this.conditionExpr=conditionExpr;
	}
	
	public void execute(JobContext jobContext) throws Exception {
		// Parameters are substituted through jobContext.replaceParameters, and the result is
		// written back into conditionExpr. From the first run on, the field holds the substituted
		// text.
		conditionExpr = jobContext.replaceParameters(conditionExpr);
		// filter parses the text as a SQL expression, such as "age > 30".
		DataFrame filteredDF = dataFrame.filter(conditionExpr); 
		passDataFrameToNextNodesAndExecute(jobContext, filteredDF);	  
	}
	  
	  @Override
	  public FireSchema getOutputSchema(Workflow wf, FireSchema inputSchema){
		// Filtering drops rows, not columns, so the input schema object is returned as it is.
		return(inputSchema);
	  }

	  
}
