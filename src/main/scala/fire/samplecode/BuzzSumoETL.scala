/*
 * Loads data/articles.json into a DataFrame on a local two-thread Spark context, with broadcast,
 * shuffle and spill compression turned off, and prints the schema Spark infers from the JSON; no
 * rows are transformed or saved.
 */
package fire.samplecode

import org.apache.spark.{SparkContext, SparkConf}
import org.apache.spark.sql.SQLContext

object BuzzSumoETL {
  def main(args: Array[String]) {

    val sparkConfig = new SparkConf()
    sparkConfig.set("spark.broadcast.compress", "false")
    sparkConfig.set("spark.shuffle.compress", "false")
    sparkConfig.set("spark.shuffle.spill.compress", "false")
    val sc = new SparkContext("local[2]", "POC-DataAnalyzer", sparkConfig)
    val sqlContext = new SQLContext(sc)

    val articles_df = sqlContext
      .read
      .json("data/articles.json")

    articles_df.printSchema()

  }
}
