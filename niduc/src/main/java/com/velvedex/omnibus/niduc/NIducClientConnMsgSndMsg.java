/*
 * Text message from the server, printed by the default client handler.
 */
package com.velvedex.omnibus.niduc;

public class NIducClientConnMsgSndMsg extends NIducClientConnMsg
{
	/** Message string. */
	private String msg;

	/**
	 * Text stays null until setMsgString is called.
	 */
	public NIducClientConnMsgSndMsg()
	{
		super(NIducClientConnMsg.NDE_IDUC_CLIENT_MSG_TYPE_SNDMSG);
	}

	public NIducClientConnMsgSndMsg(String msg)
	{
		super(NIducClientConnMsg.NDE_IDUC_CLIENT_MSG_TYPE_SNDMSG);
		this.msg = msg;
	}

	public String getMsgString()
	{
		return msg;
	}

	public void setMsgString(String msg)
	{
		this.msg = msg;
	}
}
