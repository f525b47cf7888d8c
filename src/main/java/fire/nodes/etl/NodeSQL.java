/*
 * Runs SQL text against the incoming DataFrame through the job's SQL context, after registering
 * that DataFrame under tempTable. The declared output schema comes from the configured column
 * names, types and formats, not from the SQL.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.SQLContext;

/* Executes one or more SQL statements separated by ';' and passes on the result of the last one.
 * Only one input dataframe is supported and it is registered as temp table.
 */
public class NodeSQL extends NodeETL{
	public String[] outputColNames = {};
	public FireSchema.Type[] outputColTypes = {};
	public String[] outputColFormats = {};
	public String tempTable = "fire_temp_table";
	public String sql="";
	
	public NodeSQL(){
		super();
	}
	
	public NodeSQL(int progSetId, String nm){
		super(progSetId, nm);
	}

	public NodeSQL(int progSetId, String nm, String[] cols){
		super(progSetId, nm);
		this.outputColNames = cols;
	}
	
	public NodeSQL(int progSetId, String nm, String cols, String ctypes, String cformats){
		super(progSetId, nm);
		// FireSchema parses the column, type and format strings into the three arrays that
		// getOutputSchema uses.
		FireSchema fireSchema = new FireSchema(cols, ctypes, cformats, null);
		this.outputColNames = fireSchema.colNames;
		this.outputColTypes = fireSchema.colTypes;
		this.outputColFormats = fireSchema.colFormats;
	}

	public void execute(JobContext jobContext) throws Exception {
		SQLContext sctx = jobContext.sqlctx();
		System.out.println("----------Registering temp table : "+tempTable);
		// Statements must refer to tempTable, which defaults to fire_temp_table, in order to see
		// the input.
		dataFrame.registerTempTable(tempTable);
		DataFrame result = null;
		
		// The split is plain text, so any ';' ends a statement.
		String[] sqlarr = sql.split(";");
		for(String statement : sqlarr) {
			// Empty or whitespace-only pieces, such as the one after a trailing ';', are skipped.
			if(statement.trim().length() == 0) continue;
			
			if(jobContext.debug) 
				jobContext.workflowctx().out(this, "Running SQL : "+statement);
			
			System.out.println("----------Executing SQL : "+statement);
			// Each statement overwrites result, so only the last non-blank one is passed on. If no
			// statement remains, null is passed.
			result = sctx.sql(statement);
		}
			
		passDataFrameToNextNodesAndExecute(jobContext, result);
	}
	
	@Override
	public FireSchema getOutputSchema(Workflow wf, FireSchema inputSchema) {
		// This schema is built from the configured arrays alone, so it has to be kept in step with
		// the SQL by hand.
		FireSchema schema = new FireSchema(this.outputColNames, this.outputColTypes, this.outputColFormats);
		schema.setColMLTypes();
		return(schema);
	}	
}
