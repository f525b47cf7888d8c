package fire.nodes.streaming;

import fire.context.JobContext;
import fire.nodes.dataset.NodeDataset;
import fire.workflowengine.FireSchema;

import java.io.Serializable;

import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.Row;
import org.apache.spark.streaming.api.java.JavaDStream;

public abstract class NodeStreaming extends NodeDataset implements Serializable  {
    /**
     * 30*1000 = 30,000 ms, that is 30-second batches.
     */
    public int batchDuration=30*1000; //in milliseconds - applicable only for streaming
    public NodeStreaming() {
    }
    public NodeStreaming(int i,String nm) {
        super(i,nm);
    }
    public NodeStreaming(int i,String nm,String inputCol,String outputCol) {
        super(i,nm);
    }    
    @Override
    public boolean canRunSynchronous() {                
        return false;
    }        
    ////////////////////////////////////////////////////////////////////////
    //This is used for nodes that are executed once per batch window (that is, no updateStateByKey)
    ////////////////////////////////////////////////////////////////////////    
    @Override
    public void passDataFrameToNextNodesAndExecute(JobContext jobContext, DataFrame df) throws Exception {
        // In debug mode count() forces the DataFrame to be computed here, so errors surface in
        // this node for each batch and not further downstream.
        if(jobContext.debug==true && df!=null) {
            df.count();
        }
        // The same downstream nodes run again for every batch window, so their executed state is
        // cleared before the new DataFrame is handed on.
        clearExecutedOfNextNodes(jobContext);
        passDataFrameToNextNodes(jobContext,df);
        executeNextNodes(jobContext,df);
    }    
    ////////////////////////////////////////////////////////////////////////
    //This is used for nodes that are executed once per batch window and [optionally] executed within an updateStateByKey
    ////////////////////////////////////////////////////////////////////////    
    abstract public void execute(JobContext jobContext,JavaDStream<Row> rddStream,FireSchema schema) throws Exception;
}
