/*
 * Message for one table update, carrying the table name, key value pairs, summary list, action
 * type and channel name. The default client handler prints the table, keys and action type.
 * Constructors fill fields in growing detail, and setters let a caller build the message one field
 * at a time.
 */
package com.velvedex.omnibus.niduc;

import java.util.Vector;

public class NIducClientConnMsgEvtFT extends NIducClientConnMsg
{
	/** Channel name that has received the event. */
	private String channel_name = null;

	/** The event action type. */
	private int action_type = NIducClientConnV2.NDE_IDUC_ACTION_TYPE_INSERT;

	/** Table name for which an update was received. */
	private String tbl_name = null;

	/** The list of key value/pairs, one for each key field in the updated table. */
	private Vector keyval_list = null;

	/** The summary information list. */
	private Vector summary_list;

	/**
	 * Every field is null except the action type, which keeps the insert code until a setter
	 * changes it.
	 */
	public NIducClientConnMsgEvtFT()
	{
		super(NIducClientConnMsg.NDE_IDUC_CLIENT_MSG_TYPE_EVTFT);
	}

	/**
	 * Action type stays at the insert code and channel name stays null.
	 */
	public NIducClientConnMsgEvtFT(String tbl_name, Vector keyval_list, Vector summary_list)
	{
        super(NIducClientConnMsg.NDE_IDUC_CLIENT_MSG_TYPE_EVTFT);

		this.tbl_name = tbl_name;
		this.keyval_list = keyval_list;
		this.summary_list = summary_list;
	}

	/**
	 * Channel name stays null.
	 */
	public NIducClientConnMsgEvtFT(int action_type, String tbl_name, Vector keyval_list, Vector summary_list)
	{
        super(NIducClientConnMsg.NDE_IDUC_CLIENT_MSG_TYPE_EVTFT);

		this.action_type = action_type;
		this.tbl_name = tbl_name;
		this.keyval_list = keyval_list;
		this.summary_list = summary_list;
	}

	public NIducClientConnMsgEvtFT(String channel_name,
										  int action_type, String tbl_name, Vector keyval_list, Vector summary_list)
	{
        super(NIducClientConnMsg.NDE_IDUC_CLIENT_MSG_TYPE_EVTFT);

		this.channel_name = channel_name;
		this.action_type = action_type;
		this.tbl_name = tbl_name;
		this.keyval_list = keyval_list;
		this.summary_list = summary_list;
	}

	public String getChannelName()
	{
		return channel_name;
	}

	public int getActionType()
	{
		return action_type;
	}

	public String getTableName()
	{
		return tbl_name;
	}

	/**
	 * Returns the stored Vector itself, so a caller's changes show in this message.
	 */
	public Vector getKeyvalList()
	{
		return keyval_list;
	}

	public Vector getSummaryList()
	{
		return summary_list;
	}

	public void setChannelName(String channel_name)
	{
		this.channel_name = channel_name;
	}

	public void setActionType(int action_type)
	{
		this.action_type = action_type;
	}

	public void setTableName(String tbl_name)
	{
		this.tbl_name = tbl_name;
	}

	/**
	 * Stores the caller's Vector without copying it.
	 */
	public void setKeyvalList(Vector keyval_list)
	{
		this.keyval_list = keyval_list;
	}

	public void setSummaryList(Vector summary_list)
	{
		this.summary_list = summary_list;
	}
}
