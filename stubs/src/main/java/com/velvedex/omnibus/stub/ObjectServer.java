/*
 * STAND-IN: this is not the Omnibus ObjectServer, which cannot be had here. It is a small
 * working replacement of the parts that niduc uses, for its tests and its example:
 * JDBC sessions (each with its own SPID) that answer the IDUC SQL, two tables whose changes
 * are remembered per session until fetched, and an IDUC listener on 127.0.0.1 that links
 * clients (levels 1, 2 and 2.1), sends them notifications and pushes messages to them.
 */
package com.velvedex.omnibus.stub;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

public class ObjectServer implements Closeable
{
	public static final String STATUS = "alerts.status";
	public static final String JOURNAL = "alerts.journal";

	/** Change types as `get iduc on T;` returns them. */
	private static final int INSERT = 1;
	private static final int UPDATE = 2;
	private static final int DELETE = 3;

	/** Display size of the string columns. */
	public static final int STRING_SIZE = 64;

	/** Separator of the EVTFT entries (ESC BS). */
	private static final String EVTFT_SEP = "\u001b\u0008";

	private static final Pattern IDUC_ON = Pattern.compile("(register|unregister|get) iduc on (\\S+);");
	private static final Pattern FLUSH = Pattern.compile("flush iduc( (\\d+))?;");

	/** One change to a table row. */
	private static class Change
	{
		final String table;
		final int type;
		final String key;
		final int serial;

		Change(String table, int type, String key, int serial)
		{
			this.table = table;
			this.type = type;
			this.key = key;
			this.serial = serial;
		}
	}

	/** One JDBC session, and the IDUC client linked with its SPID. */
	private static class Session
	{
		final int spid;
		final boolean desktop;
		final Set<String> registered = new LinkedHashSet<String>();
		final List<Change> changes = new ArrayList<Change>();
		int level;
		OutputStream client;
		boolean notify;

		Session(int spid, boolean desktop)
		{
			this.spid = spid;
			this.desktop = desktop;
		}
	}

	private final String name;
	private final ServerSocket listener;
	private final Map<String, String> key_columns = new LinkedHashMap<String, String>();
	private final Map<String, Map<String, Integer>> tables = new HashMap<String, Map<String, Integer>>();
	private final Map<Integer, Session> sessions = new LinkedHashMap<Integer, Session>();
	private int last_serial = 0;
	private int last_spid = 0;

	/**
	 * Starts the stand-in: its tables are empty and it listens for IDUC clients on 127.0.0.1
	 * at a free port.
	 *
	 * @param name  The server name that the change data carries.
	 */
	public ObjectServer(String name) throws IOException
	{
		this.name = name;
		key_columns.put(STATUS, "Identifier");
		key_columns.put(JOURNAL, "KeyField");
		for (String table : key_columns.keySet())
			tables.put(table, new HashMap<String, Integer>());

		listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(new Runnable()
		{
			public void run()
			{
				acceptClients();
			}
		}, "objectserver-iduc");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Opens a session. */
	public Connection connect()
	{
		return openSession(false);
	}

	/** Opens a session as a desktop: its `get iduc;` answers in the desktop form. */
	public Connection connectDesktop()
	{
		return openSession(true);
	}

	/** Inserts a row and returns the Serial it was given. */
	public synchronized int insert(String table, String key)
	{
		int serial = ++last_serial;
		tables.get(table).put(key, serial);
		record(new Change(table, INSERT, key, serial));
		return serial;
	}

	public synchronized void update(String table, String key)
	{
		record(new Change(table, UPDATE, key, tables.get(table).get(key)));
	}

	public synchronized void delete(String table, String key)
	{
		record(new Change(table, DELETE, key, tables.get(table).remove(key)));
	}

	/** Sends the level 2.1 client of session spid a message with the given payload. */
	public synchronized void push(int spid, String payload) throws IOException
	{
		byte[] bytes = payload.getBytes("UTF-8");
		pushRaw(spid, "c:iduc2 " + String.format("%08d", bytes.length) + payload);
	}

	/** Sends the client of session spid the given bytes as they are. */
	public synchronized void pushRaw(int spid, String msg) throws IOException
	{
		Session session = sessions.get(spid);
		if (session == null || session.client == null)
			throw new IOException("No IDUC client is linked for SPID " + spid + ".");
		session.client.write(msg.getBytes("UTF-8"));
		session.client.flush();
	}

	public void sndMsg(int spid, String text) throws IOException
	{
		push(spid, "s:sndmsg:01:" + text);
	}

	public void actCmd(int spid, String command) throws IOException
	{
		push(spid, "s:actcmd:01:" + command);
	}

	/**
	 * Sends an EVTFT message: the key and summary entries are "name:type char:value".
	 *
	 * @param action  'I', 'U' or 'D'.
	 */
	public void evtFT(int spid, String channel, char action, String table, String[] keys, String[] summary) throws IOException
	{
		push(spid, "s:evtft:02:" + channel + EVTFT_SEP + action + table + ":" +
			 evtFTValues(keys) + evtFTValues(summary));
	}

	/** Stops listening and drops the linked IDUC clients; the sessions still answer SQL. */
	public synchronized void close() throws IOException
	{
		listener.close();
		for (Session session : sessions.values())
		{
			if (session.client != null)
				session.client.close();
			session.client = null;
		}
	}

	private static String evtFTValues(String[] entries)
	{
		StringBuilder values = new StringBuilder(entries.length + ":");
		for (String entry : entries)
			values.append(entry).append(EVTFT_SEP);
		return values.toString();
	}

	private void record(Change change)
	{
		for (Session session : sessions.values())
			session.changes.add(change);
	}

	private synchronized Connection openSession(boolean desktop)
	{
		final Session session = new Session(++last_spid, desktop);
		sessions.put(session.spid, session);
		return (Connection)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class },
			new InvocationHandler()
			{
				public Object invoke(Object proxy, Method method, Object[] args) throws SQLException
				{
					if (method.getName().equals("prepareCall"))
						return statement(session, (String)args[0]);
					if (method.getName().equals("createStatement") && args == null)
						return statement(session, null);
					throw new SQLFeatureNotSupportedException("Connection." + method.getName());
				}
			});
	}

	/** A statement of the session; a prepared call runs its own SQL, a plain statement the SQL it is given. */
	private CallableStatement statement(final Session session, final String call)
	{
		return (CallableStatement)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { CallableStatement.class },
			new InvocationHandler()
			{
				public Object invoke(Object proxy, Method method, Object[] args) throws SQLException
				{
					boolean has_sql = args != null && args.length == 1 && args[0] instanceof String;
					if (method.getName().equals("executeQuery") && (has_sql || call != null))
						return execute(session, has_sql ? (String)args[0] : call);
					if (method.getName().equals("executeUpdate") && has_sql)
					{
						execute(session, (String)args[0]);
						return 0;
					}
					if (method.getName().equals("close"))
						return null;	// its result sets hold no server resources
					throw new SQLFeatureNotSupportedException("Statement." + method.getName());
				}
			});
	}

	private synchronized ResultSet execute(Session session, String sql) throws SQLException
	{
		String host = listener.getInetAddress().getHostAddress();
		sql = sql.trim();
		if (sql.equals("{call rp_gethostport}"))
			return result(Collections.singletonList(new Object[] { host, listener.getLocalPort(), session.spid }),
						  "Host", Types.VARCHAR, "Port", Types.INTEGER, "SPID", Types.INTEGER);
		if (sql.equals("{call rp_gethost}"))
			return result(Collections.singletonList(new Object[] { host, session.spid }), "Host", Types.VARCHAR, "SPID", Types.INTEGER);
		if (sql.equals("{call rp_getport}"))
			return result(Collections.singletonList(new Object[] { listener.getLocalPort() }), "Port", Types.INTEGER);

		Matcher match = IDUC_ON.matcher(sql);
		if (match.matches())
		{
			String table = match.group(2);
			if (!key_columns.containsKey(table))
				throw new SQLException("Table '" + table + "' does not exist.");
			if (match.group(1).equals("register"))
				session.registered.add(table);
			else if (match.group(1).equals("unregister"))
				session.registered.remove(table);
			else if (!session.registered.contains(table))
				throw new SQLException("No iduc interest is registered on table '" + table + "'.");
			else
				return getIducOn(session, table);
			return null;
		}
		if (sql.equals("get iduc;"))
			return getIduc(session);

		match = FLUSH.matcher(sql);
		if (match.matches())
		{
			for (Session client : sessions.values())
			{
				if (!client.changes.isEmpty() &&
					(match.group(2) == null || client.spid == Integer.parseInt(match.group(2))))
				{
					client.notify = true;
					deliver(client);
				}
			}
			return null;
		}
		throw new SQLException("Unsupported SQL: " + sql);
	}

	/** The changes to one table since the session last asked: type, server name and serial, key. */
	private ResultSet getIducOn(Session session, String table) throws SQLException
	{
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Iterator<Change> it = session.changes.iterator(); it.hasNext(); )
		{
			Change change = it.next();
			if (change.table.equals(table))
			{
				rows.add(new Object[] { change.type, name, change.serial, change.key });
				it.remove();
			}
		}
		return result(rows, "Type", Types.INTEGER, "ServerName", Types.VARCHAR, "ServerSerial", Types.INTEGER,
					  key_columns.get(table), Types.VARCHAR);
	}

	/**
	 * The level 1 change data since the session last asked: the gateway form gives the type bits
	 * (alerts.status 1, 2, 4; alerts.journal 8, 16, 32), Serial, server name and serial; the desktop
	 * form gives the alerts.status changes only, type 0, 1 or 2 and Serial.
	 */
	private ResultSet getIduc(Session session) throws SQLException
	{
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Change change : session.changes)
		{
			if (!session.desktop)
				rows.add(new Object[] { (1 << (change.type - 1)) << (change.table.equals(JOURNAL) ? 3 : 0),
										change.serial, name, change.serial });
			else if (change.table.equals(STATUS))
				rows.add(new Object[] { change.type - 1, change.serial });
		}
		session.changes.clear();
		if (session.desktop)
			return result(rows, "Type", Types.INTEGER, "Serial", Types.INTEGER);
		return result(rows, "Type", Types.INTEGER, "Serial", Types.INTEGER, "ServerName", Types.VARCHAR,
					  "ServerSerial", Types.INTEGER);
	}

	/** Sends a flushed session's notification once its IDUC client is linked. */
	private void deliver(Session session)
	{
		if (!session.notify || session.client == null)
			return;
		session.notify = false;
		StringBuilder tbl_list = new StringBuilder();
		for (String table : session.registered)
		{
			for (Change change : session.changes)
			{
				if (change.table.equals(table))
				{
					tbl_list.append(tbl_list.length() == 0 ? "" : " ").append(table);
					break;
				}
			}
		}
		try
		{
			if (session.level == 1)
				pushRaw(session.spid, "c:iduc\n");
			else if (tbl_list.length() > 0)
				push(session.spid, (session.level == 21 ? "s:getiduc:01:" : "") + tbl_list);
		}
		catch (IOException e)
		{
			session.client = null;	// the client has gone
		}
	}

	private void acceptClients()
	{
		try
		{
			while (true)
			{
				Socket socket = listener.accept();
				byte[] buffer = new byte[64];
				int len = socket.getInputStream().read(buffer);
				link(socket, new String(buffer, 0, Math.max(len, 0), "UTF-8"));
			}
		}
		catch (IOException e)
		{
			// the listener is closed
		}
	}

	/** Links a client by its link message: "iducv21,<spid>", "iducv2,<spid>" or a bare "<spid>" (level 1). */
	private synchronized void link(Socket socket, String link_msg) throws IOException
	{
		int level = link_msg.startsWith("iducv21,") ? 21 : link_msg.startsWith("iducv2,") ? 2 : 1;
		Session session = sessions.get(Integer.valueOf(link_msg.substring(link_msg.indexOf(',') + 1)));
		if (session == null || listener.isClosed())	// a client accepted while the stand-in was closing
		{
			socket.close();
			return;
		}
		session.level = level;
		session.client = socket.getOutputStream();
		if (level != 1)
			pushRaw(session.spid, "c:connack\n");
		deliver(session);
	}

	/** A result set of the rows, with columns given as name, type pairs. */
	private static ResultSet result(List<Object[]> rows, Object... columns) throws SQLException
	{
		RowSetMetaDataImpl meta = new RowSetMetaDataImpl();
		meta.setColumnCount(columns.length / 2);
		for (int col = 1; col <= columns.length / 2; col++)
		{
			int type = (Integer)columns[2 * col - 1];
			meta.setColumnName(col, (String)columns[2 * col - 2]);
			meta.setColumnLabel(col, (String)columns[2 * col - 2]);
			meta.setColumnType(col, type);
			meta.setColumnDisplaySize(col, type == Types.VARCHAR ? STRING_SIZE : 11);
		}
		CachedRowSet result = RowSetProvider.newFactory().createCachedRowSet();
		result.setMetaData(meta);
		for (Object[] row : rows)
		{
			result.moveToInsertRow();
			for (int col = 1; col <= row.length; col++)
				result.updateObject(col, row[col - 1]);
			result.insertRow();
		}
		result.moveToCurrentRow();
		result.beforeFirst();
		return result;
	}
}
