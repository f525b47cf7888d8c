/*
 * Splits the text of inputCol into tokens and stores them under the first name in outputCol, then
 * passes the result on. With gaps set, Spark's RegexTokenizer splits on pattern. Otherwise the
 * plain Tokenizer is used and pattern is ignored.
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

public class NodeRegex extends Node implements Serializable{
	public String inputCol;
	/**
	 * Only the first entry is read, so the array must be non-empty before execute or
	 * getOutputSchema runs. The empty default throws ArrayIndexOutOfBoundsException.
	 */
	public String[] outputCol = {};
	public String pattern;
	public boolean gaps=false;
	
	public NodeRegex(){
		super();
	}

	public NodeRegex(int progSetId, String name, String inputCol, String nodePattern, boolean nodeGaps){
		super(progSetId, name);
		this.inputCol=inputCol;
		this.pattern=nodePattern;
		this.gaps=nodeGaps;
		
	   }
	
	public void execute(JobContext jobContext) throws Exception {
		
			RegexTokenizer regexTokenizer = null;
			Tokenizer tokenizer = null;
			DataFrame out = null;
			if (gaps) {
				// RegexTokenizer's own gaps flag keeps its default here, so pattern acts as a
				// delimiter.
				regexTokenizer = new RegexTokenizer().setInputCol(inputCol).setOutputCol(outputCol[0]).setPattern(pattern);
				out = regexTokenizer.transform(dataFrame);
			}
			
			else{
				// Tokenizer lowercases the text and splits it on whitespace.
				tokenizer = new Tokenizer().setInputCol(inputCol).setOutputCol(outputCol[0]);
				out = tokenizer.transform(dataFrame);
			}
			
			passDataFrameToNextNodesAndExecute(jobContext, out);

		}
	
	@Override
	  public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema){
				inputSchema.addColumn(outputCol[0], FireSchema.Type.STRING, FireSchema.MLType.TEXT);
			return inputSchema;
	  }
}
