// Stand-in for the host program's event sub codes.
package z9.om.evt;

public enum EvtSubCode { EXTERNAL, ACCESS_DENIED_UNKNOWN_CRED_NUM, ACCESS_DENIED_NO_CRED_HOLDER, ACCESS_DENIED_INACTIVE_CRED_HOLDER, DOOR_ALREADY_OPEN }
