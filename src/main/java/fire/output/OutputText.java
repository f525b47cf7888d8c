/*
 * A plain text output of type "text" that Gson converts to and from JSON; each constructor sets
 * the type, and the third also passes id and name to Output.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

public class OutputText extends Output implements Serializable{    
	public String text = "";

	public OutputText()
	{
		this.type = "text";
	}
	
	public OutputText(String text)
	{
		this.type = "text";
		this.text = text;
	}

	public OutputText(int id, String name, String str)
	{
		super(id, name, "text");
		this.text = str;
	}

	public String toJSON(){
		Gson gson = new Gson();
		String json = gson.toJson(this);
		return json;
	}
	
	public static OutputText fromGSON(String json)
	{
		Gson gson = new Gson();
		OutputText outputText = gson.fromJson(json, OutputText.class);
		return outputText;
	}
	
	/**
	 * Prints the JSON of an empty output, whose text field is the empty string.
	 */
	public static void main(String[] args) {
		OutputText outputText = new OutputText();
		String json = outputText.toJSON();
		System.out.println(json);
	}
}
