// Stand-in for the host program's sub kinds of synced objects.
package z9.om.sync;

public enum SyncObjSubType { CRED_DOOR, PRIV_DOOR, DATA_FORMAT_BINARY, DATA_LAYOUT_BASIC, DEV_DOOR }
