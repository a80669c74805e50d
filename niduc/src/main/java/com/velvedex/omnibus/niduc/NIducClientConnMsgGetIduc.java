/*
 * Message naming the tables whose IDUC data should be fetched. The default client handler prints
 * the list.
 */
package com.velvedex.omnibus.niduc;

import java.util.Vector;

public class NIducClientConnMsgGetIduc extends NIducClientConnMsg
{
	/** List of table names. */
	private Vector<String> tbl_list;

	/**
	 * Starts with an empty list so addTableName can append.
	 */
	public NIducClientConnMsgGetIduc()
	{
		super(NIducClientConnMsg.NDE_IDUC_CLIENT_MSG_TYPE_GETIDUC);
		tbl_list = new Vector<String>();
	}

	/**
	 * Keeps the caller's Vector, so addTableName appends to that same object.
	 */
	public NIducClientConnMsgGetIduc(Vector<String> tbl_list)
	{
		super(NIducClientConnMsg.NDE_IDUC_CLIENT_MSG_TYPE_GETIDUC);
		this.tbl_list = tbl_list;
	}

	public Vector<String> getTableList()
	{
		return tbl_list;
	}

	public void addTableName(String tbl_name)
	{
		tbl_list.addElement(tbl_name);
	}
}
