package com.velronia.dns;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

public final class TimeClient extends com.velronia.commons.util.net.SocketClient
{
// Seconds between 1900-01-01 and 1970-01-01.
public static final long NTP_EPOCH_OFFSET = 2208988800L;
public static final int TIME_PORT = 37;

/***
 * Retrieves the time from the server.  This will just be
 * the first integer (4 bytes) of data returned from the
 * server, read as an unsigned value.
 * <p>
 * <p>
 * @exception IOException If an I/O error occurs while either sending a
 *      command or receiving a server reply.
 ***/
public long readTimestamp() throws IOException
{
  DataInputStream _input;
  long          time;

  _input = new DataInputStream(inputStream);

  time = (long)_input.readInt();

  return time & 0xffffffffL;
}

/***
 * Default TimeClient constructor.
 ***/
public TimeClient()
{
  setDefaultPort(TIME_PORT);
}

/***
 * Retrieves the time as a Date object from a Time server.
 * <p>
 * <p>
 * @exception IOException If an I/O error occurs while either sending a
 *      command or receiving a server reply.
 ***/
public Date getDate() throws IOException
{
  return new Date((readTimestamp() - NTP_EPOCH_OFFSET) * 1000L);
}

}
