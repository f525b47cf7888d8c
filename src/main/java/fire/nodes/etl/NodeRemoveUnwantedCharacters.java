/*
 * Strips chosen classes of characters (whitespace, letters, digits, other signs and commas) from
 * each listed string column in place, using regex replacement, and passes the result on.
 */
package fire.nodes.etl;

import fire.context.JobContext;

import java.io.Serializable;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.functions;

public class NodeRemoveUnwantedCharacters extends NodeETL implements Serializable{
	
	public String[] inputCols;
	public boolean removeWhitespaces;
	public boolean removeLetters;
	public boolean removeDigits;
	public boolean removeSigns;
	public boolean removeCommas;
	
	public NodeRemoveUnwantedCharacters(){
		super();
	}

	public NodeRemoveUnwantedCharacters(int progSetId, String name, String[] inputCols, boolean removeWhitespaces, 
			boolean removeLetters, boolean removeDigits, boolean removeSigns, boolean removeCommas){
		super(progSetId, name);
		this.inputCols = inputCols;
		this.removeWhitespaces = removeWhitespaces;
		this.removeDigits = removeDigits;
		this.removeLetters = removeLetters;
		this.removeSigns = removeSigns;
		this.removeCommas = removeCommas;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
			Column column;
			DataFrame out = dataFrame;
				
			for (String inputCol : inputCols) {
				// Blank entries in inputCols are skipped instead of failing a column lookup.
				if (inputCol.trim().length() == 0) {
					continue;
				}
				// Each expression starts from the original column, and the flags are applied in
				// the order below. With whitespace and signs on, " a1,b-2 " becomes "a1,b-2" and
				// then "a1b2".
				column = dataFrame.col(inputCol);
				if(removeWhitespaces)
					column = functions.regexp_replace(column,"[\\s]+","");
				if(removeLetters)
					column = functions.regexp_replace(column,"[a-zA-Z]+","");
				if(removeDigits)
					column = functions.regexp_replace(column,"[0-9]+","");
				// This class removes everything except ASCII letters, digits and whitespace.
				// Commas go too, so removeCommas then has nothing left to remove.
				if(removeSigns)
					column = functions.regexp_replace(column,"[^a-zA-Z0-9\\s]+","");
				if(removeCommas)
					column = functions.regexp_replace(column,"[,]+","");
				// withColumn with an existing name replaces that column where it stands rather
				// than adding a new one.
				out = out.withColumn(inputCol, column);
			}
			passDataFrameToNextNodesAndExecute(jobContext, out);
	}
}
