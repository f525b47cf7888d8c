/*
 * Builds a two-row DataFrame from JSON strings on one shared local job context and checks
 * SchemaUtil's column look-ups, schema building and vector-attribute reading against it, and
 * DataFrameConvertColumnToArray too. JSON reading puts the columns in name order, which fixes the
 * indexes expected below.
 */
package fire.schemautil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import fire.context.JobContext;
import fire.httpserver.ContextSingleton;

import java.util.Arrays;

import org.apache.spark.ml.feature.VectorAssembler;
import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.Row;
import org.junit.Test;

/**
 * SchemaUtil's column look-ups and DataFrameConvertColumnToArray on a small frame.
 */
public class SchemaUtilTest {

	/**
	 * Built once when the class loads and shared by both tests.
	 */
	static final JobContext JC = ContextSingleton.createJobContext(false, "", "", "");

	static DataFrame frame() {
		return JC.sqlctx().read().json(JC.sc().parallelize(Arrays.asList("{\"Name\":\"ann lee\",\"Age\":31.0,\"Fare\":7.5}",
				"{\"Name\":\"bob\",\"Age\":42.0,\"Fare\":9.0}")));
	}

	@Test
	public void columnsIndexesSchemaAndVectorAttributeNames() throws Exception {
		DataFrame df = frame(); // columns Age, Fare, Name
		// A single space-separated string selects the columns in the order given.
		assertEquals("[Name, Age]", Arrays.toString(df.select(SchemaUtil.getColumnsAsSeq(df, "Name Age")).columns()));
		// The first name comes before the names in the array.
		assertEquals("[Fare, Name, Age]", Arrays.toString(df.select(SchemaUtil.getColumnsAsSeq(df, "Fare", new String[] { "Name", "Age" })).columns()));
		// Look-ups ignore case: name is index 2 and AGE is index 0, returned in the order asked.
		assertArrayEquals(new int[] { 2, 0 }, SchemaUtil.getColumnIndexes(df, "name AGE"));
		assertEquals(1, SchemaUtil.getColumnIndex(df, "FARE"));
		// An unknown name gives -1 instead of throwing.
		assertEquals(-1, SchemaUtil.getColumnIndex(df, "none"));
		// Names and type words pair by position: double gives DoubleType and int gives
		// IntegerType, each nullable.
		assertEquals("StructType(StructField(a,DoubleType,true), StructField(b,IntegerType,true))", SchemaUtil.getSchema("a b", "double int").toString());

		// VectorAssembler records the input column names as ML attributes in the metadata of the
		// features column, which getColumnMapping reads back as slot index to name.
		DataFrame assembled = new VectorAssembler().setInputCols(new String[] { "Age", "Fare" }).setOutputCol("features").transform(df);
		assertEquals("{0=Age, 1=Fare}", SchemaUtil.getColumnMapping(SchemaUtil.getStructField(assembled, "FEATURES")).toString());
		assertArrayEquals(new String[] { "Age", "Fare" }, SchemaUtil.getColNamesForVectorAssembler(assembled, "features"));
	}

	@Test
	public void convertColumnToArraySplitsOnSpaces() {
		// Name is split on spaces into a new words column, added as the last column.
		DataFrame out = DataFrameConvertColumnToArray.call(JC.sc(), JC.sqlctx(), frame(), "Name", "words");
		assertEquals("[Age, Fare, Name, words]", Arrays.toString(out.columns()));
		// Ordering by Age puts ann (31) first, and index 3 is the words column.
		Row[] rows = out.orderBy("Age").collect();
		assertEquals("[ann, lee] [bob]", rows[0].getList(3) + " " + rows[1].getList(3));
	}
}
