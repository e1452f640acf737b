/*
 * Provides an SSLSocketFactory that forwards every socket and cipher-suite call to a factory taken
 * from a TLS SSLContext built in the constructor. That delegate, set once per instance, is the
 * only state. getDefault builds a fresh instance, and with it a fresh context, on each call.
 * Failures while building the context or opening a host-and-port socket are logged.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class MySSLSocketFactory extends SSLSocketFactory {

    private SSLSocketFactory delegate;

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    public static SocketFactory getDefault() {
        return new MySSLSocketFactory();
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        try {
            return delegate.createSocket(host, port);
        } catch (UnknownHostException exception) {
            LoggingFW.log(40000, this, unnamed.M.B("") + exception.getMessage());
            throw exception;
        } catch (IOException exception) {
            LoggingFW.log(40000, this, unnamed.M.B("") + exception.getMessage());
            throw exception;
        }
    }

    public MySSLSocketFactory() {
        try {
            SSLContext ctx;
            ctx = SSLContext.getInstance("TLS");
            // Null key and trust managers make the context use the default ones from the installed
            // providers, and the SecureRandom supplies randomness for the handshakes.
            ctx.init(null, null, new SecureRandom());
            delegate = ctx.getSocketFactory();
        } catch (Exception e) {
            LoggingFW.log(40000, this, unnamed.M.B("") + e.getMessage());
        }

    }
}
