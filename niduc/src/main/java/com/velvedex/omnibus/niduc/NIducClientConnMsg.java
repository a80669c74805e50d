/*
 * Base message that a connection passes to NIducClient.iducConnMsgProcess, which dispatches on the
 * type code to a subclass handler and rejects NONE or unknown codes.
 */
package com.velvedex.omnibus.niduc;

import java.io.Serializable;

public class NIducClientConnMsg implements Serializable
{
	public static final int NDE_IDUC_CLIENT_MSG_TYPE_NONE = 0;
	public static final int NDE_IDUC_CLIENT_MSG_TYPE_GETIDUC = 1;
	public static final int NDE_IDUC_CLIENT_MSG_TYPE_EVTFT = 2;
	public static final int NDE_IDUC_CLIENT_MSG_TYPE_ACTCMD = 3;
	public static final int NDE_IDUC_CLIENT_MSG_TYPE_SNDMSG  = 4;

	/** Message type. */
	private int msg_type;

	/**
	 * Subclasses pass their own fixed type code here.
	 */
	public NIducClientConnMsg(int type)
	{
		msg_type = type;
	}

	public int getMsgType()
	{
		return msg_type;
	}
}
