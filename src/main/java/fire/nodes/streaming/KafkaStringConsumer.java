package fire.nodes.streaming;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;

/**
 * Reads the values waiting on Kafka topics once, through a Task, with their offsets.
 */
public class KafkaStringConsumer {
    public String brokers;
    public String topics;
    public String groupId;

    // topics are comma separated
    public KafkaStringConsumer(String brokers, String topics, String groupId) {
        this.brokers = brokers;
        this.topics = topics;
        this.groupId = groupId;
    }

    public ArrayList<KafkaRow> consume() throws Exception {
        Properties props = new Properties();
        props.put("bootstrap.servers", brokers);
        props.put("group.id", groupId);
        props.put("enable.auto.commit", "true");
        props.put("auto.offset.reset", "earliest");
        // No more per poll than Task keeps, so what it leaves stays for the next run.
        props.put("max.poll.records", "100");
        props.put("key.deserializer", StringDeserializer.class.getName());
        props.put("value.deserializer", StringDeserializer.class.getName());
        Consumer<String, String> consumer = new KafkaConsumer<String, String>(props);
        consumer.subscribe(Arrays.asList(topics.split(",")));

        return new Task(consumer).call();
    }
}
