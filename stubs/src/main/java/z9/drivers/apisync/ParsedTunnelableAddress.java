// Stand-in for the Z9 platform: a device address, direct ("host[:port]") or through a tunnel gateway.
package z9.drivers.apisync;

public class ParsedTunnelableAddress {
    public final String gatewayId;   // null = direct
    public final String host;
    public final Integer port;       // null = not given in the address

    public ParsedTunnelableAddress(String gatewayId, String host, Integer port) {
        this.gatewayId = gatewayId;
        this.host = host;
        this.port = port;
    }

    public boolean isTunneled() {
        return gatewayId != null;
    }

    @Override
    public String toString() {
        String hp = host + (port == null ? "" : ":" + port);
        return gatewayId == null ? hp : "tunnel:" + gatewayId + "/" + hp;
    }
}
