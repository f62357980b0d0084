// Stand-in for the host program's communication states.
package z9.om.dev.state;

public enum CommState { ONLINE, OFFLINE }
