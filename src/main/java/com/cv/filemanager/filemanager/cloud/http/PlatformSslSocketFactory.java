/*
 * Makes TLS connections for Apache HttpClient from the platform's default SSL socket factory.
 * connectSocket opens a plain socket, and createLayeredSocket then wraps it, turns on host-name
 * checking and completes the handshake before returning. INSTANCE is the one shared instance.
 */
package com.cv.filemanager.filemanager.cloud.http;

import org.apache.http.HttpHost;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The https connections of the shared HTTP client: TLS through the platform's default SSL socket
 * factory, with the server's certificate checked against the host name during the handshake. It
 * stands where HttpClient's SSLConnectionSocketFactory would; that class cannot be initialised
 * beside the platform's own legacy org.apache.http.conn.ssl classes (Android, Robolectric), which
 * lack the fields it reads.
 */
final class PlatformSslSocketFactory implements LayeredConnectionSocketFactory {

    static final PlatformSslSocketFactory INSTANCE = new PlatformSslSocketFactory();

    private PlatformSslSocketFactory() {
    }

    @Override
    public Socket createSocket(HttpContext context) {
        // An unconnected plain socket; TLS is added only after connect.
        return new Socket();
    }

    @Override
    public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
                                InetSocketAddress remoteAddress, InetSocketAddress localAddress,
                                HttpContext context) throws IOException {
        Socket plain = socket != null ? socket : createSocket(context);
        if (localAddress != null) {
            plain.bind(localAddress);
        }
        plain.connect(remoteAddress, connectTimeout);
        // The host name, not the resolved address, is passed on, so the certificate is checked
        // against the name that was asked for.
        return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
    }

    @Override
    public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
            throws IOException {
        // autoClose is true, so closing the TLS socket also closes the plain socket under it.
        SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                .createSocket(socket, target, port, true);
        SSLParameters parameters = ssl.getSSLParameters();
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        ssl.setSSLParameters(parameters);
        // The handshake runs here, so a bad certificate or host name makes the connect fail rather
        // than the first read or write.
        ssl.startHandshake();
        return ssl;
    }
}
