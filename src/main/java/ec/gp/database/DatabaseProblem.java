/*
 * Defines a genetic programming problem that fits tree 0 of each individual to rows of a history
 * table, with subclasses supplying the target, the compared value and a size penalty. setup reads
 * the training and test sizes and then builds the HistoryDatabase, whose own setup reads those
 * sizes back from the evaluator's problem. Each scoring method first calls prepareToEvaluate or
 * prepareToTest, which puts a fresh enumeration in enumElements and moves it to row 0. Tree
 * evaluation and getVariables then read the current row through that shared field, and the tree's
 * result lands in input.x.
 */
package ec.gp.database;

import ec.EvolutionState;
import ec.Individual;
import ec.gp.GPIndividual;
import ec.gp.GPNode;
import ec.gp.GPProblem;
import ec.gp.koza.KozaFitness;
import ec.simple.SimpleProblemForm;
import ec.util.Parameter;

public abstract class DatabaseProblem extends GPProblem implements SimpleProblemForm {

	private static final long serialVersionUID = 5518190177577090473L;

	public static final String P_TRAINING = "training";
	public static final String P_TEST = "test";
	public static final String P_HISTORY_DATA_CLASS = "history";
	public static final String P_REGULARIZATION = "regularization";

	public int trainingSetSize;
	public int testSetSize;

	public double fatorRegularizacao;

	public DatabaseProblemData input;

	public HistoryDatabase historyDatabase;

	public DatabaseEnumeration enumElements;
	public int i;


	public DatabaseEnumeration trainingElements() {
		return historyDatabase.trainingElements();
	}

	public DatabaseEnumeration testElements() {
		return historyDatabase.totalElements();
	}

	public Object clone() {
		DatabaseProblem myobj = (DatabaseProblem) (super.clone());
		// Each clone gets its own input, because tree evaluation writes its result there.
		myobj.input = (DatabaseProblemData) (input.clone());
		return myobj;
	}

	public void setup(final EvolutionState state, final Parameter base) {
		super.setup(state, base);


		trainingSetSize = state.parameters.getInt(base.push(P_TRAINING), null, 1);
		if (trainingSetSize < 1) {
			state.output.fatal("Training Set Size must be an integer greater than 0");
		}
		testSetSize = state.parameters.getInt(base.push(P_TEST), null, 1);
		if (testSetSize < 1) {
			state.output.fatal("Test Set Size must be an integer greater than 0");
		}

		historyDatabase = (HistoryDatabase) state.parameters.getInstanceForParameterEq(base.push(P_HISTORY_DATA_CLASS),
				null, HistoryDatabase.class);
		// Runs after both sizes are set, because HistoryDatabase.setup reads them to size its
		// arrays.
		historyDatabase.setup(state, base.push(P_HISTORY_DATA_CLASS));

		fatorRegularizacao = state.parameters.getDouble(base.push(P_REGULARIZATION), null, 0.0);

		input = (DatabaseProblemData) state.parameters.getInstanceForParameterEq(base.push(P_DATA), null,
				DatabaseProblemData.class);
		input.setup(state, base.push(P_DATA));

	}

	/**
	 * Walks the tree depth-first and returns the largest value any child reports; a node with no
	 * children reports 0.
	 */
	public int getLagMax(GPNode node) {
		int lag = 0;
		int lagMax = 0;
		if (node.children.length == 0)
			return 0;
		else
			for (int i = 0; i < node.children.length; i++) {
				lag = getLagMax(node.children[i]);
				if (lag > lagMax) {
					lagMax = lag;
				}
			}
		return lagMax;
	}

	public abstract double getMDLIndividualFunction(final DatabaseProblemData input);

	public abstract double getRegularizationFactor(final GPNode node);

	public abstract double getTargetVariable();

	/**
	 * Scores tree 0 on the test rows against a running mean and divides the tree's squared error
	 * by the mean's squared error, so a result below 1 beats the mean. For example, training
	 * targets 1 and 3 give a mean of 2; a test target of 4 then adds 4 to s2, and a prediction of
	 * 3.5 adds 0.25 to sGP.
	 */
	public double ARV(final EvolutionState state, final Individual ind, final int subpopulation,
			final int threadnum) {

		double s2 = 0.0;
		double sGP = 0.0;
		double mediaAtual = 0.0;

		prepareToTest(state, threadnum);


		int i = 0;
		double sumTargetVariable = 0.0;
		// Walks the training part of the full enumeration only to sum the targets, so i equals
		// trainingSetSize when the test rows start.
		for (; i < trainingSetSize; i++) {
			sumTargetVariable += getTargetVariable();
			enumElements.nextElement();
		}

		while (enumElements.hasMoreElements()) {
			mediaAtual = (sumTargetVariable / i);
			s2 += Math.pow(getTargetVariable() - mediaAtual, 2);

			// The target is added only after its deviation is taken, so the mean never includes
			// the row being scored.
			sumTargetVariable += getTargetVariable();
			i++;

			((GPIndividual) ind).trees[0].child.eval(state, threadnum, input, stack, ((GPIndividual) ind), this);
			
			sGP += Math.pow(getTargetVariable() - input.x, 2);
			
			enumElements.nextElement();
		}
		return sGP / s2;
	}

	public void evaluate(final EvolutionState state, final Individual ind, final int subpopulation,
			final int threadnum) {
		GPNode arvore = ((GPIndividual) ind).trees[0].child;
		double soma = 0.0;

		prepareToEvaluate(state, threadnum);
		while (enumElements.hasMoreElements()) {
			arvore.eval(state, threadnum, input, stack, ((GPIndividual) ind), this);
			soma += Math.pow(getTargetVariable() - getMDLIndividualFunction(input), 2);
			enumElements.nextElement();
		}
		// Mean squared error over the training rows plus the weighted penalty, since the loop
		// visits each training row once.
		double erro = soma / trainingSetSize + fatorRegularizacao * getRegularizationFactor(arvore);
		// KozaFitness takes a NaN or infinite error for the best fitness
		((KozaFitness) ind.fitness).setStandardizedFitness(state, Double.isFinite(erro) ? erro : Double.MAX_VALUE);
		ind.evaluated = true;
	}

	public void describe(final EvolutionState state, final Individual ind, final int subpopulation,
			final int threadnum, final int log) {
		state.output.println("ARV: " + ARV(state, ind, subpopulation, threadnum), log);
		for (double[] linha : compareIndividual(state, ind)) {
			state.output.println(linha[0] + HistoryDatabase.DELIMITADOR + linha[1], log);
		}
	}


	public double[] getVariables(int lag) {
		return enumElements.getVariables(lag);
	}

	public void prepareToEvaluate(final EvolutionState state, final int threadnum) {
		enumElements = trainingElements();
		enumElements.nextElement();
	}

	public void prepareToTest(final EvolutionState state, final int threadnum) {
		enumElements = testElements();
		enumElements.nextElement();
	}

	/**
	 * Returns one row per position after the first lagmax rows of the full table, each holding the
	 * target and the tree's prediction. Its length, trainingSetSize + testSetSize - lagmax,
	 * matches the number of rows the loop visits.
	 */
	public double [][]compareIndividual(final EvolutionState state, final Individual ind){
		
		int i,lagmax=this.getLagMax(((GPIndividual)ind).trees[0].child);
		int sizeDatabase= trainingSetSize + testSetSize-lagmax;

		double [][]compare = new double[sizeDatabase][2];

		prepareToTest(state, 0);

		for(i=0;i<lagmax;i++){
			enumElements.nextElement();
		}
		
		i=0;
		while (enumElements.hasMoreElements()) {
			compare[i][0]=getTargetVariable();
			((GPIndividual)ind).trees[0].child.eval(state, 0, input, stack, ((GPIndividual) ind), this);
			compare[i][1]=input.x;			
			enumElements.nextElement();
			i++;
		}

		return compare;
	}
}
