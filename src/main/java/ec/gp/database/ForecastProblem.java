package ec.gp.database;

import ec.gp.GPNode;

public class ForecastProblem extends DatabaseProblem {

	private static final long serialVersionUID = 1L;

	// the series to forecast is the first variable column
	public double getTargetVariable() {
		return getVariables(0)[0];
	}

	/**
	 * The penalty is the node count of the whole tree; the test expects 0.5 * 7 for seven nodes.
	 */
	public double getRegularizationFactor(final GPNode node) {
		return node.numNodes(GPNode.NODESEARCH_ALL);
	}

	/**
	 * The tree's output is used directly as the forecast.
	 */
	public double getMDLIndividualFunction(final DatabaseProblemData input) {
		return input.x;
	}
}
