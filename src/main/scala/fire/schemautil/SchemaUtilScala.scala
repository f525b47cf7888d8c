package fire.schemautil

import scala.util.Try

import org.apache.spark.sql.DataFrame

object SchemaUtilScala {

  // whether the dataframe has a column of that name
  def hasColumn(df: DataFrame, col: String): Boolean = Try(df(col)).isSuccess
}
