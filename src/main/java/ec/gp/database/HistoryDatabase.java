/*
 * Loads rows of a semicolon-delimited history file into column-major arrays, placing the first
 * trainingSize rows in training and the next testSize rows in test, and hands them out as
 * DatabaseEnumeration cursors. setup must run after the problem's sizes are set, because it reads
 * them from the evaluator's problem. It then allocates the arrays and fills them from the file.
 */
package ec.gp.database;

import ec.EvolutionState;
import ec.Setup;
import ec.util.Parameter;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;

public class HistoryDatabase implements Setup {

	private static final long serialVersionUID = -7581794041486905329L;
	private double[][] trainingElements;
	private double[][] testElements;

	private int trainingSize;
	private int testSize;

	private int numeroColunas;

	public final static String P_SIMULATION_DATABASE_FILE = "file";
	public final static String P_SIMULATION_START_LINE = "start";
	public final static String P_SIMULATION_END_LINE = "end";
	public final static String P_DATABASE_N_COLUNAS = "num-cols";
	public final static String DELIMITADOR = ";";

	public void setup(final EvolutionState state, final Parameter base) {

		trainingSize = ((DatabaseProblem) state.evaluator.p_problem).trainingSetSize;

		testSize = ((DatabaseProblem) state.evaluator.p_problem).testSetSize;

		// The file's first column holds a line number, not a variable, so num-cols 4 leaves three
		// variable columns, read from tokens 1 to 3.
		numeroColunas = state.parameters.getInt(base.push(P_DATABASE_N_COLUNAS), null, 1) - 1;

		trainingElements = new double[numeroColunas][trainingSize];

		if (testSize > 0) {
			testElements = new double[numeroColunas][testSize];
		}

		carregarElementos(state, base, trainingSize + testSize);
	}

	public DatabaseEnumeration trainingElements() {
		return new DatabaseEnumeration(trainingElements, trainingSize);
	}

	/**
	 * Returns a cursor over the training rows and then the test rows, used for scoring on the
	 * whole table.
	 */
	public DatabaseEnumeration totalElements() {
		return new DatabaseEnumeration(trainingElements, testElements, trainingSize, testSize);
	}

	private void carregarElementos(final EvolutionState state, final Parameter base, final long totalElements) {

		int i = 0;
		int j = 0;

		try {

			String nomeArquivo = state.parameters.getString(base.push(P_SIMULATION_DATABASE_FILE), null);

			if (nomeArquivo == null) {
				state.output
						.fatal("Base Hist\u00f3rica n\u00e3o encontrada!. Verifique o par\u00e2metro " + base.push(P_SIMULATION_DATABASE_FILE));
			}

			int startLine = state.parameters.getInt(base.push(P_SIMULATION_START_LINE), null, 1);
			if (startLine < 1) {
				state.output.fatal("Start line be an integer greater than 0");
			}

			int endLine = state.parameters.getInt(base.push(P_SIMULATION_END_LINE), null, 1);
			if (startLine < 1) {
				state.output.fatal("Start line be an integer greater than 0");
			}

			FileReader reader = new FileReader(nomeArquivo);
			BufferedReader br = new BufferedReader(reader);

			// the first line is a header and is skipped
			String linha = br.readLine();
			String[] tokens;

			int lineNumber;

			// The first data line is only checked here; the loop below parses it again and stores
			// it if it is in range.
			linha = br.readLine();
			tokens = linha.split(DELIMITADOR);
			lineNumber = (int) Double.parseDouble(tokens[0]);

			if (lineNumber >= endLine) {
				state.output.fatal(
						"Base hist\u00f3rica n\u00e3o cont\u00e9m o intervalo de linhas determinado pelos par\u00e2metros start-line e end-line! start-line:"
								+ startLine + " end-date:" + endLine);
			}

			while (linha != null) {

				tokens = linha.split(DELIMITADOR);
				lineNumber = (int) Double.parseDouble(tokens[0]);

				// Stops at the first line numbered past endLine, or once the training and test
				// rows are all filled.
				if ((lineNumber > endLine) || (i >= totalElements)) {
					break;
				}

				if (lineNumber >= startLine) {

					if (i < trainingSize) {
						for (j = 0; j < numeroColunas; j++) {
							trainingElements[j][i] = Double.parseDouble(tokens[j + 1]);
						}
					} else {
						for (j = 0; j < numeroColunas; j++) {
							testElements[j][i - trainingSize] = Double.parseDouble(tokens[j + 1]);
						}
					}
					i++;
				}
				linha = br.readLine();
			}
		}

		catch (FileNotFoundException e) {
			state.output.fatal("Base Hist\u00f3rica n\u00e3o encontrada!. Verifique o par\u00e2metro " + base.push(P_SIMULATION_DATABASE_FILE));
		} catch (Exception e) {
			// Any other failure while reading, such as a missing column or a field that is not a
			// number, ends the run.
			state.output.fatal("Problema ao manipular a base hist\u00f3rica!");
		}

	}

}
