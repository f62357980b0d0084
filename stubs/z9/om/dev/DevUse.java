// Stand-in for the host program's device uses.
package z9.om.dev;

public enum DevUse { IO_CONTROLLER_SECONDARY }
