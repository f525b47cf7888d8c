package fire.output;

import java.io.Serializable;

/**
 * A column of a geo chart: its id, data type and label.
 */
public class OutputRegionGeoGraphColumn implements Serializable {
	public String id;
	public String type;
	public String label;

	public OutputRegionGeoGraphColumn(String id, String type, String label) {
		this.id = id;
		this.type = type;
		this.label = label;
	}
}
