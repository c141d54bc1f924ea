// Stand-in for the Z9 platform: TLS sockets layered on a tunnel's HTTP CONNECT proxy connection.
package z9.drivers.apisync;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TunnelSslSocketFactory extends SSLSocketFactory {
    private final TunnelConnectProxy proxy;
    private final SSLSocketFactory base;

    public TunnelSslSocketFactory(TunnelConnectProxy proxy, SSLSocketFactory base) {
        this.proxy = proxy;
        this.base = base;
    }

    private SSLSocket layer(String host, int port) throws IOException {
        Socket tunnel = TunnelSocketFactory.open(proxy, host, port);
        return (SSLSocket) base.createSocket(tunnel, host, port, true);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return base.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return base.getSupportedCipherSuites();
    }

    /** Unconnected: connect(target) opens the tunnel, then layers TLS on it (the way Paho uses factories). */
    @Override
    public Socket createSocket() {
        return new LazyTunnelSslSocket();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return base.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return layer(host, port);
    }

    /**
     * Here and in the InetAddress form below, localHost and localPort are ignored, whereas
     * SSLSocketFactory binds the socket to them.
     */
    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return layer(host, port);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return layer(host.getHostAddress(), port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return layer(address.getHostAddress(), port);
    }

    /** An SSLSocket that exists once connected. */
    private final class LazyTunnelSslSocket extends SSLSocket {
        private SSLSocket d;
        private boolean closed;

        private SSLSocket d() {
            if (d == null) throw new IllegalStateException("tunnel TLS socket not connected");
            return d;
        }

        /**
         * Unlike java.net.Socket, connect does not refuse a socket that is already closed or
         * already connected; it opens a new tunnel and replaces d.
         */
        @Override
        public void connect(SocketAddress endpoint, int timeout) throws IOException {
            if (!(endpoint instanceof InetSocketAddress)) throw new IOException("unsupported address " + endpoint);
            InetSocketAddress target = (InetSocketAddress) endpoint;
            Socket tunnel = new TunnelSocketFactory.TunnelSocket(proxy);
            tunnel.connect(target, timeout);
            d = (SSLSocket) base.createSocket(tunnel, target.getHostString(), target.getPort(), true);
        }

        @Override
        public void connect(SocketAddress endpoint) throws IOException {
            connect(endpoint, 0);
        }

        @Override public InputStream getInputStream() throws IOException { return d().getInputStream(); }
        @Override public OutputStream getOutputStream() throws IOException { return d().getOutputStream(); }
        @Override public synchronized void close() throws IOException { closed = true; if (d != null) d.close(); }
        @Override public boolean isConnected() { return d != null && d.isConnected(); }
        @Override public boolean isBound() { return d != null && d.isBound(); }
        @Override public boolean isClosed() { return closed || (d != null && d.isClosed()); }
        @Override public boolean isInputShutdown() { return d != null && d.isInputShutdown(); }
        @Override public boolean isOutputShutdown() { return d != null && d.isOutputShutdown(); }
        @Override public void shutdownInput() throws IOException { d().shutdownInput(); }
        @Override public void shutdownOutput() throws IOException { d().shutdownOutput(); }
        @Override public InetAddress getInetAddress() { return d == null ? null : d.getInetAddress(); }
        @Override public InetAddress getLocalAddress() { return d == null ? null : d.getLocalAddress(); }
        @Override public int getPort() { return d == null ? 0 : d.getPort(); }
        @Override public int getLocalPort() { return d == null ? -1 : d.getLocalPort(); }
        @Override public SocketAddress getRemoteSocketAddress() { return d == null ? null : d.getRemoteSocketAddress(); }
        @Override public SocketAddress getLocalSocketAddress() { return d == null ? null : d.getLocalSocketAddress(); }
        /**
         * Before connect this throws IllegalStateException, whereas java.net.Socket accepts a read
         * timeout on an unconnected socket and keeps it.
         */
        @Override public void setSoTimeout(int timeout) throws SocketException { d().setSoTimeout(timeout); }
        @Override public int getSoTimeout() throws SocketException { return d == null ? 0 : d.getSoTimeout(); }
        /**
         * Before connect, TCP_NODELAY and keep-alive set here and below are dropped and read back
         * as false, whereas java.net.Socket applies options set before connect.
         */
        @Override public void setTcpNoDelay(boolean on) throws SocketException { if (d != null) d.setTcpNoDelay(on); }
        @Override public boolean getTcpNoDelay() throws SocketException { return d != null && d.getTcpNoDelay(); }
        @Override public void setKeepAlive(boolean on) throws SocketException { if (d != null) d.setKeepAlive(on); }
        @Override public boolean getKeepAlive() throws SocketException { return d != null && d.getKeepAlive(); }

        @Override public String[] getSupportedCipherSuites() { return d == null ? base.getSupportedCipherSuites() : d.getSupportedCipherSuites(); }
        @Override public String[] getEnabledCipherSuites() { return d == null ? base.getDefaultCipherSuites() : d.getEnabledCipherSuites(); }
        @Override public void setEnabledCipherSuites(String[] suites) { d().setEnabledCipherSuites(suites); }
        /**
         * Before connect, this call, the other protocol calls and the cipher-suite and client-mode
         * setters throw IllegalStateException, whereas an unconnected JDK SSLSocket accepts them.
         */
        @Override public String[] getSupportedProtocols() { return d().getSupportedProtocols(); }
        @Override public String[] getEnabledProtocols() { return d().getEnabledProtocols(); }
        @Override public void setEnabledProtocols(String[] protocols) { d().setEnabledProtocols(protocols); }
        @Override public SSLParameters getSSLParameters() { return d == null ? new SSLParameters() : d.getSSLParameters(); }
        @Override public void setSSLParameters(SSLParameters params) { d().setSSLParameters(params); }
        @Override public SSLSession getSession() { return d().getSession(); }
        @Override public SSLSession getHandshakeSession() { return d().getHandshakeSession(); }
        @Override public void addHandshakeCompletedListener(HandshakeCompletedListener l) { d().addHandshakeCompletedListener(l); }
        @Override public void removeHandshakeCompletedListener(HandshakeCompletedListener l) { d().removeHandshakeCompletedListener(l); }
        @Override public void startHandshake() throws IOException { d().startHandshake(); }
        @Override public void setUseClientMode(boolean mode) { d().setUseClientMode(mode); }
        @Override public boolean getUseClientMode() { return d == null || d.getUseClientMode(); }
        @Override public void setNeedClientAuth(boolean need) { d().setNeedClientAuth(need); }
        @Override public boolean getNeedClientAuth() { return d != null && d.getNeedClientAuth(); }
        @Override public void setWantClientAuth(boolean want) { d().setWantClientAuth(want); }
        @Override public boolean getWantClientAuth() { return d != null && d.getWantClientAuth(); }
        @Override public void setEnableSessionCreation(boolean flag) { d().setEnableSessionCreation(flag); }
        @Override public boolean getEnableSessionCreation() { return d == null || d.getEnableSessionCreation(); }
        @Override public String getApplicationProtocol() { return d == null ? null : d.getApplicationProtocol(); }
        @Override public String toString() { return "TunnelSslSocket[" + proxy + ", " + d + "]"; }
    }
}
