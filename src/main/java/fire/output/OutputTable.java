/*
 * A table output of type "table" whose cell grid Gson writes to and reads from JSON.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

public class OutputTable extends Output implements Serializable{    

	public String title = "";
	/**
	 * When NodePrintFirstNRows fills it, row 0 holds column names, row 1 holds data types, and
	 * later rows hold cell text.
	 */
	public String[][] cellValues;

	public OutputTable()
	{
		this.type = "table";
	}

	public String toJSON(){
		Gson gson = new Gson();
		String json = gson.toJson(this);
		return json;
	}
	
	public static OutputTable fromJSON(String json)
	{
		Gson gson = new Gson();
		OutputTable outputTable = gson.fromJson(json, OutputTable.class);
		return outputTable;
	}
}
