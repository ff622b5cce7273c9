/*
 * Base for two-child GP function nodes. eval runs the left child, then the right, on the same
 * DatabaseProblemData. It combines the two results with the subclass's apply and leaves the
 * outcome in data.x for the parent node.
 */
package ec.gp.database;

import ec.EvolutionState;
import ec.Problem;
import ec.gp.ADFStack;
import ec.gp.GPData;
import ec.gp.GPIndividual;
import ec.gp.GPNode;

public abstract class BinaryOperation extends GPNode {

	private static final long serialVersionUID = 1L;

	abstract double apply(final double a, final double b);

	public int expectedChildren() {
		return 2;
	}

	public void eval(final EvolutionState state, final int thread, final GPData input, final ADFStack stack,
			final GPIndividual individual, final Problem problem) {
		DatabaseProblemData data = (DatabaseProblemData) input;
		children[0].eval(state, thread, input, stack, individual, problem);
		// The left result must be saved here because evaluating the second child overwrites
		// data.x.
		double a = data.x;
		children[1].eval(state, thread, input, stack, individual, problem);
		data.x = apply(a, data.x);
	}
}
