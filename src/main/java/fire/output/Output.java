package fire.output;

import java.io.Serializable;

/**
 * One result of a node for the user: a text, table, chart and so on, sent as JSON.
 */
public abstract class Output implements Serializable {
	public int id;
	public String name = "";
	public String type = "";
	public int resultType;

	public Output() {
	}

	public Output(int id, String name, String type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

	public abstract String toJSON();
}
