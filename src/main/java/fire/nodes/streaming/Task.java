/*
 * Reads one batch from a Kafka consumer inside a Callable and turns each record into a KafkaRow
 * holding its value and offset. call closes the consumer on the way out, so each Task is good for
 * one run.
 */
package fire.nodes.streaming;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;

//A Callable that polls the consumer and collects the received records
class Task implements Callable<ArrayList<KafkaRow>> {
    Consumer<String,String> consumer;
    public Task(Consumer<String,String> consumer){
        this.consumer = consumer;
    }
    /**
     * Polls up to ten times with a 500 ms timeout and skips empty polls. It returns the rows of
     * the first non-empty batch, or an empty list after ten empty polls.
     */
    public ArrayList<KafkaRow> call() throws Exception {

        ArrayList<KafkaRow> result = new ArrayList<>();
        int numIterations = 0;
        try {
            while (true) {
                numIterations++;
                System.out.println("Num Iterations : " + numIterations);
                if (numIterations > 10)
                    return result;

                final ConsumerRecords<String, String> consumerRecords = consumer.poll(500);
                if (consumerRecords.count() == 0) {
                    continue;
                }
                Iterator<ConsumerRecord<String, String>> iterator = consumerRecords.iterator();
                while (iterator.hasNext()) {
                    ConsumerRecord<String, String> record = iterator.next();
                    KafkaRow kafkaRow = new KafkaRow(record.value(), record.offset());
                    result.add(kafkaRow);
                    // Stops at 100 rows; later records of the same batch are not kept.
                    if (result.size() >= 100)
                        break;
                }

                if (result.size() >= 0)
                    return result;
            }
        }
        finally {
            if (consumer != null)
                consumer.close();
            System.out.println("DONE");
        }
    }
}
