package com.velvedex.omnibus.niduc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velvedex.omnibus.stub.ObjectServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Arrays;
import java.util.Vector;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** NIducClient's jobs over the ObjectServer stand-in's real socket and SQL. */
public class NIducClientTest
{
	private static final String STATUS = ObjectServer.STATUS;
	private static final String JOURNAL = ObjectServer.JOURNAL;

	private final Logger logger = Logger.getAnonymousLogger();
	private ObjectServer server;

	@Before
	public void startServer() throws Exception
	{
		server = new ObjectServer("NCOMS");
	}

	@After
	public void stopServer() throws Exception
	{
		// Closing stops the listener and drops the linked clients.
		server.close();
	}

	private NIducClient connect(int level, Connection conn) throws NIducException
	{
		NIducClient client = new NIducClient(level, logger);
		client.connEstablish(conn);
		return client;
	}

	private static Vector<String> tables(String... names)
	{
		return new Vector<String>(Arrays.asList(names));
	}

	/** Reads the next message, which must arrive within five seconds. */
	private static NIducClientConnMsg next(NIducClient client) throws NIducException
	{
		// Waits at most five seconds, and asserting the result makes a missing message fail here
		// rather than reach pendingDataRead.
		assertTrue(client.pendingDataWait(5));
		return client.pendingDataRead();
	}

	/** What the default handler prints for the message. */
	private static String printed(NIducClient client, NIducClientConnMsg msg) throws NIducException
	{
		// System.out is swapped for a buffer while the default handler runs and is restored in
		// finally even if the handler throws; trim drops the trailing line break.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try
		{
			client.iducConnMsgProcess(msg);
		}
		finally
		{
			System.setOut(out);
		}
		return buffer.toString().trim();
	}

	/**
	 * Like Runnable but allowed to throw checked exceptions, so lambdas can wrap client calls that
	 * declare NIducException.
	 */
	private interface Call
	{
		void run() throws Exception;
	}

	private static void assertFails(String reason, Call call) throws Exception
	{
		try
		{
			call.run();
			fail("no failure: " + reason);
		}
		catch (NIducException e)
		{
			// Only NIducException is caught as the expected failure, so any other exception
			// escapes and fails the test; the message need only contain the reason.
			assertTrue(e.getMessage(), e.getMessage().contains(reason));
		}
	}

	private static void assertItems(NIducClientIducSetItemList items, Object... key_serials)
	{
		// Arguments alternate key value then ServerSerial, so the item count must be half their
		// number, and calling with no pairs asserts an empty list.
		assertEquals(key_serials.length / 2, items.getIducTableItemNumber());
		for (int idx = 0; idx < key_serials.length / 2; idx++)
		{
			assertEquals(key_serials[2 * idx], items.getIducTableItem(idx).getKeyColVals().get(0));
			assertEquals(key_serials[2 * idx + 1], items.getIducTableItem(idx).getServerSerial());
		}
	}

	@Test
	public void connectsAndShutsDownAtLevels21And2() throws Exception
	{
		// SPIDs go to sessions in opening order, so the first loop's session is 1 and the second's
		// is 2.
		int spid = 0;
		for (int level : new int[] { NIducClient.NDE_IDUC_LEVEL_VERSION_21, NIducClient.NDE_IDUC_LEVEL_VERSION_2 })
		{
			NIducClient client = connect(level, server.connect());
			assertTrue(client.isConnected());
			assertEquals("127.0.0.1", client.getIducHostname());
			assertEquals(++spid, client.getIducSPID());
			assertTrue(client.getIducPort() > 0);
			client.connShutdown();
			assertFalse(client.isConnected());
		}
	}

	@Test
	public void connectsAtLevel1() throws Exception
	{
		// The first session takes SPID 1 and gets no client, so seeing 2 shows the level 1 client
		// reports its own session's SPID.
		server.connect();	// SPID 1 goes to another session
		NIducClient client = connect(NIducClient.NDE_IDUC_LEVEL_VERSION_1, server.connect());
		assertTrue(client.isConnected());
		assertEquals("127.0.0.1", client.getIducHostname());
		assertEquals(2, client.getIducSPID());
		assertTrue(client.getIducPort() > 0);
		client.connShutdown();
		assertFalse(client.isConnected());
	}

	@Test
	public void registeredInterestDecidesWhatIsNotified() throws Exception
	{
		final Connection conn = server.connect();
		final NIducClient client = connect(NIducClient.NDE_IDUC_LEVEL_VERSION_21, conn);
		client.osTableUpdatesRegister(conn, STATUS);
		server.insert(STATUS, "a");
		server.insert(JOURNAL, "j");
		client.osFlushData(conn);
		// Only alerts.status is listed although alerts.journal also changed, because interest was
		// registered on status alone.
		assertEquals(tables(STATUS), ((NIducClientConnMsgGetIduc)next(client)).getTableList());

		client.osTableUpdatesUnregister(conn, STATUS);
		server.insert(STATUS, "b");
		client.osFlushData(conn);
		// With no table registered the flush sends nothing, so a one-second wait must time out,
		// and fetching status then fails because its interest is gone.
		assertFalse(client.pendingDataWait(1));
		assertFails("Failed to get iduc data for table", () -> client.osTableGetRawIducSingle(conn, STATUS));
	}

	@Test
	public void getIducNotificationsAreReadAtEachLevel() throws Exception
	{
		int[] levels = { NIducClient.NDE_IDUC_LEVEL_VERSION_21, NIducClient.NDE_IDUC_LEVEL_VERSION_2,
						 NIducClient.NDE_IDUC_LEVEL_VERSION_1 };
		for (int idx = 0; idx < levels.length; idx++)
		{
			Connection conn = server.connect();
			NIducClient client = connect(levels[idx], conn);
			// Level 1 cannot register tables, as level1RefusesTableRegistration shows, so that
			// client registers nothing.
			if (levels[idx] != NIducClient.NDE_IDUC_LEVEL_VERSION_1)
			{
				client.osTableUpdatesRegister(conn, STATUS);
				client.osTableUpdatesRegister(conn, JOURNAL);
			}
			server.insert(JOURNAL, "j" + idx);
			server.insert(STATUS, "s" + idx);
			// Flushing by the client's own SPID notifies only this session, and clients from
			// earlier loops have been shut down.
			client.osFlushClientData(conn, client.getIducSPID());
			NIducClientConnMsg msg = next(client);
			assertEquals(NIducClientConnMsg.NDE_IDUC_CLIENT_MSG_TYPE_GETIDUC, msg.getMsgType());
			assertEquals(tables(STATUS, JOURNAL), ((NIducClientConnMsgGetIduc)msg).getTableList());
			assertEquals("GETIDUC: [[alerts.status, alerts.journal]]", printed(client, msg));
			client.connShutdown();
		}
	}

	@Test
	public void clientRunDispatchesUntilStopped() throws Exception
	{
		final Vector<NIducClientConnMsg> received = new Vector<NIducClientConnMsg>();
		// The overridden SNDMSG handler counts messages and calls clientStop after the second,
		// which is what ends clientRun.
		NIducClient client = new NIducClient(NIducClient.NDE_IDUC_LEVEL_VERSION_21, logger)
		{
			public void processIducConnMsgSndMsg(NIducClientConnMsg conn_msg)
			{
				received.add(conn_msg);
				if (received.size() == 2)
					clientStop();
			}
		};
		client.connEstablish(server.connect());
		// Both messages are pushed before clientRun starts, so it must handle messages already
		// waiting on the socket.
		server.sndMsg(client.getIducSPID(), "one");
		server.sndMsg(client.getIducSPID(), "two");
		assertTrue(client.clientRun());
		assertEquals("two", ((NIducClientConnMsgSndMsg)received.get(1)).getMsgString());
	}

	@Test
	public void pushedMessagesAreDecodedAndPrinted() throws Exception
	{
		NIducClient client = connect(NIducClient.NDE_IDUC_LEVEL_VERSION_21, server.connect());
		int spid = client.getIducSPID();

		server.sndMsg(spid, "Hello all");
		NIducClientConnMsg msg = next(client);
		assertEquals("Hello all", ((NIducClientConnMsgSndMsg)msg).getMsgString());
		assertEquals("SNDMSG: [Hello all]", printed(client, msg));

		server.actCmd(spid, "run tool");
		msg = next(client);
		assertEquals("run tool", new String(((NIducClientConnMsgActCmd)msg).getCmdData()));
		// The 8 is the byte length of the command data "run tool".
		assertEquals("ACTCMD: [8][run tool]", printed(client, msg));

		server.evtFT(spid, "Critical", 'U', STATUS, new String[] { "Identifier:S:node1:ping" },
					 new String[] { "Severity:I:5", "Score:R:5.5" });
		NIducClientConnMsgEvtFT evtft = (NIducClientConnMsgEvtFT)next(client);
		assertEquals("Critical", evtft.getChannelName());
		assertEquals(NIducClientConnV2.NDE_IDUC_ACTION_TYPE_UPDATE, evtft.getActionType());
		assertEquals(STATUS, evtft.getTableName());
		NIducClientNamedValue key = (NIducClientNamedValue)evtft.getKeyvalList().get(0);
		assertEquals(NIducClientNamedValue.NDE_TYPE_STRING, key.getType());
		assertEquals(5, ((NIducClientNamedValue)evtft.getSummaryList().get(0)).getValue());
		assertEquals(5.5, ((NIducClientNamedValue)evtft.getSummaryList().get(1)).getValue());
		// The final [2] is the number of summary entries.
		assertEquals("EVTFT: [" + STATUS + "][[Identifier=node1:ping]][2]", printed(client, evtft));
	}

	@Test
	public void changeDataIsFetchedPerTableAtLevel2() throws Exception
	{
		Connection conn = server.connect();
		NIducClient client = connect(NIducClient.NDE_IDUC_LEVEL_VERSION_21, conn);
		client.osTableUpdatesRegister(conn, STATUS);
		client.osTableUpdatesRegister(conn, JOURNAL);
		// With a fresh server, a, b and j get Serials 1, 2 and 3. The update of a reports Serial 1
		// and the delete of b reports Serial 2.
		int a = server.insert(STATUS, "a");
		int b = server.insert(STATUS, "b");
		server.update(STATUS, "a");
		server.delete(STATUS, "b");
		int j = server.insert(JOURNAL, "j");

		NIducClientIducSet set = client.osTableGetIduc(conn, tables(STATUS, JOURNAL));
		assertEquals(2, set.getIducTableNumber());
		NIducClientIducSetTbl status = set.getIducTable(0);
		assertEquals(STATUS, status.getTableName());
		assertEquals("Identifier", status.getKeyColumnName(0));
		assertEquals(Types.VARCHAR, status.getKeyColumnType(0));
		assertEquals(ObjectServer.STRING_SIZE, status.getKeyColumnSize(0));
		assertItems(status.getInsertList(), "a", a, "b", b);
		assertItems(status.getUpdateList(), "a", a);
		assertItems(status.getDeleteList(), "b", b);
		assertEquals("NCOMS", status.getDeleteList().getIducTableItem(0).getServerName());
		NIducClientIducSetTbl journal = set.getIducTable(1);
		assertEquals("KeyField", journal.getKeyColumnName(0));
		assertItems(journal.getInsertList(), "j", j);

		server.delete(JOURNAL, "j");
		set = client.osTableGetIducSingle(conn, tables(JOURNAL));
		assertEquals(1, set.getIducTableNumber());
		// The first fetch consumed this session's journal insert, so only the later delete is
		// left, and a second status fetch is likewise empty.
		assertItems(set.getIducTable(0).getInsertList());
		assertItems(set.getIducTable(0).getDeleteList(), "j", j);
		assertItems(client.osTableGetIduc(conn, tables(STATUS)).getIducTable(0).getInsertList());
	}

	@Test
	public void changeDataIsFetchedAtLevel1InGatewayAndDesktopForms() throws Exception
	{
		Connection gateway = server.connect();
		Connection desktop = server.connectDesktop();
		NIducClient gw_client = connect(NIducClient.NDE_IDUC_LEVEL_VERSION_1, gateway);
		NIducClient dt_client = connect(NIducClient.NDE_IDUC_LEVEL_VERSION_1, desktop);
		int a = server.insert(STATUS, "a");
		server.update(STATUS, "a");
		int j = server.insert(JOURNAL, "j");
		server.update(JOURNAL, "j");
		server.delete(JOURNAL, "j");
		server.delete(STATUS, "a");

		// A null table list at level 1 returns every changed table. Status is index 0 although its
		// delete came last, so rows are grouped by table.
		NIducClientIducSet set = gw_client.osTableGetIduc(gateway, null);
		assertEquals(2, set.getIducTableNumber());
		NIducClientIducSetTbl status = set.getIducTable(0);
		assertEquals(STATUS, status.getTableName());
		// In the gateway form the key column is the integer Serial, so each item's key value
		// equals its ServerSerial.
		assertEquals("Serial", status.getKeyColumnName(0));
		assertEquals(Types.INTEGER, status.getKeyColumnType(0));
		assertItems(status.getInsertList(), a, a);
		assertItems(status.getUpdateList(), a, a);
		assertItems(status.getDeleteList(), a, a);
		assertEquals("NCOMS", status.getInsertList().getIducTableItem(0).getServerName());
		NIducClientIducSetTbl journal = set.getIducTable(1);
		assertEquals(JOURNAL, journal.getTableName());
		assertItems(journal.getInsertList(), j, j);
		assertItems(journal.getUpdateList(), j, j);
		assertItems(journal.getDeleteList(), j, j);

		set = dt_client.osTableGetIducSingle(desktop, tables(STATUS));
		assertEquals(1, set.getIducTableNumber());
		status = set.getIducTable(0);
		// The desktop form carries only Type and Serial, so ServerSerial comes back 0 and the
		// server name empty, and journal rows are absent.
		assertItems(status.getInsertList(), a, 0);
		assertItems(status.getUpdateList(), a, 0);
		assertItems(status.getDeleteList(), a, 0);
		assertEquals("", status.getInsertList().getIducTableItem(0).getServerName());
	}

	@Test
	public void flushNotifiesAllClientsOrOne() throws Exception
	{
		Connection conn1 = server.connect();
		Connection conn2 = server.connect();
		NIducClient client1 = connect(NIducClient.NDE_IDUC_LEVEL_VERSION_21, conn1);
		NIducClient client2 = connect(NIducClient.NDE_IDUC_LEVEL_VERSION_21, conn2);
		client1.osTableUpdatesRegister(conn1, STATUS);
		client2.osTableUpdatesRegister(conn2, STATUS);
		server.insert(STATUS, "a");

		// A flush with a SPID notifies only that session, so client2 hears it and client1 gets
		// nothing within a second.
		client1.osFlushClientData(conn1, client2.getIducSPID());
		assertEquals(tables(STATUS), ((NIducClientConnMsgGetIduc)next(client2)).getTableList());
		assertFalse(client1.pendingDataWait(1));

		// Neither client has fetched, so both still hold changes and the plain flush notifies
		// both.
		client2.osFlushData(conn2);
		assertEquals(tables(STATUS), ((NIducClientConnMsgGetIduc)next(client1)).getTableList());
		assertEquals(tables(STATUS), ((NIducClientConnMsgGetIduc)next(client2)).getTableList());
	}

	@Test
	public void badMessagesAreRefused() throws Exception
	{
		final NIducClient client = connect(NIducClient.NDE_IDUC_LEVEL_VERSION_21, server.connect());
		int spid = client.getIducSPID();
		// iduc3 is not a header the client accepts.
		server.pushRaw(spid, "c:iduc3 00000000");
		assertFails("Invalid IDUC server message header", () -> next(client));
		// Version 02 is above the highest actcmd version the client supports, and X below is no
		// known action.
		server.push(spid, "s:actcmd:02:cmd");
		assertFails("greater than max supported version", () -> next(client));
		server.evtFT(spid, "Critical", 'X', STATUS, new String[] { "Identifier:S:a" }, new String[0]);
		assertFails("Failed to determine action type", () -> next(client));
	}

	@Test
	public void callsCheckTheConnectionState() throws Exception
	{
		final NIducClient client = new NIducClient(NIducClient.NDE_IDUC_LEVEL_VERSION_21, logger);
		// Before connecting, the wait and clientRun return false rather than throw, while shutdown
		// and read throw.
		assertFalse(client.pendingDataWait(NIducClient.NDE_IDUC_CLIENT_NOWAIT));
		assertFalse(client.clientRun());
		assertFails("Not connected", () -> client.connShutdown());
		assertFails("Not connected", () -> client.pendingDataRead());
		client.connEstablish(server.connect());
		// A second connEstablish is refused and the first link stays up.
		assertFails("Already connected", () -> client.connEstablish(server.connect()));
		assertTrue(client.isConnected());
	}

	@Test
	public void connectingFailsWhenNothingListens() throws Exception
	{
		final Connection conn = server.connect();
		server.close();
		for (int level : new int[] { NIducClient.NDE_IDUC_LEVEL_VERSION_21, NIducClient.NDE_IDUC_LEVEL_VERSION_1 })
		{
			final NIducClient client = new NIducClient(level, logger);
			assertFails("Failed to create connection", () -> client.connEstablish(conn));
			assertFalse(client.isConnected());
		}
	}

	@Test
	public void level1RefusesTableRegistration() throws Exception
	{
		final Connection conn = server.connect();
		final NIducClient client = new NIducClient(NIducClient.NDE_IDUC_LEVEL_VERSION_1, logger);
		// Level 1 refuses registration even though the client was never connected.
		assertFails("not supported", () -> client.osTableUpdatesRegister(conn, STATUS));
		assertFails("not supported", () -> client.osTableUpdatesUnregister(conn, STATUS));
	}

	@Test
	public void aTableWhoseChangeDataFailsIsSkippedButSingleFetchThrows() throws Exception
	{
		final Connection conn = server.connect();
		final NIducClient client = connect(NIducClient.NDE_IDUC_LEVEL_VERSION_21, conn);
		client.osTableUpdatesRegister(conn, JOURNAL);
		server.insert(JOURNAL, "j");

		// Failures are per table: status has no registered interest and alerts.missing does not
		// exist, so both give null while journal still returns rows.
		ResultSet[] raw = client.osTableGetRawIduc(conn, tables(STATUS, "alerts.missing", JOURNAL));
		assertNull(raw[0]);
		assertNull(raw[1]);
		assertTrue(raw[2].next());
		// Column 4 is the key column, after Type, ServerName and ServerSerial.
		assertEquals("j", raw[2].getString(4));

		server.insert(JOURNAL, "k");
		NIducClientIducSet set = client.osTableGetIduc(conn, tables("alerts.missing", JOURNAL));
		assertEquals(1, set.getIducTableNumber());
		// k is the second row inserted, so its Serial is 2, and the set holds only journal because
		// the missing table is skipped.
		assertItems(set.getIducTable(0).getInsertList(), "k", 2);
		// The single-table fetch throws instead of skipping, and the message names the failing
		// table.
		assertFails("Failed to get iduc data for table 'alerts.status'",
					() -> client.osTableGetIducSingle(conn, tables(STATUS)));
	}
}
