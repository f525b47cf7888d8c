package fire.workflowengine;

import fire.output.Output;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts each output of a run, with the job id, to the postback URL of the web application.
 */
public class YARNRestWorkflowContext extends WorkflowContext {

	public String postbackurl;
	public String jobid;

	public YARNRestWorkflowContext(String postbackurl, String jobid) {
		this.postbackurl = postbackurl;
		this.jobid = jobid;
	}

	// A failed post is printed and the run goes on.
	@Override
	protected void outOutput(Output output) {
		String json = output.toJSON();
		System.out.println(json);
		try {
			String body = "jobid=" + URLEncoder.encode(jobid, "UTF-8") + "&message=" + URLEncoder.encode(json, "UTF-8");
			HttpURLConnection con = (HttpURLConnection) new URL(postbackurl).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = con.getOutputStream();
			os.write(body.getBytes("UTF-8"));
			os.close();
			con.getResponseCode();
			con.disconnect();
		} catch (Exception ex) {
			System.out.println("Could not post to " + postbackurl + " : " + ex);
		}
	}
}
