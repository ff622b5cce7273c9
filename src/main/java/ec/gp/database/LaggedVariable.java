/*
 * Terminal GP node that reads one variable column of the problem at a fixed lag and writes it into
 * data.x. Column and lag come from the node's "col" and "lag" parameters in setup. The test sets
 * these package-private fields directly instead.
 */
package ec.gp.database;

import ec.EvolutionState;
import ec.Problem;
import ec.gp.ADFStack;
import ec.gp.GPData;
import ec.gp.GPIndividual;
import ec.gp.GPNode;
import ec.util.Parameter;

public class LaggedVariable extends GPNode {

	private static final long serialVersionUID = 1L;

	public static final String P_COLUNA = "col";
	public static final String P_LAG = "lag";

	int coluna;
	int lag;

	public void setup(final EvolutionState state, final Parameter base) {
		super.setup(state, base);
		coluna = state.parameters.getInt(base.push(P_COLUNA), null, 0);
		lag = state.parameters.getInt(base.push(P_LAG), null, 0);
	}

	public String toString() {
		// For example, column 0 at lag 1 prints as x0_1.
		return "x" + coluna + "_" + lag;
	}

	public int expectedChildren() {
		return 0;
	}

	public void eval(final EvolutionState state, final int thread, final GPData input, final ADFStack stack,
			final GPIndividual individual, final Problem problem) {
		((DatabaseProblemData) input).x = ((DatabaseProblem) problem).getVariables(lag)[coluna];
	}
}
