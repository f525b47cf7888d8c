package fire.nodes.streaming;

import java.io.Serializable;

/**
 * A value read from Kafka with its offset.
 */
public class KafkaRow implements Serializable {
    private String line;
    private long offset;

    public KafkaRow(String line, long offset) {
        this.line = line;
        this.offset = offset;
    }

    public String getLine() {
        return line;
    }

    public long getOffset() {
        return offset;
    }
}
