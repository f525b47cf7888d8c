/*
 * Flattens a Spark MLlib decision tree into numbered OutputNode and OutputEdge lists for JSON
 * output with Gson. setRootNode adds the root as node 1 and then hands off to copyTree, which
 * walks the tree depth first, left before right. Two MutableInt counters are shared through the
 * recursion, so ids stay unique across branches. Edge labels come from the parent's split, with
 * feature indices mapped to names where fieldMapping has them.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.mutable.MutableInt;
import org.apache.spark.mllib.tree.model.Node;
import org.apache.spark.mllib.tree.model.Split;

import scala.Option;

public class OutputTree extends Output implements Serializable {
  public ArrayList<OutputNode> nodes;
  public ArrayList<OutputEdge> edges;

  public OutputTree() {
    nodes = new ArrayList<OutputNode>();
    edges = new ArrayList<OutputEdge>();
  }

  public void setRootNode(Node node, HashMap<Integer, String> fieldMapping){
    if(node == null) return;
    // Node ids and edge ids both start at 1, because each counter is incremented before it is
    // used.
    MutableInt curNodeIdx = new MutableInt(1);
    MutableInt curEdgeIdx = new MutableInt(0);
    OutputNode outputNode = new OutputNode(curNodeIdx.intValue());
    outputNode.label = node.predict().toString();
    nodes.add(outputNode);
    copyTree(node, curNodeIdx, curEdgeIdx, fieldMapping);
  }

  /**
   * Adds each child that is present with the next node and edge ids, then recurses into it before
   * the right child is numbered. For example, if the root's left child holds two leaves, the left
   * side gets ids 2, 3 and 4, and the root's right child gets 5.
   */
  public void copyTree(Node node,
      MutableInt curNodeIdx, MutableInt curEdgeIdx, HashMap<Integer, String> fieldMapping){
    int inputNodeIdx = curNodeIdx.intValue();
    Option<Split> splitOption = node.split();

    String leftLabel = "";
    String rightLabel = "";

    if (splitOption.nonEmpty()) {
      Split split = splitOption.get();
      int feature = split.feature();
      String featureStr = fieldMapping.get(feature);
      // A feature with no entry in fieldMapping is shown by its index, for example "3 <= 0.5".
      if(featureStr == null)
        featureStr = ""+feature;
      leftLabel = featureStr + " <= "+ split.threshold();
      rightLabel = featureStr + " > " + split.threshold();
    }

    Option<Node> leftChildOption = node.leftNode();
    if (leftChildOption.nonEmpty()) {
      Node leftChild = leftChildOption.get();
      if(leftChild != null) {
        curNodeIdx.increment();
        OutputNode node1 = new OutputNode(curNodeIdx.intValue());
        node1.label = leftChild.predict().toString();
        nodes.add(node1);
        curEdgeIdx.increment();
        OutputEdge outputEdge = new OutputEdge(curEdgeIdx.intValue());
        outputEdge.label = leftLabel;
        outputEdge.from = inputNodeIdx;
        outputEdge.to = curNodeIdx.intValue();
        edges.add(outputEdge);
        copyTree(leftChild, curNodeIdx, curEdgeIdx, fieldMapping);
      }
    }

    Option<Node> rightChildOption = node.rightNode();
    if (rightChildOption.nonEmpty()) {
      Node righChild = rightChildOption.get();
      if(righChild != null) {
        curNodeIdx.increment();
        OutputNode node1 = new OutputNode(curNodeIdx.intValue());
        node1.label = righChild.predict().toString();
        nodes.add(node1);
        curEdgeIdx.increment();
        OutputEdge outputEdge = new OutputEdge(curEdgeIdx.intValue());
        outputEdge.label = rightLabel;
        outputEdge.from = inputNodeIdx;
        outputEdge.to = curNodeIdx.intValue();
        edges.add(outputEdge);
        copyTree(righChild, curNodeIdx, curEdgeIdx, fieldMapping);
      }
    }

  }

  public String toJSON() {
    Gson gson = new Gson();
    String json = gson.toJson(this);
    return json;
  }
  public static OutputTree fromJSON(String json) {
    Gson gson = new Gson();
    OutputTree outputTree = gson.fromJson(json, OutputTree.class);
    return outputTree;
  }
}
