/*
 * A geo chart output of type "geograph", written to and read from JSON with Gson. The columns
 * field describes the data columns, and each row of data holds one value per column. The
 * no-argument constructor also sets the name and resultType, while the two-argument one only
 * passes id, name and type to Output.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

public class OutputRegionGeoGraph extends Output implements Serializable{    
	
	public String title = "";
	public GraphType[] graphTypes = {GraphType.REGIONGEOCHARTS};
	public String region = "world";
	public DisplayMode displayMode = DisplayMode.markers;
	public Resolution resolution = Resolution.countries;
	public OutputRegionGeoGraphColumn[] columns = null;
	public String[][] data;
	public int panelId = 0;

	public OutputRegionGeoGraph()
	{
		this.name = "Geo Chart";
		this.type = "geograph";
		this.resultType= 3;
	}
	public OutputRegionGeoGraph(int id, String name) {
		super(id, name, "geograph");
	}
	public String toJSON(){
		Gson gson = new Gson();
		String json = gson.toJson(this);
		return json;
	}
	/**
	 * Builds exactly two columns, the first of type string and the second of type number, and
	 * passes each column's name as both of its string arguments.
	 */
	public void setColumns(String col1,String col2) {
		this.columns= new OutputRegionGeoGraphColumn[2];
		OutputRegionGeoGraphColumn c1 = new OutputRegionGeoGraphColumn(col1,"string",col1);
		OutputRegionGeoGraphColumn c2 = new OutputRegionGeoGraphColumn(col2,"number",col2);
		this.columns[0]=c1;
		this.columns[1]=c2;
	}
	public static OutputRegionGeoGraph fromJSON(String json)
	{
		Gson gson = new Gson();
		OutputRegionGeoGraph outputRegionGeoChart = gson.fromJson(json, OutputRegionGeoGraph.class);
		return outputRegionGeoChart;
	}
	//this is how you create a geo chart object.
	public static void main(String[] args) {
		OutputRegionGeoGraph go = new OutputRegionGeoGraph();
		OutputRegionGeoGraphColumn c1 = new OutputRegionGeoGraphColumn("country","string", "Country");
		OutputRegionGeoGraphColumn c2 = new OutputRegionGeoGraphColumn("popularity","number", "Popularity");
		go.columns = new OutputRegionGeoGraphColumn[2];
		go.columns[0]=c1;go.columns[1]=c2;
		// Each row pairs a region with its number to match the two columns, for example Germany
		// with 200.
		String data[][] = {{"Germany","200"},
		           		   {"India","500"}};
		go.data = data;
		String json = go.toJSON();
		System.out.println(json);
	}
}
