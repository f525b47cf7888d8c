/*
 * Streams tweets, splits each text on spaces and keeps words that start with # and contain
 * hurricane in any case. Every second it prints the ten most frequent such hashtags counted over
 * the last ten seconds.
 */
package fire.samplecode

import org.apache.spark.streaming.twitter.TwitterUtils
import org.apache.spark.{SparkContext, _}
import org.apache.spark.streaming.{Duration, StreamingContext}

object TwitterStreamingExample {
  def main(args: Array[String]) {

    val sparkConfig = new SparkConf()
    sparkConfig.set("spark.broadcast.compress", "false")
    sparkConfig.set("spark.shuffle.compress", "false")
    sparkConfig.set("spark.shuffle.spill.compress", "false")
    val sc = new SparkContext("local[3]", "twitter", sparkConfig)

    // One second is both the batch interval of the stream and the slide interval of the window
    // below.
    val slideInterval = new Duration(1 * 1000)
    val ssc = new StreamingContext(sc, slideInterval)

    System.setProperty("twitter4j.oauth.consumerKey", "YOUR_CONSUMER_KEY")
    System.setProperty("twitter4j.oauth.consumerSecret", "YOUR_CONSUMER_SECRET")
    System.setProperty("twitter4j.oauth.accessToken", "YOUR_ACCESS_TOKEN")
    System.setProperty("twitter4j.oauth.accessTokenSecret", "YOUR_ACCESS_TOKEN_SECRET")

    val twitterStream = TwitterUtils
      .createStream(ssc, None)

    val hashTagStream = twitterStream.map(_.getText)
        .flatMap(_.split(" "))
        .filter(_.toLowerCase.matches(".*hurricane.*"))
        .filter(_.startsWith("#"))

    // The window must be a multiple of the one-second slide, so each count covers ten batches.
    val windowLength = new Duration(10 * 1000)
    val windowedhashTagCountStream =
      hashTagStream
        .map((_, 1))
        .reduceByKeyAndWindow((a:Int,b:Int) => (a + b), windowLength, slideInterval)

    windowedhashTagCountStream.foreachRDD(hashTagCountRDD => {
      // the ten hashtags with the greatest counts
      val topEndpoints = hashTagCountRDD.top(10)(Ordering.by(_._2))
      println(s"------")
      println(topEndpoints.mkString("\n"))
    })

    ssc.start()
    // Ten million milliseconds, about 2.8 hours, pass before awaitTerminationOrTimeout returns if
    // the stream is not stopped first.
    val timeoutJobLength = 1000 * 10000
    ssc.awaitTerminationOrTimeout(timeoutJobLength)
  }
}
