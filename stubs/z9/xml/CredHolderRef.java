// Stand-in for the host program's reference to a CredHolder.
package z9.xml;

import z9.om.credholder.CredHolder;

public class CredHolderRef extends ObjRef {
    public CredHolderRef(CredHolder o) {
        super("CredHolder", o.unid, o.name);
    }
}
