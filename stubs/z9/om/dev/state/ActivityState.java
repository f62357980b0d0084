// Stand-in for the host program's activity states of a device aspect.
package z9.om.dev.state;

public enum ActivityState { ACTIVE, INACTIVE }
