package fire.nodes;

import static org.junit.Assert.fail;

import fire.httpserver.ServerTestBase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs nodes wired in a line as a workflow through the server, and reads the table of the reply.
 */
public abstract class NodeTestBase extends ServerTestBase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// a node of class fire.nodes.<cls> with the fields name, value, name, value ...
	protected static JSONObject node(String cls, Object... fields) {
		JSONObject obj = new JSONObject();
		for (int i = 0; i < fields.length; i += 2)
			obj.put((String) fields[i], fields[i + 1]);
		return new JSONObject().put("nodeClass", "fire.nodes." + cls).put("fields", obj);
	}

	// a CSV reader of the lines, the first being the header
	protected JSONObject csv(String... lines) throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
		return node("dataset.NodeDatasetCSV", "path", file.getPath(), "header", true);
	}

	protected static JSONObject print() {
		return node("util.NodePrintFirstNRows", "n", 100);
	}

	// the workflow in which node i gets the id i+1 and hands on to node i+1
	protected static String chain(JSONObject... nodes) {
		JSONArray list = new JSONArray(), edges = new JSONArray();
		for (int i = 0; i < nodes.length; i++) {
			list.put(nodes[i].put("id", i + 1));
			if (i > 0)
				edges.put(new JSONObject().put("source", i).put("target", i + 1));
		}
		return new JSONObject().put("name", "test").put("nodes", list).put("edges", edges).toString();
	}

	protected static String runChain(JSONObject... nodes) throws Exception {
		return run(chain(nodes), 0);
	}

	// the outputs of the reply, failing with the reply when it is an error
	protected static JSONArray outputs(String reply) {
		if (!reply.startsWith("["))
			fail(reply);
		return new JSONArray(reply);
	}

	// the values of the named column in the first table of the reply
	protected static List<String> column(String reply, String name) {
		JSONArray out = outputs(reply);
		for (int i = 0; i < out.length(); i++) {
			JSONObject obj = new JSONObject(out.getString(i));
			if (!obj.has("cellValues"))
				continue;
			JSONArray cells = obj.getJSONArray("cellValues");
			int col = cells.getJSONArray(0).toList().indexOf(name);
			if (col < 0)
				fail(name + " not in " + cells.getJSONArray(0));
			List<String> values = new ArrayList<String>();
			for (int r = 2; r < cells.length(); r++)
				values.add(cells.getJSONArray(r).getString(col));
			return values;
		}
		fail("no table in " + reply);
		return null;
	}
}
