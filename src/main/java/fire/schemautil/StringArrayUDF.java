/*
 * Spark UDF that splits a string on single spaces into a mutable list of words.
 */
package fire.schemautil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.spark.sql.api.java.UDF1;

class StringArrayUDF implements UDF1<String, List<String>> {

	@Override
	public List<String> call(final String input) throws Exception {

		// A null input makes split throw NullPointerException.
		String array[] = input.split(" ");
		return new ArrayList<String>(Arrays.asList(array));

	}

}
