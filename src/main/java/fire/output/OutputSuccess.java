/*
 * A success message output of type "success" that Gson converts to and from JSON; main fills in
 * sample text and prints the resulting JSON.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

public class OutputSuccess extends Output implements Serializable{    
	public String text = "";

	public OutputSuccess()
	{
		this.type = "success";
	}

	public String toJSON(){
		Gson gson = new Gson();
		String json = gson.toJson(this);
		return json;
	}
	
	public static OutputSuccess fromGSON(String json)
	{
		Gson gson = new Gson();
		OutputSuccess outputSuccess = gson.fromJson(json, OutputSuccess.class);
		return outputSuccess;
	}
	
	public static void main(String[] args) {
		OutputSuccess success = new OutputSuccess();
		success.text="Executing Node Kmeans";		
			
		String json = success.toJSON();
		System.out.println(json);
	}
}
