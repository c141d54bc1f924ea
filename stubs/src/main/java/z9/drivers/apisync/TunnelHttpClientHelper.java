// Stand-in for the Z9 platform: base URL and HTTP client set-up for direct or tunneled addresses.
package z9.drivers.apisync;

import io.ktor.client.HttpClientConfig;
import io.ktor.client.engine.cio.CIOEngineConfig;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A tunneled address is reached through the tunnel service, an HTTP proxy (driver setting tunnelServiceUrl,
 * e.g. http://127.0.0.1:8888): the base URL names the target as the gateway sees it, and the client sends its
 * requests to the proxy (absolute-form requests for http, CONNECT for https).
 */
public class TunnelHttpClientHelper {
    /** Tunnel service URL per gateway id, remembered by computeBaseUrl for configureIfTunneled. */
    private static final Map<String, URI> TUNNEL_SERVICE_URLS = new ConcurrentHashMap<>();

    public static String computeBaseUrl(ParsedTunnelableAddress address, Integer port, String scheme, String tunnelServiceUrl) {
        if (address.isTunneled()) {
            if (tunnelServiceUrl == null || tunnelServiceUrl.isBlank()) {
                throw new IllegalStateException("tunnel-service URL not configured");
            }
            URI uri;
            try {
                uri = new URI(tunnelServiceUrl.trim());
            } catch (Exception e) {
                uri = null;
            }
            if (uri == null || !"http".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getPort() < 0) {
                throw new IllegalStateException("bad tunnel-service URL, expected http://host:port: " + tunnelServiceUrl);
            }
            TUNNEL_SERVICE_URLS.put(address.gatewayId, uri);
        }
        Integer p = port != null ? port : address.port;
        String host = address.host.contains(":") ? "[" + address.host + "]" : address.host;
        return scheme + "://" + host + (p == null ? "" : ":" + p);
    }

    @SuppressWarnings("unchecked")
    public static void configureIfTunneled(HttpClientConfig<?> config, ParsedTunnelableAddress address, Integer port, String scheme) {
        if (!address.isTunneled()) return;
        URI url = TUNNEL_SERVICE_URLS.get(address.gatewayId);
        if (url == null) throw new IllegalStateException("tunnel-service URL not configured for gateway " + address.gatewayId);
        ((HttpClientConfig<CIOEngineConfig>) config).engine(engine -> {
            engine.setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(url.getHost(), url.getPort())));
            return kotlin.Unit.INSTANCE;
        });
    }
}
