package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.Node;

import java.io.Serializable;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.rdd.RDD;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;

import scala.Tuple2;

/**
run {
  "enabled": false,
  "icon_url": "/static/images/nodes/machinelearning-cosine_similarity-2.png",
  "node_editor_url": "/machine-learning-pipeline/#/evaluator/cosine_similarity",
  "use_cases": [ "similarity","distance","cosine similarity"],
  "fields": [
  	{ var_name: "itemColName", default_val: "itemColName", field_desc: "the column name of the item name", input_label: "itemColName",widget_config: { widget:"textbox", regex:"^.*$" }},
    { var_name: "featuresColName", default_val: "features",  field_desc: "the column name of the item features", input_label: "featuresColName", widget_config: { widget:"textbox", regex:"^.*$" }}
  ],
  "node_category": "unsupervised_learning",
  "node_semantic": "Compare two instances by using cosine similarity. Expected input is vector space model.",
  "name": "NodeCosineSimilarity",
  "category": "etl"
}

 */

public class NodeCosineSimilarity extends Node implements Serializable{

	public String itemColName;
	public String featuresColName;
	
	public NodeCosineSimilarity() {

	}
	
	public NodeCosineSimilarity(int i, String name) {
		super(i, name);
	}

	
	

	@Override
	public void execute(JobContext jobContext) throws Exception {
		
		JavaRDD<Row> rowsRDD = dataFrame.select(functions.col(itemColName), functions.col(featuresColName)).toJavaRDD();
		
		
		RDD<Tuple2<Object, Vector>> vectorsRDD = rowsRDD.mapToPair(new PairFunction<Row, Object, Vector>() {
			
			public Tuple2<Object, Vector> call(Row r) {
				// The features column must hold mllib Vectors, or this cast throws.
				Vector mlVec = (Vector)(r.get(1));
				return new Tuple2<Object, Vector>(r.get(0), mlVec);
				
			}
		}).rdd();
		
		// The first item is the reference. Every item, including itself, is compared against it.
		final Tuple2<Object, Vector> testItem = vectorsRDD.first();
		
		// The anonymous function calls an instance method, so this node is shipped with it to the
		// executors. That is why the class must stay Serializable.
		JavaRDD<Tuple2<Tuple2<Object, Object>, Double>> cosineSimilarity = vectorsRDD.toJavaRDD().map(
				 
                new Function<Tuple2<Object, Vector>, Tuple2<Tuple2<Object, Object>, Double>>() {
                   public Tuple2<Tuple2<Object, Object>, Double> call(Tuple2<Object, Vector> item) {
                	  return  cosineSimilarity(testItem, item);
                      
                   }
                }
                
                );
		// One row per compared pair: the two item ids and their similarity.
		DataType itemType = dataFrame.schema().apply(itemColName).dataType();
		StructType schema = new StructType().add("item1", itemType).add("item2", itemType).add("similarity", DataTypes.DoubleType);
		JavaRDD<Row> rows = cosineSimilarity.map(new Function<Tuple2<Tuple2<Object, Object>, Double>, Row>() {
			public Row call(Tuple2<Tuple2<Object, Object>, Double> t) {
				return RowFactory.create(t._1()._1(), t._1()._2(), t._2());
			}
		});
		passDataFrameToNextNodesAndExecute(jobContext, jobContext.sqlctx().createDataFrame(rows, schema));
	}
	
	
    /**
     * Cosine similarity is dot / (|a| * |b|). For example, (1,0) and (1,1) give 1 / (1 * 1.414) =
     * 0.707. The result is keyed by the pair of item ids.
     */
    public Tuple2<Tuple2<Object, Object>, Double> cosineSimilarity(Tuple2<Object, Vector> item1, Tuple2<Object, Vector> item2) {

        double dotProduct = 0;
        double magnitude1 = 0;
        double magnitude2 = 0;
        double cosineSimilarity = 0;
        double item_1[] = item1._2.toArray();
        double item_2[] = item2._2.toArray();
        
        // The loop runs over item1's length, so item2 must be at least as long. Any extra entries
        // in item2 are ignored.
        for (int i = 0; i < item_1.length; i++)
        {
        	magnitude1 += item_1[i]*item_1[i];
        	magnitude2 += item_2[i]*item_2[i];
        	dotProduct += item_1[i]*item_2[i];
        }
       
        magnitude1 = Math.sqrt(magnitude1);//sqrt(a2 + b2 + c2)
        magnitude2 = Math.sqrt(magnitude2);//sqrt(x2 + y2 + z2)
        double magnitude = magnitude1*magnitude2;
        // A zero vector on either side gives 0/0, which is NaN.
        cosineSimilarity = dotProduct / magnitude;
        Tuple2<Object, Object> itemtuple = new Tuple2<Object, Object>(item1._1, item2._1);
        
        return new Tuple2<Tuple2<Object, Object>, Double>(itemtuple, cosineSimilarity);
    }


	
}
