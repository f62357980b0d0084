// Stand-in for the host program's HTTP helpers for devices reached directly or through the tunnel service.
package z9.drivers.apisync;

import io.ktor.client.HttpClientConfig;

public class TunnelHttpClientHelper {
    /**
     * scheme://host:port for a direct address (the address's port, else the door's, else the scheme's default),
     * or the tunnel service's URL for the tunnel id.
     */
    public static String computeBaseUrl(ParsedTunnelableAddress address, Integer port, String scheme, String tunnelServiceUrl) {
        if (address.tunnelId != null) {
            if (tunnelServiceUrl == null || tunnelServiceUrl.isBlank()) {
                throw new IllegalStateException("tunnel-service URL not configured, needed for tunnel " + address.tunnelId);
            }
            return tunnelServiceUrl.replaceAll("/+$", "") + "/tunnel/" + address.tunnelId;
        }
        Integer usePort = address.port != null ? address.port : port;
        return scheme + "://" + address.host + (usePort == null ? "" : ":" + usePort);
    }

    /** The tunnel service takes plain requests at the URL computeBaseUrl gives, so the client needs nothing more. */
    public static void configureIfTunneled(HttpClientConfig<?> config, ParsedTunnelableAddress address, Integer port, String scheme) {
    }
}
