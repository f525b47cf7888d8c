// Stand-in for Spark's Scala 2.10 SparkIMain: a Scala 2.11 IMain writing class-based wrappers to a
// temp dir whose file: URI (classServerUri) executors load REPL classes from (spark.repl.class.uri).
package org.apache.spark.repl

import java.io.{File, PrintWriter}
import java.nio.file.Files

import scala.tools.nsc.Settings
import scala.tools.nsc.interpreter.IMain

class SparkIMain(initial: Settings, out: PrintWriter) extends IMain(SparkIMain.replSettings(initial), out) {

  def classServerUri: String = new File(settings.Yreploutdir.value).toURI.toString
}

object SparkIMain {

  private def replSettings(settings: Settings): Settings = {
    settings.usejavacp.value = true
    settings.Yreplclassbased.value = true
    settings.Yreploutdir.value = Files.createTempDirectory("repl-classes").toFile.getAbsolutePath
    settings
  }
}
