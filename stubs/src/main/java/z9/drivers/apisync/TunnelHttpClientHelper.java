// Stand-in for the Z9 platform: base URL and HTTP client set-up for direct or tunneled addresses.
package z9.drivers.apisync;

import io.ktor.client.HttpClientConfig;

public class TunnelHttpClientHelper {

    public static String computeBaseUrl(ParsedTunnelableAddress address, Integer port, String scheme, String tunnelServiceUrl) {
        if (address.isTunneled()) {
            if (tunnelServiceUrl == null || tunnelServiceUrl.isBlank()) {
                throw new IllegalStateException("tunnel-service URL not configured");
            }
            throw new UnsupportedOperationException("tunnels: see the tunnel issue");
        }
        Integer p = port != null ? port : address.port;
        String host = address.host.contains(":") ? "[" + address.host + "]" : address.host;
        return scheme + "://" + host + (p == null ? "" : ":" + p);
    }

    public static void configureIfTunneled(HttpClientConfig<?> config, ParsedTunnelableAddress address, Integer port, String scheme) {
        if (!address.isTunneled()) return;
        throw new UnsupportedOperationException("tunnels: see the tunnel issue");
    }
}
