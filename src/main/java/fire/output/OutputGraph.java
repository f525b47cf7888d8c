/*
 * A chart output of type "graph" whose public fields, including the x and y data and the streaming
 * flag, Gson writes to and reads from JSON; main prints a sample with x and ylabels set.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

public class OutputGraph extends Output implements Serializable {

  public String title = "";
  public GraphType[] graphTypes;
  public String xlabel = "";
  public String[] x;
  public String[] ylabels;
  public double[][] y;
  public String[] colors;
  public boolean isStreaming = false;

  public OutputGraph() {
    this.type = "graph";
  }

  public OutputGraph(int id, String name) {
    super(id, name, "graph");
  }

  //convert the content of the output to string
  public String toJSON() {
    Gson gson = new Gson();
    String json = gson.toJson(this);
    return json;
  }

  public static OutputGraph fromJSON(String json) {
    Gson gson = new Gson();
    OutputGraph outputGraph = gson.fromJson(json, OutputGraph.class);
    return outputGraph;
  }

  /**
   * Leaves y, colors and graphTypes unset, so they stay null and Gson's defaults leave them out of
   * the printed JSON.
   */
  public static void main(String[] args) {
    OutputGraph go = new OutputGraph();
    go.x = new String[]{"a","a","c"};
    go.ylabels = new String[]{"a","a","c"};
    String json = go.toJSON();
    System.out.println(json);
  }
}
