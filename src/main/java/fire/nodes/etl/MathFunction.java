/*
 * Math functions by name; getName gives the constant's name.
 */
package fire.nodes.etl;

public enum MathFunction {
	log, sqrt, pow, exp;

	public String getName() {
		return name();
	}
}
