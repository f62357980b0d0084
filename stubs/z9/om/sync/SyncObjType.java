// Stand-in for the host program's kinds of objects the sync engine sends to devices.
package z9.om.sync;

public enum SyncObjType { CRED, CRED_HOLDER, DEV, PRIV, SCHED }
