/*
 * Reads up to 100 string values from one Kafka topic and returns them in arrival order. main picks
 * brokers, topic and consumer group from its arguments, builds an instance, calls consume and
 * prints each value with its index. consume gets a subscribed consumer from createConsumer, which
 * takes its settings from getKafkaConfiguration, then polls a bounded number of times and always
 * closes the consumer before returning.
 */
package fire.nodes.streaming;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;

public class KafkaStringConsumerNew {
    public String brokers;
    public String topic;
    public String groupId;
    public static void main(String args[]) throws Exception {        
        
        String brokers="broker.example:9092";
        String topic="flights";
                
        String groupId="wwwww";
        // With three or more arguments all three settings come from them; with exactly two, only
        // the group keeps its default; with zero or one argument every default is kept and a lone
        // argument is ignored.
        if (args.length>=3) {
            brokers=args[0];
            topic=args[1];
            groupId=args[2];
        } else if (args.length>=2) {
            brokers=args[0];
            topic=args[1];            
        }
                
        try {
            System.out.println(Calendar.getInstance().toString());                        
            KafkaStringConsumerNew consumerNew=new KafkaStringConsumerNew(brokers,topic,groupId);
            ArrayList<String> arrayList=consumerNew.consume();
            
            System.out.println("Start date "+(new Date()));            
            
            for (int i=0;i<arrayList.size();++i) {
                System.out.println(i+" : "+arrayList.get(i));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public KafkaStringConsumerNew(String brokers,String topic,String consumerGroupId) throws Exception {
        this.brokers=brokers;
        this.topic=topic;
        this.groupId=consumerGroupId;
    }
    /**
     * Offsets are committed automatically every 100 ms, and a group with no committed offset
     * starts from the earliest record. A fetch.min.bytes of 0 lets the broker answer a fetch
     * without waiting for data. Keys and values are both decoded as strings, and the group id is
     * read from the field, not passed in.
     */
    private Properties getKafkaConfiguration(String broker) {
        Properties props = new Properties();
        props.put("client.id", "KafkaStringConsumerNew");        
        props.put("bootstrap.servers", broker);
        props.put("group.id", groupId);
        props.put("enable.auto.commit", "true");
        props.put("auto.commit.interval.ms", "100");
        props.put("auto.offset.reset", "earliest");        
        props.put("fetch.min.bytes", "0");
        props.put("key.deserializer", StringDeserializer.class.getName());
        props.put("value.deserializer", StringDeserializer.class.getName());
        return props;
    }      
    /**
     * Returns a consumer already subscribed to the single topic; the caller owns it and must close
     * it, as consume does.
     */
    public Consumer<String, String> createConsumer(String brokers,String topic) {
        Consumer<String, String> kConsumer = new KafkaConsumer<String, String>(getKafkaConfiguration(brokers));
        kConsumer.subscribe(Collections.singletonList(topic));        
        return kConsumer;
    }    
    public ArrayList<String> consume() throws Exception {        
        ArrayList<String> result=new ArrayList();
        int numIterations=0;
        Consumer<String, String> consumer = createConsumer(brokers,topic);        
        try {
            while (true) {            
                // The counter is raised before the test, so at most 10 polls run, each waiting up
                // to 500 ms. Empty polls count too, so with no data the method returns an empty
                // list after about 5 seconds.
                if (++numIterations>10) break; //run for a max of 10 iterations
                ConsumerRecords<String, String> consumerRecords = consumer.poll(500);                            
                if (consumerRecords.count()==0) {
                    continue;
                } else {
                    for (final ConsumerRecord<String, String> record : consumerRecords) {
                        result.add(record.value());
                        // The cap is checked here and again after the loop: the first break leaves
                        // the record loop, the second leaves the poll loop. For example, a poll
                        // returning 150 records adds exactly 100.
                        if (result.size()>=100) {
                            break;
                        }
                    }
                    if (result.size()>=100) {
                        break;
                    }
                }
            }
        } finally {
            // Being in finally, the close runs even when a poll throws, and DONE is printed on
            // both paths.
            if (consumer!=null)  consumer.close();            
            System.out.println("DONE");            
        }
        return result;
    }    
}
