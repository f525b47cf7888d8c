/*
 * Chart kinds a graph output can list; the bar charts built by WorkflowContext use BAR.
 */
package fire.output;

public enum GraphType {
	BAR, REGIONGEOCHARTS
}
