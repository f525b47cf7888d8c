/*
 * Applies log, sqrt, square or exp to each listed column of the incoming DataFrame and hands the
 * result to the next nodes. inputCols, functions_2 and replaceExistingCols are parallel arrays
 * read at the same index, so the last two need an entry for every input column. Each step works on
 * the DataFrame built by the step before. getOutputSchema adds a schema column for each entry that
 * is not replaced.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.functions;

public class NodeMathFunctionsMultiple extends NodeETL implements Serializable{
	
	private static final long serialVersionUID = 1L;
	public String[] inputCols;
	public String[] functions_2;
	public Boolean[] replaceExistingCols;
	
	public NodeMathFunctionsMultiple(){
		super();
	}

	public NodeMathFunctionsMultiple(int id, String nm) {
		super(id, nm);
	}


	@Override
	public void execute(JobContext jobContext) throws Exception {
		DataFrame df = dataFrame;
		for (int i = 0; i < inputCols.length; i++) {
			// The name is lowercased before Enum.valueOf, so "LOG" and "log" both pick log. A name
			// with no matching constant throws IllegalArgumentException, and the node then passes
			// nothing on.
			MathFunction mathFunction = MathFunction.valueOf(functions_2[i].toLowerCase());
			switch(mathFunction){
			case log:
				// The new column is named after the input column, then "_", then the function's
				// getName(). When replace is off, the original column stays beside it.
				df = df.withColumn(inputCols[i]+"_"+mathFunction.getName(), functions.log(df.col(inputCols[i])));
				// Replacing drops the original column and renames the computed one to its name.
				// The name is kept, but the column moves to the end of the column list. A null
				// entry here throws when it is unboxed.
				if(replaceExistingCols[i]){
					df = df.drop(inputCols[i]);
					df = df.withColumnRenamed(inputCols[i]+"_"+mathFunction.getName(), inputCols[i]);
				}
				break;
				
			case sqrt:
				df = df.withColumn(inputCols[i]+"_"+mathFunction.getName(), functions.sqrt(df.col(inputCols[i])));
				if(replaceExistingCols[i]){
					df = df.drop(inputCols[i]);
					df = df.withColumnRenamed(inputCols[i]+"_"+mathFunction.getName(), inputCols[i]);
				}
				break;	
				
			case pow:
				// The exponent is fixed at 2, so pow always squares: 3 becomes 9.0.
				df = df.withColumn(inputCols[i]+"_"+mathFunction.getName(), functions.pow(df.col(inputCols[i]),2));
				if(replaceExistingCols[i]){
					df = df.drop(inputCols[i]);
					df = df.withColumnRenamed(inputCols[i]+"_"+mathFunction.getName(), inputCols[i]);
				}
				break;	
				
			case exp:
				df = df.withColumn(inputCols[i]+"_"+mathFunction.getName(), functions.exp(df.col(inputCols[i])));
				if(replaceExistingCols[i]){
					df = df.drop(inputCols[i]);
					df = df.withColumnRenamed(inputCols[i]+"_"+mathFunction.getName(), inputCols[i]);
				}
				break;	
			
			default:
				throw new Exception("Specify the math function");
		} 
		}
		passDataFrameToNextNodesAndExecute(jobContext, df);
	}
	
	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema){
		// Replaced columns keep their names, so only unreplaced entries add a column. That column
		// is named from the raw functions_2 text.
		for (int i = 0; i < inputCols.length; i++) {
			if(!replaceExistingCols[i])
				inputSchema.addColumn(inputCols[i]+"_"+functions_2[i], FireSchema.getType(inputCols[i]), FireSchema.MLType.TEXT);
		}
		return inputSchema;
	}
}
