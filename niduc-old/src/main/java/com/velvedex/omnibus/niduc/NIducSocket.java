package com.velvedex.omnibus.niduc;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

/**
 * Format IDUCvX Socket Channel
 */

public class NIducSocket
{

  /* IDUCvX Socket Channel Control Constants */
  public static final int NDE_IDUC_SOCKET_CHECK_NOWAIT = -1;
  /**
   * -1 (NOWAIT) makes pendingDataWait use selectNow. 0 (BLOCK) passed straight to select waits
   * without limit, per the Selector API.
   */
  public static final int NDE_IDUC_SOCKET_CHECK_BLOCK = 0;

  /**
   * Seconds the read and write loops keep retrying before giving up.
   */
  private static final int NDE_IDUC_SOCKET_TIMEOUT = 10;
  /**
   * Seconds the constructor waits for the connection when blocking is true.
   */
  private static final int NDE_IDUC_SOCKET_CONNECT_TIMEOUT = 30;

  //////////////////////////////////////////////////////////////////////
  // Private Socket Control Components Members

  private SocketChannel iduc_sockch = null;
  private Selector iduc_select = null;

  //////////////////////////////////////////////////////////////////////
  // Constructor & Destructor

  public NIducSocket(String host, int port, boolean blocking)
    throws NIducException
  {
    // The connect is started non-blocking. With blocking false, the constructor may return before
    // the connection completes, and the caller must check finishConnect or isConnected. On any
    // failure, whatever was opened is closed before the exception leaves.
    try {
      /* Create the Socket Channel */
      this.iduc_sockch = createSocketChannel(host, port);

      /* Wait for connection to complete */
      if (blocking)
        waitForConnectionCompletion(NDE_IDUC_SOCKET_CONNECT_TIMEOUT);

      /* Create selector and register read interest */
      this.iduc_select = Selector.open();

      // A channel that is still connecting may be registered; read readiness is reported once data
      // arrives.
      this.iduc_sockch.register(
        this.iduc_select, SelectionKey.OP_READ);
    } catch (IOException ioe) {
      finalize();
      throw new NIducException(ioe.getMessage(), NIducException.NDE_IDUC_IOEXCEPTION_FAILURE);
    } catch (NIducException iduce) {
      finalize();
      throw iduce;
    }	// catch (NIducException iduce)
  }	// NIducSocket()

  /**
   * Also called directly by the constructor on failure. If closing throws, both references are
   * dropped.
   */
  protected void finalize()
  {
    try {
      if (iduc_sockch != null)
        iduc_sockch.close();
      if (iduc_select != null)
        iduc_select.close();
    } catch (IOException e) {
      iduc_sockch = null;
      iduc_select = null;
    }
  }	// protected void finalize()

  //////////////////////////////////////////////////////////////////////

  /**
   * Shutdown NIducSocket and release control components
   * <p/>
   *
   * @exception NIducException (NDE_IDUC_ECODE_CLIENT)
   */
  public void shutdown()
    throws NIducException
  {
    // Leaves both fields null, so no other method can be used afterwards.
    try {
      /* Release the System Resources */
      iduc_sockch.close();
      iduc_sockch = null;
      iduc_select.close();
      iduc_select = null;
    } catch (IOException e) {
      throw new NIducException(e.getMessage(), NIducException.NDE_IDUC_IOEXCEPTION_FAILURE);
    }	// catch (e)
  }	// public void shutdown()

  /**
   * Is the connection with the ObjectServer fully established?
   * This call will throw an NIducException exception in case of
   * error.
   * <p/>
   * The call takes no effect if connection
   * is already established successfully or this channel was not
   * in the connection pending state.
   * <p/>
   *
   * @return true if the connection has been successfully established; otherwise
   *         false.
   *
   * @exception NIducException if the connection could not be
   *                            established due to an I/O error.
   *
   * @see java.nio.channels.SocketChannel#finishConnect()
   */
  public boolean finishConnect()
    throws NIducException
  {
    try {
      // Returns true at once on a connected channel, and false while a non-blocking connect is
      // still pending.
      return this.iduc_sockch.finishConnect();
    } catch (IOException ioe) {
      throw new NIducException(ioe.getMessage(), NIducException.NDE_IDUC_IOEXCEPTION_FAILURE);
    }	// catch (IOException ioe)
  }	// public boolean finishConnect()

  /**
   * Tells if the connection is fully established.
   * <p/>
   *
   * @return true if, and only if, the connection
   *         has been successfully established.
   *
   * @see java.nio.channels.SocketChannel#isConnected()
   */
  public boolean isConnected()
  {
    return this.iduc_sockch.isConnected();
  }	// public boolean isConnected()

  /**
   * Holds the thread until the connection with
   * the ObjectServer has been established.
   * <p/>
   *
   * @param timeout wait period
   *
   * @exception NIducException (NDE_IDUC_ECODE_TIMEOUT)
   */
  public void waitForConnectionCompletion(int timeout)
    throws NIducException
  {
    try {
      /* Determine Timeout Period */
      int interval = NIducClient.NDE_IDUC_CLIENT_MSEC_WAIT; // 50ms
      // duration counts only sleep time, so the real wait is somewhat longer than timeout seconds.
      // The check after the loop lets a connect that finished during the last sleep count as
      // success.
      int duration = timeout * NIducClient.NDE_IDUC_CLIENT_MSECINSEC;

      /* Polling Loop */
      while (!finishConnect() && (duration > 0)) {
        /* Wait for _interval_ ms */
        Thread.sleep(interval);
        duration -= interval;
      }   // while (!finishConnect() && (duration > 0))

      /* Did Timeout happen? */
      if (!finishConnect())
        throw new NIducException(
          "Connection attempt timed out", NIducException.NDE_IDUC_OS_TIMEOUT);
    } catch (InterruptedException e) {
      throw new NIducException(e.getMessage());
    }
  }   // public void waitForConnectionCompletion(int timeout)

  //////////////////////////////////////////////////////////////////////

  /**
   * Moderated IDUCvX pending data wait function
   * <p/>
   *
   * @param timeout interval
   *
   * @return true if data is pending; otherwise false
   *
   * @exception NIducException (NDE_IDUC_ECODE_CLIENT)
   */
  public boolean pendingDataWait(long timeout)
    throws NIducException
  {
    /* The Return Value */
    boolean res = false;

    try {
      /* Select Timeout */
      int index = (timeout == NDE_IDUC_SOCKET_CHECK_NOWAIT) ? iduc_select.selectNow() :
        iduc_select.select(timeout);

      /* Any activity? */
      switch (index) {
        // Only one channel is registered, so select returns 0 or 1.
        case 1:
          /* Activity -- Let's process the keys */
          res = processActiveKeys();
          break;
        default:
          /*
           * Select hasn't result or error probably. The
           * loop will terminate based on _timeout_ value.
           * A no-wait check (timeout == -1) returns at once.
           */
          break;
      }	// switch (index)
    } catch (IOException ioe) {
      throw new NIducException(ioe.getMessage(), NIducException.NDE_IDUC_IOEXCEPTION_FAILURE);
    }	// catch (IOException ioe)

    return res;
  }	// public boolean pendingDataWait(long timeout)

  //////////////////////////////////////////////////////////////////////

  /**
   * Write a message to the IDUCvX Socket Channel
   * <p/>
   *
   * @param sockdata
   *
   * @exception NIducException
   */
  public boolean writeMsg(String sockdata)
    throws NIducException
  {
    try {
      /* Get Socket Data Buffer */
      byte[] databuf = sockdata.getBytes("UTF-8");

      ByteBuffer buf = ByteBuffer.allocate(databuf.length);
      buf.put(databuf);
      // flip sets the limit to the data length and the position to 0, so write sends from the
      // start.
      buf.flip();

      /* Write Out */
      writeMsgLoop(buf, databuf.length);
    } catch (NIducException iduce) {
      throw iduce;
    } catch (IOException ioe) {
      throw new NIducException(ioe.getMessage(), NIducException.NDE_IDUC_IOEXCEPTION_FAILURE);
    } catch (InterruptedException e) {
      throw new NIducException(e.getMessage());
    }	// catch (IOException ioe)

    return true;
  }	// public boolean writeMsg(String sockdata)

  //////////////////////////////////////////////////////////////////////

  /**
   * Read data from IDUCvX Socket Channel
   * <p/>
   *
   * @param msg_size
   *
   * @return socket data
   *
   * @exception NIducException (NDE_IDUC_ECODE_CLIENT)
   */
  public String readMsg(int msg_size)
    throws NIducException
  {
    try {
      // msg_size is a byte count. The bytes are decoded as UTF-8, so a multi-byte character cut at
      // the end decodes as a replacement character.
      ByteBuffer buf = ByteBuffer.allocate(msg_size);

      /* Read Till Buffer is Full */
      readMsgLoop(buf, msg_size);

      /*
       * If we use an Indirect buffer, we could switch to
       * the alternative Object
       */
      buf.flip();
      buf.rewind();

      /* get bytes from readbuffer */
      byte[] data = new byte[buf.remaining()];
      buf.get(data);

      String data_str = null;

      try {
        // UTF-8 is a charset every JVM must support, so the fallback is not reached.
        data_str = new String(data, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        data_str = new String(data);
      }
      return data_str;
    } catch (NIducException iduce) {
      throw iduce;
    } catch (IOException ioe) {
      throw new NIducException(ioe.getMessage(), NIducException.NDE_IDUC_IOEXCEPTION_FAILURE);
    } catch (InterruptedException e) {
      throw new NIducException(e.getMessage());
    }	// catch (IOException ioe)
  }	// public String readMsg(int msg_size)


  //////////////////////////////////////////////////////////////////////
  // Private functions


  /**
   * Create SocketChannel connection to Object Server.
   * <p/>
   *
   * @param host DNS host name
   * @param port host port address
   *
   * @return SocketChannel
   *
   * @exception IOException on all errors
   */
  private SocketChannel createSocketChannel(String host, int port) throws IOException
  {
    SocketChannel sockch = SocketChannel.open();
    // In non-blocking mode connect returns at once; completion is observed through finishConnect.
    sockch.configureBlocking(false);           // Set socket channel in non-blocking mode
    sockch.connect(new InetSocketAddress(host, port));

    return sockch;
  }   // private SocketChannel createSocketChannel(String host, int port)

  /**
   * Process the current active keys.
   * <p/>
   *
   * @return true if data is pending.
   *
   * @exception IOException on all errors
   */
  private boolean processActiveKeys() throws IOException
  {
    /* The Return Value */
    boolean res = false;
    /*
    * Iterate Over the Key Set We Add/Modify/Cancel on
    * the fly
    */
    Iterator iter = iduc_select.selectedKeys().iterator();
    // The loop stops at the first readable key.
    while (iter.hasNext() && !res) {
      // The selector never clears its selected-key set, so the key is removed before use to let a
      // later select report it again.
      SelectionKey key = (SelectionKey) iter.next();

      /* Before we do anything with Key Set */
      iter.remove();

      try {
        /* Process the Selection Key */
        res = processSelectionKey(key);
      } catch (IOException ioe) {
        /* Cancel the Key to flush errors */
        key.cancel();
        throw ioe;
      }
    }   // while (iter.hasNext() && !res)

    return res;
  }   // private boolean processActiveKeys()

  /**
   * Process selection key.
   * <p/>
   *
   * @param key
   *
   * @return true if data is pending; otherwise false.
   *
   * @throws IOException
   */
  private boolean processSelectionKey(SelectionKey key)
    throws IOException
  {
    // Only this socket's channel is registered; a key for any other channel is treated as an I/O
    // error.
    boolean res = false;

    /* Is this our SocketChannel interacting? */
    if (key.channel() != iduc_sockch)
      throw new IOException(
        "IDUCvX: Unexpected socket channel in selection key.");

    /* Data is pending on a valid, readable key */
    if (key.isValid() && key.isReadable())
      res = true;

    return res;
  }   // private boolean processSelectionKey(SelectionKey key)

  /**
   * Loop read from Socket Channel buffer
   * <p/>
   *
   * @param buf       socket buffer
   * @param msg_bytes msg size
   *
   * @throws NIducException on error/timeout detected
   * @throws IOException on I/O error
   */
  private void readMsgLoop(ByteBuffer buf, int msg_bytes)
    throws NIducException, IOException, InterruptedException
  {
    int num_bytes;    // Native byte count from channel
    int tot_bytes = 0;    // Total bytes read


    /* Determine Timeout Period */
    int interval = NIducClient.NDE_IDUC_CLIENT_MSEC_WAIT; // 50ms
    // Each short read sleeps one interval, for at most NDE_IDUC_SOCKET_TIMEOUT seconds of sleep in
    // total, then fails with partialReadError. The buffer holds exactly msg_bytes, so a read never
    // takes bytes beyond this message. A read of 0 bytes just uses up an interval.
    int duration = NDE_IDUC_SOCKET_TIMEOUT * NIducClient.NDE_IDUC_CLIENT_MSECINSEC;

    /* Retry till Data is Read Out */
    while (tot_bytes < msg_bytes) {
      /* Read from socket channel */
      num_bytes = iduc_sockch.read(buf);
      // -1 means the peer closed the stream.
      if (num_bytes == -1)
        throw new NIducException(
          "IDUCvX: ObjectServer disconnect detected.", NIducException.NDE_IDUC_OS_DISCONNECT);

      /* Bytes Are in the House */
      tot_bytes += num_bytes;

      /* Process? */
      if (tot_bytes < msg_bytes) {
        /* Buffer isn't filled till yet */
        if (duration > 0) {
          /* We could have another go */
          Thread.sleep(interval);

          /* Reduce Duration */
          duration -= interval;
        } else
          throw partialReadError(buf, msg_bytes, tot_bytes);
      }   // if (tot_bytes < msg_bytes)
    }   // while (tot_bytes < msg_bytes)
  }   // private void readMsgLoop(ByteBuffer buf...)

  /**
   * Loop Write Data to Socket Channel buffer
   * <p/>
   *
   * @param buf       socket buffer
   * @param msg_bytes msg size
   *
   * @throws NIducException on error/timeout detected
   * @throws IOException on I/O error
   */
  private void writeMsgLoop(ByteBuffer buf, int msg_bytes)
    throws NIducException, IOException, InterruptedException
  {
    // A non-blocking write may take only part of the buffer. Its position advances, so the next
    // write continues from where the last one stopped. The retry budget is the same as the read
    // loop's.
    int tot_bytes = 0;    // Total bytes written

    /* Determine Timeout Period */
    int interval = NIducClient.NDE_IDUC_CLIENT_MSEC_WAIT; // 50ms
    int duration = NDE_IDUC_SOCKET_TIMEOUT * NIducClient.NDE_IDUC_CLIENT_MSECINSEC;

    /* Retry till Data is Written Out */
    while (tot_bytes < msg_bytes) {
      /* Write to socket channel */
      tot_bytes += iduc_sockch.write(buf);

      /* Process? */
      if (tot_bytes < msg_bytes) {
        /* Buffer isn't written out till yet */
        if (duration > 0) {
          /* We could have another go */
          Thread.sleep(interval);

          /* Reduce Duration */
          duration -= interval;
        } else
          throw partialWriteError(msg_bytes, tot_bytes);
      }   // if (tot_bytes < msg_bytes)
    }   // while (tot_bytes < msg_bytes)
  }   // private void writeMsgLoop(ByteBuffer buf...)

  /**
   * Handle exception during readMsgLoop()
   * <p/>
   *
   * @return NIducException with a message
   */
  private NIducException partialReadError(
    ByteBuffer buf, int req_bytes, int tot_bytes)
  {
    /*
     * Repeated flips will have no effect;
     */
    buf.flip();
    // After the flip, only the bytes received before giving up are readable, so the message shows
    // the partial data.
    buf.rewind();

    /* get bytes from readbuffer */
    byte[] data = new byte[buf.remaining()];
    buf.get(data);

    String data_str = null;

    try {
      data_str = new String(data, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      data_str = new String(data);
    }

    /* Throw Error */
    return new NIducException(
      "IDUCvX: Insufficient bytes to read. " +
        "[bytes=" + req_bytes + "(" + tot_bytes + ")]" + " [" + data_str + "]",
      NIducException.NDE_IDUC_READ_FAILURE);
  }   // private NIducException partialReadError(...)

  /**
   * Handle exception during writeMsgLoop()
   * <p/>
   *
   * @param req_bytes
   * @param tot_bytes
   *
   * @return NIducException with a message
   */
  private NIducException partialWriteError(int req_bytes, int tot_bytes)
  {
    // "[bytes=100(40)]" means 100 bytes were to be written and 40 were.
    return new NIducException(
      "IDUCvX: Failed to write all required bytes. " +
        "[bytes=" + req_bytes + "(" + tot_bytes + ")]",
      NIducException.NDE_IDUC_WRITE_FAILURE);
  }   // private NIducException partialWriteError(...)

}	// public class NIducSocket

/* End of File */
