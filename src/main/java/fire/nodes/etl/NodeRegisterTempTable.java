/*
 * Registers the incoming DataFrame as a temporary table named tempTable, so that later SQL in the
 * same SQL context can query it by name. The DataFrame itself is passed on unchanged.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.Node;

import java.io.Serializable;

public class NodeRegisterTempTable extends Node implements Serializable{
	public String tempTable;
	
	public NodeRegisterTempTable(){
		super();
	}
	
	public NodeRegisterTempTable(int progSetId, String name, String tempTable) {
		super(progSetId, name);
		this.tempTable = tempTable;
	}
	
	  public void execute(JobContext jobContext) throws Exception {
		  // tempTable must be set. Registration happens before the next nodes run, so they can
		  // already see the table.
		  dataFrame.registerTempTable(tempTable);
		  passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	  }
}
