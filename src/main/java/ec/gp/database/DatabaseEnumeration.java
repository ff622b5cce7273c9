/*
 * Walks a cursor over column-major data, where elements[column][row] holds one variable of one
 * row: first through the training rows and then, if test rows were given, on through the test rows
 * as if they followed. The cursor starts before row 0, so a caller calls nextElement once before
 * the first read and keeps reading with getVariables until hasMoreElements turns false.
 */
package ec.gp.database;

public class DatabaseEnumeration {

	private double[][] trainingElements;
	private double[][] testElements;
	private boolean eof;
	private int index = -1;
	private int trainingSize;
	private int testSize;
	private boolean isInTraining = true;
	private boolean hasTestElements = false;

	public DatabaseEnumeration(final double[][] trainingElements, final int trainingSize) {

		this.trainingElements = trainingElements;
		this.trainingSize = trainingSize;

		hasTestElements = false;
	}

	public DatabaseEnumeration(final double[][] trainingElements, final double[][] testElements,
			final int trainingSize, final int testSize) {

		this.trainingElements = trainingElements;
		this.testElements = testElements;
		this.trainingSize = trainingSize;
		this.testSize = testSize;

		hasTestElements = true;
	}

	public void nextElement() {

		index++;
		if (!hasTestElements) {
			if (index >= trainingSize) {
				eof = true;
				// Past the end the cursor stays on the last row, so a read after eof still uses
				// valid indices.
				index = trainingSize - 1;
			}
		} else {
			if (index >= trainingSize + testSize) {
				eof = true;
				index = trainingSize + testSize - 1;
			} else {
				// Rows from trainingSize on belong to the test arrays, and getVariables then
				// shifts the index back by trainingSize.
				if (index >= trainingSize) {
					isInTraining = false;
				}

			}
		}

	}

	public boolean hasMoreElements() {

		return !eof;

	}

	public double[] getVariables(final int lag) {
		double[][] baseElements = null;
		double[] variables = null;
		int i = 0;
		int j = 0;
		try {
			if (!isInTraining) {
				i = index - trainingSize;
				baseElements = testElements;
			} else {
				baseElements = trainingElements;
				i = index;
			}
			variables = new double[baseElements.length];

			if (lag == 0) {
				for (j = 0; j < baseElements.length; j++) {
					variables[j] = baseElements[j][i];
				}
				return variables;
			} else {
				// In the test phase, a lagged row before test row 0 is a training row: with
				// trainingSize 10, index 11 and lag 3, i is 1 and the read lands on training row
				// 8, which is 11 minus 3.
				if (i >= lag) {
					for (j = 0; j < baseElements.length; j++) {
						variables[j] = baseElements[j][i - lag];
					}
					return variables;
				} else {
					// lagged position lies before the start: take it from the end of the training set
					for (j = 0; j < baseElements.length; j++) {
						variables[j] = trainingElements[j][trainingSize + i - lag];
					}
					return variables;
				}
			}
		} catch (NullPointerException e) {
			// On failure it prints the cursor state and returns whatever was filled, which can be
			// null or partly set.
			System.out.println("ERRO: trainingSize:" + trainingSize + " index:" + i + " eof:" + eof);
			e.printStackTrace(System.out);
			return variables;
		} catch (Exception e) {
			System.out.println("ERRO: trainingSize:" + trainingSize + " index:" + i + " eof:" + eof);
			e.printStackTrace(System.out);
			System.out.println("primeira dimensão:" + baseElements.length);
			System.out.println("segunda dimensão:" + baseElements[0].length);
			return variables;
		}
	}
}
