/*
 * Enum with a single constant, countries, whose name() is that same lowercase word.
 */
package fire.output;

public enum Resolution {
	countries
}
