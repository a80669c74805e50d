/*
 * Contract that NIducClient hands its connection work to: connecting, waiting for and reading
 * server messages, host, SPID and port lookups, and turning IDUC query results into an IDUC set.
 */
package com.velvedex.omnibus.niduc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Vector;

public interface NIducClientConn
{
	public void connEstablish(Connection conn) throws NIducException;
	public void connShutdown() throws NIducException;

	public boolean isConnected();
	public NIducClientConnMsg pendingDataRead() throws NIducException;
	public boolean pendingDataWait(int timeout) throws NIducException;

	/**
	 * Entries in the result set array may be null where the query for that table failed.
	 */
	public NIducClientIducSet osTableProcessIducData(ResultSet[] result_set, Vector<String> table_list) throws NIducException;

	public String getIducHostname();
	public int getIducSPID();
	public int getIducPort();
}
