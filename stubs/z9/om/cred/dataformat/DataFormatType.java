// Stand-in for the host program's data format types.
package z9.om.cred.dataformat;

public enum DataFormatType { BINARY }
