// Stand-in for the host program's data layout types.
package z9.om.cred.datalayout;

public enum DataLayoutType { BASIC }
