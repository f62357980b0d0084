// Stand-in for the host program's privilege types.
package z9.om.cred.priv;

public enum PrivType { DOOR }
