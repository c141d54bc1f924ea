// Stand-in for the Z9 platform: parses "host[:port]" and "tunnel:<gatewayId>/<host>[:port]" addresses.
package z9.drivers.apisync;

public class TunnelableAddressParser {
    private static final String TUNNEL_PREFIX = "tunnel:";

    public static ParsedTunnelableAddress parse(String address) {
        if (address == null || address.isBlank()) throw new IllegalArgumentException("address is blank");
        String a = address.trim();
        String gatewayId = null;
        if (a.regionMatches(true, 0, TUNNEL_PREFIX, 0, TUNNEL_PREFIX.length())) {
            String rest = a.substring(TUNNEL_PREFIX.length());
            int slash = rest.indexOf('/');
            if (slash <= 0 || slash == rest.length() - 1) {
                throw new IllegalArgumentException("bad tunnel address, expected tunnel:<gatewayId>/<host>: " + address);
            }
            gatewayId = rest.substring(0, slash);
            a = rest.substring(slash + 1);
        }
        String host;
        String portStr = null;
        if (a.startsWith("[")) {                       // [ipv6]:port
            int close = a.indexOf(']');
            if (close < 0) throw new IllegalArgumentException("bad address: " + address);
            host = a.substring(1, close);
            String tail = a.substring(close + 1);
            if (!tail.isEmpty()) {
                if (!tail.startsWith(":")) throw new IllegalArgumentException("bad address: " + address);
                portStr = tail.substring(1);
            }
        } else {
            int colon = a.indexOf(':');
            if (colon >= 0 && a.indexOf(':', colon + 1) < 0) {
                host = a.substring(0, colon);
                portStr = a.substring(colon + 1);
            } else {
                host = a;                               // plain host or bare IPv6
            }
        }
        if (host.isEmpty() || host.chars().anyMatch(c -> Character.isWhitespace(c) || c == '/' || c == '@' || c == '?' || c == '#')) {
            throw new IllegalArgumentException("bad host in address: " + address);
        }
        Integer port = null;
        if (portStr != null) {
            try {
                port = Integer.valueOf(portStr);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad port in address: " + address);
            }
            if (port < 1 || port > 65535) throw new IllegalArgumentException("port out of range in address: " + address);
        }
        return new ParsedTunnelableAddress(gatewayId, host, port);
    }
}
