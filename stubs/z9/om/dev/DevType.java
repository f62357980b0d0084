// Stand-in for the host program's device types.
package z9.om.dev;

public enum DevType { DOOR, CONTROLLER, DEV_GROUP }
