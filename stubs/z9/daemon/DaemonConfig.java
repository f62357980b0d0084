// Stand-in for the host daemon's configuration.
package z9.daemon;

public class DaemonConfig {
    public final TanLockDriverConfig tanLockDriverConfig = new TanLockDriverConfig();
    public final SoftwareUpdateConfig softwareUpdateConfig = new SoftwareUpdateConfig();

    public static class TanLockDriverConfig {
        public Integer numExecutorThreads;
        /** Base URL of the tunnel service, for door addresses of the tunnel form; null when there is none. */
        public String tunnelServiceUrl;
    }

    public static class SoftwareUpdateConfig {
        /** The folder that holds the software update files. */
        public String softwareUpdatePath = "softwareupdate";
    }
}
