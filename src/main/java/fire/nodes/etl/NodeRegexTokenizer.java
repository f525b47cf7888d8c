/*
 * Tokenizes the text of inputCol into outputCol and passes the widened DataFrame on. When gaps is
 * true, a RegexTokenizer splits on pattern. When it is false, Spark's Tokenizer lowercases the
 * text and splits on whitespace, and pattern plays no part. getOutputSchema adds outputCol for
 * downstream nodes.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.feature.RegexTokenizer;
import org.apache.spark.ml.feature.Tokenizer;
import org.apache.spark.sql.DataFrame;

public class NodeRegexTokenizer extends Node implements Serializable{
	public String inputCol;
	public String outputCol;
	public String pattern;
	public boolean gaps=false;
	
	public NodeRegexTokenizer(){
		super();
	}

	/**
	 * This constructor leaves inputCol, outputCol and pattern null, so they must be set before
	 * execute.
	 */
	public NodeRegexTokenizer(int progSetId, String name){
		super(progSetId, name);
	}

	public NodeRegexTokenizer(int progSetId, String name, String inputCol, String nodePattern, boolean nodeGaps, String outputCol){
		super(progSetId, name);
		this.inputCol=inputCol;
		this.pattern=nodePattern;
		this.gaps=nodeGaps;
		this.outputCol=outputCol;
		
	   }
	
	public void execute(JobContext jobContext) throws Exception {
		
			RegexTokenizer regexTokenizer = null;
			Tokenizer tokenizer = null;
			DataFrame out = null;
			if (gaps) {
				// setGaps only ever receives true on this branch, so pattern matches are treated
				// as separators. For example, pattern "," turns "a,b" into [a, b].
				regexTokenizer = new RegexTokenizer().setInputCol(inputCol).setOutputCol(outputCol).setPattern(pattern).setGaps(gaps);
				out = regexTokenizer.transform(dataFrame);
                 
			}
			
			else{
				tokenizer = new Tokenizer().setInputCol(inputCol).setOutputCol(outputCol);
				out = tokenizer.transform(dataFrame);
			}
			
			passDataFrameToNextNodesAndExecute(jobContext, out);

		}
	
	@Override
	  public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema){
		// Adds outputCol as STRING with ML type TEXT to the schema passed in, changing that same
		// object and returning it.
		inputSchema.addColumn(outputCol, FireSchema.Type.STRING, FireSchema.MLType.TEXT);
		return inputSchema;
	  }
}
