package com.velvedex.omnibus.niduc;

import java.util.Vector;

/**
 * Public interface to handle an iduc object containing the table iduc information.
 */

public class NIducClientIducSet {
	/**
	 * Class data.
	 */

	Vector<NIducClientIducSetTbl>  iduc_tbls;

	/** Constructor. */

	public NIducClientIducSet(
	) {
		iduc_tbls      = new Vector<NIducClientIducSetTbl>();
	}

	/**
	 * Accessor/Modifier Functions
	 */

	public NIducClientIducSetTbl getIducTable(int index) {
		// Valid indexes are 0 to getIducTableNumber() - 1; others throw
		// ArrayIndexOutOfBoundsException.
		return iduc_tbls.get(index);
	}

	public boolean addIducTable(NIducClientIducSetTbl iduc_table) {
		// Always returns true; nulls and duplicates are appended in order.
		return iduc_tbls.add(iduc_table);
	}

	public int getIducTableNumber() {
		return iduc_tbls.size();
	}
}
