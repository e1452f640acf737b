/*
 * Listens for UDP datagrams on one port in a background thread and hands each one to a UdpHandler.
 * It can optionally also start a SocketSession listening on the same port number. start must run
 * before stop, because stop closes the socket that start creates.
 */
package com.velronia.transfer;

import com.velronia.logging.Logger2;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UdpReceiver {
    protected DatagramSocket socket = null;
    protected int port;
    protected int bufferSize = 65488;
    protected boolean running;
    protected Thread thread;
    protected UdpHandler handler;
    protected SocketSession session;

    private void receiveLoop() {
        Logger2.log(20000, this, unnamed.D.k("") + port);
        while (running) {
            // A fresh buffer is made for each datagram, so the handler may keep the array after
            // the loop moves on.
            byte[] b = new byte[bufferSize];
            DatagramPacket dp = new DatagramPacket(b, b.length);
            try {
                socket.receive(dp);
                handler.handlePacket(socket, dp);

            } catch (IOException e) {
                Logger2.log(20000, this, unnamed.D.k("") + port + unnamed.D.k("") + e.getMessage());
                // An IOException from receive or from the handler ends the loop. Closing the
                // socket in stop makes a blocked receive throw, and that is how the thread
                // finishes.
                running = false;
            }
        }

    }

    public void start(boolean asSession) throws IOException {
        FileCache.getInstance();
        if (asSession) {
            session = new SocketSession(handler.createHandler());
            session.listen(port);
        }

        socket = new DatagramSocket(port);

        Runnable e = new Runnable() {
            public void run() {
                Thread.currentThread().setName(unnamed.D.k("") + port);
                receiveLoop();
            }
        };
        // running is set before the thread starts, so receiveLoop does not exit at once.
        running = true;
        thread = new Thread(e);
        thread.start();
    }

    public UdpReceiver(int p, UdpHandler h) {
        port = p;
        handler = h;
    }

    public void stop() {
        socket.close();
        if (session != null) {
            session.stop();
        }
    }

}
