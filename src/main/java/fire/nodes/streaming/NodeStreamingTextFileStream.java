package fire.nodes.streaming;

import fire.context.JobContext;
import fire.schemautil.SchemaUtil;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.streaming.api.java.JavaDStream;

/*
    Reads a file from a directory and streams the data - Each line is a separate record
*/
public class NodeStreamingTextFileStream extends NodeStreaming {       
    /**
     * Column name of the DataFrames it hands on, in a job or streaming run, and of the declared
     * output schema.
     */
    public String outputCol="txt";
    public NodeStreamingTextFileStream() {        
     }   
    /**
     * path is the field inherited from the parent class.
     */
    public NodeStreamingTextFileStream(int i,String nm,String path,String outputCol) {
        super(i,nm);
        this.path=path;
        this.outputCol=outputCol;
    }
    @Override
    public boolean canRunSynchronous() {                
        return true;
    }
    /**
     * A job run reads every file under path once, one row per line, into a single string column
     * named outputCol.
     */
    @Override
    public void execute(JobContext jobContext) throws Exception {        
        JavaRDD<String> rdd=jobContext.sc().textFile(path);
        JavaRDD<Row> rowRDD=rdd.map(new Function<String,Row>(){        
            @Override
            public Row call(String record) throws Exception {
                return RowFactory.create(record);
            }
        });
        StructType schema=SchemaUtil.getSchema(outputCol,"string");        
        DataFrame tdf = jobContext.sqlctx().createDataFrame(rowRDD, schema);
        passDataFrameToNextNodesAndExecute(jobContext,tdf);        
    }    
    /**
     * Streaming run: textFileStream picks up only files that appear in the directory after the
     * stream starts. Each batch's new lines become a DataFrame of JavaRow beans that is passed to
     * the next nodes.
     */
    @Override
    public void execute(final JobContext jobContext,JavaDStream<Row> dstream,FireSchema schema) throws Exception {  
        // This function is called only if the job is streaming...check that jobContext.isStreaming() is set to true
        jobContext.workflowctx().out(this,"In execute...");        
        
        // stream the lines of new text files appearing in the path
        JavaDStream<String> lines = jobContext.streamingctx().textFileStream(path);
        
        lines.map(
                  new Function<String,Row>() {
                      ///////////////////////////////
                      //inner inner function
                      ///////////////////////////////
                      public Row call(String x) {                          
                          return RowFactory.create(x);
                      }
                  }
        );        
        // Taken once on the driver and captured as final so the per-batch callback can use it.
        final SQLContext sqlContext=jobContext.sqlctx();
        jobContext.workflowctx().out(this,"Created sqlcontext...");
        lines.foreachRDD(
            new VoidFunction<JavaRDD<String>>() {
                ////////////////////////////////
                //inner inner function
                ////////////////////////
                @Override
                public void call(JavaRDD<String> rdd) throws Exception {
                    jobContext.workflowctx().out(null,"Processing RDD...");                
                    //convert RDD to a Java row. The JavaRow is a simple serializable class.            
                    JavaRDD<JavaRow> rowRDD = rdd.map(new Function<String, JavaRow>() {
                      public JavaRow call(String word) {
                        JavaRow record = new JavaRow();
                        record.setLine(word);                        
                        return record;
                      }
                    });                
                    //create a data frame from the JavaRow RDD
                    DataFrame wordsDataFrame = sqlContext.createDataFrame(rowRDD, JavaRow.class).withColumnRenamed("line", outputCol);                                                    
                    //pass the data frame to the next nodes and execute them
                    passDataFrameToNextNodesAndExecute(jobContext,wordsDataFrame);
                    jobContext.workflowctx().out(null,"Finished Processing RDD...");                
                }//end of call
            }//end of inner inner class
        );// end of foreachRDD
    }    
    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
        // Declares one string column named outputCol.
        FireSchema schema=new FireSchema(outputCol,"string","text");        
        return schema;
    }    
}
