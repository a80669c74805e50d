package com.velvedex.omnibus.example;

import com.velvedex.omnibus.niduc.NIducClient;
import com.velvedex.omnibus.niduc.NIducClientIducSet;
import com.velvedex.omnibus.niduc.NIducClientIducSetItem;
import com.velvedex.omnibus.niduc.NIducClientIducSetItemList;
import com.velvedex.omnibus.niduc.NIducClientIducSetTbl;
import com.velvedex.omnibus.stub.ObjectServer;

import java.sql.Connection;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * niduc's example: a level 2.1 client of the ObjectServer stand-in (stubs/) registers interest in
 * alerts.status, is notified of the rows the stand-in changes, fetches and prints the change data,
 * then receives a message that the stand-in pushes.
 */
public class NIducExample
{
	public static void main(String[] args) throws Exception
	{
		ObjectServer server = new ObjectServer("NCOMS");
		Connection conn = server.connect();

		NIducClient client = new NIducClient(NIducClient.NDE_IDUC_LEVEL_VERSION_21,
											 Logger.getLogger("com.velvedex.omnibus.example"));
		client.connEstablish(conn);
		System.out.println("Connected to " + client.getIducHostname() + ":" + client.getIducPort() +
						   " as SPID " + client.getIducSPID());
		client.osTableUpdatesRegister(conn, ObjectServer.STATUS);

		/* The stand-in changes rows, and the flush notifies the client. */
		server.insert(ObjectServer.STATUS, "node1:ping");
		server.insert(ObjectServer.STATUS, "node2:ping");
		server.update(ObjectServer.STATUS, "node1:ping");
		server.delete(ObjectServer.STATUS, "node2:ping");
		client.osFlushData(conn);
		if (client.pendingDataWait(5))
			client.iducConnMsgProcess(client.pendingDataRead());

		/* Fetch the change data and print every item. */
		Vector<String> tbl_list = new Vector<String>();
		tbl_list.add(ObjectServer.STATUS);
		NIducClientIducSet iduc_set = client.osTableGetIduc(conn, tbl_list);
		for (int idx = 0; idx < iduc_set.getIducTableNumber(); idx++)
		{
			NIducClientIducSetTbl iduc_tbl = iduc_set.getIducTable(idx);
			printItems("INSERT", iduc_tbl, iduc_tbl.getInsertList());
			printItems("UPDATE", iduc_tbl, iduc_tbl.getUpdateList());
			printItems("DELETE", iduc_tbl, iduc_tbl.getDeleteList());
		}

		/* Receive a message pushed by the server. */
		server.sndMsg(client.getIducSPID(), "Hello from NCOMS");
		if (client.pendingDataWait(5))
			client.iducConnMsgProcess(client.pendingDataRead());

		client.osTableUpdatesUnregister(conn, ObjectServer.STATUS);
		client.connShutdown();
		server.close();
	}

	private static void printItems(String action, NIducClientIducSetTbl iduc_tbl, NIducClientIducSetItemList items)
	{
		for (int idx = 0; idx < items.getIducTableItemNumber(); idx++)
		{
			NIducClientIducSetItem item = items.getIducTableItem(idx);
			System.out.println(action + ": " + iduc_tbl.getTableName() + " " + item.getServerName() + ":" +
							   item.getServerSerial() + " " + iduc_tbl.getKeyColumnName(0) + "=" + item.getKeyColVals());
		}
	}
}
