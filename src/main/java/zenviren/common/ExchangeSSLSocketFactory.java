/*
 * A TLS socket factory that JavaMail can create by class name. It wraps the socket factory of
 * whichever SSLContext is the JVM default when an instance is made, and every socket and
 * cipher-suite call passes straight through to it. EmailTest installs its own default context
 * before sending, for this reason.
 */
package zenviren.common;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * The socket factory that TSEmail names for TLS mail connections: SSL sockets from the JVM's
 * default SSL context, so the JVM's trust store decides which servers are trusted.
 */
public class ExchangeSSLSocketFactory extends SSLSocketFactory {

    /**
     * Captured once per instance; getDefault builds a new instance on each call, so a later
     * SSLContext.setDefault affects only instances made after it.
     */
    private final SSLSocketFactory factory;

    public ExchangeSSLSocketFactory() throws NoSuchAlgorithmException {
        factory = SSLContext.getDefault().getSocketFactory();
    }

    /** JavaMail calls this for the class named in its socketFactory.class property. */
    public static SocketFactory getDefault() {
        try {
            return new ExchangeSSLSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            // SocketFactory.getDefault declares no checked exceptions, so the checked one is
            // wrapped as unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Socket createSocket() throws IOException {
        return factory.createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
        // socket also closes that socket.
        return factory.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return factory.createSocket(address, port, localAddress, localPort);
    }

    /**
     * Cipher suites are the wrapped factory's, so these lists follow the same default context.
     */
    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }
}
