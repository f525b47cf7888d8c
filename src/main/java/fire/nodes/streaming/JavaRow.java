package fire.nodes.streaming;

import java.io.Serializable;

/**
 * A line read from a stream, as a bean for a one-column dataframe.
 */
public class JavaRow implements Serializable {
    private String line;

    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        this.line = line;
    }
}
