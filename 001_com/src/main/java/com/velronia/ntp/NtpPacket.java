package com.velronia.ntp;

import unnamed.StringDecoder;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *  An NTP packet as defined by RFC 1305, serialized as 48 bytes.
 */
public class NtpPacket {
    
    /**  
     *  Leap Indicator (LI): a two-bit code warning of an impending leap
     *  second to be inserted in the NTP timescale.
     */
    public byte leapIndicator = 0;

    /**  
     * Version Number (VN): a three-bit integer indicating the NTP/SNTP
     * version number.
     */
    public byte version = 3;

    /** 
     *  Mode: a three-bit integer indicating the mode, with values
     *  defined as follows:  
     *   
     *   Mode     Meaning
     *     0      reserved
     *     1      symmetric active
     *     2      symmetric passive
     *     3      client
     *     4      server
     *     5      broadcast
     *     6      NTP control message
     *     7      reserved for private use  
     */
    public byte mode = 0;

    /** 
     * Stratum: an eight-bit unsigned integer indicating the stratum level of the local clock.
     */
    public short stratum = 0;

    /** 
     * Poll Interval: an eight-bit signed integer indicating the maximum interval between
     * successive messages, in seconds to the nearest power of two.
     */
    public byte poll = 0;

    /**
     *  Precision: an eight-bit signed integer indicating the precision of the local clock, 
     *             in seconds to the nearest power of two.
     */
    public byte precision = 0;

    /**
     *  Root Delay: a 32-bit signed fixed-point number indicating the total roundtrip
     *  delay to the primary reference source, in seconds with fraction
     *  point between bits 15 and 16.
     */
    public double rootDelay = 0;

    /** 
     *  Root Dispersion: a 32-bit unsigned fixed-point number indicating the nominal 
     *  error relative to the primary reference source, in seconds with
     *  fraction point between bits 15 and 16.
     */
    public double rootDispersion = 0;

    /** 
     *  Reference Identifier: a 32-bit bitstring identifying the particular reference
     *  source.
     */
    public byte[] referenceId = new byte[4];

    /**
     * Reference Timestamp: 
     * the local time at which the local clock was 
     * last set or corrected, in 64-bit timestamp format.
     */
    public double referenceTimestamp = 0;

    /**
     *  Originate Timestamp: the local time at which the 
     *  request departed the client for the server, in 64-bit
     *  timestamp format.
     */
    public double originateTimestamp = 0;

    /**
     *  Receive Timestamp: the local time at which the request arrived at the
     *  server or reply arrived at the client, in 64-bit timestamp
     *  format.
     */
    public double receiveTimestamp = 0;

    /** 
     *  Transmit Timestamp: the local time at which the request departed the
     *  client or reply departed the server, in 64-bit timestamp
     *  format.
     */
    public double transmitTimestamp = 0;

    /** 
     *  Constructs a new NTP packet to be sent from a client to a NTP time server
     */
    public NtpPacket() {
        this.mode = 3;
        this.transmitTimestamp = (System.currentTimeMillis() / 1000.0) + 2208988800.0;
    }

    /**
     * Constructs the packet from an array of bytes
     */
    public NtpPacket( byte[] b) {
        leapIndicator = (byte) ((b[0] >> 6) & 0x3);
        version = (byte) ((b[0] >> 3) & 0x7);
        mode = (byte) (b[0] & 0x7);   
        stratum = toUnsigned(b[1]);
        poll = b[2];
        precision = b[3];

        rootDelay = (b[4] * 256.0) + toUnsigned(b[5]) + (toUnsigned(b[6]) / 256.0) + (toUnsigned(b[7]) / 65536.0);    
        rootDispersion = (toUnsigned(b[8]) * 256.0) + toUnsigned(b[9]) + (toUnsigned(b[10]) / 256.0) + (toUnsigned(b[11]) / 65536.0);   
        referenceId[0] = b[12];
        referenceId[1] = b[13];
        referenceId[2] = b[14];
        referenceId[3] = b[15];

        referenceTimestamp = readTimestamp( b, 16);
        originateTimestamp = readTimestamp( b, 24);
        receiveTimestamp = readTimestamp( b, 32);
        transmitTimestamp = readTimestamp( b, 40);
    }

    /**
     *  Returns unsigned value of a byte
     */
    public static short toUnsigned(byte b) {
        return (short) (((b & 0x80) == 0x80) ? 128 + (b & 0x7f) : b);
    } 

    /**
     *  Returns the timestamp as a double value
     */
    public static double readTimestamp( byte[] b, int offset) {
        double r = 0;
        for (int i = 0; i < 8; i++) {
            double reg = toUnsigned(b[offset + i]) * Math.pow(2, (3 - i) * 8);
            r += reg;
        }
        return r;
    }

    /**
     * Represents a long value of the time stamp as millis
     */
    public long getTransmitMillis() {
        return transmitTimestamp == 0 ? 0 : (long) ((this.transmitTimestamp - 2208988800.0) * 1000);
    }

    /**
     * Returns a 48-byte packet
     */
    public byte[] toBytes() {
        byte[] headerBytes = new byte[48];

        headerBytes[0] = (byte) (this.leapIndicator << 6 | this.version << 3 | this.mode);
        headerBytes[1] = (byte) this.stratum;
        headerBytes[2] = (byte) this.poll;
        headerBytes[3] = (byte) this.precision;
        
        int root = (int) (this.rootDelay * 65536.0);
        headerBytes[4] = (byte) ((root >> 24) & 0xFF);
        headerBytes[5] = (byte) ((root >> 16) & 0xFF);
        headerBytes[6] = (byte) ((root >> 8) & 0xFF);
        headerBytes[7] = (byte) (root & 0xFF);

        long rootDispersionInMillisDouble = (long) (this.rootDispersion * 65536.0);
        headerBytes[8] = (byte) ((rootDispersionInMillisDouble >> 24) & 0xFF);
        headerBytes[9] = (byte) ((rootDispersionInMillisDouble >> 16) & 0xFF);
        headerBytes[10] = (byte) ((rootDispersionInMillisDouble >> 8) & 0xFF);
        headerBytes[11] = (byte) (rootDispersionInMillisDouble & 0xFF);

        headerBytes[12] = this.referenceId[0];
        headerBytes[13] = this.referenceId[1];
        headerBytes[14] = this.referenceId[2];
        headerBytes[15] = this.referenceId[3];

        writeTimestamp(headerBytes, 16, this.referenceTimestamp);
        writeTimestamp(headerBytes, 24, this.originateTimestamp);
        writeTimestamp(headerBytes, 32, this.receiveTimestamp);
        writeTimestamp(headerBytes, 40, this.transmitTimestamp);
        
        return headerBytes;
    }

    /**
     * Writes the time stamp to a byte array
     */
    public static void writeTimestamp(byte[] header, int offset, double b) {
        for (int i = 0; i < 8; i++) {
            double base = Math.pow(2, (3 - i) * 8);
            header[offset + i] = (byte) (b / base);
            b = b - (toUnsigned(header[offset + i]) * base);
        }
       
        // Fills byte 7 of the array with a random value
        header[7] = (byte) (Math.random() * 255.0);
    }

    /**
     * Returns a human-easy to read representation of the NTP packet
     */
    @Override
    public String toString() {
        String precisionStr = new DecimalFormat(StringDecoder.decode("")).format( Math.pow(2, precision));
        
        String rootDelayInMillisStr = new DecimalFormat(StringDecoder.decode("")).format( rootDelay * 1000);
       
        String rootDispersionInMillisStr = new DecimalFormat(StringDecoder.decode("")).format(this.rootDispersion * 1000);
        
        return StringDecoder.decode("") + this.leapIndicator + "\n"  
            + StringDecoder.decode("")         + this.version + "\n"  
            + StringDecoder.decode("")            + this.mode + "\n"  
            + StringDecoder.decode("")          + this.stratum + "\n"  
            + StringDecoder.decode("")            + this.poll + "\n"  
            + StringDecoder.decode("")       + this.precision + StringDecoder.decode("") + precisionStr + StringDecoder.decode("") 
            + StringDecoder.decode("")  + rootDelayInMillisStr + StringDecoder.decode("") 
            + StringDecoder.decode("") + rootDispersionInMillisStr + StringDecoder.decode("") 
            + StringDecoder.decode("")            + formatReferenceId(referenceId, stratum, version) + "\n"
            + StringDecoder.decode("")     + formatTimestamp(referenceTimestamp) + "\n"
            + StringDecoder.decode("")   + formatTimestamp(originateTimestamp) + "\n"
            + StringDecoder.decode("")    + formatTimestamp(receiveTimestamp) + "\n"
            + StringDecoder.decode("")   + formatTimestamp(transmitTimestamp);
    }  

    /**
     * Formats the time stamp
     */
     public static String formatTimestamp( double timestamp) {
        if (timestamp == 0) { return ""; }
    
        long secondsSince19000101 = (long) ((timestamp - 2208988800.0) * 1000);
        String dateFmtStr = new SimpleDateFormat(StringDecoder.decode("")).format( new Date( secondsSince19000101));
        String fractionStr = new DecimalFormat(StringDecoder.decode("")).format( timestamp - (long) timestamp);
        return dateFmtStr + fractionStr;
    }
     
    /**
     *  Formats the reference ID
     */
    public static String formatReferenceId( byte[] referenceRaw, short stratum, byte version) {
        if (stratum == 0 || stratum == 1) {
            return new String(referenceRaw);
        }
        
        if (version == 3) {
            String addressStr = toUnsigned(referenceRaw[0]) + StringDecoder.decode("") 
                + toUnsigned(referenceRaw[1]) + StringDecoder.decode("") 
                + toUnsigned(referenceRaw[2]) + StringDecoder.decode("") 
                + toUnsigned(referenceRaw[3]);
            return addressStr;
        }
        
        if (version == 4) {
            String referenceHighStr = ""  + ((toUnsigned(referenceRaw[0]) / 256.0)
                + (toUnsigned(referenceRaw[1]) / 65536.0) 
                + (toUnsigned(referenceRaw[2]) / 16777216.0) 
                + (toUnsigned(referenceRaw[3]) / 4294967296.0));
            return referenceHighStr;
        }
        return "";
    }
}
