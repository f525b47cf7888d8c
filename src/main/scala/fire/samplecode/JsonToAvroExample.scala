package fire.samplecode

import org.apache.spark.{SparkContext, SparkConf}
import org.apache.spark.sql.{SaveMode, SQLContext}

/**
 * Writes a single Avro file: repartition(1) merges all partitions first, and Overwrite replaces
 * any earlier output directory. The avro format needs its package on the classpath.
 */
object JsonToAvroExample {
  def main(args: Array[String]) {
    val sparkConfig = new SparkConf()
    sparkConfig.set("spark.broadcast.compress", "false")
    sparkConfig.set("spark.shuffle.compress", "false")
    sparkConfig.set("spark.shuffle.spill.compress", "false")
    val sc = new SparkContext("local[1]", "POC-ETL", sparkConfig)
    System.setProperty("hadoop.home.dir", "C:\\Winutil\\")

//  Used to convert scala objects to avro
    val sqlContext = new SQLContext(sc)

//  Read the input json data
    val input = sqlContext.read.json("data/example.json")

//  Store it as avro
    input.repartition(1).write.format("com.databricks.spark.avro").mode(SaveMode.Overwrite).save("data/avro/output/avro_test")
  }
}
