/*
 * GP function node that multiplies the values computed by its two children.
 */
package ec.gp.database;

public class Mul extends BinaryOperation {

	private static final long serialVersionUID = 1L;

	public String toString() {
		return "*";
	}

	double apply(final double a, final double b) {
		return a * b;
	}
}
