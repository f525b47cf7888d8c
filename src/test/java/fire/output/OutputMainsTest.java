/*
 * Each Output class's main is run with its printed text captured, parsed as one JSON object, and
 * checked field by field. Separately, a small decision tree is trained on the local Spark context,
 * and the node and edge lists that OutputTree builds from it are checked.
 */
package fire.output;

import static org.junit.Assert.assertEquals;

import fire.httpserver.ContextSingleton;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.spark.mllib.regression.LabeledPoint;
import org.apache.spark.mllib.linalg.Vectors;
import org.apache.spark.mllib.tree.DecisionTree;
import org.apache.spark.mllib.tree.model.DecisionTreeModel;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The mains that print a sample output, and a decision tree flattened by OutputTree.
 */
public class OutputMainsTest {

	interface Main {
		void run(String[] args) throws Exception;
	}

	/**
	 * The main runs with no arguments while System.out points at a buffer, which is restored even
	 * on failure. The trimmed output is parsed as one object, so the main must print exactly one
	 * JSON object.
	 */
	static JSONObject printed(Main main) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			main.run(new String[0]);
		} finally {
			System.setOut(old);
		}
		return new JSONObject(out.toString().trim());
	}

	@Test
	public void eachMainPrintsTheJsonOfWhatItBuilds() throws Exception {
		// Each main runs once per field read, so it must print the same JSON every time.
		assertEquals("failure Executing Node Kmeans", printed(OutputFailure::main).getString("type") + " " + printed(OutputFailure::main).getString("text"));
		assertEquals("success Executing Node Kmeans", printed(OutputSuccess::main).getString("type") + " " + printed(OutputSuccess::main).getString("text"));
		assertEquals("header Executing Node Kmeans", printed(OutputHeader::main).getString("type") + " " + printed(OutputHeader::main).getString("text"));
		// OutputText's text is empty, so the joined string ends with the space.
		assertEquals("text ", printed(OutputText::main).getString("type") + " " + printed(OutputText::main).getString("text"));
		JSONObject graph = printed(OutputGraph::main);
		assertEquals("graph [\"a\",\"a\",\"c\"]", graph.getString("type") + " " + graph.getJSONArray("x"));
		JSONObject geo = printed(OutputRegionGeoGraph::main);
		// The data values are compared as JSON text, where they appear as quoted strings.
		assertEquals("geograph Geo Chart [[\"Germany\",\"200\"],[\"India\",\"500\"]] Popularity", geo.getString("type") + " " + geo.getString("name") + " "
				+ geo.getJSONArray("data") + " " + geo.getJSONArray("columns").getJSONObject(1).getString("label"));
		// the region names are strings, the values numbers
		assertEquals("string number", geo.getJSONArray("columns").getJSONObject(0).getString("type") + " "
				+ geo.getJSONArray("columns").getJSONObject(1).getString("type"));
	}

	@Test
	public void treeNodesAndEdgesInPreorderWithTheSplitLabels() throws Exception {
		// class 1 for ages 20..40: a root split and one more split under it
		LabeledPoint[] points = new LabeledPoint[9];
		// Points 3, 4 and 5 (feature 0 = 30, 40, 50) are class 1 and the rest are class 0. Feature
		// 1 is 1 everywhere, so it cannot split.
		for (int i = 0; i < points.length; i++)
			points[i] = new LabeledPoint(i >= 3 && i < 6 ? 1 : 0, Vectors.dense(10 * i, 1));
		// 2 classes, no categorical features, gini impurity, a depth of at most 3 and 8 bins.
		DecisionTreeModel model = DecisionTree.trainClassifier(ContextSingleton.createJobContext(false, "", "", "").sc().parallelize(Arrays.asList(points)),
				2, new HashMap<Integer, Integer>(), "gini", 3, 8);
		// Only feature 0 gets a name, which the edge labels show as age.
		HashMap<Integer, String> names = new HashMap<Integer, String>();
		names.put(0, "age");

		OutputTree tree = new OutputTree();
		tree.setRootNode(model.topNode(), names);
		JSONObject json = new JSONObject(tree.toJSON());
		assertEquals(5, json.getJSONArray("nodes").length());
		// Index 3 in preorder is the left leaf under the split at 50. It holds only the points at
		// 30, 40 and 50, all class 1, so it predicts 1.0 with probability 1.0.
		assertEquals("1.0 (prob = 1.0)", json.getJSONArray("nodes").getJSONObject(3).getString("label"));
		StringBuilder edges = new StringBuilder();
		// Each edge is written as id:from-to label, where the label holds the feature name, the
		// comparison and the threshold.
		for (Object e : json.getJSONArray("edges")) {
			JSONObject edge = (JSONObject) e;
			edges.append(edge.getInt("id") + ":" + edge.getInt("from") + "-" + edge.getInt("to") + " " + edge.getString("label") + ";");
		}
		// root 1, its left leaf 2, right 3 with the leaves 4 and 5
		assertEquals("1:1-2 age <= 20.0;2:1-3 age > 20.0;3:3-4 age <= 50.0;4:3-5 age > 50.0;", edges.toString());
	}
}
