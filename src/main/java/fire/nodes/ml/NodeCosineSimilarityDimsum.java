/*
 * Computes cosine similarities between the columns of a matrix built from one string column, where
 * each row's string holds numbers joined by the separator. Each parsed row becomes a dense vector
 * in a RowMatrix. columnSimilarities then runs either exactly or with the DIMSUM sampling
 * threshold when one is set. Each resulting matrix entry becomes a row holding the column indices
 * i and j and their similarity, and the new DataFrame goes to the next nodes.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.Node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.linalg.Vectors;
import org.apache.spark.mllib.linalg.distributed.CoordinateMatrix;
import org.apache.spark.mllib.linalg.distributed.MatrixEntry;
import org.apache.spark.mllib.linalg.distributed.RowMatrix;
import org.apache.spark.rdd.RDD;
import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

public class NodeCosineSimilarityDimsum extends Node implements Serializable{

	public double threshold =0.0;
 	public String similarityFeatureColumn = "feature";
 	public String seperator =":";
	
	public NodeCosineSimilarityDimsum() {
	}

	public NodeCosineSimilarityDimsum(int i, String name) {
		super(i, name);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		JavaRDD<Row> rowsRDD = dataFrame.select(functions.col(similarityFeatureColumn)).toJavaRDD();
		
		// parse each separated feature string into a dense vector
		JavaRDD<Vector> transformedVector = rowsRDD.map(new Function<Row,Vector>(){

			@Override
			public Vector call(Row v1) throws Exception {
				
				// split treats seperator as a regular expression, and a piece that is not a number
				// makes parseDouble throw; for example "1:2:3" becomes the vector [1.0, 2.0, 3.0].
				String[] cols = v1.get(0).toString().split(seperator);
				int length = cols.length;
				double[] values = new double[length];
				for (int i=0; i< length; i++){
					values[i] = Double.parseDouble(cols[i]);
				}
				return Vectors.dense(values);
			}
			
		});
		RDD<Vector> rows = transformedVector.rdd();
		
		RowMatrix mat = new RowMatrix (rows);
		CoordinateMatrix matrix;
		// A threshold of 0.0 selects the exact computation, while a positive one lets Spark sample
		// and skip pairs whose similarity falls below it.
		if (threshold != 0.0){
			matrix= mat.columnSimilarities(threshold);
		}
		else {
			matrix= mat.columnSimilarities();
		}
		System.out.println(matrix.entries().count());
		JavaRDD<MatrixEntry> entries = matrix.entries().toJavaRDD();
		JavaRDD<Row> output= entries.map(new Function<MatrixEntry, Row>(){

			public Row call(MatrixEntry e) {
				// i and j are column indices of the matrix, stored as longs to match the LongType
				// fields of the schema built below.
				return RowFactory.create(e.i(),e.j(),e.value());
			}
			
		});
		
		List<StructField> fields = new ArrayList<StructField>();
		StructField field1 = DataTypes.createStructField("i",DataTypes.LongType,true);
		StructField field2 = DataTypes.createStructField("j",DataTypes.LongType,true);
		StructField field3 = DataTypes.createStructField("similarity",DataTypes.DoubleType,true);
		fields.add(field1);
		fields.add(field2);
		fields.add(field3);
		StructType schema = DataTypes.createStructType(fields);
		DataFrame dataFrameNew = jobContext.sqlctx().createDataFrame(output, schema);
		

		passDataFrameToNextNodesAndExecute(jobContext,dataFrameNew);
		
	}

}
