// Stand-in for the Z9 platform: the HTTP CONNECT proxy through which a tunneled address is reached.
package z9.drivers.apisync;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class TunnelConnectProxy {
    public final String gatewayId;
    public final String proxyHost;
    public final int proxyPort;

    public TunnelConnectProxy(String gatewayId, String proxyHost, int proxyPort) {
        this.gatewayId = gatewayId;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    /** Null for a direct address; else the proxy of the "host:port" setting. */
    public static TunnelConnectProxy forAddress(ParsedTunnelableAddress address, String tunnelStreamProxy) {
        if (!address.isTunneled()) return null;
        if (tunnelStreamProxy == null || tunnelStreamProxy.isBlank()) {
            throw new IllegalStateException("tunnel stream proxy not configured (tunnelStreamProxy)");
        }
        ParsedTunnelableAddress p;
        try {
            p = TunnelableAddressParser.parse(tunnelStreamProxy);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("bad tunnelStreamProxy, expected host:port: " + tunnelStreamProxy, e);
        }
        if (p.isTunneled() || p.port == null) {
            throw new IllegalArgumentException("bad tunnelStreamProxy, expected host:port: " + tunnelStreamProxy);
        }
        return new TunnelConnectProxy(address.gatewayId, p.host, p.port);
    }

    /** Sends CONNECT host:port on a socket already connected to the proxy and reads the 200 answer. */
    void handshake(Socket socket, String host, int port) throws IOException {
        String target = (host.contains(":") ? "[" + host + "]" : host) + ":" + port;
        OutputStream out = socket.getOutputStream();
        out.write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        while (matched < 4) {                          // read byte by byte up to the blank line, no further
            int b = in.read();
            if (b < 0) throw new IOException("tunnel proxy " + this + " closed the connection during CONNECT " + target);
            head.write(b);
            matched = (b == "\r\n\r\n".charAt(matched)) ? matched + 1 : (b == '\r' ? 1 : 0);
            if (head.size() > 16384) throw new IOException("tunnel proxy " + this + ": answer too long");
        }
        String statusLine = head.toString(StandardCharsets.US_ASCII).split("\r\n", 2)[0];
        String[] parts = statusLine.split(" ", 3);
        if (parts.length < 2 || !parts[0].startsWith("HTTP/") || !parts[1].equals("200")) {
            throw new IOException("tunnel proxy " + this + " refused CONNECT " + target + ": " + statusLine);
        }
    }

    @Override
    public String toString() {
        return proxyHost + ":" + proxyPort + " (gateway " + gatewayId + ")";
    }
}
