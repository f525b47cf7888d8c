/*
 * A failure message output whose constructor fixes its type to "failure"; toJSON and fromGSON
 * convert it to and from JSON with Gson, and main prints a sample.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

public class OutputFailure extends Output implements Serializable{    
	public String text = "";

	public OutputFailure()
	{
		this.type = "failure";
	}

	public String toJSON(){
		Gson gson = new Gson();
		String json = gson.toJson(this);
		return json;
	}
	
	public static OutputFailure fromGSON(String json)
	{
		Gson gson = new Gson();
		OutputFailure outputFailure = gson.fromJson(json, OutputFailure.class);
		return outputFailure;
	}
	
	public static void main(String[] args) {
		OutputFailure failure = new OutputFailure();
		failure.text="Executing Node Kmeans";		
			
		String json = failure.toJSON();
		System.out.println(json);
	}
}
