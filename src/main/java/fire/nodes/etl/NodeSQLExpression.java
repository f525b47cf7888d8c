package fire.nodes.etl;

import fire.context.JobContext;
import fire.schemautil.SchemaUtilScala;

import java.io.Serializable;

import org.apache.spark.sql.DataFrame;

/*
 * - If more than one SQL expression is provided, a new DataFrame is generated each time with the continuation.
 - Last DataFrame is passed to the next nodes
 */

public class NodeSQLExpression extends NodeETL implements Serializable{

	public String[] outputCols = {};
	public String[] expressions = {};
	
	public NodeSQLExpression(){
		super();
	}
	
	public NodeSQLExpression(int progSetId, String name) {
		super(progSetId, name);
	}
	
	public NodeSQLExpression(int progSetId, String nm, String[] outputCols, String[] expressions){
		super(progSetId, nm);
		this.outputCols = outputCols;
		this.expressions = expressions;
	}
	
	
	public void execute(JobContext jobContext) throws Exception {
		
		dataFrame.registerTempTable("tempTable");
		DataFrame out = null;
	    
		for (int i = 0; i < outputCols.length; i++) {
			
			//----- Validating if Output field exist----//
			boolean exist = doesExist(out == null ? dataFrame : out, outputCols[i]);
			
			if(exist){
				
				//------Column exist
				String tempColName = outputCols[i] + "__temp";
				out = jobContext.sqlctx().sql("select *," + expressions[i] + " as " + tempColName + " from tempTable");
				out = out.drop(outputCols[i]);
				out = out.withColumnRenamed(tempColName, outputCols[i]);
				
			}else{
				//-----Column does not exists
			
			out = jobContext.sqlctx().sql("select *," + expressions[i] + " as " + outputCols[i] + " from tempTable");
			}
			out.registerTempTable("tempTable");
		}
		passDataFrameToNextNodesAndExecute(jobContext, out);
	}
	
	private boolean doesExist(DataFrame ds, String col){
		return SchemaUtilScala.hasColumn(ds, col);
	}
}
