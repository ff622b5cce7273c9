/*
 * Tests the database GP problem both in a full short run and piece by piece. The pieces are
 * loading a small CSV history between start and end lines, walking it with lags, failing on a
 * missing file, fitness as mean squared error plus regularization, and test-part measures. Each
 * unit test rewrites the history file and builds an EvolutionState from the forecast parameters
 * with overrides. It then takes the problem from a freshly set-up SimpleEvaluator.
 */
package ec.gp.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ec.EvolutionState;
import ec.Evolve;
import ec.gp.GPIndividual;
import ec.gp.GPNode;
import ec.gp.GPTree;
import ec.gp.koza.KozaFitness;
import ec.simple.SimpleEvaluator;
import ec.util.Output;
import ec.util.Parameter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class DatabaseProblemTest {

	static final String PARAMS = "src/main/resources/ec/gp/database/forecast.params";
	static final String HISTORY = "target/history-test.csv";

	/**
	 * Captures output messages so a test can search the logged text.
	 */
	private final StringWriter log = new StringWriter();
	private EvolutionState state;

	// lines 2 to 6 are loaded: training a = 1, 2, 3 and test a = 4, 5; b = 10 * a
	private DatabaseProblem problem(final String file) throws Exception {
		Files.write(Path.of(HISTORY), List.of("linha;a;b", "1;9;0", "2;1;10", "3;2;20", "4;3;30", "5;4;40", "6;5;50", "7;9;0"));
		state = Evolve.initialize(Evolve.loadParameterDatabase(new String[] { "-file", PARAMS,
				"-p", "eval.problem.history.file=" + file, "-p", "eval.problem.training=3", "-p", "eval.problem.test=2",
				"-p", "eval.problem.history.start=2", "-p", "eval.problem.history.end=6",
				"-p", "eval.problem.regularization=0.5" }), 0);
		// Fatal errors then throw OutputExitException instead of ending the JVM, which the
		// missing-file test relies on.
		state.output.setThrowsErrors(true);
		state.output.addLog(log, null, true, false);
		state.evaluator = new SimpleEvaluator();
		state.evaluator.setup(state, new Parameter("eval"));
		return (DatabaseProblem) state.evaluator.p_problem;
	}

	/**
	 * Builds trees by hand for evaluation without the GP tree builders.
	 */
	private static GPNode node(final GPNode node, final GPNode... children) {
		node.children = children;
		return node;
	}

	/**
	 * Fills the fields directly, skipping setup and the parameter database.
	 */
	private static GPNode x(final int coluna, final int lag) {
		LaggedVariable x = new LaggedVariable();
		x.coluna = coluna;
		x.lag = lag;
		return node(x);
	}

	/**
	 * Uses a single tree and a KozaFitness so evaluate can store a standardized fitness.
	 */
	private static GPIndividual individual(final GPNode root) {
		GPIndividual ind = new GPIndividual();
		ind.trees = new GPTree[] { new GPTree() };
		ind.trees[0].child = root;
		ind.fitness = new KozaFitness();
		return ind;
	}

	/**
	 * Callers advance once with nextElement first, so the first read sees the first element. The
	 * array fits the five loaded rows.
	 */
	private static double[] column(final DatabaseEnumeration e, final int lag) {
		double[] values = new double[5];
		int n = 0;
		for (; e.hasMoreElements(); e.nextElement()) {
			values[n++] = e.getVariables(lag)[0];
		}
		return Arrays.copyOf(values, n);
	}

	@Test
	public void evolvesAndDescribesTheBestIndividualOnTheTestPart() throws Exception {
		Path stat = Path.of("target/run.stat");
		// Runs the real evolution for two generations with statistics sent to a file.
		EvolutionState run = Evolve.initialize(Evolve.loadParameterDatabase(new String[] { "-file", PARAMS,
				"-p", "generations=2", "-p", "stat.file=$" + stat }), 0);
		run.run(EvolutionState.C_STARTED_FRESH);
		Evolve.cleanup(run);

		String out = Files.readString(stat);
		assertTrue(out.contains("ARV: "));
		// Counts the lines made of two numbers separated by a semicolon.
		assertEquals(55, out.lines().filter(l -> l.matches("[-0-9.E]+;[-0-9.E]+")).count());
	}

	@Test
	public void loadsFromTheStartLineAndWalksWithLags() throws Exception {
		DatabaseProblem problem = problem(HISTORY);
		DatabaseEnumeration training = problem.trainingElements();
		training.nextElement();
		// Column 1 is b, which is 10 on the first training row.
		assertEquals(10.0, training.getVariables(0)[1], 0.0);
		// a lag before the first element is taken from the end of the training part
		assertEquals(3.0, training.getVariables(1)[0], 0.0);
		assertArrayEquals(new double[] { 1, 2, 3 }, column(training, 0), 0.0);

		// testElements walks the whole loaded range, training rows then test rows.
		DatabaseEnumeration total = problem.testElements();
		total.nextElement();
		assertArrayEquals(new double[] { 1, 2, 3, 4, 5 }, column(total, 0), 0.0);
		total = problem.testElements();
		total.nextElement();
		// At lag 1 the first row wraps to the training end value 3, and each later row reads the
		// previous a.
		assertArrayEquals(new double[] { 3, 1, 2, 3, 4 }, column(total, 1), 0.0);
	}

	@Test
	public void anUnknownHistoryFileIsFatal() throws Exception {
		try {
			problem("target/no-such-history.csv");
			fail();
		} catch (Output.OutputExitException e) {
			assertTrue(log.toString().contains("Base Hist\u00f3rica n\u00e3o encontrada!"));
		}
	}

	@Test
	public void fitnessIsTheMeanSquaredErrorPlusRegularization() throws Exception {
		DatabaseProblem problem = problem(HISTORY);
		// a * b + (a[t-1] - a) gives 12, 39, 89 for the targets 1, 2, 3 over 7 nodes
		GPIndividual ind = individual(node(new Add(), node(new Mul(), x(0, 0), x(1, 0)), node(new Sub(), x(0, 1), x(0, 0))));
		problem.evaluate(state, ind, 0, 0);
		// Errors are 11, 37 and 86, whose squares average 8886 / 3. The tree has 7 nodes, which
		// adds 0.5 × 7.
		assertEquals((121 + 1369 + 7396) / 3.0 + 0.5 * 7, ((KozaFitness) ind.fitness).standardizedFitness(), 1e-9);
		assertTrue(ind.evaluated);

		// Squaring b ten times gives b to the 1024th power, which overflows to infinity for b of
		// 10 or more.
		GPNode overflow = x(1, 0);
		for (int k = 0; k < 10; k++) {
			overflow = node(new Mul(), overflow, overflow);
		}
		GPIndividual infinite = individual(overflow);
		problem.evaluate(state, infinite, 0, 0);
		// An infinite error must rank worse than any finite one.
		assertTrue(ind.fitness.betterThan(infinite.fitness));
	}

	@Test
	public void measuresTheTestPart() throws Exception {
		DatabaseProblem problem = problem(HISTORY);
		GPIndividual ind = individual(x(0, 1));
		// s2 = (4 - 2)^2 + (5 - 2.5)^2 and the errors are 4 - 3 and 5 - 4
		assertEquals(2 / 10.25, problem.ARV(state, ind, 0, 0), 1e-12);
		// Pairs each loaded row's actual a with the lag-1 prediction, including the wrapped value
		// 3 on the first row.
		assertArrayEquals(new double[][] { { 1, 3 }, { 2, 1 }, { 3, 2 }, { 4, 3 }, { 5, 4 } },
				problem.compareIndividual(state, ind));
	}
}
