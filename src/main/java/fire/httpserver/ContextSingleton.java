/*
 * Builds a JobContext through ContextSingletonHelper and then applies app_vars to it with
 * SparkContextGateway. The long overload picks the workflow context from the running mode. The two
 * shorter overloads pass empty strings for the postback URL and job id, and the first also fixes
 * the mode to RUNNING_LOCALLY. All overloads are static synchronized, so concurrent calls run one
 * at a time on the class lock.
 */
package fire.httpserver;

import fire.context.ContextSingletonHelper;
import fire.context.JobContext;
import fire.workflowengine.WorkflowContext;
import fire.workflowengine.YARNRestWorkflowContext;

public class ContextSingleton {
    
    public static synchronized JobContext createJobContext(boolean runOnCluster,String hadoopConfDir,String sql_context,String app_vars) {
        String postbackurl = "";
        String jobid = "";
        return createJobContext(runOnCluster,hadoopConfDir,JobContext.RUNNING_LOCALLY,sql_context,app_vars,postbackurl,jobid);
    }
    
    public static synchronized JobContext createJobContext(boolean runOnCluster,String hadoopConfDir,int running,String sql_context,String app_vars) {
        String postbackurl = "";
        String jobid = "";
        return createJobContext(runOnCluster,hadoopConfDir,running,sql_context,app_vars,postbackurl,jobid);
    }
    
    public static synchronized JobContext createJobContext(boolean runOnCluster,String hadoopConfDir,int running,String sql_context,
                                String app_vars,String postbackurl,String jobid) {
        
        WorkflowContext workflowContext = null;
        
        // If running matches neither constant, workflowContext stays null and is handed to the
        // helper as null.
        if ( running ==  JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
            workflowContext = new SynchronousWorkflowContext();
        } else if ( running ==  JobContext.RUNNING_LOCALLY) {
            workflowContext = new YARNRestWorkflowContext(postbackurl,jobid);
        }
        JobContext jobContext = ContextSingletonHelper.createJobContext(runOnCluster,hadoopConfDir,running,sql_context,workflowContext,"Fire");
        
        {
            // This runs after the helper returns, so the app_vars parameters are set on the same
            // context that is returned.
            SparkContextGateway.updateJobContextParameters(jobContext, app_vars);
        }
        
        
        return jobContext;
    }
}
