/*
 * Carries the single double x that tree evaluation writes; copyTo copies only x.
 */
package ec.gp.database;

import ec.gp.GPData;

public class DatabaseProblemData extends GPData {
	private static final long serialVersionUID = -2008138059786102217L;
	public double x;

	public void copyTo(final GPData gpd) {
		((DatabaseProblemData) gpd).x = x;
	}

}
