/*
 * Writes a small .xlsx with POI, made of a header row and three data rows where bob's row has no
 * age cell. It then reads the file back through FetchSampleData and InferSchema on a local job
 * context.
 */
package fire.schema;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import fire.context.JobContext;
import fire.httpserver.ContextSingleton;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Excel preview and schema (no server function calls them): first row as header, an empty
 * cell kept as "".
 */
public class ExcelSampleDataTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void excelSampleAndSchemaTakeTheFirstRowAsHeader() throws Exception {
		File file = tmp.newFile("people.xlsx");
		// Both resources close at the end of the block, so the file is complete before anything
		// reads it.
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
			XSSFSheet sheet = wb.createSheet("people");
			String[][] values = { { "name", "age", "city" }, { "ann", "31", "Boston" }, { "bob", null, "Denver" }, { "cy", "45", "Austin" } };
			for (int i = 0; i < values.length; i++) {
				XSSFRow row = sheet.createRow(i);
				// A null value creates no cell at all, which leaves a gap in the row rather than
				// an empty string cell.
				for (int j = 0; j < 3; j++)
					if (values[i][j] != null)
						row.createCell(j).setCellValue(values[i][j]);
			}
			wb.write(out);
		}
		JobContext jc = ContextSingleton.createJobContext(false, "", "", "");

		// With the header flag true and a limit of 2, the header row is taken out and the next two
		// rows, ann and bob, are returned.
		SampleData sample = FetchSampleData.getExcelSampleData(jc, file.getPath(), ",", true, 2);
		assertArrayEquals(new String[] { "name", "age", "city" }, sample.headers);
		assertEquals(2, sample.cells.length);
		// bob's missing age comes back as an empty string.
		assertArrayEquals(new String[] { "bob", "", "Denver" }, sample.cells[1]);

		// The schema's column names are the same header names.
		assertArrayEquals(sample.headers, InferSchema.getExcelSchema(jc, file.getPath()).colNames);
	}
}
