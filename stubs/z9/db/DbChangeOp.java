// Stand-in for the host program's kinds of database change.
package z9.db;

public enum DbChangeOp { INSERT, UPDATE, DELETE }
