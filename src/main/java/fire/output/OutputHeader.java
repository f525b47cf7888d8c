/*
 * A header text output of type "header" that Gson converts to and from JSON; main builds one with
 * sample text and prints its JSON.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

public class OutputHeader extends Output implements Serializable{    
	public String text = "";

	/**
	 * The type string is what marks this output as a header in the JSON.
	 */
	public OutputHeader()
	{
		this.type = "header";
	}

	public String toJSON(){
		Gson gson = new Gson();
		String json = gson.toJson(this);
		return json;
	}
	
	/**
	 * Like OutputFailure, OutputSuccess and OutputText, this parser is named fromGSON.
	 */
	public static OutputHeader fromGSON(String json)
	{
		Gson gson = new Gson();
		OutputHeader outputHeader = gson.fromJson(json, OutputHeader.class);
		return outputHeader;
	}
	
	public static void main(String[] args) {
		OutputHeader header = new OutputHeader();
		header.text="Executing Node Kmeans";		
			
		String json = header.toJSON();
		System.out.println(json);
	}
}
