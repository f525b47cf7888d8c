// Stand-in for jpmml-sparkml (none for Spark 1.6): builds PMML from a fitted pipeline of a
// VectorAssembler of numeric columns followed by a binary LogisticRegressionModel.
package org.jpmml.sparkml;

import java.util.Arrays;

import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.Transformer;
import org.apache.spark.ml.classification.LogisticRegressionModel;
import org.apache.spark.ml.feature.VectorAssembler;
import org.apache.spark.sql.types.StructType;
import org.dmg.pmml.DataDictionary;
import org.dmg.pmml.DataField;
import org.dmg.pmml.DataType;
import org.dmg.pmml.FieldName;
import org.dmg.pmml.FieldUsageType;
import org.dmg.pmml.Header;
import org.dmg.pmml.MiningField;
import org.dmg.pmml.MiningFunctionType;
import org.dmg.pmml.MiningSchema;
import org.dmg.pmml.NumericPredictor;
import org.dmg.pmml.OpType;
import org.dmg.pmml.PMML;
import org.dmg.pmml.RegressionModel;
import org.dmg.pmml.RegressionNormalizationMethodType;
import org.dmg.pmml.RegressionTable;
import org.dmg.pmml.Value;

/**
 * Converts only VectorAssembler and binary LogisticRegressionModel stages and throws on any other
 * stage, unlike jpmml-sparkml, which handles many stage types; the schema argument goes unread
 * here.
 */
public class ConverterUtil {

	// The stages read numeric columns only, so every field is written as a double.
	public static PMML toPMML(StructType schema, PipelineModel model) {
		DataDictionary dictionary = new DataDictionary();
		PMML pmml = new PMML("4.2", new Header(), dictionary);
		String[] features = null;
		for (Transformer stage : model.stages()) {
			if (stage instanceof VectorAssembler) {
				features = ((VectorAssembler) stage).getInputCols();
			} else if (stage instanceof LogisticRegressionModel) {
				LogisticRegressionModel lr = (LogisticRegressionModel) stage;
				FieldName label = FieldName.create(lr.getLabelCol());
				DataField labelField = new DataField(label, OpType.CATEGORICAL, DataType.DOUBLE);
				labelField.getValues().add(new Value("0"));
				labelField.getValues().add(new Value("1"));
				dictionary.getDataFields().add(labelField);

				MiningSchema miningSchema = new MiningSchema();
				MiningField target = new MiningField(label);
				target.setUsageType(FieldUsageType.TARGET);
				miningSchema.getMiningFields().add(target);

				// P(1) = logit(intercept + sum coefficient * feature); P(0) is the rest.
				RegressionTable one = new RegressionTable(lr.intercept());
				one.setTargetCategory("1");
				double[] coefficients = lr.coefficients().toArray();
				for (int i = 0; i < features.length; i++) {
					FieldName name = FieldName.create(features[i]);
					dictionary.getDataFields().add(new DataField(name, OpType.CONTINUOUS, DataType.DOUBLE));
					miningSchema.getMiningFields().add(new MiningField(name));
					one.getNumericPredictors().add(new NumericPredictor(name, coefficients[i]));
				}
				RegressionTable zero = new RegressionTable(0.0);
				zero.setTargetCategory("0");

				RegressionModel regression = new RegressionModel(MiningFunctionType.CLASSIFICATION, miningSchema, Arrays.asList(one, zero));
				regression.setModelType(RegressionModel.ModelType.LOGISTIC_REGRESSION);
				regression.setNormalizationMethod(RegressionNormalizationMethodType.LOGIT);
				regression.setTargetFieldName(label);
				pmml.getModels().add(regression);
			} else {
				throw new IllegalArgumentException("Unsupported pipeline stage: " + stage.getClass().getName());
			}
		}
		dictionary.setNumberOfFields(dictionary.getDataFields().size());
		return pmml;
	}

}
