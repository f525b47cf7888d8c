/*
 * Runs the machine-learning nodes in workflows written as compact JSON (unquoted keys, single
 * quotes, which org.json accepts) and checks either the outputs of the server's reply or, through
 * runKeepingNodes, the node objects left after a local synchronous run. csv and reply are shared
 * static state: data sets csv once before any test, and each runKeepingNodes call overwrites
 * reply, so checks on reply must directly follow their run. The expected numbers are worked out by
 * hand from the six-row people file or from small frames built in Scala.
 */
package fire.nodes.ml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fire.httpserver.ConfigurationService;
import fire.httpserver.ServerTestBase;
import fire.httpserver.SparkContextGateway;
import fire.workflowengine.Workflow;
import fire.workflowui.WorkflowSerializer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import org.apache.spark.ml.classification.DecisionTreeClassificationModel;
import org.apache.spark.ml.regression.DecisionTreeRegressionModel;
import org.apache.spark.ml.regression.DecisionTreeRegressor;
import org.apache.spark.ml.regression.IsotonicRegressionModel;
import org.apache.spark.ml.tuning.CrossValidatorModel;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The machine-learning nodes run in workflows: their results in the server's reply, and the
 * hand-offs between estimators, evaluators and the cross validator.
 */
public class MLNodesWorkflowTest extends ServerTestBase {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The JSON of the CSV node over people.csv, set by data.
	 */
	static String csv;
	/**
	 * Replies of the most recent runKeepingNodes call.
	 */
	static ArrayList<String> reply;

	// cat is blank in row 2 and row 5 ends before it: both are null
	@BeforeClass
	public static void data() throws Exception {
		File f = tmp.newFile("people.csv");
		Files.write(f.toPath(), ("id,age,income,label,text,items,feat,cat\n1,22,1000.0,no,spark is fast,a b c,1:0:1,red\n"
				+ "2,35,2000.0,yes,spark is great,a b,2:1:0,\n3,47,3500.0,yes,hadoop is slow,a c,0:1:1,blue\n"
				+ "4,51,4000.0,yes,spark and hadoop,b c,1:1:1,red\n5,28,1500.0,no,fast and great,a b c,2:0:2\n"
				+ "6,62,5000.0,no,hadoop is old,a,0:2:0,red").getBytes());
		// The path sits inside single quotes, so a quote in the temporary path would break the
		// JSON.
		csv = n("dataset.NodeDatasetCSV", "path:'" + f.getPath() + "', header:true");
	}

	// 20 rows: label (yes/no indexed, with nominal metadata) and features [i % 2, i]
	static final String TRAIN = scala("val d = sqlContext.createDataFrame((1 to 20).map(i => (if (i % 2 == 0) \"yes\" else \"no\", "
			+ "Vectors.dense(i % 2, i)))).toDF(\"y\", \"features\")\n"
			+ "new StringIndexer().setInputCol(\"y\").setOutputCol(\"label\").fit(d).transform(d).registerTempTable(\"outDF\")");
	/**
	 * maxDepthGrid gives two depths, which is why the cross validator tests expect two param maps.
	 */
	static final String TREE = "labelCol:'label', maxDepth:5, maxBins:32, minInstancesPerNode:1, checkpointInterval:10, maxMemoryInMB:256, maxDepthGrid:'2,3'";
	static final String PRINT = n("util.NodePrintFirstNRows", "n:20");

	static String scala(String code) {
		// quote escapes the newlines and quotes of the Scala code so that it fits into a JSON
		// string; the two imports are prepended for TRAIN and the evaluator data.
		return n("etl.NodeScala", "code:" + JSONObject.quote("import org.apache.spark.ml.feature.StringIndexer\n"
				+ "import org.apache.spark.mllib.linalg.Vectors\n" + code));
	}

	static String n(String cls, String fields) {
		return "{nodeClass:'fire.nodes." + cls + "', fields:{" + fields + "}}";
	}

	// nodes get the ids 1, 2, ...; edges "1-2 2-3"
	static String wf(String edges, String... nodes) {
		JSONArray list = new JSONArray(), links = new JSONArray();
		for (int i = 0; i < nodes.length; i++)
			list.put(new JSONObject(nodes[i]).put("id", i + 1));
		for (String e : edges.split(" "))
			links.put(new JSONObject("{source:" + e.replace("-", ",target:") + "}"));
		return new JSONObject().put("name", "ml").put("nodes", list).put("edges", links).toString();
	}

	static ArrayList<JSONObject> outputs(String reply) {
		// A reply that is not an array is an error text, and the assertion shows it.
		assertTrue(reply, reply.startsWith("["));
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		for (Object o : new JSONArray(reply))
			list.add(new JSONObject((String) o));
		return list;
	}

	// cell of a table output: row 0 names, row 1 types, data from row 2
	static String cell(JSONObject table, int row, int col) {
		return table.getJSONArray("cellValues").getJSONArray(row).getString(col);
	}

	// the run the server does, keeping the nodes to look at what was handed on
	static Workflow runKeepingNodes(String json, int tillNode) throws Exception {
		// Converts the UI JSON and runs it the way the server does. The returned Workflow keeps
		// the node instances, so tests can inspect their models and frames afterwards.
		Workflow w = WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(json);
		reply = SparkContextGateway.executeWorkflowLocallySynchronous("test", new ConfigurationService(), w, false, tillNode);
		return w;
	}

	@Test
	public void barChartBinarizerBucketizerHistogramAndCorrelation() throws Exception {
		// Ids: 1 csv, 2 bar chart, 3 binarizer, 4 bucketizer, 5 print, 6 histogram, 7 print, 8
		// correlation.
		ArrayList<JSONObject> out = outputs(run(wf("1-2 2-3 3-4 4-5 1-6 6-7 1-8", csv, n("ml.NodeBarChartCal", "inputCol:'label'"),
				n("ml.NodeBinarizer", "inputCol:'income', outputCol:'rich', threshold:2500"),
				n("ml.NodeBucketizer", "inputCol:'income', outputCol:'bucket', splits:[0,1500,4000,10000]"), PRINT,
				n("ml.NodeHistoGramCal", "inputCols:'age', bins:2"), PRINT, n("ml.NodeCorrelation", "inputCols:['age','income']")), 0));
		assertEquals(6, out.size());
		// label holds three yes and three no.
		assertEquals("[3,3]", out.get(0).getJSONArray("y").getJSONArray(0).toString());
		// income 1000, 2000, 3500, 4000: rich 0 0 1 1, buckets [0,1500) [1500,4000) [4000,10000)
		JSONObject rows = out.get(1);
		for (int r = 2; r < 6; r++)
			assertEquals("0.0 0.0|0.0 1.0|1.0 1.0|1.0 2.0".split("\\|")[r - 2], cell(rows, r, 8) + " " + cell(rows, r, 9));
		// ages 22..62 in two bins of three
		assertEquals("Histogram of age (22.0 - 62.0)", out.get(2).getString("title"));
		JSONObject hist = out.get(3);
		// The range 22 to 62 splits at 42; the second bin, row 3, holds ages 47, 51 and 62.
		assertEquals("IntegerType 42.0 - 62.0 3", cell(hist, 1, 0) + " " + cell(hist, 3, 1) + " " + cell(hist, 3, 2));
		// Pearson of age and income, by hand 0.99673
		assertEquals(0.99673, Double.parseDouble(cell(out.get(4), 1, 2)), 1e-5);
		assertEquals(4, out.get(5).getJSONArray("values").length());
		// the histogram's schema has its three columns only
		String schema = post("f", "getInputSchemaOfNode", "userName", "test", "nodeId", "3", "workflowJson", wf("1-2 2-3",
				n("etl.NodeScala", "outputColNames:['age'], outputColTypes:['DOUBLE']"), n("ml.NodeHistoGramCal", "inputCols:'age', bins:2"), PRINT));
		assertEquals("[\"index\",\"range\",\"count\"]", new JSONArray(schema).getJSONObject(0).getJSONArray("colNames").toString());
	}

	@Test
	public void textVectorsIdfCosineSimilarityAndChiSqSelection() throws Exception {
		// Ids: 1 csv, 2 tokenizer, 3 hashing tf, 4 idf, 5 print, 6 cosine, 7 print, 8 binarizer, 9
		// count vectorizer, 10 chi-square, 11 print. The binarizer branches off the tokenizer.
		ArrayList<JSONObject> out = outputs(run(wf("1-2 2-3 3-4 4-5 3-6 6-7 2-8 8-9 9-10 10-11", csv,
				n("etl.NodeRegexTokenizer", "inputCol:'text', outputCol:'words'"), n("ml.NodeHashingTF", "inputCol:'words', outputCol:'tf'"),
				n("ml.NodeIDF", "inputCol:'tf', outputCol:'tfidf'"), PRINT, n("ml.NodeCosineSimilarity", "itemColName:'id', featuresColName:'tf'"),
				PRINT, n("ml.NodeBinarizer", "inputCol:'income', outputCol:'rich', threshold:2500"),
				n("ml.NodeCountVectorizer", "inputCol:'words', outputCol:'cv', vocabularySize:3, minDf:2"),
				n("ml.NodeChiSqSelector", "featuresCol:'cv', labelCol:'rich', numTopFeatures:1, outputCol:'sel'"), PRINT), 0));
		// "is" is in 4 of 6 texts: idf ln(7/5)
		assertTrue(cell(out.get(0), 2, 10).contains(String.valueOf(Math.log(7.0 / 5))));
		// item 1 against each: "spark is fast" and "spark is great" share 2 of 3 words
		JSONObject sim = out.get(1);
		// Two header rows plus six data rows.
		assertEquals(8, sim.getJSONArray("cellValues").length());
		assertEquals("item1 1 2", cell(sim, 0, 0) + " " + cell(sim, 3, 0) + " " + cell(sim, 3, 1));
		// Each text has three words with two in common, so the cosine is 2 / (sqrt 3 * sqrt 3).
		assertEquals(2.0 / 3, Double.parseDouble(cell(sim, 3, 2)), 1e-9);
		// vocabulary is, spark, hadoop; "hadoop" alone tells rich rows (3, 4, 6)
		JSONObject sel = out.get(2);
		// Columns: 8 words, 9 rich, 10 cv, 11 sel. Row 6 is id 5, whose text holds none of the
		// three vocabulary words.
		assertEquals("(3,[],[])", cell(sel, 6, 10));
		for (int r = 2; r < 8; r++)
			assertEquals(cell(sel, r, 9).equals("1.0") ? "(1,[0],[1.0])" : "(1,[],[])", cell(sel, r, 11));
	}

	@Test
	public void fpGrowthPutsOutTheItemsetsOfItsMinimumSupport() throws Exception {
		File f = tmp.newFile("baskets.csv");
		Files.write(f.toPath(), ("items\nmilk bread eggs\nmilk bread\nmilk bread\nmilk bread\nmilk bread\nmilk eggs\nmilk eggs\n"
				+ "milk eggs butter\nbread eggs\nbread eggs\nbread eggs butter\nbutter").getBytes());
		ArrayList<JSONObject> out = outputs(run(wf("1-2 2-3", n("dataset.NodeDatasetCSV", "path:'" + f.getPath() + "', header:true"),
				n("ml.NodeFPGrowth", "transactionCol:'items', minSupport:0.3, numPartitions:2"), PRINT), 0));
		// at least 4 of the 12 baskets: butter (3) is left out
		TreeSet<String> itemsets = new TreeSet<String>();
		for (int r = 2; r < out.get(0).getJSONArray("cellValues").length(); r++) {
			String[] items = cell(out.get(0), r, 0).replaceAll("[\\[\\]]", "").split(", ");
			// Sorting makes the check independent of the order in which items are printed; the
			// TreeSet sorts the lines.
			Arrays.sort(items);
			itemsets.add(String.join("+", items) + " " + cell(out.get(0), r, 1));
		}
		assertEquals("[bread 8, bread+eggs 4, bread+milk 5, eggs 7, eggs+milk 4, milk 8]", itemsets.toString());
		assertEquals("milk bread eggs", cell(out.get(1), 2, 0));
		// The second output is the handed-on input: two header rows plus 12 baskets.
		assertEquals(14, out.get(1).getJSONArray("cellValues").length());
	}

	@Test
	public void fpGrowthHandsOnItsInputAndDimsumComparesColumns() throws Exception {
		// Ids: 1 csv, 2 fp-growth, 3 dimsum, 4 print. The dimsum node reads the feat vectors,
		// which have three components.
		ArrayList<JSONObject> out = outputs(run(wf("1-2 2-3 3-4", csv, n("ml.NodeFPGrowth", "transactionCol:'items'"),
				n("ml.NodeCosineSimilarityDimsum", "similarityFeatureColumn:'feat'"), PRINT), 0));
		// columns (1,2,0,1,2,0) and (0,1,1,1,0,2): 3 / sqrt(10 * 7)
		JSONObject sim = out.get(1);
		// Two header rows plus the three column pairs.
		assertEquals(5, sim.getJSONArray("cellValues").length());
		for (int r = 2; r < 5; r++)
			if (cell(sim, r, 0).equals("0") && cell(sim, r, 1).equals("1"))
				assertEquals(3 / Math.sqrt(70), Double.parseDouble(cell(sim, r, 2)), 1e-9);
	}

	@Test
	public void imputerFillsPairedConstantsOneConstantOrTheMode() throws Exception {
		String imp = "ml.NodeCategoricalImputer";
		// Ids: 1 csv, 2 imputer, 3 print, 4 imputer, 5 print, 6 imputer, 7 print. 'grey x' pairs
		// grey with cat and x with label by position, while the single 'none' serves both columns.
		ArrayList<JSONObject> out = outputs(run(wf("1-2 2-3 1-4 4-5 1-6 6-7", csv, n(imp, "inputCols:['cat','label'], constant:'grey x'"), PRINT,
				n(imp, "inputCols:['cat','label'], constant:'none'"), PRINT, n(imp, "inputCols:['cat'], mode:true"), PRINT), 0));
		// row 2 (id 2) misses cat; label is never missing
		assertEquals("grey yes", cell(out.get(0), 3, 7) + " " + cell(out.get(0), 3, 3));
		assertEquals("none red", cell(out.get(1), 3, 7) + " " + cell(out.get(1), 2, 7));
		// red is the mode, at three of the four present values, so it fills both id 2 (row 3) and
		// id 5 (row 6).
		assertEquals("red red", cell(out.get(2), 3, 7) + " " + cell(out.get(2), 6, 7));
	}

	@Test
	public void imputerWithConstantsNotMatchingItsColumnsEndsOnlyItsRun() throws Exception {
		// Three columns against two constants.
		String reply = run(wf("1-2", csv, n("ml.NodeCategoricalImputer", "inputCols:['cat','label','text'], constant:'a b'")), 0);
		assertTrue(reply, reply.startsWith("Error : "));
		// the server goes on serving
		assertEquals(1, outputs(run(wf("1-2", csv, PRINT), 0)).size());
	}

	@Test
	public void evaluatorGivesMetricsAccuracyAndConfusionMatrix() throws Exception {
		// scores of "yes": 0.9 0.4 for yes, 0.6 0.2 0.1 for no; predictions 1 0 1 0 0
		String pred = scala("val p = sqlContext.createDataFrame(Seq((\"yes\", 0.9, 1.0), (\"yes\", 0.4, 0.0), (\"no\", 0.6, 1.0), (\"no\", 0.2, 0.0), "
				+ "(\"no\", 0.1, 0.0)).map(t => (t._1, Vectors.dense(1 - t._2, t._2), t._3))).toDF(\"y\", \"rawPrediction\", \"prediction\")\n"
				+ "new StringIndexer().setInputCol(\"y\").setOutputCol(\"label\").fit(p).transform(p).registerTempTable(\"outDF\")");
		String ev = "ml.NodeBinaryClassificationEvaluator";
		// without a metric name: the evaluator's default, areaUnderROC
		ArrayList<JSONObject> out = outputs(run(wf("1-2 2-3 3-4", pred, n(ev, "labelCol:'label'"),
				n(ev, "labelCol:'label', metricName:'areaUnderPR'"), n(ev, "labelCol:'label', metricName:'gini'")), 0));
		// ROC: 5 of 6 (yes, no) pairs ordered; PR: 0.5 * 1 + 0.5 * (0.5 + 2/3) / 2; gini 2 * 5/6 - 1
		assertEquals("areaUnderROCis :" + 5.0 / 6, out.get(0).getString("text"));
		assertEquals(0.5 + (0.5 + 2.0 / 3) / 4, Double.parseDouble(out.get(3).getString("text").split(":")[1]), 1e-9);
		assertEquals(2 * 5.0 / 6 - 1, Double.parseDouble(out.get(6).getString("text").split(":")[1]), 1e-9);
		// The indexer gives the more frequent no 0 and yes 1. Three of the five predictions match:
		// yes 1, and no 0 twice.
		assertEquals("Accuracy is 0.6", out.get(1).getString("text"));
		JSONArray matrix = out.get(2).getJSONArray("cellValues");
		// One header row plus the four label and prediction pairs; no>no occurs twice and each of
		// the others once.
		assertEquals(5, matrix.length());
		for (int r = 1; r < 5; r++) {
			String key = matrix.getJSONArray(r).getString(0) + ">" + matrix.getJSONArray(r).getString(1);
			assertEquals(key.equals("no>no") ? "2" : "1", matrix.getJSONArray(r).getString(2));
		}
	}

	@Test
	public void crossValidatorFitsTheTreeOverTheGridAndIndexStringMapsBack() throws Exception {
		// Ids: 1 train data, 2 tree, 3 evaluator, 4 cross validator, 5 print, 6 index string, 7
		// print.
		Workflow w = runKeepingNodes(wf("1-2 2-3 3-4 4-5 1-6 6-7", TRAIN, n("ml.NodeDecisionTreeClassifier", TREE + ", impurity:'gini'"),
				n("ml.NodeBinaryClassificationEvaluator", "labelCol:'label', metricName:'areaUnderROC'"), n("ml.NodeCrossValidator", "numFolds:2"),
				PRINT, n("ml.NodeIndexString", "inputCol:'label', outputCol:'orig'"), PRINT), 0);
		NodeCrossValidator cv = (NodeCrossValidator) w.getNode(4);
		// One param map per depth in maxDepthGrid.
		assertEquals(2, cv.paramMaps.size());
		assertTrue(cv.evaluator instanceof org.apache.spark.ml.evaluation.BinaryClassificationEvaluator);
		// The node after the cross validator holds the fitted model.
		CrossValidatorModel model = (CrossValidatorModel) w.getNode(5).model;
		assertTrue(model.bestModel() instanceof DecisionTreeClassificationModel);
		// the evaluator handed itself on, so it output no metric; the rows went on through the cross validator
		assertEquals(2, reply.size());
		assertFalse(reply.toString().contains("Accuracy"));
		assertEquals(20, w.getNode(5).dataFrame.count());
		// Mapping the label index back recovers y on every row.
		assertEquals(0, w.getNode(7).dataFrame.filter("orig <> y").count());
	}

	@Test
	public void estimatorsFitAloneOrHandOffToTheEvaluator() throws Exception {
		String points = n("ml.NodeDatasetLabeledPoint", "");
		// without an impurity: the trees' own
		Workflow w = runKeepingNodes(wf("1-2 2-3 1-4 4-5 6-7 7-8", TRAIN, n("ml.NodeDecisionTreeClassifier", TREE), PRINT,
				n("ml.NodeDecisionTreeRegression", TREE), PRINT, points,
				n("ml.NodeIsotonicRegression", "labelCol:'label', featuresCol:'features', featureIndex:1, isotonic:true"), PRINT), 0);
		assertTrue(w.getNode(3).model instanceof DecisionTreeClassificationModel);
		assertTrue(w.getNode(5).model instanceof DecisionTreeRegressionModel);
		// feature 1.0 1.1 1.2 1.3 with labels 0 1 1 0: the last three pool to 2/3
		IsotonicRegressionModel iso = (IsotonicRegressionModel) w.getNode(8).model;
		// Pooling keeps only the block's end points as boundaries, so 1.2 drops out.
		assertEquals("[1.0,1.1,1.3] 0.0", iso.boundaries() + " " + iso.predictions().apply(0));
		assertEquals(2.0 / 3, iso.predictions().apply(2), 1e-9);

		// before an evaluator and a cross validator: no fit, the regressor and its grid go on
		w = runKeepingNodes(wf("1-2 2-3 3-4 4-5", TRAIN, n("ml.NodeDecisionTreeRegression", TREE + ", impurity:'variance'"),
				n("ml.NodeBinaryClassificationEvaluator", "rawPredictionCol:'prediction'"), n("ml.NodeCrossValidator", ""), PRINT), 2);
		NodeCrossValidator cv = (NodeCrossValidator) w.getNode(4);
		// The estimator handed on is the unfitted regressor, not a model.
		assertTrue(cv.estimator instanceof DecisionTreeRegressor);
		assertEquals(2, cv.paramMaps.size());
		assertNull(w.getNode(3).model);

		// the count vectorizer gives its fitted vocabulary to the estimator after it
		w = runKeepingNodes(wf("1-2 2-3 3-4 4-5", csv, n("etl.NodeRegexTokenizer", "inputCol:'text', outputCol:'words'"),
				n("ml.NodeCountVectorizer", "inputCol:'words', outputCol:'cv', vocabularySize:3, minDf:2"),
				n("ml.NodeChiSqSelector", "featuresCol:'cv', labelCol:'income', numTopFeatures:1, outputCol:'sel'"), PRINT), 0);
		// Node 4 is the chi-square selector. is has the highest document frequency (4 of 6), so it
		// comes first in the vocabulary.
		assertEquals("is", ((NodeModeling) w.getNode(4)).countVectorizerModel.vocabulary()[0]);
	}

	@Test
	public void transformerBeforeACrossValidatorHandsOnItsStageNotItsOutput() throws Exception {
		String bin = n("ml.NodeBinarizer", "inputCol:'income', outputCol:'rich'");
		String toCv = wf("1-2 2-3 3-4", csv, bin, n("ml.NodeBinaryClassificationEvaluator", ""), n("ml.NodeCrossValidator", ""));
		String toPrint = wf("1-2 2-3", csv, bin, PRINT);
		// Ending in a cross validator, the binarizer hands on its stage, and the frame reaching
		// node 2's output has no rich column; before a print it does.
		assertFalse(post("f", "getOutputSchemaOfNode", "userName", "test", "workflowJson", toCv, "nodeId", "2").contains("rich"));
		assertTrue(post("f", "getOutputSchemaOfNode", "userName", "test", "workflowJson", toPrint, "nodeId", "2").contains("rich"));
	}
}
