/*
 * Collects what nodes report during a run and turns each report into an Output for the abstract
 * outOutput, which each subclass delivers in its own way. The text, correlation, confusion-matrix
 * and bar-chart helpers build OutputText, OutputTable or OutputGraph values and stamp them with
 * the node's id and name. outTable, outText and outHeatmap ignore their node and pass the ready
 * output on unchanged. outputSchema is shared state that the run fills in.
 */
package fire.workflowengine;

import fire.output.GraphType;
import fire.output.Output;
import fire.output.OutputGraph;
import fire.output.OutputHeatmap;
import fire.output.OutputTable;
import fire.output.OutputText;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.spark.mllib.linalg.Matrix;
import org.apache.spark.sql.Row;

/**
 * Receives what the nodes of a run output. Each call becomes one Output, which the context
 * delivers in its own way.
 */
public abstract class WorkflowContext implements Serializable {

	// the schema of the frame handed on by the node the run executes till
	public FireSchema outputSchema;

	protected abstract void outOutput(Output output);

	/**
	 * A null node leaves id and name as the output's constructor set them.
	 */
	private static void setNode(Output output, Node node) {
		if (node != null) {
			output.id = node.id;
			output.name = node.name;
		}
	}

	public void out(Node node, String text) {
		OutputText output = new OutputText(text);
		setNode(output, node);
		outOutput(output);
	}

	public void out(Node node, String text, int resultType) {
		OutputText output = new OutputText(text);
		setNode(output, node);
		output.resultType = resultType;
		outOutput(output);
	}

	public void outTable(Node node, OutputTable table) {
		outOutput(table);
	}

	public void outText(Node node, OutputText text) {
		outOutput(text);
	}

	public void outHeatmap(Node node, OutputHeatmap heatmap) {
		outOutput(heatmap);
	}

	public void correlationTable(Node node, Matrix matrix, String[] cols) {
		// The table is one row and one column larger than cols, to hold headers. For cols a,b it
		// is 3x3, with "" at the top left, the names along the first row and column, and
		// matrix(i,j) at [i+1][j+1].
		String[][] values = new String[cols.length + 1][cols.length + 1];
		values[0][0] = "";
		for (int i = 0; i < cols.length; i++) {
			values[0][i + 1] = cols[i];
			values[i + 1][0] = cols[i];
			for (int j = 0; j < cols.length; j++)
				values[i + 1][j + 1] = String.valueOf(matrix.apply(i, j));
		}
		OutputTable table = new OutputTable();
		setNode(table, node);
		table.title = "Correlation";
		table.cellValues = values;
		outOutput(table);
	}

	// rows of (label, prediction, count); label indexes are shown by their values
	public void confusionMatrix(Node node, Row[] rows, HashMap<Double, String> fieldMapping) {
		// Row 0 is the header. Each label and prediction double is looked up in fieldMapping, so a
		// value missing from the map becomes a null cell.
		String[][] values = new String[rows.length + 1][];
		values[0] = new String[] { "label", "prediction", "count" };
		for (int i = 0; i < rows.length; i++) {
			values[i + 1] = new String[] { fieldMapping.get(rows[i].getDouble(0)),
					fieldMapping.get(rows[i].getDouble(1)), String.valueOf(rows[i].getLong(2)) };
		}
		OutputTable table = new OutputTable();
		setNode(table, node);
		table.title = "Confusion Matrix";
		table.cellValues = values;
		outOutput(table);
	}

	public void barChartCal(Node node, String col, Map<String, Object> summary) {
		outOutput(barChart(node, col, col, summary));
	}

	public void histGramCal(Node node, String col, Object min, Object max, Map<String, Object> summary) {
		outOutput(barChart(node, col, "Histogram of " + col + " (" + min + " - " + max + ")", summary));
	}

	/**
	 * Both chart helpers share this code: x holds the summary's keys and y's single series holds
	 * their counts, in the map's iteration order. For example, {a=2, b=5} gives x [a,b] and y
	 * [[2.0,5.0]]. A value that is not a Number throws ClassCastException.
	 */
	private static OutputGraph barChart(Node node, String col, String title, Map<String, Object> summary) {
		OutputGraph graph = new OutputGraph();
		setNode(graph, node);
		graph.title = title;
		graph.graphTypes = new GraphType[] { GraphType.BAR };
		graph.xlabel = col;
		graph.x = new String[summary.size()];
		graph.ylabels = new String[] { "count" };
		graph.y = new double[1][summary.size()];
		int i = 0;
		for (Map.Entry<String, Object> entry : summary.entrySet()) {
			graph.x[i] = String.valueOf(entry.getKey());
			graph.y[0][i] = ((Number) entry.getValue()).doubleValue();
			i++;
		}
		return graph;
	}
}
