// Stand-in for the host program's parsed device address: a host and optional port, or a tunnel id.
package z9.drivers.apisync;

public class ParsedTunnelableAddress {
    public final String host;
    public final Integer port;
    public final String tunnelId;

    public ParsedTunnelableAddress(String host, Integer port, String tunnelId) {
        this.host = host;
        this.port = port;
        this.tunnelId = tunnelId;
    }
}
