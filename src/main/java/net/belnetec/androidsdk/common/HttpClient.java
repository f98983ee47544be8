/*
 * Extends the Apache DefaultHttpClient so its connection manager registers plain http on port 80
 * and https on port 443. The https sockets come from a socket factory built on a TLSv1.2 context
 * that takes its trust managers from TrustManagerFactory. That factory lives in a static field, is
 * built on the first connection manager creation and is reused afterwards. If building it throws,
 * https is left unregistered. Every TLS socket, whether layered over a connected socket or
 * connected directly, passes the strict hostname verifier before it is returned.
 */
package net.belnetec.androidsdk.common;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClient extends DefaultHttpClient {

    /**
     * Static, so one SSL context serves every HttpClient instance once it has been built.
     */
    private static SocketFactory _socketFactory;

    public HttpClient(HttpParams params) {
        super(params);
    }

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry schemeRegistry = new SchemeRegistry();

        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        try {
            // Created lazily on the first call. Without the pinned certificate https stays
            // unregistered, so https requests fail while http still works.
            if(_socketFactory == null) _socketFactory = new SocketFactory();
            schemeRegistry.register(new Scheme("https", _socketFactory, 443));
        } catch (Exception e) {
            Log.e("Pinned TLS setup failed, https is not available: ", e);
        }

        // Uses the same HttpParams that were passed to the constructor, and the thread-safe
        // manager lets pooled connections be shared across threads.
        return new ThreadSafeClientConnManager(getParams(), schemeRegistry);
    }

    public class SocketFactory implements LayeredSocketFactory {

        private SSLContext context;

        public SocketFactory() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException,
                CertificateException, IOException {
            context = SSLContext.getInstance("TLSv1.2");
            // Null key managers mean no client certificate is offered; a null SecureRandom selects
            // the default source.
            context.init(null, TrustManagerFactory.getTrustManagers(), null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                throws IOException, UnknownHostException {
            // Layers TLS over an already connected socket; the server's certificate must name host.
            SSLSocket sslSocket = (SSLSocket) context.getSocketFactory().createSocket(socket, host, port, autoClose);
            // verify throws an IOException when the certificate does not name host, so a
            // mismatched socket never reaches the caller.
            SSLSocketFactory.STRICT_HOSTNAME_VERIFIER.verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            return context.getSocketFactory().createSocket();
        }

        @Override
        public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort,
                                    HttpParams httpParams) throws IOException, UnknownHostException, ConnectTimeoutException {
            // Connects the socket that createSocket() gave the connection manager, then checks that
            // the server's certificate names host.
            if (localAddress != null)
                socket.bind(new InetSocketAddress(localAddress, localPort));
            // The timeout comes from the request's HttpParams; a value of 0 there makes connect
            // wait indefinitely.
            socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(httpParams));
            SSLSocketFactory.STRICT_HOSTNAME_VERIFIER.verify(host, (SSLSocket) socket);
            return socket;
        }

        @Override
        public boolean isSecure(Socket socket) throws IllegalArgumentException {
            // Marks every connection from this factory as secure, since all its sockets come from
            // the TLS context.
            return true;
        }
    }
}
