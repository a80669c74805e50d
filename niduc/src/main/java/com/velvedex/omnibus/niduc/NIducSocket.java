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
 * Wraps one non-blocking socket channel plus a selector that watches only that channel for reads.
 * Messages go out and come in as UTF-8 text of a known byte length.
 */
public class NIducSocket
{
  /**
   * NOWAIT is -1, so it can't clash with a real wait time. BLOCK is 0, which Selector.select takes
   * as waiting with no limit.
   */
  public final static int NDE_IDUC_SOCKET_CHECK_NOWAIT = -1;
  public final static int NDE_IDUC_SOCKET_CHECK_BLOCK = 0;

  private final static int NDE_IDUC_SOCKET_TIMEOUT = 10;  // Seconds.
  private final static int NDE_IDUC_SOCKET_CONNECT_TIMEOUT = 30;  // Seconds.

  //  Class Instance Variables.
  private SocketChannel iduc_sockch = null;
  private Selector      iduc_select = null;

  //  Opens a non-blocking socket channel and starts connecting it.

  private SocketChannel createSocketChannel (String host, int port)
    throws IOException
  {
    SocketChannel socketChannel = null;

    socketChannel = SocketChannel.open ();

    // Non-blocking mode is required before registering with a selector. It also means connect may
    // return before the connection exists.
    socketChannel.configureBlocking (false);

    //  And finally connect the socket channel....

    socketChannel.connect(new InetSocketAddress(host, port));

    return (socketChannel);
  }

  //  Walks the selected keys until a readable one is found.

  private boolean processActiveKeys ()
    throws IOException
  {
    boolean keyIsSet = false;

    Iterator keyIterator = iduc_select.selectedKeys().iterator();

    // The loop stops at the first readable key. Any later keys stay in the selected set for the
    // next call.
    while (keyIterator.hasNext() && !keyIsSet)
    {
      //  Get the key object and remove it from the set. The instance of
      //  Selector doesn't do this for us. If we don't then the key
      //  remains in the set and is reported again during every call to
      //  selectedKeys().

      SelectionKey selectedKey = (SelectionKey) keyIterator.next();
      keyIterator.remove();

      try
      {
        keyIsSet = processSelectionKey(selectedKey);
      }
      catch (IOException closedSocketException)
      {
        //  Dump the key and propagate the exception to our caller.

        selectedKey.cancel();

        throw(closedSocketException);
      }
    }

    return (keyIsSet);
  }

  //  Returns true if the key belongs to our channel and is valid and readable.

  private boolean processSelectionKey (SelectionKey sk)
    throws IOException
  {
    boolean keyIsSet = false;

    SocketChannel sc = (SocketChannel) sk.channel();

    //  Sanity check, the key must belong to this instance's channel.

    if (sc != iduc_sockch)
    {
      throw (new IOException("IDUCvX: Unexpected socket channel in selection key."));
    }

    if (sk.isValid() && sk.isReadable())
    {
      // So we have a valid and readable key.

      keyIsSet = true;
    }

    return (keyIsSet);
  }

  //  Reads exactly nBytes into the buffer, polling every 50ms until the
  //  socket timeout runs out.

  private void readMsgLoop (ByteBuffer bb, int nBytes)
          throws NIducException, IOException, InterruptedException
  {
    long timeout;
    int bytesRead;
    int bytesCumulative;

    bytesRead = 0;

    // Wait for fixed amount of time...

    timeout = NDE_IDUC_SOCKET_TIMEOUT * NIducClient.NDE_IDUC_CLIENT_MSECINSEC;
    bytesCumulative = 0;

    // A non-blocking read may return 0 bytes. That counts as no progress and uses up one wait
    // step.
    while (bytesCumulative < nBytes)
    {
      bytesRead = iduc_sockch.read(bb);

      if (bytesRead == -1)
      {
        throw (new NIducException("IDUCvX: ObjectServer disconnect detected.",
          NIducException.NDE_IDUC_OS_DISCONNECT));
      }

      // Else we have a new cumulative total:...

      bytesCumulative += bytesRead;

      if (bytesCumulative < nBytes)
      {
        //  Fail if out of time:...

        if (timeout > 0)
        {
          timeout -= NIducClient.NDE_IDUC_CLIENT_MSEC_WAIT;
          Thread.sleep(NIducClient.NDE_IDUC_CLIENT_MSEC_WAIT);
        }
        else
        {
          // flip and rewind leave position 0 and the limit at the bytes received, so the error
          // shows only what did arrive.
          bb.flip();
          bb.rewind();

          byte[] temp = new byte[bb.remaining()];
          bb.get(temp);

          String bbstring = null;

          try
          {
            bbstring = new String(temp, "UTF-8");  // Encodes to the JAVA default UTF-16.
          }
          catch (UnsupportedEncodingException uee)
          {
            bbstring = new String(temp);  // Encodes to the JAVA default UTF-16.
          }

          throw (new NIducException("IDUCvX: Insufficient bytes to read. [bytes=" + nBytes +
            "(" + bytesCumulative + ")] [" + bbstring + "]",
            NIducException.NDE_IDUC_READ_FAILURE));
        }
      }
    }
  }

  //  Writes exactly nBytes from the buffer, polling every 50ms until the
  //  socket timeout runs out.

  private void writeMsgLoop (ByteBuffer bb, int nBytes)
          throws NIducException, IOException, InterruptedException
  {
    long timeout;
    int bytesWritten;
    int bytesCumulative;

    bytesWritten = 0;

    // If we don't write directly, then wait for fixed amount of time...

    timeout = NDE_IDUC_SOCKET_TIMEOUT * NIducClient.NDE_IDUC_CLIENT_MSECINSEC;
    bytesCumulative = 0;

    while (bytesCumulative < nBytes)
    {
      // write may take fewer bytes than asked, or none while the send buffer is full. The buffer
      // position tracks what is left to send.
      bytesWritten = iduc_sockch.write(bb);

      // Else we have a new cumulative total:...

      bytesCumulative += bytesWritten;

      if (bytesCumulative < nBytes)
      {
        //  Fail if out of time:...

        if (timeout > 0)
        {
          timeout -= NIducClient.NDE_IDUC_CLIENT_MSEC_WAIT;
          Thread.sleep(NIducClient.NDE_IDUC_CLIENT_MSEC_WAIT);
        }
        else
        {
          throw (new NIducException("IDUCvX: Failed to write all required bytes. [bytes=" + nBytes +
            "(" + bytesCumulative + ")]",
            NIducException.NDE_IDUC_WRITE_FAILURE));
        }
      }
    }
  }

  //  Class Constructor and Methods.

  public NIducSocket (String host, int port, boolean blocking)
          throws NIducException
  {
    iduc_sockch = null;  // Socket Channel
    iduc_select = null;  // Selector

    try
    {
      iduc_sockch = createSocketChannel(host, port);

      //  Do we block waiting on the socket connection to happen?

      if (blocking)
      {
        // Only blocking mode waits here. Otherwise the caller must call finishConnect until it
        // returns true before reading or writing.
        waitForConnectionCompletion(NDE_IDUC_SOCKET_CONNECT_TIMEOUT);
      }

      //  The selector needs to poll for readability on a set, which contains
      //  this socket only. Create and populate it below:...

      iduc_select = Selector.open();
      iduc_sockch.register(iduc_select, SelectionKey.OP_READ);
    }
    catch (IOException ioe)
    {
      //  Release what was opened, then re-throw the exception with updated information.

      finalize();
      throw (new NIducException(ioe.getMessage(),
        NIducException.NDE_IDUC_IOEXCEPTION_FAILURE));
    }
    catch (NIducException niduce)
    {
      //  The connection failed or timed out: release what was opened.

      finalize();
      throw (niduce);
    }
  }

  /**
   * The null checks let this run after a constructor failure where the selector was never opened.
   */
  protected void finalize ()
  {
    try
    {
      //  Test all internal components before use - so use the NULL test...

      if (iduc_sockch != null)
      {
        iduc_sockch.close();
      }

      if (iduc_select != null)
      {
        iduc_select.close();
      }
    }
    catch (IOException ioe)
    {
      //  Do not report the error here. Clean out anyway...

      iduc_sockch = null;
      iduc_select = null;
    }
  }

  /**
   * After shutdown both fields are null, so any further call on this object throws
   * NullPointerException.
   */
  public void shutdown ()
          throws NIducException
  {
    try
    {
      iduc_sockch.close();
      iduc_sockch = null;
      iduc_select.close();
      iduc_select = null;
    }
    catch (IOException ioe)
    {
      throw (new NIducException(ioe.getMessage(), NIducException.NDE_IDUC_IOEXCEPTION_FAILURE));
    }
  }

  //  Completes a pending non-blocking connect; returns true once connected.

  public boolean finishConnect ()
          throws NIducException
  {
    boolean connectionStatus;

    try
    {
      connectionStatus = iduc_sockch.finishConnect();
    }
    catch (IOException ioe)
    {
      throw (new NIducException(ioe.getMessage(), NIducException.NDE_IDUC_IOEXCEPTION_FAILURE));
    }

    return (connectionStatus);
  }

  public boolean isConnected ()
  {
    return (iduc_sockch.isConnected());
  }

  public void waitForConnectionCompletion (int timeoutInSeconds)
          throws NIducException
  {
    int loopCount; // Update count control value.

    try
    {
      // Control wait-time

      loopCount = timeoutInSeconds * NIducClient.NDE_IDUC_CLIENT_MSECINSEC; // Loop on 50ms wait at time...

      // finishConnect throws if the connect failed, so a refused connection ends the wait at once
      // instead of timing out.
      while (!finishConnect() && loopCount > 0)
      {
        Thread.sleep(NIducClient.NDE_IDUC_CLIENT_MSEC_WAIT);
        loopCount -= NIducClient.NDE_IDUC_CLIENT_MSEC_WAIT;
      }

      // This last check catches a connect that completed during the final sleep.
      if (!finishConnect())
      {
        //  Still not connected, flag a timeout.

        throw (new NIducException("Connection attempt timed out",
          NIducException.NDE_IDUC_OS_TIMEOUT));
      }
    }
    catch (InterruptedException ie)
    {
      throw (new NIducException(ie.getMessage()));
    }
  }

  /**
   * Returns true only when this channel is readable. NOWAIT uses a 1ms select because select(0)
   * blocks with no limit. Any other negative wait makes select throw IllegalArgumentException.
   */
  public boolean pendingDataWait (long waittime)
          throws NIducException
  {
    boolean keyIsSet = false;

    try
    {
      int selected = -1;

      if (waittime == NIducSocket.NDE_IDUC_SOCKET_CHECK_NOWAIT)
      {
        selected = iduc_select.select(1);        // 1ms otherwise blocks or sleep.
      }
      else
      {
        selected = iduc_select.select(waittime);
      }

      // With a single channel registered, select can only return 0 or 1.
      switch (selected)
      {
        case 0:
          break;

        case 1:
          keyIsSet = processActiveKeys();
          break;

        default:
          break;
      }
    }
    catch (IOException ioexception)
    {
      throw (new NIducException(ioexception.getMessage(), NIducException.NDE_IDUC_IOEXCEPTION_FAILURE));
    }

    return (keyIsSet);
  }

  public boolean writeMsg (String msg)
          throws NIducException
  {
    boolean result = false;

    try
    {
      // UTF-8 bytes are sent, so text with non-ASCII characters is longer on the wire than
      // msg.length().
      byte[] temp = msg.getBytes("UTF-8");  // JAVA is hardwired to support UTF-16 in its String class...

      ByteBuffer bb = ByteBuffer.allocate(temp.length);

      bb.put(temp);
      bb.flip();
      writeMsgLoop(bb, temp.length);
      result = true;
    }
    catch (NIducException niduce)
    {
      throw (niduce);
    }
    catch (IOException ioe)
    {
      throw (new NIducException(ioe.getMessage(), NIducException.NDE_IDUC_IOEXCEPTION_FAILURE));
    }
    catch (InterruptedException ie)
    {
      throw (new NIducException(ie.getMessage()));
    }

    return result;
  }

  /**
   * msgsize counts bytes, not characters. A multi-byte UTF-8 character cut off at the end decodes
   * to a replacement character.
   */
  public String readMsg (int msgsize)
          throws NIducException
  {
    String result = null;
    ByteBuffer bb;

    try
    {
      bb = ByteBuffer.allocate(msgsize);

      readMsgLoop(bb, msgsize);

      bb.flip();
    }
    catch (NIducException niduce)
    {
      throw (niduce);
    }
    catch (IOException ioe)
    {
      throw (new NIducException(ioe.getMessage(), NIducException.NDE_IDUC_IOEXCEPTION_FAILURE));
    }
    catch (InterruptedException ie)
    {
      throw (new NIducException(ie.getMessage()));
    }

    // The buffer was sized to msgsize and filled exactly, so after rewind the whole message is
    // read from byte 0.
    bb.rewind();

    byte[] temp = new byte[bb.remaining()];
    bb.get(temp);

    try
    {
      result = new String(temp, "UTF-8");  // Encodes to the JAVA default UTF-16.
    }
    catch (UnsupportedEncodingException uee)
    {
      result = new String(temp);  // Encodes to the JAVA default UTF-16.
    }

    return (result);
  }
}
