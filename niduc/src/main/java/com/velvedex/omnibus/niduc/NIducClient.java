package com.velvedex.omnibus.niduc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Client for IDUC: wraps one connection object, V1 for level 1 and V2 for levels 2 and 21, and
 * checks connection state before delegating to it.
 */
public class NIducClient
{
	/** Different IDUC levels that can be used with the IDUC interface. */
	public static final int NDE_IDUC_LEVEL_VERSION_1 = 1;
	public static final int NDE_IDUC_LEVEL_VERSION_2 = 2;
	public static final int NDE_IDUC_LEVEL_VERSION_21 = 21;

	/** IDUC level major versions for use with result set processing. */
	public static final int NDE_IDUC_LEVEL_MAJOR_VERSION_1 = 1;
	public static final int NDE_IDUC_LEVEL_MAJOR_VERSION_2 = 2;

	/** IDUC command strings. */
	public static final String NDE_IDUC_CLIENT_GET_IDUCV1_CMD = "get iduc;";
	public static final String NDE_IDUC_CLIENT_GET_IDUCV2_CMD = "get iduc on ";
	public static final String NDE_IDUC_CLIENT_REGIDUCV2_CMD = "register iduc on ";
	public static final String NDE_IDUC_CLIENT_UNREGIDUCV2_CMD = "unregister iduc on ";
	public static final String NDE_IDUC_CLIENT_FLUSH_IDUC_CMD = "flush iduc;";
	public static final String NDE_IDUC_CLIENT_FLUSH_CLIENT_CMD = "flush iduc ";
	public static final String NDE_IDUC_CLIENT_CMD_TERM = ";";

	/** IDUC client constants. */
	public static final int NDE_IDUC_CLIENT_NOWAIT = -1;
	public static final int NDE_IDUC_CLIENT_BLOCK = 0;
	public static final int NDE_IDUC_CLIENT_MSECINSEC = 1000;
	public static final int NDE_IDUC_CLIENT_MSEC_WAIT = 50;
	public static final int NDE_IDUC_CLIENT_SEC_TIMEOUT = 1;

	/** Logging subsystem name. */
	public static final String NDE_IDUC_CLIENT_LOGSUBSYS_NAME = "com.velvedex.omnibus.niduc";

	/** IDUC connection object. */
	private NIducClientConn iduc_conn;

	/** Current IDUC level. */
	private int iduc_level;

	/** Running flag. */
	private volatile boolean stop_run = false;

	/** IDUC Message logger. */
	private Logger msg_logger;

	/** Default constructor. */
	public NIducClient()
	{
		// Without a level argument the client uses level 21 and always a V2 connection.
		iduc_level = NDE_IDUC_LEVEL_VERSION_21;
		stop_run = false;

		/*
		 * Creates a log for logging messages from this particular
		 * package and/or class
		 */
		msg_logger = Logger.getLogger(NDE_IDUC_CLIENT_LOGSUBSYS_NAME);
		initialiseMsgLogger();

		iduc_conn = new NIducClientConnV2(this);
	}

	/**
	 * A caller-supplied logger is used as given; no FileHandler is added to it, unlike the
	 * constructors that use the package logger.
	 */
	public NIducClient(Logger logger)
	{
		iduc_level = NDE_IDUC_LEVEL_VERSION_21;

		stop_run = false;
		msg_logger = logger;

		iduc_conn = new NIducClientConnV2(this);
	}

	/**
	 * Constructor using specific IDUC level version.
	 *
	 * @param  iduc_level  Specifies the IDUC level to be used with the IDUC
	 *						interface.  Valid parameters are NDE_IDUC_LEVEL_VERSION_1,
	 *						NDE_IDUC_LEVEL_VERSION_2 and NDE_IDUC_LEVEL_VERSION_21.
	 *
	 * @see  #NDE_IDUC_LEVEL_VERSION_1
	 * @see  #NDE_IDUC_LEVEL_VERSION_2
	 * @see  #NDE_IDUC_LEVEL_VERSION_21
	 */
	public NIducClient(int iduc_level)
	{
		this.iduc_level = iduc_level;
		stop_run = false;

		/*
		 * Creates a log for logging messages from this particular
		 * package and/or class
		 */
		msg_logger = Logger.getLogger(NDE_IDUC_CLIENT_LOGSUBSYS_NAME);
		initialiseMsgLogger();

		// Any level other than 1, 2 or 21 leaves iduc_conn null, so connection calls need one of
		// those three levels.
		switch (iduc_level)
		{
			case NDE_IDUC_LEVEL_VERSION_1:
				iduc_conn = new NIducClientConnV1(this);
				break;

			case NDE_IDUC_LEVEL_VERSION_2:
			case NDE_IDUC_LEVEL_VERSION_21:
				iduc_conn = new NIducClientConnV2(this);
				break;

			default:
				break;
		}
	}

	/**
	 * Constructor using specific IDUC level version and message logger.
	 *
	 * @param  iduc_level  Specifies the IDUC level to be used with the IDUC
	 *						interface.  Valid parameters are NDE_IDUC_LEVEL_VERSION_1,
	 *						NDE_IDUC_LEVEL_VERSION_2 and NDE_IDUC_LEVEL_VERSION_21.
	 *
	 * @param  logger  The logger to send any produced IDUC log messages to.
	 *
	 * @see  #NDE_IDUC_LEVEL_VERSION_1
	 * @see  #NDE_IDUC_LEVEL_VERSION_2
	 * @see  #NDE_IDUC_LEVEL_VERSION_21
	 */
	public NIducClient(int iduc_level, Logger logger)
	{
		this.iduc_level = iduc_level;
		stop_run = false;

		msg_logger = logger;

		switch (iduc_level)
		{
			case NDE_IDUC_LEVEL_VERSION_1:
				iduc_conn = new NIducClientConnV1(this);
				break;

			case NDE_IDUC_LEVEL_VERSION_2:
			case NDE_IDUC_LEVEL_VERSION_21:
				iduc_conn = new NIducClientConnV2(this);
				break;

			default:
				break;
		}
	}

	/**
	 * Shuts the connection down only if still connected; a failed shutdown is ignored because
	 * nothing can report it at this point.
	 */
	protected void finalize()
	{
		if (isConnected())
		{
			/*
			 * Disconnects the Client which will
			 * unregister any pending table updates and
			 * invalidates/destroys the connection
			 */
			try
			{
				connShutdown();
			}
			catch (NIducException e)
			{
				// Eat
			}
		}

		iduc_conn = null;
	}

	public void connEstablish(Connection conn) throws NIducException
	{
		// A client holds one connection; it must be shut down before it can connect again.
		if (isConnected())
			throw new NIducException
				("IDUCvX: Already connected");

		iduc_conn.connEstablish(conn);
	}

	public void connShutdown() throws NIducException
	{
		if (!isConnected())
			throw new NIducException
				("IDUCvX: Not connected");

		iduc_conn.connShutdown();
	}

	public NIducClientConnMsg pendingDataRead() throws NIducException
	{
		if (!isConnected())
			throw new NIducException
				("IDUCvX: Not connected");

		return iduc_conn.pendingDataRead();
	}

	public boolean pendingDataWait(int timeout) throws NIducException
	{
		// Unlike pendingDataRead, this returns false instead of throwing when not connected.
		if (!isConnected())
			return false;

		return iduc_conn.pendingDataWait(timeout);
	}

	/**
	 * Processes an IDUC connection message sent from the client connection.
	 *
	 * @param  conn_msg  The message to be processed.
	 *
	 * @throws  NIducException  The exception thrown upon the failure to process the message.
	 *
	 */
	public void iducConnMsgProcess(NIducClientConnMsg conn_msg) throws NIducException
	{
		/* For overriding purposes. */
		switch (conn_msg.getMsgType())
		{
			case NIducClientConnMsg.NDE_IDUC_CLIENT_MSG_TYPE_GETIDUC:
				processIducConnMsgGetIduc(conn_msg);
				break;

			case NIducClientConnMsg.NDE_IDUC_CLIENT_MSG_TYPE_EVTFT:
				processIducConnMsgEvtFT(conn_msg);
				break;

			case NIducClientConnMsg.NDE_IDUC_CLIENT_MSG_TYPE_ACTCMD:
				processIducConnMsgActCmd(conn_msg);
				break;

			case NIducClientConnMsg.NDE_IDUC_CLIENT_MSG_TYPE_SNDMSG:
				processIducConnMsgSndMsg(conn_msg);
				break;

			// A message of type NONE is rejected the same way as an unknown type.
			case NIducClientConnMsg.NDE_IDUC_CLIENT_MSG_TYPE_NONE:
			default:
				throw new NIducException
					("IDUCvX: Unknown IDUC connection server message.");
		}
	}

	/**
	 * Processes the IDUC client.
	 *
	 * @return  True upon successfully processing the client or false otherwise.
	 *
	 * @throws  NIducException  The exception thrown upon the failure to process the client.
	 *
	 */
	public boolean clientRun() throws NIducException
	{
		// Returns false without looping when not connected; true means the loop ended through
		// clientStop.
		if (!isConnected())
			return false;

		// Resets the flag, so a clientStop made before this call is discarded.
		stop_run = false;

		while (!stop_run)
		{
			// A one-second wait bounds how long the loop takes to notice clientStop. The helper
			// turns 1 into 1000 ms in 50 ms polls, about 20 checks. Exceptions from processing end
			// the loop and propagate.
			if (iduc_conn.pendingDataWait(NDE_IDUC_CLIENT_SEC_TIMEOUT))
			{
				iducConnMsgProcess(iduc_conn.pendingDataRead());
			}
		}

		return true;
	}

	public void clientStop()
	{
		// The volatile flag lets another thread stop clientRun; it takes effect at the next loop
		// check, at most about one second later plus processing time.
		stop_run = true;
	}

	public boolean isConnected()
	{
		return iduc_conn.isConnected();
	}

	public String getIducHostname()
	{
		return iduc_conn.getIducHostname();
	}

	public int getIducSPID()
	{
		return iduc_conn.getIducSPID();
	}

	public int getIducPort()
	{
		return iduc_conn.getIducPort();
	}

	public int getIducLevel()
	{
		return iduc_level;
	}

	public int getIducLevelMajorVersion()
	{
		int major_version;

		switch (iduc_level)
		{
			case NDE_IDUC_LEVEL_VERSION_1:
				major_version = NDE_IDUC_LEVEL_MAJOR_VERSION_1;
				break;

			case NDE_IDUC_LEVEL_VERSION_2:
			case NDE_IDUC_LEVEL_VERSION_21:
				major_version = NDE_IDUC_LEVEL_MAJOR_VERSION_2;
				break;

			// Unrecognised levels are treated as major version 2.
			default:
				major_version = NDE_IDUC_LEVEL_MAJOR_VERSION_2;
		}

		return major_version;
	}

	public void osTableUpdatesRegister(Connection conn, String tbl_name) throws NIducException
	{
		// Only levels 2 and 21 support per-table interest. The table name is inserted verbatim,
		// e.g. "mytable" gives "register iduc on mytable;".
		if (iduc_level != NDE_IDUC_LEVEL_VERSION_2 &&
			iduc_level != NDE_IDUC_LEVEL_VERSION_21)
			throw new NIducException("IDUCvX: Registion of table interest not supported.");

		/* Construct register interest command string. */
        String cmd_str = NDE_IDUC_CLIENT_REGIDUCV2_CMD + tbl_name + NDE_IDUC_CLIENT_CMD_TERM;

		try (Statement stmt = conn.createStatement())
		{
			stmt.executeUpdate(cmd_str);
		}
		catch (SQLException e)
		{
			throw new NIducException
				("IDUCvX: Failed to register for interest on table '" +
				 tbl_name + "'. [" + e.getMessage() + "]");
		}
	}

	public void osTableUpdatesUnregister(Connection conn, String tbl_name) throws NIducException
	{
		// Same level rule and verbatim table name as registration, e.g. "unregister iduc on
		// mytable;".
		if (iduc_level != NDE_IDUC_LEVEL_VERSION_2 &&
			iduc_level != NDE_IDUC_LEVEL_VERSION_21)
			throw new NIducException("IDUCvX: Unregistion of table interest not supported.");

		/* Construct unregister interest command string. */
        String cmd_str = NDE_IDUC_CLIENT_UNREGIDUCV2_CMD + tbl_name + NDE_IDUC_CLIENT_CMD_TERM;

		try (Statement stmt = conn.createStatement())
		{
			stmt.executeUpdate(cmd_str);
		}
		catch (SQLException e)
		{
			throw new NIducException
				("IDUCvX: Failed to unregister for interest on table '" +
				 tbl_name + "'. [" + e.getMessage() + "]");
		}
	}

	public ResultSet[] osTableGetRawIduc(Connection conn, Vector<String> tbl_list) throws NIducException
	{
		ResultSet[] result_set;

		switch (iduc_level)
		{
			// Level 1 ignores tbl_list and returns a single result set for all changes.
			case NDE_IDUC_LEVEL_VERSION_1:
			{
				result_set = new ResultSet[1];
				result_set[0] = osTableGetRawIducSingle(conn, null);
				break;
			}

			case NDE_IDUC_LEVEL_VERSION_2:
			case NDE_IDUC_LEVEL_VERSION_21:
			{
				// One slot per listed table, in list order, so result_set[i] belongs to
				// tbl_list.elementAt(i).
				result_set = new ResultSet[tbl_list.size()];

				for (int i = 0; i < tbl_list.size(); i++)
				{
					String tbl_name = tbl_list.elementAt(i);

					try
					{
						result_set[i] = osTableGetRawIducSingle(conn, tbl_name);
					}
					catch (NIducException e)
					{
						msg_logger.log(Level.WARNING,
									   "[IDUCvX]: Warning: Failed to get change data for table '" +
									   tbl_name + "'. [" + e.getReason() + "]");

						// A failing table leaves a null slot and a warning instead of aborting the
						// remaining tables.
						result_set[i] = null;
					}
				}

				break;
			}

			default:
				throw new NIducException("IDUCvX: Unknown IDUC level.");
		}

		return result_set;
	}

	public ResultSet osTableGetRawIducSingle(Connection conn, String tbl_name) throws NIducException
	{
		String cmd_str;

		switch (iduc_level)
		{
			// Level 1 ignores tbl_name; it appears only in the error message.
			case NDE_IDUC_LEVEL_VERSION_1:
			{
				/* Construct get iduc command string. */
                cmd_str = NDE_IDUC_CLIENT_GET_IDUCV1_CMD;
				break;
			}

			case NDE_IDUC_LEVEL_VERSION_2:
			case NDE_IDUC_LEVEL_VERSION_21:
			{
				/* Construct get iduc command string. */
                cmd_str = NDE_IDUC_CLIENT_GET_IDUCV2_CMD + tbl_name + NDE_IDUC_CLIENT_CMD_TERM;
				break;
			}

			default:
				throw new NIducException("IDUCvX: Unknown IDUC level.");
		}

		try (Statement stmt = conn.createStatement())
		{
			/*
			 * Executes the SQL query and returns the result set object
			 * wrapped for use in pulling multiple result tables.
			 */
			ResultSet result_set = stmt.executeQuery(cmd_str);
			return new NIducClientResultSet(result_set);
		}
		catch (SQLException e)
		{
			throw new NIducException
				("IDUCvX: Failed to get iduc data for table '" +
				 tbl_name + "'. [" + e.getMessage() + "]");
		}
	}

	public NIducClientIducSet osTableGetIduc(Connection conn, Vector<String> tbl_list) throws NIducException
	{
		/*
		 * Retrieve iduc records from the Omnibus ObjectServer and
		 * return an array of result sets, one for each table.
		 */
		ResultSet[] result_set = osTableGetRawIduc(conn, tbl_list);

		/* Process the iduc records into easily accessible objects. */
		return iduc_conn.osTableProcessIducData(result_set, tbl_list);
	}

	public NIducClientIducSet osTableGetIducSingle(Connection conn, Vector<String> tbl_list) throws NIducException
	{
		/* Retrieve the iduc records of the list's single table with one query. */
		ResultSet[] result_set = { osTableGetRawIducSingle(conn, tbl_list.elementAt(0)) };

		/* Process the iduc records into easily accessible objects. */
		return iduc_conn.osTableProcessIducData(result_set, tbl_list);
	}

	public void osFlushData(Connection conn) throws NIducException
	{
		/* Construct the flush iduc command string. */
        String cmd_str = NDE_IDUC_CLIENT_FLUSH_IDUC_CMD;

		try (Statement stmt = conn.createStatement())
		{
			stmt.executeUpdate(cmd_str);
		}
		catch (SQLException e)
		{
			throw new NIducException
				("IDUCvX: Failed to flush iduc data. [" + e.getMessage() + "]");
		}
	}

	/**
	 * For client_id 7 the command is "flush iduc 7;".
	 */
	public void osFlushClientData(Connection conn, int client_id) throws NIducException
	{
		/* Construct the flush iduc client command string. */
        String cmd_str = NDE_IDUC_CLIENT_FLUSH_CLIENT_CMD + client_id + NDE_IDUC_CLIENT_CMD_TERM;

		try (Statement stmt = conn.createStatement())
		{
			stmt.executeUpdate(cmd_str);
		}
		catch (SQLException e)
		{
			throw new NIducException
				("IDUCvX: Failed to flush iduc data for client '" + client_id +
				 "'. [" + e.getMessage() + "]");
		}
	}

	/**
	 * Default handlers print to standard output. Each cast expects the subtype matching the type
	 * switched on in iducConnMsgProcess; any other message throws ClassCastException.
	 */
	public void processIducConnMsgGetIduc(NIducClientConnMsg conn_msg) throws NIducException
	{
		/* For overriding purposes. */
		NIducClientConnMsgGetIduc msg_getiduc = (NIducClientConnMsgGetIduc)conn_msg;

		Vector tbl_list = msg_getiduc.getTableList();
		System.out.println("GETIDUC: [" + tbl_list.toString() + "]");
	}

	public void processIducConnMsgEvtFT(NIducClientConnMsg conn_msg) throws NIducException
	{
		/* For overriding purposes. */
		NIducClientConnMsgEvtFT msg_evtft = (NIducClientConnMsgEvtFT)conn_msg;

		System.out.println("EVTFT: [" + msg_evtft.getTableName() + "][" +
						   msg_evtft.getKeyvalList() + "][" + msg_evtft.getActionType() + "]");
	}

	public void processIducConnMsgActCmd(NIducClientConnMsg conn_msg) throws NIducException
	{
		/* For overriding purposes. */
		NIducClientConnMsgActCmd msg_actcmd = (NIducClientConnMsgActCmd)conn_msg;

		// The command bytes are decoded with the platform default charset.
		System.out.println("ACTCMD: [" + msg_actcmd.getCmdData().length +
						   "][" + new String(msg_actcmd.getCmdData()) + "]");
	}

	public void processIducConnMsgSndMsg(NIducClientConnMsg conn_msg) throws NIducException
	{
		/* For overriding purposes. */
		NIducClientConnMsgSndMsg msg_sndmsg = (NIducClientConnMsgSndMsg)conn_msg;

		System.out.println("SNDMSG: [" + msg_sndmsg.getMsgString() + "]");
	}

	public Logger getLogger()
	{
		return msg_logger;
	}

	private ResultSet executeSQLCmd(Connection conn, String cmd_str) throws SQLException
	{
		/* Executes the SQL query and returns the result set object wrapped for use in pulling multiple result tables. */
		ResultSet result_set = conn.createStatement().executeQuery(cmd_str);
		return new NIducClientResultSet(result_set);
	}

	/**
	 * Logger.getLogger returns the same logger for the same name, so every client shares it;
	 * checking for an existing FileHandler keeps several clients from stacking handlers and
	 * writing each record more than once.
	 */
	private void initialiseMsgLogger()
	{
		try
		{
			/* Create a new logging handler, once for the shared logger. */
			for (Handler handler : msg_logger.getHandlers())
				if (handler instanceof FileHandler)
					return;
			// The no-argument FileHandler takes its file pattern from the LogManager
			// configuration.
			FileHandler fhandler = new FileHandler();
			msg_logger.addHandler(fhandler);
		}
		catch (Exception e)
		{
			// A handler failure is only logged, so construction never fails because of logging.
			msg_logger.log(Level.WARNING,
						   "[IDUCvX]: Warning: Failed to add file handler for logging. [" + e.getMessage() + "]");
		}
	}
}
