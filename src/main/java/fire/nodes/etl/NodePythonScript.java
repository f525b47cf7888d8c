/*
 * Runs an external script as a command, reports what it printed to the workflow output, and passes
 * the incoming DataFrame on unchanged. The command is pythonPath and pythonScript joined by a
 * space. Standard output is read to its end first, then standard error, and the two are joined
 * into one report.
 */
package fire.nodes.etl;

import fire.context.JobContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;

import org.apache.log4j.Logger;

public class NodePythonScript extends NodeETL implements Serializable{
	private static Logger logger = Logger.getLogger(NodePythonScript.class);
	
	private static final long serialVersionUID = 1L;
	public String pythonScript;
	public String output;
	public String outputCol = "list";
	
	public String pythonPath = "";

	public NodePythonScript() {
		super();
	}

	public NodePythonScript(int id, String nm) {
		super(id, nm);
	}
	
	public NodePythonScript(int progSetId, String name, String pythonScript, String pythonPath) {
		super(progSetId, name);
		this.pythonScript = pythonScript;
		this.pythonPath = pythonPath;
	}

	public boolean canRunSynchronous(){
		return true;
	}
	
	public void execute(JobContext jobContext) throws Exception {
	
			
			try {
				
				// Runtime.exec splits the command string on whitespace, so extra arguments can
				// follow the script path. An empty pythonPath leaves the script itself as the
				// command.
				Process p = Runtime.getRuntime().exec(pythonPath+" "+pythonScript);
				
				
				//Reader to read the input script result
				BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));

				//Reader to read the error script result
				BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));

				// read the output from the command
				StringBuffer stdInputBuffer = new StringBuffer();
				stdInputBuffer.append("Standard Output of the input script : " + pythonScript+"\n");
				
				// Each line is stored in the field output, so after the loops the field holds
				// null.
				while ((output = stdInput.readLine()) != null) {
					stdInputBuffer.append(output+"\n");
				}
				
				StringBuffer stdErrorBuffer = new StringBuffer();
				stdErrorBuffer.append("\nStandard Error Output of the input script : " + pythonScript+"\n");
				
				// read any errors from the attempted command
				while ((output = stdError.readLine()) != null) {
					stdErrorBuffer.append(output+"\n");
				}
				stdInput.close();
				stdError.close();
				// waited for once its output is read, so a full pipe doesn't hold it
				p.waitFor();
				// Standard output always comes before standard error in the report, whatever order
				// the script wrote them in.
				String result = stdInputBuffer.toString()+stdErrorBuffer.toString();
				
				jobContext.workflowctx().out(this, result, 3);
				
			} catch (IOException e) {
				
				// An IOException, such as a command that cannot be started, is logged and its text
				// is reported in place of the script output. The node does not fail.
				System.out.println("Got Exception running : " + pythonScript + "\n");
				logger.error(e.getMessage());
				jobContext.workflowctx().out(this, e.toString(), 3);
			}			
		

		
			// This is reached on both the normal path and the IOException path. Other exceptions,
			// such as InterruptedException from waitFor, propagate instead.
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	}
}
