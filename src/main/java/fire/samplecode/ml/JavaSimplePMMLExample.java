/*
 * Trains a logistic-regression pipeline on an in-process Spark instance from a headerless
 * four-column CSV file and writes the fitted model out as a PMML document. The CSV is read with a
 * fixed schema of nullable double columns c1 to c4. A VectorAssembler packs c3 and c4 into the
 * vector column "outputCol", and LogisticRegression then trains on that column with c2 as the
 * label. The fitted pipeline is converted to PMML together with the input schema and marshalled to
 * a file in the working directory.
 */
package fire.samplecode.ml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.bind.JAXBException;

import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.ml.Pipeline;
import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.PipelineStage;
import org.apache.spark.ml.classification.LogisticRegression;
import org.apache.spark.ml.feature.VectorAssembler;
import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.DataFrameReader;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.Metadata;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.dmg.pmml.PMML;
import org.jpmml.model.MetroJAXBUtil;
import org.jpmml.sparkml.ConverterUtil;

public class JavaSimplePMMLExample {

	public static void main(String... args) {

		// "local[2]" runs Spark inside this JVM with two worker threads, so no cluster is needed.
		SparkConf sparkConf = new SparkConf().setAppName("test").setMaster("local[2]");
		SparkContext sparkContext = new SparkContext(sparkConf);
		JavaSparkContext javaSparkContext = new JavaSparkContext(sparkContext);
		SQLContext sqlContext = new SQLContext(sparkContext);

		// With an explicit schema and inferSchema set to false, every field is parsed as a
		// nullable double without a pass over the data to guess types.
		StructType customSchema = new StructType(new StructField[] { new StructField("c1", DataTypes.DoubleType, true, Metadata.empty()),
				new StructField("c2", DataTypes.DoubleType, true, Metadata.empty()), new StructField("c3", DataTypes.DoubleType, true, Metadata.empty()),
				new StructField("c4", DataTypes.DoubleType, true, Metadata.empty()) });

		String path = "data/cars.csv";
		// With header set to "false", the first line of the file is treated as data rather than as
		// column names.
		DataFrameReader reader = sqlContext.read().format("com.databricks.spark.csv").option("header", "false").option("inferSchema", "false")
				.schema(customSchema);
		DataFrame df = reader.load(path);

		VectorAssembler vectorAssembler = new VectorAssembler();
		// Only c3 and c4 become features, and their order in this array sets their order in the
		// assembled vector.
		String[] inputCols = new String[2];
		inputCols[0] = "c3";
		inputCols[1] = "c4";
		vectorAssembler.setInputCols(inputCols);
		vectorAssembler.setOutputCol("outputCol");

		LogisticRegression lr = new LogisticRegression();
		// The features column must match the assembler's output column name, or the second stage
		// cannot find its input.
		lr.setFeaturesCol("outputCol");
		lr.setLabelCol("c2");
		Pipeline pipeline = new Pipeline().setStages(new PipelineStage[] { vectorAssembler, lr });

		// Fitting runs the stages in order: the assembler transforms df, and the regression is
		// trained on the result; the returned model holds both fitted stages.
		PipelineModel pilelineModel = pipeline.fit(df);

		StructType schema = df.schema();
		// The schema passed here is that of the raw input frame the pipeline was fitted on, not
		// the assembled output.
		PMML pmml = ConverterUtil.toPMML(schema, pilelineModel);

		String output = "LogisticregressionCars.pmml";
		// Try-with-resources closes the stream even when marshalling fails, and FileOutputStream
		// replaces any existing file of that name.
		try (OutputStream os = new FileOutputStream(new File(output))) {
			MetroJAXBUtil.marshalPMML(pmml, os);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		} catch (IOException | JAXBException e) {
			throw new RuntimeException(e);
		}

	}

}
