// Stand-in for the host program's reasons a device is offline.
package z9.om.dev.state;

public enum CommOfflineReason { NETWORK, AUTHENTICATION, GENERIC }
