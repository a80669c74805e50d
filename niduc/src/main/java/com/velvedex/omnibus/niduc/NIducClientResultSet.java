package com.velvedex.omnibus.niduc;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.h2.tools.SimpleResultSet;

/**
 * An in-memory copy of one result table, so that several result tables can be
 * pulled over one connection and held at once.
 */

public class NIducClientResultSet extends SimpleResultSet
{
	/** Display sizes of the source table's columns. */
	private int[] col_display_sizes;

	public NIducClientResultSet(ResultSet result_set) throws SQLException
	{
		ResultSetMetaData result_meta = result_set.getMetaData();
		int col_num = result_meta.getColumnCount();

		/* Copy the column definitions. */
		col_display_sizes = new int[col_num];
		for (int idx = 1; idx <= col_num; idx++)
		{
			addColumn(result_meta.getColumnName(idx), result_meta.getColumnType(idx),
					  result_meta.getPrecision(idx), result_meta.getScale(idx));
			// Display sizes are kept in a separate array because addColumn records only name,
			// type, precision and scale.
			col_display_sizes[idx - 1] = result_meta.getColumnDisplaySize(idx);
		}

		/* Copy the rows and release the source table. */
		while (result_set.next())
		{
			Object[] row = new Object[col_num];
			for (int idx = 1; idx <= col_num; idx++)
				row[idx - 1] = result_set.getObject(idx);
			addRow(row);
		}
		// The source is closed only after every row is copied. If a read throws, it is left open.
		result_set.close();
	}

	/**
	 * column is 1-based as in JDBC. 0, or anything past the column count, throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public int getColumnDisplaySize(int column)
	{
		return col_display_sizes[column - 1];
	}
}
