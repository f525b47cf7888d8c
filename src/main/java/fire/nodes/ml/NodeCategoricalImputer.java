package fire.nodes.ml;

import fire.context.JobContext;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.Row;

/**
 * * var_name":"mode",
      "default_val":false, 
      "field_desc":"imput mode not constant", 
      "input_label":"mode", 
      "widget_config":{"widget" : "checkbox",
                       "regex":".*",
                       "allowed_blank":true}},
    {"var_name":"constant", 
      "default_val":false, 
      "field_desc":"constant impute", 
      "input_label":"constant", 
      "widget_config":{"widget" : "textbox",
                       "regex":".*",
                       "allowed_blank":true}},
    {"var_name":"inputCols", 
      "default_val":false, 
      "field_desc":"columns to impute", 
      "input_label":"inputCols", 
      "widget_config":{"widget" : "textbox",
                       "regex":".*",
                       "allowed_blank":true}}
 */
public class NodeCategoricalImputer extends NodeTransformer implements Serializable{
	
	public String[] inputCols;
	/**
	 * false fills nulls with the given constants, and true fills each column with its most
	 * frequent non-null value.
	 */
	public boolean mode = false;
	public String constant;
	
	public NodeCategoricalImputer() {

	}
	
	public NodeCategoricalImputer(int i, String name) {
		super(i, name);
	}
	
	public NodeCategoricalImputer(int i, String name, String colNames, String constant) {
		this(i, name);
		// Names are separated by single spaces, so "a  b" yields an empty middle name.
		this.inputCols = colNames.trim().split(" ");
		this.constant = constant;
	}
	

	


	@Override
	public void execute(JobContext jobContext) throws Exception {
		
		
		if(mode == false){
			// Constants pair with inputCols by position. For example, constant "x y" with columns
			// "a b" fills a with "x" and b with "y".
			String[] cons = constant.trim().split(" ");
			DataFrame outdf = null;
			if(cons.length > 1 && inputCols.length > 1 && cons.length == inputCols.length){
				//column wide and different constant
				Map<String,Object >m = new HashMap<String,Object >();
				for(int i = 0; i < cons.length; i++){
					m.put(inputCols[i], cons[i]);	
				}
							
				outdf = dataFrame.na().fill(m);
			}
			else if(cons.length == 1 && inputCols.length >= 1){
				//all same constant
				outdf = dataFrame.na().fill(cons[0],inputCols);
			}
			else{
				// Any other count combination, such as 2 constants for 3 columns, ends the run.
				throw new Exception("The number of constants does not match the columns to impute");
			}
			
			executeNextNodes(jobContext, outdf);
		}else{
			Map<String,Object> map = new HashMap<String,Object>();
			
			for(String colm:inputCols){
				
				// Nulls are excluded before counting so they can't be chosen as the mode. A column
				// with no non-null values yields no row and has nothing to fill.
				DataFrame temp = dataFrame.filter(dataFrame.col(colm).isNotNull()).groupBy(colm).count();
				//makes sense to use descending order
				Row m[] = temp.sort(temp.col("count").desc()).take(1);

				// On a tie in counts, which of the tied values comes first is not fixed.
				if (m.length == 0)
					continue;
				map.put(colm, m[0].get(0));
					
			}
			DataFrame outdf = dataFrame.na().fill(map);
			passDataFrameToNextNodesAndExecute(jobContext, outdf);
		}
	}

}
