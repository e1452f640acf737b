/*
 * Exercises the UDP file transfer from both ends in one JVM. Most tests start a DatagramReceiver
 * with a UdpTransferHandler on a local port, drive a UdpSender against it, and compare source and
 * received files by hash, length and modification time. Other tests check single pieces: header
 * building with BlockPlan and Packet, block slicing through ByteUtils.copyRange, and probe or
 * version requests with and without a listener. Destinations pass through system properties set
 * before a send and read back with defaults afterwards. Catch blocks print exceptions, but
 * AssertionError is an Error, so failed assertions still fail the test.
 */
package com.velronia.udpft;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.HashUtil;
import com.velronia.commons.util.TempFileManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class UdpFileTransferTest {

    @Before
    public void setUp() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
    }

    @Test
    public void testRoundTrip() {
        // The sender gets no host or port; it is used only to build the header bytes below, with
        // packetSize set to 512 first.
        UdpSender u = new UdpSender(null, 0);
        u.packetSize = 512;

        File f = new File (unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
        try {
            // Generate a packet
            byte [] rawdata = FileUtils.readFileBytes(f);
            // The file is wrapped by CodecHelper before the header is built, so the header carries
            // the encoded bytes rather than the file as read.
            byte [] encBlock = new CodecHelper().wrapBytes(rawdata);

            // The plan splits the file length into 505-byte blocks; for example, a 1200-byte file
            // gives two full blocks and a 190-byte last block.
            BlockPlan cc = new BlockPlan(505, f.length());
            byte[] packet = u.buildBlobHeader(cc,
                encBlock);

            // A Packet made from three header values wraps the header bytes, and the byte-array
            // constructor parses the result back into a Packet, the form initSession takes.
            Packet p = new Packet ((byte) 1, (short) 0, (short) 1);
            byte[] wrapped = p.wrapWith (packet);
            Packet p2 = new Packet (wrapped);

            // The handler gets the parsed packet directly, with no socket between the two ends.
            // The test asserts nothing, so it passes unless an Error escapes.
            UdpTransferHandler dataHandler;
            dataHandler = new UdpTransferHandler();

            // Simulate its arrival at the receiving end
            dataHandler.initSession(p2);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Test
    public void testRemoteTransfer() {

        // -------------
        // Start Server
        // -------------
        final DatagramReceiver r;
        // startServer returns null when the receiver cannot start, and the test then ends without
        // failing.
        if ((r = startServer()) == null)
            return;

        // -------------
        // Send file to server
        // -------------
        Runnable r2 = new Runnable() {
            @Override
            public void run() {
                transferAndCompare ();
            }
        };

        // The transfer runs on the test thread; transferAndCompare makes its own assertions and
        // returns after the comparison.
        transferAndCompare ();

        System.out.println (unnamed.StringDecoder.decode(""));

        // Pause...
        FileUtils.sleepMillis(10000);

        // After the pause, the FileLocator singleton is printed so its state after the transfer
        // shows in the output.
        System.out.println (FileLocator.getInstance());

        // Stop the server
        r.close();

    }

    /**
     * Starts the receiver on port 4444, the port transferAndCompare sends to, and returns it so
     * the caller can close it. An IOException is printed and reported as null.
     */
    private DatagramReceiver startServer() {

        try {
            UdpTransferHandler handler = new UdpTransferHandler();
            DatagramReceiver r = new DatagramReceiver(4444, handler);
            r.start(true);
            return r;
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void transferAndCompare() {

        try {
            // The file name is stored in a system property before the download; the receiver runs
            // in this same JVM, so it sees the same properties.
            String fileName = unnamed.StringDecoder.decode("");
            System.setProperty(unnamed.StringDecoder.decode(""), fileName);
            // A fresh temp file is the local destination, and downloadCompressed must report
            // success before the comparison runs.
            File localFile = TempFileManager.getInstance().newTempFile(
                unnamed.StringDecoder.decode(""), true);
            File sourceFile = new File (unnamed.StringDecoder.decode(""), fileName);

            // Upload the file
            UdpSender sender = new UdpSender ("", 4444);
            Assert.assertTrue (sender.downloadCompressed(new TransferStatistics(false),
                localFile, "", unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("")));

            // Compare
            String fileHash = HashUtil.hashFile(localFile);
            String expected = HashUtil.hashFile(sourceFile);
            Assert.assertEquals (unnamed.StringDecoder.decode("")
                + sourceFile.length () + unnamed.StringDecoder.decode("") + localFile.length(), expected, fileHash);

            // The download is also expected to carry over the source's modification time.
            Assert.assertEquals(localFile.lastModified(),
                sourceFile.lastModified());

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Test
    public void testVerifyFiles() {
        // Each call slices a different file into blocks and rebuilds it; see checkFileChunks.
        checkFileChunks (unnamed.StringDecoder.decode(""));
        checkFileChunks (unnamed.StringDecoder.decode(""));
        checkFileChunks (unnamed.StringDecoder.decode(""));
        checkFileChunks (unnamed.StringDecoder.decode(""));
        checkFileChunks (unnamed.StringDecoder.decode(""));
    }

    @Test
    public void testFileSync() {
        // Network tests use different ports (4453 here; 4463, 4443 or 4445 elsewhere), so
        // receivers from separate tests do not share a port.
        int port = 4453;

        UdpTransferHandler h = new UdpTransferHandler();
        DatagramReceiver r = new DatagramReceiver(port, h);
        try {
            r.start(true);

            // Push to server
            File localFile = new File (unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
            // uploadCompressed's result is not checked; only the file that appears afterwards is.
            UdpSender sender = new UdpSender("", port);
            sender.uploadCompressed(new TransferStatistics(true),
                localFile, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""),
                unnamed.StringDecoder.decode(""));

            // Compare
            File destFile = new File (System.getProperty(unnamed.StringDecoder.decode(""),
                unnamed.StringDecoder.decode("")));
            // The destination path is read back from a system property, with a default when it is
            // unset, and the file must exist before it is hashed.
            Assert.assertTrue (destFile.exists());
            String message = unnamed.StringDecoder.decode("") + FileUtils.formatByteCount(localFile.length())
                + unnamed.StringDecoder.decode("") + FileUtils.formatByteCount(destFile.length());
            String origFileHash = HashUtil.hashFile(localFile);
            String remoteFileHash = HashUtil.hashFile(destFile);
            // Hash equality is the content check; the message shows both sizes in readable units.
            Assert.assertEquals(message, origFileHash, remoteFileHash);

            // Push a second file with debug mode on
            File localFile2 = new File (unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
            // A new sender is used for the second upload, so the encryption flag set next applies
            // only to it.
            sender = new UdpSender("", port);
            sender.setEncrypted (true);
            sender.uploadCompressed(new TransferStatistics(true),
                localFile2, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""),
                unnamed.StringDecoder.decode(""));

            // Compare
            File destFile2 = new File (System.getProperty(unnamed.StringDecoder.decode(""),
                unnamed.StringDecoder.decode("")));
            // The second file is checked the same way: existence first, then matching hashes.
            Assert.assertTrue (destFile2.exists());
            String message2 = unnamed.StringDecoder.decode("") + FileUtils.formatByteCount(localFile2.length())
                + unnamed.StringDecoder.decode("") + FileUtils.formatByteCount(destFile2.length());
            String origFileHash2 = HashUtil.hashFile(localFile2);
            String remoteFileHash2 = HashUtil.hashFile(destFile2);
            Assert.assertEquals(message2, origFileHash2, remoteFileHash2);

            // Stop server
            r.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Test
    public void testFileDiff() {
        int port = 4463;

        UdpTransferHandler h = new UdpTransferHandler();
        DatagramReceiver r = new DatagramReceiver(port, h);
        try {
            r.start(true);

            // The same name goes into a system property and into the local File used as the
            // original for comparison.
            String fileName = unnamed.StringDecoder.decode("");
            System.setProperty(unnamed.StringDecoder.decode(""), fileName);
            File localFile = new File (unnamed.StringDecoder.decode(""), fileName);

            // ------------------------
            // Push with diff mode on
            // ------------------------
            File tempFile = TempFileManager.getInstance().newTempFile(unnamed.StringDecoder.decode(""), true);
            // The two downloads differ only in the encrypted flag, true here and false below. Both
            // must match the original by hash and modification time.
            UdpSender sender = new UdpSender("", port);
            sender.encrypted = true;
            Assert.assertTrue (sender.download(new TransferStatistics(false),
                tempFile, "", unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("")));

            // Compare
            String tempHash = HashUtil.hashFile(tempFile);
            String originalHash = HashUtil.hashFile(localFile);
            String message = unnamed.StringDecoder.decode("") + localFile.length() + unnamed.StringDecoder.decode("") + tempFile.length();
            Assert.assertEquals(message, originalHash, tempHash);
            Assert.assertEquals(tempFile.lastModified(), localFile.lastModified());
            // The temp file is deleted so the second download starts from a new one rather than
            // from the first result.
            tempFile.delete();


            // ------------------------
            // Push with diff mode off
            // ------------------------
            tempFile = TempFileManager.getInstance().newTempFile(unnamed.StringDecoder.decode(""), true);
            sender = new UdpSender("", port);
            sender.encrypted = false;
            Assert.assertTrue (sender.download(new TransferStatistics(false),
                tempFile, "", unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("")));

            // Compare
            tempHash = HashUtil.hashFile(tempFile);
            originalHash = HashUtil.hashFile(localFile);
            message = unnamed.StringDecoder.decode("") + localFile.length() + unnamed.StringDecoder.decode("") + tempFile.length();
            Assert.assertEquals(message, originalHash, tempHash);
            Assert.assertEquals(tempFile.lastModified(), localFile.lastModified());
            tempFile.delete();

            r.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits a file into 507-byte slices (packetSize 512 less 5) with ByteUtils.copyRange and
     * joins them again. It checks that every slice but the last is full and that the rebuilt bytes
     * equal the original. For a 1200-byte file, BlockPlan gives three blocks of 507, 507 and 186
     * bytes. The last-slice check is strict, so the checked files must not be exact multiples of
     * 507 in length.
     */
    private void checkFileChunks (String fileName) {
        File file = new File (unnamed.StringDecoder.decode(""), fileName);
        int blockSize = 512;
        try {
            byte [] ba1 = FileUtils.readFileBytes(file);
            BlockPlan cc = new BlockPlan(blockSize - 5, ba1.length);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // Create the UdpSender object, and set its block size
            UdpSender u = new UdpSender(null, 0);
            u.packetSize = blockSize;

            byte [] bc;
            for (int i = 0; i < cc.blockCount; i++) {
                // copyRange takes the block index and the sender's block size, so the loop walks
                // the file one block at a time.
                bc = ByteUtils.copyRange(ba1, i, u.getBlockSize ());
                // An empty slice is only logged, with its block number counted from 1, and writing
                // it adds nothing.
                if (bc.length == 0)
                    System.out.println(unnamed.StringDecoder.decode("") + (i + 1) + unnamed.StringDecoder.decode(""));
                else if (i < cc.blockCount - 1)
                    Assert.assertEquals(blockSize - 5, bc.length);
                else
                    Assert.assertTrue(bc.length < blockSize - 5);  // The last block is shorter
                baos.write(bc);
            }

            byte[] ba2 = baos.toByteArray();
            // Equal length and equal Arrays.hashCode are taken to show that the rebuilt array
            // matches the original.
            Assert.assertEquals(ba1.length, ba2.length);
            Assert.assertEquals(Arrays.hashCode(ba1), Arrays.hashCode(ba2));

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Test
    public void testCopyFiles() {

        // Uploads a file with uploadFile after setting the destination through a system property,
        // then checks that the remote copy exists and has the same hash.
        int port = 4443;
        UdpTransferHandler testHandler = new UdpTransferHandler();
        DatagramReceiver server = new DatagramReceiver(port, testHandler);
        try {
            server.start(true);

            // Push a copy of the file
            System.setProperty(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
            File localFile = new File (unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
            UdpSender sender = new UdpSender("", port);
            sender.uploadFile(new TransferStatistics(true),
                localFile, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""),
                unnamed.StringDecoder.decode(""));

            // Compare
            File remoteFile = new File (System.getProperty(unnamed.StringDecoder.decode(""),
                unnamed.StringDecoder.decode("")));
            Assert.assertTrue (remoteFile.exists());
            String localFileHash = HashUtil.hashFile(localFile);
            String remoteFileHash = HashUtil.hashFile(remoteFile);
            Assert.assertEquals(localFileHash, remoteFileHash);
            // ----------------------
            if (System.currentTimeMillis() > 0) {
                return;
            }

            // Push another copy of the file
            System.setProperty(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
            sender = new UdpSender("", port);
            sender.uploadFile(new TransferStatistics(true),
                localFile, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""),
                unnamed.StringDecoder.decode(""));

            // Compare
            remoteFile = new File (System.getProperty(unnamed.StringDecoder.decode(""),
                unnamed.StringDecoder.decode("")));
            Assert.assertTrue (remoteFile.exists());
            localFileHash = HashUtil.hashFile(localFile);
            remoteFileHash = HashUtil.hashFile(remoteFile);
            Assert.assertEquals(localFileHash, remoteFileHash);
            // ----------------------

            // Transfer starting from an offset
            sender.sendFile(new TransferStatistics(true),
                localFile, 1, 1L);

            remoteFile = new File (System.getProperty(unnamed.StringDecoder.decode(""),
                unnamed.StringDecoder.decode("")));
            Assert.assertTrue(remoteFile.exists());
            localFileHash = HashUtil.hashFile(localFile);
            remoteFileHash = HashUtil.hashFile(remoteFile);
            Assert.assertEquals(localFileHash, remoteFileHash);

            System.out.println (unnamed.StringDecoder.decode("") + localFile.getName() + unnamed.StringDecoder.decode("") + remoteFile);

            server.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Test
    public void testSyncWithAck() {
        // No receiver listens on 5559 yet, so probe is expected to return 0; once a receiver
        // starts on that port, the same probe must return 3.
        int port = 5559;

        // Create a UDP sender while no server is running
        UdpSender sender = new UdpSender("", port);

        Assert.assertEquals(0L, sender.probe("", port, true));

        UdpTransferHandler h = new UdpTransferHandler();
        DatagramReceiver r = new DatagramReceiver(port, h);
        try {
            r.start(true);                  // Launch the receiving server
        } catch (IOException e) {
            e.printStackTrace();
            // If the receiver cannot start, the test fails at once instead of probing a port with
            // nothing behind it.
            Assert.fail(e.getMessage());
        }

        Assert.assertEquals(3L, sender.probe("", port, true));

        // Stop the internal server
        r.close();
    }

    @Test
    public void testCounters() {
        // Three identical fetchFileInfo calls are made and only the third result is checked, whose
        // code must be 2. A call with a different first argument must yield -3.
        int port = 4445;
        UdpTransferHandler h = new UdpTransferHandler();
        DatagramReceiver r = new DatagramReceiver(port, h);

        try {
            r.start(true);

            UdpSender sender = new UdpSender("", port);

            sender.fetchFileInfo("", unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
            sender.fetchFileInfo("", unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
            Assert.assertEquals(2L, sender.fetchFileInfo("", unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("")).code);
            Assert.assertEquals(-3L, sender.fetchFileInfo(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""),
                unnamed.StringDecoder.decode("")).code);
            // The receiver is closed inside the try, after the assertions.
            r.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Test
    public void testSplitBytes() {
        // Both strings are sliced with the 512-byte packet setting. Block 0 of the first must
        // return all of it, so that string must fit in one block. Block 1 of the second must lie
        // past its end and return an empty array.
        UdpSender u = new UdpSender(null, 0);
        u.packetSize = 512;

        byte [] ba = unnamed.StringDecoder.decode("").getBytes();
        byte [] ba2 = ByteUtils.copyRange(ba, 0, u.getBlockSize ());
        Assert.assertEquals (ba.length, ba2.length);
        ba = unnamed.StringDecoder.decode("").getBytes();
        ba2 = ByteUtils.copyRange(ba, 1, u.getBlockSize ());
        Assert.assertEquals (0L, ba2.length);
    }

    @Test
    public void testRecordCount() {
        // The first half talks to port 555, where this test starts no receiver, with a 26-second
        // timeout, and still expects a version of at least 512.
        int port = 555;
        int timeout = 26000;

        // -----------
        // Send Message, No Server
        // -----------
        UdpSender u = new UdpSender("", port);

        try {
            Assert.assertTrue (u.requestVersion(unnamed.StringDecoder.decode(""), timeout) >= 512);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // ------------
        // Send Message, With Server
        // ------------
        int port2 = 5556;
        // The second half starts a receiver on 5556 and asks it for its version, also expected to
        // be at least 512.
        UdpTransferHandler h = new UdpTransferHandler();
        DatagramReceiver r = new DatagramReceiver(port2, h);
        try {
            r.start(true);
        } catch (IOException e) {
            e.printStackTrace();
            Assert.fail(e.getMessage());
        }

        UdpSender u2 = new UdpSender("", port2);
        try {
            Assert.assertTrue (u2.queryServerVersion("", port2) >= 512);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Only the receiver from the second half is closed; the first half opened none.
        r.close();
    }
}
