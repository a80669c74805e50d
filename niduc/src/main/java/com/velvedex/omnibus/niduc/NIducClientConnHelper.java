package com.velvedex.omnibus.niduc;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NIducClientConnHelper
{
	/**
	 * Wraps rpc_call in the JDBC call escape, inserted verbatim, e.g. "proc()" becomes "{call
	 * proc()}".
	 */
	public static ResultSet iducRPCCall(Connection conn, String rpc_call) throws NIducException
	{
		try (CallableStatement call_stmt = conn.prepareCall("{call " + rpc_call + "}"))
		{
			/*
			 * Executes the RPC query and returns the result set object
			 * wrapped for use in pulling multiple result tables.
			 */
            ResultSet result_set = call_stmt.executeQuery();
			return new NIducClientResultSet(result_set);
		}
		catch (SQLException e)
		{
			throw new NIducException
				("IDUCvX: Failed to call RPC '" +
				 rpc_call + "'. [" + e.getMessage() + "]");
		}
	}

	/* Wait for data on the IDUC server connection socket. */
	public static boolean pendingDataWait(NIducSocket socket, int timeout) throws NIducException
	{
		try
		{
			int time_to_wait;
			int wait_count;
			int msec_wait_time;

			/* Get number of milliseconds to wait for. */
			switch (timeout)
			{
				// NOWAIT leaves time_to_wait at 0, so the loop checks the socket exactly once.
				case NIducClient.NDE_IDUC_CLIENT_NOWAIT:
					time_to_wait = 0;
					wait_count = 0;
					msec_wait_time = NIducClient.NDE_IDUC_CLIENT_NOWAIT;
					break;

				case NIducClient.NDE_IDUC_CLIENT_BLOCK:
					time_to_wait = NIducClient.NDE_IDUC_CLIENT_MSEC_WAIT;
					wait_count = 0;
					msec_wait_time = NIducClient.NDE_IDUC_CLIENT_MSEC_WAIT;
					break;

				default:
					// E.g. timeout 2 gives 2000 ms spent in 50 ms steps, at most 40 waits. Other
					// negative values besides NOWAIT give a non-positive total, so only one check
					// is made.
					time_to_wait = timeout * NIducClient.NDE_IDUC_CLIENT_MSECINSEC;
					wait_count = NIducClient.NDE_IDUC_CLIENT_MSEC_WAIT;
					msec_wait_time = NIducClient.NDE_IDUC_CLIENT_MSEC_WAIT;
					break;
			}

			boolean data_available;
			/* Check for incoming data at least once; a zero wait_count keeps waiting until data arrives. */
			do
			{
				/* Wait for incoming data. */
				data_available = socket.pendingDataWait(msec_wait_time);
				time_to_wait -= wait_count;
			}
			while (time_to_wait > 0 && !data_available);

			/* Return whether data is available. */
			return data_available;
		}
		catch (NIducException e)
		{
			// Socket failures reach the caller unchanged.
			throw e;
		}
	}

	public static boolean iducSocketWriteMsg(NIducSocket socket, String msg_buf, Logger msg_logger) throws NIducException
	{
		// The guard skips building the message string when FINE is off; at FINE the full message
		// text is logged.
		if (msg_logger.isLoggable(Level.FINE))
			msg_logger.log(Level.FINE, "[IDUCvX]: Debug: IDUC Message Write [" + msg_buf + "]");

		return socket.writeMsg(msg_buf);
	}

	public static String iducSocketReadMsg(NIducSocket socket, int msg_size, Logger msg_logger) throws NIducException
	{
		String msg_buf = socket.readMsg(msg_size);

		if (msg_logger.isLoggable(Level.FINE))
			msg_logger.log(Level.FINE, "[IDUCvX]: Debug: IDUC Message Read [" + msg_buf + "]");

		return msg_buf;
	}
}
