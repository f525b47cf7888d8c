// Stand-in for the spark-redshift data source: reads option "dbtable" over JDBC from option "url"
// (user/password as given) through Spark's JDBC source; "tempdir" and the AWS keys are ignored.
package com.databricks.spark.redshift;

import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.sources.BaseRelation;
import org.apache.spark.sql.sources.RelationProvider;

import scala.collection.immutable.Map;

public class DefaultSource implements RelationProvider {

	@Override
	public BaseRelation createRelation(SQLContext sqlContext, Map<String, String> parameters) {
		return new org.apache.spark.sql.execution.datasources.jdbc.DefaultSource().createRelation(sqlContext, parameters);
	}
}
