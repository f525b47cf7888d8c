/*
 * Adds one column holding log, sqrt, square or exp of a single input column, and passes the
 * widened DataFrame to the next nodes.
 */
package fire.nodes.etl;

import fire.context.JobContext;

import java.io.Serializable;

import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.functions;

public class NodeMathFuntions extends NodeETL implements Serializable{
	
	public String inputCol;
	public String outputCol;
	public MathFunction mathFunction;  	//"log", "sqrt", "pow", "exp"
	
	public NodeMathFuntions(){
		super();
	}

	public NodeMathFuntions(int id, String nm) {
		super(id, nm);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		DataFrame df = dataFrame;
		DataFrame temp = null;
		// mathFunction must be set, because a switch on a null enum throws NullPointerException.
		switch(mathFunction){
			case log:
				// col("*") keeps every existing column. The computed value is appended under
				// outputCol, and inputCol is resolved by name.
				temp = df.select(functions.col("*"), functions.log(inputCol).alias(outputCol));
				break;
				
			case sqrt:
				temp = df.select(functions.col("*"), functions.sqrt(inputCol).alias(outputCol));
				break;	
				
			case pow:
				// The exponent is fixed, so pow squares the input: 4 gives 16.0.
				temp = df.select(functions.col("*"), functions.pow(inputCol,2).alias(outputCol));
				break;	
				
			case exp:
				temp = df.select(functions.col("*"), functions.exp(inputCol).alias(outputCol));
				break;	
			
			default:
				throw new Exception("Specify the math function");
		} 
			
			passDataFrameToNextNodesAndExecute(jobContext, temp);

		}
}
