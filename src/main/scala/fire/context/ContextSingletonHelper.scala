package fire.context

import java.io.ByteArrayOutputStream
import java.io.PrintWriter

import scala.tools.nsc.Settings

import org.apache.hadoop.fs.Path
import org.apache.hadoop.security.UserGroupInformation
import org.apache.spark.SparkConf
import org.apache.spark.api.java.JavaSparkContext
import org.apache.spark.repl.SparkIMain
import org.apache.spark.sql.SQLContext

import fire.workflowengine.WorkflowContext

/**
 * Holds the one SparkContext, SQLContext and Scala interpreter of the JVM, and makes a new
 * JobContext on them for each run. Spark always runs locally.
 */
object ContextSingletonHelper {

  private var sc: JavaSparkContext = null
  private var sqlContext: SQLContext = null
  private var imain: SparkIMain = null
  private var imainInitialized = false
  private val imainOutputStream = new ByteArrayOutputStream()

  def createJobContext(runOnCluster: Boolean, hadoopConfDir: String, running: Int, sql_context: String,
                       workflowContext: WorkflowContext, appName: String): JobContext = synchronized {
    if (sc == null) {
      // the interpreter's class directory must be known before the SparkContext starts
      val settings = new Settings()
      settings.usejavacp.value = true
      imain = new SparkIMain(settings, new PrintWriter(imainOutputStream, true))
      val conf = new SparkConf().setAppName(appName).setMaster("local[*]")
        .set("spark.repl.class.uri", imain.classServerUri)
      sc = new JavaSparkContext(conf)
      sqlContext = new SQLContext(sc)
    }
    if (runOnCluster) {
      sc.hadoopConfiguration.addResource(new Path(hadoopConfDir + "/core-site.xml"))
      sc.hadoopConfiguration.addResource(new Path(hadoopConfDir + "/hdfs-site.xml"))
      sc.hadoopConfiguration.addResource(new Path(hadoopConfDir + "/yarn-site.xml"))
      // Spark's first start resets UserGroupInformation's configuration: the cluster's security settings hold
      UserGroupInformation.setConfiguration(sc.hadoopConfiguration)
    }
    new JobContext(sc, sqlContext, workflowContext, running)
  }

  def sparkimain(): SparkIMain = synchronized {
    if (!imainInitialized) {
      imain.initializeSynchronous()
      imainInitialized = true
    }
    imain
  }

  def sparkimainoutputstream(): ByteArrayOutputStream = imainOutputStream
}
