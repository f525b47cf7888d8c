/*
 * Places each ETL node between a small CSV dataset and a print node with runChain, then reads the
 * resulting columns back with column. The tests cover math functions, overpunch decoding, an
 * external Python script, regex splitting and tokenizing, character removal, SQL statements and
 * expressions, and Scala code run on the incoming frame. Most tests start from people(), whose x
 * values of 1.0 and 4.0 make the expected results exact.
 */
package fire.nodes.etl;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fire.nodes.NodeTestBase;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The ETL nodes run in a workflow through the server, their result read from NodePrintFirstNRows.
 */
public class EtlNodesTest extends NodeTestBase {

	private JSONObject people() throws Exception {
		// The first text is quoted because it contains a comma. With x at 1.0 and 4.0, sqrt gives
		// 1.0 and 2.0 exactly.
		return csv("id,name,x,code,text", "1,Ann Lee,1.0,12C,\"hi, you 42!\"", "2,Bob Ray,4.0,45J,a-b c");
	}

	private static JSONObject math(String function, String out) {
		return node("etl.NodeMathFuntions", "inputCol", "x", "outputCol", out, "mathFunction", function);
	}

	@Test
	public void mathFunctionsAddTheirColumn() throws Exception {
		// Each math node adds one column computed from x: log gives 0.0 and ln 4, sqrt gives 1 and
		// 2, pow gives 1 and 16 (the square), and exp gives e and e^4.
		String reply = runChain(people(), math("log", "l"), math("sqrt", "s"), math("pow", "p"), math("exp", "e"), print());
		assertEquals(asList("0.0", String.valueOf(Math.log(4))), column(reply, "l"));
		assertEquals(asList("1.0", "2.0"), column(reply, "s"));
		assertEquals(asList("1.0", "16.0"), column(reply, "p"));
		assertEquals(asList(String.valueOf(Math.E), String.valueOf(Math.exp(4))), column(reply, "e"));
	}

	@Test
	public void mathFunctionsMultipleHandsOnAllColumnsOnce() throws Exception {
		// The three arrays pair up by position: x gets sqrt into a new x_sqrt column, while id
		// gets pow with replacement, so id itself becomes 1 and 4.
		String reply = runChain(people(), node("etl.NodeMathFunctionsMultiple", "inputCols", new String[] { "x", "id" },
				"functions_2", new String[] { "sqrt", "pow" }, "replaceExistingCols", new boolean[] { false, true }), print());
		// Only the print node's table comes back, so the node adds no output of its own.
		assertEquals(1, outputs(reply).length());
		assertEquals(asList("1.0", "2.0"), column(reply, "x_sqrt"));
		assertEquals(asList("1.0", "4.0"), column(reply, "id"));
	}

	@Test
	public void overPunchDecodesTheSignedLastDigit() throws Exception {
		// With inputScale 1 the last character sets both the last digit and the sign: 12C gives
		// +3, so 123 / 10 = 12.3; 45J gives -1, so -45.1; { gives +0 and } gives -0.
		String reply = runChain(csv("code", "12C", "45J", "3{", "10}"), node("etl.NodeOverPunch", "inputCol", "code", "outputCol", "amount", "inputScale", 1), print());
		assertEquals(asList("12.3", "-45.1", "3.0", "-10.0"), column(reply, "amount"));
	}

	@Test(timeout = 120000)
	public void pythonScriptRepliesItsOutputAndHandsOnTheFrame() throws Exception {
		File script = tmp.newFile("s.py");
		// more output than a pipe holds
		Files.write(script.toPath(), "import sys\nprint('sum', 1 + 2)\nprint('oops', file=sys.stderr)\nprint('y' * 100000)\n".getBytes("UTF-8"));
		String reply = runChain(people(), node("etl.NodePythonScript", "pythonPath", "python3", "pythonScript", script.getPath()), print());
		// The script's text, covering both stdout and stderr, is the first output, ahead of the
		// print node's table.
		String text = new JSONObject(outputs(reply).getString(0)).getString("text");
		assertTrue(text, text.contains("sum 3\n") && text.contains("oops\n") && text.contains(new String(new char[100000]).replace('\0', 'y')));
		// The frame passes through the script node unchanged.
		assertEquals(asList("1", "2"), column(reply, "id"));
	}

	@Test
	public void regexSplitsAtThePatternOrAtWhitespace() throws Exception {
		// gaps true splits at runs of spaces and commas. The second node has no pattern and splits
		// at whitespace only, so "hi," keeps its comma.
		String reply = runChain(people(), node("etl.NodeRegex", "inputCol", "text", "outputCol", new String[] { "byPattern" }, "pattern", "[ ,]+", "gaps", true),
				node("etl.NodeRegex", "inputCol", "text", "outputCol", new String[] { "byWhitespace" }), print());
		assertEquals(asList("WrappedArray(hi, you, 42!)", "WrappedArray(a-b, c)"), column(reply, "byPattern"));
		assertEquals("WrappedArray(hi,, you, 42!)", column(reply, "byWhitespace").get(0));
	}

	@Test
	public void regexTokenizerSplitsAtThePatternOrAtWhitespace() throws Exception {
		// Adding the hyphen to the pattern splits a-b as well. The default node in tokens leaves
		// a-b whole.
		String reply = runChain(people(), node("etl.NodeRegexTokenizer", "inputCol", "text", "outputCol", "words", "pattern", "[ ,-]+", "gaps", true),
				node("etl.NodeRegexTokenizer", "inputCol", "text", "outputCol", "tokens"), print());
		assertEquals(asList("WrappedArray(hi, you, 42!)", "WrappedArray(a, b, c)"), column(reply, "words"));
		assertEquals("WrappedArray(a-b, c)", column(reply, "tokens").get(1));
	}

	@Test
	public void removeUnwantedCharactersCleansTheColumns() throws Exception {
		// Spaces, digits and signs go: "hi, you 42!" becomes hiyou and "a-b c" becomes abc.
		String reply = runChain(people(), node("etl.NodeRemoveUnwantedCharacters", "inputCols", new String[] { "text", "name" },
				"removeWhitespaces", true, "removeDigits", true, "removeSigns", true), print());
		assertEquals(asList("hiyou", "abc"), column(reply, "text"));
		assertEquals(asList("AnnLee", "BobRay"), column(reply, "name"));
	}

	@Test
	public void sqlRunsEachStatementAndHandsOnTheLast() throws Exception {
		// Statements are separated by a semicolon. Only the second one's result reaches print: id
		// 2 with x 4.0 * 2 = 8.0.
		String reply = runChain(people(), node("etl.NodeSQL", "tempTable", "people",
				"sql", "select id from people where id = 1; select name, x * 2 as x2 from people where id = 2"), print());
		assertEquals(asList("Bob Ray"), column(reply, "name"));
		assertEquals(asList("8.0"), column(reply, "x2"));
	}

	@Test
	public void sqlExpressionAddsANewColumnAndReplacesAnExistingOne() throws Exception {
		// x already exists, so it is overwritten with x + 1 (2.0 and 5.0), while upper is added as
		// a new column.
		String reply = runChain(people(), node("etl.NodeSQLExpression", "outputCols", new String[] { "x", "upper" },
				"expressions", new String[] { "x + 1", "upper(name)" }), print());
		assertEquals(asList("2.0", "5.0"), column(reply, "x"));
		assertEquals(asList("ANN LEE", "BOB RAY"), column(reply, "upper"));
	}

	@Test
	public void scalaNodeRunsTheCodeOnInDFAndHandsOnOutDF() throws Exception {
		// Column 2 is x, so the values are 10 and 40; only 40 passes the filter, giving a count of
		// 1, which lit puts into every row.
		String code = "val big = inDF.rdd.map(r => r.getDouble(2) * 10).filter(_ > 20).count()\n"
				+ "val outDF = inDF.withColumn(\"big\", org.apache.spark.sql.functions.lit(big))\n"
				+ "outDF.registerTempTable(\"outDF\")";
		String reply = runChain(people(), node("etl.NodeScala", "code", code), print());
		assertEquals(asList("1", "1"), column(reply, "big"));
	}

	@Test
	public void scalaNodeWithoutOutDFHandsOnItsInput() throws Exception {
		// not the outDF of an earlier run either
		runChain(people(), node("etl.NodeScala", "code", "inDF.limit(1).registerTempTable(\"outDF\")"), print());
		// The earlier run left a one-row outDF; a node with no code still hands on both input
		// rows.
		assertEquals(asList("1", "2"), column(runChain(people(), node("etl.NodeScala"), print()), "id"));
	}

	@Test
	public void scalaNodeWithACompileErrorRepliesTheError() throws Exception {
		// count() returns a Long, so assigning it to a String does not compile, and the reply is
		// error text rather than a JSON array.
		String reply = runChain(people(), node("etl.NodeScala", "code", "val n: String = inDF.count()"), print());
		assertTrue(reply, reply.startsWith("Error : Error in running the Scala node") && reply.contains("type mismatch"));
	}
}
