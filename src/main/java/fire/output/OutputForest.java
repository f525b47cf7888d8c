/*
 * Groups several OutputTree results under the type "forest" and converts the whole group to and
 * from JSON with Gson.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

public class OutputForest extends Output implements Serializable {
  /**
   * Both constructors start this as an empty list, so trees can be added at once; the trees appear
   * nested inside the forest's JSON.
   */
  public ArrayList<OutputTree> trees;

  public OutputForest() {
    trees = new ArrayList<OutputTree>();
    this.type = "forest";
  }

  public OutputForest(int id, String name) {
    super(id, name, "forest");
    trees = new ArrayList<OutputTree>();
  }

  //convert the content of the output to string
  public String toJSON(){
    Gson gson = new Gson();
    String json = gson.toJson(this);
    return json;
  }

  //Construct output from its json form
  public static OutputForest fromJSON(String json)
  {
    Gson gson = new Gson();
    OutputForest outputForest = gson.fromJson(json, OutputForest.class);
    return outputForest;
  }
}
