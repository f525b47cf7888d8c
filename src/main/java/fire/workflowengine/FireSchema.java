/*
 * Holds a schema as four arrays indexed by column: names, Types, formats and MLTypes. It can be
 * built from a Spark StructType, from space-separated strings or from ready arrays, and
 * toSparkSQLStructType turns it back into a StructType. getType folds many type-name spellings
 * into one Type, and setColMLTypes derives ML types from the Types. addColumn grows all four
 * arrays by one, so a new column lands at the same index in each.
 */
package fire.workflowengine;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.spark.mllib.linalg.VectorUDT;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

/**
 * The schema of a dataframe as the workflow sees it: column names, types, formats and ML types,
 * index by index.
 */
public class FireSchema implements Serializable {

	public enum Type {
		STRING, INTEGER, LONG, DOUBLE, FLOAT, BOOLEAN, DATE, TIMESTAMP, VECTORUDT
	}

	public enum MLType {
		NUMERIC, TEXT
	}

	public String[] colNames = {};
	public Type[] colTypes = {};
	public String[] colFormats = {};
	public MLType[] colMLTypes = {};

	public FireSchema() {
	}

	/**
	 * Each field's Spark typeName goes through getType: "integer" gives INTEGER and then NUMERIC.
	 * Formats start as empty strings, not nulls.
	 */
	public FireSchema(StructType structType) {
		StructField[] fields = structType.fields();
		colNames = new String[fields.length];
		colTypes = new Type[fields.length];
		colFormats = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			colNames[i] = fields[i].name();
			colTypes[i] = getType(fields[i].dataType().typeName());
			colFormats[i] = "";
		}
		setColMLTypes();
	}

	public FireSchema(String[] names, Type[] types, String[] formats) {
		colNames = names;
		colTypes = types;
		colFormats = formats;
	}

	// space separated lists: names, types and ML types
	public FireSchema(String names, String types, String mltypes) {
		// Passing null formats makes the four-argument constructor fill formats with nulls.
		this(names, types, null, mltypes);
	}

	// space separated lists; without ML types they follow from the column types
	public FireSchema(String names, String types, String formats, String mltypes) {
		// The split is on a single space after trimming, so two spaces in a row yield an empty
		// name.
		colNames = names.trim().split(" ");
		String[] typearr = types.trim().split(" ");
		colTypes = new Type[typearr.length];
		for (int i = 0; i < typearr.length; i++)
			colTypes[i] = getType(typearr[i]);
		// Without formats, the array holds one null per name, so its length follows the names, not
		// the types.
		colFormats = formats == null ? new String[colNames.length] : formats.trim().split(" ");
		if (mltypes == null) {
			setColMLTypes();
			return;
		}
		String[] mlarr = mltypes.trim().split(" ");
		colMLTypes = new MLType[mlarr.length];
		// ML type names are upper-cased before valueOf, so "text" works; any other name throws
		// IllegalArgumentException.
		for (int i = 0; i < mlarr.length; i++)
			colMLTypes[i] = MLType.valueOf(mlarr[i].toUpperCase());
	}

	// Maps a type name (Spark, Hive/JDBC or the enum's own) to a Type; unknown names are strings.
	public static Type getType(String typeName) {
		// The name is trimmed and lower-cased first, so " BIGINT " gives LONG.
		String t = typeName.trim().toLowerCase();
		if (t.equals("int") || t.equals("integer") || t.equals("smallint") || t.equals("tinyint") || t.equals("short") || t.equals("byte"))
			return Type.INTEGER;
		if (t.equals("long") || t.equals("bigint"))
			return Type.LONG;
		// The prefix test also catches parameterized names such as "decimal(10,2)", which become
		// DOUBLE.
		if (t.equals("double") || t.startsWith("decimal"))
			return Type.DOUBLE;
		if (t.equals("float") || t.equals("real"))
			return Type.FLOAT;
		if (t.equals("boolean") || t.equals("bit"))
			return Type.BOOLEAN;
		if (t.equals("date"))
			return Type.DATE;
		if (t.equals("timestamp") || t.equals("datetime"))
			return Type.TIMESTAMP;
		if (t.equals("vector") || t.equals("vectorudt"))
			return Type.VECTORUDT;
		return Type.STRING;
	}

	// numeric columns get NUMERIC, all others TEXT
	public void setColMLTypes() {
		// Only the four number Types count as NUMERIC; BOOLEAN, DATE, TIMESTAMP, VECTORUDT and
		// STRING get TEXT.
		colMLTypes = new MLType[colTypes.length];
		for (int i = 0; i < colTypes.length; i++) {
			Type t = colTypes[i];
			boolean numeric = t == Type.INTEGER || t == Type.LONG || t == Type.DOUBLE || t == Type.FLOAT;
			colMLTypes[i] = numeric ? MLType.NUMERIC : MLType.TEXT;
		}
	}

	public void addColumn(String name, Type type, MLType mlType) {
		int n = colNames.length;
		colNames = Arrays.copyOf(colNames, n + 1);
		colNames[n] = name;
		colTypes = Arrays.copyOf(colTypes, n + 1);
		colTypes[n] = type;
		// A null array counts as empty, and copyOf pads with nulls. With two columns and an empty
		// ML-type array, the result is [null, null, mlType].
		colFormats = Arrays.copyOf(colFormats == null ? new String[0] : colFormats, n + 1);
		colFormats[n] = "";
		colMLTypes = Arrays.copyOf(colMLTypes == null ? new MLType[0] : colMLTypes, n + 1);
		colMLTypes[n] = mlType;
	}

	public StructType toSparkSQLStructType() {
		StructField[] fields = new StructField[colNames.length];
		// Every field is created nullable.
		for (int i = 0; i < colNames.length; i++)
			fields[i] = DataTypes.createStructField(colNames[i], toDataType(colTypes[i]), true);
		return DataTypes.createStructType(fields);
	}

	private static DataType toDataType(Type type) {
		switch (type) {
		case INTEGER: return DataTypes.IntegerType;
		case LONG: return DataTypes.LongType;
		case DOUBLE: return DataTypes.DoubleType;
		case FLOAT: return DataTypes.FloatType;
		case BOOLEAN: return DataTypes.BooleanType;
		case DATE: return DataTypes.DateType;
		case TIMESTAMP: return DataTypes.TimestampType;
		// VectorUDT has no DataTypes constant, so a new instance is made.
		case VECTORUDT: return new VectorUDT();
		default: return DataTypes.StringType;
		}
	}
}
