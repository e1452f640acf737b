package com.velronia.commons.net.ntp;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import unnamed.StringDecoder;

/**
 * <P>This class encapsulates an NTP Packet. A NTP packet has a fixed structure which is
 * defined as follows. All the numbers are stored in <b>network byte-order</b> that is
 * most-significant-byte first.</P>
 * 
 * <table border='1' width='100%'>
<tr>
<td><div><pre>0                      4          8                 12                     16                    20                    24                  28                  32
. . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . .
|LI| Version |   mode     |    stratum   |    poll      |    precision   |       root delay                  |  root dispersion ...
|                                     reference ID                                  |      reference timestamp ...
|                              reference timestamp ...                              |        origin timestamp ...
|                              origin timestamp ...                                 |        receive timestamp ...
|                              receive timestamp ...                                |        transmit timestamp ...
|                              transmit timestamp ...                               |
. . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . .
</pre>
</div></td>
</tr>
<tr><td></td></tr>
<tr>
<td><div><pre>Each line represents 32 bits</pre></div></td>
</tr>
</table>
 * <P><B>
 * <I>LeapIndicator - 1 byte</I> (TWO bits) - Leap Indicator. Warning of an impending leap 
 *                         second to be inserted or deleted.
 * <I>VersionNumber - 1 byte</I> (THREE bits) - This is a 3-bit integer indicating the 
 *                         protocol version.
 * <I>Mode - 1 byte</I> (THREE bits) - This is a 3-bit integer representing the mode. 
 * 
 * <I>Stratum - 1 byte</I> - Stratum. Having one byte, the maximum stratum is 255.
 * <I>Poll - 1 byte</I> - The maximum interval between successive messages, in seconds.
 *                         This is represented in powers of two.
 * <I>Precision - 1 byte</I> - The precision of the local clock, in seconds. This is represented
 *                         in powers of two.
 * 
 * <I>Root Delay - 4 bytes</I> - The total round-trip delay to the reference clock, in seconds.
 *                         It is a signed 16.16 fixed-point number.
 * <I>Root Dispersion - 4 bytes</I> - The total dispersion to the reference clock, in seconds.
 *                         It is a 16.16 fixed-point number.
 * <I>Reference Id - 4 bytes</I> - stratum 0 (unspecified), 1 (primary server), this is a four-character ASCII string
 *                           otherwise
 *                                         - If version 3, its a set of four 8 bit numbers representing the 
 *                                            IP address of the server.
 *                                         - If version 4, the four bytes are read as a fraction.
 * <I>Reference Timestamp - 8 bytes</I> - Time when the system clock was last set.
 * <I>Origin Timestamp - 8 bytes</I> - Time at the client when the request departed for the server
 * <I>Receive Timestamp - 8 bytes</I> - Time at the server when the request arrived from the client.
 * <I>Transmit Timestamp - 8 bytes</I> - Time at the server when the response left for the client.
 * </B></P>
 */

public class NtpPacket
{
    /**
     * Warning of an impending leap second to be inserted or deleted the last minute of the day
     */
    public byte leapIndicator = 0;

    /**
     * Version number of the protocol
     */
    public byte version = 3;

    /**
     * Mode. Client will pick mode 3 for client.
     */
    public byte mode = 0;

    /**
     * Stratum level of the local clock
     */
    public short stratum = 0;

    /**
     * Poll interval. maximum interval between successive messages
     */
    public byte poll = 0;
    
    /**
     * Precision. precision of the local clock
     */
    public byte precision = 0;

    /**
     * Total round trip delay time
     */
    public double rootDelay = 0;

    /**
     * Max error allowed from primary clock source
     */
    public double rootDispersion = 0;

    /**
     * Reference Clock identifier
     */
    public byte[] referenceId = new byte[ 4];

    /**
     * Reference time-stamp
     */
    public double referenceTimestamp = 0;

    /**
     * Originate time-stamp
     */
    public double originTimestamp = 0;

    /**
     * Receive time-stamp
     */
    public double receiveTimestamp = 0;

    /**
     * Transmit time-stamp
     */
    public double transmitTimestamp = 0;

    
    /**
     * Default constructor. Create a request packet.
     */
    public NtpPacket()
    {
        super();
        mode = 3;
        transmitTimestamp = ( System.currentTimeMillis()/ 1000.0) + 2208988800.0;
    }

    /**
     * This constructor is needed to create an instance based on the bytes that were received.
     */
    public NtpPacket( byte[] buf)
    {
        super();

        // Leap indicator is the first two bits of the packet
        leapIndicator = (byte) (( buf[0] >> 6) & 0x3);

        // Version is the third, fourth, and fifth bits of first byte
        version = (byte) (( buf[0] >> 3) & 0x7);

        // Mode is the last 3 bits of first byte
        mode = (byte) ( buf[0] & 0x07);

        // Stratum is the second byte (buf 1)
        stratum = toUnsigned( buf[1]);

        // Poll is the third byte (buf 2). A signed byte (-128 through 127)
        poll = buf[2];
        
        // Precision is the fourth byte(buf 3). A signed byte (-128 through 127) 
        // that indicates the precision of the local clock, in seconds to the nearest
        // power of two.
        precision = buf[3];

        // Root delay for byte 4,5,6 and 7. 32 bit signed fixed-point number
        // indicating the total roundtrip delay to the primary reference source,
        // in seconds with fraction point between bits 15 and 16.
        double l = 0;
        l  = buf[4] * 256.0;   
        l += toUnsigned( buf[5]);
        l += toUnsigned( buf[6]) / 256.0;
        l += toUnsigned( buf[7]) / 65536.0;
        rootDelay = l;

        // Root dispersion (byte 8,9,10,11). the nominal error relative to the
        // primary reference source, in seconds with fraction point between
        // bits 15 and 16.
        l = 0;
        l  = toUnsigned( buf[8] ) * 256.0;
        l += toUnsigned( buf[9]);
        l += toUnsigned( buf[10]) / 256.0;
        l += toUnsigned( buf[11]) / 65536.0;
        rootDispersion = l;

        // Reference identifier (bytes 12,13,14,15). In Stratum 0 or 1 packets
        // (primary servers) an ASCII string. In other strata
        // these four bytes represent the IP address of the primary server.
        referenceId[0] = buf[12]; 
        referenceId[1] = buf[13];  
        referenceId[2] = buf[14]; 
        referenceId[3] = buf[15];
    
        // Reference timestamp (bytes 16,17,18,19,20,21,22,23). the time the
        // system clock was last set or corrected, in seconds since 00:00
        // 1-jan-1900. Note its actually an unsigned fixed-point number.
        referenceTimestamp = readTimestamp( buf, 16);

        // Origin Timestamp (bytes 24,25,26,27,28,29,30,31). the time the original request
        // was sent from the client. 
        originTimestamp = readTimestamp( buf, 24);
        
        // Receive Timestamp (bytes 32,33,34,35,36,37,38,39). the time the original request
        // arrived at the server. 
        receiveTimestamp = readTimestamp( buf, 32);

        // Transmit Timestamp (bytes 40,41,42,43,44,45,46,47). the time the server 
        // returned a reply. 
        transmitTimestamp = readTimestamp( buf, 40);
    }

    
    /**
     * Return the time when this packet departed server in Java time
     */
    public long getTransmitMillis()
    {
        if( transmitTimestamp == 0) return 0;
        return (long) ( (transmitTimestamp - 2208988800.0) * 1000);
    }


    /**
     * Read a 64 bit NTP timestamp from a packet as a double-precision number.
     * Note that this format is biased to 1-jan-1900.
     */
    public static double readTimestamp( byte[] buf, int offset)
    {
        double r = 0.0;

        for( int i = 0; i < 8; i ++)
        {
            double d = toUnsigned( buf[ offset + i]);
            double p = Math.pow( 2, (3 - i) * 8);
            r += d * p;
        }

        return r;
    }


    /**
     * Write a 64 bit NTP timestamp into a packet from a double-precision number.
     * Note that this format is biased to 1-jan-1900.
     */
    public static void writeTimestamp( byte[] buf, int offset, double d)
    {
        
        for( int i = 0; i < 8; i ++)
        {
            // Extract the biggest denominator in one-byte digit
            double p = Math.pow( 2, (3 - i) * 8);
            buf[ offset + i] = (byte) ( d / p);
            
            // Update the digit and continue with the remainder
            d -= ( toUnsigned( buf[ offset + i]) * p);
        }
        
        // Now put a random value into the least significant byte 
        buf[ offset + 7] = (byte) ( Math.random() * 255);
        
    }


    /**
     * If we treat the number as is (as a signed number), then any number that is 
     * greater than 127 represents a negative number. To correct that, take this 
     * number and perform the following transformation.
     */
    public static short toUnsigned( byte b)
    {
        short s = b;
        if( ( b & 0x80) == 0x80) s = (short) (128 +  (b & 0x7f));
        return s;
    }

    
    /**
     * Return a byte array that contains the stream that can be sent as UDP/TCP packet
     */
    public byte[] toBytes()
    {
        byte[] buffer = new byte[ 48];

        // Byte 0 = LI (2 bits) | Version (3 bits) | Mode (3 bits)
        buffer[0] = (byte) ( (leapIndicator << 6) | (version << 3) | mode); 
        
        // byte 1 = stratum 
        buffer[1] = (byte) stratum;
        
        // byte 2 = poll interval
        buffer[2] = poll;
        
        // byte 3 = precision
        buffer[3] = precision;

        // Root delay
        int rd = (int) (rootDelay * 65536);
        buffer[4] = (byte) ( (rd >> 24) & 0xFF);
        buffer[5] = (byte) ( (rd >> 16) & 0xFF);
        buffer[6] = (byte) ( (rd >> 8) & 0xFF);
        buffer[7] = (byte) ( rd & 0xFF);

        // Root dispersion
        long rde = (long) (rootDispersion * 65536);
        buffer[8] = (byte) ( (rde >> 24) & 0xFF);
        buffer[9] = (byte) ( (rde >> 16) & 0xFF);
        buffer[10]= (byte) ( (rde >> 8) & 0xFF);
        buffer[11]= (byte) ( rde & 0xFF);
        
        // Reference id. Its always be in big endian (most significant first)
        buffer[12] = referenceId[0];
        buffer[13] = referenceId[1];
        buffer[14] = referenceId[2];
        buffer[15] = referenceId[3];
        
        writeTimestamp( buffer, 16, referenceTimestamp);
        writeTimestamp( buffer, 24, originTimestamp);
        writeTimestamp( buffer, 32, receiveTimestamp);
        writeTimestamp( buffer, 40, transmitTimestamp);
        
        // At this point all 48 bytes are filled
        return buffer;
    }

    
    /**
     * Reference identifier (bytes 12,13,14,15). In Stratum 0 or 1 packets
     * (primary servers) an ASCII string. In other strata
     * these four bytes represent the IP address of the primary server.
     */
    public static String describeReferenceId( byte[] byteRef, short stratum, byte version)
    {
        if( stratum == 0 || stratum == 1) return new String( byteRef);

        if( version == 3)
        {
            // This is a set of four 8 bit numbers representing the IP address of the server.
            StringBuilder sRef = new StringBuilder();
            sRef.append( toUnsigned( byteRef[0])).append( StringDecoder.decode(""))
                .append( toUnsigned( byteRef[1])).append( StringDecoder.decode(""))
                .append( toUnsigned( byteRef[2])).append( StringDecoder.decode(""))
                .append( toUnsigned( byteRef[3]));
            return sRef.toString();
        }

        if( version == 4)
        {
            // Read the four bytes as a fraction
            double h = (double) toUnsigned( byteRef[0]) / 256.0 + 
                       (double) toUnsigned( byteRef[1]) / 65536.0 + 
                       (double) toUnsigned( byteRef[2]) / 16777216.0  + 
                       (double) toUnsigned( byteRef[3]) / 4294967296.0;
            return h + "";
        }

        return "";
    }

    
    /**
     * Return the contents of the packet as formatted string 
     */
    @Override
    @SuppressWarnings("boxing")
    public String toString()
    {
        StringBuilder bStr = new StringBuilder();
        bStr.append( StringDecoder.decode("")).append( leapIndicator).append( '\n');
        bStr.append( StringDecoder.decode("")).append( version).append( '\n');
        bStr.append( StringDecoder.decode("")).append( mode).append( '\n');
        bStr.append( StringDecoder.decode("")).append( stratum).append( '\n');
        bStr.append( StringDecoder.decode("")).append( poll).append( '\n');
        double p = Math.pow( 2, precision);
        bStr.append( StringDecoder.decode("")).append( precision).append( StringDecoder.decode("")).append( new DecimalFormat( StringDecoder.decode("")).format( p)).append( StringDecoder.decode(""));
        bStr.append( StringDecoder.decode("")).append( new DecimalFormat( StringDecoder.decode("")).format( rootDelay * 1000)).append( StringDecoder.decode(""));
        bStr.append( StringDecoder.decode("")).append( new DecimalFormat( StringDecoder.decode("")).format( rootDispersion * 1000)).append( StringDecoder.decode(""));
        bStr.append( StringDecoder.decode("")).append( describeReferenceId( referenceId, stratum, version)).append( '\n');
        bStr.append( StringDecoder.decode("")).append( formatTimestamp( referenceTimestamp)).append( '\n');
        bStr.append( StringDecoder.decode("")).append( formatTimestamp( originTimestamp)).append( '\n');
        bStr.append( StringDecoder.decode("")).append( formatTimestamp( receiveTimestamp)).append( '\n');
        bStr.append( StringDecoder.decode("")).append( formatTimestamp( transmitTimestamp));
        return bStr.toString();
    }

    
    public static String formatTimestamp( double x)
    {
        String s = "";
        if( x == 0.0) return s;
        
        // NTP is number of seconds since 0000 UT on 1 January 1900
        // Java time is number of msecs since 0000 UT on 1 January 1970
        long msSince1970 = (long) ( ( x - 2208988800.0) * 1000);
        
        // Get the seconds part and MS part
        s = new SimpleDateFormat( StringDecoder.decode("")).format( new Date( msSince1970));
        
        // Get the fraction part
        String ms = new DecimalFormat( StringDecoder.decode("")).format( x - (long) x);
        s += ms;
        return s;
    }


}
