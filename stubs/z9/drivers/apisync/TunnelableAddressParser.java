// Stand-in for the host program's device address parser: "host", "host:port" or "tunnel:ID".
package z9.drivers.apisync;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TunnelableAddressParser {
    private static final Pattern TUNNEL = Pattern.compile("tunnel:([A-Za-z0-9_-]+)");
    private static final Pattern HOST_PORT = Pattern.compile("([A-Za-z0-9.-]+|\\[[0-9A-Fa-f:]+\\])(?::(\\d{1,5}))?");

    public static ParsedTunnelableAddress parse(String address) {
        String s = address.trim();
        Matcher tunnel = TUNNEL.matcher(s);
        if (tunnel.matches()) {
            return new ParsedTunnelableAddress(null, null, tunnel.group(1));
        }
        Matcher hostPort = HOST_PORT.matcher(s);
        if (!hostPort.matches()) {
            throw new IllegalArgumentException("Invalid address: " + address);
        }
        Integer port = hostPort.group(2) == null ? null : Integer.valueOf(hostPort.group(2));
        if (port != null && (port < 1 || port > 65535)) {
            throw new IllegalArgumentException("Invalid port in address: " + address);
        }
        return new ParsedTunnelableAddress(hostPort.group(1), port, null);
    }
}
