package fire.nodes.test

import scala.collection.mutable.HashMap
import scala.beans.BeanProperty
import org.apache.spark.sql.Row
import fire.workflowengine._
import fire.context._
import fire.nodes.etl.OnError
import scala.util.Failure
import scala.util.Try

class NodeFieldSplitTest() extends Node with Serializable {

  @BeanProperty var inputCol: String = ""
  @BeanProperty var outputCols: String = ""
  @BeanProperty var sep: String = ""
  @BeanProperty var onError: String = "log"

  def this(i: Int, nm: String) {
    this()
    id = i
    name = nm
  }

  def this(i: Int, nm: String, inCol: String, outCols: String, sep: String, onEr: String) {
    this(i, nm)
    inputCol = inCol
    outputCols = outCols
    this.sep = sep
    onError = onEr
  }

  //This is a 1 : M Node
  @Override
  override def execute(jobContext: JobContext) {

    // appends the split parts of the input column to the row as new columns
    def customFunction(row: Row, outputColsArr: Array[String], a: Int): Row = {

      val numInputcol = (row.toSeq.toList).size //number of columns in input Dataframe
      val split = (row.getString(a).trim().split(java.util.regex.Pattern.quote(sep))) // The string which needs to be split, at sep as it is

      val values: Array[Any] = Array.ofDim(numInputcol + outputColsArr.size)

      val inputValues = row.toSeq
      val secHalf = Array.ofDim[String](outputColsArr.size)
      for (m <- 0 until outputColsArr.size) {
        secHalf(m) = split(m)
      }

      val fin = inputValues ++ secHalf

      Row.fromSeq(fin)
    }

    val outputColsArr = outputCols.trim().split(",")
    //create new Schema for Dataframe
    var schema = dataFrame.schema
    for (j <- 0 until outputColsArr.size) {
      schema = schema.add(org.apache.spark.sql.types.DataTypes.createStructField(outputColsArr(j), org.apache.spark.sql.types.DataTypes.StringType, true))
    }
    val columnsName = (dataFrame.columns)
    var position = -1 // no such column: the rows fail on the index
    for (i <- 0 until columnsName.size) {
      if (inputCol.trim().toLowerCase() == columnsName(i).trim().toLowerCase()) {
        position = i
      }
    }
    val a = position // a is final variable

    //You can either ignore the data that caused the exception, or log the bad record, or abort the job.

    //Ignore or log any exception - starts
    if (OnError.ignore.getName().equals(onError) || OnError.log.getName().equals(onError)) {

      val accumulable = jobContext.sc.accumulableCollection(HashMap[String, Throwable]())

      val transformed = dataFrame.rdd.flatMap(row => {
        val customFunctionRow = Try(customFunction(row, outputColsArr, a))
        customFunctionRow match {
          case Failure(t) => if (OnError.log.getName().equals(onError)) accumulable += row.getString(a) -> t; println("input -> " + (row.getString(a)) + "exception-> " + t);
          case _          => customFunctionRow
        }
        customFunctionRow.toOption

      })
      val resultDF = jobContext.sqlctx.createDataFrame(transformed, schema)
      resultDF.count()

      if (OnError.log.getName().equals(onError)) {

        println("Accumulator size : " + accumulable.value.size)

        for (entry <- accumulable.value) {
          println("exception on input = " + entry._1 + " exception = " + entry._2)
        }
      }
      //Ignore or log any exception - ends
      passDataFrameToNextNodesAndExecute(jobContext, resultDF)
    } else {
      //abort by throwing exception
      val transformed = dataFrame.rdd.map(row => customFunction(row, outputColsArr, a))
      val resultDF = jobContext.sqlctx.createDataFrame(transformed, schema)
      passDataFrameToNextNodesAndExecute(jobContext, resultDF)
    }

  }

  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {

    val outputColsArr = outputCols.trim().split(",")
    for (i <- 0 until outputColsArr.size) {
      if (outputColsArr(i).trim().length() > 0) {
        inputSchema.addColumn(outputColsArr(i), FireSchema.Type.STRING, FireSchema.MLType.TEXT)
      }
    }
    inputSchema

  }
}
