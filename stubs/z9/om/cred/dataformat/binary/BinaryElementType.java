// Stand-in for the host program's binary format element types.
package z9.om.cred.dataformat.binary;

public enum BinaryElementType { FIELD }
