// Stand-in for the Z9 platform: plain sockets opened through a tunnel's HTTP CONNECT proxy.
package z9.drivers.apisync;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import javax.net.SocketFactory;

public class TunnelSocketFactory extends SocketFactory {
    private final TunnelConnectProxy proxy;

    public TunnelSocketFactory(TunnelConnectProxy proxy) {
        this.proxy = proxy;
    }

    /** A socket whose connect(target) goes to the proxy and asks it to CONNECT to the target. */
    static final class TunnelSocket extends Socket {
        private final TunnelConnectProxy proxy;

        TunnelSocket(TunnelConnectProxy proxy) {
            this.proxy = proxy;
        }

        @Override
        public void connect(SocketAddress endpoint, int timeout) throws IOException {
            if (!(endpoint instanceof InetSocketAddress)) throw new IOException("unsupported address " + endpoint);
            InetSocketAddress target = (InetSocketAddress) endpoint;
            // Unlike a direct Socket, getInetAddress and getPort then give the proxy, not the
            // target.
            super.connect(new InetSocketAddress(proxy.proxyHost, proxy.proxyPort), timeout);
            int old = getSoTimeout();
            if (timeout > 0) setSoTimeout(timeout);
            try {
                proxy.handshake(this, target.getHostString(), target.getPort());
            } catch (IOException e) {
                close();
                throw e;
            }
            setSoTimeout(old);
        }
    }

    static Socket open(TunnelConnectProxy proxy, String host, int port) throws IOException {
        Socket s = new TunnelSocket(proxy);
        s.connect(InetSocketAddress.createUnresolved(host, port), 0);
        return s;
    }

    @Override
    public Socket createSocket() {
        return new TunnelSocket(proxy);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return open(proxy, host, port);
    }

    /**
     * Here and in the InetAddress form below, localHost and localPort are ignored, whereas
     * javax.net.SocketFactory binds the socket to them.
     */
    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return open(proxy, host, port);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return open(proxy, host.getHostAddress(), port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return open(proxy, address.getHostAddress(), port);
    }
}
