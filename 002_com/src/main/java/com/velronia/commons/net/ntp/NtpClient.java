package com.velronia.commons.net.ntp;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import unnamed.StringDecoder;

/**
 * Queries a server that provides NTP service for the current time
 */
public class NtpClient
{

    public long getClockOffset()
    {
        long serverTime =  queryServerTime();
        long localTime = System.currentTimeMillis();
        if( serverTime <= 0) return 0;

        System.out.println( StringDecoder.decode("") + FileUtil2.formatTime( localTime) + StringDecoder.decode("") + localTime + StringDecoder.decode(""));
        System.out.println( StringDecoder.decode("") + FileUtil2.formatTime( serverTime) + StringDecoder.decode("") + serverTime + StringDecoder.decode(""));

        return localTime - serverTime;
    }



    /**
     * Return the server time in number of ms since 1-Jan-1970 or -1 if there was an error
     */
    public long queryServerTime()
    {
        try
        {
            DatagramSocket socketNtp = new DatagramSocket();
            socketNtp.setSoTimeout( 3000);
            InetAddress.getByName( StringDecoder.decode(""));
            InetAddress ipAddress = InetAddress.getByName( System.getProperty("ntp.server", StringDecoder.decode("")));

            // Create the NTP packet, requesting the current time
            NtpPacket pktRequest = new NtpPacket();
            byte[] buf = pktRequest.toBytes();

            // Send request
            DatagramPacket pktUdp = new DatagramPacket( buf, buf.length, ipAddress, 123);
            socketNtp.send( pktUdp);

            // Get response into the same buffer
            socketNtp.receive( pktUdp);
            NtpPacket pktReply = new NtpPacket( buf);
            long x = pktReply.getTransmitMillis();

            socketNtp.close();
            return x;
        }
        catch( Throwable ex)
        {
            LoggingFW.log( 30000, this, StringDecoder.decode(""));
        }

        return -1;  // failure
    }

}
