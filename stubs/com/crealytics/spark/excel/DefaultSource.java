// Stand-in for the spark-excel data source (none for Spark 1.6): reads the first sheet of the .xlsx
// at option "location" with Apache POI, every column as a string.
package com.crealytics.spark.excel;

import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.sources.BaseRelation;
import org.apache.spark.sql.sources.RelationProvider;

import scala.collection.immutable.Map;

public class DefaultSource implements RelationProvider {

	@Override
	public BaseRelation createRelation(SQLContext sqlContext, Map<String, String> parameters) {
		return new ExcelRelation(sqlContext, parameters.apply("location"), parameters.get("useHeader").contains("true"),
				parameters.get("treatEmptyValuesAsNulls").contains("true"));
	}
}
