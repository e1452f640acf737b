/*
 * Moves files between this client and a server over UDP datagrams, with a gzip-compressed TCP
 * stream as the other path. Every upload or download starts with a short request-response exchange
 * through SocketClient, and the status value it returns decides the path: chunked datagrams, a
 * compressed stream, or an error. Chunked transfers cut the file into 10 or 20 MiB chunks and move
 * each chunk as indexed packets. They then run further rounds for packets reported missing, and
 * too high a missing share raises UftException 5003, which switches to the compressed stream. The
 * packetSize field is shared state: it stays -1 until queryServerVersion, requestVersion or probe
 * fills it, and it sizes every datagram receive buffer. Progress, totals and the stop check all go
 * through the TransferMonitor the caller passes in.
 */
package com.velronia.udpft;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.ByteConverter;
import com.velronia.commons.util.SocketClient;
import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class UdpSender {
    /**
     * Number of missing-packet rounds fetchBlobWithRetry runs for one downloaded chunk before it
     * stops asking and returns what it has.
     */
    protected short maxBlocks = 300;
    /**
     * Datagram size reported by the server; -1 means not yet queried, which uploadChunked and
     * download check before they pick a chunk size.
     */
    protected int packetSize = -1;
    /**
     * Highest share of missing packets, in percent, that a resend round accepts before
     * UftException 5003 forces the compressed fallback.
     */
    protected int percentLimit;
    protected String host;
    protected int port;
    /**
     * Pause taken in sendPacket after every pauseInterval packets; zero or less disables pausing.
     */
    protected int pauseMillis;
    protected int pauseInterval = 0;
    /**
     * Selects the CodecHelper stream wrappers and the 'Y'/'N' flag byte in both compressed
     * transfers; chunked transfers ignore it.
     */
    protected boolean encrypted;

    /**
     * Payload length of the single probe datagram that requestVersion sends.
     */
    static final int PROBE_SIZE = 48 + 65440;
    static final String EMPTY_STRING = "";
    
    public UdpSender(String host, int port) {
        this.host = host;
        this.port = port;
        // FileUtil2.parseIntOrDefault supplies 70 when the system property does not yield a
        // number, so with no setting a round may lose up to 70% of its packets.
        percentLimit = FileUtil2.parseIntOrDefault(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")), 70);
    }

    public void setEncrypted(boolean b) {
        this.encrypted = b;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setMaxBlocks(short maxBlocks) {
        this.maxBlocks = maxBlocks;
    }

    int getBlockSize() {
        // Payload bytes per data packet, derived from packetSize; with packetSize 1024 each block
        // carries 1019 bytes. Before packetSize is known this yields -6, so callers must query the
        // size first.
        return packetSize - 5;
    }

    public byte[] readFileBytes(File file) throws IOException {
        // Loads the whole file into one array, so memory use grows with file size.
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Upload a file to the server, either in chunks over datagrams or, if the server
     * asks for it, as one compressed stream.
     *
     * @param callback  object that probes the status of transfer and lets the caller cancel
     * @param file      file to be uploaded
     * @param destGroup destination group of the file
     * @param destUser  destination user of the file
     * @param folder    destination folder of the file
     * @return true if the file is uploaded successfully. false, otherwise.
     * @throws IOException          in case of un-recoverable errors when sending file contents
     * @throws UftException in case a transfer exception
     */
    public boolean uploadFile(TransferMonitor callback, File file, String destGroup, String destUser, String folder) throws IOException, UftException {
        
        // Sanity check
        if (!file.exists()) {
            // A missing local file fails before any network traffic takes place.
            throw new UftException(file.getAbsoluteFile() + StringDecoder.decode(""), 1000002);
        }
        
        // Incorporate the file name to come up with a full path
        folder += file.getName();
        
        // the server's answer decides how the file is sent
        short count = checkRemoteFile(file, destGroup, destUser, folder);
        // The status from checkRemoteFile picks the path: -3 and -1 become UftException 5001 and
        // 5002, -2 takes the compressed stream, and any other value is treated as a transfer
        // number. Negatives other than these reach uploadChunked, which returns false for them.
        if (count == -3) {
            throw new UftException(StringDecoder.decode(""), 5001);

        } else if (count == -2) {
            // The file name is appended to folder exactly as given, with no separator added.
            return uploadCompressed(callback, file, destGroup, destUser, folder);

        } else if (count == -1) {
            throw new UftException(StringDecoder.decode(""), 5002);

        } else {

            try {
                // The same count returned by the server serves as the sequence number of every
                // datagram in this transfer.
                boolean ok = uploadChunked(callback, file, count);

                // A true isRunning() here marks a stop, so the server is told the transfer was
                // cancelled. An IOException from uploadChunked, such as a packet size under 255,
                // is not caught and reaches the caller.
                if (callback.isRunning()) {
                    sendControl(count, true);
                }
                return ok;
            } catch (UftException e) {
                // Code 5003 means too many packets went missing; the chunked transfer is cancelled
                // on the server before the whole file is sent again as one compressed stream.
                if(e.getErrorCode()==5003) {
                    sendControl(count, true);
                    return uploadCompressed(callback, file, destGroup, destUser, folder);
                }
                else {
                    throw e;
                }
            }
        }
    }

    /**
     * Download a file from a user on the server, either in chunks over datagrams or
     * as one compressed stream. The downloaded file gets the modification time reported
     * by the server.
     *
     * @param callback     object that enquires transfer status and lets the caller cancel
     * @param file         name of the file at client side
     * @param sourceOwner  name of the group at the server
     * @param sourceUser   name of the user within the group
     * @param sourceFolder folder path of the file within the user's account
     * @return true if the file was transferred successfully. false otherwise.
     * @throws UftException in case a transfer exception
     * @throws IOException          in case of unrecoverable errors encountered when the contents
     *                              of the file are fetched from the server side.
     */
    public boolean download(TransferMonitor callback, File file, String sourceOwner, String sourceUser, String sourceFolder) throws IOException, UftException {

        // the server's answer decides how the file is fetched
        RemoteFileInfo remoteInfo = fetchFileInfo(sourceOwner, sourceUser, sourceFolder);

        // Same status codes as uploadFile: -3 throws, -2 goes compressed, and any other negative,
        // including -1 for a failed query, logs and returns false.
        if (remoteInfo.code == -3) {
            throw new UftException(StringDecoder.decode(""), 5001);

        } else if (remoteInfo.code == -2) {
            return downloadCompressed(callback, file, sourceOwner, sourceUser, sourceFolder);

        } else if (remoteInfo.code < 0) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + remoteInfo.code);
            return false;

        } else {
            try {
                // Unlike upload, a failed or too small packet size query is caught here and leads
                // to the compressed download instead of an exception.
                if (packetSize == -1) {
                    queryServerVersion(host, port);
                }
                if (packetSize < 255) {
                    throw new IOException(StringDecoder.decode("") + packetSize + StringDecoder.decode(""));
                }
            } catch (IOException e) {
                LoggingFW.log(20000, this, StringDecoder.decode(""));
                return downloadCompressed(callback, file, sourceOwner, sourceUser, sourceFolder);
            }

            // chunk size = if packet size >= 512, set chunk size to 20MB, else set to 10MB
            int chunkSize = (int) (packetSize >= 512 ? 20971520L : 10 * 1024 * 1024);

            // now build chunk plan, so we know how many chunks to fetch
            BlockPlan plan = new BlockPlan(chunkSize, remoteInfo.size);

            // set the information about the file and prepare callback object for transfer
            callback.setState(packetSize); // encode packet size
            // The monitor is loaded with the packet size, remote size, remote modification time
            // and chunk count before any data arrives.
            callback.setLimit(remoteInfo.size);
            callback.setBytes(remoteInfo.lastModified);
            callback.setInterval(plan.blockCount);

            // delete file if client side already has one
            if (file.exists()) {
                // The result of delete is not checked; receiveChunks then opens the file fresh
                // with FileOutputStream.
                file.delete();
            }

            try {
                // remoteInfo.code travels as the blob number of every datagram request for this
                // download.
                receiveChunks(callback, file, remoteInfo, chunkSize, plan.blockCount);

                // After pause, a true isRunning() means the transfer was stopped, so the server
                // gets a cancel message and the partial file is left as it is.
                callback.pause();
                if (callback.isRunning()) {
                    // notify the remote side that we want to cancel
                    sendControl(remoteInfo.code, true);
                    return false;
                } else {
                    // Success stamps the local file with the server's time and then sends the
                    // closing opcode 10 message via sendCommand.
                    file.setLastModified(remoteInfo.lastModified);
                    sendCommand(remoteInfo.code);
                    return true;
                }

            } catch (UftException e) {
                if (e.getErrorCode() == 5003) {
                    // fall back to compressed download
                    return downloadCompressed(callback, file, sourceOwner, sourceUser, sourceFolder);
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Writes the chunks of a remote file, fetched one after another, to the given file.
     */
    private void receiveChunks(TransferMonitor callback, File file, RemoteFileInfo remoteInfo, int chunkSize, long chunkCount)
            throws FileNotFoundException, IOException, UftException {
        // Chunks are written in order and unbuffered bytes are flushed only by close, which every
        // exit path here calls except an exception from fetchBlobWithRetry or write.
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        for (long chunk = 0; chunk < chunkCount; chunk++) {
            // A true isRunning() stops the loop before the next chunk is requested.
            if (callback.isRunning()) {
                break;
            }
            callback.addElapsed(chunk + 1);
            // The chunk index, not a byte offset, is sent as the offset field; fetchBlobWithRetry
            // treats index 0 specially for its missing-share check.
            byte[] data = fetchBlobWithRetry(callback, remoteInfo.code, chunkSize, chunk, 1);
            // A null chunk ends the download: after a stop it returns quietly, otherwise it throws
            // so download cannot treat the partial file as complete.
            if (data == null) {
                if (callback.isRunning()) {
                    LoggingFW.log(20000, this, StringDecoder.decode(""));
                } else {
                    LoggingFW.log(40000, this, StringDecoder.decode("") + chunk);
                }
                out.close();
                if (!callback.isRunning()) {
                    throw new IOException("chunk " + chunk + " could not be fetched");
                }
                return;
            }
            // Each received chunk goes through CodecHelper.encodeBytes before writing, and
            // progress counts the bytes written, not the bytes received.
            byte[] decoded = new CodecHelper().encodeBytes(data);
            out.write(decoded);
            callback.addBytes(decoded.length);
        }
        out.close();
    }

    public int queryServerVersion(String host, int port) throws IOException {
        // asks the server for its data packet size, retrying up to 3 times on timeouts.
        // The last timeout is passed on, so callers should handle the IOException
        
        int retry = 0;
        // Makes up to three attempts: the first two SocketTimeoutExceptions are retried and the
        // third is rethrown. Any other IOException leaves at once.
        while (retry < 3) {
            try {
                return requestVersion(host, port);
            } catch (SocketTimeoutException e) {
                if (retry == 2) {
                    throw e;
                } else {
                    ++retry;
                }
            }
        }
        // Reached only if the loop ends without a return or throw, which the shown retry logic
        // does not allow.
        return 0;
    }
    
    int requestVersion(String host, int port) throws IOException {
        
        DatagramSocket socket = new DatagramSocket();
        // Two seconds per receive; a timeout surfaces as SocketTimeoutException, which
        // queryServerVersion retries.
        socket.setSoTimeout(2000);

        byte[] payload = new byte[PROBE_SIZE];
        for(int i=0, N=payload.length; i<N; i++) {
            payload[i] = (byte) 0x41;
        }
        // The payload is all 0x41 bytes except for a final 0x42.
        payload[PROBE_SIZE - 1] = (byte) 0x42;

        // Create a packet
        Packet frame = new Packet((byte) 1);
        // Opcode 1 in a Packet frame marks the packet size query.
        byte[] outgoingBuffer = frame.wrapWith(payload);

        InetAddress serverAddr = InetAddress.getByName(host);
        DatagramPacket outgoingPacket = new DatagramPacket(outgoingBuffer, outgoingBuffer.length, serverAddr, port);
        outgoingPacket.setData(outgoingBuffer);

        // Send the packet
        socket.send(outgoingPacket);

        // The reply is read into a 256-byte buffer; a longer datagram is cut to fit.
        byte[] packetBuffer = new byte[256];
        DatagramPacket packet = new DatagramPacket(packetBuffer, packetBuffer.length);

        // wait till the server responds
        socket.receive(packet);

        socket.close();
        
        // The reply is decimal text; trim strips the zero bytes left in the unused part of the
        // buffer as well as whitespace, so "1024" followed by zeros parses to 1024.
        String packetData = new String(packetBuffer, StandardCharsets.UTF_8);
        try {
            // Sets the shared packetSize field as a side effect, besides returning it.
            packetSize = Integer.parseInt(packetData.trim());
        } catch (NumberFormatException e) {
            // rather than failing, set it to a default size
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
            // Text that is not a number falls back to 256. That value passes the later packet size
            // check of 255 and selects the 10 MiB chunk size.
            packetSize = 256;
        }
        LoggingFW.log(20000, this, StringDecoder.decode("") + packetSize);
        return packetSize;
    }
    
    boolean downloadCompressed(TransferMonitor callback, File file, String owner, String user, String folder) {
        
        // Owner, user and folder are joined into one path, which CodecHelper.decodeBytes
        // transforms before sending.
        String path = owner + "" + user + "" + folder;
        byte[] pathBytes = new CodecHelper().decodeBytes(path.getBytes(StandardCharsets.UTF_8));
        // initial packet: code (4), encrypted (1), path length (4), path
        byte[] requestPacket = new byte[9 + pathBytes.length];
        
        // Request layout: opcode 5 (4 bytes), encryption flag 'Y' or 'N' (1), path length (4),
        // then the path bytes, 9 bytes of header in total.
        ByteBuffer request = ByteBuffer.wrap(requestPacket);
        request.put(ByteConverter.intToBytes(5));
        request.put((byte) (encrypted ? 'Y' : 'N'));
        request.put(ByteConverter.intToBytes(pathBytes.length));
        request.put(pathBytes);

        
        OutputStream ufos = null, out = null;
        long nBytesReceived = 0, nPackets = 0;

        try {
            // The file is truncated at open, so a failed download leaves a partial or empty file
            // behind.
            OutputStream fos = new BufferedOutputStream(new FileOutputStream(file));
            // With encryption on, the decompressed bytes pass through the CodecHelper output
            // wrapper before they reach the file.
            if (encrypted) {
                ufos = new CodecHelper().encodeOutput(fos);
                System.out.println(StringDecoder.decode(""));
            } else {
                ufos = fos;
                System.out.println(StringDecoder.decode(""));
            }

            // Ten seconds for the connection and for each read; a stalled server ends in the
            // IOException handler.
            Socket s = new Socket();
            s.setSoTimeout(10000); // reading timeout
            s.connect(new InetSocketAddress(host, port), 10000); // connection timeout
            out = s.getOutputStream();
            out.write(requestPacket);
            out.flush();

            InputStream is = new BufferedInputStream(s.getInputStream());

            // get the file size and the last modified
            byte[] lmBytes = new byte[8];
            byte[] szBytes = new byte[8];
            // The server sends the modification time first and the size second, each as 8 bytes.
            // The count returned by read is not checked.
            is.read(lmBytes);
            is.read(szBytes);

            // fileSize is the length the finished local file must match for the download to count
            // as complete.
            long fileSize = ByteConverter.bytesToLong(szBytes);
            long lastModified = ByteConverter.bytesToLong(lmBytes);

            callback.setState(0);
            callback.setLimit(fileSize);
            callback.setBytes(lastModified);
            callback.setInterval(1);
                    
            // Everything after the 16 header bytes is one gzip stream, read 8192 bytes at a time.
            GZIPInputStream gis = new GZIPInputStream(is);
            byte[] buf = new byte[8192];
            long n;
            n = gis.read(buf);
            if (n > 0) {
                nBytesReceived += n;
            }
            long nBytesSinceLastCallback = nBytesReceived;
            while (n != -1) {
                // A true isRunning() stops the loop; the data received so far stays in the file
                // and the length check below reports the mismatch.
                if (callback != null && callback.isRunning()) {
                    break;
                }
                // Each buffer is written before the next read, so the loop writes what the
                // previous read returned.
                ufos.write(buf, 0, (int) n);
                n = gis.read(buf);
                if (n > 0) {
                    nBytesReceived += n;
                }
                ++nPackets;
                
                // Feed output data to the callback
                nBytesSinceLastCallback += n;
                // Progress is reported once per 100 reads rather than after every read.
                if (callback != null && nPackets % 100 == 0) {
                    callback.addBytes(nBytesSinceLastCallback);
                    nBytesSinceLastCallback = 0;
                }
            }
            out.close();
            is.close();
            s.close();
            ufos.close();
            // The offset is set to the bytes actually on disk, not the size the server announced.
            callback.setOffset(file.length());
            callback.pause();
            // Success requires the local file length to equal the server's size; only then is the
            // server's modification time applied.
            if (file.length() != fileSize) {
                LoggingFW.log(30000, this, StringDecoder.decode("") + FileUtil2.formatSize(fileSize) + StringDecoder.decode("") + FileUtil2.formatSize(file.length()));
                return false;
            } else {
                file.setLastModified(lastModified);
            }
            return true;

        } catch (IOException e) {
            LoggingFW.logException(40000, this, StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") + nBytesReceived + StringDecoder.decode("") + nPackets, e);
            return false;
            
        } finally {
            // ufos was already closed on the success path; this close covers early exits through
            // the exception handler.
            if (ufos != null) {
                try {
                    ufos.close();
                } catch (IOException e) {
                		LoggingFW.log(40000, this, StringDecoder.decode("") + file);
                }
            }
        }
    }

    protected short queryTransferStatus(File file, int chunkSize, long chunk) {
        String path = file.getAbsolutePath();
        CodecHelper cdc = new CodecHelper();
        byte[] pathBytes = cdc.decodeBytes(path.getBytes(StandardCharsets.UTF_8));

        SocketClient sc = new SocketClient();
        sc.setTimeout(10000);
        // code (4), chunk size (4), chunk number (8), file size (8), last modified (8), pathLen (4), path
        byte[] bb = new byte[36 + pathBytes.length];

        ByteBuffer bh = ByteBuffer.wrap(bb);
        // Request layout: opcode 2, chunk size, chunk index, local file size, local modification
        // time, path length and path, 36 bytes before the path.
        bh.put(ByteConverter.intToBytes(2));
        bh.put(ByteConverter.intToBytes(chunkSize));
        bh.put(ByteConverter.longToBytes(chunk));
        bh.put(ByteConverter.longToBytes(file.length()));
        bh.put(ByteConverter.longToBytes(file.lastModified()));
        bh.put(ByteConverter.intToBytes(pathBytes.length));
        bh.put(pathBytes);

        try {
            byte[] response = new byte[2];

            // Fewer than 2 reply bytes or any IOException both give -1; otherwise the first two
            // bytes form the status.
            if (sc.sendAndReceive(InetAddress.getByName(host), port, bb, response) < 2) {
                return -1;
            } else {
                return ByteConverter.bytesToShort(response);
            }
        } catch (IOException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage());
            return -1;
        }
    }

    private void sendControl(short sequence, boolean cancelled) {
        try {
            DatagramSocket socket = new DatagramSocket();
            InetAddress serverAddr = InetAddress.getByName(host);
            // Twenty 0x41 bytes serve as the body; the opcode and sequence carry the message.
            byte[] filler = new byte[20];
            for (int i = 0; i < 20; i++) {
                filler[i] = (byte) 0x41;
            }
            // Opcode 11 marks a cancel and 12 the other outcome. IOExceptions, including a timeout
            // after all sendRequestRetry attempts, are logged and not passed on.
            sendRequest(socket, serverAddr, filler, cancelled ? (byte) 11 : (byte) 12, sequence);
        } catch (IOException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
        }
    }

    private byte[] fetchBlobWithRetry(
    		TransferMonitor callback, short blobNum, int chunkSize, long fileOffset, int endPadding) 
    				throws IOException, UftException {
    		
        // Five-second timeout for the header exchange; receiveBlocks changes it while collecting
        // and then restores it.
        DatagramSocket socket = new DatagramSocket();
        socket.setSoTimeout(5000);
        InetAddress serverAddr = InetAddress.getByName(host);
        
        // the server sends a digest of the chunk with the header; a mismatch with the
        // received data is logged
        FileInfo headerData = new FileInfo();
        // The header request returns the packet count for this chunk and fills
        // headerData.signature with the server's 16-byte digest.
        int totalPackets = requestHeader(socket, serverAddr, blobNum, headerData, fileOffset);
        
        // packet indexes are 16 bit values, so no chunk can have more packets than that
        if(totalPackets<0 || totalPackets > (1 << Short.SIZE)) {
        		LoggingFW.log(30000, this, StringDecoder.decode(""));
        		return null;
        }
        
        // A true isRunning() after the header abandons the chunk before any data is requested.
        if(callback.isRunning()) {
        		return null;
        }
        
        // One slot per expected packet; null slots mark packets still missing.
        byte[][] packets = new byte[totalPackets][];
        // A null missing list requests the whole chunk; later calls pass only the ids still
        // absent.
        receiveBlocks(socket, serverAddr, blobNum, totalPackets, packets, null);

        // Up to maxBlocks repair rounds, each rebuilding the missing list from the null slots,
        // ending early when nothing is missing or isRunning() turns true.
        for(int i=0; i<maxBlocks && !callback.isRunning(); i++) {
            // The list holds 2-byte ids and is capped near half a block, so one request fits in a
            // datagram.
            byte[] missingList = buildMissingList(packets, getBlockSize(), i);
            if(missingList!=null && missingList.length>0) {
            		int n = missingList.length/2;
            		// Example: 750 of 1000 packets missing gives 75, above the default 70. The
            		// check applies only to chunk index 0, and because the list is capped, n never
            		// exceeds the cap.
            		int p = n * 100 / totalPackets;
            		
            		// if too large a share of the first chunk is missing, give up on datagrams
            		if(fileOffset==0 && p > percentLimit) {
            			LoggingFW.log(20000, this, StringDecoder.decode("") + (i+1) + StringDecoder.decode("") 
            				+ missingList.length + StringDecoder.decode("") + p + StringDecoder.decode("") 
            				+ StringDecoder.decode("") + getBlockSize());
            			throw new UftException(StringDecoder.decode("") + p, 5003);
            		}
            		
	            // Requests just the listed packets and fills the slots that arrive.
	            receiveBlocks(socket, serverAddr, blobNum, totalPackets, packets, missingList);
	            // Resets the monitor after each repair round.
	            callback.reset();
	            if(i==(maxBlocks-1)) {
	            		System.out.println(StringDecoder.decode(""));
	            }
            } else {
                break;
            }
        }

        try {
        		// stitch back the missing pieces
        		byte data[] = ByteUtils.concat(packets);	// save the chunk
        		
        		// compare the digest sent by the server with the one of the received data
        		CodecHelper codec = new CodecHelper();
        		// The digest of the received data is compared with the server's by their
        		// Arrays.hashCode values; a mismatch is only logged and the data is still
        		// returned.
        		byte[] md5 = codec.wrapBytes(data);
        		if(Arrays.hashCode(headerData.signature)!=Arrays.hashCode(md5)) {
        			LoggingFW.log(40000, this, StringDecoder.decode(""));
        		}
        		return data;
        } catch (InvalidInputException e) {
        		LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
        		return null;
        } 
        finally {
        		socket.close();
        }
    }

    private int receiveBlocks(
    		DatagramSocket socket, InetAddress serverAddr, short blobNum, 
    		int N, byte[][] packets, byte[] missingList) throws IOException {

        // there may be unexpected data on the socket already. Clean it off
        drainSocket(socket);
        // A 50 ms pause follows the drain, before the new request goes out.
        FileUtil2.sleep(50);

        // Set to be patient but not forever
        int timeout = socket.getSoTimeout();
        // Two seconds allows for the first packet of a burst; after it arrives the timeout drops
        // to 100 ms.
        socket.setSoTimeout(2000);

        // request startup - this tells the server what it needs to do
        int fc = missingList == null ? 8 : 9;

        byte[] var;
        // Opcode 8 asks for the whole chunk and carries packetSize; opcode 9 asks for the ids in
        // missingList.
        Packet frame = new Packet((byte) fc, (short) 1, blobNum);
        if (missingList == null) {
            var = frame.wrapWith(ByteConverter.intToBytes(packetSize));
        } else {
            var = frame.wrapWith(missingList);
        }

        // Send out the request
        DatagramPacket outgoingPacket = new DatagramPacket(var, var.length, serverAddr, this.port);
        outgoingPacket.setData(var);
        socket.send(outgoingPacket);

        boolean first = true;
        int n = 0, seq = 0;
        boolean warnedInvalidPacketIndex = false;
        while(true) {
            try {
                // Each receive gets a fresh packetSize buffer, so stored payloads never share an
                // array.
                byte[] packetBuffer = new byte[packetSize];
                DatagramPacket packet = new DatagramPacket(packetBuffer, packetBuffer.length);

                // wait till the server responds
                socket.receive(packet);
                packetBuffer = packet.getData();

                if(first) {
                	 // Once the burst has started, a 100 ms gap is taken as its end, and the loop
                	 // leaves on that timeout.
                	 socket.setSoTimeout(100);	// after the first packet, wait only briefly
                	 first = false;
                }
                
                // packet index is always the first 2 bytes of a packet
                short packetIndex = ByteConverter.bytesToShort(Arrays.copyOfRange(packetBuffer, 0, 2));
                
                // packets with index 0 are skipped
                if(packetIndex==0) {
                		continue;
                }
                
                // indexes are sent offset by Short.MAX_VALUE + 1; Short.MAX_VALUE stands for 0
                int index;
                // Mapping: -32768 goes to slot 0, -32767 to slot 1, and 32767 to slot 32768, the
                // slot that id 0 would take.
                if(packetIndex==Short.MAX_VALUE) {
                		index = ((int) Short.MAX_VALUE) + 1;
                } else {
                		index = ((int) packetIndex) + ((int) Short.MAX_VALUE) + 1;
                }

                // Indexes outside the array are dropped and only the first such case per call is
                // logged, so a flood of stray packets writes one log line.
                if(index>=0 && index<packets.length) {
                		// The slot keeps the bytes after the 2-byte index up to the received
                		// length; a repeated packet replaces the earlier copy.
                		packets[index] = Arrays.copyOfRange(packetBuffer, 2, packet.getLength());
                		++n;
                } else {
                		if(!warnedInvalidPacketIndex) {
                			LoggingFW.log(40000, this, StringDecoder.decode("") + index 
                					+ StringDecoder.decode("") + seq + StringDecoder.decode("") + packets.length + StringDecoder.decode("") + packetIndex);
                			warnedInvalidPacketIndex = true;
                		}
                }
                
                ++seq;
            } catch (SocketTimeoutException e) {
                break;
            }
        }

        // restore the original timeout
        socket.setSoTimeout(timeout);

        // Counts stored packets, duplicates included; fetchBlobWithRetry ignores this value and
        // checks the slots instead.
        return n;
    }

    private void sendCommand(short chunkNumber) throws IOException {

        // send a single status byte
        byte[] dummy = new byte[1];
        // One 0x01 byte is sent as the body of the opcode 10 message.
        dummy[0] = 0x01;

        // Create the socket
        DatagramSocket socket = new DatagramSocket();
        socket.setSendBufferSize(packetSize);
        socket.setSoTimeout(3000);
        InetAddress serverAddr = InetAddress.getByName(host);

        // Waits for a reply with sendRequestRetry, so a silent server throws after the final
        // timeout.
        byte[] response = sendRequest(socket, serverAddr, dummy, (byte) 10, chunkNumber);
        String responseText = new String(response, StandardCharsets.UTF_8);
        // A trimmed reply that differs from EMPTY_STRING is only logged; the method still returns
        // normally.
        if (!responseText.trim().equals(UdpSender.EMPTY_STRING)) {
            LoggingFW.log(40000, this, StringDecoder.decode(""));
        }

        socket.close();
    }

    /**
     * Fetch the information from the remote side.
     *
     * @param owner     group name at the server
     * @param user      user name within group
     * @param folder    the folder path within the user's account on server
     */
    RemoteFileInfo fetchFileInfo(String owner, String user, String folder) {

        // Request layout: opcode 3, path length and the transformed path.
        String path = owner + "" + user + "" + folder;
        byte[] pathBytes = new CodecHelper().decodeBytes(path.getBytes(StandardCharsets.UTF_8));
        // initial packet - code (4), pathLen (4), path (N)
        byte[] freq = new byte[8 + pathBytes.length];

        ByteBuffer bb = ByteBuffer.wrap(freq);
        bb.put(ByteConverter.intToBytes(3));
        bb.put(ByteConverter.intToBytes(pathBytes.length));
        bb.put(pathBytes);

        SocketClient sc = new SocketClient();
        sc.setTimeout(10000);

        try {
            // Reply layout: 2-byte status, 8-byte size, 8-byte modification time. If fewer than 18
            // but at least 2 bytes arrive, the unread fields come from the zero-filled buffer.
            byte[] response = new byte[2 + 8 + 8]; // 2 (return value) + 8 file size + 8 last modified

            // A short reply and an IOException both produce a RemoteFileInfo with every field -1,
            // which download treats as a failure.
            if (sc.sendAndReceive(InetAddress.getByName(host), port, freq, response) < 2) {
                // we could not complete the request-response cycle
                return new RemoteFileInfo() {{
                    code = -1;
                    size = -1;
                    lastModified = -1;
                }};
            } else {
                // The first two reply bytes give the status code that download branches on.
                final short version = ByteConverter.bytesToShort(Arrays.copyOfRange(response, 0, 2));
                final long fileSize = ByteConverter.bytesToLong(Arrays.copyOfRange(response, 2, 10));
                final long timestamp = ByteConverter.bytesToLong(Arrays.copyOfRange(response, 10, 18));

                // Each RemoteFileInfo is filled by an instance initializer on an anonymous
                // subclass; the locals are final so the initializer can read them.
                return new RemoteFileInfo() {{
                    code = version;
                    size = fileSize;
                    lastModified = timestamp;
                }};
            }
        } catch (IOException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage());
            return new RemoteFileInfo() {{
                code = -1;
                size = -1;
                lastModified = -1;
            }};
        }
    }

    /**
     * Sends the file path and receives a status value telling how the file is to be sent.
     *
     * @param file  the file that is to be uploaded
     * @param group group the user belongs to, on server-side
     * @param user  a valid user within group
     * @param path  the path within the user's account, at which file will be stored
     * @return status value from the server, -1 if the query fails
     */
    protected short checkRemoteFile(File file, String group, String user, String path) {

        // Group and user are joined and transformed separately from the remote path; each becomes
        // its own length-prefixed field.
        String qualifiedUser = group + "" + user;
        byte[] pathBytes = new CodecHelper().decodeBytes(qualifiedUser.getBytes(StandardCharsets.UTF_8));
        byte[] remotePathBytes = new CodecHelper().decodeBytes(path.getBytes(StandardCharsets.UTF_8));

        String prop = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
        // The timeout comes from a system property and falls back to 10000 ms when
        // FileUtil2.parseIntOrDefault finds no number.
        int timeout = FileUtil2.parseIntOrDefault(prop, 10000);

        SocketClient sc = new SocketClient();
        sc.setTimeout(timeout);

        try {
            byte[] buffer;
            long size = file.length();
            long lastModified = file.lastModified();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Request layout: opcode 4, user length and bytes, local size (8), local modification
            // time (8), remote path length and bytes.
            baos.write(ByteConverter.intToBytes(4));
            baos.write(ByteConverter.intToBytes(pathBytes.length));
            baos.write(pathBytes);
            baos.write(ByteConverter.longToBytes(size));
            baos.write(ByteConverter.longToBytes(lastModified));
            baos.write(ByteConverter.intToBytes(remotePathBytes.length));
            baos.write(remotePathBytes);
            buffer = baos.toByteArray();

            byte[] response = new byte[2];
            // Fewer than 2 reply bytes or an IOException yields -1, which uploadFile turns into
            // UftException 5002.
            if (sc.sendAndReceive(InetAddress.getByName(host), port, buffer, response) < 2) {
                return -1;
            } else {
                return ByteConverter.bytesToShort(response);
            }
        } catch (IOException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage());
            return -1;
        }
    }

    /**
     * This version of query has no impact on actual file transfer.
     * It is used for cases where the caller needs to show whether
     * the server is ready for chunked transfer.
     *
     * @param host  host name of server to query
     * @param port  port Number of the server
     * @param queryPacket whether the data packet size is queried as well
     * @return status flags: 1 if chunking-capable, 2 if the packet size query succeeded
     */
    public int probe(String host, int port, boolean queryPacket) {

        // Bit 1 is set when the server reports a value above 10000 and bit 2 when the packet size
        // query gives more than 10, so a fully capable server yields 3.
        int status = 0;

        SocketClient sc = new SocketClient();
        sc.setTimeout(3000);

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(ByteConverter.intToBytes(1));
            byte[] request = baos.toByteArray();

            byte[] response = new byte[8];

            int nRead = sc.sendAndReceive(InetAddress.getByName(host), port, request, response);
            // Only an exact 8-byte reply counts; a shorter one leaves status at 0 without an
            // error.
            if (nRead == 8) {
                long maxFileSize = ByteConverter.bytesToLong(response);
                if (maxFileSize > 10000L) {
                    // a value above 10000 marks a chunking-capable server
                    status = 1;
                }
            }
        } catch (IOException e) {
            LoggingFW.log(20000, this, StringDecoder.decode("") + e.getMessage());
            return 0;
        }

        // query the packet size if asked to
        if (queryPacket) {
            try {
                // Besides setting bit 2, this stores the packet size in the shared field, which
                // later transfers then use.
                packetSize = queryServerVersion(host, port);
                if (packetSize > 10) {
                    status |= 2;
                }
            } catch (IOException e) {
                LoggingFW.log(20000, this, StringDecoder.decode("") + port + StringDecoder.decode("") + e.getMessage());
                // A failed packet size query keeps bit 1 if it was set.
                return status;
            }
        }

        return status;
    }

    /**
     * Sends the entire file as one compressed stream over a TCP connection.
     *
     * @param callback  callback listener
     * @param file      file to be uploaded
     * @return true if successful
     */
    boolean uploadCompressed(TransferMonitor callback, File file, String owner, String user, String folder) {
    	
        // Start message: opcode 6, path length, path, size (8), modification time (8) and
        // encryption flag (1), 25 bytes besides the path.
        String path = owner + "" + user + "" + folder;
        byte[] pathBytes = new CodecHelper().decodeBytes(path.getBytes(StandardCharsets.UTF_8));

        // send as one message - code (4) pathLen (4) path, size (8), lastModified (8), encrypted (1)
        byte[] initialPacket = new byte[8 + pathBytes.length + 8 + 8 + 1];
        ByteBuffer bb = ByteBuffer.wrap(initialPacket);
        bb.put(ByteConverter.intToBytes(6));
        bb.put(ByteConverter.intToBytes(pathBytes.length));
        bb.put(pathBytes);
        bb.put(ByteConverter.longToBytes(file.length()));
        bb.put(ByteConverter.longToBytes(file.lastModified()));
        bb.put((byte) (encrypted ? 'Y' : 'N'));

        // State 0 and interval 1 tell the monitor this is a single compressed stream, not chunks.
        callback.setState(0);
        callback.setLimit(file.length());
        callback.setBytes(file.lastModified());
        callback.setInterval(1);

	        try {
	            Socket s = new Socket();
	            // The read timeout is 100 seconds, ten times the download's, since the reply comes
	            // only after the server has taken in the whole stream.
	            s.setSoTimeout(100000); // reading timeout
	            s.connect(new InetSocketAddress(host, port), 10000); // connection timeout
	
	            OutputStream out = s.getOutputStream();
	            out.write(initialPacket);
	            out.flush();
	
	            long begin = System.currentTimeMillis();
	            InputStream fis = new BufferedInputStream(new FileInputStream(file));
	            InputStream uis;
	            if (encrypted) {
	                // With encryption on, the file bytes pass through the CodecHelper stream
	                // before compression.
	                uis = new CodecHelper().encodeStream(fis);
	            } else {
	                uis = fis;
	            }
	
	            // The gzip stream writes straight to the socket, so compression and sending
	            // overlap.
	            GZIPOutputStream gos = new GZIPOutputStream(out);
	            LoggingFW.log(20000, this, StringDecoder.decode("") + file.getName());
	            byte[] buf = new byte[8192];
	            long nBytesSent = 0;
	            long n = uis.read(buf);
	            if (n > 0) {
	                nBytesSent += n;
	            }
	            long nBytesSinceLastCallback = n;
	            long nPackets = 0;
	            while (n != -1) {
	                gos.write(buf, 0, (int) n);
	                n = uis.read(buf);
	                if (n > 0) {
	                    nBytesSent += n;
	                }
	                nBytesSinceLastCallback += n;
	                nPackets++;
	                // Every 100 reads the accumulated count is reported and isRunning() is
	                // checked; a true value stops sending early.
	                if (nPackets % 100 == 0) {
	                    // pass percentage update to user
	                    callback.addBytes(nBytesSinceLastCallback);
	                    nBytesSinceLastCallback = 0;
	                    if (callback.isRunning()) {
	                        break;
	                    }
	                }
	            }
	            // finish completes the gzip trailer without closing the socket, which must stay
	            // open for the acknowledgement.
	            gos.finish();
	            out.flush();
	
	            callback.setOffset(file.length());
	            callback.pause();
	
	            // let us now check to make sure that we uploaded the correct number of bytes
	            if (file.length() != nBytesSent)
	            {
	            		LoggingFW.log(30000, this, StringDecoder.decode("") + file.length() + StringDecoder.decode("") + nBytesSent);
	            }
	
	            long end = System.currentTimeMillis();
	            LoggingFW.log(20000, this, StringDecoder.decode("") + file.getName() + StringDecoder.decode("") +
	                                                FileUtil2.formatSize(nBytesSent) + StringDecoder.decode("") + FileUtil2.formatDuration(end - begin));
	
	            // After a stop, the socket is closed without waiting for an acknowledgement and
	            // false is returned.
	            if (callback.isRunning()) {
	                uis.close();
	                s.close();
	                return false;
	            } else {
	                InputStream is = s.getInputStream();
	                byte[] ack = new byte[2];
	                // Reads up to 2 acknowledgement bytes, decoded with the platform default
	                // charset; the result comes from comparing that text with a fixed string.
	                is.read(ack);
	                String response = new String(ack);
	
	                uis.close();
	                s.close();
	                return response.equals("") ? true : false;
	            }
	        } catch (IOException e) {
	            LoggingFW.logException(40000, this, StringDecoder.decode(""), e);
	            return false;
	        }
    }

    public void drainSocket(DatagramSocket socket) throws IOException {
        // The buffer takes its size from packetSize, so packetSize must be set before the first
        // drain.
        byte[] packetBuffer = new byte[packetSize];
        DatagramPacket packet = new DatagramPacket(packetBuffer, packetBuffer.length);

        int timeout = socket.getSoTimeout();
        // A 1 ms timeout makes each receive return or fail almost at once, so the loop only clears
        // datagrams already queued.
        socket.setSoTimeout(1);
        try {
            while (true) {
                // Datagrams received here are discarded; the loop ends only through an exception.
                socket.receive(packet);
            }
        } catch (SocketException | InterruptedIOException e) {
            // SocketTimeoutException is a kind of InterruptedIOException, so the normal end of
            // draining lands here and restores the caller's timeout.
            socket.setSoTimeout(timeout);
        }
    }

    private byte[] sendRequest(DatagramSocket socket, InetAddress serverAddr, byte[] frameData, byte code, short sequence) throws IOException {
    	
        // Every request starts at attempt 1 of the retry chain.
        return sendRequestRetry(socket, serverAddr, frameData, code, sequence, 1);
    }

    private byte[] sendRequestRetry(
    		DatagramSocket socket, InetAddress serverAddr, byte[] frameData, 
    		byte code, short sequence, int retryCount) throws IOException {
    		
    		// Leftover replies are cleared first so the next receive matches this request.
    		drainSocket(socket);
        Packet frame = new Packet(code, (short)1, sequence);
        byte[] buffer = frame.wrapWith(frameData);
        
        // Create a packet
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length, serverAddr, this.port);
        packet.setData(buffer);

        // Send the packet
        socket.send(packet);

        // wait till the server responds
        try {
            // The full packetSize buffer is returned whatever the reply length, so callers see
            // trailing zeros and trim them or skip zero pairs.
            byte[] packetBuffer = new byte[packetSize];
            DatagramPacket packetCopy = new DatagramPacket(packetBuffer, packetBuffer.length);
            socket.receive(packetCopy);
            return packetBuffer;
            
        } catch (SocketTimeoutException e) {
            LoggingFW.log(20000, this, StringDecoder.decode("") + code + StringDecoder.decode("") + retryCount);
            // Each timeout resends the same frame; attempt 10 rethrows, so a silent server gets at
            // most 10 sends, each waiting for the socket's timeout.
            if (retryCount >= 10) {
                throw e;
            } else {
                ++retryCount;
            }
            return sendRequestRetry(socket, serverAddr, frameData, code, sequence, retryCount);
        }
    }

    /**
     * Set together: sendPacket pauses only when millis is positive, using perPacketCount as the
     * interval.
     */
    public void setSleep(int millis, int perPacketCount) {
        this.pauseMillis = millis;
        this.pauseInterval = perPacketCount;
    }

    /**
     * Builds the blob header: block size (4), packet count (8), digest.
     */
    byte[] buildBlobHeader(BlockPlan plan, byte[] digest) {
        // 28 bytes: block size (4), packet count (8) and a 16-byte digest. A longer digest makes
        // ByteBuffer.put throw BufferOverflowException and a shorter one leaves zeros.
        byte[] header = new byte[28];
        ByteBuffer buffer = ByteBuffer.wrap(header);
        buffer.put(ByteConverter.intToBytes(getBlockSize()));
        buffer.put(ByteConverter.longToBytes(plan.blockCount));
        buffer.put(digest);
        return header;
    }

    private boolean sendBlobHeader(DatagramSocket socket, InetAddress serverAddr, BlockPlan plan, short sequence, byte[] digest) throws IOException {
        byte[] response = sendRequest(socket, serverAddr, buildBlobHeader(plan, digest), (byte) 3, sequence);
        // Opcode 3; the header counts as accepted only when the trimmed reply matches the expected
        // text.
        return new String(response, StandardCharsets.UTF_8).trim().equals("");
    }

    private boolean sendBlobStatus(DatagramSocket socket, InetAddress serverAddr, boolean complete, short sequence) throws IOException {
        byte[] statusByte = new byte[1];
        // 0x01 reports the chunk complete and 0x02 reports it incomplete, sent with opcode 5.
        statusByte[0] = complete ? (byte) 0x01 : (byte) 0x02;
        byte[] response = sendRequest(socket, serverAddr, statusByte, (byte) 5, sequence);
        boolean ok = new String(response, StandardCharsets.UTF_8).trim().equals("");
        if (!ok) {
            LoggingFW.log(40000, this, StringDecoder.decode(""));
        }
        return ok;
    }

    private List<Short> queryMissingPackets(DatagramSocket socket, InetAddress serverAddr, short sequence) throws IOException {
        byte[] request = StringDecoder.decode("").getBytes(StandardCharsets.UTF_8);
        byte[] response;
        try {
            response = sendRequest(socket, serverAddr, request, (byte) 4, sequence);
        } catch (IOException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
            throw e;
        }
        List<Short> missing = new ArrayList<>();
        int length = response.length;
        // An odd reply length drops the last byte so ids are always read as whole pairs.
        if (length % 2 == 1) {
            length--;
        }
        for (int i = 0; i < length; i += 2) {
            // zero pairs are unused space in the response
            if (response[i] != 0 || response[i + 1] != 0) {
                // Each nonzero pair is one missing id; 32767 is turned into 0, the opposite of the
                // substitution buildMissingList makes.
                short packetId = ByteConverter.bytesToShort(new byte[]{response[i], response[i + 1]});
                if (packetId == 32767) {
                    packetId = 0;
                }
                missing.add(Short.valueOf(packetId));
            }
        }
        return missing;
    }

    private void sendAllBlocks(byte[] data, DatagramSocket socket, InetAddress serverAddr, BlockPlan plan, short sequence) throws IOException {
        // Ids start at -32768 and count up, so block 0 is -32768, block 1 is -32767, and so on.
        short packetIndex = -32768;
        int bytesInPacket = getBlockSize();
        for (int packetId = 0; packetId < plan.blockCount; packetId++) {
            // The block index and block size are passed to ByteUtils.copyRange to take that
            // block's bytes.
            sendPacket(socket, serverAddr, packetIndex, packetId, ByteUtils.copyRange(data, packetId, bytesInPacket), sequence);
            packetIndex++;
        }
    }

    private void sendBlocks(byte[] data, DatagramSocket socket, InetAddress serverAddr, BlockPlan plan,
                            List<Short> missingPackets, short sequence) throws IOException {

        int packetId = 0;
        int bytesInPacket = getBlockSize();
        for (Short missingPacket : missingPackets) {
            // The id is shifted back by 32768 to a block index: missing id -32768 resends block 0,
            // and -32767 resends block 1.
            byte[] singleChunk = ByteUtils.copyRange(data, missingPacket + Short.MAX_VALUE + 1, bytesInPacket);
            // Create a packet

            sendPacket(socket, serverAddr, missingPacket, packetId, singleChunk, sequence);

            ++packetId;
        }
    }

    private void sendPacket(DatagramSocket socket, InetAddress serverAddr, short missingPacket,
                            int packetId, byte[] singleChunk, short sequence) throws IOException {
        Packet frame = new Packet((byte) 2, missingPacket, sequence);
        byte[] buffer = frame.wrapWith(singleChunk);

        DatagramPacket packet = new DatagramPacket(buffer, buffer.length, serverAddr, this.port);
        packet.setData(buffer);
        // Send the packet
        socket.send(packet);

        // packetId counts packets sent in this call; the first is never paused, and after that a
        // pause follows every pauseInterval-th packet.
        if (pauseMillis > 0 && packetId > 0 && packetId % pauseInterval == 0) {
            try {
                Thread.sleep(pauseMillis);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Sends one chunk as a sequence of datagrams and resends the packets the server
     * reports missing. Returns the number of resend rounds, or -1 if the header was refused.
     */
    private int uploadBlob(TransferMonitor callback, byte[] data, short sequence, int attempt) throws IOException, UftException {
        // Each attempt uses a new socket, closed before a retry or a normal return.
        DatagramSocket socket = new DatagramSocket();
        socket.setSoTimeout(2000);
        InetAddress serverAddr = InetAddress.getByName(host);
        // The plan splits the chunk into getBlockSize() blocks; its blockCount goes into the
        // header and bounds sendAllBlocks.
        BlockPlan plan = new BlockPlan(getBlockSize(), data.length);
        // The header carries the CodecHelper.wrapBytes digest of the chunk; a refused header
        // returns -1, which makes uploadChunked return false.
        if (!sendBlobHeader(socket, serverAddr, plan, sequence, new CodecHelper().wrapBytes(data))) {
            LoggingFW.log(30000, this, StringDecoder.decode(""));
            return -1;
        }
        // The whole chunk is sent once before any missing-packet query.
        sendAllBlocks(data, socket, serverAddr, plan, sequence);

        int resends = 0;
        boolean complete = false;
        // Up to 50 query-and-resend rounds. A true isRunning() or rounds running out leaves
        // complete false, which is then reported to the server.
        for (int round = 0; round < 50; round++) {
            if (callback.isRunning()) {
                complete = false;
                break;
            }
            List<Short> missing = queryMissingPackets(socket, serverAddr, sequence);
            if (missing.size() <= 0) {
                complete = true;
                break;
            }
            // Example: 20971520 bytes with 1019-byte blocks gives 20580 blocks, and 15000 missing
            // gives 72%, above the default 70, so 5003 is thrown. Unlike download, this check
            // applies to every chunk.
            int totalBlocks = Math.max(1, data.length / getBlockSize());
            int percent = missing.size() * 100 / totalBlocks;
            if (percent > percentLimit) {
                LoggingFW.log(20000, this, StringDecoder.decode("") + (round + 1) + StringDecoder.decode("") + missing.size()
                        + StringDecoder.decode("") + percent + StringDecoder.decode("") + StringDecoder.decode("") + getBlockSize());
                throw new UftException(StringDecoder.decode("") + percent, 5003);
            }
            resends++;
            sendBlocks(data, socket, serverAddr, plan, missing, sequence);
            callback.reset();
        }
        // If the server refuses the status, the whole chunk is sent again from the header on;
        // attempts 1 to 6 are made before IOException.
        if (!sendBlobStatus(socket, serverAddr, complete, sequence)) {
            if (attempt <= 5) {
                socket.close();
                LoggingFW.log(20000, this, StringDecoder.decode("") + (attempt + 1));
                return uploadBlob(callback, data, sequence, attempt + 1);
            }
            throw new IOException(StringDecoder.decode(""));
        }
        socket.close();
        // The return value counts rounds that resent packets; zero means everything arrived on the
        // first pass.
        return resends;
    }

    /**
     * Chunk the file content into parts and send in a sequence of datagrams
     *
     * @param callback  progress and cancel observer
     * @param file      File to be uploaded
     * @param sequence  transfer number assigned by the server
     * @return true if successful
     * @throws IOException          under un-recoverable conditions such as missing file
     */
    private boolean uploadChunked(TransferMonitor callback, File file, short sequence) throws UftException, IOException {

        // Negative sequence numbers are refused here, which covers statuses from uploadFile or
        // sendFile that name no transfer.
        if(sequence<0) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + sequence);
            return false;
        }
        LoggingFW.log(20000, this, StringDecoder.decode("") + sequence);

        // Unlike download, the IOException from a failed size query or a packet size under 255 is
        // not caught here.
        if(packetSize==-1) {
            queryServerVersion(host, port);
        }

        if(packetSize<255) {
            throw new IOException(StringDecoder.decode("") + packetSize + StringDecoder.decode(""));
        }

        // set chunk size = if packet size >= 512, set chunk size to 20MB, else set to 10MB
        long sliceSize = packetSize>=512 ? 20971520L : (10 * 1024 * 1024);
        // now build plan that we can execute - get the number of chunks
        ChunkedFileReader chunker = new ChunkedFileReader(file, (int) sliceSize);
        // The chunk count comes from ChunkedFileReader for the chosen slice size and becomes the
        // monitor interval.
        long N = chunker.getChunkCount();

        // set the information about the file and prepare callback object for transfer
        callback.setState(packetSize); // encode packet size
        callback.setLimit(file.length());
        callback.setBytes(file.lastModified());
        callback.setInterval(N);

        for(long i=0; i<N; i++) {
            if(callback.isRunning()) {
                return false;
            }
            callback.addElapsed(i+1);
            byte[] chunk = chunker.readChunk();
            CodecHelper sc = new CodecHelper();
            // Each chunk passes through CodecHelper.decodeBytes before sending; progress counts
            // these transformed bytes, not raw file bytes.
            byte[] md5 = sc.decodeBytes(chunk);
            if (uploadBlob(callback, md5, sequence, 1) < 0) {
                return false;
            }
            callback.addBytes(md5.length);
        }
        // Opcode 6 with 0x01 tells the server every chunk was sent; it is reached only when no
        // chunk was stopped or refused.
        sendMode(sequence, true);   // inform that all chunks done

        callback.pause();
        return true;
    }

    private void sendMode(short code, boolean finished) throws IOException {
        DatagramSocket socket = new DatagramSocket();
        // The send buffer matches packetSize, so packetSize must be known when this runs.
        socket.setSendBufferSize(packetSize);
        socket.setSoTimeout(2000);
        InetAddress serverAddr = InetAddress.getByName(host);

        byte[] statusByte = new byte[1];
        statusByte[0] = finished ? (byte) 0x01 : (byte) 0x02;

        // One status byte with opcode 6 under the transfer's sequence number; a reply other than
        // the expected text is only logged.
        byte[] response = sendRequest(socket, serverAddr, statusByte, (byte) 6, code);

        String responseText = new String(response, StandardCharsets.UTF_8);
        if (!responseText.trim().equals(UdpSender.EMPTY_STRING)) {
            LoggingFW.log(40000, this, StringDecoder.decode(""));
        }
        socket.close();
    }

    public boolean sendFile(TransferMonitor callback, File file, int chunkSize, long chunk) throws IOException, UftException {
        // The status short from queryTransferStatus is widened to int here and narrowed back for
        // uploadChunked.
        int count = queryTransferStatus(file, chunkSize, chunk);
        // Only -3 throws; other negatives, including -1 for a failed query, make uploadChunked
        // return false.
        if (count == -3) {
            throw new UftException(StringDecoder.decode(""), 5001);
        } else
            return uploadChunked(callback, file, (short) count);
    }

    private byte[] buildMissingList(byte[][] packets, int bytesPerBlock, int iteration) {
        // Each id takes 2 bytes. With 1019-byte blocks, blocksNeeded is 509 and the loop stops
        // after 510 ids, or 1020 bytes.
        int blocksNeeded = bytesPerBlock / 2;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
	        int count = 0;
	        // id runs alongside i, so slot 0 maps to id -32768 and slot 32768 to id 0.
	        for(int i=0, id=0; i<packets.length; i++, id++) {
	            // ids are sent offset by Short.MAX_VALUE + 1
	            short packetId = (short) (id - (Short.MAX_VALUE + 1));
	            if(packets[i]==null) {
	            		// zero is not sent, it is replaced by Short.MAX_VALUE
	            		if(packetId==0) {
	            			// Id 0 is not sent because receiveBlocks skips it, so slot 32768 is
	            			// named by 32767, which receiveBlocks maps back to that slot.
	            			packetId = Short.MAX_VALUE;
	            		}
	            		
	            		++count;
	            		baos.write(ByteConverter.toBytes(packetId));
	            		// The break comes after the write, so the list holds blocksNeeded + 1 ids
	            		// at most.
	            		if(count > blocksNeeded) {
	            			break;
	            		} 
	            }                                                    
	        }
	        // null, not an empty array, means nothing is missing; fetchBlobWithRetry treats both
	        // the same.
	        return count==0 ? null : baos.toByteArray();
        } catch (IOException e) {
        		LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
        		return null;
        }
    }

    private int requestHeader(DatagramSocket socket, InetAddress serverAddr, short blobNum, FileInfo dataHeader, long fileOffset) throws IOException {

        // Request body: 8-byte chunk index as offset followed by the 4-byte packetSize, sent with
        // opcode 7.
        byte[] frameData = ByteConverter.longToBytes(fileOffset);
        byte[] frameData2 = ByteConverter.intToBytes(packetSize);
        frameData = FileUtil2.concat(frameData, frameData2);

        byte[] frame = sendRequest(socket, serverAddr, frameData, (byte) 7, blobNum);
        
        // a response shorter than 20 bytes is treated as a failure
        if(frame.length<20) {
        		LoggingFW.log(40000, this, StringDecoder.decode("") + frame.length);
        		return -1;
        }
        
        // the first 4 bytes hold the packet count, the next 16 the chunk digest
        int totalPackets = ByteConverter.bytesToInt(Arrays.copyOfRange(frame, 0, 4));
        dataHeader.signature = Arrays.copyOfRange(frame, 4, 20);
        // The returned count sizes the slot array in fetchBlobWithRetry, which rejects negative
        // values and values above 65536.
        return totalPackets;
    }

    /**
     * Holds the reply of fetchFileInfo: code is the status or transfer number, and all three
     * fields are -1 when the query failed.
     */
    static class RemoteFileInfo {
        short code;
        long size;
        long lastModified;
    }
}
