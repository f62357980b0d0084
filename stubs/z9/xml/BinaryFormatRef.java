// Stand-in for the host program's reference to a BinaryFormat.
package z9.xml;

import z9.om.cred.dataformat.binary.BinaryFormat;

public class BinaryFormatRef extends ObjRef {
    public BinaryFormatRef(BinaryFormat o) {
        super("BinaryFormat", o.unid, null);
    }
}
