/*
 * Action command message carrying raw bytes, which the default client handler prints together with
 * their length.
 */
package com.velvedex.omnibus.niduc;

public class NIducClientConnMsgActCmd extends NIducClientConnMsg
{
	/** Action command data. */
	private byte[] cmd_data;

	/**
	 * Starts with an empty array, not null, so reading the length in the default handler works.
	 */
	public NIducClientConnMsgActCmd()
	{
		super(NIducClientConnMsg.NDE_IDUC_CLIENT_MSG_TYPE_ACTCMD);
		cmd_data = new byte[0];
	}

	public NIducClientConnMsgActCmd(byte[] cmd_data)
	{
		super(NIducClientConnMsg.NDE_IDUC_CLIENT_MSG_TYPE_ACTCMD);
		this.cmd_data = cmd_data;
	}

	public byte[] getCmdData()
	{
		return cmd_data;
	}

	public void setCmdData(byte[] cmd_data)
	{
		this.cmd_data = cmd_data;
	}
}
