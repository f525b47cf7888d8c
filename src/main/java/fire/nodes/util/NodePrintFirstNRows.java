package fire.nodes.util;

import fire.context.JobContext;
import fire.output.OutputTable;
import fire.workflowengine.Node;

import java.io.Serializable;

import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

/**
 * The Node class for outputting the first N rows of the incoming DataFrame as a table
 */
public class NodePrintFirstNRows extends Node implements Serializable {
    
	/**
	 * Default row count when no count is given.
	 */
	public int n=5;
	public String title;
	public static int NUM_ROWS_IN_SYNCHRONOUS = 10;
	
	public NodePrintFirstNRows() {
		//Don't use this.
	}

    //Constructor of a node.
	public NodePrintFirstNRows(int i, String nm, int numRows) {
		super(i, nm);
		n=numRows;
	}
	
	public NodePrintFirstNRows(int i, String nm, int numRows, String title) {
		super(i, nm);
		n=numRows;
		this.title = title;
	}
	
	// Outputs the first n rows, then passes the dataframe on to the next nodes.
	public void execute(JobContext jobContext) throws Exception 
	{
		System.out.println("Executing Node NodePrintFirstNRows") ;
		
		// Output goes to the job context before downstream nodes run, so the table precedes their
		// output.
		outputDataFrameToJobContext(jobContext, dataFrame,  this, n, title);
		
		passDataFrameToNextNodesAndExecute(jobContext, dataFrame);						
	}	
	
	//fn to convert data frame to output table
	public static void outputDataFrameToJobContext(JobContext jobContext, DataFrame df,  Node node, int n, String title)
	{
		if (df == null)
			return;
		
		// take() collects rows onto the driver, so the count is capped at 10000.
		if (n > 10000)
			n = 10000;
				
		Row[] rows = df.take(n);
		// A null frame or one with no rows stores no table at all.
		if (rows == null || rows.length == 0)
			return;
		
		int numRows = rows.length;
		// The column count comes from the first row; the schema must not have more fields than
		// that.
		int numCols = rows[0].length();	
		
		// For example, 3 rows of 4 columns give a 5 x 4 array: names in row 0, types in row 1,
		// data from row 2.
		String[][] values = new String[numRows+2][numCols]; //The extra two rows for the schema, as well as datatype of a column.
		
		//Get the column names and datatypes from the schema
		StructType structType = df.schema();
		StructField[] fields = structType.fields();
		for(int i=0; i<fields.length;i++)
		{
			values[0][i] = fields[i].name();
			values[1][i] = fields[i].dataType().toString();
		}
		
	   for(int i=0;i<numRows;i++)
	   {
	      Row row = rows[i];
	      for(int j=0;j<numCols;j++)
	      {
	    	 // Null cells become empty strings so every cell is a non-null string.
	    	 if (row.get(j) == null)
	    		 values[i+2][j] = ""; 
	    	 else 
	    		 values[i+2][j] = row.get(j).toString();
	      }
	   }

		OutputTable outputTable = new OutputTable();
		outputTable.id = node.id;
		outputTable.name = node.name;
		outputTable.title = title;
		outputTable.cellValues = values;
		outputTable.resultType = 3;
		
		//Store the table into output table map
		jobContext.workflowctx().outTable(node, outputTable);		
    }
}
