/*
 * An enum in the output package whose only constant is markers.
 */
package fire.output;

public enum DisplayMode {
	markers
}
