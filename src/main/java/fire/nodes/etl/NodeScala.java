/*
 * Runs user Scala code in the job's Spark interpreter. It passes on the DataFrame the code
 * registered as temp table outDF, or the input DataFrame when there is none. Before interpreting,
 * execute binds jobContext, sc, sqlContext and, when present, inDF as interpreter variables. It
 * also clears the captured output and drops any outDF left by an earlier run. A failed result
 * raises an exception carrying the interpreter's printed output. getOutputSchema reports the
 * configured columns, not what the code produces.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.DataFrame;

import scala.collection.immutable.List;
import scala.collection.immutable.Nil$;
import scala.tools.nsc.interpreter.Results;

/**
 * This node can execute arbitrary Scala code.
 */
public class NodeScala extends Node implements Serializable{
	/**
	 * The default code only prints the input, so the input DataFrame is passed on.
	 */
	public String code = "inDF.show()";
	public String[] outputColNames = {};
	public FireSchema.Type[] outputColTypes = {};
	public String[] outputColFormats = {};

	public NodeScala(){
		super();
	}
	
	public NodeScala(int progSetId, String nm){
		super(progSetId, nm);
	}

	public void execute(JobContext jobContext) throws Exception {
		// Scala's :: on Nil builds a one-element List holding the annotation that is applied to
		// each bound variable.
		List transientAnnotation = Nil$.MODULE$.$colon$colon("@transient");
		
		if (jobContext == null)
			jobContext.workflowctx().out(this, "jobContext is null");
		if (jobContext.sparkimain() == null)
			jobContext.workflowctx().out(this, "jobContext.sparkimain() is null");
		if (jobContext.sc() == null)
			jobContext.workflowctx().out(this, "jobContext.sc() is null");
		if (jobContext.sc().sc() == null)
			jobContext.workflowctx().out(this, "jobContext.sc().sc() is null");
		
		
		// The names bound here are the ones user code refers to. inDF is bound only when an input
		// DataFrame exists.
		jobContext.sparkimain().bind("jobContext", "fire.context.JobContext", jobContext, transientAnnotation);
		jobContext.sparkimain().bind("sc", "org.apache.spark.SparkContext", jobContext.sc().sc(), transientAnnotation);
		jobContext.sparkimain().bind("sqlContext", "org.apache.spark.sql.SQLContext", jobContext.sqlctx(), transientAnnotation);
		if(dataFrame !=null)
			jobContext.sparkimain().bind("inDF", "org.apache.spark.sql.DataFrame", dataFrame,transientAnnotation);
		// Resetting first means the output read below holds only what this run printed.
		jobContext.sparkimainoutputstream().reset();
		// An outDF of an earlier run is not this code's.
		if (outDF(jobContext) != null)
			jobContext.sqlctx().dropTempTable("outDF");
		Results.Result result = jobContext.sparkimain().interpret(code);
		String output = jobContext.sparkimainoutputstream().toString();
		System.out.println(output);


		
		// Success is judged by text: any result whose toString contains "Success" counts.
		if(result.toString().contains("Success")){
			System.out.println("Success executing Scala node");
			// To hand a DataFrame on, the code calls registerTempTable("outDF") on it.
			DataFrame outDF = outDF(jobContext);
			if(outDF != null){
				passDataFrameToNextNodesAndExecute(jobContext, outDF);	
			}else{
				passDataFrameToNextNodesAndExecute(jobContext, dataFrame);	
			}
		} else{
			throw new Exception("Error in running the Scala node : " +output);
		}
	}

	// The table outDF that the code registered, or null when there is none.
	private static DataFrame outDF(JobContext jobContext) {
		try {
			// Any exception, such as there being no table named outDF, is turned into null.
			return jobContext.sqlctx().sql("select * from outDF");
		} catch (Exception ex) {
			return null;
		}
	}

	@Override
	public FireSchema getOutputSchema(Workflow wf, FireSchema inputSchema) {
		FireSchema schema = new FireSchema(this.outputColNames, this.outputColTypes, this.outputColFormats);
		schema.setColMLTypes();
		return(schema);
	}
}
