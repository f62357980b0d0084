// Stand-in for the host program's reference to a Cred.
package z9.xml;

import z9.om.cred.Cred;

public class CredRef extends ObjRef {
    public CredRef(Cred o) {
        super("Cred", o.unid, null);
    }
}
