/*
 * One heatmap cell: the value where an axis1 label meets an axis2 label.
 */
package fire.output;

import java.io.Serializable;

public class HeatMapItem implements Serializable {
	public String axis1;
	public String axis2;
	public double value = 0;

	public HeatMapItem(String axis1, String axis2, double value) {
		this.axis1 = axis1;
		this.axis2 = axis2;
		this.value = value;
	}
}
