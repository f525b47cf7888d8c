/*
 * Decodes overpunched numeric text into a decimal string scaled by inputScale. In this format the
 * last character carries both the final digit and the sign. execute first registers a string UDF
 * on the job's SQL context, then applies it by name to inputCol and writes the result to
 * outputCol.
 */
package fire.nodes.etl;

import fire.context.JobContext;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.api.java.UDF1;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;

public class NodeOverPunch extends NodeETL implements Serializable{
	
	public String inputCol;
	public String outputCol;
	public Integer inputScale;
	
	public NodeOverPunch(){
		super();
	}

	
	public NodeOverPunch(int id, String nm, String inputCol, String outputCol, Integer inputScale){
		super(id, nm);
		this.inputCol = inputCol;
		this.outputCol = outputCol;
		this.inputScale = inputScale;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
			DataFrame out = dataFrame;
			dataFrame.col(inputCol);
			
			jobContext.sqlctx().udf().register("udfOverpunch",
					new UDF1<String, String>() {
						public String call(final String value) {
							String ret = "";
							// Blank or null input yields the empty string rather than a number.
							if(StringUtils.isNotBlank(value)){
									final int positiveDiff = 16;
									final int negativeDiff = 25;
									String sign = "";
									char lastChar = value.substring(value.length() - 1).toUpperCase().charAt(0);
									switch(lastChar){
									case 'A': case 'B': case 'C': case 'D': case 'E':
									case 'F': case 'G': case 'H': case 'I':
										lastChar -= positiveDiff;
										break;
									case 'J': case 'K': case 'L': case 'M': case 'N':
									case 'O': case 'P': case 'Q': case 'R':
										sign = "-";
										// J to R map to the digits 1 to 9 and make the value
										// negative. For example, 'L' (76) minus 25 is '3', so
										// "123L" becomes "-1233".
										lastChar -= negativeDiff;
										break;
									// '}' sets the minus sign and falls through to '{', so both
									// end in the digit 0: '}' gives a negative value and '{' a
									// positive one. Any other last character is kept as it is.
									case '}':sign = "-";
									case '{':lastChar = '0';
									break;
									default : break;
									}
									ret = sign + value.substring(0, value.length() - 1) + lastChar;
									// Shifts the decimal point left by inputScale: with inputScale
									// 2, "1233" gives "12.33". Text that is not numeric throws
									// NumberFormatException.
									ret = String.valueOf(Double.parseDouble(ret) / Math.pow(10, inputScale));
									
								}
								return ret;
						}

					},
					
					DataTypes.StringType
			);
			
			
				out = dataFrame.withColumn(
						outputCol,
					    functions.callUDF("udfOverpunch", functions.col(inputCol))
					    );

	
			passDataFrameToNextNodesAndExecute(jobContext, out);
		}
}
