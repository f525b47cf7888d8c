/*
 * Helpers for looking up DataFrame columns by name. They build Scala Seqs of Columns from
 * space-separated or array names and map names to positions case-insensitively. They also fetch a
 * column's StructField and read the ML attribute metadata that names each slot of a vector column.
 * getSchema builds a Spark StructType from space-separated names and types through FireSchema.
 */
package fire.schemautil;

import fire.workflowengine.FireSchema;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.spark.ml.attribute.Attribute;
import org.apache.spark.ml.attribute.AttributeGroup;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.json.JSONArray;
import org.json.JSONObject;

import scala.Option;
import scala.collection.Seq;
import scala.collection.mutable.ListBuffer;

public class SchemaUtil {

	public static Seq<Column> getColumnsAsSeq(DataFrame df, String columns) {

		// Names are split on single spaces, so two adjacent spaces give an empty name, which is
		// passed to df.col as it is.
		String[] carr = columns.split(" ");

		return getColumnsAsSeq(df, carr);

	}

	public static Seq<Column> getColumnsAsSeq(DataFrame df, String[] carr) {

		// A Scala ListBuffer is a mutable Seq and can be returned directly. $plus$eq is the
		// Java-visible name of +=, which appends in place.
		ListBuffer<Column> list = new ListBuffer<Column>();

		for (String s : carr) {

			Column column = df.col(s);
			list.$plus$eq(column);
		}

		return list;

	}

	public static Seq<Column> getColumnsAsSeq(DataFrame df, String column, String[] columnArr) {

		ListBuffer<Column> list = new ListBuffer<Column>();

		// The single column goes first and the array's columns follow in order, so callers can
		// rely on that position.
		Column col = df.col(column);

		list.$plus$eq(col);

		for (String s : columnArr) {

			col = df.col(s);
			list.$plus$eq(col);
		}

		return list;

	}

	public static int[] getColumnIndexes(DataFrame df, String colstr) {

		String[] dcols = colstr.split(" ");

		return getColumnIndexes(df, dcols);

	}

	public static int[] getColumnIndexes(DataFrame df, ArrayList<String> dcols) {

		String[] dcolsarr = dcols.toArray(new String[dcols.size()]);

		return getColumnIndexes(df, dcolsarr);

	}

	/**
	 * Names match case-insensitively. If two frame columns differ only in case, the later one's
	 * index wins. A name that matches no column gets -1.
	 */
	public static int[] getColumnIndexes(DataFrame df, String[] dcols) {

		String[] columns = df.columns();

		int[] dcolsidx = new int[dcols.length];
		java.util.Arrays.fill(dcolsidx, -1);

		for (int i = 0; i < dcols.length; i++) {
			for (int j = 0; j < columns.length; j++) {
				if (dcols[i].compareToIgnoreCase(columns[j]) == 0) {

					dcolsidx[i] = j;

				}
			}
		}

		return dcolsidx;

	}

	/**
	 * Unlike getColumnIndexes, this returns the first case-insensitive match and stops there.
	 */
	public static int getColumnIndex(DataFrame df, String col) {

		String[] columns = df.columns();

		for (int i = 0; i < columns.length; i++) {

			if (col.compareToIgnoreCase(columns[i]) == 0) {

				return i;

			}

		}

		return -1;

	}

	public static StructType getSchema(String colnames, String coltypes) {

		// One "numeric" type is emitted per entry in coltypes, whatever that entry says. For
		// example, "double string" yields "numeric numeric ".
		String[] arr = coltypes.split(" ");
		String colmltypes = "";
		for (int i = 0; i < arr.length; i++) {
			colmltypes += "numeric ";
		}
		colmltypes.trim();

		StructType schema = new FireSchema(colnames, coltypes, colmltypes).toSparkSQLStructType();

		return schema;

	}
	
	public static StructField getStructField(DataFrame dataFrame, String colName) {
		
		// An unknown name gives -1, which makes fields[idx] throw ArrayIndexOutOfBoundsException.
		int idx = getColumnIndex(dataFrame, colName);
		
		StructType structType = dataFrame.schema();
		
		StructField[] fields = structType.fields();
		
		return fields[idx];
		
	}
	
	public static HashMap<Integer, String> getColumnMapping(StructField field) {
		
		// The map key is the slot index within the vector, and the value is that slot's attribute
		// name.
		AttributeGroup attributeGroup = AttributeGroup.fromStructField(field);

		HashMap<Integer, String> fieldMapping = new HashMap<Integer, String>();

		for (int i = 0; i < attributeGroup.size(); i++) {

			Attribute attribute = attributeGroup.getAttr(i);

			Option<String> attributeName = attribute.name();

			// Option.get throws if an attribute carries no name.
			fieldMapping.put(i, attributeName.get());

		}
		
		return fieldMapping;
		
	}
	
	/**
	 * Reads the column metadata JSON directly, following ml_attr, then attrs, then numeric, and
	 * returns each entry's "name" in order. Any missing key raises a JSONException, and attributes
	 * stored under groups other than "numeric" are not included.
	 */
	public static String[] getColNamesForVectorAssembler(DataFrame dataFrame, String colName) throws Exception {
		
		StructField structField = getStructField(dataFrame, colName);
		
		String json = structField.metadata().json();
		
		JSONObject object = new JSONObject(json);
		
		JSONObject mlattr = object.getJSONObject("ml_attr");
		
		JSONObject attr = mlattr.getJSONObject("attrs");
		
		JSONArray numericArr = attr.getJSONArray("numeric");
		
		String[] result = new String[numericArr.length()];
		
		for (int i = 0; i < numericArr.length(); i++) {
			
			result[i] = numericArr.getJSONObject(i).getString("name");
						
		}
		
		
		return result;
		
	}
	
	

}
