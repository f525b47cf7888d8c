// Stand-in relation of the spark-excel data source: the first sheet's rows as string columns, named
// by the first row when useHeader is true (else C0, C1, ...).
package com.crealytics.spark.excel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.rdd.RDD;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.sources.BaseRelation;
import org.apache.spark.sql.sources.TableScan;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

/**
 * Reads the first sheet eagerly in the constructor, formatting each cell as displayed text with
 * formulas evaluated, and keeps all rows in memory. The schema's width is that of the longest row,
 * and every column is a nullable string. A header shorter than that width leaves the remaining
 * columns named C plus their index. Shorter rows are padded with empty strings, which become null
 * when emptyAsNull is set. Each scan parallelizes the stored rows again.
 */
public class ExcelRelation extends BaseRelation implements TableScan {

	private final SQLContext sqlContext;
	private final StructType schema;
	private final List<Row> rows = new ArrayList<Row>();

	public ExcelRelation(SQLContext sqlContext, String location, boolean useHeader, boolean emptyAsNull) {
		this.sqlContext = sqlContext;
		Path path = new Path(location);
		List<String[]> cells = new ArrayList<String[]>();
		int width = 0;
		try (InputStream in = path.getFileSystem(sqlContext.sparkContext().hadoopConfiguration()).open(path);
				Workbook workbook = WorkbookFactory.create(in)) {
			Sheet sheet = workbook.getSheetAt(0);
			FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
			DataFormatter formatter = new DataFormatter();
			for (org.apache.poi.ss.usermodel.Row row : sheet) {
				String[] values = new String[Math.max(row.getLastCellNum(), 0)];
				for (int i = 0; i < values.length; i++) {
					values[i] = formatter.formatCellValue(row.getCell(i), evaluator);
				}
				width = Math.max(width, values.length);
				cells.add(values);
			}
		} catch (IOException | org.apache.poi.openxml4j.exceptions.InvalidFormatException e) {
			throw new RuntimeException(e);
		}

		StructField[] fields = new StructField[width];
		String[] header = useHeader && !cells.isEmpty() ? cells.remove(0) : new String[0];
		for (int i = 0; i < width; i++) {
			fields[i] = DataTypes.createStructField(i < header.length ? header[i] : "C" + i, DataTypes.StringType, true);
		}
		schema = DataTypes.createStructType(fields);

		for (String[] values : cells) {
			Object[] row = new Object[width];
			for (int i = 0; i < width; i++) {
				String value = i < values.length ? values[i] : "";
				row[i] = emptyAsNull && value.isEmpty() ? null : value;
			}
			rows.add(RowFactory.create(row));
		}
	}

	@Override
	public SQLContext sqlContext() {
		return sqlContext;
	}

	@Override
	public StructType schema() {
		return schema;
	}

	@Override
	public RDD<Row> buildScan() {
		return new JavaSparkContext(sqlContext.sparkContext()).parallelize(rows).rdd();
	}
}
