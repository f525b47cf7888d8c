/*
 * A heatmap output of type "heatmap" that holds axis labels and a list of HeatMapItem cells,
 * converted to and from JSON with Gson.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

public class OutputHeatmap extends Output implements Serializable {
  public String title = "";
  public String[] labels;
  public int categories;
  public ArrayList<HeatMapItem> values;

  public OutputHeatmap() {
    this.type = "heatmap";
  }

  public OutputHeatmap(int id, String name) {
    super(id, name, "heatmap");
  }

  //convert the content of the output to string
  public String toJSON(){
    // A categories count of 0 is replaced by the number of labels before writing, so labels must
    // not be null in that case; for example, three labels give 3.
    if(categories == 0){
      categories = labels.length;
    }
    Gson gson = new Gson();
    String json = gson.toJson(this);
    return json;
  }

  public static OutputHeatmap fromJSON(String json)
  {
    Gson gson = new Gson();
    OutputHeatmap outputHeatmap = gson.fromJson(json, OutputHeatmap.class);
    return outputHeatmap;
  }

}
