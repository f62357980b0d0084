// Stand-in for the host program's device sub types.
package z9.om.dev;

public enum DevSubType { IO_CONTROLLER_INTEGRATION }
