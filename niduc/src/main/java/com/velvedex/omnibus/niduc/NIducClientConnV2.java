package com.velvedex.omnibus.niduc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements NIducClientConn for IDUC version 2.
 */

public class NIducClientConnV2 implements NIducClientConn
{
	// iducv? protocol messages
	public static final  String NDE_IDUCCTRL_IDUCV2_LINK_MSG          = "iducv2,";
	public static final  String NDE_IDUCCTRL_IDUCV21_LINK_MSG         = "iducv21,";
	public static final  String NDE_IDUCCTRL_CLIENT_CONNACK_MSG       = "c:connack\n";	// must terminate with newline!
	public static final  String NDE_IDUCCTRL_CLIENT_MSG_V2            = "c:iduc2 ";
	/**
	 * Width of the payload length field after "c:iduc2 " in the header. Each header read takes 8 +
	 * 8 = 16 characters.
	 */
	public static final  int	NDE_IDUCCTRL_CLIENT_MSG_TBLDATA_LEN   = 8;
	// schema supported (and related length values)
	public static final  String NDE_IDUCCTRL_CLIENT_V2_SC_GETIDUC    = "s:getiduc:";
	/**
	 * Each _LEN must equal the length of its prefix string (10, 8, 9, 9), because pendingDataRead
	 * strips each prefix by that count.
	 */
	public static final  int    NDE_IDUCCTRL_CLIENT_V2_SC_GETIDUC_LEN = 10;
	public static final  String NDE_IDUCCTRL_CLIENT_V2_SC_EVTFT      = "s:evtft:";
	public static final  int	NDE_IDUCCTRL_CLIENT_V2_SC_EVTFT_LEN   = 8;
	public static final  String NDE_IDUCCTRL_CLIENT_V2_SC_ACTCMD     = "s:actcmd:";
	public static final  int    NDE_IDUCCTRL_CLIENT_V2_SC_ACTCMD_LEN  = 9;
	public static final  String NDE_IDUCCTRL_CLIENT_V2_SC_SNDMSG      = "s:sndmsg:";
	public static final  int	NDE_IDUCCTRL_CLIENT_V2_SC_SNDMSG_LEN  = 9;
	// schema versions supported
	public static final  int	NDE_IDUCCTRL_CLIENT_V2_SC_GETIDUC_VERID_01 = 1;
	public static final  int    NDE_IDUCCTRL_CLIENT_V2_SC_EVTFT_VERID_01   = 1;
	public static final  int    NDE_IDUCCTRL_CLIENT_V2_SC_EVTFT_VERID_02   = 2;
	public static final  int    NDE_IDUCCTRL_CLIENT_V2_SC_ACTCMD_VERID_01  = 1;
	public static final  int    NDE_IDUCCTRL_CLIENT_V2_SC_SNDMSG_VERID_01  = 1;
	// schema's max supported version (and related length values)
	public static final int    NDE_IDUCCTRL_CLIENT_V2_SC_GETIDUC_VERID = NDE_IDUCCTRL_CLIENT_V2_SC_GETIDUC_VERID_01;
	/**
	 * These are the highest versions accepted per sub command. EVTFT version 2 adds the channel
	 * name, so raising a maximum requires matching parsing.
	 */
	public static final int    NDE_IDUCCTRL_CLIENT_V2_SC_EVTFT_VERID   = NDE_IDUCCTRL_CLIENT_V2_SC_EVTFT_VERID_02;
	public static final int    NDE_IDUCCTRL_CLIENT_V2_SC_ACTCMD_VERID  = NDE_IDUCCTRL_CLIENT_V2_SC_ACTCMD_VERID_01;
	public static final int    NDE_IDUCCTRL_CLIENT_V2_SC_SNDMSG_VERID  = NDE_IDUCCTRL_CLIENT_V2_SC_SNDMSG_VERID_01;
	public static final int    NDE_IDUCCTRL_CLIENT_MSG_SCVER_LEN        = 2;	// sizeof '02' in '02: ...' terminated by :
	public static final char   NDE_IDUCCTRL_CLIENT_MSG_PAYLOAD_SEP     = ':';
	public static final char   NDE_IDUCCTRL_CLIENT_MSG_EVTFT_SEP       = ':';
	/**
	 * Sub-separator ending channel names and named values, so those texts cannot contain it.
	 */
	public static final byte[] NDE_IDUCCTRL_CLIENT_MSG_EVTFT_SSEP      = { 0x1b, 0x08 };
	// -- used in Native Iduc version 2 protocol
	public static final  int	NDE_IDUC_V2_GETIDUC_TYPE_IDX       = 1;
	/**
	 * getiduc result layout: column 1 is the type, 2 the server name, 3 the server serial, and the
	 * key columns run from 4 to the last column.
	 */
	public static final  int    NDE_IDUC_V2_GETIDUC_SERVNAME_IDX   = 2;
	public static final  int    NDE_IDUC_V2_GETIDUC_SERVSERIAL_IDX = 3;
	public static final  int	NDE_IDUC_V2_GETIDUC_KEYCOL_IDX     = 4;
	public static final int    NDE_IDUC_ACTION_TYPE_NONE       = 0;
	/**
	 * Action values 1 to 3 in the getiduc type column. NONE (0) only results from decoding an
	 * unknown character.
	 */
	public static final int    NDE_IDUC_ACTION_TYPE_INSERT     = 1;
	public static final int    NDE_IDUC_ACTION_TYPE_UPDATE     = 2;
	public static final int    NDE_IDUC_ACTION_TYPE_DELETE     = 3;
	public static final char   NDE_IDUC_ACTION_TYPE_CHVAL_INSERT = 'I';
	public static final char   NDE_IDUC_ACTION_TYPE_CHVAL_UPDATE = 'U';
	public static final char   NDE_IDUC_ACTION_TYPE_CHVAL_DELETE = 'D';
	public static final char   NDE_IDUC_ACTION_TYPE_CHVAL_NONE   = 'N';
	// -- used to interface with Iduc rpc
	public static final String NDE_IDUCCTRL_RPC_GETHOSTPORT_NAME        = "rp_gethostport";
	/**
	 * rp_gethostport must return exactly three columns: host, port and spid.
	 */
	public static final int    NDE_IDUCCTRL_RPC_GETHOSTPORT_COLNUM      = 3;
	public static final int    NDE_IDUC_RPC_GETHOSTPORT_SERVER_IDX      = 1;
	public static final int    NDE_IDUC_RPC_GETHOSTPORT_PORT_IDX        = 2;
	public static final int    NDE_IDUC_RPC_GETHOSTPORT_SPID_IDX        = 3;
	// classes used
	private NIducClient  iduc_client;
	private boolean      is_connected;	// need local flag as we remove socket on disconnect
	private String	  iduc_host;
	private int		  iduc_port;
	private int		  iduc_spid;
	private NIducSocket  iduc_sock;
	private Logger       msg_logger;

	/**
	 * Constructor.
	 */

	public NIducClientConnV2(
		NIducClient iduc_client
	) {
		this.iduc_client = iduc_client;
		this.iduc_sock   = null;
		this.is_connected = false;
		//
		// determine what logger is required
		//
		this.msg_logger  = iduc_client.getLogger();
	}

	/**
	 * Constructor.
	 */

	public NIducClientConnV2(
		NIducClient iduc_client,
		Logger      msg_logger
	) {
		this.iduc_client = iduc_client;
		this.iduc_sock   = null;
		this.is_connected = false;
		//
		// set logger as defined
		//
		this.msg_logger  = msg_logger;
	}

	/**
	 * Member method definitions
	 */

	/**
	 * finalize: Called on garbage collection (GC)
	 *           - Attempt to shutdown the connection with server
	 *             (logic has to be TOTALLY self sufficient).
	 */

	protected void finalize() {
		// A failed close is swallowed because there is no caller to report it to.
		if (is_connected) {
			try {
				// hey, can't do anything with the exception here.
				connShutdown();
			} catch (NIducException ignore) {}
		}
	}

	/**
	 * connEstablish: Establish iduc connection.
	 * 1) Call nde function to get host/port to connect to.
	 * 2) Perform link initialisation.
	 * 3) Wait for connect acknowledgement from server.
	 */

	public void connEstablish(
		Connection nde_conn
	) throws NIducException
	{
		String link_msg = null;
		//
		// Attempt to get hport details to connect to
		//
		getIducConnDetails(nde_conn);
		//
		// Attempt to create socket and establish connection with Iduc server
		//
		try {
			//
			// open socket
			//
			iduc_sock = new NIducSocket(iduc_host, iduc_port, true);
			//
			// send link message
			//
			switch (iduc_client.getIducLevel()) {
				// Level 2 sends "iducv2," and level 21 sends "iducv21,", each followed by the spid
				// in decimal, e.g. spid 42 at level 21 sends "iducv21,42". Any other level fails
				// before anything is written.
				case NIducClient.NDE_IDUC_LEVEL_VERSION_2:
					link_msg = NDE_IDUCCTRL_IDUCV2_LINK_MSG;
					break;
				case NIducClient.NDE_IDUC_LEVEL_VERSION_21:
					link_msg = NDE_IDUCCTRL_IDUCV21_LINK_MSG;
					break;
				default:
					throw new NIducException("IDUCv2: Iduc Level of client not set to appropriate level.");
			}
			//
			// create link message
			//
			link_msg += iduc_spid;
			if (msg_logger.isLoggable(Level.FINE))
				msg_logger.log(Level.FINE, "[IDUCv2]: Debug: Buffer: [" + link_msg + "]");
			if (!iduc_sock.writeMsg(link_msg))
				throw new NIducException("IDUCv2: Failed to write link message to server.");
			//
			// process connect ack
			//
			iducSocketWaitForAck();
			//
			// update connected variable
			//
			is_connected = true;
		} catch (Exception exc) {
			// Every failure ends here, including a bad level and a missing or wrong ack. The
			// socket is closed and cleared, and is_connected stays false.
			if (iduc_sock != null) {
				try {
					iduc_sock.shutdown();
				} catch (NIducException ignore) {}
				iduc_sock = null;
			}
			throw new NIducException("IDUCv2: Failed to create connection. [" + exc.getMessage() + "]");
		}
	}

	/**
	 * connShutdown: Shutdown connection with Iduc server.
	 */

	public void connShutdown(
		// nothing
	) throws NIducException
	{
		//
		// attempt to shutdown socket
		// -  update state info set to NULL
		//
		try {
			// Call only while connected, because iduc_sock is null otherwise. If the socket
			// shutdown throws, the socket and the flag are left unchanged.
			iduc_sock.shutdown();
			iduc_sock = null;
			is_connected = false;
		} catch (NIducException exc) {
			throw new NIducException("IDUCv2: Failed to shutdown connection. [" + exc.getMessage() + "]");
		}
	}

	/**
	 * isConnected
	 */

	public boolean isConnected(
		// nothing
	) {
		return is_connected;
	}

	/**
	 * pendingDataRead: Read next message from Iduc server.
	 * 1) Read the message header and extract the payload length.
	 * 2) Read the payload.
	 * 3) Decode the payload according to its sub command and return it.
	 */

	public NIducClientConnMsg pendingDataRead(
		// nothing
	) throws NIducException
	{
		//
		// read message header (header text followed by payload length)
		//
		String hdr_buffer = NIducClientConnHelper.iducSocketReadMsg(iduc_sock, NDE_IDUCCTRL_CLIENT_MSG_V2.length()+NDE_IDUCCTRL_CLIENT_MSG_TBLDATA_LEN, msg_logger);
		// The header is 16 characters: "c:iduc2 " (8) followed by an 8-character payload length.
		// For example, "c:iduc2 00000123" announces 123 payload characters.
		if (!hdr_buffer.startsWith(NDE_IDUCCTRL_CLIENT_MSG_V2))
			throw new NIducException("IDUCv2: Invalid IDUC server message header.");
		Integer msg_buf_len;
		try {
			// The length field is parsed without trimming, so surrounding spaces make parsing
			// fail.
			msg_buf_len = new Integer(hdr_buffer.substring(NDE_IDUCCTRL_CLIENT_MSG_V2.length()));
		} catch (NumberFormatException exc) {
			throw new NIducException("IDUCv2: Invalid IDUC server message payload length. [" + exc.getMessage() + "]");
		}
		// A length of zero is allowed and reads an empty payload. At level 2 the whole payload is
		// a getiduc table list without a version. From level 21 the payload is dispatched on its
		// s:... prefix, and a payload with no known prefix is still read as a version-less getiduc
		// list.
		if (msg_buf_len < 0)
			throw new NIducException("IDUCv2: Invalid IDUC server message payload length. [" + msg_buf_len + "]");
		//
		// extract the actual data buffer (with follow on subcommands)
		//
		String msg_buffer = NIducClientConnHelper.iducSocketReadMsg(iduc_sock, msg_buf_len, msg_logger);
		//
		// peek at message
		// - process as level 2 text...if received get iduc 2
		//
		if (iduc_client.getIducLevel() == NIducClient.NDE_IDUC_LEVEL_VERSION_2)
			return processSubCommandGetIduc(msg_buffer, false);
		//
		// we must be at least the iduc21 protocol
		//
		NIducClientConnMsg msg_out_iduc = null;
		//
		if (msg_buffer.startsWith(NDE_IDUCCTRL_CLIENT_V2_SC_GETIDUC))
			msg_out_iduc = processSubCommandGetIduc(msg_buffer.substring(NDE_IDUCCTRL_CLIENT_V2_SC_GETIDUC_LEN), true);
		else if (msg_buffer.startsWith(NDE_IDUCCTRL_CLIENT_V2_SC_EVTFT))
			msg_out_iduc = processSubCommandEvtFT(msg_buffer.substring(NDE_IDUCCTRL_CLIENT_V2_SC_EVTFT_LEN));
		else if (msg_buffer.startsWith(NDE_IDUCCTRL_CLIENT_V2_SC_ACTCMD))
			msg_out_iduc = processSubCommandActCmd(msg_buffer.substring(NDE_IDUCCTRL_CLIENT_V2_SC_ACTCMD_LEN));
		else if (msg_buffer.startsWith(NDE_IDUCCTRL_CLIENT_V2_SC_SNDMSG))
			msg_out_iduc = processSubCommandSndMsg(msg_buffer.substring(NDE_IDUCCTRL_CLIENT_V2_SC_SNDMSG_LEN));
		else
			msg_out_iduc = processSubCommandGetIduc(msg_buffer, false);
		//
		return msg_out_iduc;
	}

	/**
	 * pendingDataWait: Method used to wait for pending data to read.
	 */

	public boolean pendingDataWait(
		int wait_time				// secs
	) throws NIducException
	{
		return (NIducClientConnHelper.pendingDataWait(iduc_sock, wait_time));
	}

	/**
	 * osTableProcessIducData: Process the iduc data for the tables requested.
	 * - Iterate through vector of table names and take the matching results set passed
	 * - Build iducset object and return to caller.
	 */

	public NIducClientIducSet osTableProcessIducData(
		ResultSet[]     all_results,
		Vector<String>  tbl_names
	) throws NIducException
	{
		NIducClientIducSet iduc_tables = new NIducClientIducSet();
		// Result sets pair with table names by index. A null entry skips that table, and
		// all_results must have at least as many entries as tbl_names. Any table that fails to
		// parse aborts the whole set.
		for (int idx=0; idx < tbl_names.size(); idx++) {
			if (all_results[idx] != null) {
				iduc_tables.addIducTable(buildIducSetTblEntry(tbl_names.elementAt(idx), all_results[idx]));
			}
		}
		//
		// return created object to caller
		//
		return iduc_tables;
	}

	/**
	 * getIducHostname: return hostname of connection.
	 */

	public String getIducHostname(
		// nothing
	) {
		return iduc_host;
	}

	/**
	 * getIducPort: return port of connection.
	 */

	public int getIducPort(
		// nothing
	) {
		return iduc_port;
	}

	/**
	 * getIducSPID: Return the SPID used in the creation of the connection.
	 */

	public int getIducSPID(
		// nothing
	) {
		return iduc_spid;
	}

	/**
	 * getIducConnDetails
	 */

	private void getIducConnDetails(
		Connection conn
	) throws NIducException
	{
		if (msg_logger.isLoggable(Level.FINE))
			msg_logger.log(Level.FINE, "[IDUCv2]: Debug: Attempting to get IDUC connection details.");
		//
		// attempt to call rpc to get iduc host/port
		//
		ResultSet nde_results = NIducClientConnHelper.iducRPCCall(conn, NDE_IDUCCTRL_RPC_GETHOSTPORT_NAME);
		// Only the first row is read. Port and spid are read as integers from columns 2 and 3.
		try {
			// - extract result set details
			ResultSetMetaData nde_results_meta = nde_results.getMetaData();
			// - check expected number of result columns
			if (nde_results_meta.getColumnCount() != NDE_IDUCCTRL_RPC_GETHOSTPORT_COLNUM)
				throw new NIducException("IDUCv2: Invalid column number in RPC results for '" + NDE_IDUCCTRL_RPC_GETHOSTPORT_NAME + "'. Expected '" + NDE_IDUCCTRL_RPC_GETHOSTPORT_COLNUM + "', but got '" + nde_results_meta.getColumnCount() + "'.");
			// - move result row
			nde_results.next();
			// - extract result info (port type int, host string)
			iduc_host	  = nde_results.getString(NDE_IDUC_RPC_GETHOSTPORT_SERVER_IDX);
			iduc_port	  = nde_results.getInt(NDE_IDUC_RPC_GETHOSTPORT_PORT_IDX);
			iduc_spid       = nde_results.getInt(NDE_IDUC_RPC_GETHOSTPORT_SPID_IDX);
		} catch (SQLException exc) {
			throw new NIducException("IDUCv2: Failed to extract result row from RPC results for '" + NDE_IDUCCTRL_RPC_GETHOSTPORT_NAME + "'. [" + exc.getMessage() + "]");
		}
	}

	/**
	 * iducSocketWaitForAck: Wait for the acknowledgement from the Iduc server.
	 */

	private void iducSocketWaitForAck(
		// nothing
	) throws NIducException
	{
		// Waits at most 5 seconds, then reads exactly the 10 characters of "c:connack\n" and
		// requires an exact match. is_connected is set only after this returns.
		try {
			//
			// wait for data (secs)
			//
			if (!pendingDataWait(5))
				throw new NIducException("IDUCv2: Failed to receive connect acknowledgement message from server.");
			//
			// read ack in from server
			//
			String buffer = NIducClientConnHelper.iducSocketReadMsg(iduc_sock, NDE_IDUCCTRL_CLIENT_CONNACK_MSG.length(), msg_logger);
			//
			// check that we got ack
			//
			if (!buffer.equals(NDE_IDUCCTRL_CLIENT_CONNACK_MSG))
				throw new NIducException("IDUCv2: Invalid connection acknowledgement message from server.");
		} catch (NIducException exc) {
			throw exc;
		}
	}

	/* 
	 * Process the get iduc command. NOTE: msg_buffer must start at each command.
	 * The payload is a whitespace separated list of table names to pull
	 * iduc data from.
	 */

	private NIducClientConnMsg processSubCommandGetIduc(
		String	msg_buffer,
		boolean ver_id_present
	) throws NIducException
	{
		if (msg_logger.isLoggable(Level.FINE))
			msg_logger.log(Level.FINE, "[IDUCv2]: IDUC Message: GETIDUC: [" + msg_buffer + "]");
		//
		// validate that we have a supported sub command version
		//
		int ver_id = 0;
		// Only prefixed payloads carry a two-character version and ':'. These three characters are
		// skipped after the check.
		if (ver_id_present) {
			ver_id = validateSubCommandVerId(msg_buffer, NDE_IDUCCTRL_CLIENT_V2_SC_GETIDUC_VERID);
			//
			// adjust message buf to move past version bytes
			//
			msg_buffer = msg_buffer.substring(NDE_IDUCCTRL_CLIENT_MSG_SCVER_LEN+1);
		} else
			ver_id = NDE_IDUCCTRL_CLIENT_V2_SC_GETIDUC_VERID_01;
		//
		// create return object
		//
		NIducClientConnMsgGetIduc iduc_table_list = new NIducClientConnMsgGetIduc();
		//
		// We have table set to pull iduc data from as members of list.
		// Populate object and return back to caller.
		//
		try {
			// Splitting on single whitespace characters means adjacent separators leave empty
			// names between them. An empty payload yields one empty name.
			String[] temp_tablenames = msg_buffer.trim().split("[ \n\t\r]");
			for (int idx=0; idx < temp_tablenames.length; idx++) {
				iduc_table_list.addTableName(temp_tablenames[idx]);
			}
		} catch (Exception exc) {
			throw new NIducException("IDUCv2: GETIDUC: Failed to extract table set from IDUC message. [" + exc.getMessage() + "]");
		}
		return iduc_table_list;
	}

	/*
	 * Process the iduc command. NOTE: msg_buffer must start at each command.
	 * Request is for iduc object which contains:
	 * 1) Action type (insert/update/delete).
	 * 2) The table name processed.
	 * 3) The key column value list within the table.
	 * 4) The summary table values for requested types.
	 */

	private NIducClientConnMsg processSubCommandEvtFT(
		String msg_buffer
	) throws NIducException
	{
		if (msg_logger.isLoggable(Level.FINE))
			msg_logger.log(Level.FINE, "[IDUCv2]: IDUC Message: EVTFT: [" + msg_buffer + "]");
		//
		// validate that we have a supported sub command version
		//
		final int ver_id     = validateSubCommandVerId(msg_buffer, NDE_IDUCCTRL_CLIENT_V2_SC_EVTFT_VERID);
		//
		// adjust message buf to move past version bytes
		//
		msg_buffer = msg_buffer.substring(NDE_IDUCCTRL_CLIENT_MSG_SCVER_LEN+1);
		//
		// We have max supported version. Decode now.
		//
		NIducClientConnMsgEvtFT evtft_obj = new NIducClientConnMsgEvtFT();
		// new String(byte[]) decodes the two separator bytes with the platform default charset.
		String	text_ssep   = new String(NDE_IDUCCTRL_CLIENT_MSG_EVTFT_SSEP);
		// After the version, the payload reads [channel SS] action table ':' keycount ':' keys
		// summarycount ':' summaries. SS is the sub-separator, and each key or summary entry ends
		// with SS.
		try {
			//
			// extract the channel name (version 2 onwards)
			//
			if (ver_id >= NDE_IDUCCTRL_CLIENT_V2_SC_EVTFT_VERID_02) {
				// Version 2 onwards starts with a channel name ended by the sub-separator. With
				// version 1 the action character comes first.
				int buffer_pos = msg_buffer.indexOf(text_ssep);
				evtft_obj.setChannelName(msg_buffer.substring(0,buffer_pos));
				msg_buffer     = msg_buffer.substring(buffer_pos+text_ssep.length());
			}
			//
			// extract action type and table into structure
			//
			int action_type = actionTypeDecode(msg_buffer.charAt(0));
			// Only I, U and D are accepted. N and any other character are refused as unsupported.
			if (action_type==NDE_IDUC_ACTION_TYPE_NONE)
				throw new NIducException("IDUCv2: EVTFT: Failed to determine action type from IDUC message. [" + msg_buffer.charAt(0) + "]", NIducException.NDE_IDUC_UNSUPPORTED);
			evtft_obj.setActionType(action_type);
			// The action character is followed directly by the table name up to the first ':',
			// e.g. "Ialerts.status:..." is an insert on alerts.status. A table name therefore
			// cannot contain ':'.
			int buffer_pos = msg_buffer.indexOf(NDE_IDUCCTRL_CLIENT_MSG_EVTFT_SEP);
			evtft_obj.setTableName(msg_buffer.substring(1,buffer_pos));
			//
			// extract key values from buffer as vector of named objects and update object
			//
			Vector<NIducClientNamedValue> keyval_list = new Vector<NIducClientNamedValue>();
			msg_buffer = processSubCommandEvtFTNValExtract(msg_buffer.substring(buffer_pos+1), text_ssep, keyval_list);
			evtft_obj.setKeyvalList(keyval_list);
			//
			// extract summary values from buffer as vector of named objects and update object
			//
			Vector<NIducClientNamedValue> summary_list = new Vector<NIducClientNamedValue>();
			// Whatever follows the summary list is not inspected.
			msg_buffer = processSubCommandEvtFTNValExtract(msg_buffer, text_ssep, summary_list);
			evtft_obj.setSummaryList(summary_list);
			//
			// return to calling function
			//
			return evtft_obj;
		} catch (NIducException exc) {
			// Rethrown as is to keep the unsupported code set above and by the version check. Any
			// other failure, such as a missing separator, also becomes an unsupported error.
			throw exc;
		} catch (Exception exc) {
			throw new NIducException("IDUCv2: EVTFT: Failed to extract command elements from IDUC message. [" + exc.getMessage() + "]", NIducException.NDE_IDUC_UNSUPPORTED);
		}
	}

	/*
	 * Process the act cmd command. NOTE: msg_buffer must start at each command.
	 * The payload after the version id is passed on as the command bytes.
	 */

	private NIducClientConnMsg processSubCommandActCmd(
		String msg_buffer
	) throws NIducException
	{
		if (msg_logger.isLoggable(Level.FINE))
			msg_logger.log(Level.FINE, "[IDUCv2]: IDUC Message: ACTCMD: [" + msg_buffer + "]");
		//
		// validate that we have a supported sub command version
		//
		validateSubCommandVerId(msg_buffer, NDE_IDUCCTRL_CLIENT_V2_SC_ACTCMD_VERID);
		//
		// adjust message buf to move past version bytes
		//
		NIducClientConnMsg actcmd_obj = null;
		// The version check above runs outside this try, so its unsupported code propagates
		// unchanged. getBytes uses the platform default charset.
		try {
			msg_buffer	   = msg_buffer.substring(NDE_IDUCCTRL_CLIENT_MSG_SCVER_LEN+1);
			actcmd_obj = new NIducClientConnMsgActCmd(msg_buffer.getBytes());
		} catch (Exception exc) {
			throw new NIducException("IDUCv2: ACTCMD: Failed to extract command elements from IDUC message. [" + exc.getMessage() + "]");
		}
		return actcmd_obj;
	}

	/*
	 * Process the snd msg command. NOTE: msg_buffer must start at each command.
	 * The payload after the version id is passed on as the message text.
	 */

	private NIducClientConnMsg processSubCommandSndMsg(
		String msg_buffer
	) throws NIducException
	{
		if (msg_logger.isLoggable(Level.FINE))
			msg_logger.log(Level.FINE, "[IDUCv2]: IDUC Message: SNDMSG: [" + msg_buffer + "]");
		//
		// validate that we have a supported sub command version
		//
		validateSubCommandVerId(msg_buffer, NDE_IDUCCTRL_CLIENT_V2_SC_SNDMSG_VERID);
		//
		// adjust message buf to move past version bytes
		//
		NIducClientConnMsg sndmsg_obj = null;
		// As with ACTCMD, a version error propagates unchanged, and only the substring or
		// construction failures are rewrapped.
		try {
			msg_buffer     = msg_buffer.substring(NDE_IDUCCTRL_CLIENT_MSG_SCVER_LEN+1);
			sndmsg_obj = new NIducClientConnMsgSndMsg(msg_buffer);
		} catch (Exception exc) {
			throw new NIducException("IDUCv2: SNDMSG: Failed to extract command elements from IDUC message. [" + exc.getMessage() + "]");
		}
		return sndmsg_obj;
	}

	/*
	 * validateSubCommandVerId: Extract the version id from the iduc sub command payload.
	 */

	private int validateSubCommandVerId(
		String msg_buffer,
		int    max_ver_supported
	) throws NIducException
	{
		//
		// do we have enough bytes in buffer for extraction
		//
		if (msg_buffer.length() < NDE_IDUCCTRL_CLIENT_MSG_SCVER_LEN + 1)
			throw new NIducException("IDUCv2: Insufficient bytes in iduc sub command buffer for version ID.");
		//
		// validate that first byte after version is NDE_IDUCCTRL_CLIENT_MSG_PAYLOAD_SEP
		// - used to ensure that only two characters in version (even if invalid chars)
		//
		try {
			// Requiring ':' at index 2 pins the version to exactly two characters, e.g. "02:..."
			// gives 2. Callers then skip those three characters.
			if (msg_buffer.charAt(NDE_IDUCCTRL_CLIENT_MSG_SCVER_LEN) != NDE_IDUCCTRL_CLIENT_MSG_PAYLOAD_SEP)
				throw new NIducException("IDUCv2: Unable to extract iduc sub command version ID as separation character not in expected location.");
			//
			// extract version
			//
			int new_ver_id = new Integer(msg_buffer.substring(0, NDE_IDUCCTRL_CLIENT_MSG_SCVER_LEN));
			// Lower versions pass. Only a version above the maximum is refused, and it is refused
			// with the unsupported code.
			if (new_ver_id > max_ver_supported)
				throw new NIducException("IDUCv2: Extracted iduc sub command version ID is greater than max supported version. [" + new_ver_id + "][" + max_ver_supported + "]", NIducException.NDE_IDUC_UNSUPPORTED);
			//
			// return extracted version to caller
			//
			return new_ver_id;
		} catch (NIducException exc) {
			throw exc;
		} catch (Exception exc) {
			throw new NIducException("IDUCv2: Failed to extract iduc sub command version ID. [" + exc.getMessage() + "]");
		}
	}

	/* 
	 * processSubCommandEvtFTNValExtract: Extract the named value list from a buffer used in the formation of a iduc object.
	 */ 

	private String processSubCommandEvtFTNValExtract(
		String                         msg_buffer,
		String                         text_ssep,
		Vector<NIducClientNamedValue>  keyval_list
	) throws Exception
	{
		//
		// extract number of key columns extracted from buffer
		//
		int    buffer_pos   = msg_buffer.indexOf(NDE_IDUCCTRL_CLIENT_MSG_EVTFT_SEP);
		// The "n:" prefix gives how many entries follow. A count of 0 or below yields no entries
		// and leaves the buffer just after the ':'. The rest is returned so the summary list is
		// parsed from where the key list stopped.
		int    nval_to_find = new Integer(msg_buffer.substring(0,buffer_pos));
		msg_buffer		    = msg_buffer.substring(buffer_pos+1);
		//
		// create key values and store in vector
		//
		while (nval_to_find > 0) {
			NIducClientNamedValue tmp_keyval = new NIducClientNamedValue();
			msg_buffer = processSubCommandEvtFTNValExtractEntry(text_ssep, msg_buffer, tmp_keyval);
			keyval_list.add(tmp_keyval);
			nval_to_find--;
		}
		return msg_buffer;
	}

	/*
	 * processSubCommandEvtFTNValExtractEntry: Extract the named value list entry from a iduc object.
	 * - xxxxx:[data type]?[value]<0x1b08>
	 */

	private String processSubCommandEvtFTNValExtractEntry(
		String            text_ssep,
		String		     msg_buffer,
		NIducClientNamedValue named_value
	) throws Exception
	{
		// Worked entry: "Serial:t?42" followed by the sub-separator gives name "Serial", a type
		// decoded from t (standing for a type character) and value "42". A name may not contain
		// ':' and a value may not contain the sub-separator. If a separator is missing, indexOf
		// returns -1 and substring throws, which processSubCommandEvtFT reports as unsupported.
		int buffer_pos = msg_buffer.indexOf(NDE_IDUCCTRL_CLIENT_MSG_EVTFT_SEP);
		named_value.setName(msg_buffer.substring(0, buffer_pos));	// store name
		char tmp_val = msg_buffer.charAt(buffer_pos+1);
		named_value.setType(NIducClientNamedValue.dataTypeDecode(tmp_val));	// store value type
		msg_buffer   = msg_buffer.substring(buffer_pos+3);	// jump over sep, type and following char to the value
		buffer_pos   = msg_buffer.indexOf(text_ssep);
		named_value.setValue(msg_buffer.substring(0, buffer_pos));	// store value
		msg_buffer   = msg_buffer.substring(buffer_pos+text_ssep.length());
		return msg_buffer;
	}

	/*
	 * buildIducSetTblEntry: Build the iduc table entry.
	 * - start point is the first column in the results set pointed to by the ResultSet passed.
	 */

	private NIducClientIducSetTbl buildIducSetTblEntry(
		String    tbl_name,
		ResultSet tbl_entry
	) throws NIducException
	{
		//
		// extract results to pull iduc details from
		//
		try {
			//
			// extract result information from results set and meta data and check it falls into supported
			// protocol definition
			//
			ResultSetMetaData tbl_entry_meta    = tbl_entry.getMetaData();
			int               tbl_entry_colnum  = tbl_entry_meta.getColumnCount();
			// At least one key column is required, starting at column 4. For example, 6 columns
			// give 6 - 4 + 1 = 3 key columns, 4 to 6.
			if (tbl_entry_colnum < NDE_IDUC_V2_GETIDUC_KEYCOL_IDX)
				throw new NIducException("IDUCv2: Insufficient columns in iduc data results set for table '" + tbl_name + "'. Expected '" + NDE_IDUC_V2_GETIDUC_KEYCOL_IDX + "', but got '" + tbl_entry_colnum + "'.");
			//
			// determine the number of key columns
			//
			final int key_colnum = (tbl_entry_colnum - NDE_IDUC_V2_GETIDUC_KEYCOL_IDX)+1;
			//
			// create iduc object 
			//
			NIducClientIducSetTbl iduc_object_tbl = new NIducClientIducSetTbl(tbl_name);
			//
			// determine the names of the columns
			//
			iduc_object_tbl.defineKeyColumns(tbl_entry_meta, key_colnum, NDE_IDUC_V2_GETIDUC_KEYCOL_IDX);
			//
			// iterate through results set, adding data to object until run out
			//
			while(tbl_entry.next()) {
				NIducClientIducSetItem iduc_object_item = buildIducSetTblItemEntry(tbl_name, tbl_entry, key_colnum);
				int action_type = tbl_entry.getInt(NDE_IDUC_V2_GETIDUC_TYPE_IDX);
				// Only 1, 2 and 3 are valid here. Any other value aborts this table.
				switch(action_type) {
					case NDE_IDUC_ACTION_TYPE_INSERT:
						iduc_object_tbl.addIducItemToInsert(iduc_object_item);
						break;
					case NDE_IDUC_ACTION_TYPE_UPDATE:
						iduc_object_tbl.addIducItemToUpdate(iduc_object_item);
						break;
					case NDE_IDUC_ACTION_TYPE_DELETE:
						iduc_object_tbl.addIducItemToDelete(iduc_object_item);
						break;
					default:
						throw new NIducException("IDUCv2: Unknown IDUC action type. Got value '"+action_type+"'.");
				}
			}
			return iduc_object_tbl;
		} catch (SQLException exc) {
			throw new NIducException("IDUCv2: Failed to define iduc data key columns for table '"+tbl_name+"'. ["+exc.getMessage()+"]");
		}
	}

	/*
	 * buildIducSetTblItemEntry: Build Iduc data table item.
	 */

	private NIducClientIducSetItem buildIducSetTblItemEntry(
		String    tbl_name,
		ResultSet tbl_item,
		final int key_colnum
	) throws NIducException
	{
		//
		// extract the required data
		//
		try {
			String srv_name   = tbl_item.getString(NDE_IDUC_V2_GETIDUC_SERVNAME_IDX);
			int	srv_serial = tbl_item.getInt(NDE_IDUC_V2_GETIDUC_SERVSERIAL_IDX);
			NIducClientIducSetItem  object_item = new NIducClientIducSetItem();
			// Item key values are read from column 4, the same start used when the key columns
			// were defined.
			object_item.defineItemColumnValues(srv_name, srv_serial, tbl_item, key_colnum, NDE_IDUC_V2_GETIDUC_KEYCOL_IDX);
			return object_item;
		} catch (SQLException exc) {
			throw new NIducException("IDUCv2: Failed to extract iduc data columns for table '"+tbl_name+"'. ["+exc.getMessage()+"]");
		}
	}

	// action type functions
	public static char actionTypeEncode(int action_type) {
		// Values outside 1 to 3, including NONE, encode as 'N'.
		char chval;
		switch (action_type) {
			case NDE_IDUC_ACTION_TYPE_INSERT:
				chval = NDE_IDUC_ACTION_TYPE_CHVAL_INSERT;
				break;
			case NDE_IDUC_ACTION_TYPE_UPDATE:
				chval = NDE_IDUC_ACTION_TYPE_CHVAL_UPDATE;
				break;
			case NDE_IDUC_ACTION_TYPE_DELETE:
				chval = NDE_IDUC_ACTION_TYPE_CHVAL_DELETE;
				break;
			default:
				chval = NDE_IDUC_ACTION_TYPE_CHVAL_NONE;
				break;
		}
		return chval;
	}

	public static int actionTypeDecode(char action_type) {
		// Any character other than I, U and D, including 'N', decodes to NONE, so 'N' does not
		// round-trip to a distinct value.
		int  int_val;
		switch (action_type) {
			case NDE_IDUC_ACTION_TYPE_CHVAL_INSERT:
				int_val = NDE_IDUC_ACTION_TYPE_INSERT;
				break;
			case NDE_IDUC_ACTION_TYPE_CHVAL_UPDATE:
				int_val = NDE_IDUC_ACTION_TYPE_UPDATE;
				break;
			case NDE_IDUC_ACTION_TYPE_CHVAL_DELETE:
				int_val = NDE_IDUC_ACTION_TYPE_DELETE;
				break;
			default:
				int_val = NDE_IDUC_ACTION_TYPE_NONE;
				break;
		}
		return int_val;
	}
}
