/*
 * Holds a data preview as column names plus rows of string cells, both empty by default.
 */
package fire.schema;

public class SampleData {

	public String[] headers = new String[0];
	public String[][] cells = new String[0][0];

}
