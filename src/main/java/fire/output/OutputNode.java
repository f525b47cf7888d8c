/*
 * A tree node with a numeric id and a label, converted to and from JSON with Gson; OutputTree uses
 * the id as the target of OutputEdge from and to.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

public class OutputNode implements Serializable{
  public int id;
  public String label;

  public OutputNode(int id) {
    this.id = id;
  }

  public String toJSON(){
    Gson gson = new Gson();
    String json = gson.toJson(this);
    return json;
  }

  public static OutputNode fromJSON(String json)
  {
    Gson gson = new Gson();
    OutputNode outputNode = gson.fromJson(json, OutputNode.class);
    return outputNode;
  }

}
