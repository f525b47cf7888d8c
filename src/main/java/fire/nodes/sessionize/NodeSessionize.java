package fire.nodes.sessionize;

import fire.context.JobContext;
import fire.schemautil.SchemaUtil;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;

import scala.Tuple2;
import scala.collection.Seq;

/**
 * Gives each row of an IP a session number. The IP's timestamps are sorted, and the number goes up
 * by one whenever two neighbouring timestamps are more than 30 minutes apart.
 */
public class NodeSessionize extends Node implements Serializable  {   
    ////////////////////////////////////////////////////////
    //properties for this class
    ////////////////////////////////////////////////////////    
    String ipColumn="ipcolumn";
    String tsColumn="ts";
    int diffTimeInMs=1000; //1 second
    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
        // the columns of IPSession
        return new FireSchema("ip sessionId", "string integer", null);
    }
    public NodeSessionize() {
    }
    public NodeSessionize(int i,String nm,String ipColumn,String tsColumn) {
        super(i,nm);
        this.ipColumn=ipColumn;
        this.tsColumn=tsColumn;
     }   
    ////////////////////////////////////////////////////////
    //code for this class
    ////////////////////////////////////////////////////////     
    @Override
    public void execute(JobContext jobContext) throws Exception {        
        
        //select ipcolumn and ts column
        String cols[]=new String[]{ipColumn,tsColumn};
        // Only the IP and timestamp columns are kept, so the groupBy shuffle moves nothing else.
        Seq<Column> seq=SchemaUtil.getColumnsAsSeq(dataFrame,cols);
        DataFrame df=dataFrame.select(seq);
        
        //group the rows by the value of the ip column
        final String ipcol=ipColumn;
        final String tscol=tsColumn;
        // All rows of one IP end up in a single in-memory group, so the busiest IP sets the memory
        // one task needs.
        // The rows are grouped without their schema: on Java 17 Spark's size estimate of grouped
        // rows fails on the schema's reflection objects.
        JavaPairRDD<String,Iterable<Row>> pairRDD=df.javaRDD().map(new Function<Row,Row>(){
            @Override
            public Row call(Row row) {
                return RowFactory.create(row.get(0), row.get(1));
            }
        }).groupBy(new Function<Row,String>(){
            @Override
            public String call(Row row) {
                // The IP column must hold strings; any other type fails this cast at run time.
                return (String)row.getAs(0);
            }
        });
        JavaRDD<IPSession> rdd =pairRDD.flatMap(new FlatMapFunction<Tuple2<String,Iterable<Row>>,IPSession>(){
            @Override
            public Iterable<IPSession> call(Tuple2<String,Iterable<Row>> tuples) {                
                
                LinkedList<IPSession> sessions=new LinkedList();
                
                //get all the timestamps
                ArrayList<Timestamp> arrayList=new ArrayList();
                Iterable<Row> iterable=tuples._2();
                Iterator<Row> iterator=iterable.iterator();                
                while(iterator.hasNext()) {
                    Row row=iterator.next();                
                    //get timestamp
                    Timestamp ts=(Timestamp)row.getAs(1);
                    arrayList.add(ts);
                }
                String ip=tuples._1();
                
                //sort the timestamps
                Collections.sort(arrayList);
                int sessionId=0;
                
                //iterate and look for the window
                for (int i=0;i<arrayList.size();i++) {
                    Timestamp thisLine=arrayList.get(i);
                    Timestamp prevLine=arrayList.get(Math.max(i-1,0));
                    // 1000*60*30 = 1,800,000 ms; a gap of exactly 30 minutes stays in the same
                    // session.
                    if (thisLine.getTime()-prevLine.getTime()>1000*60*30) { //more than 30 minutes
                        ++sessionId;
                    }
                    IPSession ipSession=new IPSession();
                    ipSession.ip=ip;
                    ipSession.sessionId=sessionId;
                    sessions.add(ipSession);
                }
                return sessions;
             }                
        });
        
        //now, convert RDD of IPSession to Dataframe
        DataFrame result=jobContext.sqlctx().createDataFrame(rdd,IPSession.class);
         
        result.show();        
        result.printSchema();
             
        
        passDataFrameToNextNodesAndExecute(jobContext,result);
    }    
}
