/*
 * Runs user-supplied Scala source in a Spark REPL interpreter as a workflow step. execute binds
 * the Spark context and the node's incoming DataFrame into the job context's interpreter,
 * interprets the stored code, prints the captured output, and forwards the same DataFrame to the
 * next nodes. The companion object builds its own interpreter and a local SparkContext that can
 * find the interpreter's compiled classes. main runs a fixed series of snippets through them, so
 * create must run before the shared interpreter field is used.
 */
package fire.nodes.test

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintWriter
import org.apache.spark.SparkConf
import org.apache.spark.SparkContext
import org.apache.spark.repl.SparkIMain
import fire.workflowengine._
import fire.context._
import scala.tools.nsc.Settings
import scala.util.Try
import scala.util.Success
import scala.util.Failure

class NodeRunScala() extends Node with Serializable {

  var code: String = null

  def getCode() = code

  def setCode(code: String) = {
    this.code = code
  }

  def this(id: Int, nm: String) {
    this()
    this.id = id
    this.name = nm

  }

  @Override
  override def execute(jobContext: JobContext): Unit = {
    val sc = jobContext.sc.sc
    jobContext.sparkimain.beQuietDuring {
      // Binding inside beQuietDuring keeps the bind echo out of the captured output, and the
      // @transient modifier keeps these vals from being serialized with the interpreter's wrapper
      // objects.
      jobContext.sparkimain.bind("sc", "org.apache.spark.SparkContext", sc, List("""@transient"""))
      jobContext.sparkimain.bind("inDF", "org.apache.spark.sql.DataFrame", dataFrame, List("""@transient"""))

    }
    // Clearing the stream leaves only this run's text, which is printed and also becomes the
    // exception message on failure.
    jobContext.sparkimainoutputstream.reset();

    val result = jobContext.sparkimain.interpret(code)

    val str = jobContext.sparkimainoutputstream.toString()
    println(str)
    // Both Error and Incomplete results count as failures.
    if (result != scala.tools.nsc.interpreter.Results.Success)
      throw new Exception("Error in running the Scala node : " + str)

    // The incoming DataFrame is passed on unchanged, so values built by the snippet stay inside
    // the interpreter.
    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)

  }

}

object NodeRunScala extends Serializable {
  /**
   * Set by create, which main calls before using it.
   */
  var sparkIMain: SparkIMain = null

  def main(args: Array[String]) {
    println("aaa")
    val sparkContext = create()
    val settings = new Settings();
    settings.embeddedDefaults(Thread.currentThread().getContextClassLoader());
    settings.usejavacp.value = true;
    val outputStream = new ByteArrayOutputStream();
    val data1 = Array(1, 2, 3, 4, 5, 6, 7, 8)
    val inputRDD = sparkContext.parallelize(data1);
    sparkIMain.beQuietDuring {
      sparkIMain.bind("sc", "org.apache.spark.SparkContext", sparkContext, List("""@transient"""));
      sparkIMain.bind("inputRDD", "org.apache.spark.rdd.RDD[Integer]", inputRDD, List("""@transient"""));
    }

    // The snippets share interpreter state, so later ones see earlier vals, such as data, then
    // distData, then rddCount.
    val importCode = """import org.apache.spark.rdd.RDD"""
    sparkIMain.interpret(importCode);
    val code = """println(12)"""
    sparkIMain.interpret(code);
    val code0 = """val data = Array(1, 2, 3, 4, 5)"""
    sparkIMain.interpret(code0);

    val code1 = """val distData = sc.parallelize(data)"""
    sparkIMain.interpret(code1);

    val code2 = """val rddCount = distData.count()"""
    sparkIMain.interpret(code2);

    val code3 = """val inputRDDCount = inputRDD.count()"""
    sparkIMain.interpret(code3);

    val code4 = """println(inputRDDCount)"""
    sparkIMain.interpret(code4);

    val code5 = """distData.reduce((a, b) => a + b)"""
    sparkIMain.interpret(code5);

  }

  def create(): SparkContext = {
    val settings = new Settings();
    settings.embeddedDefaults(Thread.currentThread().getContextClassLoader());
    settings.usejavacp.value = true;
    val outputStream = new ByteArrayOutputStream();
    sparkIMain = new SparkIMain(settings, new PrintWriter(outputStream, true));
    sparkIMain.initializeSynchronous();

    val conf = new SparkConf().setAppName("aaa").setMaster("local")
    conf.set("spark.broadcast.compress", "false")
    conf.set("spark.shuffle.compress", "false")

    // Executors must load classes compiled by the interpreter. They get a class server URI when
    // that method exists, or otherwise the class output directory.
    Try(sparkIMain.getClass().getMethod("classServerUri")) match {
      case Success(method) => {
        method.setAccessible(true)
        conf.set("spark.repl.class.uri", method.invoke(sparkIMain).asInstanceOf[String])
      }
      case Failure(_) => {
        val outputDir = sparkIMain.getClass().getMethod("getClassOutputDirectory")
        outputDir.setAccessible(true)
        conf.set("spark.repl.class.outputDir", outputDir.invoke(sparkIMain).asInstanceOf[File].getAbsolutePath())
      }
    }

    // If a context is already running, it is returned and this conf is not applied.
    val sparkContext = SparkContext.getOrCreate(conf)
    sparkContext
  }

}
