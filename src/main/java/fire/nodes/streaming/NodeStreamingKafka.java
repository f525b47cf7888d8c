/*
 * Reads string messages from Kafka and hands them to the following workflow nodes as DataFrames.
 * In a job run, execute(JobContext) fetches a finite batch through KafkaStringConsumer, builds a
 * line/offset DataFrame and passes it on once. In a streaming run, the three-argument execute
 * opens a direct Kafka stream and, for every batch, turns the message values into JavaRow objects,
 * builds a DataFrame and passes it on. A receiver-based variant does the same per-batch work
 * through a ZooKeeper quorum, and getOutputSchema declares the line and offset columns built by
 * the job path.
 */
package fire.nodes.streaming;

import fire.context.JobContext;
import fire.output.OutputText;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kafka.serializer.StringDecoder;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.streaming.api.java.JavaDStream;
import org.apache.spark.streaming.api.java.JavaPairInputDStream;
import org.apache.spark.streaming.api.java.JavaPairReceiverInputDStream;
import org.apache.spark.streaming.kafka.KafkaUtils;

import scala.Tuple2;

public class NodeStreamingKafka extends NodeStreaming {   
    ////////////////////////////////////////////////////////
    //properties for this class
    ////////////////////////////////////////////////////////
    public String brokers="localhost:9092";
    /**
     * Consumer group handed to KafkaStringConsumer in a job run and to createStream in the
     * receiver-based method; the direct stream's parameters do not include it.
     */
    public String group="";    
    /**
     * Comma-separated topic list. The streaming path splits it into a set, so duplicates collapse,
     * while the job path passes the whole string to KafkaStringConsumer unchanged.
     */
    public String topics="";    
    /**
     * Used only by the direct streaming path, as its auto.offset.reset parameter.
     */
    public String autoOffsetReset="largest";    //default  - [smallest, largest]
    public String enableAutoCommit="true";
    /**
     * Parallel arrays: key i pairs with value i. The loop runs over the keys array, so the values
     * array must be at least as long or an ArrayIndexOutOfBoundsException is thrown.
     */
    public String kafkaParamsKeys[]=new String[0];
    public String kafkaParamsValues[]=new String[0];
    
    public NodeStreamingKafka() {        
     }   
    public NodeStreamingKafka(int i,String nm,String brokers,String grp,String top) {        
        super(i,nm);
        this.brokers=brokers;
        this.group=grp;
        this.topics=top;        
    }    
    /**
     * Overrides the false returned by NodeStreaming.
     */
    @Override
    public boolean canRunSynchronous() {                
        return true;
    }
    @Override
    public void execute(JobContext jobContext) throws Exception { //called if job is run
        KafkaStringConsumer kafkaStringConsumer=new KafkaStringConsumer(brokers,topics,group);
        ArrayList<KafkaRow> result=kafkaStringConsumer.consume();
        System.out.println("Number of records read : "+result.size());
        if (result.size()==0) {            
            String str="No lines read from Kafka. Please make sure Kafka is running and push events into Kafka for reading.";
            OutputText outputText=new OutputText(this.id,"Streaming Kafka",str);
            jobContext.workflowctx().outText(this,outputText);            
        } 
        // Splitting the one-word string yields a single string column, line, and offset follows as
        // a long. This order must match RowFactory.create(line, offset) below and the columns
        // declared in getOutputSchema.
        String schemaString = "line";        
        List<StructField> fields = new ArrayList<StructField>();        
        for (String fieldName: schemaString.split(" ")) {
            fields.add(DataTypes.createStructField(fieldName, DataTypes.StringType, true));
        }        
        fields.add(DataTypes.createStructField("offset", DataTypes.LongType, true));
        StructType schema = DataTypes.createStructType(fields);              
        JavaRDD<KafkaRow> rdd=jobContext.sc().parallelize(result);        
        JavaRDD<Row> rowRDD = rdd.map(new Function<KafkaRow, Row>() {
            @Override
            public Row call(KafkaRow line) throws Exception {
                return RowFactory.create(line.getLine(),line.getOffset());
            }
        });        
        DataFrame df=jobContext.sqlctx().createDataFrame(rowRDD,schema);                 
        passDataFrameToNextNodesAndExecute(jobContext,df);        
    }        
    @Override
    public void execute(final JobContext jobContext,JavaDStream<Row> dstream,FireSchema schema) throws Exception { 
        //This method should not be called for a Job
        // called if the workflow is run
        Set<String> topicsSet = new HashSet<>(Arrays.asList(topics.split(",")));
        // Fixed parameters go in first and user pairs after, so a user pair with the same key
        // replaces one. For example, key auto.offset.reset with value smallest overrides the
        // field. Keys and values are trimmed, and pairs with a null or blank side are skipped.
        Map<String, String> kafkaParams = new HashMap<>();        
        kafkaParams.put("metadata.broker.list", brokers);    
        kafkaParams.put("auto.offset.reset",autoOffsetReset);
        kafkaParams.put("enable.auto.commit",enableAutoCommit);
        if (kafkaParamsKeys!=null && kafkaParamsValues!=null) {
            for (int i=0;i<kafkaParamsKeys.length;++i) {
                if (kafkaParamsKeys[i]!=null && kafkaParamsValues[i]!=null) {
                    if (kafkaParamsKeys[i].trim().length()!=0 && kafkaParamsValues[i].trim().length()!=0) {
                        kafkaParams.put(kafkaParamsKeys[i].trim(),kafkaParamsValues[i].trim());
                    }                    
                }
            }
        }
        // Each message arrives as a key/value pair decoded as strings; only the value is kept by
        // the map below.
        JavaPairInputDStream<String, String> messages = KafkaUtils.createDirectStream(jobContext.streamingctx(),String.class, String.class,StringDecoder.class, StringDecoder.class,kafkaParams,topicsSet);
        JavaDStream<String> lines = messages.map(new Function<Tuple2<String, String>, String>() {
          public String call(Tuple2<String, String> tuple2) {
            return tuple2._2();
          }
        });        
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
        // Held in a final local so the anonymous foreachRDD function can capture it.
        final SQLContext sqlContext=jobContext.sqlctx();
        jobContext.workflowctx().out(this,"Created sqlcontext...");
        lines.foreachRDD(
            new VoidFunction<JavaRDD<String>>() {
                ////////////////////////////////
                //inner inner function
                ////////////////////////
                @Override
                public void call(JavaRDD<String> rdd) throws Exception {
                    // Spark calls this on the driver once per batch interval.
                    // NodeStreaming.passDataFrameToNextNodesAndExecute clears the next nodes'
                    // executed state, so they run again with each batch's DataFrame.
                    jobContext.workflowctx().out(null,"Processing RDD...");                
                    //convert RDD to a Java row. The JavaRow is a simple serializable class.            
                    JavaRDD<JavaRow> rowRDD = rdd.map(new Function<String, JavaRow>() {
                      // Each message value becomes a JavaRow with its line set; createDataFrame
                      // then takes the columns from JavaRow's bean properties.
                      public JavaRow call(String word) {
                        JavaRow record = new JavaRow();
                        record.setLine(word);                        
                        return record;
                      }
                    });                
                    if (rowRDD==null) {
                        jobContext.workflowctx().out(null,"rowRDD is null");
                        return; //nothing to do
                    }  
                    if (sqlContext==null) {
                        jobContext.workflowctx().out(null,"sqlContext is null");
                        return; //nothing to do
                    }
                    //create a data frame from the JavaRow RDD
                    DataFrame wordsDataFrame = sqlContext.createDataFrame(rowRDD, JavaRow.class);                                                    
                    //pass the data frame to the next nodes and execute them
                    passDataFrameToNextNodesAndExecute(jobContext,wordsDataFrame);
                    jobContext.workflowctx().out(null,"Finished Processing RDD...");                
                }//end of call
            }//end of inner inner class
        );// end of foreachRDD
    } //end of execute
    /**
     * Receiver-based variant: messages come through a ZooKeeper quorum and the consumer group
     * instead of straight from the brokers. Each batch is handled the same way as in the
     * direct-stream method.
     */
    public void execute_Old_Receiver_Based_Approach(JobContext jobContext,JavaDStream<Row> dstream,FireSchema schema) throws Exception { 
        java.util.Map<String, Integer> topicMap = new HashMap<String, Integer>();
        String topicsarr[]=topics.split(",");
        for (String s: topicsarr) {
            
        }
        
        // The quorum is fixed in code, not taken from the brokers field.
        String zkQuorum = "localhost:2181"; //throws error - incompatible - // localhost:9092 brokers
        JavaPairReceiverInputDStream<String, String> messages =KafkaUtils.createStream(jobContext.streamingctx(),zkQuorum, group, topicMap);
                
        JavaDStream<String> lines = messages.map(new Function<Tuple2<String, String>, String>() {
          public String call(Tuple2<String, String> tuple2) {
            return tuple2._2();
          }
        });        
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
                    DataFrame wordsDataFrame = sqlContext.createDataFrame(rowRDD, JavaRow.class);                                                    
                    //pass the data frame to the next nodes and execute them
                    passDataFrameToNextNodesAndExecute(jobContext,wordsDataFrame);
                    jobContext.workflowctx().out(null,"Finished Processing RDD...");                
                }//end of call
            }//end of inner inner class
        );// end of foreachRDD
    } //end of execute_Old_Receiver_Based_Approach
    /**
     * Matches the DataFrame built by the job path: line as string/text and offset as long/numeric.
     */
    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
        FireSchema schema=new FireSchema("line","string","text");
        schema.addColumn("offset", FireSchema.Type.LONG, FireSchema.MLType.NUMERIC);
        return schema;
    }
}
