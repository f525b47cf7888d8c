/*
 * Runs the PMML sample program in its own JVM, inside a temporary folder that holds a copy of
 * data/cars.csv, then reads back the PMML file it writes. The first test checks the fitted
 * logistic coefficients by summing the log-loss gradient over the CSV rows. The second puts a
 * directory where the file should go and looks for the resulting error in the program's output.
 */
package fire.samplecode.ml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fire.samplecode.ChildJvm;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.dmg.pmml.NumericPredictor;
import org.dmg.pmml.PMML;
import org.dmg.pmml.RegressionModel;
import org.dmg.pmml.RegressionTable;
import org.jpmml.model.JAXBUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

/**
 * The example fits the pipeline on data/cars.csv and writes the PMML of the fitted regression.
 */
public class JavaSimplePMMLExampleTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesThePmmlOfTheFittedRegression() throws Exception {
		File dir = ChildJvm.copyData(tmp.getRoot(), "data/cars.csv");
		ChildJvm.run(dir, 180, "fire.samplecode.ml.JavaSimplePMMLExample");
		PMML pmml;
		// The program writes to a relative name, so the file lands in dir, which ChildJvm sets as
		// the child's working directory.
		try (FileInputStream in = new FileInputStream(new File(dir, "LogisticregressionCars.pmml"))) {
			pmml = JAXBUtil.unmarshalPMML(new javax.xml.transform.sax.SAXSource(new InputSource(in)));
		}
		// The first regression table, for target category 1, holds the intercept and the two
		// coefficients.
		RegressionTable one = ((RegressionModel) pmml.getModels().get(0)).getRegressionTables().get(0);
		assertEquals("1", one.getTargetCategory());
		assertEquals(2, one.getNumericPredictors().size());
		// fitted by maximum likelihood: the gradient of the log loss is zero at these coefficients
		double[] gradient = new double[3];
		for (String line : Files.readAllLines(new File(dir, "data/cars.csv").toPath())) {
			String[] c = line.split(",");
			// Column 1 is the 0/1 label, columns 2 and 3 are the features, and the leading 1 pairs
			// with the intercept.
			double[] x = { 1, Double.parseDouble(c[2]), Double.parseDouble(c[3]) };
			double z = one.getIntercept();
			// The predictor named c3 multiplies column 2 and any other predictor multiplies column
			// 3.
			for (NumericPredictor p : one.getNumericPredictors())
				z += p.getCoefficient() * x[p.getName().getValue().equals("c3") ? 1 : 2];
			// error = sigmoid(z) - label, and gradient[i] sums error * x[i] over every row.
			double error = 1 / (1 + Math.exp(-z)) - Double.parseDouble(c[1]);
			for (int i = 0; i < 3; i++)
				gradient[i] += error * x[i];
		}
		for (double g : gradient)
			assertEquals(0, g, 1e-3);
	}

	@Test
	public void aModelThatCannotBeWrittenEndsInAnError() throws Exception {
		File dir = ChildJvm.copyData(tmp.getRoot(), "data/cars.csv");
		new File(dir, "LogisticregressionCars.pmml").mkdir();
		String out = ChildJvm.run(dir, 180, "fire.samplecode.ml.JavaSimplePMMLExample");
		// ChildJvm merges the child's stderr into its output, so the exception text from the
		// failed write appears here.
		assertTrue(out, out.contains("FileNotFoundException: LogisticregressionCars.pmml (Is a directory)"));
	}
}
