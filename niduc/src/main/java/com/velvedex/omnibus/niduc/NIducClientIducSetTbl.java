/*
 * Collects change data for one table: its key column descriptions, taken once from result set
 * metadata, and three item lists that keep inserted, updated and deleted rows apart. Callers add
 * each item to the list matching its action, then read key column name, type and size by
 * zero-based position, which follows the order the columns were defined in.
 */
package com.velvedex.omnibus.niduc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Public interface to handle an iduc object containing the full table iduc data.
 */

public class NIducClientIducSetTbl {
	/**
	 * Class data.
	 */

	private String                          tbl_name;
	private Vector<NIducClientIducKeyCol>   keycol_data;
	private NIducClientIducSetItemList      ins_iduc;
	private NIducClientIducSetItemList      upd_iduc;
	private NIducClientIducSetItemList      del_iduc;

	/** Constructor. */

	public NIducClientIducSetTbl(
		String  tbl_name
	) {
		this.tbl_name   = tbl_name;
		this.keycol_data = new Vector<NIducClientIducKeyCol>();
		//
		// create object lists
		//
		ins_iduc = new NIducClientIducSetItemList();
		upd_iduc = new NIducClientIducSetItemList();
		del_iduc = new NIducClientIducSetItemList();
	}

	/**
	 * defineKeyColumns
	 */

	public void defineKeyColumns(
		ResultSetMetaData column_metadata,
		int      		 key_col_num,
		final int        keycol_idx		// NOT ZERO BASED
	) throws NIducException
	{
		// An empty key list means the columns are not yet defined; a second call throws rather
		// than appending the descriptions twice.
		if (!keycol_data.isEmpty())
			throw new NIducException("IDUCvX: Iduc table key columns already defined.");
		try {
			// keycol_idx is a 1-based JDBC column number; with keycol_idx 4 and key_col_num 3,
			// metadata columns 4, 5 and 6 fill vector positions 0, 1 and 2.
			int col_idx = keycol_idx;
			for (int idx=0; idx < key_col_num; idx++) {
				final NIducClientIducKeyCol tmp_obj = new NIducClientIducKeyCol
					(  column_metadata.getColumnName(col_idx),
					   column_metadata.getColumnType(col_idx),
					   column_metadata.getColumnDisplaySize(col_idx)
					);
					keycol_data.add(tmp_obj);
					col_idx++;
			}
		} catch (SQLException exc) {
			throw new NIducException("IDUCvX: Failed to define iduc data key columns. ["+exc.getMessage()+"]");
		}
	}

	/**
	 * public member functions
	 */

	public void addIducItemToInsert(NIducClientIducSetItem iduc_item) {
		ins_iduc.addIducTableItem(iduc_item);
	}

	public void addIducItemToUpdate(NIducClientIducSetItem iduc_item) {
		upd_iduc.addIducTableItem(iduc_item);
	}

	public void addIducItemToDelete(NIducClientIducSetItem iduc_item) {
		del_iduc.addIducTableItem(iduc_item);
	}

	public NIducClientIducSetItemList getInsertList() {
		return ins_iduc;
	}

	public NIducClientIducSetItemList getUpdateList() {
		return upd_iduc;
	}

	public NIducClientIducSetItemList getDeleteList() {
		return del_iduc;
	}

	/**
	 * Accessor/Modifier Functions
	 */

	public String getTableName() {
		return tbl_name;
	}

	/**
	 * index is zero-based into the defined key columns, so index 0 describes the column at
	 * keycol_idx; an out-of-range index throws from Vector.elementAt.
	 */
	public int getKeyColumnType(int index) {
		return keycol_data.elementAt(index).getType();
	}

	public String getKeyColumnName(int index) {
		return keycol_data.elementAt(index).getName();
	}

	public int getKeyColumnSize(int index) {
		return keycol_data.elementAt(index).getSize();
	}
}
