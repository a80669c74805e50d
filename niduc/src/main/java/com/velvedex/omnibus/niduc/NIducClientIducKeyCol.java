package com.velvedex.omnibus.niduc;

/**
 * Public interface to handle the definition of an iduc table key column.
 */

public class NIducClientIducKeyCol {
	/**
	 * Class data.
	 */

	private String  name;
	/**
	 * Type holds a java.sql.Types code and size holds the column display size, as defineKeyColumns
	 * fills them in.
	 */
	private int     type;
	private int     size;

	/** Constructor. */

	public NIducClientIducKeyCol(
		String  name,
		int     type,
		int     size
	) {
		this.name = name;
		this.type = type;
		this.size = size;
	}

	/**
	 * Accessor/Modifier Functions
	 */

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public int getSize() {
		return size;
	}
}
