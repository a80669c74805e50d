/*
 * Holds one change row's server name, server serial and key column values, filled once from the
 * current row of a JDBC ResultSet by defineItemColumnValues and then read back through getters.
 * Key values are read as plain objects, starting at a given 1-based column number.
 */
package com.velvedex.omnibus.niduc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Public interface to handle an iduc object containing the table item iduc information.
 */

public class NIducClientIducSetItem {
	/**
	 * Class data.
	 */

	private Vector<Object>  keycol_vals;
	private String           srv_name;
	private int				srv_serial;

	/** Constructor. */

	public NIducClientIducSetItem(
	) {
		// An empty vector marks the item as not yet defined, so defineItemColumnValues refuses a
		// second call once any value is stored.
		keycol_vals = new Vector<Object>();
		srv_name     = null;
		srv_serial = 0;
	}

	/**
	 * defineItemColumnValues
	 */

	public void defineItemColumnValues(
		String    srv_name,
		int       srv_serial,
		ResultSet table_item,
		int       key_col_num,
		final int key_col_idx
	) throws NIducException
	{
		//
		// define key column values
		//
		if (!keycol_vals.isEmpty())
			throw new NIducException("IDUCvX: Iduc item value already defined.");
		try {
			// With key_col_idx 4 and key_col_num 2, columns 4 and 5 are read in that order, so
			// vector index 0 holds column 4's value.
			int col_idx = key_col_idx;
			for (int idx=0; idx < key_col_num; idx++) {
				keycol_vals.add(table_item.getObject(col_idx));
				col_idx++;
			}
		} catch (SQLException exc) {
			throw new NIducException("IDUCvX: Failed to extract iduc item key column values. [" + exc.getMessage() + "]");
		}

		//
		// store defining values
		//
		this.srv_name   = srv_name;
		this.srv_serial = srv_serial;
	}

	/**
	 * Accessor/Modifier Functions
	 */

	public String getServerName() {
		return srv_name;
	}

	public int getServerSerial() {
		return srv_serial;
	}

	public Vector<Object> getKeyColVals() {
		return keycol_vals;
	}
}
