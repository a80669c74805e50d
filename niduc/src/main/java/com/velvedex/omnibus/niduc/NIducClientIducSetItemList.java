package com.velvedex.omnibus.niduc;

import java.util.Vector;

/**
 * Public interface to handle an iduc object containing the iduc table item list for a full table.
 */

public class NIducClientIducSetItemList {
	/**
	 * Class data.
	 */

	Vector<NIducClientIducSetItem>  iduc_items;

	/** Constructor. */

	public NIducClientIducSetItemList(
	) {
		iduc_items = new Vector<NIducClientIducSetItem>();
	}

	/**
	 * Accessor/Modifier Functions
	 */

	public NIducClientIducSetItem getIducTableItem(int index) {
		// Valid indexes are 0 to getIducTableItemNumber() - 1; others throw
		// ArrayIndexOutOfBoundsException.
		return iduc_items.get(index);
	}

	public boolean addIducTableItem(NIducClientIducSetItem iduc_item) {
		// Always returns true; each item's index is its insertion position, and nulls and
		// duplicates are accepted.
		return iduc_items.add(iduc_item);
	}

	public int getIducTableItemNumber() {
		return iduc_items.size();
	}
}
