/*
 * A labelled tree edge that Gson converts to and from JSON; OutputTree sets from and to to the ids
 * of OutputNode entries and sets label to the split test.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

public class OutputEdge implements Serializable{
  public int id;
  public int from;
  public int to;
  public String label;

  public OutputEdge(int id) {
    this.id = id;
  }

  public String toJSON(){
    Gson gson = new Gson();
    String json = gson.toJson(this);
    return json;
  }

  public static OutputEdge fromJSON(String json)
  {
    Gson gson = new Gson();
    OutputEdge outputEdge = gson.fromJson(json, OutputEdge.class);
    return outputEdge;
  }

}
