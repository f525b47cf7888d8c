/*
 * A binary tree node of type "node" that holds its children directly, so toJSON writes the whole
 * subtree as nested objects; by Gson's defaults, null children are left out.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

public class OutputNodeOld extends Output implements Serializable{    
  public String nodeLabel = "";
  public String leftLabel = "";
  public String rightLabel = "";
  public OutputNodeOld leftChild;
  public OutputNodeOld rightChild;

  public OutputNodeOld()
  {
    this.type = "node";
  }

  public String toJSON(){
    Gson gson = new Gson();
    String json = gson.toJson(this);
    return json;
  }

  public static OutputNodeOld fromJSON(String json)
  {
    Gson gson = new Gson();
    OutputNodeOld outputNode = gson.fromJson(json, OutputNodeOld.class);
    return outputNode;
  }
}
