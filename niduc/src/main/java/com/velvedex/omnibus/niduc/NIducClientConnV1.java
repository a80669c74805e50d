package com.velvedex.omnibus.niduc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * IDUC client connection for protocol version 1. It learns the host, port and spid from two RPCs,
 * links by sending the spid, and turns getiduc result data into status and journal table sets.
 * Gateway results use bit-flag types and desktop results use plain type values.
 */
public class NIducClientConnV1 implements NIducClientConn
{
	// Statics
	// The host RPC call
	public static final String NDE_IDUCCTRL_RPC_GETHOST_NAME = "rp_gethost";
	// The port RPC call
	public static final String NDE_IDUCCTRL_RPC_GETPORT_NAME = "rp_getport";
	// The gethost RPC call result column number
	public static final int NDE_IDUCCTRL_RPC_GETHOST_COLNUM = 2;
	// The getport RPC call result column number
	public static final int NDE_IDUCCTRL_RPC_GETPORT_COLNUM = 1;
	// The gethost RPC call result hostname column index
	public static final int NDE_IDUC_RPC_GETHOST_SERVER_IDX = 1;
	// The gethost RPC call result spid column index
	public static final int NDE_IDUC_RPC_GETHOST_SPID_IDX = 2;
	// The getport RPC call result port column index
	public static final int NDE_IDUC_RPC_GETPORT_PORT_IDX = 1;
	// NetIDUC Client V1 Link message
	public static final String NDE_IDUCCTRL_IDUCV1_LINK_MSG = "";
	// The client connection message
	public static final String NDE_IDUCCTRL_CLIENT_MSG_V1 = "c:iduc\n";
	// Client connection status table interest
	public static final String NDE_IDUC_CLIENTV1_STATUS_TBL =
		"alerts.status";
	// Client connection journal table interest
	public static final String NDE_IDUC_CLIENTV1_JOURNAL_TBL =
		"alerts.journal";
	// Gateway status table getiduc key column number
	public static final int NDE_IDUC_V1_GW_GETIDUC_KEYCOL_NUM = 1;
	// Gateway status table getiduc column number
	public static final int NDE_IDUC_V1_GW_GETIDUC_COL_NUM = 4;
	// Desktop status table getiduc key column number
	public static final int NDE_IDUC_V1_DT_GETIDUC_KEYCOL_NUM = 1;
	// Desktop status table getiduc column number
	public static final int NDE_IDUC_V1_DT_GETIDUC_COL_NUM = 2;
	// The gateway getiduc RPC result iduc type column index
	public static final int NDE_IDUC_V1_GW_GETIDUC_TYPE_IDX = 1;
	// The gateway getiduc RPC result iduc serial column index
	public static final int NDE_IDUC_V1_GW_GETIDUC_SERIAL_IDX = 2;
	// The gateway getiduc RPC result server name column index
	public static final int NDE_IDUC_V1_GW_GETIDUC_SERVNAME_IDX = 3;
	// The gateway getiduc RPC result server serial column index
	public static final int NDE_IDUC_V1_GW_GETIDUC_SERVSERIAL_IDX = 4;
	// The desktop getiduc RPC result iduc type column index
	public static final int NDE_IDUC_V1_DT_GETIDUC_TYPE_IDX = 1;
	// The desktop getiduc RPC result iduc serial column index
	public static final int NDE_IDUC_V1_DT_GETIDUC_SERIAL_IDX = 2;
	// Gateway status table IDUC actions
	// Displays inserts in the iduc data
	public static final int NDE_IDUC_V1_GW_STATUS_INSERT = 1;
	// Displays updates in the iduc data
	public static final int NDE_IDUC_V1_GW_STATUS_UPDATE = 2;
	// Displays deletes in the iduc data
	public static final int NDE_IDUC_V1_GW_STATUS_DELETE = 4;
	// Journal table IDUC actions
	// Displays inserts in the iduc data
	public static final int NDE_IDUC_V1_GW_JOURNAL_INSERT = 8;
	// Displays updates in the iduc data
	public static final int NDE_IDUC_V1_GW_JOURNAL_UPDATE = 16;
	// Displays deletes in the iduc data
	public static final int NDE_IDUC_V1_GW_JOURNAL_DELETE = 32;
	// Desktop status table IDUC actions
	// Displays inserts in the iduc data
	public static final int NDE_IDUC_V1_DT_STATUS_INSERT = 0;
	// Displays updates in the iduc data
	public static final int NDE_IDUC_V1_DT_STATUS_UPDATE = 1;
	// Displays deletes in the iduc data
	public static final int NDE_IDUC_V1_DT_STATUS_DELETE = 2;
	
	// Local Data
	// The iduc client reference
	private NIducClient	iduc_client;
	// The connection status
	private boolean is_connected;
	// The iduc host
	private String iduc_host;
	// The iduc port
	private int iduc_port;
	// The iduc spid
	private int iduc_spid;
	// The connection socket
	private NIducSocket iduc_sock;
	// The iduc logger
	private Logger msg_logger;
	
	// Methods
	// Construction
	public NIducClientConnV1( NIducClient iduc_client )
	{
		// Set the connection data so we can use the client delegates
		this.iduc_client = iduc_client;
		// Initialize the socket to a "no-connections" state
		iduc_sock = null;
		// This connection is not yet established
		is_connected = false;
		// Extract the logger
		this.msg_logger = iduc_client.getLogger();
	}
	
	// Construction with potential switched logger
	public NIducClientConnV1( NIducClient iduc_client, Logger alt_logger )
	{
		// Set the connection data so we can use the client delegates
		this.iduc_client = iduc_client;
		// Initialize the socket to a "no-connections" state
		iduc_sock = null;
		// This connection is not yet established
		is_connected = false;
		// Extract the logger
		this.msg_logger = alt_logger;
	}

	// Finalization
	protected void finalize()
	{
		// Only a connection still marked connected is closed. A failed close is swallowed because
		// there is no caller to report it to.
		if( is_connected == true )
			{
				// Force a shutdown of a connection that was left open
				try
					{
						connShutdown();
					}
				catch( NIducException e )
					{
						// Do nothing, they may not care
					}
			}
	}
	
	// Name : connEstablish
	// IN : 		
	//	Connection - The database connection to use when extracting iduc host and port details.
	// OUT : None
	// Return : void
	// Description : This method establishes a connection to the IDUC server based on
	//			   	details extracted using the provided database connection.
	public void connEstablish( Connection conn ) throws NIducException
	{
		// Extract the gathering hostname details to connect to
		getIducConnHostDetails( conn );
		// Extract the gathering port to connect to
		getIducConnPortDetails( conn );
		// Both RPCs run before any socket is opened, so a failed lookup leaves no socket to
		// release. The host RPC also sets iduc_spid, which the link message below is built from.
		try
		{
			// Instantiate a socket connection to the host,port specified
			iduc_sock = new NIducSocket( this.iduc_host, this.iduc_port, true );
			// Build the link message for the gateway server
			String spid_msg = String.valueOf( iduc_spid );
			// The link message is just the spid in decimal, e.g. spid 42 sends "42".
			if( this.msg_logger.isLoggable( Level.FINE ) )
			{
				msg_logger.log( Level.FINE, "[IDUCv1]: Debug: Buffer: [" + spid_msg + "]" );
			}
			// Write the message to the stream, the stream should be flushed at this
			// point too
			if( iduc_sock.writeMsg( spid_msg ) == false )
			{
				// This exception is caught by the handler below and rewrapped, so callers see it
				// inside "Failed to create connection. [...]".
				throw new NIducException( "IDUCv1: Failed to write link message to server." );
			}
			// We are now connected
			is_connected = true;
		}
		// Catch the exceptions and rethrow an IDUC specific exception
		catch( Exception e )
		{
			// Release and reset the socket if it was part instantiated
			if( iduc_sock != null )
				{
					// A failed release must not replace the connection error. The reference is
					// cleared regardless, so is_connected stays false and no half-open socket is
					// kept.
					try
						{
							iduc_sock.shutdown();
						}
					catch( NIducException se )
						{
							// The connection failure is reported below
						}
					iduc_sock = null;
				}
			// Throw the iduc exception
			throw new NIducException( "IDUCv1: Failed to create connection. [" +
									  e.getMessage() + "]" );
		}
	}

	// Name : connShutdown
	// IN : None
	// OUT : None
	// Return : void
	// Description : This attempts to shutdown a specified connection to the 
	//				 Iduc gathering port on the iduc gathering server.
	public void connShutdown() throws NIducException
	{
		// Call only while connected, because iduc_sock is null before connEstablish succeeds and
		// after a shutdown. If the socket shutdown throws, the socket and the connected flag are
		// left as they were, so finalize may try again.
		try
		{
			// Attempt to shutdown the connection to the iduc gathering server
			iduc_sock.shutdown();
			// Reset the socket
			iduc_sock = null;
			// This connection is no longer established
			is_connected = false;
		}
		catch( NIducException e )
		{
			throw new NIducException( "IDUCv1: Failed to shutdown connection. [" +
									  e.getMessage() + "]" );
		}
	}
	
	// Name : isConnected
	// IN : None
	// OUT : None
	// Return : boolean
	// Description : This method determines if the connection to the IDUC gathering
	//				 server is still established or not.
	public boolean isConnected()
	{
		// This just returns the status of the connection
		return( is_connected );
	}

	// Name : pendingDataRead
	// IN : None
	// OUT : None
	// Return : NIducClientConnMsg
	// Description : This method reads data pending on the open stream, and
	//				 processes the data reading until the complete message has
	//				 been extracted. A repackaged representation of the connection
	//				 message data is then returned to the calling client.
	public NIducClientConnMsg pendingDataRead() throws NIducException
	{
		NIducClientConnMsg conn_msg;
		String msg_header;
		// Exactly seven characters, the length of "c:iduc\n", are consumed on each call, whether
		// or not they match the header.
		try
		{
			// Read the client connection message
			msg_header =
				NIducClientConnHelper.iducSocketReadMsg( iduc_sock,
												 NIducClientConnV1.NDE_IDUCCTRL_CLIENT_MSG_V1.length(),
												 msg_logger );
			// Compare the header to the iduc client header and process
			// accordingly
			if( msg_header.startsWith( NIducClientConnV1.NDE_IDUCCTRL_CLIENT_MSG_V1 ) == true )
				{
					// Process the iduc data getting request
					conn_msg = processGetIduc();
				}
			else
				{
					// Unknown message, just ignore and do nothing
					conn_msg = null;
				}
		}
		// Catch the socket exceptions and rethrow an IDUC specific exception
		// to be handled at a higher level
		catch( NIducException e )
		{
			// Throw the iduc exception
			throw new NIducException( "IDUCv1: Data read problem. [" +
									  e.getMessage() + "]" );
		}
		// A null return means the header was not recognised. Its characters are already consumed,
		// so the caller must handle null and carry on reading from the next message.
		return( conn_msg );		
	}

	// Name : pendingDataWait
	// IN : int timeout - The read timeout
	// OUT : None
	// Return : boolean
	// Description : This method waits until the connection is readable
	//				 or the read timeout specified elapses.
	public boolean pendingDataWait( int timeout ) throws NIducException
	{
		// Simply delegate the wait to the helper
		return( NIducClientConnHelper.pendingDataWait( iduc_sock, timeout ) );		
	}
	
	// Name : osTableProcessIducData
	// IN : 		ResultSet[] set - Result set list returned from the database
	//			Vector table_names - Table names (not used)
	// OUT : None
	// Return : NIducClientIducSet - Set of iduc tables for table modifications
	// Description : This method parses the list of results to determine the server
	//			     specific tables that are required to be re-fetched.
	public NIducClientIducSet osTableProcessIducData( ResultSet[] result_set,
													  Vector<String> table_names ) throws NIducException 
	{
		// We should only get 1 result set for an IDUC data return
		if( result_set.length != 1 )
			{
				// table_names is ignored here. Exactly one result set is accepted, so both zero
				// and several sets are rejected.
				throw new NIducException( "IDUCv1: Unexpected number of results in result set. Expected only 1, but got '" +
										  result_set.length + "'." );
			}
		NIducClientIducSet iduc_set = null;
		try
			{
				// Extract the metadata information from the result set
				ResultSetMetaData result_set_md = result_set[ 0 ].getMetaData();  
				// Extract the column number
				int col_count = result_set_md.getColumnCount();
				switch( col_count )
					{
					// Dispatch is by column count alone: 4 columns are read as gateway data and 2
					// as desktop data. Any other count is rejected.
					case NDE_IDUC_V1_GW_GETIDUC_COL_NUM :						
						// The gateway has returned iduc data for iduc table definitions
						iduc_set = buildGatewayIducSetTblEntry( result_set_md,
																result_set[ 0 ] );
						break;

					case NDE_IDUC_V1_DT_GETIDUC_COL_NUM :
						// The desktop has returned iduc data for iduc return table definitions
						iduc_set = buildDesktopIducSetTblEntry( result_set_md,
																result_set[ 0 ] );
						break;
						
					default :
						throw new NIducException( "IDUCv1: Unexpected number of columns in iduc results set data. " +
												  "Column number '" + col_count + "'." );
					}
			}
		catch( SQLException e )
			{
				throw new NIducException( "IDUCv1: Failed to process iduc data. [" +
										  e.getMessage() + "]" );
			}
		return( iduc_set );
	}
	
	// Name : getIducHostname
	// IN : None
	// OUT : None
	// Return : String
	// Description : This returns the iduc hostname that the client is 
	//				 connected to.	 
	public String getIducHostname()
	{
		// Return the iduc hostname
		return( iduc_host );
	}
	
	// Name : getIducPort
	// IN : None
	// OUT : None
	// Return : int
	// Description : This returns the iduc host port that the client is 
	//				 connected to.	 
	public int getIducPort()
	{
		// Return the iduc host port number
		return( iduc_port );
	}
	
	// Name : getIducSPID
	// IN : None
	// OUT : None
	// Return : int
	// Description : This returns the iduc spid that the client is 
	//				 connected to.	 
	public int getIducSPID()
	{
		// Return the iduc spid
		return( iduc_spid );
	}
	
	// Name : getIducConnHostDetails
	// IN : Connection conn - The database connection to issue the RPC on
	// OUT : None
	// Return : void
	// Description : This issues the RPC command to extract the host
	//				 details from the Server.	 
	private void getIducConnHostDetails( Connection conn ) throws NIducException 
	{
		// Issue the servers gethost RPC call
		ResultSet data_set =
			NIducClientConnHelper.iducRPCCall( conn, NIducClientConnV1.NDE_IDUCCTRL_RPC_GETHOST_NAME );
		// Extract the result row
		try
			{
				// Extract the metadata
				ResultSetMetaData data_set_md = data_set.getMetaData();
				// Get the column number
				int col_num = data_set_md.getColumnCount();
				// Check the column number
				if( col_num != NIducClientConnV1.NDE_IDUCCTRL_RPC_GETHOST_COLNUM )
					{
					// The gethost result must have exactly two columns, with the hostname in
					// column 1 and the spid in column 2. Only the first row is read, and any
					// further rows are ignored.
					throw new NIducException( "IDUCv1: Invalid column number in RPC results for '" +
											  NIducClientConnV1.NDE_IDUCCTRL_RPC_GETHOST_NAME + "'. " +
											  "Expected '" + NIducClientConnV1.NDE_IDUCCTRL_RPC_GETHOST_COLNUM +
											  "', but got '" + data_set_md.getColumnCount() + "'." );
					}
				// Extract the iduc hostname
				data_set.next();
				// Save the hostname
				iduc_host = data_set.getString( NIducClientConnV1.NDE_IDUC_RPC_GETHOST_SERVER_IDX );
				// Save the SPID for the host
				iduc_spid = data_set.getInt( NIducClientConnV1.NDE_IDUC_RPC_GETHOST_SPID_IDX ); 
			}
		catch( SQLException e )
			{
				throw new NIducException( "IDUCv1: Failed to extract result row from RPC results for '" +
										  NIducClientConnV1.NDE_IDUCCTRL_RPC_GETHOST_NAME + "'. [" + 
										  e.getMessage() + "]" );
			}
	}
		
	// Name : getIducConnPortDetails
	// IN : Connection conn - The database connection to issue the RPC on
	// OUT : None
	// Return : void
	// Description : This issues the RPC command to extract the port
	//				 details from the Server.	 
	private void getIducConnPortDetails( Connection conn ) throws NIducException 
	{
		// Issue the servers getport RPC call
		ResultSet data_set =
			NIducClientConnHelper.iducRPCCall( conn, NIducClientConnV1.NDE_IDUCCTRL_RPC_GETPORT_NAME );
		try
			{
				// Extract the metadata
				ResultSetMetaData data_set_md = data_set.getMetaData();
				// Get the column number
				int col_num = data_set_md.getColumnCount();
				// Check the column number
				if( col_num != NIducClientConnV1.NDE_IDUCCTRL_RPC_GETPORT_COLNUM )
					{
					// The getport result must have exactly one column holding the port as an
					// integer. Only the first row is used.
					throw new NIducException( "IDUCv1: Invalid column number in RPC results for '" +
											  NIducClientConnV1.NDE_IDUCCTRL_RPC_GETPORT_NAME + "'. " +
											  "Expected '" + NIducClientConnV1.NDE_IDUCCTRL_RPC_GETPORT_COLNUM +
											  "', but got '" + data_set_md.getColumnCount() + "'." );
					}
				// We only have 1 row returned so we check the value of it
				data_set.next();
				// Save the port value
				iduc_port =	data_set.getInt( NIducClientConnV1.NDE_IDUC_RPC_GETPORT_PORT_IDX );
			}
		catch( SQLException e )
			{
				throw new NIducException( "IDUCv1: Failed to extract result row from RPC results for '" +
										  NIducClientConnV1.NDE_IDUCCTRL_RPC_GETPORT_NAME + "'. [" + 
										  e.getMessage() + "]" );
			}
	}
	
	
	// Name : processGetIduc
	// IN : None
	// OUT : None
	// Return : NIducClientConnMsgGetIduc
	// Description : This processes the getiduc message from the client to 
	//				 extract the message, and determine the tables that we are interested
	//				 iduc data for.
	private NIducClientConnMsg processGetIduc() throws NIducException
	{
		// Since there is no interface semantics for extracting 
		// the tables they are listening to. We can just build the
		// connection message to say the client is interested in getting iduc
		// for status and journal tables.
		NIducClientConnMsgGetIduc conn_msg = 
			new NIducClientConnMsgGetIduc();
		// Status is added before journal, the same order in which the gateway builder adds its
		// tables.
		conn_msg.addTableName(  NIducClientConnV1.NDE_IDUC_CLIENTV1_STATUS_TBL );
		conn_msg.addTableName(  NIducClientConnV1.NDE_IDUC_CLIENTV1_JOURNAL_TBL );
		return( conn_msg );
	}
	
	// Name : buildGatewayIducSetTblEntry
	// IN : ResultSetMetaData result_set_md - Metadata for the iduc data result sets	
	//			ResultSet data_set - Contains the gateway iduc data, with the iduc
	//							 type, serial, server name and server serial columns.
	// OUT : None
	// Return : NIducClientIducSet - The status and journal table iduc entries
	// Description : This builds the status and journal table iduc entries
	//			 from the data set, sorting each row into the insert, update
	//			 and delete lists using the bits of the iduc type.
	private NIducClientIducSet buildGatewayIducSetTblEntry( ResultSetMetaData result_set_md,
															ResultSet data_set ) throws NIducException 
	{
		// Initialize the item set
		NIducClientIducSet iduc_set = new NIducClientIducSet();
		// An SQLException while defining columns or reading rows aborts the whole set, so no
		// partially filled tables are returned.
		try
			{
				// Create the status table entry
				NIducClientIducSetTbl status_tbl =
					new NIducClientIducSetTbl( NDE_IDUC_CLIENTV1_STATUS_TBL );
				// Create the journal table entry
				NIducClientIducSetTbl jrnl_tbl =
					new NIducClientIducSetTbl( NDE_IDUC_CLIENTV1_JOURNAL_TBL );
				// Populate the tables column information
				status_tbl.defineKeyColumns( result_set_md,
											 NDE_IDUC_V1_GW_GETIDUC_KEYCOL_NUM,
											 NDE_IDUC_V1_GW_GETIDUC_SERIAL_IDX );
				// Both tables take their key column definition from the same metadata, with one
				// key column and the serial column index 2. Status and journal items therefore
				// share one layout.
				jrnl_tbl.defineKeyColumns( result_set_md,
										   NDE_IDUC_V1_GW_GETIDUC_KEYCOL_NUM,
										   NDE_IDUC_V1_GW_GETIDUC_SERIAL_IDX );
				// Parse the iduc data to populate the iduc entries for the tables
				while( data_set.next() == true )
					{
						// Process the iduc item
						NIducClientIducSetItem item =
							buildIducSetTblItemEntry( data_set,
													  NDE_IDUC_V1_GW_GETIDUC_SERIAL_IDX,
													  NDE_IDUC_V1_GW_GETIDUC_KEYCOL_NUM,
													  true );
						// Take the iduc type and use it to determine how to update the
						// idents list
						int iduc_type = data_set.getInt( NIducClientConnV1.NDE_IDUC_V1_GW_GETIDUC_TYPE_IDX );
						// Take the iduc type and use it to determine how to update the
						// idents list
						if( ( iduc_type & NIducClientConnV1.NDE_IDUC_V1_GW_STATUS_INSERT ) == 
						    NIducClientConnV1.NDE_IDUC_V1_GW_STATUS_INSERT )
							{
							// Add the item to the inserts list
							status_tbl.addIducItemToInsert( item );
							}
						else if( ( iduc_type & NIducClientConnV1.NDE_IDUC_V1_GW_STATUS_UPDATE ) == 
								 NIducClientConnV1.NDE_IDUC_V1_GW_STATUS_UPDATE )
							{
							// Add the item to the updates list
							status_tbl.addIducItemToUpdate( item );
							}
						else if( ( iduc_type & NIducClientConnV1.NDE_IDUC_V1_GW_STATUS_DELETE ) ==
								 NIducClientConnV1.NDE_IDUC_V1_GW_STATUS_DELETE )
							{
							// Add the item to the deletes list
							status_tbl.addIducItemToDelete( item );
							}
						// Within each table only the first matching bit counts, checked in insert,
						// update, delete order, so type 6 (2|4) goes to the status updates only.
						// The journal bits are tested separately from the status bits, so one row
						// can land in both tables: type 9 (1|8) adds the same item to the status
						// inserts and the journal inserts. A type with none of the six bits set,
						// such as 0 or 64, is dropped without error.
						if( ( iduc_type & NIducClientConnV1.NDE_IDUC_V1_GW_JOURNAL_INSERT ) ==
							NIducClientConnV1.NDE_IDUC_V1_GW_JOURNAL_INSERT )
							{
							// Add the item to the inserts list
							jrnl_tbl.addIducItemToInsert( item );
							}
						else if( ( iduc_type & NIducClientConnV1.NDE_IDUC_V1_GW_JOURNAL_UPDATE ) ==
								 NIducClientConnV1.NDE_IDUC_V1_GW_JOURNAL_UPDATE )
							{
							// Add the item to the updates list
							jrnl_tbl.addIducItemToUpdate( item );
							}
						else if( ( iduc_type & NIducClientConnV1.NDE_IDUC_V1_GW_JOURNAL_DELETE ) ==
								 NIducClientConnV1.NDE_IDUC_V1_GW_JOURNAL_DELETE )
							{
							// Add the item to the deletes list
							jrnl_tbl.addIducItemToDelete( item );
							}
					}
				// Add the status table entries
				iduc_set.addIducTable( status_tbl );
				// Add the journal table entries
				iduc_set.addIducTable( jrnl_tbl );
			}
		catch( SQLException e )
			{
				throw new NIducException( "IDUCv1: Failed to define iduc data key columns for return tables. [" +
										  e.getMessage() + "]" );
			}
		return( iduc_set );
	}

	// Name : buildDesktopIducSetTblEntry
	// IN : ResultSetMetaData result_set_md - Metadata for the iduc data result sets	
	//			ResultSet data_set - Contains the desktop iduc data, with the iduc
	//							 type and serial columns.
	// OUT : None
	// Return : NIducClientIducSet - The status table iduc entries
	// Description : This builds the status table iduc entries from the
	//			 data set, sorting each row into the insert, update and
	//			 delete lists using the iduc type value.
	private NIducClientIducSet buildDesktopIducSetTblEntry( ResultSetMetaData result_set_md,
															ResultSet data_set ) throws NIducException 
	{
		// Initialize the item set
		NIducClientIducSet iduc_set = new NIducClientIducSet();
		try
			{
				// Create the status table entry
				NIducClientIducSetTbl status_tbl =
					new NIducClientIducSetTbl( NDE_IDUC_CLIENTV1_STATUS_TBL );
				// Populate the tables column information
				status_tbl.defineKeyColumns( result_set_md,
											 NDE_IDUC_V1_DT_GETIDUC_KEYCOL_NUM,
											 NDE_IDUC_V1_DT_GETIDUC_SERIAL_IDX );
				// Parse the iduc data to populate the iduc entries for the tables
				while( data_set.next() == true )
					{
						// Process the iduc item
						NIducClientIducSetItem item =
							buildIducSetTblItemEntry( data_set,
													  NDE_IDUC_V1_DT_GETIDUC_SERIAL_IDX,
													  NDE_IDUC_V1_DT_GETIDUC_KEYCOL_NUM,
													  false );
						// Take the iduc type and use it to determine how to update the
						// idents list
						int iduc_type = data_set.getInt( NIducClientConnV1.NDE_IDUC_V1_DT_GETIDUC_TYPE_IDX );
						// Take the iduc type and use it to determine how to update the
						// idents list
						switch( iduc_type )
							{
							// Desktop types are plain values 0, 1 and 2, not bit flags. Here 0
							// means insert, whereas on the gateway path a type of 0 selects no
							// list at all.
							case NDE_IDUC_V1_DT_STATUS_INSERT :
								// Add the item to the inserts list
								status_tbl.addIducItemToInsert( item );
								break;
								
							case NDE_IDUC_V1_DT_STATUS_UPDATE :
								// Add the item to the updates list
								status_tbl.addIducItemToUpdate( item );
								break;
								
							case NDE_IDUC_V1_DT_STATUS_DELETE :
								// Add the item to the deletes list
								status_tbl.addIducItemToDelete( item );
								break;
								
							default :
								// Any other type aborts the whole result set, including rows
								// already sorted, because the set is only returned after the loop
								// finishes.
								throw new NIducException( "IDUCv1: Unknown IDUC type. Got value '" +
														  iduc_type + "'." );
							}
					}
				// Add the status table entries
				iduc_set.addIducTable( status_tbl );
			}
		catch( SQLException e )
			{
				throw new NIducException( "IDUCv1: Failed to define iduc data key columns for return tables. [" +
										  e.getMessage() + "]" );
			}
		return( iduc_set );
	}
	
	// Name : buildIducSetTblItemEntry
	// IN : 
	//		ResultSet data_set - The getiduc RPC call result set
	//		int serial_col - The serial column index
	//		int key_col_num - The number of key columns
	//		boolean is_multi_srv - Whether the server name and serial columns are present
	// OUT : None
	// Return : NIducClientIducSetItem
	// Description : This builds the IDUC item holder for the
	//			   iduc item taken from the result set using the
	//			   column indices provided.	 
	private NIducClientIducSetItem buildIducSetTblItemEntry( ResultSet data_set,
															 int serial_col,
															 int key_col_num,
															 boolean is_multi_srv ) throws NIducException 
	{
		try 
			{
				// Extract the server name and serial if applicable
				String srv_name = "";
				int srv_serial = 0;
				// Server name and serial exist only in gateway data, in columns 3 and 4. Desktop
				// items keep the defaults set just above.
				if( is_multi_srv == true )
					{
					srv_name = data_set.getString( NDE_IDUC_V1_GW_GETIDUC_SERVNAME_IDX );
					srv_serial = data_set.getInt( NDE_IDUC_V1_GW_GETIDUC_SERVSERIAL_IDX );
					}
				// Build a new item entry
				NIducClientIducSetItem item = new NIducClientIducSetItem();
				// Define the item columns
				item.defineItemColumnValues( srv_name,
											 srv_serial,
											 data_set,
											 key_col_num,
											 serial_col );
				// Return the fully defined iduc set item
				return( item );
			}
		catch( SQLException e)
			{
				throw new NIducException( "IDUCv1: Failed to extract iduc data columns for current result row. [" +
										  e.getMessage() + "]" );				
			}
	}
}
