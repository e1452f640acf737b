package com.velronia.ntp;

import com.velronia.core.util.FileUtil;
import com.velronia.logging.Logger2;
import unnamed.StringDecoder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Simplistic single purpose NTP time server client.
 */
public class NtpClient {

    /**
     * Returns the number of milliseconds difference between the current system time and the {@code NTP} server time, if can connect
     * to the {@code NTP} server.  Otherwise returns zero.
     * @return millis difference
     */ 
    public long queryDelayMillis() {        
        long serverTime = fetchServerTime();
        long localTime = System.currentTimeMillis();
        if (serverTime <= 0) {
            return 0;
        }
        System.out.println(StringDecoder.decode("") + FileUtil.formatMillis(localTime) + StringDecoder.decode("") + localTime + StringDecoder.decode(""));
        System.out.println(StringDecoder.decode("") + FileUtil.formatMillis(serverTime) + StringDecoder.decode("") + serverTime + StringDecoder.decode(""));
        return localTime - serverTime;        
    }
    
    /**
     * Fetches the {@code NTP} {@code UTC} time stamp in millis, or -1 on failure
     */ 
    public long fetchServerTime() {
        try {
            DatagramSocket socket = new DatagramSocket();
            socket.setSoTimeout(3000);
        
            InetAddress inetAddress = InetAddress.getByName(StringDecoder.decode(""));
            
            inetAddress = InetAddress.getByName(StringDecoder.decode(""));
            NtpPacket request = new NtpPacket();
            byte[] servRet = request.toBytes();

            DatagramPacket p = new DatagramPacket(servRet, servRet.length, inetAddress, 123);
            socket.send(p);
                  
            socket.receive(p);
            long transmit = new NtpPacket(p.getData()).getTransmitMillis();
            socket.close();
            return transmit;
        } catch(Throwable th) {
            Logger2.log(30000, this, StringDecoder.decode(""));
        }
        return -1;
    }
}
